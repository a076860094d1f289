/*
 * Robolectric tests of the page that shows one show: reached from a schedule row or from the home
 * screen's on-air and next-show tiles, with its contact menu and a relative-date label. Before
 * each test, setUp starts the station server, binds the player service, fixes local time at 12:00
 * and only then builds ActivityHome, so the activity's first loads see all three. The private
 * helpers openEveningShow and shownPage lean on FragmentScheduleListTest to find the schedule list
 * and the fragment on screen. The static tile and text helpers are package-visible so that other
 * tests can use them.
 */
package ie.dalmetix.ie.spin1038.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.zendenia.internal.tools.DateFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;
import ie.dalmetix.ie.spin1038.android.customUI.ViewHomeModuleNextShow;
import ie.dalmetix.ie.spin1038.android.customUI.ViewHomeModuleShow;
import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A show's page, at 12:00 local time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rIE")
public class FragmentShowDetailTest {

    private ActivityHome activity;

    @Before
    public void setUp() {
        Station.server();
        Station.bindPlayerService();
        // With the clock fixed at 12:00, which shows are on air and next depends only on the
        // weekday, and the tile test relies on that.
        Station.localTime(12, 0);
        activity = Robolectric.buildActivity(ActivityHome.class).setup().get();
    }

    @After
    public void tearDown() {
        // A null default makes TimeZone fall back to the system zone, undoing any zone change made
        // during the test so later tests start clean.
        TimeZone.setDefault(null);
    }

    @Test
    public void aScheduleRowOpensTheShowWithItsLatestBlogAndPodcast() {
        View page = openEveningShow();

        assertEquals("with Mark Kelly", text(page, R.id.dj));
        assertEquals("Every day 19:00-00:00", text(page, R.id.schedule));
        assertEquals("New music and requests every evening.", text(page, R.id.description));
        // The disabled reminder icon is expected because no reminder has been set for this show.
        assertEquals(R.drawable.ic_remind_disabled,
                Shadows.shadowOf(((ImageView) page.findViewById(R.id.reminder)).getDrawable()).getCreatedFromResId());
        // The archive title is loaded after the page opens, so the test waits for it; the blog
        // title is then read at once, with no wait of its own.
        Station.idleUntil(() -> text(page.findViewById(R.id.latest_archive), R.id.title).equals("Evening requests hour, first half"));
        assertEquals("Listener poll results", text(page.findViewById(R.id.latest_blog), R.id.title));
        // The request log shows that the page fetched its details by the show's ID.
        assertTrue(Station.server().requests().contains("GET /showDetail?showID=105"));
    }

    @Test
    public void theHomeTilesOpenTheShowOnAirAndTheNextShow() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // At 12:00 the on-air and next shows differ between weekdays and weekends, so each
        // expected DJ line is picked by the weekday.
        boolean weekend = today == Calendar.SATURDAY || today == Calendar.SUNDAY;
        View home = FragmentScheduleListTest.shown(activity).getView();
        // Both tiles must exist and show 106's schedule must be stored before clicking, or a click
        // could land before there is anything to open.
        Station.idleUntil(() -> tile(home, ViewHomeModuleShow.class) != null && tile(home, ViewHomeModuleNextShow.class) != null
                && !new SpinDatabase(activity).getScheduleForShowID("106").isEmpty());

        tile(home, ViewHomeModuleShow.class).performClick();
        assertEquals(weekend ? "with Ciara Doyle" : "with Niamh Byrne", text(shownPage(), R.id.dj));
        activity.onBackPressed();
        // The home view is looked up again after going back, rather than reusing home, since the
        // fragment's view can be rebuilt.
        Station.idleUntil(() -> FragmentScheduleListTest.shown(activity) instanceof FragmentHome);
        tile(FragmentScheduleListTest.shown(activity).getView(), ViewHomeModuleNextShow.class).performClick();
        assertEquals(weekend ? "with Mark Kelly" : "with Seán Walsh", text(shownPage(), R.id.dj));
    }

    @Test
    public void theContactMenuMailsTextsCallsAndTweetsTheShow() {
        View page = openEveningShow();
        page.findViewById(R.id.contact).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener listener = Shadows.shadowOf(menu).getOnMenuItemClickListener();

        // With no app for it, the device says so.
        assertTrue(listener.onMenuItemClick(menu.getMenu().findItem(R.id.phone_item)));
        assertEquals("Your device does not support that!", ShadowToast.getTextOfLatestToast());

        ShadowPackageManager packages = Shadows.shadowOf(activity.getPackageManager());
        ComponentName contacts = new ComponentName("app.contacts", "app.contacts.Handler");
        packages.addActivityIfNotPresent(contacts);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SENDTO);
        filter.addAction(Intent.ACTION_DIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        filter.addDataScheme("smsto");
        filter.addDataScheme("tel");
        // One fake activity now accepts SENDTO and DIAL intents with the mailto, smsto and tel
        // schemes, so those intents resolve.
        packages.addIntentFilterForActivity(contacts, filter);
        String[][] expected = {
                {Intent.ACTION_SENDTO, "mailto:evening@station.example"},
                {Intent.ACTION_SENDTO, "smsto:51038"},
                {Intent.ACTION_DIAL, "tel:+353 1 555 0105"},
                {Intent.ACTION_VIEW, "https://twitter.com/intent/tweet?text=@eveningshow "}};
        int[] items = {R.id.email_item, R.id.text_item, R.id.phone_item, R.id.twitter_item};
        // Each click starts one activity and getNextStartedActivity takes them in order, so item i
        // is checked against row i of expected.
        for (int i = 0; i < items.length; i++) {
            listener.onMenuItemClick(menu.getMenu().findItem(items[i]));
            Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(expected[i][0], started.getAction());
            assertEquals(expected[i][1], started.getDataString());
        }
    }

    //==============================================================================================

    private View openEveningShow() {
        ListView list = FragmentScheduleListTest.schedule(activity);
        // The evening show is the second-to-last schedule row; with 8 rows it is index 6, which is
        // passed as both the position and the id.
        int evening = list.getAdapter().getCount() - 2;
        list.performItemClick(FragmentScheduleListTest.row(list, evening), evening, evening);
        return shownPage();
    }

    private View shownPage() {
        // The fragment is swapped in asynchronously, so the page's view is read only once it is
        // the fragment on screen.
        Station.idleUntil(() -> FragmentScheduleListTest.shown(activity) instanceof FragmentShowDetail);
        return FragmentScheduleListTest.shown(activity).getView();
    }

    /**
     * Returns the first descendant of the given type in the order
     * FragmentScheduleListTest.descendants gives, or null, which lets callers poll until a tile
     * appears.
     */
    static View tile(View home, Class<? extends View> type) {
        for (View view : FragmentScheduleListTest.descendants(home)) {
            if (type.isInstance(view)) {
                return view;
            }
        }
        return null;
    }

    static String text(View parent, int id) {
        // This throws if the id is absent or the view is not a TextView, which fails the test at
        // the lookup.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void aDateFromYesterdayIsYesterdayInAnAppStartedTheDayBefore() {
        long now = System.currentTimeMillis();
        // This first call sets up DateFormatter's static calendarNow before the test moves it.
        DateHelper.getRelativeDateString(now);
        // As if the labels had first been made at this time yesterday.
        ((Calendar) ReflectionHelpers.getStaticField(DateFormatter.class, "calendarNow")).setTimeInMillis(now - 24 * 3600000L);

        // 20 h ago lies 4 h after the stale calendarNow, so "Yesterday" ties the label to the real
        // current time, not to the stored one.
        assertEquals("Yesterday", DateHelper.getRelativeDateString(now - 20 * 3600000L));
    }
}
