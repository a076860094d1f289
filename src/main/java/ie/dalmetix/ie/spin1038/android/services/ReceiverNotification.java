/*
 * Logs every extra of an incoming notification intent, then passes the intent to one of two
 * services. It goes to IntentServiceReminder when it carries a "reminder" extra and to
 * IntentServiceNotification otherwise. Both steps are skipped when the result code already equals
 * INTERCEPTED, which a receiver that runs earlier in an ordered broadcast can set.
 */
package ie.dalmetix.ie.spin1038.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zendenia.internal.tools.RWLog;

import java.util.Iterator;

public class ReceiverNotification extends BroadcastReceiver {

    /**
     * Result code that blocks both the logging and the routing in onReceive.
     */
    public static final int INTERCEPTED = 1;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (getResultCode() != INTERCEPTED) {
            // Debugging
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Iterator<String> iter = extras.keySet().iterator();
                RWLog.buildStackTraceMessage("Dumping Intent start");
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Nested bundles are written through logBundle; any other value is logged on
                    // one line as [key = value].
                    if (extras.get(key) instanceof Bundle) {
                        Bundle b = (Bundle) extras.get(key);
                        RWLog.logBundle(key, b);
                    } else {
                        RWLog.i(new StringBuilder().append("[").append(key).append(" = ").append(extras.get(key)).append("]").toString());
                    }
                }
                RWLog.i("Dumping Intent end");
            }

            // If extras contains reminder, intercept here
            if (intent.hasExtra("reminder")) {
                // setClass retargets the same intent, so every extra, including "reminder",
                // reaches the service.
                intent.setClass(context, IntentServiceReminder.class);
                context.startService(intent);
            } else {
                intent.setClass(context, IntentServiceNotification.class);
                context.startService(intent);
            }
        }
    }
}
