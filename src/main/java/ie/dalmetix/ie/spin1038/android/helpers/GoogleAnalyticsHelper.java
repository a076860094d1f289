package ie.dalmetix.ie.spin1038.android.helpers;

import android.content.Context;

import com.zendenia.internal.tools.RWLog;

import java.util.Date;

/**
 * Analytics facade. No analytics SDK is linked, so every event and every timed listening session
 * is written to the app's log.
 */
public class GoogleAnalyticsHelper {

    private static GoogleAnalyticsHelper instance;

    private Date liveStartTime;
    private Date backStreamStartTime;

    private GoogleAnalyticsHelper() {
    }

    public static synchronized GoogleAnalyticsHelper get(Context context) {
        if (instance == null) {
            instance = new GoogleAnalyticsHelper();
        }
        return instance;
    }

    public void tagEvent(String category, String action) {
        RWLog.i("Event: " + category + " / " + action);
    }

    public void tagEvent(String category, String action, String label) {
        RWLog.i("Event: " + category + " / " + action + " / " + label);
    }

    /**
     * The context is not needed for the log; callers may pass a detached fragment's null.
     */
    public void tagEvent(Context context, String category, String action) {
        tagEvent(category, action);
    }

    public void tagEvent(Context context, String category, String action, String label) {
        tagEvent(category, action, label);
    }

    public void apptentiveTag(Context context, String event) {
        RWLog.i("Apptentive event: " + event);
    }

    public void setLiveStartTime(Date date) {
        liveStartTime = date;
    }

    /**
     * Reports the session since setLiveStartTime once; a second end without a new start is
     * ignored.
     */
    public void liveEndTime(Date date) {
        if (liveStartTime != null) {
            RWLog.i("Timing: " + AnalyticsConstants.LIVE_STREAM + " / " + (date.getTime() - liveStartTime.getTime()) + " ms");
            liveStartTime = null;
        }
    }

    public void setBackStreamStartTime(Date date) {
        backStreamStartTime = date;
    }

    public void backStreamEndTime(Date date) {
        if (backStreamStartTime != null) {
            RWLog.i("Timing: " + AnalyticsConstants.BACK_STREAM + " / " + (date.getTime() - backStreamStartTime.getTime()) + " ms");
            backStreamStartTime = null;
        }
    }
}
