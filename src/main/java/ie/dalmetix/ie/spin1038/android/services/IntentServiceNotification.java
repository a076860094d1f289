/*
 * Posts one notification showing the "message" extra, with the app name as title, auto-cancel,
 * default sound, vibration and lights, and a cropped logo as the wearable background.
 * getPendingIntent decides what a tap opens from the incoming intent's extras: a view of a URL, or
 * ActivityHome with some extras forwarded. Every call uses the same notification id, so a new
 * message replaces the one shown.
 */
package ie.dalmetix.ie.spin1038.android.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.zendenia.internal.tools.Utils;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;

public class IntentServiceNotification extends IntentService {

    public IntentServiceNotification() {
        super("IntentServiceNotification");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String message = intent.getStringExtra("message");

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this);

        notification.setContentTitle(getString(R.string.app_name));
        notification.setContentText(message);
        notification.setTicker(message);
        notification.setSmallIcon(R.drawable.ic_stat_launcher);
        notification.setAutoCancel(true);
        notification.setColor(getResources().getColor(R.color.dark_gray));
        notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
        // 220 is passed through Utils.convertDp2Pixels; extractThumbnail then scales and
        // center-crops the decoded logo to a square of that size.
        int size = Utils.convertDp2Pixels(this, 220);
        Bitmap mainImage = BitmapFactory.decodeResource(getResources(), R.drawable.ic_info_spin_logo);
        Bitmap mainImageResized = ThumbnailUtils.extractThumbnail(mainImage, size, size);
        wearableExtender.setBackground(mainImageResized);
        // extend writes the background into the builder, so it has to run before build.
        wearableExtender.extend(notification);

        PendingIntent pIntent = getPendingIntent(this, intent);
        if (pIntent != null) {
            notification.setContentIntent(pIntent);
        }

        Notification build = notification.build();
        // DEFAULT_ALL sets every defaults bit: sound, vibration and lights.
        build.defaults = Notification.DEFAULT_ALL;

        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        manager.notify(R.id.notification_standard_id, build);
    }

    /**
     * Checks the extras in a fixed order: externalBundle, then internalBundle, then the third key,
     * else a default; when several are present, the first match wins.
     */
    private PendingIntent getPendingIntent(Context context, Intent notificationIntent) {

        PendingIntent pendingIntent;

        if (notificationIntent.hasExtra("externalBundle")) {

            Bundle externalBundle = notificationIntent.getBundleExtra("externalBundle");
            // The URL from the bundle is opened with ACTION_VIEW by whichever app handles it.
            String url = externalBundle.getString("url");

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        } else if (notificationIntent.hasExtra("internalBundle")) {

            Intent mainActivityIntent = new Intent(context, ActivityHome.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing ActivityHome to the front and delivers
            // the intent to it instead of stacking a new copy.
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Bundle destinationBundle = notificationIntent.getBundleExtra("internalBundle");
            mainActivityIntent.putExtra("internalBundle", destinationBundle);
            mainActivityIntent.putExtra("com.parse.Data", notificationIntent.getStringExtra("com.parse.Data"));

            // All activity branches share request code 0; FLAG_CANCEL_CURRENT drops any earlier
            // matching PendingIntent so the new extras take effect.
            pendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);

        } else if (notificationIntent.hasExtra("fromapptentive")) {

            Intent apptentiveIntent = new Intent(context, ActivityHome.class);
            // Only this boolean is forwarded, and no launch flags are set in this branch.
            apptentiveIntent.putExtra("fromapptentive", true);

            pendingIntent = PendingIntent.getActivity(context, 0, apptentiveIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {

            Intent mainActivityIntent = new Intent(context, ActivityHome.class);
            mainActivityIntent.putExtra("com.parse.Data", notificationIntent.getStringExtra("com.parse.Data"));
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent = PendingIntent.getActivity(context, 0, mainActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pendingIntent;
    }
}
