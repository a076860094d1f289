/*
 * Overrides the push receiver's push handling without calling super, so each incoming push goes
 * with its intent and extras to IntentServicePush.
 */
package ie.dalmetix.ie.spin1038.android.services;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

public class ReceiverPush extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(final Context context, Intent intent) {
        intent.setClass(context, IntentServicePush.class);
        context.startService(intent);
    }
}
