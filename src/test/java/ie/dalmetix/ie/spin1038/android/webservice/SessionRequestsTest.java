/*
 * Checks the listening-session lifecycle against the station server. startSession posts a session,
 * a heartbeat follows once the clock is moved on, and endSession deletes the session. Requests are
 * matched as the server logs them, "METHOD /path?parseID=…", and only those sent after the test
 * began count.
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.helpers.ApiSessionManager;

import java.time.Duration;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SessionRequestsTest {

    private final StationServer server = Station.server();
    /**
     * This field is initialised after server, in declaration order, and records how many requests
     * the server had already logged before this test.
     */
    private final int seen = server.requests().size();
    private String parseID;

    @Test
    public void listeningSessionIsPostedKeptAliveAndDeleted() {
        parseID = ParseInstallation.getCurrentInstallation().getInstallationId();
        ApiSessionManager sessions = ApiSessionManager.from(RuntimeEnvironment.getApplication());

        sessions.startSession();
        Station.idleUntil(() -> sent("POST /session") && server.sessions().contains(parseID));
        // The first heartbeat goes five minutes after the session was created.
        Station.idleUntil(() -> {
            // Each pass moves the main looper on five minutes, until a heartbeat has been sent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            return sent("POST /session/heartbeat");
        });

        sessions.endSession();
        Station.idleUntil(() -> sent("DELETE /session") && !server.sessions().contains(parseID));
    }

    private boolean sent(String request) {
        // Only requests past the first seen are searched, and the parseID must match this
        // installation's id exactly.
        return server.requestsSince(seen).contains(request + "?parseID=" + parseID);
    }
}
