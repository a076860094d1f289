/*
 * Builds and posts a notification for a show whose reminder has fired. The intent must carry a
 * "showID" extra, which is used to load the show from SpinDatabase; its title and description fill
 * the notification. Tapping it opens ActivityHome with the same show id and a "reminder" flag.
 * Once posted, the show's stored reminder value is set back to 0.
 */
package ie.dalmetix.ie.spin1038.android.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.zendenia.internal.tools.RWLog;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Show;

/**
 * Intent service to generate notifications when a reminded show begins.
 */
public class IntentServiceReminder extends IntentService {

    public IntentServiceReminder() {
        super("IntentServiceReminder");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        RWLog.buildStackTraceMessage("IntentServiceReminder");
        SpinDatabase spinDatabase = new SpinDatabase(IntentServiceReminder.this);
        String id = intent.getStringExtra("showID");
        // The title and description used below come from the database row for this id, so the show
        // must already be stored.
        Show show = spinDatabase.getShowForID(id);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_launcher);
        notificationBuilder.setContentTitle(show.title);
        NotificationCompat.Style style = new NotificationCompat.BigTextStyle()
                .bigText(show.description).setBigContentTitle(show.title);
        notificationBuilder.setStyle(style);
        notificationBuilder.setContentText("Starting Now!!");
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        int color = getResources().getColor(R.color.dark_gray);
        notificationBuilder.setColor(color);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        Intent openIntent = new Intent(this, ActivityHome.class);
        openIntent.putExtra("reminder", true);
        openIntent.putExtra("showID", id);

        // Android reuses a PendingIntent with the same request code and target, so
        // FLAG_UPDATE_CURRENT swaps in this reminder's showID extra instead of keeping the
        // previous one's.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 400, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // A fixed notification id means a second reminder replaces one still on screen rather than
        // adding another.
        notificationManagerCompat.notify(R.id.notification_remind_id, notificationBuilder.build());
        // Runs only after the notification is posted, so the reminder is reset only once the user
        // has been told.
        spinDatabase.setReminder(id, 0L);
    }
}
