/*
 * Checks the episode list of a show, opened either from the show page or directly. The list lays
 * out two episodes per row and loads more pages as its end is reached, until the server returns an
 * empty page. Each test builds a home activity against the station server, waits for data with
 * Station.idleUntil, and reads stream IDs from the play buttons in each row.
 */
package ie.dalmetix.ie.spin1038.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;
import ie.dalmetix.ie.spin1038.android.customUI.ViewPlayStreamButton;
import ie.dalmetix.ie.spin1038.android.helpers.SettingsHelper;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;

@RunWith(RobolectricTestRunner.class)
public class FragmentEpisodesListTest {

    @Before
    public void setUp() {
        Station.server();
        Station.bindPlayerService();
        // Called only for its effect on the settings; the returned value is not used.
        SettingsHelper.getInstance(RuntimeEnvironment.getApplication()).isFirstTimeUser();
    }

    @Test
    public void showPageListsItsEpisodesTwoToARowPageByPage() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // The show page needs show 101 in the local database, which the activity fills from the
        // server.
        Station.idleUntil(() -> new SpinDatabase(app).getShowForID("101") != null);
        Bundle args = new Bundle();
        args.putString("showID", "101");
        FragmentShowDetail show = Station.open(home, ActivityHome.TAB_HOME, new FragmentShowDetail(), args);
        View seeAll = show.getView().findViewById(R.id.see_all_podcasts);
        Station.idleUntil(() -> seeAll.getVisibility() == View.VISIBLE);

        seeAll.performClick();
        Station.idleUntil(() -> show.getContainer().getChildFragmentManager().findFragmentById(R.id.container_framelayout) instanceof FragmentEpisodesList);
        // A ListView whose rows each hold two episodes, left and right.
        ListView grid = (ListView) show.getContainer().getChildFragmentManager().findFragmentById(R.id.container_framelayout).getView().findViewById(R.id.grid_view);
        // 10 rows of two is 20 episodes, the first page.
        Station.idleUntil(() -> grid.getCount() == 10 && grid.getChildCount() > 0);
        View row = grid.getChildAt(0);
        // Row 0 holds 3001 and 3002, so episodes fill each row from left to right.
        assertEquals("3001", ((ViewPlayStreamButton) row.findViewById(R.id.stream_button_left)).getStream().streamID);
        assertEquals("3002", ((ViewPlayStreamButton) row.findViewById(R.id.stream_button_right)).getStream().streamID);

        // Selecting the last row fetches the next page, which adds one more row.
        grid.setSelection(9);
        Station.idleUntil(() -> grid.getCount() == 11);
        // The third page is empty, which ends the paging.
        View progress = grid.getRootView().findViewById(R.id.progress);
        grid.setSelection(10);
        // Page 2, the third, was requested, and the progress view is gone once its empty answer
        // has been handled.
        Station.idleUntil(() -> Station.server().requests().contains("GET /podcasts?page=2&showID=101") && progress.getVisibility() == View.GONE);
        // Scrolling away and back to the end checks that no further page is requested after the
        // empty one.
        grid.setSelection(0);
        Station.idleUntil(() -> true);
        grid.setSelection(10);
        Station.idleUntil(() -> true);
        assertEquals(11, grid.getCount());
        // No request for page 3 means that paging stayed ended.
        assertFalse(Station.server().requests().contains("GET /podcasts?page=3&showID=101"));
    }

    @Test
    public void anOddEpisodeCountShowsTheLastAloneOnItsRow() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        Bundle args = new Bundle();
        args.putString("showID", "104");
        // Opened directly, without going through the show page.
        ListView grid = (ListView) Station.open(home, ActivityHome.TAB_HOME, new FragmentEpisodesList(), args).getView().findViewById(R.id.grid_view);
        // Show 104 has one episode, so the list has one row.
        Station.idleUntil(() -> grid.getCount() == 1 && grid.getChildCount() > 0);
        View row = grid.getChildAt(0);
        assertEquals("3041", ((ViewPlayStreamButton) row.findViewById(R.id.stream_button_left)).getStream().streamID);
        // INVISIBLE rather than GONE, so the empty right slot still takes up its space in the row.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.background_right).getVisibility());
    }
}
