/*
 * Tests `MediaAutoService` as a media browser service for car clients. The first test connects a
 * `MediaBrowser`, subscribes to the root, and expects one playable live item. It then calls the
 * service's `MediaSession` callbacks to play, pause, resume and stop the bound player, and checks
 * that the server lists the Parse installation id as a session only while playing. The second test
 * checks that creating the auto service adds a player listener and destroying it removes that
 * listener. `tearDown` waits for the player to stop so no playback carries over.
 */
package ie.dalmetix.ie.spin1038.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.service.media.MediaBrowserService;

import com.parse.ParseInstallation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.ShadowExtractorClock;
import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.player.PlayerStates;

import java.util.List;
import java.util.Set;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowExtractorClock.class)
public class MediaAutoServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StationServer server;
    private MediaPlayerService service;

    @Before
    public void setUp() {
        server = Station.server();
        service = Station.bindPlayerService();
        // Audio is registered for the player's current data source before either test starts, so
        // live playback has data.
        Station.giveAudio(service.getCurrentDataSource(), 300, true);
    }

    @After
    public void tearDown() {
        service.stopPlayer();
        Station.idleUntil(() -> service.getPlayerState() == PlayerStates.STOPPED);
    }

    @Test
    public void autoBrowsesToTheLiveItemPlaysItAndControlsIt() {
        MediaAutoService auto = Robolectric.buildService(MediaAutoService.class).create().get();
        ComponentName name = new ComponentName(app, MediaAutoService.class);
        Intent browse = new Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(name);
        // Robolectric's `bindService` has no real binding, so this maps the browse intent to the
        // binder from `auto.onBind`, which is what lets `MediaBrowser.connect` reach the service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browse, name, auto.onBind(browse));
        // One-element arrays let the anonymous callbacks assign results, and let the connection
        // callback reach the browser it belongs to.
        Object[] children = new Object[1];
        MediaBrowser[] car = new MediaBrowser[1];
        car[0] = new MediaBrowser(app, name, new MediaBrowser.ConnectionCallback() {
            @Override
            public void onConnected() {
                // `getRoot` is valid only once connected, so the subscription is made inside
                // `onConnected`.
                car[0].subscribe(car[0].getRoot(), new MediaBrowser.SubscriptionCallback() {
                    @Override
                    public void onChildrenLoaded(String parentId, List<MediaBrowser.MediaItem> items) {
                        children[0] = items;
                    }
                });
            }
        }, null);
        car[0].connect();
        Station.idleUntil(() -> children[0] != null);
        // The root id is expected to be the app name.
        assertEquals(app.getString(R.string.app_name), car[0].getRoot());
        @SuppressWarnings("unchecked")
        List<MediaBrowser.MediaItem> items = (List<MediaBrowser.MediaItem>) children[0];
        assertEquals(1, items.size());
        assertTrue(items.get(0).isPlayable());
        assertEquals(app.getString(R.string.app_name) + " Live", items.get(0).getDescription().getTitle().toString());

        // The session is read from the service's private field so its callbacks can be invoked
        // directly, as a car's controls would.
        MediaSession session = ReflectionHelpers.getField(auto, "mediaSession");
        String parseID = ParseInstallation.getCurrentInstallation().getInstallationId();
        // `Station.sendToSession` invokes the named callback with these arguments: the live item's
        // media id and null extras.
        Station.sendToSession(session, "onPlayFromMediaId", from(String.class, items.get(0).getMediaId()), from(Bundle.class, null));
        // Playback must be live and registered on the server under this installation's id before
        // the pause step.
        Station.idleUntil(() -> service.isPlaying() && service.isLive() && server.sessions().contains(parseID));
        Station.sendToSession(session, "onPause");
        Station.idleUntil(() -> service.isPaused());
        Station.sendToSession(session, "onPlay");
        Station.idleUntil(() -> service.isPlaying());
        Station.sendToSession(session, "onStop");
        // Stop must both stop the player and remove the installation's session from the server.
        Station.idleUntil(() -> service.getState() == MediaPlayerService.STATE_STOPPED && !server.sessions().contains(parseID));
    }

    @Test
    public void aDestroyedAutoServiceNoLongerListensToThePlayer() {
        // The service's listener set is fetched before the auto service exists and observed as it
        // changes.
        Set<?> listeners = ReflectionHelpers.getField(service, "playerEventsSet");
        ServiceController<MediaAutoService> auto = Robolectric.buildService(MediaAutoService.class).create();
        Station.idleUntil(() -> !listeners.isEmpty());
        auto.destroy();
        // No idle wait comes before this assertion, so the listener must be removed within
        // `destroy` itself.
        assertTrue(listeners.isEmpty());
    }
}
