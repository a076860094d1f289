/*
 * Drives the blog tab of a freshly built home activity under Robolectric and checks the grid of
 * posts against what the station server serves and logs. setUp records how long the server's
 * request log already is, so requested() only sees requests made during the current test. posts()
 * waits until the grid holds a given count and returns the adapter's list. The tests page the grid
 * by selecting its last row, filter it by tapping a category cell with tap(), reload it with the
 * shared drag helper, and open a show page whose see-all link narrows the list to that show.
 */
package ie.dalmetix.ie.spin1038.android.fragments;

import static ie.dalmetix.ie.spin1038.android.fragments.FragmentHomeTest.container;
import static ie.dalmetix.ie.spin1038.android.fragments.FragmentHomeTest.current;
import static ie.dalmetix.ie.spin1038.android.fragments.FragmentHomeTest.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zendenia.internal.tools.Font;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;
import ie.dalmetix.ie.spin1038.android.adapters.AdapterBlog;
import ie.dalmetix.ie.spin1038.android.models.Blog;

import java.util.List;

/**
 * The blog tab against the station server: 24 posts (10 News, 9 Music News, 5 Gigs & Events), 20 a page.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentBlogListTest {
    /**
     * The tab's container fragment; the blog list, or any screen that replaces it, is found inside
     * it through current().
     */
    private FragmentBaseContainer container;
    /**
     * Length of the server's request log before this test's activity was built, the offset
     * requestsSince() reads from.
     */
    private int seen;

    @Before
    public void setUp() {
        // Taken before the activity is built, so requests it makes while setting up count as this
        // test's.
        seen = Station.server().requests().size();
        Station.bindPlayerService();
        ActivityHome activity = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // Selecting the blog tab makes its container create the list and start loading.
        activity.getActionBar().setSelectedNavigationItem(ActivityHome.TAB_BLOG);
        container = container(activity, ActivityHome.TAB_BLOG);
    }

    /**
     * Looks in whichever fragment the container shows at the moment of the call, so it follows
     * screen changes.
     */
    private View view(int id) {
        return current(container).getView().findViewById(id);
    }

    /** Waits until the grid holds count posts and returns them. */
    private List<Blog> posts(int count) {
        // The fragment type is checked first, so a grid of another screen is never counted.
        Station.idleUntil(() -> current(container) instanceof FragmentBlogList && ((GridView) view(R.id.grid_view)).getCount() == count);
        // Reads posts from the adapter rather than from cells, so rows that have no cell built
        // still count.
        return ((AdapterBlog) ((GridView) view(R.id.grid_view)).getAdapter()).getData();
    }

    /**
     * Compares whole request lines, query included, so GET /blogs?page=0 does not match a request
     * with added parameters.
     */
    private boolean requested(String request) {
        return Station.server().requestsSince(seen).contains(request);
    }

    @Test
    public void categoriesFilterTheGridWhichLoadsPageByPage() {
        // The first page holds 20 of the 24 posts.
        assertEquals("Festival line-up announced", posts(20).get(0).title);
        View cell = ((GridView) view(R.id.grid_view)).getChildAt(0);
        assertEquals("Festival line-up announced", ((TextView) cell.findViewById(R.id.title)).getText().toString());
        assertEquals("by Aoife Murphy", ((TextView) cell.findViewById(R.id.author)).getText().toString());
        assertTrue(((TextView) cell.findViewById(R.id.date)).getText().length() > 0);
        // Categories are fetched both as a hash and as a list, and both requests must be in this
        // test's log.
        assertTrue(requested("GET /categoriesHash") && requested("GET /categories"));
        RecyclerView filter = (RecyclerView) view(R.id.recycler_view);
        assertEquals(View.VISIBLE, view(R.id.category_selector).getVisibility());
        // Four cells for three categories, so one cell is not a category; News sits at index 1.
        assertEquals(4, filter.getAdapter().getItemCount());

        GridView grid = (GridView) view(R.id.grid_view);
        // Selecting row 19, the last one loaded, brings the grid to its end, which makes the list
        // ask for its next page.
        grid.setSelection(19);
        Station.idleUntil(() -> requested("GET /blogs?page=2"));
        // 20 plus the 4 left gives all 24 posts; with the total reached, no third page is
        // requested.
        assertEquals("Top ten countdown (part 2)", posts(24).get(23).title);
        assertFalse(requested("GET /blogs?page=3"));

        View news = filter.getChildAt(1);
        assertEquals("News", ((TextView) news.findViewById(R.id.category_bar_title)).getText().toString());
        // The cell is tapped with touch events, as a finger would tap it, to select News.
        tap(filter, news);
        // News has 10 posts, fewer than a page, so the grid ends up with exactly those.
        assertEquals("Local band spotlight", posts(10).get(9).title);
        assertTrue(requested("GET /blogs?page=0&parentCategory=News"));
    }

    @Test
    public void pullingDownReloadsTheFirstPage() {
        posts(20);
        // First-page requests so far; the reload has to add at least one more.
        long before = Station.server().requests().stream().filter("GET /blogs?page=0"::equals).count();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) view(R.id.swipe_container);
        // A drag from y 200 to 700, 500 pixels down, puts the layout into its refreshing state.
        drag(refresh, 200, 700);
        assertTrue(refresh.isRefreshing());
        // The layout tells its listener once the spinner has settled, an animation Robolectric does not run.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // Waits for both a new first-page request and the spinner turning off.
        Station.idleUntil(() -> Station.server().requests().stream().filter("GET /blogs?page=0"::equals).count() > before
                && !refresh.isRefreshing());
        // The reload replaces the first page instead of appending to it, so the count stays at 20.
        assertEquals(20, posts(20).size());
    }

    @Test
    public void seeAllOnAShowPageListsThatShowsPosts() {
        posts(20);
        Bundle args = new Bundle();
        args.putString("showID", "101");
        FragmentShowDetail show = new FragmentShowDetail();
        show.setArguments(args);
        container.replaceFragment(show);
        // The see-all link only turns visible once the show page has its data, so the click cannot
        // land too early.
        Station.idleUntil(() -> current(container) == show && view(R.id.see_all_blogs).getVisibility() == View.VISIBLE);

        // assertSame compares identity, so Font.load has to return the same typeface object the
        // view uses.
        assertSame(Font.load(show.getActivity(), R.string.font_normal).typeface, ((TextView) view(R.id.time)).getTypeface());
        view(R.id.see_all_blogs).performClick();
        // Show 101 has 8 posts, less than one page.
        List<Blog> posts = posts(8);
        assertTrue(requested("GET /blogs?page=0&showID=101"));
        for (Blog blog : posts) {
            assertEquals("101", blog.showID);
        }
        assertEquals("The Breakfast Club", ((TextView) view(R.id.show_name)).getText().toString());
        // A show's list has no category bar.
        assertEquals(View.GONE, view(R.id.category_selector).getVisibility());
    }

    /**
     * Sends a down and an up 50 ms apart at the centre of child, in parent coordinates, because
     * getLeft and getTop are relative to the parent; a child at left 0, width 200, top 100, height
     * 80 is tapped at 100, 140.
     */
    static void tap(View parent, View child) {
        long t = SystemClock.uptimeMillis();
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
