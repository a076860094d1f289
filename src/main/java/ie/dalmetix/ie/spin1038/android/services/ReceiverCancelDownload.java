/*
 * Removes the notification posted under the download_notif_id resource id when this broadcast
 * arrives, ignoring the intent's contents.
 */
package ie.dalmetix.ie.spin1038.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import ie.dalmetix.ie.spin1038.android.R;

public class ReceiverCancelDownload extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManagerCompat.from(context).cancel(R.id.download_notif_id);
    }
}
