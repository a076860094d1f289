/*
 * Walks all reminders stored in SpinDatabase and compares each one's time, in epoch milliseconds,
 * with the current clock. Reminders already due are unset through ReminderManager and the rest are
 * set again, so only future reminders stay scheduled.
 */
package ie.dalmetix.ie.spin1038.android.services;

import android.app.IntentService;
import android.content.Intent;

import ie.dalmetix.ie.spin1038.android.helpers.ReminderManager;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Reminder;

import java.util.Set;

public class IntentServiceBoot extends IntentService {

    public IntentServiceBoot() {
        super("IntentServiceBoot");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SpinDatabase spinDatabase = new SpinDatabase(this);

        Set<Reminder> reminders = spinDatabase.getReminders();
        ReminderManager reminderManager = ReminderManager.from(this);

        for (Reminder reminder : reminders) {

            // A reminder whose time equals the current millisecond is not below it, so it counts
            // as future and is set.
            if (reminder.time < System.currentTimeMillis()) {
                reminderManager.unSetReminder(reminder);
            } else {
                reminderManager.setReminder(reminder);
            }
        }
    }
}
