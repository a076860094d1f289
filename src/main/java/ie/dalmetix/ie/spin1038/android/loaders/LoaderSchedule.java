/*
 * Loads the shows for one day from the database in the background and caches them with the day
 * they belong to. setDay switches the day and reloads at once, and a schedule-changed broadcast
 * forces a reload from start until reset.
 */
package ie.dalmetix.ie.spin1038.android.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.AsyncTaskLoader;

import ie.dalmetix.ie.spin1038.android.helpers.BroadcastHelper;
import ie.dalmetix.ie.spin1038.android.models.Show;

import java.util.ArrayList;
import java.util.List;

public class LoaderSchedule extends AsyncTaskLoader<List<Show>> {

    private List<Show> shows;
    private int day;
    /**
     * -1 means no day has been loaded yet; reset restores it.
     */
    private int loadedDay = -1;

    BroadcastReceiver scheduleUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            forceLoad();
        }
    };

    public LoaderSchedule(Context context, int day) {
        super(context);
        this.day = day;

    }

    public void setDay(int day) {
        this.day = day;
        // The new day's list is cached when it arrives and forwarded only if the loader is
        // started.
        forceLoad();
    }

    @Override
    protected void onStartLoading() {
        if (day == loadedDay && shows != null){
            deliverResult(shows);
        }
        else {
            forceLoad();
        }
        BroadcastHelper.registerScheduleChangedReceiver(getContext(), scheduleUpdateReceiver);
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    public List<Show> loadInBackground() {
        List<Show> shows = new ArrayList<>();
        SpinDatabase spinDatabase = new SpinDatabase(getContext());

        shows.addAll(spinDatabase.getShowsForDay(day));

        return shows;
    }

    @Override
    public void deliverResult(List<Show> data) {
        shows = data;
        loadedDay = day;
        // Marks any pending content change as handled once a result is in.
        commitContentChanged();
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        BroadcastHelper.unregisterLocalReceiver(getContext(), scheduleUpdateReceiver);

        loadedDay = -1;
        shows = null;

    }
}
