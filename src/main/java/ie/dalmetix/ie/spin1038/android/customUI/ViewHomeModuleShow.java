/*
 * Displays one radio show as a home-screen tile. setData fills in the schedule, artwork and
 * presenter line from a HomeModuleShow, then schedules a delayed local broadcast that asks the
 * home screen to refresh when the show ends. Tapping the contact view opens a popup of Twitter,
 * email, text and phone options, and onMenuItemClick turns the chosen option into an intent.
 * Tapping any other view id opens FragmentShowDetail for the show. setData must run before any
 * click, because both click paths read the stored homeModuleShow.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.crossbow.volley.toolbox.CrossbowImage;
import com.zendenia.internal.tools.Utils;
import com.zendenia.internal.tools.ViewUtils;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentShowDetail;
import ie.dalmetix.ie.spin1038.android.helpers.BroadcastHelper;
import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;
import ie.dalmetix.ie.spin1038.android.helpers.GoogleAnalyticsHelper;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleShow;

import java.util.List;
import java.util.Locale;

public class ViewHomeModuleShow extends ViewHomeModule implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
	/**
	 * Set by setData and read by both click handlers and by the Twitter intent; it is null until
	 * setData runs.
	 */
	private HomeModuleShow homeModuleShow;
	private ImageView imageView;
	private TextView dj;
	private TextView times;
	private View contact;

	public ViewHomeModuleShow(Context context) {
		super(context);
	}

	public ViewHomeModuleShow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewHomeModuleShow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ViewHomeModuleShow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void init() {
		// The layout is inflated into this view itself, so the children found below belong to it.
		// contact is handed to the click hookup so that its taps reach onClick under the
		// R.id.contact case.
		inflate(getContext(), R.layout.view_module_show, this);
		imageView = (ImageView) findViewById(R.id.image_view);
		dj = (TextView) findViewById(R.id.dj);
		times = (TextView) findViewById(R.id.time);
		contact = findViewById(R.id.contact);
		ViewUtils.attachOnClickListeners(this, this, contact);
	}

	/**
	 * Set the data for this view
	 *
	 * @param homeModuleShow
	 */
	public void setData(HomeModuleShow homeModuleShow) {
		this.homeModuleShow = homeModuleShow;
		times.setText(homeModuleShow.readableSchedule);
		CrossbowImage crossbowImage = CrossbowImage.from(getContext());
		crossbowImage.url = homeModuleShow.artwork;
		crossbowImage.dontClear = true;
		crossbowImage.fade = 150;
		crossbowImage.into(imageView);

		// A presenter needs at least two characters to be shown as "with <presenter>". An empty,
		// null or one-character presenter falls back to the show title.
		if (!TextUtils.isEmpty(homeModuleShow.presenter) && homeModuleShow.presenter.length() > 1) {
			dj.setText("with " + homeModuleShow.presenter);
		} else {
			dj.setText(homeModuleShow.title);
		}
		// Delay until the show's end time. Math.abs turns an end time that has already passed into
		// a positive delay, so an end 60,000 ms ago schedules the refresh 60,000 ms from now, just
		// as an end 60,000 ms ahead would.
		long nextRefreshInMills = Math.abs(DateHelper.epochShowEndTime(homeModuleShow.endTime) - System.currentTimeMillis());
		handler.postDelayed(runnable, nextRefreshInMills);
	}

	/**
	 * Bound to the main looper, so the refresh runnable runs on the UI thread whichever thread
	 * created the view.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Fires once per post and only broadcasts the update action; rebuilding the home screen is
	 * left to whoever receives it.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			BroadcastHelper.localBroadcastAction(getContext(), R.string.action_broadcast_update_homescreen);
		}
	};


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.contact:
				GoogleAnalyticsHelper.get(getContext()).tagEvent("Home screen", "Tapped", "Contact button");
				PopupMenu popup = new PopupMenu(getContext(), contact);
				popup.getMenuInflater().inflate(R.menu.contact_menu, popup.getMenu());
				popup.setOnMenuItemClickListener(ViewHomeModuleShow.this);
				popup.show();
				// The contact view stays selected while the popup is open, and the dismiss
				// listener below clears it however the popup closes.
				contact.setSelected(true);

				popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
					@Override
					public void onDismiss(PopupMenu menu) {
						contact.setSelected(false);
					}
				});
				break;
			// Any click that is not on the contact view, including a tap on the tile, opens the
			// show's detail page keyed by showID.
			default:
				GoogleAnalyticsHelper.get(getContext()).tagEvent("Home screen", "Tapped", "Show details tile");
				GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Home screen cell tapped");
				FragmentShowDetail fr = new FragmentShowDetail();
				Bundle extras = new Bundle();
				extras.putString("showID", homeModuleShow.showID);
				fr.setArguments(extras);
				pushNextFragment(fr);
				break;

		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removes the pending refresh so that no broadcast is sent after the view has left the
		// window.
		handler.removeCallbacks(runnable);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The email, text and phone cases fill in intent for the shared launch step below. Twitter
		// starts its own activity and leaves intent null.
		Intent intent = null;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.twitter_item:
				GoogleAnalyticsHelper.get(getContext()).tagEvent("Home screen", "Tapped", "Twitter menu button");
				sendTwitterIntent();
				break;
			case R.id.email_item:
				GoogleAnalyticsHelper.get(getContext()).tagEvent("Home screen", "Tapped", "Email menu button");
				intent = new Intent(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("mailto:" + homeModuleShow.email));
				intent.putExtra(Intent.EXTRA_SUBJECT, homeModuleShow.title);
				break;
			case R.id.text_item:
				GoogleAnalyticsHelper.get(getContext()).tagEvent("Home screen", "Tapped", "Text menu button");
				// From KitKat on, an smsto: SENDTO intent is used. Older releases get a VIEW
				// intent with the SMS MIME type and the number in the "address" extra.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					intent = new Intent(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse("smsto:" + homeModuleShow.textNumber));
				} else {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setType("vnd.android-dir/mms-sms");
					intent.putExtra("address", homeModuleShow.textNumber);
				}

				break;
			case R.id.phone_item:
				GoogleAnalyticsHelper.get(getContext()).tagEvent("Home screen", "Tapped", "Phone menu button");
				intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + homeModuleShow.telephone));
				break;
		}


		// Returns true only when an intent was built, so the Twitter item and unknown ids report
		// false. An intent that no app can handle shows a toast instead of starting.
		if (intent != null) {
			if (Utils.intentCanBeResolved(intent, getContext())) {
				GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Show contacted");
				getContext().startActivity(intent);
			} else if (getContext() != null) {
				GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Show contact failed (No available share apps).");
				Toast.makeText(getContext(), "Your device does not support that!", Toast.LENGTH_SHORT).show();
			}
			handled = true;
		}
		return handled;
	}

	private void sendTwitterIntent() {
		// The handle is URL-encoded before it is placed after @ in the tweet text, which ends with
		// a space.
		String showTwitterHandle = Utils.urlEncode(homeModuleShow.twitterAddress);
		String tweetText = String.format(Locale.ENGLISH, "https://twitter.com/intent/tweet?text=@" + showTwitterHandle + " ");
		Uri twitterUrl = Uri.parse(tweetText);
		Intent intent = new Intent(Intent.ACTION_VIEW, twitterUrl);
		// Narrow down to official Twitter app, if available:
		List<ResolveInfo> matches = getContext().getPackageManager().queryIntentActivities(intent, 0);
		// Every matching activity is checked, so if several packages start with com.twitter, the
		// last one in the list is the one kept.
		for (ResolveInfo info : matches) {
			if (info.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
				intent.setPackage(info.activityInfo.packageName);
			}
		}
		getContext().startActivity(intent);
	}
}
