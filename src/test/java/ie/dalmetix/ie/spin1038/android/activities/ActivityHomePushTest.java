/*
 * Robolectric tests of push messages broadcast to the app as Parse sends them, and of a launch
 * from a show reminder. A push that arrives while ActivityHome is stopped must post a notification
 * whose tap opens the linked screen. While the activity is in front, the push appears as a dialog
 * instead, and the notification service is not started. The shown helper, which the navigation
 * tests share, reads the screen held in the current tab's container.
 */
package ie.dalmetix.ie.spin1038.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.adapters.AdapterHomeTabs;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentBlogDetail;
import ie.dalmetix.ie.spin1038.android.helpers.SettingsHelper;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.services.IntentServiceNotification;
import ie.dalmetix.ie.spin1038.android.services.MediaPlayerService;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityHomePushTest {
    /**
     * The alert text becomes the message of the notification or dialog, and the article url
     * selects the blog post with id 2001.
     */
    private static final String ARTICLE_PUSH = "{\"alert\":\"Festival line-up announced\",\"url\":\"spinswapp://article?id=2001\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;
    private MediaPlayerService service;

    @Before
    public void setUp() {
        Station.server();
        service = Station.bindPlayerService();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a push as Parse does, to ReceiverPush. */
    private void push(String json) {
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", json));
    }

    /** The screen shown in the current tab's container. */
    static Fragment shown(ActivityHome activity) {
        // The pager's adapter returns each tab's container fragment. The screen is whatever that
        // container's child manager holds in container_framelayout, or null before anything is
        // placed there.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        Fragment container = ((AdapterHomeTabs) pager.getAdapter()).getItem(pager.getCurrentItem());
        return container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    @Test
    public void pushWhileAwayPostsANotificationWhoseTapOpensItsScreen() {
        ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class).setup();
        // Pausing and stopping puts the activity in the background, so the push takes the
        // notification path.
        controller.pause().stop();

        push(ARTICLE_PUSH);
        Station.idleUntil(() -> shadowOf(notifications).getNotification(R.id.notification_standard_id) != null);
        Notification notification = shadowOf(notifications).getNotification(R.id.notification_standard_id);
        assertEquals("Festival line-up announced", shadowOf(notification).getContentText().toString());

        // The tap's saved intent goes to the existing activity through newIntent, and restart and
        // resume then bring it to the front as a tap would.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityHome activity = controller.newIntent(tap).restart().resume().get();
        Station.idleUntil(() -> shown(activity) instanceof FragmentBlogDetail);
        assertEquals("2001", shown(activity).getArguments().getString("blogID"));
    }

    @Test
    public void pushInFrontIsInterceptedAndItsDialogOpensTheScreen() {
        ActivityHome activity = Robolectric.buildActivity(ActivityHome.class).setup().get();

        push(ARTICLE_PUSH);
        Station.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Drains every service start recorded so far and checks that none was the notification
        // service, so the dialog took the notification's place.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(new ComponentName(app, IntentServiceNotification.class), started.getComponent());
        }

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Festival line-up announced", shadowOf(dialog).getMessage().toString());
        // The positive button follows the push's url.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Station.idleUntil(() -> shown(activity) instanceof FragmentBlogDetail);
    }

    @Test
    public void externalUrlOpensOutsideTheApp() {
        ActivityHome activity = Robolectric.buildActivity(ActivityHome.class).setup().get();

        push("{\"alert\":\"Gig guide\",\"url\":\"www.station.example/gigs\"}");
        Station.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so that the started activity is recorded.
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.station.example/gigs", started.getDataString());
    }

    /** The services package is instrumented so that its clock is the test's clock. */
    @Test
    @Config(instrumentedPackages = "ie.dalmetix.ie.spin1038.android.services")
    public void reminderLaunchPlaysLiveAndRenewsTheReminderAfterTenMinutes() {
        SettingsHelper.getInstance(app).isFirstTimeUser();
        SpinDatabase database = new SpinDatabase(app);
        // The reminder flag together with a show id is what marks a launch from a show reminder.
        Intent launch = new Intent(app, ActivityHome.class).putExtra("reminder", true).putExtra("showID", "101");
        Robolectric.buildActivity(ActivityHome.class, launch).setup();
        // Waits both for live playback and for show 101's schedule to be stored in the local
        // database.
        Station.idleUntil(() -> service.isLive() && !database.getScheduleForShowID("101").isEmpty());

        // Moves the clock eleven minutes ahead before sending a play update, so the elapsed time
        // is past ten minutes. A reminder for show 101 must then be stored again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        service.onPlayUpdate(1000, 0);
        Station.idleUntil(() -> !database.getReminders("101").isEmpty());
    }
}
