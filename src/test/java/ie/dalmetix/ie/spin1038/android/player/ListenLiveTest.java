/*
 * Robolectric tests of live playback through MediaPlayerService and Player: playing, pausing and
 * resuming from the action bar and the mini player, stopping from the notification, and which
 * listeners stay registered with the service. Before each test, setUp starts the station server,
 * binds the service and supplies audio for its current data source. After each test, tearDown
 * stops the player and waits for STOPPED, so every test begins with no playback. Several checks
 * read private fields by reflection and count live threads by name, which ties them to those
 * names. ShadowExtractorClock is installed, and its static released counter is read.
 */
package ie.dalmetix.ie.spin1038.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ToggleButton;

import com.parse.ParseInstallation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.ShadowExtractorClock;
import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentPlayer;
import ie.dalmetix.ie.spin1038.android.helpers.SettingsHelper;
import ie.dalmetix.ie.spin1038.android.services.MediaPlayerService;

import java.util.Set;
import java.util.stream.Stream;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowExtractorClock.class)
public class ListenLiveTest {
    private StationServer server;
    private MediaPlayerService service;

    @Before
    public void setUp() {
        server = Station.server();
        service = Station.bindPlayerService();
        // Not the first run, so nothing plays until asked.
        SettingsHelper.getInstance(RuntimeEnvironment.getApplication()).isFirstTimeUser();
        Station.giveAudio(service.getCurrentDataSource(), 300, true);
    }

    @After
    public void tearDown() {
        service.stopPlayer();
        // Stopping finishes asynchronously, so waiting keeps one test's player from running into
        // the next test.
        Station.idleUntil(() -> service.getPlayerState() == PlayerStates.STOPPED);
    }

    @Test
    public void actionBarButtonAndMiniPlayerPlayPauseAndResumeLiveTheNotificationStopsIt() {
        ActivityController<ActivityHome> home = Robolectric.buildActivity(ActivityHome.class).setup();
        // the views bind the player service
        Station.idleUntil(() -> true);
        View listenLive = home.get().findViewById(R.id.action_listen_live);
        ToggleButton miniPlayPause = home.get().findViewById(R.id.mini_play_pause);

        listenLive.performClick();
        // A position above 0 shows that audio is actually advancing, not just that a flag is set.
        Station.idleUntil(() -> service.isPlaying() && service.getPosition() > 0 && miniPlayPause.isChecked());
        assertEquals(R.id.notification_play_id, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());

        miniPlayPause.performClick();
        Station.idleUntil(() -> service.isPaused());
        long pausedAt = service.getPosition();
        listenLive.performClick();
        // Resuming must continue past pausedAt; a restart from 0 would never pass this wait.
        Station.idleUntil(() -> service.isPlaying() && service.getPosition() > pausedAt && miniPlayPause.isChecked());

        // Leaving the app ends the home screen's share of the listening session, not the player's.
        String parseID = ParseInstallation.getCurrentInstallation().getInstallationId();
        home.pause().stop().destroy();
        // Destroying the activity leaves the server's listening session open, since the player
        // keeps playing.
        assertTrue(server.sessions().contains(parseID));
        // The Stop button can only be pressed once the notification carries its actions.
        Station.idleUntil(() -> Station.notification(R.id.notification_play_id).actions != null);
        Station.pressNotificationButton(R.id.notification_play_id, "Stop");
        // Stop must both stop the service and end the server session for this installation.
        Station.idleUntil(() -> service.getState() == MediaPlayerService.STATE_STOPPED && !server.sessions().contains(parseID));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(server.requests().contains("POST /session?parseID=" + parseID));
    }

    @Test
    public void aHomeScreenMadeAnewLeavesOnlyItsOwnPlayerListeningToTheService() {
        ActivityController<ActivityHome> home = Robolectric.buildActivity(ActivityHome.class).setup();
        // Recreation replaces the activity and its player fragment, while the service stays bound.
        home.recreate();
        Object player = ReflectionHelpers.getField(home.get(), "playerFragment");
        // The comparison is by identity, so it holds only once the new activity's fragment is the
        // metadata listener.
        Station.idleUntil(() -> ReflectionHelpers.getField(service, "metaDataListener") == player);
        Set<?> listeners = ReflectionHelpers.getField(service, "playerEventsSet");
        // Exactly one FragmentPlayer may remain registered, which means the destroyed activity's
        // fragment was removed.
        assertEquals(1, listeners.stream().filter(l -> l instanceof FragmentPlayer).count());
    }

    @Test
    public void aSecondPlayWhileOpeningStartsNoSecondThreadAndAStopReleasesTheExtractor() {
        Player player = new Player(RuntimeEnvironment.getApplication(), null);
        player.setDataSource(service.getCurrentDataSource());
        // This waits for any player thread left from an earlier test to end, so the count starts
        // at zero.
        Station.idleUntil(() -> threads("Newstalk Player Thread") == 0);
        player.play();
        player.play();
        // Two play calls while the player is still opening must share one player thread.
        assertEquals(1, threads("Newstalk Player Thread"));
        Station.idleUntil(() -> player.isPlaying());
        // The counter is read just before stop, so the extra count can only come from this stop.
        int released = ShadowExtractorClock.released;
        player.stop();
        Station.idleUntil(() -> player.getState() == PlayerStates.STOPPED);
        assertEquals(released + 1, ShadowExtractorClock.released);
    }

    @Test
    public void playingLiveAgainLeavesOneMetadataWorker() {
        service.playLive();
        Station.idleUntil(() -> service.isPlaying());
        long started = service.getStartPlayingTime();
        service.playLive();
        // A later start time proves the second playLive really restarted, and exactly one metadata
        // worker may survive it.
        Station.idleUntil(() -> service.isPlaying() && service.getStartPlayingTime() > started && threads("Meta data worker") == 1);
    }

    private static long threads(String name) {
        // Only threads that are still alive are listed by getAllStackTraces, so finished workers
        // do not count.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
    }

    @Test
    public void closingTheAppLeavesNoViewListeningToThePlayer() {
        ActivityController<ActivityHome> home = Robolectric.buildActivity(ActivityHome.class).setup();
        // The action bar button, the home podcast tile and its play button.
        Station.idleUntil(() -> Stream.of("ActionProviderListenLive$", "ViewHomeModulePodcast$", "ViewPlayStreamButton$")
                .allMatch(view -> listeners().anyMatch(name -> name.contains(view))));
        home.pause().stop().destroy();
        // Once the activity is destroyed, no class from the customUI package may still listen to
        // the player.
        assertTrue(listeners().noneMatch(name -> name.contains(".customUI.")));
    }

    private Stream<String> listeners() {
        // Reads the service's private listener set by reflection and maps each listener to its
        // class name.
        return ReflectionHelpers.<Set<?>>getField(service, "playerEventsSet").stream().map(l -> l.getClass().getName());
    }
}
