/*
 * Keeps one server-side session alive while any caller holds it, by counting nested starts and
 * ends. The first startSession sends a create request. Its success schedules a heartbeat five
 * minutes later, and each successful heartbeat schedules the next, so a failed create or heartbeat
 * ends the chain. When the count returns to zero, endSession removes the pending heartbeat,
 * cancels tagged requests and sends a delete. Every request shares one tag, so cancelAll drops
 * them together.
 */
package ie.dalmetix.ie.spin1038.android.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crossbow.volley.toolbox.Crossbow;
import com.zendenia.internal.tools.RWLog;

import ie.dalmetix.ie.spin1038.android.webservice.RequestDeleteSession;
import ie.dalmetix.ie.spin1038.android.webservice.RequestPostHeartbeatSession;
import ie.dalmetix.ie.spin1038.android.webservice.RequestPostSession;

public class ApiSessionManager {

    /**
     * Built once from the application context, so the singleton holds no reference to an Activity.
     */
    private static ApiSessionManager apiSessionManager;
    /**
     * Bound to the main looper, so the heartbeat Runnable always runs on the main thread,
     * whichever thread started the session.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private static String REQUEST_TAG = "mediaservicesession";
    private RequestQueue requestQueue;
    /**
     * Counts startSession calls not yet matched by endSession. Calls must be paired, since the
     * delete is sent only when the count returns to exactly zero. Example: start, start, end, end
     * sends one create and one delete.
     */
    private int sessionCount;

    public static ApiSessionManager from(Context context) {
        if (apiSessionManager == null)
            apiSessionManager = new ApiSessionManager(context.getApplicationContext());
        return apiSessionManager;
    }

    private ApiSessionManager(Context context) {
        requestQueue = Crossbow.get(context).requestQueue;
    }

    public void startSession() {
        sessionCount++;
        if (sessionCount > 1) {
            RWLog.buildStackTraceMessage("Session already started");
        } else {
            RWLog.buildStackTraceMessage("Session start");
            RequestPostSession request = new RequestPostSession(new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    RWLog.buildStackTraceMessage("Created session, starting heartbeat");
                    // 1000 * 60 * 5 = 300000 ms, five minutes.
                    handler.postDelayed(heartBeatRunnable, 1000 * 60 * 5);

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    RWLog.buildStackTraceMessage("Failed to create session");
                }
            });
            request.setTag(REQUEST_TAG);
            requestQueue.add(request);
        }
    }

    public void endSession() {
        sessionCount--;
        if (sessionCount == 0) {
            RWLog.buildStackTraceMessage("Session end");
            // The pending heartbeat and the session's requests in flight are dropped before the
            // delete request, so no heartbeat is posted for a session being deleted.
            handler.removeCallbacks(heartBeatRunnable);
            requestQueue.cancelAll(REQUEST_TAG);
            RequestDeleteSession request = new RequestDeleteSession(new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    RWLog.buildStackTraceMessage("Deleted session, stopping heartbeat");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    RWLog.buildStackTraceMessage("Failed to Deleted session");
                }
            });
            request.setTag(REQUEST_TAG);
            requestQueue.add(request);
        }
    }

    /**
     * Sends one heartbeat and repeats only by rescheduling itself. removeCallbacks stops it while
     * it is waiting. While its request is in flight, cancelAll drops that request, so its listener
     * never reschedules.
     */
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            RequestPostHeartbeatSession request = new RequestPostHeartbeatSession(new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    RWLog.buildStackTraceMessage("Sent Heartbeat session");
                    handler.postDelayed(heartBeatRunnable, 1000 * 60 * 5);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    RWLog.buildStackTraceMessage("Heartbeat Failed session");
                }
            });
            request.setTag(REQUEST_TAG);
            requestQueue.add(request);
        }
    };

}
