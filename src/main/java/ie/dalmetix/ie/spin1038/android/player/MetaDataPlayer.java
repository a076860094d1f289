/*
 * Runs a background worker that works out what is playing and publishes it, about once a second or
 * sooner when the player state changes. Each pass starts from the current show in the local
 * database. A song whose time window covers timeInterface's playing time overrides it, and a set
 * stream overrides both. When the result differs from the last pass, the worker blocks on an
 * artwork request. It then broadcasts the metadata locally, hands it to the remote control and
 * calls the listener on the main thread. Live polling, listen-back requests and pushed song
 * changes fill the song set.
 */
package ie.dalmetix.ie.spin1038.android.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.crossbow.volley.toolbox.Crossbow;
import com.zendenia.internal.tools.RWLog;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.models.PushSongChange;
import ie.dalmetix.ie.spin1038.android.models.Show;
import ie.dalmetix.ie.spin1038.android.models.Song;
import ie.dalmetix.ie.spin1038.android.models.Stream;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetSongs;
import ie.dalmetix.ie.spin1038.android.webservice.SyncSongRequests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

public class MetaDataPlayer implements Runnable {
    private Player player;
    private RemoteControl remoteControl;
    private boolean run = true;
    private Thread thread;
    /**
     * Wrapped as synchronized, so any iteration must hold its lock, as run and onSongPush do.
     */
    private SortedSet<Song> songs;
    private Context context;
    private SpinDatabase spinDatabase;
    /**
     * Wall-clock milliseconds before which updateLiveSongs makes no request; set from the server's
     * next poll time, 30 s after an error, or pushed later by onSongPush.
     */
    private AtomicLong futurePollTime = new AtomicLong();
    /**
     * update notifies this to wake the worker from waitPoll; blocked records that the worker is
     * waiting.
     */
    private Object blocker = new Object();
    /**
     * The worker waits on this while an artwork request is in flight; both response listeners
     * notify it.
     */
    private Object artworkBlocker = new Object();
    private boolean blocked;
    private Listener listener;
    private int maxImageWidth;
    private int maxImageHeight;
    private int playerState = PlayerStates.LOADING;
    /**
     * Set by update or stop so the next waitPoll returns without sleeping.
     */
    private boolean stateChanged;
    private RequestQueue requestQueue;
    private boolean isGettingSongs;
    /**
     * Last downloaded artwork, reused while the artwork URL stays the same; recycled by stop.
     */
    private Bitmap cachedBitmap;
    /**
     * Metadata of the last pass; a pass publishes only when its metadata differs, so null forces a
     * publish.
     */
    private MetaData cachedMetaData;
    private Handler handler;
    private Show currentShow;
    private Song currentSong;
    /**
     * Static, so every instance shares it; it guards stream between setStream and the worker.
     */
    private static final Object streamLock = new Object();
    private Stream stream;
    private final TimeInterface timeInterface;

    /**
     * Any earlier worker is interrupted, which ends its loop. Clearing cachedMetaData makes the
     * first pass always publish.
     */
    public void start() {
        run = true;
        remoteControl.create();
        remoteControl.postLoadingNotification();
        cachedMetaData = null;
        if (thread != null) {
            thread.interrupt();
        }
        thread = new Thread(this);
        thread.setName("Meta data worker");
        thread.start();
    }

    public void stop() {
        // Interrupting breaks the worker out of a poll or artwork wait, and clearing run ends its
        // loop.
        run = false;
        if (thread != null) {
            thread.interrupt();
        }
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
        }
        cachedBitmap = null;
        cachedMetaData = null;
        // Makes the first waitPoll after a later start return at once.
        stateChanged = true;
        remoteControl.destroy();
    }

    public void update() {
        // Comparing against the last seen state means repeated calls without a change wake
        // nothing.
        stateChanged = playerState != player.getState();
        playerState = player.getState();
        if (stateChanged) {
            // Only wakes the worker when it is inside waitPoll; otherwise stateChanged alone makes
            // the next waitPoll skip its sleep.
            synchronized (blocker) {
                if (blocked) {
                    blocker.notifyAll();
                    blocked = false;
                }
            }
        }
    }

    public MetaDataPlayer(Context context, Player player, RemoteControl remoteControl, TimeInterface timeInterface) {
        // onSongPush treats last() under this comparator as the newest song.
        songs = Collections.synchronizedSortedSet(new TreeSet<>(Song.SONG_TIME_COMPARE));
        this.player = player;
        this.remoteControl = remoteControl;
        this.timeInterface = timeInterface;
        this.spinDatabase = new SpinDatabase(context.getApplicationContext());

        this.handler = new Handler(Looper.getMainLooper());
        this.context = context.getApplicationContext();
        this.requestQueue = Crossbow.get(context).requestQueue;

        // The screen size caps the decoded size of artwork requests.
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        maxImageWidth = point.x;
        maxImageHeight = point.y;

    }

    @Override
    public void run() {
        // Background priority so this polling competes less with foreground threads.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        // Each worker runs until stop, or until a later start interrupts it.
        while (run && !Thread.currentThread().isInterrupted()) {
            MetaData metaData = new MetaData();
            metaData.playerState = player.getState();

            // While loading only the loading notification is posted, and no metadata is built.
            if (player.getState() == PlayerStates.LOADING) {
                remoteControl.postLoadingNotification();
                waitPoll();
                continue;
            }

            // Show data is the base; a live song and then a stream each overwrite what came
            // before, so a stream wins over both.
            final Show show = spinDatabase.getCurrentShow();
            if (show != null) {
                metaData.title = show.title;
                metaData.artworkUrl = show.imageMedium;

                // An empty dj gives a null artist rather than the bare word "with".
                if (!TextUtils.isEmpty(show.dj)) {
                    metaData.songArtist = "with " + show.dj;
                } else {
                    metaData.songArtist = null;
                }
            }

            final long playingTime = timeInterface.getPlayingTime();
            Song theLiveSong = null;
            // Windows are open at both ends, and if several contain the time the last in sort
            // order wins. Example: songs 10:00–10:03 and 10:03–10:06 both miss a playing time of
            // exactly 10:03.
            synchronized (songs) {
                for (final Song song : songs) {
                    if (playingTime > song.startTime && playingTime < song.getEndTime()) {
                        theLiveSong = song;
                    }
                }
            }
            if (theLiveSong != null) {
                metaData.artworkUrl = theLiveSong.albumArtwork;
                metaData.songArtist = theLiveSong.artist;
                metaData.title = theLiveSong.title;
            }

            // Podcasts take artwork from their own image field and other streams from the show
            // image; the title is the current part's.
            synchronized (streamLock) {
                if (isStream()) {
                    if (stream instanceof Podcast) {
                        metaData.artworkUrl = ((Podcast) stream).podcastImageMedium;
                    } else {
                        metaData.artworkUrl = stream.showMedium;
                    }
                    metaData.title = stream.getPartTitle();
                    metaData.songArtist = stream.showTitle;
                }
            }

            final Song finalSong = theLiveSong;
            // Publishes only when content or state changed since the last pass and stop has not
            // been called.
            if (!metaData.equals(cachedMetaData) && run) {
                // A separate copy receives the downloaded bitmap and goes to the remote control.
                final MetaData finalMetaData = new MetaData(metaData);

                //Only hit artwork if metadata has different artwork this time to last
                if (cachedMetaData != null && (finalMetaData.artworkUrl == null ||
                        finalMetaData.artworkUrl.equals(cachedMetaData.artworkUrl))) {
                    finalMetaData.bitmap = cachedBitmap;
                } else {

                    // Stores the bitmap as the cache for later passes, then wakes the worker under
                    // the same lock.
                    Response.Listener<Bitmap> bitmapListener = new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            synchronized (artworkBlocker) {
                                cachedBitmap = response;
                                finalMetaData.bitmap = response;
                                artworkBlocker.notifyAll();
                            }
                        }
                    };

                    // cachedBitmap is left as it was, so the broadcast below falls back to the
                    // previous artwork.
                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            finalMetaData.bitmap = null;
                            synchronized (artworkBlocker) {
                                artworkBlocker.notifyAll();
                            }
                        }
                    };
                    // Decodes at most screen-sized, in RGB_565.
                    ImageRequest imageRequest = new ImageRequest(finalMetaData.artworkUrl, bitmapListener, maxImageWidth, maxImageHeight, Bitmap.Config.RGB_565, errorListener);

                    // Blocks this worker until the success or error listener notifies
                    // artworkBlocker. The request is queued under the lock, so an answer that
                    // comes at once cannot notify before the wait. An interrupt from stop also
                    // ends the wait.
                    try {
                        synchronized (artworkBlocker) {
                            requestQueue.add(imageRequest);
                            artworkBlocker.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }
                // After a successful request this is the new image; when reused or after an error
                // it is the earlier one.
                metaData.bitmap = cachedBitmap;

                // Checked again because the artwork wait may have spanned a call to stop.
                if (run) {
                    String action = context.getString(R.string.action_broadcast_metadata);
                    Intent intent = new Intent(action);
                    intent.putExtra("metadata", metaData);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    remoteControl.setNewMetaData(finalMetaData);
                    // The Runnable reads stream when it runs on the main looper, not when it is
                    // posted. currentShow and currentSong change only when a listener is set.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                currentShow = show;
                                currentSong = finalSong;
                                listener.onNewMetaData(finalSong, show, stream);
                            }
                        }
                    });
                }
            }
            // Stored even when nothing was published, so the next pass compares against this one.
            cachedMetaData = metaData;
            waitPoll();
        }
    }

    /**
     * Sleeps up to one second unless update flagged a change since the last pass; either way it
     * clears the flag, so the next change is seen fresh.
     */
    private void waitPoll() {
        try {
            synchronized (blocker) {
                if (!stateChanged) {
                    blocked = true;
                    blocker.wait(1000);
                }
                stateChanged = false;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Kept, so the loop sees it and this worker ends.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Starts a request once the poll time has passed, or again while an earlier one has not
     * answered. Success replaces the whole set and takes the next poll time from the server; an
     * error moves the next poll to 30 s ahead.
     */
    public void updateLiveSongs() {
        if (System.currentTimeMillis() >= futurePollTime.get() || isGettingSongs) {
            isGettingSongs = true;

            final SyncSongRequests req = new SyncSongRequests(context, new SyncSongRequests.Listener() {
                @Override
                public void onResponse(long nextPoll, List<Song> newSongs) {
                    synchronized (songs) {
                        songs.clear();
                        songs.addAll(newSongs);
                    }
                    futurePollTime.set(nextPoll);
                    isGettingSongs = false;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    //Make sure broken internet connections don't flood requests
                    long pollTime = System.currentTimeMillis() + 30 * 1000;
                    futurePollTime.set(pollTime);
                    isGettingSongs = false;
                }
            });
            req.start();
        }
    }

    /**
     * Replaces the song set with the current stream's songs; stream must be non-null, and on error
     * the set stays as it was.
     */
    public void updateListenBackSongs() {
        RequestGetSongs request = new RequestGetSongs(stream.streamID, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, new Response.Listener<List<Song>>() {
            @Override
            public void onResponse(List<Song> newSongs) {
                synchronized (songs) {
                    songs.clear();
                    songs.addAll(newSongs);
                }
            }
        });
        requestQueue.add(request);
    }

    public List<Song> getSongs() {
        // Copying through the synchronized wrapper gives a list callers can iterate without
        // holding the set's lock.
        return new ArrayList<>(songs);
    }

    private boolean isStream() {
        return stream != null;
    }

    /**
     * Setting a stream also starts fetching its songs; null stops run from overriding show and
     * song data with stream data.
     */
    public void setStream(Stream stream) {
        synchronized (streamLock) {
            this.stream = stream;
            if (stream != null) {
                updateListenBackSongs();
            }
        }
    }

    public Show getCurrentShow() {
        return currentShow;
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    public MetaData getCachedMetaData() {
        return cachedMetaData;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onNewMetaData(Song song, Show show, Stream stream);
    }

    /**
     * Each push moves the next live poll 30 s later. A start push is dropped when a song with the
     * same title starts within 30 s of it. Otherwise the push closes an open last song and adds a
     * new open-ended one. Example: a push for title X at 100 000 against a stored X starting at
     * 120 000 is in range and dropped.
     */
    public void onSongPush(PushSongChange pushedSong) {
        long pollTime = futurePollTime.get() + (30 * 1000);
        futurePollTime.set(pollTime);

        if (!pushedSong.isEnd()) {
            synchronized (songs) {
                boolean inRange = false;
                long songsInRangeThreshold = 30 * 1000;
                long startThreshold = pushedSong.time - songsInRangeThreshold;
                long endThreshold = pushedSong.time + songsInRangeThreshold;

                for (Song song : songs) {
                    // The loop stops at the first match, so inRange is true only if some song
                    // matches.
                    inRange = (startThreshold <= song.startTime && endThreshold >= song.startTime) && song.title.equals(pushedSong.title);
                    if (inRange) {
                        break;
                    }
                }
                RWLog.d("Is in range = " + inRange);
                if (inRange) {
                    return;
                }

                // Only the last song in sort order is closed, and only if isUnbounded reports it
                // open.
                if (songs.size() > 0) {
                    Song unbound = songs.last();
                    if (unbound.isUnbounded()) {
                        unbound.endTime = pushedSong.time;
                    }
                }

                Song song = new Song();
                song.startTime = pushedSong.time;
                // The end of -1 is left for a later push to fill in.
                song.endTime = -1L;
                song.title = pushedSong.title;
                song.artist = pushedSong.artist;
                song.albumArtwork = pushedSong.albumArtwork;
                songs.add(song);
            }
        } else {
            // An end push closes the open last song and adds nothing.
            synchronized (songs) {
                if (songs.size() > 0) {
                    Song unbound = songs.last();
                    if (unbound.isUnbounded()) {
                        unbound.endTime = pushedSong.time;
                    }
                }
            }
        }
    }

    /**
     * Supplies the time run compares against song windows, in the same units as song start and end
     * times.
     */
    public interface TimeInterface {
        long getPlayingTime();
    }
}
