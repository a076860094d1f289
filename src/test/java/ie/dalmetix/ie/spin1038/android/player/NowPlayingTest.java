/*
 * Robolectric tests that now-playing data from the station reaches the player's views and the
 * playback notification, that pushes replace it, and that it returns after the service reconnects.
 * The tests read the station's web service directly (/nowPlaying and /recentlyPlayed) to get the
 * values to compare with. setUp waits for a safe point in the station's current song, then binds
 * the service, supplies audio and builds ActivityHome, so each test has one player fragment to
 * look in. push imitates a Parse push by sending its broadcast. currentShow reads what the app has
 * stored in its database.
 */
package ie.dalmetix.ie.spin1038.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.ShadowExtractorClock;
import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;
import ie.dalmetix.ie.spin1038.android.helpers.SettingsHelper;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Show;
import ie.dalmetix.ie.spin1038.android.services.MediaPlayerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowExtractorClock.class)
public class NowPlayingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaPlayerService service;
    private ActivityController<ActivityHome> home;

    @Before
    public void setUp() throws InterruptedException {
        Station.server();
        // The app's song list and its player bar follow a song change up to 30 s apart, and a
        // station pushes a song change after the start of the song on air, so each case starts
        // 10 s into the station's song on air with 45 s of it left.
        for (JsonObject onAir = onAir(); System.currentTimeMillis() - onAir.get("time").getAsLong() < 10000
                || onAir.get("pollAgain").getAsLong() - System.currentTimeMillis() < 45000; onAir = onAir()) {
            // The loop checks the station again each second: if the song began 4 s ago it waits
            // about six more rounds, and if only 30 s of it remain it waits for the next song.
            Thread.sleep(1000);
        }
        service = Station.bindPlayerService();
        // This check runs before the activity is built, since the first-run state decides whether
        // playback starts without being asked.
        SettingsHelper.getInstance(app).isFirstTimeUser();
        Station.giveAudio(service.getCurrentDataSource(), 300, true);
        home = Robolectric.buildActivity(ActivityHome.class).setup();
    }

    @After
    public void tearDown() {
        service.stopPlayer();
        Station.idleUntil(() -> service.getPlayerState() == PlayerStates.STOPPED);
    }

    @Test
    public void stationSongAndShowReachPlayerAndNotificationAndPushesReplaceThem() {
        // The views are fetched once from the player fragment and read again as each wait polls
        // them.
        TextView song = player(R.id.song), artist = player(R.id.artist), show = player(R.id.show_name);
        // As on a first start, the live song comes in before the schedule has loaded.
        // the views bind the player service
        Station.idleMainLooperUntil(() -> true);
        home.get().findViewById(R.id.mini_play_pause).performClick();
        Station.idleMainLooperUntil(() -> song.length() > 0 && text(song).equals(notificationText()));
        List<String> log = songLog();
        // Either of the last two entries is accepted, since the station's list can move on between
        // the app's fetch and this one.
        assertTrue(log.subList(log.size() - 2, log.size()).contains(text(song)));
        Station.idleUntil(() -> currentShow() != null && text(show).equals(currentShow()));

        long now = System.currentTimeMillis();
        // The pushed song is dated 8 s ago, later than the on-air song, which began at least 10 s
        // earlier, so the app treats it as newer.
        push("{\"item\":{\"type\":\"songChange\",\"song\":{\"time\":" + (now - 8000) + ",\"title\":\"Pushed Song\","
                + "\"artist\":\"Push Artist\",\"albumArtwork\":\"http://webservice.example:5001/img/album.png\"}}}");
        Station.idleUntil(() -> "Pushed Song".equals(notificationText()) && "Pushed Song".equals(text(song)));
        assertEquals("Push Artist", text(artist));
        // The stop comes 4 s after the pushed song, so with no song playing the notification falls
        // back to the current show's title.
        push("{\"item\":{\"type\":\"songStop\",\"song\":{\"time\":" + (now - 4000) + "}}}");
        Station.idleUntil(() -> currentShow().equals(notificationText()));
    }

    @Test
    @Config(qualifiers = "h1024dp")
    public void idlePlayerShowsTheSongOnAirAndTheRecentlyPlayedNewestFirst() {
        RecyclerView list = player(R.id.list_view);
        // Opened, the player grows over the screen.
        player(R.id.mini_player_container).performClick();
        Station.idleUntil(() -> {
            // a frame of the opening and of the list's layout
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            return list.getChildCount() >= 2 && ((TextView) player(R.id.song)).length() > 0;
        });
        List<String> log = songLog();
        assertEquals(log.get(log.size() - 1), text(player(R.id.song)));
        // The list is newest first, so row 0 holds the song before the one on air and row 1 the
        // one before that.
        assertEquals(log.get(log.size() - 2), text(list.getChildAt(0).findViewById(R.id.song)));
        assertEquals(log.get(log.size() - 3), text(list.getChildAt(1).findViewById(R.id.song)));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.info_container).getVisibility());
        // Only the first row shows its info, and the later rows keep their space while hidden.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.info_container).getVisibility());
    }

    @Test
    public void playerGetsNowPlayingAgainOnceTheServiceReconnects() {
        // The views' pending work (e.g. the play buttons' download checks) ends before the host
        // drops every connection to the player service.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Disconnecting while background tasks or main-looper work are still pending could let
        // them act on a service that is gone, so the test waits for both to drain.
        Station.idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
        ComponentName name = new ComponentName(app, MediaPlayerService.class);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // Calling onServiceDisconnected on every bound connection makes each one believe the
            // service has gone.
            connection.onServiceDisconnected(name);
        }
        // The play button binds the player again and starts live.
        home.get().findViewById(R.id.mini_play_pause).performClick();
        TextView song = player(R.id.song);
        Station.idleUntil(() -> service.isPlaying() && song.length() > 0 && text(song).equals(notificationText()));
    }

    private <T extends View> T player(int id) {
        // The player views are found through the fragment placed in player_container.
        return home.get().getFragmentManager().findFragmentById(R.id.player_container).getView().findViewById(id);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static String notificationText() {
        Notification notification = Station.notification(R.id.notification_play_id);
        // A missing notification gives null, while a missing text in an existing notification
        // becomes the string "null".
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private String currentShow() {
        Show show = new SpinDatabase(app).getCurrentShow();
        // Null when the database has no current show, which the waits treat as not ready.
        return show == null ? null : show.title;
    }

    /** Delivers a push as Parse does. */
    private void push(String json) {
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", json));
    }

    /** Titles of the station's latest songs, oldest first; the last is on air. */
    private static List<String> songLog() {
        List<String> titles = new ArrayList<>();
        for (JsonElement song : station("/recentlyPlayed").getAsJsonArray("items")) {
            titles.add(song.getAsJsonObject().get("title").getAsString());
        }
        return titles;
    }

    private static JsonObject onAir() {
        // The first nowPlaying item is used as the song on air; setUp reads its time and pollAgain
        // fields.
        return station("/nowPlaying").getAsJsonArray("items").get(0).getAsJsonObject();
    }

    private static JsonObject station(String path) {
        try (InputStream in = new URL("http://webservice.example:5001" + path).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            // IOException is wrapped in an unchecked exception so that callers, including lambdas,
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
