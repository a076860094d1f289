/*
 * A swipeable week strip for choosing a day. The ViewPager's adapter reports Integer.MAX_VALUE
 * pages, and page n shows the Monday-to-Sunday week n minus Integer.MAX_VALUE/2 weeks from now, so
 * the current week is in the middle. When a day is tapped, its midnight is stored in selected, the
 * adapter is notified, and the Listener is told. The month label follows the primary page through
 * a tag on each page view. The page position and the selection are saved and restored through a
 * Bundle, and a swipe only sends analytics events.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendenia.internal.adapters.RWPagerAdapter;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;
import ie.dalmetix.ie.spin1038.android.helpers.GoogleAnalyticsHelper;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class ViewTXCalendar extends LinearLayout implements ViewPager.OnPageChangeListener
{
	// region Constructors
	public ViewTXCalendar( Context context )
	{
		super( context );
		init();
	}

	public ViewTXCalendar( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		init();
	}

	public ViewTXCalendar( Context context, AttributeSet attrs, int defStyleAttr )
	{
		super( context, attrs, defStyleAttr );
		init();
	}

	@TargetApi( Build.VERSION_CODES.LOLLIPOP )
	public ViewTXCalendar( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
	{
		super( context, attrs, defStyleAttr, defStyleRes );
		init();
	}
	
	// endregion

	private ViewPager viewPager;
	private TextView monthText;
	/**
	 * -1 means no day has been tapped yet, and then pages highlight today.
	 */
	private long selected = -1;

	private void init()
	{
		inflate(getContext(), R.layout.view_txcalendar, this);

		viewPager = (ViewPager) findViewById(R.id.date_pager);
		monthText = (TextView) findViewById(R.id.month);

		PagerAdapter pagerAdapter = new PagerAdapter(getContext());
		viewPager.setAdapter(pagerAdapter);
		// Integer.MAX_VALUE/2 is 1073741823. That leaves about a billion weeks to swipe either
		// way.
		viewPager.setCurrentItem(Integer.MAX_VALUE/2);
		viewPager.setOnPageChangeListener(this);
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		Bundle bundle = new Bundle();
		// The parent's state is nested under a key so onRestoreInstanceState can unwrap it and
		// hand it back to super.
		bundle.putParcelable("instanceState", super.onSaveInstanceState());
		bundle.putInt("position", viewPager.getCurrentItem());
		bundle.putLong("selected", selected);

		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		if (state instanceof Bundle)
		{
			Bundle bundle = (Bundle) state;
			int position = bundle.getInt("position");
			selected = bundle.getLong("selected");
			viewPager.setCurrentItem(position);
			// Only the unwrapped parent state reaches super. A state that is not a Bundle is
			// passed on as it is.
			state = bundle.getParcelable("instanceState");
		}
		
		super.onRestoreInstanceState(state);
	}

	public interface Listener
	{
		/**
		 * midnight is the day's start in epoch milliseconds. day is its Calendar.DAY_OF_WEEK
		 * value, from 1 for Sunday to 7 for Saturday.
		 */
		void onDaySelected(long midnight, int day);
	}

	private Listener listener;

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	private void notifyListener(long midnight, int day)
	{
		if (listener != null)
		{
			listener.onDaySelected(midnight, day);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{

	}

	@Override
	public void onPageSelected(int position)
	{
        // Swipes change no state. They only record two analytics events.
        GoogleAnalyticsHelper.get(getContext()).tagEvent("Schedule screen", "Swiped", "Day");
        GoogleAnalyticsHelper.get(getContext()).tagEvent("User action", "Schedule interaction");
    }

	@Override
	public void onPageScrollStateChanged(int state)
	{

	}

	private class PagerAdapter extends RWPagerAdapter implements View.OnClickListener
	{
		private final LayoutInflater layoutInflater;
		/**
		 * Day and month names are English whatever the device locale.
		 */
		private final DateFormatSymbols dfs = new DateFormatSymbols(Locale.ENGLISH);
		private final String[] weekdays;
		private final String[] months;
		private final Calendar calendar;
		private final long currentMidnight;

		/**
		 * The seven day slots in a page layout, filled in order from Monday.
		 */
		private int[] dayIDs = {R.id.day_1, R.id.day_2, R.id.day_3, R.id.day_4, R.id.day_5, R.id.day_6, R.id.day_7};

		private PagerAdapter(Context context)
		{
			layoutInflater = LayoutInflater.from(context);
			calendar = Calendar.getInstance();
			// Weeks start on Monday here whatever the locale, so the start page holds today.
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			weekdays = dfs.getWeekdays();
			months = dfs.getMonths();
			// Set once when the adapter is built and used as the default highlight.
			currentMidnight = DateHelper.epochMillisAtMidnight();
		}

		@Override
		public View getViewForPosition(int position, ViewGroup container)
		{
			// This equals position minus Integer.MAX_VALUE/2. For example, position 1073741825
			// gives delta 2, two weeks ahead, and 1073741822 gives -1, last week.
			int delta = (Integer.MAX_VALUE/2 - position) * -1;
			View view = layoutInflater.inflate(R.layout.pager_item_txcalendar, container, false);

			// The shared calendar is reset on every call because the day loop below moves it
			// forward seven days.
			calendar.setTimeInMillis(System.currentTimeMillis());
			// The Monday on or before today, as the calendar's weeks start on Monday.
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			calendar.set(Calendar.HOUR_OF_DAY,0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// Adding weeks rolls over month and year ends. At this point the calendar holds the
			// Monday of the page's week.
			calendar.add(Calendar.WEEK_OF_YEAR, delta);

			// monthText is shared by all pages, and the pager builds the neighbours too, so each page
			// keeps its month for setPrimaryItem to show.
			view.setTag(months[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR));

			for (int i = 0; i < 7; i++)
			{
				ViewTXCalendarDay calendarDay = (ViewTXCalendarDay) view.findViewById(dayIDs[i]);
				int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				// The weekdays array is indexed by DAY_OF_WEEK values, 1 to 7, so "Monday" gives
				// 'M'.
				char day = weekdays[dayOfWeek].charAt(0);

				calendarDay.setData(position, day, calendar);
				calendarDay.attachClickListener(this);

				if (selected == -1)
				{
					// With no choice made, the day whose midnight equals currentMidnight is
					// highlighted.
					calendarDay.setSelectedDay(currentMidnight == calendar.getTimeInMillis());
				}
				else
				{
					calendarDay.setSelectedDay(selected == calendar.getTimeInMillis());
				}

				// Today's midnight is already past, so today counts as not future.
				calendarDay.setFuture(calendar.getTimeInMillis() > System.currentTimeMillis());
				calendar.add(Calendar.DAY_OF_WEEK, 1);
			}

			return view;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			super.setPrimaryItem(container, position, object);
			// Shows the "Month Year" tag that getViewForPosition stored on this page.
			monthText.setText((String) ((View) object).getTag());
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public int getCount()
		{
			return Integer.MAX_VALUE;
		}

		@Override
		public void onClick(View view)
		{
			// The tag is set by ViewTXCalendarDay.setData on its day-number view, and that view is
			// the click target.
			long newSelected = (long) view.getTag(R.id.tag_key_midnight);

			// Tapping the day that is already selected does nothing and tells no one.
			if (newSelected != selected)
			{
				view.setSelected(true);
				selected = newSelected;
				// getViewForPosition reads selected when it builds each page, so notifying here
				// lets pages pick up the new highlight.
				notifyDataSetChanged();

				long midnight = (long)view.getTag(R.id.tag_key_midnight);
				int day = (int)view.getTag(R.id.tag_key_day);

				notifyListener(midnight, day);
			}
		}
	}
}
