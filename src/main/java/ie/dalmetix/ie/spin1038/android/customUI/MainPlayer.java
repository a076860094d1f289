/*
 * Renders the full-size player screen and keeps an optional MiniPlayer in step with it. init looks
 * up the layout's views once. After that, the show* methods switch between loading, buffering,
 * playing, paused and stopped looks, and the setters write titles, times and seek values. Most of
 * them repeat the change on the mini player once connectMiniPlayer has supplied one. newMetaData
 * merges a show, a song and a stream into one set of texts and artwork. Taps on both players
 * arrive in onClick, which logs analytics events, updates the toggle state and forwards the action
 * to the registered Listener.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crossbow.volley.toolbox.CrossbowImage;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.zendenia.internal.tools.Utils;
import com.zendenia.internal.tools.ViewUtils;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.helpers.AdHelper;
import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;
import ie.dalmetix.ie.spin1038.android.helpers.GoogleAnalyticsHelper;
import ie.dalmetix.ie.spin1038.android.helpers.SpannableStringHelper;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.models.Show;
import ie.dalmetix.ie.spin1038.android.models.Song;
import ie.dalmetix.ie.spin1038.android.models.Stream;

public class MainPlayer extends LinearLayout implements View.OnClickListener {
    private ProgressBar progressBar;
    private TextView showName;
    private TextView startTime;
    private TextView endTime;
    private ToggleButton playPause;
    private ImageView seekBack;
    private ImageView seekForward;
    private ImageView artwork;
    private TextView songName;
    private TextView artistName;
    private FineSeekBar seekBar;
    /**
     * Receives user actions; may be null, in which case the private listener* helpers drop the
     * call silently.
     */
    private Listener listener;
    private Show show;
    /**
     * Null until connectMiniPlayer runs; every mirrored update checks miniConnected first, so this
     * player also works on its own.
     */
    private MiniPlayer miniPlayer;
    private View divider;
    /**
     * The ad view and its container are made visible together only after an ad loads, and hidden
     * together on failure, close or toggle.
     */
    private PublisherAdView publisherAdView;
    private View adContainer;

    public MainPlayer(Context context) {
        super(context);

        init();
    }

    public MainPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MainPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MainPlayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    /**
     * Called by every constructor, so each inflation path ends with the same wiring; all other
     * methods dereference these fields and rely on it having run.
     */
    private void init() {
        inflate(getContext(), R.layout.view_main_player, this);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        showName = (TextView) findViewById(R.id.show_name);
        startTime = (TextView) findViewById(R.id.start_time);
        endTime = (TextView) findViewById(R.id.end_time);
        artwork = (ImageView) findViewById(R.id.artwork);
        songName = (TextView) findViewById(R.id.song);
        artistName = (TextView) findViewById(R.id.artist);
        seekBar = (FineSeekBar) findViewById(R.id.timeline);
        playPause = (ToggleButton) findViewById(R.id.play_pause);
        seekBack = (ImageView) findViewById(R.id.seek_back);
        seekForward = (ImageView) findViewById(R.id.seek_forward);
        divider = findViewById(R.id.divider);
        publisherAdView = (PublisherAdView) findViewById(R.id.song_adView);
        adContainer = findViewById(R.id.publisher_container);


        ViewUtils.attachOnClickListeners(this, playPause, seekBack, seekForward);
        // Close, share and close-ad are registered by id inside this view rather than by view
        // reference, and all are routed to onClick.
        ViewUtils.attachOnClickListeners(this, this, R.id.close, R.id.share, R.id.close_ad);

        setProgressColor(R.color.white);
    }


    /**
     * From Lollipop on, a tint list with a single empty state set matches every state, so the
     * color always applies. Earlier versions lack tint lists, so the indeterminate drawable is
     * mutated before the color filter is set, keeping the filter on this bar's own drawable state.
     */
    private void setProgressColor(int color) {
        int tintColor = getResources().getColor(color);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            int[][] states = new int[][] {
                    new int[] {}
            };

            int[] colors = new int[] {
                    tintColor
            };
            ColorStateList tintList = new ColorStateList(states, colors);
            progressBar.setIndeterminateTintList(tintList);
        }else {
            progressBar.getIndeterminateDrawable().mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }

    }

    public void setOnSeekListener(FineSeekBar.OnSeekListener listener) {
        seekBar.setOnSeekListener(listener);
    }

    @Override
    public void onClick(View v) {
        // Each branch logs its analytics events before acting, so events are recorded even when no
        // listener is set.
        switch (v.getId()) {
            case R.id.close:
                GoogleAnalyticsHelper.get(getContext()).tagEvent("Main player", "Tapped", "Close button");
                GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Main player interaction");
                listenerClose();
                break;
            case R.id.share:
                GoogleAnalyticsHelper.get(getContext()).tagEvent("Main player", "Tapped", "Share button");
                GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Main player interaction");
                GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Item shared");
                listenerShare();
                break;
            case R.id.seek_back:
                GoogleAnalyticsHelper.get(getContext()).tagEvent("Main player", "Tapped", "Seek back button");
                GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Seek back 15 seconds");
                GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Main player interaction");
                // The offset is 15000 with a direction flag: false means back, true (below) means
                // forward, matching the "15 seconds" event labels.
                listenerSeekEnd(false, 15000);
                break;
            case R.id.play_pause:
                // The toggle has already flipped when onClick runs, so checked here means the user
                // just asked to play.
                if (playPause.isChecked()) {
                    GoogleAnalyticsHelper.get(getContext()).tagEvent("Main player", "Tapped", "Play button");
                    GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Main player interaction");
                    showPlaying();
                    listenerPlay();
                } else {
                    GoogleAnalyticsHelper.get(getContext()).tagEvent("Main player", "Tapped", "Pause button");
                    GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Main player interaction");
                    showPaused();
                    listenerPause();
                }
                break;
            case R.id.seek_forward:
                GoogleAnalyticsHelper.get(getContext()).tagEvent("Main player", "Tapped", "Seek forward button");
                GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Seek forward 15 seconds");
                GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Main player interaction");
                listenerSeekEnd(true, 15000);
                break;
            case R.id.close_ad:
                hideAd();
                break;
            // This id and mini_play_pause belong to the mini player; connectMiniPlayer routes its
            // taps here. A tap on the mini player body asks the listener to toggle size, the same
            // callback as the close button.
            case R.id.mini_player_container:
                GoogleAnalyticsHelper.get(getContext()).tagEvent("Main player", "Tapped", "Open player");
                GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Opened main player");
                GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Mini player interaction");
                GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Main player interaction");
                listenerClose();
                break;
            case R.id.mini_play_pause:
                // The mini toggle is a separate view, and playPause still holds the old state,
                // hence the inverted test: an unchecked main toggle means playback was paused and
                // should now start. showPlaying or showPaused then sets both toggles to match.
                if (!playPause.isChecked()) {
                    GoogleAnalyticsHelper.get(getContext()).tagEvent("Mini player", "Tapped", "Play button");
                    GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Mini player interaction");
                    showPlaying();
                    listenerPlay();
                } else {
                    GoogleAnalyticsHelper.get(getContext()).tagEvent("Mini player", "Tapped", "Pause button");
                    GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Mini player interaction");
                    showPaused();
                    listenerPause();
                }
                break;
        }
    }

    /**
     * Like showPlaying, but it also re-enables the seek bar.
     */
    public void showControls() {
        playPause.setChecked(true);
        playPause.setVisibility(VISIBLE);
        seekForward.setVisibility(VISIBLE);
        seekBack.setVisibility(VISIBLE);
        progressBar.setVisibility(INVISIBLE);
        seekBar.setEnabled(true);
        if (miniConnected())
            miniPlayer.showControls();
    }

    /**
     * Resets the screen for a new item: the spinner replaces the controls, the seek bar is
     * disabled and cleared, and the time, artist and song texts are emptied on both players.
     * showDivider then hides the divider because both texts are empty.
     */
    public void showLoading() {
        playPause.setVisibility(INVISIBLE);
        seekForward.setVisibility(INVISIBLE);
        seekBack.setVisibility(INVISIBLE);
        progressBar.setVisibility(VISIBLE);
        seekBar.setEnabled(false);
        seekBar.clear();
        setEndTime("");
        setStartTime("");
        setArtistName("");
        setSongName("");
        setPartInfo(null);
        showDivider();

        if (miniConnected())
            miniPlayer.showLoading();
    }

    /**
     * Unlike showLoading, it keeps the texts and the seek position and only swaps the controls for
     * the spinner.
     */
    public void showBuffering() {
        playPause.setVisibility(INVISIBLE);
        seekForward.setVisibility(INVISIBLE);
        seekBack.setVisibility(INVISIBLE);
        progressBar.setVisibility(VISIBLE);
        seekBar.setEnabled(false);

        if (miniConnected())
            miniPlayer.showBuffering();
    }

    /**
     * Leaves the seek bar's enabled state unchanged; showControls is the variant that enables it.
     */
    public void showPlaying() {
        if (miniConnected())
            miniPlayer.showPlaying();

        progressBar.setVisibility(INVISIBLE);
        playPause.setVisibility(VISIBLE);
        seekForward.setVisibility(VISIBLE);
        seekBack.setVisibility(VISIBLE);

        playPause.setChecked(true);
    }

    public void showPaused() {
        if (miniConnected())
            miniPlayer.showPaused();

        playPause.setChecked(false);
    }

    /**
     * Returns to an idle screen with placeholder artwork, empty song and artist, no divider and a
     * cleared seek bar; the show title and start/end times are kept.
     */
    public void showStopped() {
        seekBar.setEnabled(false);
        playPause.setChecked(false);
        progressBar.setVisibility(INVISIBLE);
        playPause.setVisibility(VISIBLE);
        setSongName("");
        setArtistName("");
        divider.setVisibility(GONE);
        setPartInfo(null);
        artwork.setImageResource(R.drawable.art_placeholder);
        clearSeekBar();

        if (miniConnected())
            miniPlayer.showStopped();
    }

    public void setSeekMax(long max) {
        if (miniConnected())
            miniPlayer.setSeekMax(max);

        seekBar.setMax(max);
    }

    /**
     * The mini player receives the same value through its setSeekProgress.
     */
    public void setPosition(long progress) {
        if (miniConnected())
            miniPlayer.setSeekProgress(progress);

        seekBar.setPosition(progress);
    }

    public void setSeekSecondaryProgress(long progress) {
        if (miniConnected())
            miniPlayer.setSeekSecondaryProgress(progress);

        seekBar.setBufferPosition(progress);
    }

    public void setStartTime(String startTime) {
        if (miniConnected())
            miniPlayer.setStartTime(startTime);

        this.startTime.setText(startTime);
    }

    public void setEndTime(String endTime) {
        if (miniConnected())
            miniPlayer.setEndTime(endTime);

        this.endTime.setText(endTime);
    }

    public void setShowTitle(String name) {
        if (miniConnected())
            miniPlayer.setShowTitle(name);

        showName.setText(name);
    }

    private void setArtistName(String name) {
        if (miniConnected())
            miniPlayer.setArtistName(name);

        artistName.setText(name);
    }

    private void setSongName(String name) {
        if (miniConnected())
            miniPlayer.setSongName(name);

        songName.setText(name);
    }

    /**
     * Puts the title of the stream's current part into the artist line and its start date into the
     * song line. parts must hold an entry at getCurrentPartIndex(). A null stream leaves both
     * texts as they are.
     */
    public void setPartInfo(Stream podcast) {
        if (podcast != null) {
            setArtistName(podcast.parts.get(podcast.getCurrentPartIndex()).title);
            setSongName(DateHelper.formattedMediumDate(podcast.startDate));
        }
    }

    public void setStartPosition(int start) {
        seekBar.setStartPosition(start);
        if (miniConnected())
            miniPlayer.setStartPosition(start);
    }

    public void setSeekUpperLimit(long end) {
        seekBar.setSeekUpperLimit(end);
        if (miniConnected())
            miniPlayer.setSeekUpperLimit(end);
    }

    public void clearSeekBar() {
        seekBar.clear();
        if (miniConnected())
            miniPlayer.clearSeekBar();
    }

    /**
     * Affects only this seek bar; the mini timeline is not forwarded.
     */
    public void enableSeek(boolean enable) {
        seekBar.setEnabled(enable);
    }

    /**
     * The sources are applied in the order show, song, stream, each overwriting what an earlier
     * one set. A stream therefore wins over a song, and a song over a show. Where no source
     * supplies a value, the empty strings and a max of 0 remain.
     */
    public void newMetaData(Show show, Song song, boolean isShow, Stream podcast) {
        String iconUrl = "";
        String artist = "";
        String showNameText = "";
        String songNameText = "";
        String startTimeText = "";
        String endTimeText = "";
        long max = 0;

        if (show != null) {
            showNameText = show.title;
            iconUrl = show.imageMedium;
            max = show.getDuration();
            startTimeText = show.startTimeFormated;
            endTimeText = show.getEndTimeFormatted();

            if (!TextUtils.isEmpty(show.dj)) {
                // Marker telling the mini player to build the styled DJ line itself
                songNameText = "spannable_string";
                // Writes the styled DJ line on this player directly; for example, dj "Sam" gives
                // "with Sam", with "Sam" in the font named by R.string.font_bold. The marker check
                // further down keeps this text from being overwritten.
                SpannableStringHelper.setFontSpannableString(getContext(), songName, R.string.font_bold, "with " + show.dj, show.dj);
            }
            this.show = show;
        }

        if (song != null) {
            iconUrl = song.albumArtwork;
            songNameText = song.title;
            artist = song.artist;
            // Sent to the mini player at once; the final URL is sent again at the end of this
            // method.
            if (miniConnected())
                miniPlayer.setArtwork(iconUrl);
        }

        if (podcast != null) {
            artist = podcast.showTitle;
            showNameText = podcast.getPartTitle();
            songNameText = DateHelper.formattedMediumDate(podcast.startDate);
            if (podcast instanceof Podcast) {
                iconUrl = ((Podcast) podcast).podcastImageMedium;
            }
            else {
                iconUrl = podcast.showMedium;
            }
            startTimeText = DateHelper.formatTime(podcast.startDate);
            endTimeText = DateHelper.formatTime(podcast.endDate);
            // abs makes the length independent of field order: start 1000 and end 4000 give 3000,
            // as do start 4000 and end 1000.
            max = Math.abs(podcast.startDate - podcast.endDate);
        }

        // When a song or stream has replaced the marker, that text is set normally; otherwise the
        // styled DJ line written above stays.
        if (!songNameText.equals("spannable_string")) {
            songName.setText(songNameText);
        }

        // Artwork is loaded only for a URL that passes isValidUrl; otherwise the image already
        // shown stays. The placeholder appears only when a load fails.
        if(Utils.isValidUrl(iconUrl)) {
            CrossbowImage crossbowImage = CrossbowImage.from(getContext());
            crossbowImage.url = iconUrl;
            crossbowImage.dontScale = true;
            crossbowImage.errorRes = R.drawable.art_placeholder;
            crossbowImage.into(artwork);
        }

        // setSeekMax, setStartTime and setEndTime also forward to the mini player. showDivider
        // runs after both texts are set, so it sees their final values.
        setSeekMax(max);
        showName.setText(showNameText);
        artistName.setText(artist);
        setStartTime(startTimeText);
        setEndTime(endTimeText);
        showDivider();

        // The mini player gets the raw songNameText, including the marker, and builds its own
        // styled line from it.
        if (miniConnected()) {
            miniPlayer.setArtwork(iconUrl);
            miniPlayer.setShowName(showNameText);
            miniPlayer.setArtistName(artist);
            miniPlayer.setSongName(songNameText);
        }
    }

    /**
     * Always updates the title. The seek maximum and the times come from the show only when
     * isLive. The mini player stores the show too, because it needs it to resolve the DJ marker.
     */
    public void setShow(Show show, boolean isLive) {
        if (show != null) {
            this.show = show;
            showName.setText(show.title);
            if (isLive) {
                setSeekMax(show.getDuration());
                setStartTime(show.startTimeFormated);
                setEndTime(show.getEndTimeFormatted());
            }

            if (miniConnected())
                miniPlayer.setCurrentShow(show, isLive);
        }
    }

    /**
     * Reads the position from this player's seek bar only.
     */
    public long getPosition() {
        return seekBar.getPosition();
    }

    private void listenerPlay() {
        if (listener != null) {
            listener.onPlayerPlay();
        }
    }

    private void listenerPause() {
        if (listener != null) {
            listener.onPlayerPause();
        }
    }

    public void listenerSeekStart() {
        if (listener != null) {
            listener.onSeekStart();
        }
    }

    /**
     * forward selects the direction and duration the offset, as in the 15000 used by the skip
     * buttons.
     */
    public void listenerSeekEnd(boolean forward, long duration) {
        if (listener != null) {
            listener.onSeekEnd(forward, duration);
        }
    }

    private void listenerShare() {
        if (listener != null) {
            listener.onShare();
        }
    }

    private void listenerClose() {
        if (listener != null) {
            listener.onToggleSize();
        }
    }

    /**
     * Only previews times on this player while dragging; the listener is not called. Progress
     * 60000 of max 180000 shows 60000 elapsed on the left and the remaining 120000 on the right,
     * both formatted by DateHelper.
     */
    public void listenerSeekDrag(int progress, long max) {
        startTime.setText(DateHelper.formatElapsedTime(progress));
        endTime.setText(DateHelper.formatElapsedTime(max - progress));
    }

    /**
     * Stores the mini player for mirroring and makes this view the click handler for its container
     * and toggle, which is why onClick handles the mini ids.
     */
    public void connectMiniPlayer(MiniPlayer miniPlayer) {
        this.miniPlayer = miniPlayer;
        ViewUtils.attachOnClickListeners(miniPlayer, this, R.id.mini_player_container, R.id.mini_play_pause);
    }

    private boolean miniConnected() {
        return miniPlayer != null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * onToggleSize fires both from the close button and from a tap on the mini player body;
     * onSeekEnd carries the direction and the offset.
     */
    public interface Listener {
        void onPlayerPlay();

        void onPlayerPause();

        void onSeekStart();

        void onSeekEnd(boolean forward, long duration);

        void onShare();

        void onToggleSize();
    }

    /**
     * Only the forward skip can be disabled here; alpha 0.3 dims it while disabled.
     */
    public void enableSkip(boolean enable) {
        seekForward.setEnabled(enable);
        seekForward.setAlpha(enable ? 1f : 0.3f);
    }

    /**
     * Visible only when the artist and song texts are both non-empty.
     */
    private void showDivider() {
        boolean show = false;
        if (artistName.getText().length() > 0 && songName.getText().length() > 0) {
            show = true;
        }

        divider.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Requests an ad. The views become visible only in onAdLoaded, and a failed load hides both
     * again.
     */
    public void showAd() {
        publisherAdView.loadAd(AdHelper.getAdRequest());
        publisherAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                publisherAdView.setVisibility(VISIBLE);
                adContainer.setVisibility(VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                publisherAdView.setVisibility(GONE);
                adContainer.setVisibility(GONE);
            }
        });
    }

    public void hideAd() {
        adContainer.setVisibility(GONE);
        publisherAdView.setVisibility(GONE);
    }

    /**
     * Decides by the ad view's visibility, which becomes VISIBLE only after a successful load.
     */
    public void toggleAd() {
        if (publisherAdView.getVisibility() == VISIBLE) {
            hideAd();
        } else {
            showAd();
        }
    }

    /**
     * Returns "" when the text is null or empty, otherwise the displayed text as a String.
     */
    public String getSongName() {
        return !TextUtils.isEmpty(songName.getText()) ? songName.getText().toString() : "";
    }

    public String getArtistName() {
        return !TextUtils.isEmpty(artistName.getText()) ? artistName.getText().toString() : "";
    }
}
