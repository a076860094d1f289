/*
 * Checks the schedule tab: the shows listed for a day, which row is on air, which rows carry a
 * download button, the week strip of days above the list with its month label, and reloads by pull
 * and by push. Each test sets a local time through Station.localTime, builds a home activity
 * through openSchedule and waits for rows; tearDown resets the time zone. The static helpers read
 * rows straight from the adapter and walk the view tree for day cells tagged with their page and
 * weekday, and the public ones are open to reuse from other tests. WEEKDAY and WEEKEND are the
 * expected titles in order, and expected() picks between them.
 */
package ie.dalmetix.ie.spin1038.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;
import ie.dalmetix.ie.spin1038.android.adapters.AdapterHomeTabs;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Schedule;
import ie.dalmetix.ie.spin1038.android.models.Show;
import ie.dalmetix.ie.spin1038.android.models.WSShow;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The schedule tab, with the local clock set by time zone (Station.localTime) and the week starting
 * on Monday as in Ireland.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rIE")
public class FragmentScheduleListTest {

    /**
     * Monday-to-Friday titles in list order; The Evening Show is next to last and Night Owls is
     * last.
     */
    static final List<String> WEEKDAY = Arrays.asList("The Breakfast Club", "Midday Mix", "Drive Time", "The Evening Show", "Night Owls");
    /**
     * Saturday and Sunday titles, which end with the same two shows as WEEKDAY.
     */
    static final List<String> WEEKEND = Arrays.asList("Weekend Sessions", "The Evening Show", "Night Owls");

    @Before
    public void setUp() {
        Station.server();
        Station.bindPlayerService();
    }

    @After
    public void tearDown() {
        // Restores the system time zone that Station.localTime replaced.
        TimeZone.setDefault(null);
    }

    @Test
    public void listsTodayWithTheShowOnAirMarkedUntilItsMidnightEnd() {
        Station.localTime(23, 20);
        ListView list = openSchedule();
        // Calendar weekday, from 1 for Sunday to 7 for Saturday.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        assertEquals(expected(today), titles(list));
        int n = list.getAdapter().getCount();
        // The Evening Show runs 19:00-00:00, stored as "24:00".
        View onAir = row(list, n - 2);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.color.pink), ((ColorDrawable) onAir.findViewById(R.id.background).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) onAir.findViewById(R.id.show_name)).getCurrentTextColor());
        assertEquals(View.GONE, onAir.findViewById(R.id.download_button).getVisibility());
        assertEquals("19:00-00:00", ((TextView) onAir.findViewById(R.id.start_time)).getText().toString());
        // Night Owls (24:00) starts after midnight tonight, so it has a bell; earlier shows have none.
        assertEquals(View.VISIBLE, row(list, n - 1).findViewById(R.id.download_button).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.download_button).getVisibility());
        // The strip selects today's date.
        assertEquals(Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), selectedDay(list).getText().toString());
    }

    @Test
    public void choosingAnotherDayInTheWeekStripListsThatDay() {
        Station.localTime(12, 0);
        ListView list = openSchedule();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Sunday and Friday are the days a wrong server-day numbering would swap.
        int other = expected(today) == WEEKEND ? Calendar.FRIDAY : Calendar.SUNDAY;

        // The tap loads the chosen day, whose titles are then waited for.
        dayInStrip(list, other).performClick();
        Station.idleUntil(() -> titles(list).equals(expected(other)));

        // Only the chosen day is selected, and today no longer is.
        assertTrue(dayInStrip(list, other).isSelected());
        assertEquals(false, dayInStrip(list, today).isSelected());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void aDayInTheStripHasBellsWhenAheadWhereTheWeekStartsOnSunday() {
        Station.localTime(12, 0);
        ListView list = openSchedule();
        // The strip runs Monday to Sunday through today, so its Sunday is ahead, unless today is
        // Sunday: then its Saturday is yesterday, with no bells.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? Calendar.SATURDAY : Calendar.SUNDAY;
        // Bells show only on days still ahead: every row of a Sunday ahead, none of yesterday's
        // Saturday.
        int bell = day == Calendar.SUNDAY ? View.VISIBLE : View.GONE;

        dayInStrip(list, day).performClick();
        // Both possible days fall on the weekend, so the list is WEEKEND.
        Station.idleUntil(() -> titles(list).equals(WEEKEND));

        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertEquals(bell, row(list, i).findViewById(R.id.download_button).getVisibility());
        }
    }

    @Test
    public void pullToRefreshAndAScheduleUpdatePushReloadTheDay() {
        Station.localTime(12, 0);
        ListView list = openSchedule();
        int shows = list.getAdapter().getCount();
        int fetches = scheduleFetches();
        // Stores an empty list of shows, so a reload from the database leaves the list empty.
        new SpinDatabase(RuntimeEnvironment.getApplication()).insertShows(Collections.emptyList());

        pull(list);
        Station.idleUntil(() -> list.getAdapter().getCount() == 0);
        // The spinner has stopped once that reload is done.
        assertEquals(false, ((SwipeRefreshLayout) list.getParent()).isRefreshing());

        // Sent as a real broadcast this time, so it goes through the registered push receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
                .putExtra("com.parse.Data", "{\"item\":{\"type\":\"scheduleUpdate\"}}"));
        Station.idleUntil(() -> list.getAdapter().getCount() == shows);
        // One new GET /schedule, from the push; the pull made no server request.
        assertEquals(fetches + 1, scheduleFetches());
    }

    @Test
    public void theShowOnAirAfterMidnightRunsFromMidnightToSeven() {
        Station.localTime(2, 30);
        ListView list = openSchedule();
        // Before 07:00 the clock counts past 24:00 of the day before, where Night Owls is 24:00-31:00.
        Show show = new SpinDatabase(RuntimeEnvironment.getApplication()).getCurrentShow();

        assertEquals("Night Owls", show.title);
        // At 02:30, 150 minutes past midnight, the position is 150 × 60000 = 9000000 ms, and the
        // duration is 7 hours, 25200000 ms.
        assertEquals(150 * 60000L, show.getPositionInShow(midnight() + 150 * 60000L));
        assertEquals(7 * 3600000, show.getDuration());
        // Today's own list starts at 07:00 and ends with tonight's Night Owls, so nothing is on air.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row of today is still ahead at 02:30, so each carries a bell.
            assertEquals(View.VISIBLE, row(list, i).findViewById(R.id.download_button).getVisibility());
        }
    }

    //==============================================================================================

    static ListView openSchedule() {
        // Builds a new activity on every call.
        return schedule(Robolectric.buildActivity(ActivityHome.class).setup().get());
    }

    /** Selects the Schedule tab and waits for its list. */
    public static ListView schedule(ActivityHome activity) {
        activity.getActionBar().setSelectedNavigationItem(ActivityHome.TAB_SCHEDULE);
        // The list belongs to the screen shown in the pager's current item, which the tab
        // selection has just set.
        ListView list = (ListView) shown(activity).getView().findViewById(R.id.listview);
        // At least one row means the day has loaded.
        Station.idleUntil(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /** The screen shown in the current tab. */
    public static Fragment shown(ActivityHome activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        Fragment tab = ((AdapterHomeTabs) pager.getAdapter()).getItem(pager.getCurrentItem());
        return tab.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    static List<String> expected(int day) {
        // Saturday and Sunday share one list; every other day shares the other.
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY ? WEEKEND : WEEKDAY;
    }

    public static View row(ListView list, int position) {
        // Builds a new row view from the adapter without a recycled view, so rows off screen can
        // be read as well.
        return list.getAdapter().getView(position, null, list);
    }

    public static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.show_name)).getText().toString());
        }
        return titles;
    }

    /** The day cell of the week strip's current page for that Calendar weekday. */
    public static TextView dayInStrip(ListView list, int day) {
        // Searches the whole strip because the pager also keeps cells of neighbouring pages; the
        // position tag picks the current page and the day tag picks the weekday.
        ViewPager pager = (ViewPager) rootOf(list).findViewById(R.id.date_pager);
        for (View v : descendants(pager)) {
            if (v.getId() == R.id.day_in_month && v.getTag(R.id.tag_key_position).equals(pager.getCurrentItem())
                    && v.getTag(R.id.tag_key_day).equals(day)) {
                return (TextView) v;
            }
        }
        // Fails the test when no cell matches.
        throw new AssertionError("no day " + day);
    }

    static TextView selectedDay(ListView list) {
        ViewPager pager = (ViewPager) rootOf(list).findViewById(R.id.date_pager);
        for (View v : descendants(pager)) {
            // The selected cell on the strip's current page.
            if (v.getId() == R.id.day_in_month && v.isSelected() && v.getTag(R.id.tag_key_position).equals(pager.getCurrentItem())) {
                return (TextView) v;
            }
        }
        throw new AssertionError("no selected day");
    }

    static View rootOf(View view) {
        // Climbs to the tab's frame layout, which holds both the list and the strip.
        while (view.getId() != R.id.container_framelayout) {
            view = (View) view.getParent();
        }
        return view;
    }

    static List<View> descendants(View view) {
        // Depth first, each parent before its children; a view that is not a group adds only
        // itself.
        List<View> all = new ArrayList<>(Collections.singletonList(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.addAll(descendants(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }

    /** A finger drags the list down far enough to start a refresh. */
    static void pull(ListView list) {
        // The list's parent is its SwipeRefreshLayout.
        View layout = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            // Starts at y 10 and moves 100 pixels a step, 16 ms apart, ending at 1010: a pull of
            // 1000 pixels.
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 10 + i * 100, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 1010, 0));
        assertTrue(((SwipeRefreshLayout) layout).isRefreshing());
        // The spinner's move into place ends in a draw, which Robolectric never makes; its end calls the listener.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    public static long midnight() {
        // Today's 00:00 in the default time zone that localTime set, with every field below the
        // hour cleared.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    static int scheduleFetches() {
        // Counts exact GET /schedule lines, so a request with a query is not counted.
        return Collections.frequency(Station.server().requests(), "GET /schedule");
    }

    @Test
    public void aShowEndingAfterOneAtNightIsOnAirUntilItsEnd() throws Exception {
        Station.localTime(1, 30);
        WSShow show = new WSShow();
        // Fills every public String field with "9", so showID is "9" as well.
        for (Field field : WSShow.class.getFields()) {
            if (field.getType() == String.class) field.set(show, "9");
        }
        // One slot on each day 1 to 7, each running 23:00 to 02:00, so whatever today is, a slot
        // spans 01:30.
        for (int day = 1; day <= 7; day++) {
            Schedule slot = new Schedule();
            slot.day = day;
            slot.daysDisplay = "";
            slot.startTime = "23:00";
            slot.endTime = "02:00";
            show.scheduleList.add(slot);
        }
        SpinDatabase database = new SpinDatabase(RuntimeEnvironment.getApplication());
        database.insertShows(Collections.singletonList(show));

        // The show running through 01:30 is current.
        assertEquals("9", database.getCurrentShow().showID);
    }

    @Test
    public void theStripOpensOnTheWeekOfTodayWhicheverDayTheWeekStartsOn() {
        Station.localTime(12, 0);
        // A week starting today, as Android's regional preferences can set (a Monday aside).
        Locale.setDefault(Locale.forLanguageTag("en-IE-u-fw-" + new SimpleDateFormat("EEE", Locale.ENGLISH).format(new Date()).toLowerCase()));
        ListView list = openSchedule();
        // The strip still opens on today's week and selects today's date.
        assertEquals(Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), selectedDay(list).getText().toString());
    }

    @Test
    public void theMonthAboveTheStripIsThatOfTheWeekOnScreen() {
        Station.localTime(12, 0);
        ListView list = openSchedule();
        ViewPager pager = (ViewPager) rootOf(list).findViewById(R.id.date_pager);
        TextView month = (TextView) rootOf(list).findViewById(R.id.month);
        // In five weeks, one is followed by a week of another month.
        for (int i = 0; i < 5; i++) {
            // The Monday cell's midnight tag dates the week on screen and so fixes the month
            // expected above the strip.
            Date monday = new Date((long) dayInStrip(list, Calendar.MONDAY).getTag(R.id.tag_key_midnight));
            assertEquals(new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(monday), month.getText().toString());
            // Moves one week ahead without animation.
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
        }
    }
}
