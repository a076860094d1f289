package ie.dalmetix.ie.spin1038.android.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.models.Stream;
import ie.dalmetix.ie.spin1038.android.services.IntentServiceDownload;

import java.io.File;

/**
 * Starts downloads, reads their state from SpinDatabase and names the files of each part. Parts
 * are stored as "<streamID>_<part>" in the downloads folder of the app's private files.
 */
public class PodcastDownloader {

    /**
     * Set by the constructors, so downloadFolder() needs no Context. Every user of the static
     * members constructs a PodcastDownloader first or runs after download() did.
     */
    private static Context appContext;

    private final Context context;

    public PodcastDownloader(Context context) {
        this.context = context.getApplicationContext();
        appContext = this.context;
    }

    public void download(Stream stream) {
        IntentServiceDownload.startService(context, stream);
    }

    public boolean isDownloaded(Stream stream) {
        return new SpinDatabase(context).isDownloaded(stream);
    }

    /**
     * 0 none, 1 downloading, 2 downloaded.
     */
    public int getStatus(Stream stream) {
        return new SpinDatabase(context).getDownloadStatus(stream);
    }

    public static File downloadFolder() {
        File folder = new File(appContext.getFilesDir(), "downloads");
        folder.mkdirs();
        return folder;
    }

    public static String getTempFileName(Stream stream, int part) {
        return stream.streamID + "_" + part + ".tmp";
    }

    /**
     * The name a part gets once it is complete.
     */
    public static String getExtFileName(Stream stream, int part) {
        return stream.streamID + "_" + part + ".mp3";
    }

    public static File getFile(Stream stream, int part) {
        return new File(downloadFolder(), getExtFileName(stream, part));
    }

    public static String getFilePath(Stream stream, int part) {
        return getFile(stream, part).getAbsolutePath();
    }

    /**
     * A copy of the stream whose parts play from the downloaded files.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Stream> T setLocalUrls(T stream) {
        T copy = (T) new Gson().fromJson(stream.toJsonString(), stream.getClass());
        for (int i = 0; i < copy.parts.size(); i++) {
            copy.parts.get(i).setLocalUrl(getFilePath(copy, i));
        }
        return copy;
    }

    //=========================================================================
    /**
     * Deletes the part files and download rows of each podcast, then runs onDone if given.
     */
    public static class DeletePodcastsTask extends AsyncTask<Podcast, Void, Void> {

        private final Context context;
        private final Runnable onDone;

        public DeletePodcastsTask(Context context, Runnable onDone) {
            this.context = context.getApplicationContext();
            appContext = this.context;
            this.onDone = onDone;
        }

        @Override
        public Void doInBackground(Podcast... podcasts) {
            for (Podcast podcast : podcasts) {
                for (int i = 0; i < podcast.parts.size(); i++) {
                    new File(downloadFolder(), getTempFileName(podcast, i)).delete();
                    getFile(podcast, i).delete();
                }
            }
            // LoaderDownloads passes an empty list on every load; the table's change broadcast
            // would reload it again without end.
            if (podcasts.length > 0) {
                new SpinDatabase(context).deleteDownload(podcasts);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (onDone != null) {
                onDone.run();
            }
        }
    }
}
