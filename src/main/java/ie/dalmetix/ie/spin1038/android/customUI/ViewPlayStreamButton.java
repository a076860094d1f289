/*
 * A circular play/pause button that draws its own rim and icon and overlays a spinning ProgressBar
 * while a stream loads. On attach it binds to MediaPlayerService. On connection it registers a
 * PlayerEvents listener and, if a stream is set, runs a background download check before setData
 * reads the service state. Player events and setData move the button between idle, loading,
 * playing and paused through the show* methods and resetState, and dispatchDraw picks the icon
 * from those flags. A non-bulletin stream's saved progress is drawn as an arc, and taps pause,
 * resume or start the stream through the service.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zendenia.internal.tools.Utils;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.helpers.GoogleAnalyticsHelper;
import ie.dalmetix.ie.spin1038.android.helpers.PodcastDownloader;
import ie.dalmetix.ie.spin1038.android.loaders.TaskLoadProgress;
import ie.dalmetix.ie.spin1038.android.models.Bulletin;
import ie.dalmetix.ie.spin1038.android.models.Stream;
import ie.dalmetix.ie.spin1038.android.player.PlayerEvents;
import ie.dalmetix.ie.spin1038.android.player.PlayerEventsAdapter;
import ie.dalmetix.ie.spin1038.android.services.MediaPlayerService;

public class ViewPlayStreamButton extends FrameLayout implements View.OnClickListener {

    /**
     * Id given to the ProgressBar so showLoading can tell whether it is already a child.
     */
    private static final int PROGRESS_VIEW_ID = R.id.podcast_loading_view_id;
    private static final float RIM_WIDTH_DP = 2;
    private static final float PROGRESS_PADDING_DP = 4;

    /**
     * Refilled from the canvas clip on each draw, so no rectangle is allocated per frame.
     */
    private Rect bounds = new Rect();

    /**
     * Square inset by half the rim width so the stroke stays inside the view; it is also the oval
     * for the progress arc.
     */
    private RectF rimBounds = new RectF();
    private Rect imageBounds = new Rect();
    private Rect cicrleBounds = new Rect();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * After any show* method or resetState, at most one of these three flags is true; all false
     * means idle.
     */
    private boolean playing;
    private boolean loading;
    private boolean paused;
    /**
     * Percent from calculateOverallProgress, kept at 0 for a Bulletin; degressProgress is the
     * matching arc sweep in degrees.
     */
    private int progress = 0;
    private float progressPadding;
    private float degressProgress;

    //pixels params
    private float cx;
    private float cy;
    private float smallestSize;
    private float rimWidth;
    private float circleRadius;
    /**
     * Pixels set by setRimPaddingDP; it is read only in onSizeChanged, so it applies from the next
     * size change.
     */
    private int rimPadding;

    //visuals
    private ProgressBar progressBar;
    private Drawable playDrawable;
    private Drawable pauseDrawable;
    private int rimColor;

    /**
     * Latest progress task; loadProgress requests cancel on the previous one before starting
     * another.
     */
    private TaskLoadProgress taskLoadProgress;

    /**
     * True from onServiceConnected until detach or disconnect; handleOnClick and setStream check
     * it before touching service.
     */
    private boolean bound;
    private MediaPlayerService service;

    private Stream stream;
    private PodcastDownloader podcastDownloader;


    /**
     * Most callbacks act only when this button's stream is the service's current data source, so
     * one service can drive many buttons; onPlayerStopped and onPlayerError act whatever stream is
     * current.
     */
    private PlayerEvents playerEvents = new PlayerEventsAdapter() {
        @Override
        public void onPlayerLoadStart() {
            if (stream != null) {
                // Another source is loading, so this stream is not the active one: its saved
                // progress is reloaded and the arc redrawn from current data.
                if (!stream.isLoaded(service.getCurrentDataSource())) {
                    loadProgress(stream);
                    setProgress();
                } else {
                    showLoading();
                }
            }
        }

        @Override
        public void onPlayerLoadEnd() {
            if (stream != null) {
                if (stream.isLoaded(service.getCurrentDataSource())) {
                    showPlaying();
                }
            }
        }

        @Override
        public void onBufferingStart() {
            if (stream != null) {
                if (stream.isLoaded(service.getCurrentDataSource())) {
                    showLoading();
                }
            }
        }

        @Override
        public void onPlayerPause() {
            if (stream != null) {
                if (stream.isLoaded(service.getCurrentDataSource())) {
                    showPaused();
                }
            }
        }

        @Override
        public void onPlayUpdate(long progressMS, long currentPartDurationMS) {
            if (stream != null) {
                if (stream.isLoaded(service.getCurrentDataSource())) {
                    // Position is written into the stream so the arc is current when playback
                    // stops; showPlaying runs only on the first update after a non-playing state.
                    if (progressMS > 0) {
                        stream.progressMS = progressMS;
                        stream.currentPartDurationMS = currentPartDurationMS;
                        if (!playing) {
                            showPlaying();
                        }
                    }
                }
            }
        }

        @Override
        public void onPlayerStopped() {
            if (stream != null) {
                // Progress is reloaded only when this stream had already been played part way.
                if (stream.progressMS > 0) {
                    loadProgress(stream);
                }
                showPaused();
            }
        }

        @Override
        public void onPlayerError() {

            if (stream != null) {
                loadProgress(stream);
                showPaused();
            }
        }
    };


    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName svcName, IBinder svcBinder) {

            // The cast holds only for the binder MediaPlayerService returns.
            service = ((MediaPlayerService.MediaPlayerBinder) svcBinder).getService();
            bound = true;
            service.addPlayerEventsListener(playerEvents);
            // Flags are cleared before the real state is known; syncData sets them once the
            // background check ends.
            resetState();
            if (stream != null) {
                syncData();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName svcName) {
            // Listener removal needs service, so it is read before being cleared.
            service.removePlayerEventsListener(playerEvents);
            service = null;
            bound = false;
        }
    };

    public ViewPlayStreamButton(Context context) {
        super(context);
        init();
    }

    public ViewPlayStreamButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewPlayStreamButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewPlayStreamButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Skipped in edit mode, leaving progressBar and the drawables null; onSizeChanged and
     * dispatchDraw also skip their work there.
     */
    private void init() {
        if (!isInEditMode()) {
            podcastDownloader = new PodcastDownloader(getContext());
            progressBar = new ProgressBar(getContext());
            // The bar is created once and added only by showLoading, then removed by the other
            // state methods.
            progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            progressBar.setId(PROGRESS_VIEW_ID);

            // Dp to pixels; at density 2.0 the rim is 4 px and the progress padding 8 px.
            rimWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, RIM_WIDTH_DP, getResources().getDisplayMetrics());
            progressPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PROGRESS_PADDING_DP, getResources().getDisplayMetrics());
            setOnClickListener(this);
            setIconDrawableRes(R.drawable.ic_player_play_selected, R.drawable.ic_player_pause_selected);
            setRimColorRes(R.color.pink);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (!isInEditMode()) {


            // Geometry is recomputed only when the size really changes.
            if ((w != oldw) || (h != oldh)) {
                cx = w / 2f;
                cy = h / 2f;
                // The shorter side is used so the circle fits inside a non-square view.
                smallestSize = w > h ? h : w;


                // Example: w=100, h=80, rimWidth=4 gives cx=50, cy=40, half extent 40-2=38,
                // rimBounds (12,2)-(88,78) and circleRadius 76/2-2=36.
                rimBounds.left = cx - (smallestSize / 2f - rimWidth / 2f);
                rimBounds.right = cx + (smallestSize / 2f - rimWidth / 2f);
                rimBounds.top = cy - (smallestSize / 2f - rimWidth / 2f);
                rimBounds.bottom = cy + (smallestSize / 2f - rimWidth / 2f);

                circleRadius = rimBounds.width() / 2f - rimWidth / 2f;

                cicrleBounds.left = (int) rimBounds.left;
                cicrleBounds.right = (int) rimBounds.right;
                cicrleBounds.top = (int) rimBounds.top;
                cicrleBounds.bottom = (int) rimBounds.bottom;
                cicrleBounds.inset(rimPadding, rimPadding);

                imageBounds.left = cicrleBounds.left;
                imageBounds.top = cicrleBounds.top;
                imageBounds.right = cicrleBounds.right;
                imageBounds.bottom = cicrleBounds.bottom;
                // Side of the square inscribed in a circle of circleRadius; with radius 36 it is
                // about 50.9, so a 76 px box is inset by (76-50.9)/2 = 12 px per side.
                float squareSize = (float) (circleRadius * Math.sqrt(2));
                int offset = (int) ((imageBounds.width() - squareSize) / 2);
                imageBounds.inset(offset, offset);


                // The spinner is a square the rim's width less progressPadding on each side, e.g.
                // 76-2*8 = 60 px, centred by its gravity.
                RectF progressBounds = new RectF(rimBounds);
                progressBounds.inset(progressPadding, progressPadding);
                LayoutParams params = (LayoutParams) progressBar.getLayoutParams();
                params.width = (int) progressBounds.width();
                params.height = (int) progressBounds.width();
                progressBar.setLayoutParams(params);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!isInEditMode()) {
            canvas.getClipBounds(bounds);
            smallestSize = bounds.width() > bounds.height() ? bounds.width() : bounds.height();

            paint.setColor(rimColor);
            paint.setStrokeWidth(rimWidth);
            paint.setStyle(Paint.Style.STROKE);

            // The arc shows only when idle or paused with saved progress, starting at 270° (top)
            // and sweeping clockwise; progress 25 gives a 90° sweep.
            if (progress > 0 && !playing && !loading) {
                canvas.drawArc(rimBounds, 270, degressProgress, false, paint);
            }

            // Idle shows play, loading shows no icon because the spinner child is drawn instead,
            // playing shows pause and paused shows play.
            if (!playing && !paused) {
                if (!loading) {
                    playDrawable.setBounds(cicrleBounds);
                    playDrawable.draw(canvas);
                }
            } else if (playing) {
                pauseDrawable.setBounds(cicrleBounds);
                pauseDrawable.draw(canvas);
            } else if (paused) {
                playDrawable.setBounds(cicrleBounds);
                playDrawable.draw(canvas);
            }
            // Children, that is the spinner, are drawn after the rim and icon so they sit on top.
            super.dispatchDraw(canvas);
        }
    }

    /**
     * Takes effect only at the next onSizeChanged with a new size.
     */
    public void setRimPaddingDP(int rimPaddingDB) {
        this.rimPadding = Utils.convertDp2Pixels(getContext(), rimPaddingDB);
    }

    public void setIconDrawableRes(@DrawableRes int playDrawableRes,
                                   @DrawableRes int pauseDrawableRes) {
        this.playDrawable = getResources().getDrawable(playDrawableRes);
        this.pauseDrawable = getResources().getDrawable(pauseDrawableRes);
        invalidate();
    }

    /**
     * The rim colour also tints the spinner: from Lollipop on, a tint list whose single empty
     * state set matches every state, before that a colour filter on a mutated drawable so the
     * shared resource drawable is left untouched.
     */
    public void setRimColorRes(@ColorRes int colorRes) {
        this.rimColor = getResources().getColor(colorRes);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[][] states = new int[][]{
                    new int[]{}
            };

            int[] colors = new int[]{
                    rimColor
            };

            ColorStateList colorStateList = new ColorStateList(states, colors);
            progressBar.setIndeterminateTintList(colorStateList);
        } else {
            progressBar.getIndeterminateDrawable().mutate().setColorFilter(rimColor, PorterDuff.Mode.SRC_ATOP);
        }
        invalidate();
    }

    /**
     * When not yet bound, syncing waits for onServiceConnected, which calls syncData if a stream
     * is set.
     */
    public void setStream(Stream stream) {
        this.stream = stream;
        if (bound) {
            syncData();
        }
    }

    public Stream getStream() {
        return stream;
    }

    /**
     * Needs a connected service and a non-null stream. For the current stream, paused wins over
     * playing, which wins over loading; otherwise, or when the service is idle, only the progress
     * arc is set.
     */
    private void setData() {
        resetState();
        if (stream.isLoaded(service.getCurrentDataSource())) {
            if (service.isPaused()) {
                showPaused();
                return;
            }
            if (service.isPlaying()) {
                showPlaying();
                return;
            }
            if (service.isLoading()) {
                showLoading();
                return;
            }
        }
        setProgress();

    }


    /**
     * A Bulletin never gets an arc; this branch sets 0 without redrawing.
     */
    private void setProgress() {
        if (stream instanceof Bulletin) {
            progress = 0;
        } else {
            progress = stream.calculateOverallProgress(service.getCurrentDataSource());
            calcDegress();
            invalidate();
        }
    }

    private void calcDegress() {
        // Example: progress 40 gives 0.4 * 360 = 144 degrees.
        degressProgress = (progress / 100f) * 360;
    }

    /**
     * With a connected service, stream must be non-null here.
     */
    public boolean isLoaded() {
        return service != null && stream.isLoaded(service.getCurrentDataSource());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Binding follows window attachment: connect on attach, disconnect on detach.
        MediaPlayerService.connect(getContext(), connection);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unbinding does not call onServiceDisconnected, so the listener is removed here.
        if (bound) {
            service.removePlayerEventsListener(playerEvents);
            bound = false;
        }
        // Also when not bound yet, so a late connection is not delivered.
        MediaPlayerService.disconnect(getContext(), connection);
    }

    /**
     * The spinner is added only if no child has its id yet, so repeated loading events never add
     * it twice.
     */
    private void showLoading() {
        playing = false;
        loading = true;
        paused=false;
        if (findViewById(PROGRESS_VIEW_ID) == null) {
            addView(progressBar);
        }
        invalidate();
    }

    /**
     * Progress is recomputed first so the arc drawn in paused state is current.
     */
    private void showPaused() {
        setProgress();
        playing = false;
        loading = false;
        removeView(progressBar);
        paused=true;
        invalidate();
    }

    private void showPlaying() {
        playing = true;
        loading = false;
        paused=false;
        removeView(progressBar);
        invalidate();
    }

    private void resetState() {
        playing = false;
        loading = false;
        paused=false;
        removeView(progressBar);
        invalidate();
    }


    /**
     * Starts TaskLoadProgress on the given stream with a Runnable that calls setData, after
     * requesting cancel on any earlier task.
     */
    private void loadProgress(Stream stream) {

        if (taskLoadProgress != null) {
            taskLoadProgress.cancel(true);
        }

        taskLoadProgress = new TaskLoadProgress(getContext(), new Runnable() {
            @Override
            public void run() {
                setData();
            }
        });
        taskLoadProgress.execute(stream);
    }

    @Override
    public void onClick(View v) {
        handleOnClick();

    }

    /**
     * Does nothing until bound with a stream set. For the current stream it pauses or resumes, and
     * does nothing while it is neither playing nor paused; any other stream is started with
     * playStream, with no analytics event.
     */
    public void handleOnClick() {
        if (bound && stream != null) {
            if (stream.isLoaded(service.getCurrentDataSource())) {
                if (service.isPlaying()) {
                    GoogleAnalyticsHelper.get(getContext()).tagEvent("Playback", "Tapped", "Pause");
                    service.pause();
                } else if (service.isPaused()) {
                    GoogleAnalyticsHelper.get(getContext()).tagEvent("Playback", "Tapped", "Play");
                    service.resume();
                }
            } else {
                service.playStream(stream);
            }

        }
    }

    private void syncData() {
        // The thread pool executor lets this check run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        new TaskIsDownloaded().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Checks in the background whether the stream is downloaded and, if so, makes a copy with
     * local URLs. On the UI thread the copy is swapped in and setData runs, unless setStream has
     * set another stream meanwhile (its own check follows).
     */
    private class TaskIsDownloaded extends AsyncTask<Void, Void, Stream> {
        /**
         * Captured on the UI thread when the task is created, so onPostExecute can detect a later
         * setStream by identity.
         */
        private final Stream checked = stream;

        @Override
        protected Stream doInBackground(Void... params) {

            if (podcastDownloader.isDownloaded(checked)) {
                return PodcastDownloader.setLocalUrls(checked);
            }
            return checked;
        }

        @Override
        protected void onPostExecute(Stream result) {
            super.onPostExecute(result);

            if (stream == checked) {
                stream = result;
                setData();
            }
        }
    }
}
