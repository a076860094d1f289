/*
 * Home-screen podcast tile with its own play button. It shows one of three podcasts: the one the
 * media player is playing; otherwise a podcast saved in settings less than a day ago; otherwise
 * the featured podcast passed to setData. While attached, it connects to MediaPlayerService. On
 * connect it picks what to show and listens for load events, so the tile follows whatever podcast
 * the player loads next. A tap opens the detail screen for the podcast on the button, or for the
 * featured one.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crossbow.volley.toolbox.CrossbowImage;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentPodcastDetail;
import ie.dalmetix.ie.spin1038.android.helpers.GoogleAnalyticsHelper;
import ie.dalmetix.ie.spin1038.android.helpers.SettingsHelper;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.player.PlayerEvents;
import ie.dalmetix.ie.spin1038.android.player.PlayerEventsAdapter;
import ie.dalmetix.ie.spin1038.android.services.MediaPlayerService;

public class ViewHomeModulePodcast extends ViewHomeModule implements View.OnClickListener{

	public ViewHomeModulePodcast(Context context) {
		super(context);
	}

	public ViewHomeModulePodcast(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewHomeModulePodcast(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ViewHomeModulePodcast(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private ImageView imageView;
	private TextView title;
	private TextView showTitle;

	private ViewPlayStreamButton playStreamButton;

	private MediaPlayerService mediaPlayerService;

	private Podcast featuredPodcast;
	private Podcast storedPodcast;
	private long storedTime;

	private SettingsHelper settingsHelper;

	@SuppressLint("ResourceAsColor")
	@Override
	protected void init() {

		inflate(getContext(), R.layout.view_module_podcast, this);

		imageView = (ImageView) findViewById(R.id.image_view);
		title = (TextView) findViewById(R.id.title);
		showTitle = (TextView) findViewById(R.id.show);
		playStreamButton = (ViewPlayStreamButton) findViewById(R.id.play_button);

		playStreamButton.setRimColorRes(R.color.white);


		//set stored values
		settingsHelper = SettingsHelper.getInstance(getContext());
		// The saved podcast and its time are read only once, at construction, so later changes in
		// settings do not reach this tile.
		storedPodcast = settingsHelper.getPodcast();
		storedTime = settingsHelper.getPodcastTime();

		setOnClickListener(this);
	}


	public void setData(Podcast podcast) {
		featuredPodcast = podcast;

		// The saved podcast wins only when its time is within a day of now. Saved 2 hours ago, it
		// is shown; saved 25 hours ago, the featured one is shown. With Math.abs, a saved time in
		// the future counts the same way.
		if (storedPodcast == null || Math.abs(System.currentTimeMillis() - storedTime) >= DateUtils.DAY_IN_MILLIS){
			setViewData(featuredPodcast);
		}else{
			setViewData(storedPodcast);
		}
	}

	private void setViewData(Podcast podcast){
		// Before setData there may be nothing to show; setData shows it then.
		if (podcast == null) {
			return;
		}
		title.setText(podcast.getPartTitle());
		showTitle.setText(podcast.showTitle);
		// Binding the button to the shown podcast lets onClick open whichever podcast is on
		// screen.
		playStreamButton.setStream(podcast);

		CrossbowImage.from(getContext())
				.fade(250)
				.url(podcast.podcastImageSmall)
				.into(imageView);
	}


	@Override
	public void onClick(View v) {

		GoogleAnalyticsHelper.get(getContext()).tagEvent("Home screen", "Tapped", "Listen back tile");
		GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Home screen cell tapped");

		Podcast podcast;
		// If the button holds no stream, or one that is not a Podcast, the featured podcast is
		// opened instead.
		if (playStreamButton.getStream() != null && playStreamButton.getStream() instanceof Podcast){
			podcast = (Podcast) playStreamButton.getStream();
		}else {
			podcast = featuredPodcast;
		}

		Bundle bundles = new Bundle();
		bundles.putParcelable("podcast", podcast);
		bundles.putInt("position", 0);

		FragmentPodcastDetail fragment = new FragmentPodcastDetail();
		fragment.setArguments(bundles);

		pushNextFragment(fragment);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Each attach connects again, paired with the disconnect in onDetachedFromWindow, so a
		// tile that is reattached later follows the player again.
		MediaPlayerService.connect(getContext(), connection);
	}


	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) service;
			mediaPlayerService = binder.getService();

			// A playing podcast takes precedence over the saved and featured ones, so the tile
			// matches what the user is hearing.
			if (mediaPlayerService.getCurrentStream() != null && mediaPlayerService.getCurrentStream() instanceof Podcast){
				//bind button and view to this player stream

				playingPodcast = (Podcast) mediaPlayerService.getCurrentStream();

				setViewData(playingPodcast);
			}else {
				//if no podcast is playing bind button to the stored or featured podcast
				if (storedPodcast == null || Math.abs(System.currentTimeMillis() - storedTime) >= DateUtils.DAY_IN_MILLIS){
					setViewData(featuredPodcast);
				}else{
					setViewData(storedPodcast);
				}
			}
			// The listener is registered only once the service is bound, and removed on detach
			// or disconnect.
			mediaPlayerService.addPlayerEventsListener(events);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

			// This runs only when the connection is lost unexpectedly; clearing the reference
			// keeps onDetachedFromWindow from using the lost service.
			mediaPlayerService.removePlayerEventsListener(events);
			mediaPlayerService = null;
		}
	};

	private Podcast playingPodcast;

	/**
	 * Events arrive only while the service is connected, so mediaPlayerService is set whenever
	 * these callbacks run.
	 */
	private PlayerEvents events = new PlayerEventsAdapter() {

		@Override
		public void onPlayerLoadStart() {
			super.onPlayerLoadStart();

			// Both load start and load end re-read the player's stream, so an episode started
			// elsewhere updates this tile; a stream that is not a podcast leaves the tile
			// unchanged.
			if (mediaPlayerService.getCurrentStream() != null && mediaPlayerService.getCurrentStream() instanceof Podcast){
				//bind button and view to this player stream
				playingPodcast = (Podcast) mediaPlayerService.getCurrentStream();
				setViewData(playingPodcast);
			}
		}

		@Override
		public void onPlayerLoadEnd() {
			super.onPlayerLoadEnd();
			if (mediaPlayerService.getCurrentStream() != null && mediaPlayerService.getCurrentStream() instanceof Podcast){
				//bind button and view to this player stream
				playingPodcast = (Podcast) mediaPlayerService.getCurrentStream();
				setViewData(playingPodcast);
			}
		}
	};


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unbinding does not call onServiceDisconnected, so the listener is removed here.
		if (mediaPlayerService != null) {
			mediaPlayerService.removePlayerEventsListener(events);
			mediaPlayerService = null;
		}
		MediaPlayerService.disconnect(getContext(), connection);
	}
}
