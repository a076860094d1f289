/*
 * Shows the detail screen for one radio show: onCreateView loads the show named by the "showID"
 * argument, its weekly schedule and its saved reminders from the local database, then fills the
 * header views. The latest blog and podcast come from a web request whose result is cached in
 * wsShow, so a recreated view reuses it instead of fetching again. scheduleMap and days feed
 * getNextShowTime, whose result paired with the show ID forms the Reminder that the bell button
 * toggles. The contact button opens a popup of Twitter, email, text and phone intents, and the
 * latest-item views call back here to open child fragments through the container.
 */
package ie.dalmetix.ie.spin1038.android.fragments;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crossbow.volley.toolbox.Crossbow;
import com.crossbow.volley.toolbox.CrossbowImage;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.zendenia.internal.tools.Utils;
import com.zendenia.internal.tools.ViewUtils;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.customUI.ViewLatestBlog;
import ie.dalmetix.ie.spin1038.android.customUI.ViewLatestPodcast;
import ie.dalmetix.ie.spin1038.android.helpers.AdHelper;
import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;
import ie.dalmetix.ie.spin1038.android.helpers.GoogleAnalyticsHelper;
import ie.dalmetix.ie.spin1038.android.helpers.ObservableScrollListener;
import ie.dalmetix.ie.spin1038.android.helpers.ReminderManager;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Blog;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.models.Reminder;
import ie.dalmetix.ie.spin1038.android.models.Schedule;
import ie.dalmetix.ie.spin1038.android.models.Show;
import ie.dalmetix.ie.spin1038.android.models.WSShow;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetShow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * The fragment is its own listener for view clicks, the contact popup menu, both latest-item views
 * and the scroll view.
 */
public class FragmentShowDetail extends FragmentBaseChild
		implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, ViewLatestBlog.Listener,
		ViewLatestPodcast.Listener, ObservableScrollListener.Listener {

	private Show show;
	private WSShow wsShow;
	private TextView description;
	private TextView schedule;
	private TextView dj;
	private View contact;
	private ImageView image;

	private ViewLatestBlog latestBlog;
	private ViewLatestPodcast latestArchive;

	/**
	 * Keyed by schedule.day; if two schedules share a day, the later one read replaces the earlier
	 * in the map.
	 */
	private Map<Integer, Schedule> scheduleMap = new HashMap<>();
	/**
	 * Sorted so getNewShowDay can use higher() and take the smallest day when the week wraps.
	 */
	private NavigableSet<Integer> days = new TreeSet<>();

	/**
	 * Mirrors this show's reminders stored in the database; membership sets the bell icon and
	 * decides whether a tap sets or unsets.
	 */
	private Set<Reminder> reminders = new HashSet<>();
	private ImageView reminderImage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_show_detail, container, false);

		Bundle arguments = getArguments();
		// Without arguments, or when no show matches the ID, the inflated layout is returned with
		// its detail views left unbound.
		if (arguments != null) {
			ObservableScrollView scrollView = (ObservableScrollView)root.findViewById(R.id.scroll_container);
			ObservableScrollListener listener = new ObservableScrollListener(this, scrollView);
			scrollView.setScrollViewCallbacks(listener);

			SpinDatabase spinDatabase = new SpinDatabase(getActivity());
			show = spinDatabase.getShowForID(getArguments().getString("showID"));
			if (show != null) {

				// The schedule must be loaded before getNextShowTime runs below, since that method
				// reads scheduleMap and days.
				for (Schedule schedule : spinDatabase.getScheduleForShowID(show.showID)) {
					scheduleMap.put(schedule.day, schedule);
					days.add(schedule.day);
				}

				// Cleared first so that recreating the view replaces the reminder set with
				// database contents instead of merging into it.
				reminders.clear();
				reminders.addAll(spinDatabase.getReminders(show.showID));

				latestBlog = (ViewLatestBlog)root.findViewById(R.id.latest_blog);
				latestArchive = (ViewLatestPodcast)root.findViewById(R.id.latest_archive);
				latestBlog.setListener(this);
				latestArchive.setListener(this);

				image = (ImageView)root.findViewById(R.id.image);
				dj = (TextView)root.findViewById(R.id.dj);
				description = (TextView)root.findViewById(R.id.description);
				schedule = (TextView)root.findViewById(R.id.schedule);
				contact = root.findViewById(R.id.contact);
				reminderImage = (ImageView)root.findViewById(R.id.reminder);
				reminderImage.setOnClickListener(this);

				// This local variable shadows the image field, so this.image is needed to target
				// the ImageView.
				CrossbowImage image = CrossbowImage.from(getActivity());
				image.url = show.imageDetailedMedium;
				image.fade = 250;
				image.into(this.image);

				description.setText(show.description);
				schedule.setText(show.readableSchedule);

				// A null, empty or one-character DJ name falls back to the show title; for example
				// "X" shows the title, while "Ann" shows "with Ann".
				if (TextUtils.isEmpty(show.dj) || show.dj.length() <= 1)
					dj.setText(show.title);
				else
					dj.setText("with " + show.dj);

				//If we already have the ws data, we don't need to make a webservice call
				//If we have no data on create view, then we request the specific show detail data from the backend
				if (wsShow == null)
					requestShowDetail();
				else
					setData(wsShow);

				ViewUtils.attachOnClickListeners(root, this, R.id.reminder, R.id.contact);

				// Builds the reminder for the next upcoming broadcast so the icon starts out
				// showing whether that slot is already reminded.
				long time = getNextShowTime();
				Reminder reminder = new Reminder(show.showID, time);
				updateReminder(reminder);
			}
		}

		return root;
	}

	private void requestShowDetail() {
		RequestGetShow request = new RequestGetShow(show.showID, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		},
		new Response.Listener<WSShow>() {
			@Override
			public void onResponse(WSShow response) {
				// The response is cached even when the views are not bound yet, so the next
				// onCreateView can call setData directly.
				wsShow = response;
				if (latestBlog != null && latestArchive != null)
					setData(response);
			}
		});
		Crossbow.get(getActivity()).requestQueue.add(request);
	}

	/**
	 * A null response leaves both latest-item views untouched.
	 */
	private void setData(WSShow show) {
		if (show != null) {
			latestArchive.setData(show.latestPodcast);
			latestBlog.setData(show.latestBlog);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		AdHelper.requestNewAd(this, R.id.ad_show_view);
	}

	@Override
	public void onResume() {
		super.onResume();
		AdHelper.onResume(this, R.id.ad_show_view);

	}

	@Override
	public void onPause() {
		super.onPause();
		AdHelper.onPause(this, R.id.ad_show_view);
	}

	@Override
	public void onDestroyView() {
		AdHelper.onDestroy(this, R.id.ad_show_view);
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.reminder:
				GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "Show detail screen",
						"Tapped", "Reminder button");

				// The time is recomputed on every tap, so the toggle always acts on the next
				// upcoming broadcast rather than one fixed earlier.
				long time = getNextShowTime();
				Reminder reminder = new Reminder(show.showID, time);

				if (reminders.contains(reminder))
					unsetReminder(reminder);
				else
					setReminder(reminder);

				// Refreshes the icon after the set changed, so it shows the new state.
				updateReminder(reminder);

				break;

			case R.id.contact:
				GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "Show detail screen",
						"Tapped", "Contact button");

				PopupMenu popupMenu = new PopupMenu(getActivity(), contact);
				popupMenu.getMenuInflater().inflate(R.menu.contact_menu, popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(this);
				popupMenu.show();

				// Keeps the contact button highlighted while the popup is open; the dismiss
				// listener below clears it.
				contact.setSelected(true);

				popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
					@Override
					public void onDismiss(PopupMenu menu) {
						contact.setSelected(false);
					}
				});

				break;
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Stays null for the Twitter item, which starts its own intent, and for unknown IDs; both
		// end with false, leaving the event unconsumed.
		Intent intent = null;

		switch (item.getItemId()) {
			case R.id.twitter_item:
				sendTwitterIntent();
				break;
			case R.id.email_item:
				intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:" + show.email));
				intent.putExtra(Intent.EXTRA_SUBJECT, show.title);
				break;
			case R.id.text_item:
				// KitKat and later get a SENDTO with an smsto: URI; older versions use the legacy
				// mms-sms type with the number in the "address" extra.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("smsto:" + show.textNumber));
				}
				else {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setType("vnd.android-dir/mms-sms");
					intent.putExtra("address", show.textNumber);
				}
				break;
			case R.id.phone_item:
				intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + show.telephone));
				break;
		}

		if (intent != null) {
			// Checking resolution first avoids the ActivityNotFoundException that startActivity
			// throws when no app handles the intent.
			if (Utils.intentCanBeResolved(intent, getActivity())) {
				GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "User action", "Show contacted");
				getActivity().startActivity(intent);
			}
			else {
				GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "User action",
						"Show contact failed (No available share apps).");
				Toast.makeText(getActivity(), "Your device does not support that!", Toast.LENGTH_SHORT).show();
			}
			// True both when an app opened and when the toast was shown, since the item was
			// handled either way.
			return true;
		}
		return false;
	}

	private void unsetReminder(Reminder reminder) {
		reminders.remove(reminder);
		ReminderManager.from(getActivity()).unSetReminder(reminder);
	}

	/**
	 * Picks the next show day and adds its start offset to the midnight helper's value. With days
	 * {1,3,5} and today 3, if day 3's start has passed the day becomes 5, otherwise 3; with today
	 * 6, higher() finds nothing and the day wraps to 1.
	 */
	private long getNextShowTime() {
		int today = DateHelper.getDay();
		Integer nextShowDay;

		if (days.contains(today)) {
			//Today is a show day, but is it before or after the start time?
			long startOfToday =  DateHelper.getMidnightDay(today);
			Schedule schedule = scheduleMap.get(today);

			// Today's midnight plus the start offset earlier than now means today's broadcast has
			// already begun, so the next show day is used.
			if (startOfToday + DateHelper.getShowTimeAsMilliseconds(schedule.startTime) < System.currentTimeMillis())
				nextShowDay = getNewShowDay(today);
			else nextShowDay = today;
		}
		else nextShowDay = getNewShowDay(today);

		Schedule schedule = scheduleMap.get(nextShowDay);
		long nextMidnight = DateHelper.getMidnightNextDay(nextShowDay);
		// The show's start time as an offset in milliseconds, added to the midnight value above.
		long startTime = DateHelper.getShowTimeAsMilliseconds(schedule.startTime);

		return nextMidnight + startTime;
	}

	/**
	 * Returns the smallest show day after today, wrapping to the week's first; for days {1,3} and
	 * today 5 it returns 1.
	 */
	private int getNewShowDay(int today) {
		Integer nextShowDay = days.higher(today);
		if (nextShowDay == null) {//If last show day of week is before today, we just use the first one in the set
			// pollFirst removes the smallest day and the next line puts it back, so days is
			// unchanged when this returns.
			nextShowDay = days.pollFirst();
			days.add(nextShowDay);
		}
		return nextShowDay;
	}

	private void updateReminder(Reminder reminder) {
		if (reminders.contains(reminder))
			reminderImage.setImageResource(R.drawable.ic_remind_selected);
		else reminderImage.setImageResource(R.drawable.ic_remind_disabled);
	}

	private void setReminder(Reminder reminder) {
		reminders.add(reminder);
		ReminderManager.from(getActivity()).setReminder(reminder);
	}


	private void sendTwitterIntent() {
		// The handle is URL-encoded and placed after "@" in the tweet text, with a trailing space;
		// Locale.ENGLISH keeps the formatting independent of device locale.
		String tweetUrl = String.format(Locale.ENGLISH, "https://twitter.com/intent/tweet?text=@%s ",
				Utils.urlEncode(show.twitterHandle));
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));

		//Narrows down the applications available to share (must come before startActivity)
		List<ResolveInfo> matches = getActivity().getPackageManager().queryIntentActivities(intent, 0);
		// Each match whose package starts with "com.twitter", in any case, pins the intent to it,
		// so with several matches the last one wins; with none, the intent stays open to any
		// handler.
		for (ResolveInfo info : matches) {
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter"))
				intent.setPackage(info.activityInfo.packageName);
		}

		startActivity(intent);
	}

	@Override
	public void onClickSeeAllBlogs(Blog blog) {
		GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "Show detail screen",
				"Tapped", "Blog button");
		Bundle bundle = new Bundle();
		bundle.putString("showID", show.showID);
		FragmentBlogList fragment = new FragmentBlogList();
		fragment.setArguments(bundle);
		((FragmentBaseContainer)getParentFragment()).replaceFragment(fragment);
	}

	@Override
	public void onClickLatestBlog(Blog blog) {
		Bundle bundle = new Bundle();
		bundle.putString("blogID", blog.id);
		bundle.putInt("position", 0);
		FragmentBlogDetail fragment = new FragmentBlogDetail();
		fragment.setArguments(bundle);
		getContainer().replaceFragment(fragment);
	}

	@Override
	public void onClickSeeAllPodcasts(Podcast podcast) {
		Bundle bundle = new Bundle();
		bundle.putString("seriesTitle", podcast.seriesTitle);
		bundle.putInt("seriesID", podcast.seriesID);
		bundle.putString("showID", show.showID);
		FragmentEpisodesList fragment = new FragmentEpisodesList();
		fragment.setArguments(bundle);
		getContainer().replaceFragment(fragment);
	}

	@Override
	public void onClickLatestPodcast(Podcast podcast) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("podcast", podcast);
		bundle.putInt("position", 0);
		FragmentPodcastDetail fragment = new FragmentPodcastDetail();
		fragment.setArguments(bundle);
		getContainer().replaceFragment(fragment);
	}

}
