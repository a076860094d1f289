/*
 * Tests show reminders with the local clock at 23:20 in an en-IE configuration, so Night Owls at
 * 24:00 (show 106) starts in 40 minutes. The tests cover the schedule row's bell and the show page
 * setting and clearing one shared reminder, the show page choosing the next weekday 07:00 for show
 * 101, and a fired alarm posting a "Starting Now!!" notification. They also cover boot
 * rescheduling future reminders while dropping past ones, and an automatic reminder for an
 * unscheduled show. Times are built from `midnight` plus whole hours, and alarms are inspected
 * through Robolectric's alarm manager shadow.
 */
package ie.dalmetix.ie.spin1038.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentScheduleList;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentScheduleListTest;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentShowDetail;
import ie.dalmetix.ie.spin1038.android.helpers.ReminderManager;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Reminder;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/**
 * Show reminders at 23:20 local time, when Night Owls (24:00) starts in 40 minutes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rIE")
public class ReminderTest {

    /**
     * Milliseconds in one hour: 60 × 60 × 1000.
     */
    private static final long HOUR = 3600000L;

    private Application app;
    private ShadowAlarmManager alarms;
    private long midnight;

    @Before
    public void setUp() {
        Station.server();
        Station.bindPlayerService();
        Station.localTime(23, 20);
        app = RuntimeEnvironment.getApplication();
        alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Times below are offsets from the midnight the schedule tests use: for example,
        // `midnight` + 24 × `HOUR` is the coming 00:00, 40 minutes after 23:20.
        midnight = FragmentScheduleListTest.midnight();
    }

    @After
    public void tearDown() {
        // `setDefault(null)` makes the JVM fall back to the system zone, undoing any default zone
        // set for the test.
        TimeZone.setDefault(null);
    }

    @Test
    public void theBellAndTheShowPageSetAndCancelTheSameReminder() {
        // Last night's Night Owls reminder, at today's 00:00, has fired; it leaves tonight's bell off.
        new SpinDatabase(app).setReminder("106", midnight);
        ActivityHome activity = Robolectric.buildActivity(ActivityHome.class).setup().get();
        ListView list = FragmentScheduleListTest.schedule(activity);
        Station.idleUntil(() -> !activity.getSupportLoaderManager().hasRunningLoaders());
        // Night Owls is the last row of tonight's schedule.
        int owls = list.getAdapter().getCount() - 1;
        assertEquals(R.drawable.ic_remind_normal, icon(bell(list, owls)));

        bell(list, owls).performClick();
        // The bell schedules exactly one alarm, at the coming 00:00, aimed at show 106.
        assertOnlyAlarm(midnight + 24 * HOUR, "106");
        // The new reminder is stored alongside the past one.
        assertTrue(new SpinDatabase(app).getReminders("106").contains(new Reminder("106", midnight + 24 * HOUR)));
        assertEquals(R.drawable.ic_remind_selected, icon(bell(list, owls)));

        list.performItemClick(FragmentScheduleListTest.row(list, owls), owls, owls);
        Station.idleUntil(() -> FragmentScheduleListTest.shown(activity) instanceof FragmentShowDetail);
        ImageView reminder = (ImageView) FragmentScheduleListTest.shown(activity).getView().findViewById(R.id.reminder);
        assertEquals(R.drawable.ic_remind_selected, icon(reminder));
        reminder.performClick();
        // After a tap on the show page the icon is the disabled one, not the normal one, while the
        // alarm is cancelled and only the past reminder remains stored.
        assertEquals(R.drawable.ic_remind_disabled, icon(reminder));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(Collections.singleton(new Reminder("106", midnight)), new SpinDatabase(app).getReminders("106"));

        // Back on the schedule, the reminders loader has the bell off again.
        activity.onBackPressed();
        // The bell's state comes back through a loader, so the test polls until the row shows the
        // normal icon.
        Station.idleUntil(() -> FragmentScheduleListTest.shown(activity) instanceof FragmentScheduleList
                && icon(bell(scheduleList(activity), owls)) == R.drawable.ic_remind_normal);
    }

    @Test
    public void theShowPageRemindsOfTheNextWeekdayMorningShow() {
        ActivityHome activity = Robolectric.buildActivity(ActivityHome.class).setup().get();
        ListView list = FragmentScheduleListTest.schedule(activity);
        // The Breakfast Club (weekdays 07:00) from Monday in the week strip; today's 07:00 is past.
        FragmentScheduleListTest.dayInStrip(list, Calendar.MONDAY).performClick();
        Station.idleUntil(() -> FragmentScheduleListTest.titles(list).get(0).equals("The Breakfast Club"));
        list.performItemClick(FragmentScheduleListTest.row(list, 0), 0, 0);
        Station.idleUntil(() -> FragmentScheduleListTest.shown(activity) instanceof FragmentShowDetail);

        FragmentScheduleListTest.shown(activity).getView().findViewById(R.id.reminder).performClick();

        Calendar next = Calendar.getInstance();
        // `midnight` + 31 h is tomorrow's 07:00, and the loop moves weekend days forward: if
        // tomorrow is Saturday, 07:00 Saturday becomes 07:00 Monday.
        next.setTimeInMillis(midnight + 31 * HOUR);
        while (next.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || next.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        assertOnlyAlarm(next.getTimeInMillis(), "101");
    }

    @Test
    public void theAlarmPostsStartingNowForTheShow() {
        IntentServiceInitialise.update(app);
        // The schedule is loaded first so the fired reminder can find show 106's title.
        Station.idleUntil(() -> !new SpinDatabase(app).getScheduleForShowID("106").isEmpty());
        ReminderManager.from(app).setReminder("106", midnight + 24 * HOUR);

        // The alarm is fired directly without advancing the clock, so the notification's text does
        // not depend on the actual time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Station.idleUntil(() -> !Shadows.shadowOf(notifications).getAllNotifications().isEmpty());

        Notification notification = Shadows.shadowOf(notifications).getNotification(R.id.notification_remind_id);
        assertEquals("Night Owls", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starting Now!!", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must carry the show id to whatever it opens.
        assertEquals("106", Shadows.shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("showID"));
    }

    @Test
    public void afterARebootFutureRemindersAreSetAgainAndPastOnesCleared() {
        SpinDatabase database = new SpinDatabase(app);
        // At 23:20, show 106's reminder at the coming 00:00 is in the future, while show 105's at
        // 19:00 today is already past.
        database.setReminder("106", midnight + 24 * HOUR);
        database.setReminder("105", midnight + 19 * HOUR);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot handling is asynchronous; the past reminder's removal is what the wait watches for.
        Station.idleUntil(() -> database.getReminders().size() == 1);

        assertEquals(new HashSet<>(Arrays.asList(new Reminder("106", midnight + 24 * HOUR))), database.getReminders());
        assertOnlyAlarm(midnight + 24 * HOUR, "106");
    }

    //==============================================================================================

    private void assertOnlyAlarm(long at, String showID) {
        // Exactly one alarm must exist, at the given time, with a `PendingIntent` for
        // `ReceiverReminder` whose `showID` extra matches.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(at, scheduled.get(0).triggerAtTime);
        Intent intent = Shadows.shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals(ReceiverReminder.class.getName(), intent.getComponent().getClassName());
        assertEquals(showID, intent.getStringExtra("showID"));
    }

    private static ListView scheduleList(ActivityHome activity) {
        return (ListView) FragmentScheduleListTest.shown(activity).getView().findViewById(R.id.listview);
    }

    private static ImageView bell(ListView list, int position) {
        // In a schedule row the bell is the view with the `download_button` id.
        return (ImageView) FragmentScheduleListTest.row(list, position).findViewById(R.id.download_button);
    }

    private static int icon(ImageView view) {
        // Icons are compared by the resource id the drawable was created from, not by drawable
        // identity.
        return Shadows.shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void anAutoReminderForAShowWithNoScheduleSetsNone() {
        MediaPlayerService service = Station.bindPlayerService();
        // AsyncTasks then run inline on the calling thread, so any reminder work finishes within
        // `onPlayUpdate`.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Show 999 has no schedule, so no reminder time can be found for it.
        service.setAutoSetReminderShowID("999");
        // Ten minutes of playing have passed.
        ReflectionHelpers.setField(service, "autoSetReminderTime", 0L);
        // A play update triggers the check for an automatic reminder, and the looper is idled so
        // anything it posted runs before the alarm list is read.
        service.onPlayUpdate(1000, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
