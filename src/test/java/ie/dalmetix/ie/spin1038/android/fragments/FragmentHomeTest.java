/*
 * Drives the home tab at a local time of 23:57 and checks its rows of tiles: what each tile opens,
 * pull-to-refresh, update pushes, the reload when the live show ends, the header hiding while
 * scrolling, and the ad slot. setUp sets the clock before building the activity; tearDown restores
 * the default time zone and clears failing paths so that later tests are unaffected. container,
 * current and drag are static so that the other fragment tests reuse them. tiles() waits until the
 * home layout holds more than one child before any tile is read, and open() goes back home after
 * each tap so the next tile can be reached.
 */
package ie.dalmetix.ie.spin1038.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;
import ie.dalmetix.ie.spin1038.android.adapters.AdapterHomeTabs;
import ie.dalmetix.ie.spin1038.android.customUI.HomeLayout;
import ie.dalmetix.ie.spin1038.android.helpers.AdHelper;
import ie.dalmetix.ie.spin1038.android.customUI.ViewHomeModulePodcast;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.services.ReceiverPush;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * The home tab against the station server. The time zone is chosen so that it is 23:57 locally:
 * the Evening Show (105) is live until midnight and Night Owls (106) is next.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentHomeTest {
    /**
     * Activity built in setUp; open() presses back on it and link() reads the next activity it
     * started.
     */
    private ActivityHome activity;
    /**
     * The home tab's container; the screen it shows is read through current().
     */
    private FragmentBaseContainer container;

    @Before
    public void setUp() {
        // Set before the activity exists, so the first load already sees 23:57, with the Evening
        // Show live.
        Station.localTime(23, 57);
        Station.server();
        Station.bindPlayerService();
        activity = Robolectric.buildActivity(ActivityHome.class).setup().get();
        container = container(activity, ActivityHome.TAB_HOME);
    }

    @After
    public void tearDown() {
        // null restores the system default time zone that localTime replaced.
        TimeZone.setDefault(null);
        // Called with no paths, after a test may have made /homescreen fail.
        Station.server().setFailPaths();
    }

    static FragmentBaseContainer container(ActivityHome activity, int tab) {
        // tab is a pager index such as ActivityHome.TAB_HOME; the adapter returns that tab's
        // container.
        return ((AdapterHomeTabs) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter()).getItem(tab);
    }

    static Fragment current(FragmentBaseContainer container) {
        // The screen in the container's frame layout, or null while none is attached.
        return container.getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    private HomeLayout tiles() {
        // More than one child means at least one row besides the ad container that follows the
        // rows.
        Station.idleUntil(() -> current(container) instanceof FragmentHome && current(container).getView() != null
                && ((ViewGroup) current(container).getView().findViewById(R.id.home_layout)).getChildCount() > 1);
        return (HomeLayout) current(container).getView().findViewById(R.id.home_layout);
    }

    private View tile(int row, int column) {
        // row counts from the top of the home layout, column within that row's own group.
        return ((ViewGroup) tiles().getChildAt(row)).getChildAt(column);
    }

    /** Taps the tile and returns the screen it opened, then goes back home. */
    private Fragment open(int row, int column) {
        tile(row, column).performClick();
        Station.idleUntil(() -> !(current(container) instanceof FragmentHome));
        Fragment opened = current(container);
        // Going back makes the next tile() call wait for the home screen again.
        activity.onBackPressed();
        return opened;
    }

    private Intent link(int row, int column) {
        tile(row, column).performClick();
        // Link tiles start an outside activity instead of changing the screen, so the intent is
        // taken from the shadow application.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    private long homescreenRequests() {
        // Counts every request line starting with GET /homescreen, whatever its query.
        return Station.server().requests().stream().filter(r -> r.startsWith("GET /homescreen")).count();
    }

    @Test
    public void rowsOfTilesOpenTheirScreensAndLinks() {
        // A browser that handles https VIEW intents is registered, so the link tiles have an
        // activity to start.
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);

        HomeLayout tiles = tiles();
        assertEquals(6, tiles.getChildCount()); // five rows, then the ad container
        // Row 2 holds two tiles: a blog at column 0 and a podcast at column 1.
        assertEquals(2, ((ViewGroup) tiles.getChildAt(2)).getChildCount());

        assertEquals("https://www.facebook.com/ExampleRadioPage", link(3, 0).getDataString());
        assertEquals("https://twitter.com/stationfm", link(4, 0).getDataString());
        // The live tile opens show 105 and the tile below it opens show 106.
        assertEquals("105", open(0, 0).getArguments().getString("showID"));
        assertEquals("106", open(1, 0).getArguments().getString("showID"));
        Fragment podcast = open(2, 1);
        assertTrue(podcast instanceof FragmentPodcastDetail);
        assertEquals("3001", ((Podcast) podcast.getArguments().getParcelable("podcast")).streamID);
        // Not through open(): the blog detail has to load its title before the check, so the test
        // waits on the detail screen itself.
        tile(2, 0).performClick();
        Station.idleUntil(() -> current(container) instanceof FragmentBlogDetail
                && ((TextView) current(container).getView().findViewById(R.id.title)).getText().toString().equals("Festival line-up announced"));
    }

    @Test
    public void twitterTileColoursTheMentionAndTheHashtagThatEndsTheTweet() {
        // The tweet text is a Spanned whose foreground spans mark its coloured parts.
        Spanned text = (Spanned) ((TextView) tile(4, 0).findViewById(R.id.content)).getText();
        List<String> coloured = new ArrayList<>();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            coloured.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        // Exactly these two, in text order, so no other part of the tweet is coloured.
        assertEquals(Arrays.asList("@listener", "#breakfast"), coloured);
    }

    @Test
    public void pullingDownReloadsTheTiles() {
        // The live tile before the refresh; a rebuilt grid gives a new view object, which the wait
        // compares by identity.
        View live = tile(0, 0);
        long before = homescreenRequests();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) current(container).getView().findViewById(R.id.refresh_layout);
        drag(refresh, 100, 600);
        assertTrue(refresh.isRefreshing());
        // The spinner's end offset lies beyond the double action-bar height.
        assertTrue(refresh.getProgressViewEndOffset() > activity.getResources().getDimensionPixelSize(R.dimen.action_bar_double_height));
        // The layout tells its listener once the spinner has settled, an animation Robolectric does not run.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        Station.idleUntil(() -> homescreenRequests() > before && tile(0, 0) != live && !refresh.isRefreshing());
    }

    @Test
    public void updateHomePushReplacesTheTileOfThatTypeInPlace() {
        assertEquals("Festival line-up announced", ((TextView) tile(2, 0).findViewById(R.id.blog_title)).getText().toString());
        // A push intent whose data asks for update 1, of type updateHome.
        Intent push = new Intent("com.parse.push.intent.RECEIVE")
                .putExtra("com.parse.Data", "{\"item\":{\"type\":\"updateHome\",\"updateID\":\"1\"}}");
        // The receiver is called directly rather than through a broadcast.
        new ReceiverPush().onReceive(RuntimeEnvironment.getApplication(), push);

        // The update swaps the blog tile at row 2, column 0 for another post.
        Station.idleUntil(() -> "New album review".equals(((TextView) tile(2, 0).findViewById(R.id.blog_title)).getText().toString()));
        // Still six children, and the podcast beside it keeps its play button, so only the tile of
        // that type was replaced.
        assertEquals(6, tiles().getChildCount());
        assertTrue(tile(2, 1).findViewById(R.id.play_button) != null);
        assertTrue(Station.server().requests().contains("GET /update?updateID=1"));
    }

    @Test
    public void liveTileReloadsTheScreenWhenTheShowEnds() {
        View live = tile(0, 0);
        assertEquals("with Mark Kelly", ((TextView) live.findViewById(R.id.dj)).getText().toString());
        long before = homescreenRequests();
        // Three minutes past 23:57 is midnight, when the Evening Show ends; advancing the main
        // looper's clock that far must bring a reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Station.idleUntil(() -> homescreenRequests() > before && tile(0, 0) != live);
    }

    @Test
    public void headerHidesWhileScrollingDownTheContentAndShowsWhenScrollingBack() {
        tiles();
        View content = current(container).getView().findViewById(R.id.scroll_container);
        // Dragging up 300 pixels scrolls the content down and hides the action bar; dragging down
        // 100 pixels shows it again.
        drag(content, 400, 100);
        assertFalse(activity.getActionBar().isShowing());
        drag(content, 100, 200);
        assertTrue(activity.getActionBar().isShowing());
    }

    /** A finger drag from fromY to toY on the view, in steps. */
    static void drag(View view, int fromY, int toY) {
        // All events share the down time t; each move comes 10 ms after the one before.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten equal steps ending at toY: from 200 to 700 the moves reach 250, 300, and so on
            // up to 700, with x fixed at 100.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, toY, 0));
        // A second of main-looper time lets the animations and callbacks the gesture set off
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void anUpdatePushBeforeTheTilesHaveLoadedIsDropped() {
        // /homescreen now fails, so the activity built next gets no tiles.
        Station.server().setFailPaths("/homescreen");
        Robolectric.buildActivity(ActivityHome.class).setup();
        int seen = Station.server().requests().size();
        new ReceiverPush().onReceive(RuntimeEnvironment.getApplication(), new Intent("com.parse.push.intent.RECEIVE")
                .putExtra("com.parse.Data", "{\"item\":{\"type\":\"updateHome\",\"updateID\":\"1\"}}"));
        long end = System.currentTimeMillis() + 1000;
        // Holds only once the update was requested and more than a second has passed, so the
        // update's handling with no tiles present runs inside the test.
        Station.idleUntil(() -> Station.server().requestsSince(seen).contains("GET /update?updateID=1") && System.currentTimeMillis() > end);
    }

    @Test
    public void anAdAskedForWithoutDelayLoadsAtOnce() {
        tiles();
        View ad = current(container).getView().findViewById(R.id.ad_view);
        // Made visible by hand so that its hiding can be observed.
        ad.setVisibility(View.VISIBLE);

        // false asks for no delay, so a single idle of the main looper is enough to finish the
        // load.
        AdHelper.requestNewAd(current(container), false, R.id.ad_view);
        shadowOf(Looper.getMainLooper()).idle();
        // The stand-in SDK answers every load with a failure, which hides the slot.
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void aPodcastTileShownBeforeItsDataWaitsForIt() {
        // Built and attached directly, before any podcast data reaches it.
        ViewHomeModulePodcast tile = new ViewHomeModulePodcast(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(tile);
        // The tile gets its player service once attached; the field is read by reflection.
        Station.idleUntil(() -> ReflectionHelpers.getField(tile, "mediaPlayerService") != null);
    }
}
