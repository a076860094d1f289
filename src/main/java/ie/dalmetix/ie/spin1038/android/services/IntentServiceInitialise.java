/*
 * Refreshes cached server data by queuing web requests through Crossbow and storing the responses
 * in SpinDatabase. With the updateSchedule extra only the schedule is fetched; otherwise stream
 * location, config and categories are fetched too, and cleanDownloads runs. onHandleIntent only
 * queues requests and returns, so results arrive later in listeners. Those listeners hand database
 * writes to AsyncTasks, which send a local broadcast for the schedule or the categories when done.
 * The spinDatabase and config fields, set in onHandleIntent, are read by these later callbacks.
 */
package ie.dalmetix.ie.spin1038.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crossbow.volley.toolbox.Crossbow;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.helpers.Config;
import ie.dalmetix.ie.spin1038.android.helpers.SettingsHelper;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Category;
import ie.dalmetix.ie.spin1038.android.models.WSShow;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetCategories;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetCategoryHash;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetConfig;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetSchedule;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetStreamLocation;

import java.util.List;
import java.util.Map;

public class IntentServiceInitialise extends IntentService {

    private Config config;
    private SpinDatabase spinDatabase;

    public IntentServiceInitialise() {
        super("IntentServiceInitialise");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        spinDatabase = new SpinDatabase(this);
        // updateSchedule() sets this extra to true; update() leaves it out, so the full refresh
        // runs.
        boolean updateSchedule = intent.getBooleanExtra("updateSchedule", false);

        if (updateSchedule) {
            getSchedule();
        } else {

            // Must be set before getConfig, whose listener writes into it; the schedule-only
            // branch never calls getConfig.
            config = Config.get(this);

            getSchedule();
            getStreamLocation();

            getConfig();

            getCategories();

            // Runs straight after the requests are queued, not after their responses arrive.
            spinDatabase.cleanDownloads();
        }
    }

    public static void updateSchedule(Context context) {

        Intent updateScheduleIntent = new Intent(context, IntentServiceInitialise.class);
        updateScheduleIntent.putExtra("updateSchedule", true);
        context.startService(updateScheduleIntent);
    }

    private void getStreamLocation() {

        RequestGetStreamLocation requestStreamType = new RequestGetStreamLocation(
                this,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                },
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                }
        );

        Crossbow.get(this).addToQueue(requestStreamType);
    }

    private void getSchedule() {

        RequestGetSchedule requestSchedule = new RequestGetSchedule(
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                },
                new Response.Listener<List<WSShow>>() {
                    @Override
                    public void onResponse(List<WSShow> response) {
                        // The database write moves to a background task, which broadcasts the
                        // schedule update once the shows are inserted.
                        new TaskUpdateSchedule(response).execute();
                    }
                }
        );

        Crossbow.get(this).addToQueue(requestSchedule);
    }

    private void getConfig() {

        RequestGetConfig requestGetConfig = new RequestGetConfig(
                new Response.Listener<Map<String, String>>() {
                    @Override
                    public void onResponse(Map<String, String> response) {
                        // Stored through the Config obtained in onHandleIntent.
                        config.storeConfig(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        Crossbow.get(this).addToQueue(requestGetConfig);
    }

    public static void update(Context context) {

        Intent updateIntent = new Intent(context, IntentServiceInitialise.class);
        context.startService(updateIntent);
    }

    private void getCategories() {

        SettingsHelper settingsHelper = SettingsHelper.getInstance(this);
        // Read when the request is queued, so the response is compared against the hash stored at
        // that moment.
        final String currentHash = settingsHelper.getCategoryHash();

        RequestGetCategoryHash requestGetCategoryHash = new RequestGetCategoryHash(
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                },
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String serverHash) {

                        // Only a changed hash triggers the full category download; an equal hash
                        // sends the update broadcast at once, so listeners hear back in both
                        // cases.
                        if (!serverHash.equals(currentHash)) {
                            requestCategories(serverHash);
                        } else {

                            Intent updateBroadcast = new Intent(getString(R.string.action_broadcast_update_categories));
                            LocalBroadcastManager.getInstance(IntentServiceInitialise.this)
                                            .sendBroadcast(updateBroadcast);
                        }
                    }
                });

        Crossbow.get(this).addToQueue(requestGetCategoryHash);
    }

    private void requestCategories(final String serverHash) {

        RequestGetCategories requestGetCategories = new RequestGetCategories(
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                },
                new Response.Listener<List<Category>>() {
                    @Override
                    public void onResponse(List<Category> response) {

                        SettingsHelper settingsHelper = SettingsHelper.getInstance(IntentServiceInitialise.this);
                        // The new hash is saved here, before the task below has inserted the
                        // categories.
                        settingsHelper.setCategoryHash(serverHash);

                        new TaskUpdateCategories(response).execute();

                    }
                });

        Crossbow.get(this).addToQueue(requestGetCategories);
    }

    /**
     * Holds one response list, writes it through the service's spinDatabase off the main thread,
     * then broadcasts the categories action so listeners can reload.
     */
    private class TaskUpdateCategories extends AsyncTask<Void, Void, Void> {

        private TaskUpdateCategories(List<Category> categories) {
            this.categories = categories;
        }

        private List<Category> categories;

        @Override
        protected Void doInBackground(Void... params) {

            spinDatabase.insertCategories(categories);

            Intent updateBroadcast = new Intent(getString(R.string.action_broadcast_update_categories));
            LocalBroadcastManager.getInstance(IntentServiceInitialise.this).sendBroadcast(updateBroadcast);

            return null;
        }
    }

    /**
     * Same pattern for the schedule: insert the shows, then broadcast the schedule action.
     */
    private class TaskUpdateSchedule extends AsyncTask<Void, Void, Void> {

        private TaskUpdateSchedule(List<WSShow> shows) {
            this.shows = shows;
        }

        private List<WSShow> shows;

        @Override
        protected Void doInBackground(Void... params) {

            spinDatabase.insertShows(shows);

            Intent updateBroadcast = new Intent(getString(R.string.action_broadcast_update_schedule));
            LocalBroadcastManager.getInstance(IntentServiceInitialise.this).sendBroadcast(updateBroadcast);

            return null;
        }
    }
}
