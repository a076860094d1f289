package ie.dalmetix.ie.spin1038.android;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.media.MediaFormat;
import android.media.session.MediaSession;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;
import ie.dalmetix.ie.spin1038.android.adapters.AdapterHomeTabs;
import ie.dalmetix.ie.spin1038.android.player.MetaDataPlayer;
import ie.dalmetix.ie.spin1038.android.player.Player;
import ie.dalmetix.ie.spin1038.android.services.MediaPlayerService;

import java.time.ZoneOffset;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stationserver.StationServer;

/**
 * Test support: starts the stub station server once and points the JVM's HTTP proxy at it, so the
 * app's own request URLs reach it; does the host's part for services (binds MediaPlayerService,
 * runs started services); and runs the main looper until a condition holds.
 */
public final class Station {
    /** Bytes (and milliseconds) in one frame of the station's 8 kbit/s stream. */
    public static final int FRAME = 36;

    private static StationServer server;
    private static ServiceController<MediaPlayerService> playerService;

    public static synchronized StationServer server() {
        if (server == null) {
            try {
                server = StationServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Set on every call: a test in another Robolectric sandbox has its own server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("http.nonProxyHosts", "");
        return server;
    }

    /** Creates MediaPlayerService as the host would and hands its binder to whoever binds it. */
    public static MediaPlayerService bindPlayerService() {
        // The last test's service ends with its process, so its player threads post nothing here.
        if (playerService != null) {
            ((Player) ReflectionHelpers.getField(playerService.get(), "player")).stop();
            ((MetaDataPlayer) ReflectionHelpers.getField(playerService.get(), "metaDataPlayer")).stop();
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MediaPlayerService.class);
        playerService = Robolectric.buildService(MediaPlayerService.class, intent).create();
        MediaPlayerService service = playerService.get();
        ShadowApplication shadow = org.robolectric.Shadows.shadowOf(app);
        // As on a device, unbinding does not call the connection's onServiceDisconnected.
        shadow.setUnbindServiceCallsOnServiceDisconnected(false);
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.onBind(intent));
        return service;
    }

    /** Starts each of the app's own services it asked to start, as the host would, other than MediaPlayerService. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        ShadowApplication shadow = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // another package's service (e.g. the ad id service), absent here
            }
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                if (type != MediaPlayerService.class) {
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds, failing after thirty seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        idleUntil(condition, true);
    }

    /** As idleUntil, but the services the app starts wait, as on a host slow to start them. */
    public static void idleMainLooperUntil(BooleanSupplier condition) {
        idleUntil(condition, false);
    }

    private static void idleUntil(BooleanSupplier condition, boolean services) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (services) {
                runStartedServices();
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; last requests " + server().requestsSince(Math.max(0, server().requests().size() - 5)));
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Sets the default time zone so that the local clock reads hour:minute now; TimeZone.setDefault(null) undoes it. */
    public static void localTime(int hour, int minute) {
        int utc = (int) (System.currentTimeMillis() / 60000 % 1440);
        int offset = Math.floorMod(hour * 60 + minute - utc + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset * 60)));
    }

    /** Shows the fragment in a tab of ActivityHome through the tab's container, as the app's screens do. */
    public static <T extends Fragment> T open(ActivityHome home, int tab, T fragment, Bundle args) {
        ((AdapterHomeTabs) ((ViewPager) home.findViewById(R.id.pager)).getAdapter()).getItem(tab).replaceFragment(fragment, args);
        idleUntil(() -> fragment.getView() != null);
        return fragment;
    }

    /**
     * Gives a stream URL audio for the player's MediaExtractor and MediaCodec shadows: seconds of
     * the station's silent 36 ms frames (with a duration unless live), decoded as fast as they
     * play, as on a device.
     */
    public static void giveAudio(String url, int seconds, boolean live) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 16000, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 8000);
        if (!live) {
            format.setLong(MediaFormat.KEY_DURATION, seconds * 1000000L);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(url), format, new byte[seconds * 1000]);
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(FRAME, FRAME * 32, (in, out) -> {
            try {
                Thread.sleep(FRAME);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.put(new byte[FRAME * 32]);
        }));
    }

    /** The app's notification with this id, or null. */
    public static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Application.NOTIFICATION_SERVICE);
        return org.robolectric.Shadows.shadowOf(manager).getNotification(id);
    }

    /** Presses the button with this title on the app's notification with this id, as the user would. */
    public static void pressNotificationButton(int id, String title) {
        for (Notification.Action action : notification(id).actions) {
            if (action.title.toString().equals(title)) {
                try {
                    action.actionIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                return;
            }
        }
        throw new AssertionError("no button " + title);
    }

    /**
     * Calls a session's callback as the system's media session service does for a controller (a
     * headset, the lock screen, Auto): the named ISessionCallback method, with its arguments after
     * the caller's package, pid and uid.
     */
    public static void sendToSession(MediaSession session, String method, ClassParameter<?>... args) {
        ClassParameter<?>[] all = new ClassParameter<?>[args.length + 3];
        all[0] = ClassParameter.from(String.class, "android");
        all[1] = ClassParameter.from(int.class, 0);
        all[2] = ClassParameter.from(int.class, 0);
        System.arraycopy(args, 0, all, 3, args.length);
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(session, "mCbStub"), method, all);
    }
}
