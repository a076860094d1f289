/*
 * Loads the list of downloaded podcasts and checks that every part file of each one is still on
 * disk. Any incomplete podcast is handed to PodcastDownloader's delete task and dropped from the
 * returned list. A local broadcast for the downloads table triggers a reload from start until
 * reset. The last result is cached, so a restart delivers it without querying again.
 */
package ie.dalmetix.ie.spin1038.android.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.AsyncTaskLoader;

import com.zendenia.internal.database.DBNotifer;

import ie.dalmetix.ie.spin1038.android.helpers.PodcastDownloader;
import ie.dalmetix.ie.spin1038.android.models.Podcast;

import java.util.ArrayList;
import java.util.List;

public class LoaderDownloads extends AsyncTaskLoader<List<Podcast>> {

    private DBNotifer notifer;
    private List<Podcast> cachedDownloads;

    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            forceLoad();
        }
    };

    public LoaderDownloads(Context context) {
        super(context);
        this.notifer = DBNotifer.get(context.getApplicationContext());
    }

    @Override
    protected void onStartLoading() {
        notifer.localBroadcastManager.registerReceiver(downloadReceiver, new IntentFilter(DBNotifer.getActionForTable("downloads")));
        // A cached list is delivered as it is; the receiver brings later changes.
        if (cachedDownloads != null){
            deliverResult(cachedDownloads);
        }
        else {
            forceLoad();
        }
    }

    @Override
    public List<Podcast> loadInBackground() {

        List<Podcast> podcasts = new SpinDatabase(getContext()).getDownloadedPodcasts();

        List<Podcast> podcastsTodelete = new ArrayList<>();
        // Verify on disk that all podcasts are present.
        for (Podcast podcast : podcasts){
            if(podcast != null){
                boolean allPartsExist = true;
                // The flag is overwritten for each part and the loop stops at the first missing
                // file, so a podcast with no parts counts as complete. Null entries are skipped
                // and stay in the list.
                for (int i = 0; i < podcast.parts.size(); i++) {
                    allPartsExist = PodcastDownloader.getFile(podcast, i).exists();
                    if(!allPartsExist){
                        break;
                    }
                }
                if(!allPartsExist){
                    podcastsTodelete.add(podcast);
                }
            }
        }
        // The delete task's doInBackground is called directly, so deletion runs synchronously on
        // this loader's worker thread before the list is returned.
        Podcast[] deletedPodcasts = new Podcast[podcastsTodelete.size()];
        podcastsTodelete.toArray(deletedPodcasts);
        // clear and delete any missing podcasts
        new PodcastDownloader.DeletePodcastsTask(getContext(),null).doInBackground(deletedPodcasts);
        podcasts.removeAll(podcastsTodelete);
        return podcasts;
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    public void deliverResult(List<Podcast> data) {
        // The result is cached even while stopped so the next start can deliver it.
        cachedDownloads = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        notifer.localBroadcastManager.unregisterReceiver(downloadReceiver);
        cachedDownloads = null;
    }
}
