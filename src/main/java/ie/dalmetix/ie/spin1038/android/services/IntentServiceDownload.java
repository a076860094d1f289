/*
 * Downloads every part of a stream to local files on the IntentService worker thread, one queued
 * intent at a time, while posting a progress notification and local broadcasts. onHandleIntent
 * records the download in SpinDatabase and runs downloadStreams. It then either deletes the files
 * and broadcasts -1, or writes status 2 and broadcasts 1. The notification's Cancel action sends a
 * broadcast that flips the shared isCanceled flag, which downloadStreams polls between steps and
 * between reads. Other components start work with startService and follow progress through
 * registerReceiver and unregiesterReceiver; the broadcast intents carry "progress" and "streamID".
 */
package ie.dalmetix.ie.spin1038.android.services;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;
import ie.dalmetix.ie.spin1038.android.helpers.PodcastDownloader;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.models.Stream;
import ie.dalmetix.ie.spin1038.android.models.StreamPart;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class IntentServiceDownload extends IntentService {

    private static final int TIME_OUT_MS = 2000;
    private static final int READ_TIME_OUT_MS = 10000;

    private SpinDatabase database;
    private File downloadsFolder;
    /**
     * Filled from string resources in onCreate; broadcastProgress and getBaseBuilder read them, so
     * they hold values only once the service has been created.
     */
    private static String downloadAction;
    private static String downloadCancelAction;
    private NotificationManagerCompat managerCompat;
    /**
     * Atomic because cancelReceiver writes it on the main thread while downloadStreams reads it on
     * the worker thread.
     */
    private AtomicBoolean isCanceled = new AtomicBoolean(false);


    /**
     * Registered in onHandleIntent with a filter on downloadCancelAction, the action fired by the
     * notification's Cancel button, and unregistered in onDestroy.
     */
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCanceled.set(true);
        }
    };

    public IntentServiceDownload() {
        super(IntentServiceDownload.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        downloadAction = getString(R.string.action_broadcast_download_status);
        downloadCancelAction = getString(R.string.action_broadcast_download_cancel);
        downloadsFolder = PodcastDownloader.downloadFolder();
        managerCompat = NotificationManagerCompat.from(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Listens for the cancel action sent from the notification
        IntentFilter intentFilter = new IntentFilter(downloadCancelAction);
        registerReceiver(cancelReceiver, intentFilter);
        database = new SpinDatabase(this);

        // Extra put by startService; if it is absent, no notification is posted and nothing is
        // downloaded.
        Stream podcast = intent.getParcelableExtra("podcast");
        // Reset for every intent because the service instance and its flag can outlive one
        // download, and a cancel meant for an earlier stream must not stop this one.
        isCanceled.set(false);

        if (podcast != null) {

            createNotification(podcast);

            // Status 1 is written before any bytes arrive and is written again periodically while
            // reading.
            database.insertDownloads(1, podcast);
            downloadStreams(podcast);

            // isCanceled is true after a user cancel and also after any IOException in
            // downloadStreams, so both cases end here, with the files removed and progress -1.
            if (isCanceled.get()) {
                deleteStream(this, podcast);
                broadcastProgress(-1, podcast);
            } else {
                // Shows the last part at 100 percent just before the notification is cancelled
                // below.
                updateNotification(podcast, podcast.parts.size() - 1, 1, -1);
                database.updateDownloadStatus(2, podcast);
                broadcastProgress(1, podcast);
            }

            // Removes the progress notification whichever way the download ended.
            managerCompat.cancel(R.id.download_notif_id);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onHandleIntent; clearing the notification here also
        // covers a service stopped mid-download.
        unregisterReceiver(cancelReceiver);
        managerCompat.cancel(R.id.download_notif_id);
    }

    /**
     * Fetches the parts in order with one HTTP GET each, writing each body to a temporary file
     * that is renamed to its final name only once fully read. A missing response code, a non-2xx
     * code or a stream error throws into the catch below, which stops at that part. A cancel while
     * reading returns at once, leaving the temp file for onHandleIntent to delete. Parts renamed
     * earlier stay on disk until deleteStream runs.
     */
    @SuppressWarnings("all")
    private void downloadStreams(Stream podcast) {

        List<StreamPart> parts = podcast.parts;
        int partsSize = parts.size();

        for (int i = 0; i < partsSize; i++) {

            String url = parts.get(i).getStreamUrl();
            HashMap<String, String> downloadHeaders = new HashMap<>(0);

            try {
                // Cancel is checked before connecting, after the response code and on each read,
                // so it takes effect at the next of these points.
                if (isCanceled.get()) {
                    break;
                }

                HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url)).openConnection();
                urlConnection.setConnectTimeout(TIME_OUT_MS);
                // A read stalled this long throws, so the download ends as failed and the queued
                // ones go on. Cancel is only noticed between reads.
                urlConnection.setReadTimeout(READ_TIME_OUT_MS);
                urlConnection.setRequestMethod("GET");

                if (isCanceled.get()) {
                    break;
                }

                for (String key : downloadHeaders.keySet()) {
                    urlConnection.addRequestProperty(key, downloadHeaders.get(key));
                }

                // getResponseCode sends the request and blocks until the status line arrives,
                // bounded by the connect and read timeouts.
                int headerResult = urlConnection.getResponseCode();
                if (headerResult == -1) {
                    throw new IOException("Could not retrieve response code from HttpUrlConnection.");
                }

                if (isCanceled.get()) {
                    break;
                }

                // Only codes 200 to 299 continue; for example a 404 or 500 throws and fails the
                // whole download.
                if (headerResult < 200 || headerResult > 299) {
                    throw new IOException();
                }

                InputStream inputStream = null;
                try {
                    inputStream = urlConnection.getInputStream();

                } catch (IOException ioe) {
                    throw new IOException("Cant download stream");
                }

                // Is -1 when the server sends no length; the data is then still saved, but no
                // progress is posted.
                int contentLength = urlConnection.getContentLength();
                String fileName = PodcastDownloader.getTempFileName(podcast, i);
                File podcastTemp = new File(downloadsFolder, fileName);
                FileOutputStream outputStream = new FileOutputStream(podcastTemp);

                // A 16 KB buffer; a read may return fewer bytes, so the counters below count
                // reads, not full buffers.
                byte[] data = new byte[16384];
                int downloadCount = 0;
                int totalCount = 0;
                long totalBytesRead = 0;

                long previousBytesRead = 0;
                long previousTime = System.currentTimeMillis();

                while ((downloadCount = inputStream.read(data)) > 0) {

                    if (isCanceled.get()) {
                        return;
                    }

                    outputStream.write(data, 0, downloadCount);
                    totalBytesRead += downloadCount;
                    totalCount++;

                    if (contentLength > 0) {
                        // Every 500th read updates the notification and every 1000th also saves
                        // status and broadcasts; with full 16384-byte reads that is about every 8
                        // MB and 16 MB.
                        if (totalCount % 500 == 0) {

                            // Progress across all parts: with 3 parts, half of part index 1 gives
                            // 0.5 / 3 + (1/3) * 1 = 0.5.
                            float progress = ((float) totalBytesRead / (float) contentLength);
                            progress /= partsSize;
                            progress += (1f / partsSize) * i;

                            // Speed is the bytes since the previous sample over the seconds since
                            // it; a zero interval falls back to text without a speed.
                            float timeDiffInSeconds = Math.abs(System.currentTimeMillis() - previousTime) / 1000f;
                            previousTime = System.currentTimeMillis();

                            if (timeDiffInSeconds > 0) {
                                long byteDiffInSample = Math.abs(previousBytesRead - totalBytesRead);
                                previousBytesRead = totalBytesRead;

                                float bytesPerSecond = (float) byteDiffInSample / timeDiffInSeconds;
                                updateNotification(podcast, i, progress, bytesPerSecond);
                            } else {
                                updateNotification(podcast, i, progress, -1);
                            }

                            if (totalCount % 1000 == 0) {
                                database.insertDownloads(1, podcast);
                                broadcastProgress(progress, podcast);
                            }
                        }
                    }
                }

                if (!isCanceled.get()) {

                    String outPutName = PodcastDownloader.getExtFileName(podcast, i);
                    File output = new File(downloadsFolder, outPutName);
                    // The rename marks the part as complete, since deleteStream and the final name
                    // both rely on it.
                    podcastTemp.renameTo(output);

                    outputStream.close();
                    inputStream.close();
                    urlConnection.disconnect();

                } else {
                    return;
                }

            } catch (IOException e) {

                e.printStackTrace();
                // Ends as failed: onHandleIntent then deletes the files and broadcasts -1.
                isCanceled.set(true);
                break;
            }
        }
    }

    /**
     * Static so callers can remove a download without a running service. For every part index it
     * deletes both the temp name and the final name, because either may exist depending on where
     * the download stopped, and it also removes the database entry.
     */
    public static void deleteStream(Context context, Stream stream) {

        SpinDatabase spinDatabase = new SpinDatabase(context);
        spinDatabase.deleteDownload(stream);

        for (int i = 0; i < stream.parts.size(); i++) {
            File podcastTemp = new File(PodcastDownloader.downloadFolder(), PodcastDownloader.getTempFileName(stream, i));
            podcastTemp.delete();

            File podcastFile = new File(PodcastDownloader.downloadFolder(), PodcastDownloader.getExtFileName(stream, i));
            podcastFile.delete();
        }
    }

    /**
     * Rebuilds the notification from getBaseBuilder on each call. A byteSpeed of -1 drops the
     * speed text. Progress from 0 to 1 maps to 0 to 100 by truncation, so 0.537 shows 53.
     */
    private void updateNotification(Stream podcast, int currentPart, float progress, float byteSpeed) {

        NotificationCompat.Builder builder = getBaseBuilder(podcast);

        if (byteSpeed == -1) {
            builder.setContentText("Downloading - Part " + (currentPart + 1) + " of " + podcast.parts.size());
        } else {
            builder.setContentText("Downloading - Part " + (currentPart + 1) + " of " + podcast.parts.size() + " at " + formatSpeed(byteSpeed));
        }

        int pInt = (int) (progress * 100f);
        builder.setProgress(100, pInt, false);
        postNotification(builder);
    }

    private void createNotification(Stream podcast) {

        NotificationCompat.Builder builder = getBaseBuilder(podcast);
        // Indeterminate bar until the first updateNotification call, which never comes during
        // reading when the content length is unknown.
        builder.setProgress(0, 0, true);
        postNotification(builder);
    }

    private void postNotification(NotificationCompat.Builder builder) {
        // All updates share one id, so each call replaces the shown notification rather than
        // adding another.
        managerCompat.notify(R.id.download_notif_id, builder.build());
    }

    private NotificationCompat.Builder getBaseBuilder(Stream podcast) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setColor(getResources().getColor(R.color.pink));

        builder.setSmallIcon(R.drawable.ic_action_file_download_menu);
        // Default text that updateNotification overwrites with the current part.
        builder.setContentText("Downloading - Part 1 of " + podcast.parts.size());
        builder.setLocalOnly(true);

        Intent intent = new Intent(this, ActivityHome.class);
        // Tapping the notification body opens ActivityHome.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                R.id.pending_download_id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendingIntent);

        // The button broadcasts downloadCancelAction, which cancelReceiver turns into isCanceled =
        // true.
        NotificationCompat.Action cancelAction = new NotificationCompat.Action.Builder(0, "Cancel",
                PendingIntent.getBroadcast(this, R.id.pending_download_id,
                        new Intent(downloadCancelAction),
                        PendingIntent.FLAG_UPDATE_CURRENT)).build();

        builder.addAction(cancelAction);

        // Podcast instances show their part title; any other Stream shows showTitle.
        if (podcast instanceof Podcast) {
            builder.setContentTitle(podcast.getPartTitle());
        } else {
            builder.setContentTitle(podcast.showTitle);
        }
        return builder;
    }

    private void broadcastProgress(float progress, Stream podcast) {

        // Receivers get a fraction between 0 and 1 while reading, 1 on success, and -1 on cancel
        // or failure.
        Intent intent = new Intent(downloadAction);
        intent.putExtra("progress", progress);
        intent.putExtra("streamID", podcast.streamID);

        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);
    }

    /**
     * The stream travels as a parcelable extra read back under "podcast"; IntentService queues
     * repeated calls and runs them one after another.
     */
    public static void startService(Context context, Stream podcast) {

        Intent intent = new Intent(context, IntentServiceDownload.class);
        intent.putExtra("podcast", podcast);
        context.startService(intent);
    }

    /**
     * Registers on LocalBroadcastManager with the status action, so the receiver gets the
     * in-process intents sent by broadcastProgress.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver) {

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter intentFilter = new IntentFilter(context.getString(R.string.action_broadcast_download_status));
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    public static void unregiesterReceiver(Context context, BroadcastReceiver receiver) {

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Uses binary units with strict comparisons: 1572864 B/s gives "1.5 MB/s", 2048 gives "2.0
     * KB/s", and exactly 1024 gives "1024.0 B/s". Locale.ENGLISH keeps the decimal point a dot.
     */
    private static String formatSpeed(float byteSpeed) {

        if (byteSpeed > 1024 * 1024) {
            return String.format(Locale.ENGLISH, "%.1f MB/s", byteSpeed / (1024f * 1024f));
        } else if (byteSpeed > 1024) {
            return String.format(Locale.ENGLISH, "%.1f KB/s", byteSpeed / 1024f);
        } else {
            return String.format(Locale.ENGLISH, "%.1f B/s", byteSpeed);
        }
    }
}
