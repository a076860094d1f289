/*
 * A podcast detail screen that inflates its layout, fills it from a Podcast passed to setData, and
 * passes navigation, menu and scroll events to a host Listener. setData hands the podcast to the
 * embedded play button and to the download and subscribe buttons, loads artwork asynchronously and
 * shows previous and next arrows from the item's position in a list. Share and the menu use the
 * podcast from the latest setData call, so it must come before those taps. onPause, onResume and
 * onDestroy pass the host lifecycle to the ad view.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crossbow.volley.toolbox.CrossbowImage;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.zendenia.internal.tools.ViewUtils;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.helpers.AdHelper;
import ie.dalmetix.ie.spin1038.android.helpers.ObservableScrollListener;
import ie.dalmetix.ie.spin1038.android.models.Podcast;

public class ViewPodcastDetail extends LinearLayout implements View.OnClickListener, ObservableScrollListener.Listener {
    /**
     * Optional; each callback checks it for null.
     */
    private Listener listener;

    private Podcast podcast;

    private ImageView imageView;
    private ViewPlayStreamButton streamButton;
    private DateTextView time;
    private TextView duration;
    private TextView title;
    private TextView description;
    private TextView show;
    private TextView morePodcastsLabel;
    private TextView morePodcastsSource;
    private ViewPodcastDownloadButton downloadButton;
    private ViewPodcastSubscribeButton subscribeButton;

    private ImageView next;
    private ImageView previous;

    private ObservableScrollView scrollView;

    public ViewPodcastDetail(Context context) {
        super(context);
        init();
    }

    public ViewPodcastDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewPodcastDetail(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ViewPodcastDetail(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflation runs even in edit mode so the layout preview shows, but view lookups and
        // wiring run only at runtime.
        inflate(getContext(), R.layout.view_podcast_detail, this);
        if (!isInEditMode()) {
            imageView = (ImageView) findViewById(R.id.image);
            streamButton = (ViewPlayStreamButton) findViewById(R.id.stream_button);
            time = (DateTextView) findViewById(R.id.time);
            duration = (TextView) findViewById(R.id.duration);
            title = (TextView) findViewById(R.id.title);
            description = (TextView) findViewById(R.id.description);
            show = (TextView) findViewById(R.id.show);
            morePodcastsLabel = (TextView) findViewById(R.id.more_podcasts_label);
            morePodcastsSource = (TextView) findViewById(R.id.more_podcasts_source);
            downloadButton = (ViewPodcastDownloadButton) findViewById(R.id.download);
            subscribeButton = (ViewPodcastSubscribeButton) findViewById(R.id.subscribe);
            previous = (ImageView) findViewById(R.id.previous);
            next = (ImageView) findViewById(R.id.next);
            scrollView = (ObservableScrollView) findViewById(R.id.scroll_view);
            // Scroll callbacks come back to this view's maximise and minimise, which forward them
            // to the listener.
            scrollView.setScrollViewCallbacks(new ObservableScrollListener(this,scrollView));

            AdHelper.requestNewAd(this, R.id.ad_view);
            ViewUtils.attachOnClickListeners(this, this, new int[]{
                    R.id.previous,
                    R.id.next,
                    R.id.subscribe,
                    R.id.menu,
                    R.id.share
            });
        }
    }

    /**
     * position is a zero-based index into a list of dataSetSize items; the scroll resets to the
     * top so each podcast opens at its start.
     */
    public void setData(Podcast podcast, int position, int dataSetSize) {
        this.podcast = podcast;
        scrollView.scrollTo(0, 0);
        toggleNavButtons(position, dataSetSize);

        // The play button syncs itself with the player service if already bound; a white rim is
        // set on every call.
        streamButton.setStream(podcast);
        streamButton.setIconDrawableRes(R.drawable.ic_player_play_selected, R.drawable.ic_player_pause_selected);
        streamButton.setRimColorRes(R.color.white);


        // The old podcast's artwork is cleared before the new image loads, so it is not shown
        // meanwhile.
        imageView.setImageResource(android.R.color.transparent);
        CrossbowImage image = CrossbowImage.from(getContext());
        image.scaleType = ImageView.ScaleType.CENTER_CROP;
        image.url = podcast.podcastImageMedium;
        image.fade = 350;
        image.into(imageView);


        // Fields may hold HTML markup, rendered as styled text.
        title.setText(Html.fromHtml(podcast.getPart().title));
        show.setText(Html.fromHtml(podcast.showTitle));
        description.setText(Html.fromHtml(podcast.description));
        time.setDate(podcast.date);
        duration.setText(podcast.readableLength);
        downloadButton.setData(podcast);
        subscribeButton.setData(podcast);

        // The footer names the series when the podcast has one, otherwise the show.
        if (podcast.hasSeries()) {
            morePodcastsLabel.setText("From the series:");
            morePodcastsSource.setText(podcast.seriesTitle);
        } else {
            morePodcastsLabel.setText("More from the show:");
            morePodcastsSource.setText(podcast.showTitle);
        }
    }

    public Podcast getPodcast() {
        return podcast;
    }

    public void onPause() {
        AdHelper.onPause(this, R.id.ad_view);
    }

    public void onResume() {
        AdHelper.onResume(this, R.id.ad_view);
    }

    public void onDestroy() {
        AdHelper.onDestroy(this, R.id.ad_view);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Example: position 0 of 5 shows only next, 4 of 5 only previous, and a single-item list hides
     * both.
     */
    private void toggleNavButtons(int position, int dataSetSize) {
        previous.setVisibility(View.GONE);
        next.setVisibility(View.GONE);
        if (position != 0) {
            previous.setVisibility(View.VISIBLE);
        }

        if ((position + 1) != dataSetSize) {
            next.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share:
                sendShareIntent();
                break;
            case R.id.previous:
                if (listener != null) {
                    listener.navigatePrevious();
                }
                break;
            case R.id.next:
                if (listener != null) {
                    listener.navigateNext();
                }
                break;
            // The menu forwards the podcast shown so the host can open its series episodes.
            case R.id.menu:
                if (listener != null) {
                    listener.onClickSeriesEpisodes(podcast);
                }
                break;
        }
    }

    private void sendShareIntent() {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Text is the part title, a space, the part URL, then a fixed suffix.
        String share = podcast.getPartTitle() + " " + podcast.getPartUrl() + " via the @SampleRadio app #SampleFM";
        sendIntent.putExtra(Intent.EXTRA_TEXT, share);
        sendIntent.setType("text/plain");
        // Sends plain text through ACTION_SEND, so any app that accepts shared text can receive
        // it.
        getContext().startActivity(sendIntent);
    }

    @Override
    public void maximise() {
        if (listener != null) {
            listener.maximise();
        }
    }

    @Override
    public void minimise() {
        if (listener != null) {
            listener.minimise();
        }

    }

    /**
     * Implemented by the host to handle scroll-driven resizing and moves between podcasts in the
     * list.
     */
    public interface Listener {
        public void maximise();

        public void minimise();

        void onClickSeriesEpisodes(Podcast podcast);

        void navigateNext();

        void navigatePrevious();
    }
}
