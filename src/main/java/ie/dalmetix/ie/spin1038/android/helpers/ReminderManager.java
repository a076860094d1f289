/*
 * Schedules and cancels show reminders as wake-up alarms, keeps the database copy of each reminder
 * in step, and confirms each change with a toast. One shared instance holds the application
 * context, the alarm service, a database handle and a main-thread handler. Setting and unsetting
 * both build the alarm's PendingIntent through getAlarmIntent, so an alarm can only be cancelled
 * by passing the same reminder time it was set with.
 */
package ie.dalmetix.ie.spin1038.android.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Reminder;
import ie.dalmetix.ie.spin1038.android.services.ReceiverReminder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReminderManager {

    private Context context;
    private static ReminderManager reminderManager;
    private SpinDatabase spinDatabase;


    private ReminderManager(Context context){
        this.context = context.getApplicationContext();
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        spinDatabase = new SpinDatabase(context);
    }

    /**
     * The first caller's context fixes the instance. Only its application context is kept, so no
     * activity is held, and contexts passed on later calls are ignored.
     */
    public static ReminderManager from(Context context){
        if(reminderManager == null){
            reminderManager = new ReminderManager(context);
        }

        return reminderManager;
    }

    private AlarmManager alarmManager;

    public void setReminder(String showID, long remindAt) {
        GoogleAnalyticsHelper.get(context).tagEvent("User action", "Reminder set");

        PendingIntent pendingIntent = getAlarmIntent(showID, remindAt);

        // RTC_WAKEUP fires at the wall-clock time remindAt, in milliseconds, and wakes the device;
        // an existing alarm with an equal PendingIntent is replaced.
        alarmManager.set(AlarmManager.RTC_WAKEUP, remindAt, pendingIntent);

        spinDatabase.setReminder(showID, remindAt);

        Date date = new Date(remindAt);

        final String formattedDate = new SimpleDateFormat("EEE, dd/MM HH:mm", Locale.ENGLISH).format(date);
        // Posting to the main looper lets this method be called from any thread, since a toast
        // needs a looper thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Reminder set for - " + formattedDate, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void setReminder(Reminder reminder){
        setReminder(reminder.showID, reminder.time);
    }

    public void unSetReminder(Reminder reminder){
        GoogleAnalyticsHelper.get(context).tagEvent("User action", "Reminder unset");
        alarmManager.cancel(getAlarmIntent(reminder.showID, reminder.time));

        spinDatabase.unSetReminder(reminder);

        Date date = new Date(reminder.time);

        final String formattedDate = new SimpleDateFormat("EEE, dd/MM HH:mm", Locale.ENGLISH).format(date);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Cancelled Reminder for - " + formattedDate, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only showID and time are filled in. The time must equal the one used when setting, because
     * it fixes the alarm's request code.
     */
    public void unSetReminder(String showID, long remindAt){
        Reminder reminder = new Reminder();
        reminder.showID = showID;
        reminder.time = remindAt;
        unSetReminder(reminder);
    }

    private Handler handler = new Handler(Looper.getMainLooper());

    private PendingIntent getAlarmIntent(String showID, long time){
        Intent intent = new Intent(context, ReceiverReminder.class);
        intent.putExtra("showID", showID);

        // request code is derived from the reminder time so each reminder gets its own alarm
        int timeValue = (int) (time / 1000);

        // Example: a time of 1,700,000,000,500 ms gives request code 1,700,000,000, and reminders
        // in the same second share a code. Intent extras are not compared when PendingIntents are
        // matched, so the request code is what tells alarms apart. FLAG_UPDATE_CURRENT reuses a
        // matching PendingIntent and replaces its extras with this showID.
        return PendingIntent.getBroadcast(context, timeValue, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
