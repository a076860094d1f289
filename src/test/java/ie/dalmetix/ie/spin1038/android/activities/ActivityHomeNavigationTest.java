/*
 * Robolectric tests of how ActivityHome routes an "internalBundle" extra, as a notification tap
 * delivers it. The bundle's "type" picks the screen, and its other keys become that screen's
 * arguments, read back through ActivityHomePushTest.shown from the current tab's container. Tests
 * reuse one controller and send further bundles through newIntent, so a running activity must
 * reroute too. The tests also cover the action bar hiding while a screen is maximised, the order
 * in which Back unwinds the player, the tab's stack and the activity, and the result round trip of
 * the episodes picker.
 */
package ie.dalmetix.ie.spin1038.android.activities;

import static ie.dalmetix.ie.spin1038.android.activities.ActivityHomePushTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.customUI.ViewPodcastDetail;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentBaseChild;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentBlogList;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentEpisodesList;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentHome;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentPlayer;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentPodcastDetail;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentShowDetail;
import ie.dalmetix.ie.spin1038.android.models.Podcast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityHomeNavigationTest {

    @Before
    public void setUp() {
        Station.server();
        Station.bindPlayerService();
    }

    /** ActivityHome as a notification tap reaches it, with an internalBundle of the given type. */
    private static Intent open(String type, String key, String value) {
        // "type" names the screen, and key/value carries the one id that screen needs, as in
        // open("show", "showID", "101").
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString(key, value);
        return new Intent(RuntimeEnvironment.getApplication(), ActivityHome.class).putExtra("internalBundle", bundle);
    }

    private static void settle() {
        // Runs the main-looper tasks due within one second, so delayed header and player changes
        // have happened before anything is asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void showBundlesOpenTheirScreenInTheCurrentTab() {
        ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class, open("show", "showID", "101")).setup();
        ActivityHome activity = controller.get();
        Station.idleUntil(() -> shown(activity) instanceof FragmentShowDetail);
        assertEquals("101", shown(activity).getArguments().getString("showID"));

        // The "tab" bundle moves the pager first. The articles screen must then open in that tab
        // rather than the previous one, with the pager and the action-bar tab in step.
        controller.newIntent(open("tab", "tab", "0"));
        controller.newIntent(open("showArticles", "showID", "102"));
        Station.idleUntil(() -> shown(activity) instanceof FragmentBlogList);
        assertEquals(ActivityHome.TAB_SCHEDULE, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(ActivityHome.TAB_SCHEDULE, activity.getActionBar().getSelectedNavigationIndex());
        assertEquals("102", shown(activity).getArguments().getString("showID"));
    }

    @Test
    public void podcastBundlesOpenTheirPodcastOrSeries() {
        // The bundle carries only an id, but the screen receives a full Podcast parcelable whose
        // streamID matches it.
        ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class, open("podcast", "podcastID", "3002")).setup();
        ActivityHome activity = controller.get();
        Station.idleUntil(() -> shown(activity) instanceof FragmentPodcastDetail);
        Podcast podcast = shown(activity).getArguments().getParcelable("podcast");
        assertEquals("3002", podcast.streamID);

        // A series id alone is enough here: the episodes list's arguments come back with the
        // series title and the owning show id filled in.
        controller.newIntent(open("podcastSeries", "seriesID", "31"));
        Station.idleUntil(() -> shown(activity) instanceof FragmentEpisodesList);
        Bundle series = shown(activity).getArguments();
        assertEquals("Drive Time Gig Guide", series.getString("seriesTitle"));
        assertEquals(31, series.getInt("seriesID"));
        assertEquals("103", series.getString("showID"));

        // A seriesPublish bundle carries the podcast itself plus a position instead of an id. The
        // detail view tagged "active" must then show that podcast.
        Bundle publish = new Bundle();
        publish.putString("type", "seriesPublish");
        publish.putParcelable("podcast", podcast);
        publish.putInt("position", 0);
        controller.newIntent(new Intent(activity, ActivityHome.class).putExtra("internalBundle", publish));
        Station.idleUntil(() -> shown(activity) instanceof FragmentPodcastDetail);
        assertEquals("3002", ((ViewPodcastDetail) shown(activity).getView().findViewWithTag("active")).getPodcast().streamID);
    }

    @Test
    public void headerHidesOnScrollAndShowsAgain() {
        ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class).setup();
        ActivityHome activity = controller.get();
        Station.idleUntil(() -> shown(activity) instanceof FragmentHome);
        FragmentBaseChild home = (FragmentBaseChild) shown(activity);

        // maximise hides the action bar and minimise shows it again, each checked after settle.
        home.maximise();
        settle();
        assertFalse(activity.getActionBar().isShowing());
        home.minimise();
        settle();
        assertTrue(activity.getActionBar().isShowing());

        // Leaves the header hidden and then opens another screen; the new screen must start with
        // the action bar shown.
        home.maximise();
        controller.newIntent(open("show", "showID", "101"));
        Station.idleUntil(() -> shown(activity) instanceof FragmentShowDetail);
        settle();
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void backClosesThePlayerThenPopsTheTabThenLeaves() {
        ActivityHome activity = Robolectric.buildActivity(ActivityHome.class, open("show", "showID", "101")).setup().get();
        Station.idleUntil(() -> shown(activity) instanceof FragmentShowDetail);
        FragmentPlayer player = (FragmentPlayer) activity.getFragmentManager().findFragmentById(R.id.player_container);
        // Maximises the player so the first Back has something to close.
        player.toggleSize();
        settle();
        assertTrue(player.isMaximised());

        // The first Back only shrinks the player, and the show screen stays.
        activity.onBackPressed();
        settle();
        assertFalse(player.isMaximised());
        assertTrue(shown(activity) instanceof FragmentShowDetail);

        // The second Back pops the show screen off the tab, back to FragmentHome, without
        // finishing the activity.
        activity.onBackPressed();
        Station.idleUntil(() -> shown(activity) instanceof FragmentHome);
        assertFalse(activity.isFinishing());

        // With nothing left to pop, Back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void episodesPickerReturnsTheChosenEpisodeToThePodcastPage() {
        ActivityHome activity = Robolectric.buildActivity(ActivityHome.class, open("podcast", "podcastID", "3001")).setup().get();
        Station.idleUntil(() -> shown(activity) instanceof FragmentPodcastDetail);
        FragmentPodcastDetail page = (FragmentPodcastDetail) shown(activity);

        // The menu button starts ActivityPodcastEpisodes for a result, not as a plain activity.
        page.getView().findViewById(R.id.menu).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ActivityPodcastEpisodes.class.getName(), pick.getComponent().getClassName());

        ActivityPodcastEpisodes episodes = Robolectric.buildActivity(ActivityPodcastEpisodes.class, pick).setup().get();
        ListView list = (ListView) episodes.findViewById(R.id.list_view);
        // Waits for at least three episodes so that position 2 exists.
        Station.idleUntil(() -> list.getAdapter().getCount() > 2);
        Podcast chosen = (Podcast) list.getAdapter().getItem(2);
        shadowOf(list).performItemClick(2);
        assertTrue(episodes.isFinishing());

        // Hands the picker's result code and intent to the home activity against the intent that
        // started the picker, as a return from it would. The page's active view must then show the
        // chosen episode.
        shadowOf(activity).receiveResult(pick, shadowOf(episodes).getResultCode(), shadowOf(episodes).getResultIntent());
        ViewPodcastDetail active = (ViewPodcastDetail) page.getView().findViewWithTag("active");
        assertEquals(chosen.streamID, active.getPodcast().streamID);
    }
}
