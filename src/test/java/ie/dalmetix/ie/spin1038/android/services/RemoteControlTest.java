/*
 * Checks that the player service answers each outside control: notification buttons on a podcast,
 * media-key broadcasts, a headset unplug, the headset button through the media session, and
 * audio-focus changes. setUp starts the station server, binds the MediaPlayerService and gives
 * audio for its current data source. tearDown stops the player and waits for STOPPED, so each test
 * starts from a stopped player. Each step sends one control, then idles until the service reports
 * the state that control must cause.
 */
package ie.dalmetix.ie.spin1038.android.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.ResultReceiver;
import android.view.KeyEvent;

import com.crossbow.volley.toolbox.Crossbow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.ShadowExtractorClock;
import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.models.StreamPart;
import ie.dalmetix.ie.spin1038.android.player.PlayerStates;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetPodcast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowExtractorClock.class)
public class RemoteControlTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaPlayerService service;

    @Before
    public void setUp() {
        Station.server();
        service = Station.bindPlayerService();
        // Audio for the current data source is set up before any test runs, because the media-key
        // test starts playback from that source without choosing a stream.
        Station.giveAudio(service.getCurrentDataSource(), 300, true);
    }

    @After
    public void tearDown() {
        service.stopPlayer();
        // Waiting for STOPPED here keeps one test's playback from running on into the next test's
        // setUp.
        Station.idleUntil(() -> service.getPlayerState() == PlayerStates.STOPPED);
    }

    @Test
    public void notificationButtonsSeekAPodcastBackAndForwardAndPauseAndPlayIt() {
        // A one-element array holds the response because the lambda can only capture effectively
        // final locals.
        Podcast[] podcast = new Podcast[1];
        Crossbow.get(app).addToQueue(new RequestGetPodcast(app, "3001", null, response -> podcast[0] = response));
        Station.idleUntil(() -> podcast[0] != null);
        // Every part URL of the podcast gets audio before playback, so the player can fetch any
        // part it reaches.
        for (StreamPart part : podcast[0].parts) {
            Station.giveAudio(part.getStreamUrl(), 600, false);
        }
        service.playStream(podcast[0]);
        // The buttons can only be pressed once the notification has its actions, so this wait
        // checks both playback and a built notification.
        Station.idleUntil(() -> service.isPlaying() && Station.notification(R.id.notification_play_id).actions != null);

        Station.pressNotificationButton(R.id.notification_play_id, "Forward 15 Seconds");
        // Positions are in milliseconds. Forward 15 Seconds from near 0 must reach at least 15000.
        Station.idleUntil(() -> service.getPosition() >= 15000);
        Station.pressNotificationButton(R.id.notification_play_id, "Back 15 Seconds");
        // Back 15 Seconds from just past 15000 must land below 15000.
        Station.idleUntil(() -> service.getPosition() < 15000);
        // The same "Play" action pauses the podcast while it plays and, pressed again, resumes it.
        Station.pressNotificationButton(R.id.notification_play_id, "Play");
        Station.idleUntil(() -> service.isPaused());
        Station.pressNotificationButton(R.id.notification_play_id, "Play");
        Station.idleUntil(() -> service.isPlaying());
    }

    @Test
    public void mediaKeysHeadsetUnplugAndAudioFocusControlLiveAlsoAfterAStop() {
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Station.idleUntil(() -> service.isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        Station.idleUntil(() -> service.isPaused());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        Station.idleUntil(() -> service.isPlaying());

        // A headset-plug broadcast with state 0 reports an unplug. The player must pause, not
        // stop, because the headset button below resumes it.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Station.idleUntil(() -> service.isPaused());
        headsetButton();
        Station.idleUntil(() -> service.isPlaying());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener comes from the last focus request the shadowed AudioManager recorded, so
        // the service must already have asked for focus when playback started.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Station.idleUntil(() -> service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Station.idleUntil(() -> service.isPlaying());
        // A permanent loss must stop the player, and the assert below checks that focus was
        // abandoned with this same listener.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Station.idleUntil(() -> service.getState() == MediaPlayerService.STATE_STOPPED);
        assertEquals(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());

        // Played again after the stop, the headset still reaches the player.
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Station.idleUntil(() -> service.isPlaying());
        headsetButton();
        Station.idleUntil(() -> service.isPaused());
    }

    /** A media key as the system hands it to the app's media button receiver. */
    private void mediaKey(int code) {
        // Only the ACTION_UP event is sent; no ACTION_DOWN comes before it.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, code)));
    }

    /** The headset's button as the system hands it to the player's media session. */
    private void headsetButton() {
        // The session is read from private fields by name, the service's remoteControl and then
        // its mediaSession, so renaming either field breaks this helper.
        MediaSession session = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "remoteControl"), "mediaSession");
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        // onMediaButton gets the button intent, sequence number 0 and no ResultReceiver.
        Station.sendToSession(session, "onMediaButton", from(Intent.class, button), from(int.class, 0), from(ResultReceiver.class, null));
    }
}
