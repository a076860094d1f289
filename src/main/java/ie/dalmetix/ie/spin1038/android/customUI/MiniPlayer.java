/*
 * Shows a compact player bar that mirrors the main player's state in smaller form, with no
 * playback logic of its own. MainPlayer calls its show* methods and setters to keep it in step,
 * and handles its taps once connectMiniPlayer has run. The only state it keeps itself is the
 * current Show, stored by setCurrentShow and used by setSongName to build the DJ line when it
 * receives the marker string.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crossbow.volley.toolbox.CrossbowImage;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.helpers.SpannableStringHelper;
import ie.dalmetix.ie.spin1038.android.models.Show;

public class MiniPlayer extends RelativeLayout {
    private TextView showName;
    private TextView startTime;
    private TextView endTime;
    private ToggleButton playPause;
    private TextView partsInfo;
    private TextView partDate;
    private ProgressBar progressBar;
    private FineSeekBar seekBar;
    private ImageView artwork;
    private TextView artistName;
    private TextView songName;
    private View divider;
    /**
     * Null until setCurrentShow receives a non-null show; read only by setSongName.
     */
    private Show show;

    public MiniPlayer(Context context) {
        super(context);
        init();
    }

    public MiniPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MiniPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MiniPlayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Called from every constructor; inflates view_mini_player and caches its children. The
     * timeline starts disabled and no method here enables it, so it only displays progress.
     */
    private void init() {
        inflate(getContext(), R.layout.view_mini_player, this);

        showName = (TextView) findViewById(R.id.mini_show_name);
        startTime = (TextView) findViewById(R.id.mini_start_time);
        endTime = (TextView) findViewById(R.id.mini_end_time);
        playPause = (ToggleButton) findViewById(R.id.mini_play_pause);
        partsInfo = (TextView) findViewById(R.id.mini_parts_info);
        partDate = (TextView) findViewById(R.id.mini_part_date);
        progressBar = (ProgressBar) findViewById(R.id.mini_progress_bar);
        seekBar = (FineSeekBar) findViewById(R.id.mini_timeline);
        artwork = (ImageView) findViewById(R.id.mini_artwork);
        artistName = (TextView) findViewById(R.id.mini_artist_name);
        songName = (TextView) findViewById(R.id.mini_song_name);
        divider = findViewById(R.id.divider);

        seekBar.setEnabled(false);

        setProgressColor(R.color.white);
    }

    /**
     * Same tinting as MainPlayer: a single-state tint list from Lollipop on, and a color filter on
     * a mutated drawable before that.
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
            progressBar.getIndeterminateDrawable().mutate().setColorFilter(tintColor,  PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void showPlaying() {
        progressBar.setVisibility(INVISIBLE);
        playPause.setVisibility(VISIBLE);
        playPause.setChecked(true);
    }

    public void showPaused() {
        playPause.setChecked(false);
    }

    public void showStopped() {
        progressBar.setVisibility(INVISIBLE);
        playPause.setVisibility(VISIBLE);
        playPause.setChecked(false);
        artwork.setImageResource(R.drawable.art_placeholder);
    }

    public void showControls() {
        playPause.setChecked(true);
        progressBar.setVisibility(INVISIBLE);
        playPause.setVisibility(VISIBLE);
    }

    /**
     * Clears only the show name, divider and timeline; the artist, song and time texts are emptied
     * by the setters that MainPlayer forwards.
     */
    public void showLoading() {
        progressBar.setVisibility(VISIBLE);
        playPause.setVisibility(INVISIBLE);
        showName.setText("");
        divider.setVisibility(GONE);
        seekBar.clear();
    }

    public void showBuffering() {
        progressBar.setVisibility(VISIBLE);
        playPause.setVisibility(INVISIBLE);
    }

    public void clearSeekBar() {
        seekBar.clear();
    }

    public void setSeekMax(long max) {
        seekBar.setMax(max);
    }

    public void setShowTitle(String name) {
        showName.setText(name);
    }

    public void setArtistName(String name) {
        artistName.setText(name);
        showDivider();
    }

    /**
     * name must be non-null, since equals is called on it. The marker builds the "with <dj>" line
     * from the stored show, or leaves the text empty when no show has been set. The divider is
     * then recomputed from the new text.
     */
    public void setSongName(String name) {
        if (!name.equals("spannable_string")) {
            songName.setText(name);
        } else {
            if (show == null) {
                songName.setText("");
            } else {
                SpannableStringHelper.setFontSpannableString(getContext(), songName, R.string.font_bold, "with " + show.dj, show.dj);
            }
        }

        showDivider();
    }

    /**
     * A null or empty URL leaves the current image in place; a failed load shows the placeholder.
     */
    public void setArtwork(String url) {
        if (!TextUtils.isEmpty(url)) {
            CrossbowImage crossbowImage = CrossbowImage.from(getContext());
            crossbowImage.url = url;
            crossbowImage.errorRes = R.drawable.art_placeholder;
            crossbowImage.into(artwork);
        }
    }

    /**
     * Cancels any load still registered for this view in CrossbowImage's properties map, so that a
     * late response cannot replace the placeholder set below.
     */
    public void setArtworkPlaceHolder() {
        CrossbowImage crossbowImage = CrossbowImage.from(getContext());
        if (crossbowImage.propertiesMap.containsKey(artwork)) {
            crossbowImage.propertiesMap.get(artwork).cancelRequest();
        }

        artwork.setImageResource(R.drawable.art_placeholder);
    }

    public void setSeekProgress(long progress) {
        seekBar.setPosition(progress);
    }

    public void setSeekSecondaryProgress(long progress) {
        seekBar.setBufferPosition(progress);
    }

    public void setStartTime(String startTime) {
        this.startTime.setText(startTime);
    }

    public void setEndTime(String endTime) {
        this.endTime.setText(endTime);
    }

    public void setStartPosition(int position) {
        seekBar.setStartPosition(position);
    }

    public void setSeekUpperLimit(long limit) {
        seekBar.setSeekUpperLimit(limit);
    }

    /**
     * Shown only when the artist and song texts are both non-empty; it runs again after each of
     * those setters.
     */
    public void showDivider() {
        boolean show = false;
        if (artistName.getText().length() > 0 && songName.getText().length() > 0) {
            show = true;
        }

        divider.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Has the same effect as setShowTitle; newMetaData calls this one.
     */
    public void setShowName(String showName) {
        this.showName.setText(showName);
    }

    /**
     * Stores the show for the DJ marker, and takes the times from it only when isLive. Unlike
     * MainPlayer.setShow, it does not touch the timeline maximum, which arrives through
     * setSeekMax.
     */
    public void setCurrentShow(Show show, boolean isLive) {
        if (show != null) {
            this.show = show;
            showName.setText(show.title);
            if (isLive) {
                startTime.setText(show.startTimeFormated);
                endTime.setText(show.getEndTimeFormatted());
            }
        }
    }
}
