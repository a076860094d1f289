/*
 * Checks SyncSongRequests against the station server. On success it hands its callback the next
 * poll time and the recent song log. When one of its requests fails, it reports one error and no
 * songs. Results land in fields of the test instance, which JUnit creates anew for each test, so
 * errors starts at 0.
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.crossbow.volley.toolbox.Crossbow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.models.Song;

import java.util.List;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SyncSongRequestsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StationServer server = Station.server();
    private long nextPoll;
    private List<Song> songs;
    private int errors;

    @After
    public void tearDown() {
        // setFailPaths with no arguments sets an empty set, which clears any path a test made
        // fail.
        server.setFailPaths();
    }

    @Test
    public void deliversTheSongLogEndingWithTheSongNowPlayingAndPollsAgainAtItsEnd() {
        sync();
        Station.idleUntil(() -> songs != null);

        long now = System.currentTimeMillis();
        Song playing = songs.get(songs.size() - 1), before = songs.get(songs.size() - 2);
        // The server gives the song now playing endTime 0, and its poll time is the next song's
        // start, so that time must lie after now.
        assertTrue(playing.isUnbounded() && playing.startTime <= now && now < nextPoll);
        assertTrue(nextPoll <= playing.startTime + 4 * 60000);
        assertFalse(before.isUnbounded());
        // Songs run back to back, so the song before ends exactly where the current one starts.
        assertEquals(playing.startTime, before.endTime);
        assertEquals(0, errors);
    }

    @Test
    public void oneFailedRequestGivesOneErrorAndNoSongs() {
        // Only the song log fails; the other request of the sync still succeeds.
        server.setFailPaths("/recentlyPlayed");
        final int[] finished = {0};
        // The listener counts every request on the shared queue that finishes, failed or not. It
        // is removed in finally so later tests don't count into it.
        RequestQueue.RequestFinishedListener<Object> counter = request -> finished[0]++;
        Crossbow.get(app).requestQueue.addRequestFinishedListener(counter);
        try {
            sync();
            // Waiting for both requests to finish makes sure no second error or late song list can
            // still arrive before the asserts.
            Station.idleUntil(() -> finished[0] == 2);
        } finally {
            Crossbow.get(app).requestQueue.removeRequestFinishedListener(counter);
        }
        assertEquals(1, errors);
        // One failed request must give no songs at all, not part of a result.
        assertNull(songs);
    }

    private void sync() {
        // The callback receives the poll time first and the song list second.
        new SyncSongRequests(app, (poll, newSongs) -> {
            nextPoll = poll;
            songs = newSongs;
        }, error -> errors++).start();
    }
}
