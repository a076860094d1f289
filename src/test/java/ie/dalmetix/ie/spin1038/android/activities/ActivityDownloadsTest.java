/*
 * Robolectric tests of the downloads screen. Each test fetches show 103's episodes through the
 * app's request queue and has PodcastDownloader save the first few. It then opens
 * ActivityDownloads from the home screen's menu and checks the list against the downloader's
 * record, the files on disk and the player service. The activity controller is kept in a field so
 * that tearDown can take the screen down after each test.
 */
package ie.dalmetix.ie.spin1038.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.crossbow.volley.toolbox.Crossbow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.helpers.PodcastDownloader;
import ie.dalmetix.ie.spin1038.android.helpers.SettingsHelper;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.models.Stream;
import ie.dalmetix.ie.spin1038.android.services.MediaPlayerService;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetPodcasts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ActivityDownloadsTest {
    private Application app;
    private MediaPlayerService service;
    private PodcastDownloader downloader;
    /**
     * Set only by openDownloads, so it stays null in a test that never opens the screen; tearDown
     * checks for that.
     */
    private ActivityController<ActivityDownloads> downloads;

    @Before
    public void setUp() {
        Station.server();
        service = Station.bindPlayerService();
        app = RuntimeEnvironment.getApplication();
        // Calls getInstance with this test's application, so the settings singleton is built on it
        // before any screen asks for it.
        SettingsHelper.getInstance(app).isFirstTimeUser();
        downloader = new PodcastDownloader(app);
    }

    /** Downloads the first episodes of show 103 (one part each) through the app. */
    private List<Podcast> download(int count) {
        List<Podcast> podcasts = new ArrayList<>();
        // The request's callback appends the fetched episodes to podcasts. The wait below ends
        // once anything has arrived, so count must not exceed the number delivered, or get(i)
        // throws IndexOutOfBoundsException.
        Crossbow.get(app).addToQueue(new RequestGetPodcasts(app, 0, "103", null, podcasts::addAll));
        Station.idleUntil(() -> !podcasts.isEmpty());
        for (int i = 0; i < count; i++) {
            downloader.download(podcasts.get(i));
        }
        // Downloads finish in the background, so the wait ends only when every one of the first
        // count episodes reports as downloaded. For example, download(3) waits for indexes 0, 1
        // and 2.
        Station.idleUntil(() -> podcasts.subList(0, count).stream().allMatch(downloader::isDownloaded));
        return podcasts.subList(0, count);
    }

    /** Opens the downloads from the home screen's menu. */
    private ListView openDownloads() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // The menu click only records the intent it starts. The downloads activity is then built
        // from that same intent, so it gets whatever extras the home screen put on it.
        shadowOf(home).clickMenuItem(R.id.action_downloads);
        Intent intent = shadowOf(home).getNextStartedActivity();
        downloads = Robolectric.buildActivity(ActivityDownloads.class, intent).setup();
        return (ListView) downloads.get().findViewById(R.id.list_view);
    }

    private static Stream item(ListView list, int position) {
        // The adapter's items are Stream objects, and position counts from the list's first row.
        return (Stream) list.getItemAtPosition(position);
    }

    @After
    public void tearDown() {
        // Its loader would otherwise go on reloading into the next test.
        if (downloads != null) {
            downloads.pause().stop().destroy();
        }
    }

    @Test
    public void listsPlaysAndDeletesTheSelectedDownloads() {
        List<Podcast> podcasts = download(3);
        ListView list = openDownloads();
        // Waits for both the adapter count and the laid-out rows, because the assertions below
        // read child views and not just adapter items.
        Station.idleUntil(() -> list.getCount() == 3 && list.getChildCount() == 3);
        assertEquals("Drive Time", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        Set<String> parts = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            parts.add(((TextView) list.getChildAt(i).findViewById(R.id.time)).getText().toString());
        }
        // Compared as a set because the order of the rows is not asserted, only that each part
        // title appears.
        assertEquals(new HashSet<>(Arrays.asList("Gig guide 4", "Gig guide 3", "Gig guide 2")), parts);

        // Clicking row 1 plays that download, so the service's current stream must point at the
        // local file path of part 0.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Stream played = item(list, 1);
        assertEquals(played.streamID, service.getCurrentStream().streamID);
        assertEquals(PodcastDownloader.getFilePath(played, 0), service.getCurrentStream().parts.get(0).getStreamUrl());

        // Long-clicks select rows 0 and 2 for deletion, leaving row 1, the one that was played.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        list.getRootView().findViewById(R.id.delete).performClick();
        Station.idleUntil(() -> list.getCount() == 1);
        assertEquals(played.streamID, item(list, 0).streamID);
        // Each podcast is checked both ways: the played one must still be recorded and on disk,
        // and the other two must be gone from both.
        for (Podcast podcast : podcasts) {
            boolean kept = podcast.equals(played);
            assertEquals(kept, downloader.isDownloaded(podcast));
            assertEquals(kept, PodcastDownloader.getFile(podcast, 0).exists());
        }
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsDroppedAndForgotten() {
        List<Podcast> podcasts = download(2);
        // Removes the file behind the downloader's record. On load the screen must then show only
        // the second episode and also clear the first one's record.
        assertTrue(PodcastDownloader.getFile(podcasts.get(0), 0).delete());
        ListView list = openDownloads();
        Station.idleUntil(() -> list.getCount() == 1);
        assertEquals(podcasts.get(1).streamID, item(list, 0).streamID);
        assertFalse(downloader.isDownloaded(podcasts.get(0)));
    }
}
