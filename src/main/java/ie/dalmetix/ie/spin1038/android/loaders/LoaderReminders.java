/*
 * Loads the reminders between a start and an end time from the database in the background. The
 * range of the last delivered result is recorded, so a restart with the same range reuses the
 * cached list, and a reminder-changed broadcast forces a reload. Reset clears the cache and
 * unregisters the receiver.
 */
package ie.dalmetix.ie.spin1038.android.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.AsyncTaskLoader;

import ie.dalmetix.ie.spin1038.android.helpers.BroadcastHelper;
import ie.dalmetix.ie.spin1038.android.models.Reminder;

import java.util.ArrayList;
import java.util.List;

public class LoaderReminders extends AsyncTaskLoader<List<Reminder>> {

    private long start;
    /**
     * -1 marks that no range has been loaded; reset restores it.
     */
    private long loadedStart = -1;
    private long end;
    private long loadedEnd = -1;
    private List<Reminder> cachedreminders;

    BroadcastReceiver reminderUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            forceLoad();
        }
    };

    public LoaderReminders(Context context, long start, long end) {
        super(context);
        this.start = start;
        this.end = end;
    }

    @Override
    protected void onStartLoading() {
        // The cache counts only if it was loaded for this exact range; any difference forces a new
        // query.
        if (start == loadedStart && end == loadedEnd && cachedreminders != null){
            deliverResult(cachedreminders);
        }
        else {
            forceLoad();
        }
        BroadcastHelper.registerReminderChangedReceiver(getContext(), reminderUpdateReceiver);
    }

    @Override
    public List<Reminder> loadInBackground() {
        List<Reminder> reminders = new ArrayList<>();
        SpinDatabase spinDatabase = new SpinDatabase(getContext());

        reminders.addAll(spinDatabase.getReminders(start, end));

        return reminders;
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    public void deliverResult(List<Reminder> data) {
        // The range is recorded here, when a result arrives, not when loading starts.
        loadedStart = start;
        loadedEnd = end;
        cachedreminders = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        BroadcastHelper.unregisterLocalReceiver(getContext(), reminderUpdateReceiver);

        loadedStart = -1;
        loadedEnd = -1;
        cachedreminders = null;

    }
}
