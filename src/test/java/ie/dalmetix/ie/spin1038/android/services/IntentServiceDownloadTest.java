/*
 * Tests podcast downloads started from a podcast's detail page. `setUp` opens the episode list for
 * show 105, taps the first episode, and keeps the detail page and its download button once the
 * page shows podcast 3051. `download` starts the download while holding `SpinDatabase`'s static
 * lock, so the test can inspect the progress notification, and optionally send Cancel, before the
 * download thread continues. The tests cover four outcomes: a completed download that the player
 * then uses, a cancel, a failing server and a stalling server. Each failed or cancelled case must
 * leave no final or temporary files, a download status of 0 and the button back at "Download".
 */
package ie.dalmetix.ie.spin1038.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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
import ie.dalmetix.ie.spin1038.android.customUI.ViewPodcastDetail;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentEpisodesList;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentPodcastDetail;
import ie.dalmetix.ie.spin1038.android.helpers.PodcastDownloader;
import ie.dalmetix.ie.spin1038.android.helpers.SettingsHelper;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Podcast;

import java.io.File;
import java.lang.reflect.Field;

/** Downloads from a podcast's page: podcast 3051, two parts of ten minutes. */
@RunWith(RobolectricTestRunner.class)
public class IntentServiceDownloadTest {
    private Application app;
    private MediaPlayerService service;
    private ViewPodcastDetail page;
    private TextView button;

    @Before
    public void setUp() {
        Station.server();
        service = Station.bindPlayerService();
        app = RuntimeEnvironment.getApplication();
        SettingsHelper.getInstance(app).isFirstTimeUser();
        // `setup()` runs the activity through create, start and resume, so its fragments can be
        // opened.
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        Bundle args = new Bundle();
        args.putString("showID", "105");
        FragmentEpisodesList list = Station.open(home, ActivityHome.TAB_HOME, new FragmentEpisodesList(), args);
        ListView grid = (ListView) list.getView().findViewById(R.id.grid_view);
        // The episode rows load asynchronously; the first row's `background_left` is the view
        // whose click opens the detail page.
        Station.idleUntil(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).findViewById(R.id.background_left).performClick();
        // The detail fragment is placed in the episode list container's child fragment manager,
        // not the activity's.
        Station.idleUntil(() -> list.getContainer().getChildFragmentManager().findFragmentById(R.id.container_framelayout) instanceof FragmentPodcastDetail);
        // Advancing the main looper by one second lets work posted with a delay run before the
        // page's views are read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        FragmentPodcastDetail detail = (FragmentPodcastDetail) list.getContainer().getChildFragmentManager().findFragmentById(R.id.container_framelayout);
        // The detail view is the first child of the fragment's container.
        page = (ViewPodcastDetail) ((ViewGroup) detail.getView().findViewById(R.id.container)).getChildAt(0);
        button = (TextView) page.findViewById(R.id.download_button);
        // These checks fix the starting point: the right podcast and the idle label.
        assertEquals("3051", page.getPodcast().streamID);
        assertEquals("Download", button.getText().toString());
    }

    private Notification progressNotification() {
        // Robolectric's notification shadow returns null when nothing is posted under this id,
        // which the tests use to detect that the service has finished.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.download_notif_id);
    }

    /**
     * Taps Download and holds the download thread on the database lock right after it posted its
     * notification; the notification is checked (and Cancel sent if asked) before it goes on.
     */
    private void download(boolean cancel) throws Exception {
        // The field is static, hence `get(null)`; holding its monitor here is what pauses the
        // download thread.
        Field field = SpinDatabase.class.getDeclaredField("lock");
        field.setAccessible(true);
        synchronized (field.get(null)) {
            button.performClick();
            // The label changes synchronously on click, before the download thread has done
            // anything.
            assertEquals("Downloading...", button.getText().toString());
            Station.idleUntil(() -> progressNotification() != null);
            Notification notification = progressNotification();
            assertEquals("Cancel", notification.actions[0].title);
            // The notification is indeterminate at this point, with Cancel as its first action.
            assertTrue(notification.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
            if (cancel) {
                // Cancel is sent while the download thread is still held, and the main looper then
                // runs whatever the intent posted; the lock is released only when the block exits.
                notification.actions[0].actionIntent.send();
                ShadowLooper.idleMainLooper();
            }
        }
    }

    private void assertNoFiles(Podcast podcast) {
        // Both the final file and its temporary name are checked for every part.
        for (int i = 0; i < podcast.parts.size(); i++) {
            assertFalse(PodcastDownloader.getFile(podcast, i).exists());
            assertFalse(new File(PodcastDownloader.downloadFolder(), PodcastDownloader.getTempFileName(podcast, i)).exists());
        }
        assertEquals(0, new PodcastDownloader(app).getStatus(podcast));
    }

    @Test
    public void downloadsToTheFolderAndPlaysFromTheFiles() throws Exception {
        download(false);
        // Both conditions are needed: the label can read "Downloaded" before the progress
        // notification has been removed.
        Station.idleUntil(() -> "Downloaded".equals(button.getText().toString()) && progressNotification() == null);
        Podcast podcast = page.getPodcast();
        for (int i = 0; i < 2; i++) {
            // Ten minutes of the station's 36-byte frames.
            assertEquals(600012, PodcastDownloader.getFile(podcast, i).length());
        }
        // With both parts on disk, the status here is 2.
        assertEquals(2, new PodcastDownloader(app).getStatus(podcast));

        // Tapping stream after the download must hand the player the local file path for each
        // part, not the server URL.
        page.findViewById(R.id.stream_button).performClick();
        assertEquals("3051", service.getCurrentStream().streamID);
        assertEquals(PodcastDownloader.getFilePath(podcast, 0), service.getCurrentStream().parts.get(0).getStreamUrl());
        assertEquals(PodcastDownloader.getFilePath(podcast, 1), service.getCurrentStream().parts.get(1).getStreamUrl());
    }

    @Test
    public void cancelLeavesNoFilesAndTheButtonReady() throws Exception {
        download(true);
        // The label returns to "Download" only after the cancel has been handled.
        Station.idleUntil(() -> "Download".equals(button.getText().toString()));
        assertTrue(button.isEnabled());
        assertNoFiles(page.getPodcast());
        assertNull(progressNotification());
    }

    @Test
    public void failingServerLeavesNoFilesAndTheButtonReady() throws Exception {
        // The `finally` clears the flag even if an assertion inside throws.
        Station.server().setFailParts(true);
        try {
            download(false);
            // The service's last step.
            Station.idleUntil(() -> progressNotification() == null);
        } finally {
            Station.server().setFailParts(false);
        }
        assertEquals("Download", button.getText().toString());
        assertTrue(button.isEnabled());
        assertNoFiles(page.getPodcast());
    }

    @Test
    public void aServerThatStallsMidPartEndsTheDownloadAsFailed() throws Exception {
        // A stall partway through a part must end the same way as a failure: label reset and no
        // files left behind.
        Station.server().setStallParts(true);
        try {
            download(false);
            Station.idleUntil(() -> progressNotification() == null);
        } finally {
            Station.server().setStallParts(false);
        }
        assertEquals("Download", button.getText().toString());
        assertNoFiles(page.getPodcast());
    }
}
