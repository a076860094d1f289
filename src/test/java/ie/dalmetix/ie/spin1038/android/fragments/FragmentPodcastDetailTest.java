/*
 * Checks the podcast detail page. It shows artwork, title and stored progress, slides between the
 * episodes of the list it was opened from, swaps that list for a series chosen in another
 * activity, and keeps the subscribe buttons of one series in step across tabs. openEpisode opens
 * show 101's episode list in a tab and taps one cell; page() lets any slide finish and returns the
 * single detail view left. arc() records the sweep the play button draws, and subscriptions are
 * checked in both the local database and the server's records.
 */
package ie.dalmetix.ie.spin1038.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;
import ie.dalmetix.ie.spin1038.android.activities.ActivityPodcastEpisodes;
import ie.dalmetix.ie.spin1038.android.customUI.ViewPodcastDetail;
import ie.dalmetix.ie.spin1038.android.helpers.SettingsHelper;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.models.StoredProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FragmentPodcastDetailTest {
    /**
     * Application used to open the local database.
     */
    private Application app;
    /**
     * Home activity built in setUp; each test opens its screens in its tabs.
     */
    private ActivityHome home;

    @Before
    public void setUp() {
        Station.server();
        Station.bindPlayerService();
        app = RuntimeEnvironment.getApplication();
        // Called only for its effect on the settings; the returned value is not used.
        SettingsHelper.getInstance(app).isFirstTimeUser();
        home = Robolectric.buildActivity(ActivityHome.class).setup().get();
    }

    /** Taps an episode of show 101 in the episodes grid of a tab and returns the page it opens. */
    private FragmentPodcastDetail openEpisode(int tab, int position) {
        Bundle args = new Bundle();
        args.putString("showID", "101");
        FragmentEpisodesList list = Station.open(home, tab, new FragmentEpisodesList(), args);
        ListView grid = (ListView) list.getView().findViewById(R.id.grid_view);
        // Two episodes a row, so position p sits in row p / 2: position 1 is in row 0.
        Station.idleUntil(() -> grid.getChildCount() > position / 2);
        // Even positions are the left cell and odd positions the right cell.
        grid.getChildAt(position / 2).findViewById(position % 2 == 0 ? R.id.background_left : R.id.background_right).performClick();
        // The detail page replaces the list in the same container.
        Station.idleUntil(() -> list.getContainer().getChildFragmentManager().findFragmentById(R.id.container_framelayout) instanceof FragmentPodcastDetail);
        return (FragmentPodcastDetail) list.getContainer().getChildFragmentManager().findFragmentById(R.id.container_framelayout);
    }

    /** The detail view on screen once any slide has ended. */
    private static ViewPodcastDetail page(FragmentPodcastDetail fragment) {
        // A second of main-looper time ends any slide animation.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewGroup container = (ViewGroup) fragment.getView().findViewById(R.id.container);
        // During a slide the container holds two pages; exactly one means the slide has ended.
        assertEquals(1, container.getChildCount());
        return (ViewPodcastDetail) container.getChildAt(0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Sweep of the progress arc the play button draws. */
    private static float arc(View button) {
        List<Float> sweeps = new ArrayList<>();
        // A Canvas whose drawArc only records the sweep, so nothing is painted; the first arc's
        // angle is returned, and 0 when no arc was drawn.
        button.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                sweeps.add(sweepAngle);
            }
        });
        return sweeps.isEmpty() ? 0 : sweeps.get(0);
    }

    @Test
    public void pageShowsArtworkTitlePartsAndStoredProgress() {
        // Part 3001-2 is half heard: 300000 of 600000 ms.
        StoredProgress progress = new StoredProgress();
        progress.streamID = "3001";
        progress.partID = "3001-2";
        progress.progressMS = 300000;
        progress.currentPartDurationMS = 600000;
        // Stored before the page opens, so the page has it when it is built.
        new SpinDatabase(app).insertProgress(progress);

        ViewPodcastDetail page = page(openEpisode(ActivityHome.TAB_HOME, 0));
        ImageView image = (ImageView) page.findViewById(R.id.image);
        // The artwork arrives after the page appears, so the test waits for a bitmap.
        Station.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals("Catch-up 20, first half", text(page, R.id.title));
        assertEquals("The Breakfast Club", text(page, R.id.show));
        assertEquals("20 min", text(page, R.id.duration));
        // Second of two parts, half heard: 75 %.
        View button = page.findViewById(R.id.stream_button);
        // A full circle is 360 degrees, so 75 % is a sweep of 270.
        Station.idleUntil(() -> arc(button) == 270f);
    }

    @Test
    public void previousAndNextSlideThroughTheListItCameFrom() {
        // Position 1 is 3002, the second episode, so it has neighbours on both sides.
        FragmentPodcastDetail fragment = openEpisode(ActivityHome.TAB_HOME, 1);
        ViewPodcastDetail page = page(fragment);
        assertEquals("3002", page.getPodcast().streamID);
        assertEquals(View.VISIBLE, page.findViewById(R.id.previous).getVisibility());

        page.findViewById(R.id.next).performClick();
        page = page(fragment);
        // next moves on to index 2 of the podcasts list in the fragment's arguments.
        assertEquals(2, podcastIndex(fragment, page));
        page.findViewById(R.id.previous).performClick();
        page = page(fragment);
        page.findViewById(R.id.previous).performClick();
        page = page(fragment);
        // Two steps back from index 2 reach 3001 at index 0, where previous is hidden and next is
        // shown.
        assertEquals("3001", page.getPodcast().streamID);
        assertEquals(View.GONE, page.findViewById(R.id.previous).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.next).getVisibility());
    }

    private static int podcastIndex(FragmentPodcastDetail fragment, ViewPodcastDetail page) {
        // The shown podcast's index in the list the fragment was opened with; indexOf depends on
        // Podcast's equals.
        return fragment.getArguments().<Podcast>getParcelableArrayList("podcasts").indexOf(page.getPodcast());
    }

    @Test
    public void seriesEpisodesReplaceTheList() {
        Station.idleUntil(() -> new SpinDatabase(app).getShowForID("101") != null);
        Bundle args = new Bundle();
        args.putString("showID", "101");
        FragmentShowDetail show = Station.open(home, ActivityHome.TAB_HOME, new FragmentShowDetail(), args);
        // The latest-archive block of the show page; its see-all link turning visible means its
        // data has arrived.
        View latest = show.getView().findViewById(R.id.latest_archive);
        Station.idleUntil(() -> latest.findViewById(R.id.see_all_podcasts).getVisibility() == View.VISIBLE);
        // Tapping the block opens that podcast alone, so there is no next.
        latest.findViewById(R.id.root).performClick();
        Station.idleUntil(() -> show.getContainer().getChildFragmentManager().findFragmentById(R.id.container_framelayout) instanceof FragmentPodcastDetail);
        FragmentPodcastDetail fragment = (FragmentPodcastDetail) show.getContainer().getChildFragmentManager().findFragmentById(R.id.container_framelayout);
        ViewPodcastDetail page = page(fragment);
        assertEquals(View.GONE, page.findViewById(R.id.next).getVisibility());

        page.findViewById(R.id.menu).performClick();
        // The menu starts the episode picker for a result; its intent is used to build the picker
        // by hand.
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        ActivityPodcastEpisodes episodes = Robolectric.buildActivity(ActivityPodcastEpisodes.class, request).setup().get();
        ListView list = (ListView) episodes.findViewById(R.id.list_view);
        Station.idleUntil(() -> list.getCount() >= 20);
        String chosen = ((Podcast) list.getItemAtPosition(5)).streamID;
        // Picking a row finishes the picker with the chosen episode as its result.
        list.performItemClick(list.getChildAt(5), 5, 5);
        assertTrue(episodes.isFinishing());
        // The picker's result is handed to home by hand through the shadow.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(episodes).getResultIntent());

        page = page(fragment);
        assertEquals(chosen, page.getPodcast().streamID);
        // The chosen episode now sits inside the series list, so it has neighbours on both sides.
        assertEquals(View.VISIBLE, page.findViewById(R.id.previous).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.next).getVisibility());
    }

    @Test
    public void subscribeAndUnsubscribeFollowEveryButtonOfTheSeries() {
        TextView first = (TextView) page(openEpisode(ActivityHome.TAB_HOME, 0)).findViewById(R.id.subscribe_button);
        // A second page of the same show, opened from the Schedule tab at position 1.
        TextView second = (TextView) page(openEpisode(ActivityHome.TAB_SCHEDULE, 1)).findViewById(R.id.subscribe_button);
        assertEquals("Subscribe", second.getText().toString());

        first.performClick();
        // Subscribing on the first page updates the second page's button.
        Station.idleUntil(() -> "Unsubscribe".equals(second.getText().toString()));
        assertEquals("Unsubscribe", first.getText().toString());
        // The series is number 11, both in the database and in the server's subscription entries.
        assertTrue(new SpinDatabase(app).isSubscribed(11));
        assertTrue(Station.server().subscriptions().stream().anyMatch(s -> s.endsWith(":11")));

        second.performClick();
        Station.idleUntil(() -> "Subscribe".equals(first.getText().toString()));
        assertEquals("Subscribe", second.getText().toString());
        assertFalse(new SpinDatabase(app).isSubscribed(11));
        assertTrue(Station.server().subscriptions().isEmpty());
        // Unsubscribing empties the server's entries through a DELETE request that ends with
        // seriesID 11.
        assertTrue(Station.server().requests().stream().anyMatch(r -> r.startsWith("DELETE /seriesSubscription?") && r.endsWith("&seriesID=11")));
    }
}
