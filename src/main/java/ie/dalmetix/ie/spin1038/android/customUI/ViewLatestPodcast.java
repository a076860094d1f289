/*
 * Shows the most recent podcast as a card with its own play/pause stream button, and reports taps
 * to a Listener. The see-all link and the play button stay invisible until setData receives a
 * valid Podcast. setData then loads the image, part title and date, hands the podcast to the
 * button as its stream, and wires the root and see-all views for onClick.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crossbow.volley.toolbox.CrossbowImage;
import com.zendenia.internal.tools.ViewUtils;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.models.Podcast;

public class ViewLatestPodcast extends RelativeLayout implements View.OnClickListener {
	private ViewPlayStreamButton playStreamButton;
	private DateTextView time;
	private ImageView image;
	private TextView seeAll;
	private TextView title;
	private Podcast podcast;
	private Listener listener;

	public ViewLatestPodcast(Context context) {
		super(context);
		init();
	}

	public ViewLatestPodcast(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}


	public ViewLatestPodcast(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ViewLatestPodcast(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		inflate(getContext(), R.layout.view_latest_podcast, this);
		if (!isInEditMode()) {
			time = (DateTextView) findViewById(R.id.time);
			seeAll = (TextView) findViewById(R.id.see_all_podcasts);
			image = (ImageView) findViewById(R.id.image);
			title = (TextView) findViewById(R.id.title);
			playStreamButton = (ViewPlayStreamButton) findViewById(R.id.listen_back_button);
			// The button gets its play and pause icons and a white rim here, once, before any
			// podcast is set.
			playStreamButton.setIconDrawableRes(R.drawable.ic_player_play_selected, R.drawable.ic_player_pause_selected);
			playStreamButton.setRimColorRes(R.color.white);
			seeAll.setVisibility(View.INVISIBLE);
			playStreamButton.setVisibility(View.INVISIBLE);
		}
	}

	public void setData(Podcast podcast) {
		// Null or invalid podcasts are ignored, so the card keeps what it last showed and the
		// button keeps its earlier stream.
		if (podcast != null && podcast.isValid()) {
			this.podcast = podcast;
			CrossbowImage img = CrossbowImage.from(getContext());
			img.fade = 250;
			img.url = podcast.podcastImageSmall;
			img.into(image);
			title.setText(podcast.getPartTitle());
			time.setDate(podcast.date);
			playStreamButton.setStream(podcast);
			seeAll.setVisibility(View.VISIBLE);
			playStreamButton.setVisibility(View.VISIBLE);
			// Clicks are hooked up only here, so taps on root or see-all do nothing before valid
			// data arrives.
			ViewUtils.attachOnClickListeners(this, this, R.id.see_all_podcasts, R.id.root);
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// Both the listener and a podcast must be set before a tap is forwarded; other view ids
		// are ignored.
		if (listener != null && podcast != null) {
			switch (v.getId()) {
				case R.id.root:
					listener.onClickLatestPodcast(podcast);
					break;
				case R.id.see_all_podcasts:
					listener.onClickSeeAllPodcasts(podcast);
					break;
				default:
					break;
			}
		}
	}

	public interface Listener {
		public void onClickSeeAllPodcasts(Podcast podcast);

		public void onClickLatestPodcast(Podcast podcast);
	}
}
