/*
 * Passes each given stream to the database's loadStoredProgress on a background thread, then runs
 * the callback on the main thread once all are done.
 */
package ie.dalmetix.ie.spin1038.android.loaders;

import android.content.Context;
import android.os.AsyncTask;

import ie.dalmetix.ie.spin1038.android.models.Stream;

public class TaskLoadProgress extends AsyncTask<Stream, Void, Void> {

    private SpinDatabase database;
    private final Runnable runnable;

    public TaskLoadProgress(Context context, Runnable runnable) {
        this.runnable = runnable;
        this.database = new SpinDatabase(context.getApplicationContext());
    }

    @Override
    protected Void doInBackground(Stream... params) {
        for (Stream stream : params){
            database.loadStoredProgress(stream);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The callback is run with no null check, so callers must supply one.
        runnable.run();
    }
}
