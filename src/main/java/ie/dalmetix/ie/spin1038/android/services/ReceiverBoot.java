/*
 * Forwards each broadcast it receives to IntentServiceBoot, reusing the incoming intent so its
 * action and extras reach the service unchanged.
 */
package ie.dalmetix.ie.spin1038.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverBoot extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        intent.setClass(context, IntentServiceBoot.class);
        context.startService(intent);
    }
}
