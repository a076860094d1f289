/*
 * Plays audio sources on a worker thread. MediaExtractor reads compressed samples, MediaCodec
 * decodes them, and a streaming AudioTrack plays the 16-bit PCM. Callers queue URLs in tracks and
 * call play, pause, stop or the seek methods. The worker in run shares the state, the stop flag,
 * the extractor and the position fields with those callers, and reports back through PlayerEvents
 * posted on a main-looper Handler. A paused worker sleeps in waitPlay until play wakes it. When a
 * source ends, teardown posts play for the next queued URL, or otherwise runs a pending stopAction
 * or reports the stop.
 */
package ie.dalmetix.ie.spin1038.android.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.volley.toolbox.ByteArrayPool;
import com.zendenia.internal.tools.RWLog;

import ie.dalmetix.ie.spin1038.android.helpers.Config;
import ie.dalmetix.ie.spin1038.android.helpers.GoogleAnalyticsHelper;
import ie.dalmetix.ie.spin1038.android.helpers.PodcastDownloader;
import ie.dalmetix.ie.spin1038.android.models.Stream;
import ie.dalmetix.ie.spin1038.android.models.StreamPart;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements Runnable so that play can hand this object to a new Thread whose body is the decode
 * loop in run.
 */
public class Player implements Runnable {

    /**
     * Checked at the top of each decode-loop pass. stop sets it, play clears it before starting a
     * worker, and teardown sets it again.
     */
    private boolean                 stop                    = false;

    /**
     * Read and written both by the calling thread and by the worker thread.
     */
    private PlayerStates            state                   = new PlayerStates();

    /**
     * Most listener calls are posted here so that they reach the main thread; onPlayerLoadStart,
     * onPlayerPause and the onPlayerStopped in stop run on the calling thread instead.
     */
    private Handler                 handler                 = new Handler(Looper.getMainLooper());

    /**
     * The worker fills these from track 0's format and teardown resets them; presentationTimeUs
     * and duration are in microseconds.
     */
    private String                  mime                    = null;
    private int                     sampleRate              = 0;
    private int                     channels                = 0;
    private int                     bitrate                 = 0;
    private long                    presentationTimeUs      = 0L;
    private long                    duration                = 0L;

    /**
     * While true, the decode loop posts no play or buffer updates.
     */
    private boolean                 isSeeking;

    private AudioTrack              audioTrack;

    private GoogleAnalyticsHelper   analytics;

    private PlayerEvents            events                  = null;

    /**
     * Output chunks are borrowed from this pool for each decoded buffer and returned after the
     * AudioTrack write.
     */
    private ByteArrayPool           byteArrayPool;
    private ByteArrayPool           sampleArrayPool;

    /**
     * Live URLs from Config. Error paths and plain stops reset the queue to the primary URL, and
     * the secondary URL is tried only when the primary fails to open.
     */
    private String                  primaryLiveStreamURL    = "";
    private String                  secondaryLiveStreamURL  = "";

    private MediaExtractor          extractor;

    /**
     * Queue of sources; the head is the one being played, and it is polled when its input ends.
     */
    private LinkedList<String>      tracks                  = new LinkedList<>();
    /**
     * Set at input end when another URL is still queued, so that teardown posts play for it.
     */
    private boolean                 loadNextSource;

    /**
     * Runs on the main thread after teardown in place of onPlayerStopped; it is cleared after one
     * use.
     */
    private Runnable                stopAction;

    /**
     * Buffered time ahead in microseconds. The decode loop and BufferUpdateThread write it, and
     * canSeekForward reads it.
     */
    private volatile long           cachedDuration;

    /**
     * Wall-clock milliseconds at which the decode loop started.
     */
    private long                    startTime;

    public Player(Context context, PlayerEvents iPlayerEvents) {
        analytics = GoogleAnalyticsHelper.get(context);
        primaryLiveStreamURL = Config.get(context).getPrimaryStreamURL();
        secondaryLiveStreamURL = Config.get(context).getSecondaryStreamURL();
        setEventsListener(iPlayerEvents);
        byteArrayPool = new ByteArrayPool(32 * 1024);
        sampleArrayPool = new ByteArrayPool(1024);
    }

    public void setEventsListener(PlayerEvents iPlayerEvents) {
        events = iPlayerEvents;
    }

    /**
     * True only when exactly one URL is queued and it equals one of the two live URLs; a podcast
     * with a single part is not live.
     */
    public boolean isLive() {
        return tracks.size() == 1 && (tracks.peek().equals(primaryLiveStreamURL) || tracks.peek().equals(secondaryLiveStreamURL));
    }

    /**
     * Converts microseconds to milliseconds, e.g. 2,500,000 µs gives 2500 ms.
     */
    public long getCurrentPosition() {
        return (presentationTimeUs / 1000);
    }

    public boolean isPlaying() {
        return state.isPlaying();
    }

    /**
     * Paused is stored as READY_TO_PLAY.
     */
    public boolean isPaused() {
        return state.isReadyToPlay();
    }

    public int getState() {
        return state.get();
    }

    /**
     * Replaces the whole queue with one URL; playback does not start until play is called.
     */
    public void setDataSource(String mUrl) {
        tracks.clear();
        tracks.add(mUrl);
    }

    /**
     * Returns 0 when the format gave no duration, e.g. for a live stream.
     */
    public long getDurationMS() {
        return duration != 0 ? (duration / 1000) : 0;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns null when the queue is empty.
     */
    public String getDataSource() {
        return tracks.peek();
    }

    /**
     * A running or paused player is stopped first, and the runnable then runs on the main thread
     * after the worker tears down; a stopped player starts at once.
     */
    public void playLive() {
        Runnable playRunnable = new Runnable() {
            @Override
            public void run() {
                setDataSource(primaryLiveStreamURL);
                play();
            }
        };

        if (state.get() != PlayerStates.STOPPED) {
            stopWithAction(playRunnable);
        } else {
            playRunnable.run();
        }
    }

    /**
     * A downloaded podcast first gets a local path set on every part. Then the parts from the
     * current index onward are queued, e.g. four parts with current index 1 queue parts 1, 2 and
     * 3.
     */
    public void playStream(final Stream stream, final Context context) {
        Runnable playRunnable = new Runnable() {

            @Override
            public void run() {
                PodcastDownloader podcastDownloader = new PodcastDownloader(context);
                boolean downloaded = podcastDownloader.isDownloaded(stream);
                if (downloaded) {
                    RWLog.v("Loading local podcast... " + stream.getPartTitle());
                    List<StreamPart> parts = stream.parts;
                    for (int i = 0; i < parts.size(); i++) {
                        RWLog.v("Its path.... " + i + " " +PodcastDownloader.getFilePath(stream, i));
                        stream.parts.get(i).setLocalUrl(PodcastDownloader.getFilePath(stream, i));
                   }
                }
                tracks.clear();
                for (int i = stream.getCurrentPartIndex(); i < stream.parts.size(); i++) {
                    tracks.add(stream.parts.get(i).getStreamUrl());
                }
                play();
            }
        };

        if (state.get() != PlayerStates.STOPPED) {
            stopWithAction(playRunnable);
        } else {
            playRunnable.run();
        }
    }

    /**
     * From STOPPED it starts a new worker; from READY_TO_PLAY it resumes. LOADING and PLAYING are
     * left unchanged. The second check cannot fire right after a start, because the state is then
     * LOADING.
     */
    public void play() {
        /*
         * Create the player thread and start it
         */
        if (state.get() == PlayerStates.STOPPED) {
            if (events != null) {
                events.onPlayerLoadStart();
            }
            stop = false;
            // LOADING until the thread has opened the source, so a second play or playLive in
            // the meantime goes through stop and does not start another thread.
            state.set(PlayerStates.LOADING);
            Thread t = new Thread(this);
            t.setName("Newstalk Player Thread");


            t.start();
        }

        /*
         * If Player is Paused, start it.
         */
        if (state.get() == PlayerStates.READY_TO_PLAY) {
            state.set(PlayerStates.PLAYING);
            syncNotify();

        }
    }

    /**
     * Synchronized because notify needs the monitor of this object, which is the same monitor
     * waitPlay waits on.
     */
    public synchronized void syncNotify() {
        notify();
    }

    /**
     * A running worker sees the flag on its next loop pass. A paused worker would stay blocked in
     * waitPlay, so it is resumed first and can then reach the check. A stopped player gets
     * onPlayerStopped directly.
     */
    public void stop() {
        /*
         * Stop the player by setting boolean stopFlag
         */
        stop = true;

        /*
         * if player is stopped this is a good opportunity to also call the stopped event
         */
        if (state.get() == PlayerStates.STOPPED) {
            if (events != null) {
                events.onPlayerStopped();
            }
        } else {
            /*
             * if player is paused, start it so it detects stopFlag = true and call stopped event
             */
            if (state.get() == PlayerStates.READY_TO_PLAY) {
                play();
            }
        }
    }

    public void stopWithAction(Runnable action) {
        this.stopAction = action;
        stop();
    }

    /**
     * Only changes the state; the worker parks in waitPlay at its next loop pass.
     */
    public void pause() {

        /*
         * Set player to pause
         */
        state.set(PlayerStates.READY_TO_PLAY);
        if (events != null) {
            events.onPlayerPause();
        }

    }

    /**
     * Steps back from the extractor's current sample time and clamps to zero. For example, at
     * 30,000,000 µs, seekBack(10000) seeks to 20,000,000 µs, the nearest sync sample.
     */
    public void seekBack(long milliSeconds) {
        if (extractor != null) {
            isSeeking = true;

            if (events != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        events.onBufferingStart();
                    }
                });
            }
            long newPosition = extractor.getSampleTime() - (milliSeconds * 1000);
            if (newPosition < 0) {
                newPosition = 0;
            }
            extractor.seekTo(newPosition, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

            isSeeking = false;
        }
    }

    /**
     * For non-live sources the target is clamped to the duration, e.g. 60 s plus 10,000 ms gives
     * 70,000,000 µs unless the duration is shorter.
     */
    public void seekForward(boolean toEndOfBuffer, long milliSeconds) {
        if (extractor != null) {
            isSeeking = true;
            if (!isLive()) {
                if (events != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            events.onBufferingStart();
                        }
                    });
                }

                long newPosition = extractor.getSampleTime() + (milliSeconds * 1000);
                if (newPosition > duration) {
                    newPosition = duration;
                }
                extractor.seekTo(newPosition, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                isSeeking = false;
            } else {
                // For live streams the step is capped at the buffered time minus 5 s and measured
                // from the last decoded sample time. For example, 20 s buffered and a 30,000 ms
                // request give min(30,000,000, 15,000,000), a step of 15,000,000 µs.
                if (toEndOfBuffer || canSeekForward(milliSeconds)) {
                    long secondsUs = Math.min((milliSeconds * 1000), extractor.getCachedDuration() - 5000000);
                    final long newPosition = presentationTimeUs + secondsUs;
                    extractor.seekTo( newPosition, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
                isSeeking = false;
            }
        }
    }

    /**
     * Keeps a 5 s margin. For example, 10,000 ms needs more than 15,000,000 µs buffered.
     */
    public boolean canSeekForward(long milliSeconds) {
        long seekTime = (5000 + milliSeconds) * 1000;
        return cachedDuration > seekTime;
    }

    /**
     * Returns at once unless paused. The while loop rechecks the state after each wake, so a
     * spurious wake or a second pause keeps the worker parked. Each wait gets a fresh
     * buffer-reporting thread, which is interrupted once play notifies.
     */
    public synchronized void waitPlay() {
        while (state.get() == PlayerStates.READY_TO_PLAY) {
            try {
                final BufferUpdateThread bufferUpdateThread = new BufferUpdateThread();
                bufferUpdateThread.setUpdateBuffer(true);
                bufferUpdateThread.start();
                wait();
                bufferUpdateThread.interrupt();
                bufferUpdateThread.setUpdateBuffer(false);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Worker body. It opens the source (falling back to the secondary live URL), reads the format,
     * builds the codec and the AudioTrack, loops until output end or stop, then tears down and
     * decides what runs next.
     */
    public void run() {
        android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_AUDIO);

        extractor = new MediaExtractor();
        try {
            // Throwing here sends an empty queue down the same error path as a URL that fails to
            // open.
            if (tracks.isEmpty()) {
                throw new RuntimeException("No tracks in queue");
            }
            extractor.setDataSource(this.tracks.peek());
        } catch (Exception e) {
            // attempt secondary stream if primary fails
            e.printStackTrace();
            logE("Exception: " + e.getMessage());
            // The fallback applies only when the failing URL is the primary live one; any other
            // source is reported as an error.
            if (!TextUtils.equals(tracks.peek(), primaryLiveStreamURL)) {
                extractor.release();
                extractor = null;
                // Each failed start sets STOPPED, resets the queue to the primary live URL and
                // posts onPlayerError, leaving the player ready for a fresh play.
                state.set(PlayerStates.STOPPED);
                tracks.clear();
                tracks.add(primaryLiveStreamURL);
                if (events != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            events.onPlayerError();
                        }
                    });
                }
                return;
            } else {
                logE("Failed to load primary stream (" + primaryLiveStreamURL + ")... attempting secondary stream (" + secondaryLiveStreamURL + ")");
                try {
                    if (analytics != null) {
                        analytics.tagEvent("Automatic", "Player error", "Failed to load primary stream (" + primaryLiveStreamURL + ")... attempting secondary stream (" + secondaryLiveStreamURL + ")");
                    }
                    tracks.clear();
                    tracks.add(secondaryLiveStreamURL);
                    extractor.release();
                    extractor = new MediaExtractor();
                    extractor.setDataSource(tracks.peek());
                } catch (Exception e1) {
                    e1.printStackTrace();
                    logE("Failed to load secondary stream (" + secondaryLiveStreamURL + ")... resetting player");
                    if (analytics != null) {
                        analytics.tagEvent("Automatic", "Player error", "Failed to load secondary stream (" + secondaryLiveStreamURL + ")... resetting player");
                    }
                    extractor.release();
                    extractor = null;
                    state.set(PlayerStates.STOPPED);
                    tracks.clear();
                    tracks.add(primaryLiveStreamURL);
                    if (events != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                events.onPlayerError();
                            }
                        });
                    }
                    return;
                }
            }
        }

        MediaFormat format = null;
        try {
            // getLong and getInteger throw on a missing key, and the remaining fields are then
            // skipped. For example, a live stream with no duration key leaves duration and bitrate
            // at the 0 set by the last teardown.
            format = extractor.getTrackFormat(0);

            mime = format.getString(MediaFormat.KEY_MIME);
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            duration = format.getLong(MediaFormat.KEY_DURATION);
            bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        log("Media info: mime:" + mime + " sampleRate:" + sampleRate + " channels:" + channels + " bitrate:" + bitrate + " duration:" + duration);

        // Rejects input whose format could not be read at all, or whose first track is not audio.
        if (format == null || !mime.startsWith("audio/")) {
            extractor.release();
            extractor = null;
            state.set(PlayerStates.STOPPED);
            tracks.clear();
            tracks.add(primaryLiveStreamURL);
            if (events != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        events.onPlayerError();
                    }
                });
            }
            return;
        }

        MediaCodec codec = null;
        try {
            codec = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
            stop();
            logE("Player Error Cant create Decoder");
            e.printStackTrace();
        }

        if (codec == null) {
            extractor.release();
            extractor = null;
            state.set(PlayerStates.STOPPED);
            tracks.clear();
            tracks.add(primaryLiveStreamURL);
            if (events != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        events.onPlayerError();
                    }
                });
            }
            return;
        }

        try {
            // A configure failure releases the codec and the extractor but leaves the queue as it
            // is.
            codec.configure(format, null /* surface */, null /* crypto */, 0 /* flags */);
        } catch (IllegalStateException e) {
            logE("Player codec.configure error - " + e);
            codec.release();
            extractor.release();
            extractor = null;
            state.set(PlayerStates.STOPPED);
            if (events != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        events.onPlayerError();
                    }
                });
            }
            return;
        }
        codec.start();
        // Indexes returned by the dequeue calls select entries in these arrays.
        ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

        // configure AudioTrack
        int ch = AudioFormat.CHANNEL_OUT_STEREO;
        // A channel count of 1 selects mono; any other count, including an unread 0, selects
        // stereo.
        if (channels == 1) {
            ch = AudioFormat.CHANNEL_OUT_MONO;
        }
        int minSize = AudioTrack.getMinBufferSize(sampleRate, ch, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, ch, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
        audioTrack.play();

        // The track must be selected before readSampleData returns samples from it.
        extractor.selectTrack(0);
        // start decode loop
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        // A 500 µs timeout keeps each dequeue short, so the loop keeps rechecking stop and pause.
        final long kTimeOutUs = 500;
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;

        // PLAYING must be set before the loop, or waitPlay would not let it pass.
        state.set(PlayerStates.PLAYING);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (events != null) {
                    events.onPlayerLoadEnd();
                    events.onPlayUpdate(presentationTimeUs / 1000, getDurationMS());
                }
            }
        });

        startTime = System.currentTimeMillis();

        // Ends on the decoder's end-of-stream flag or on stop; a failing output release also
        // breaks out.
        while (!sawOutputEOS && !stop) {
            waitPlay();

            // read a buffer before feeding it to the decoder.
            if (!sawInputEOS) {
                int inputBufIndex = codec.dequeueInputBuffer(kTimeOutUs);
                if (inputBufIndex >= 0) {
                    ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                    int sampleSize = extractor.readSampleData(dstBuf, 0);
                    // A negative size means this source has no more samples. The finished URL is
                    // polled, a next source is flagged if one remains, and an empty buffer
                    // carrying the end-of-stream flag is queued.
                    if (sampleSize < 0) {
                        logV("saw input EOS. Checking for next url");

                        tracks.poll();
                        logV("Next url = " + tracks.peek());
                        if (!TextUtils.isEmpty(tracks.peek())) {
                            loadNextSource = true;
                        }

                        sawInputEOS = true;
                        sampleSize = 0;
                    } else {
                        // Records the position and the buffered time, then posts updates only
                        // while playing, not seeking and not stopping.
                        presentationTimeUs = extractor.getSampleTime();
                        final long cachedDuration = extractor.getCachedDuration();
                        this.cachedDuration = cachedDuration;

                        if (events != null && !isSeeking && state.get() == PlayerStates.PLAYING && !stop) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    events.onPlayUpdate(presentationTimeUs / 1000, duration / 1000);
                                    events.onBufferUpdate(cachedDuration / 1000);
                                }
                            });
                        }
                    }

                    codec.queueInputBuffer(inputBufIndex, 0 /* offset */, sampleSize, presentationTimeUs, sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    // Advancing stops after input end so that the extractor is not moved past the
                    // last sample.
                    if (!sawInputEOS) {
                        extractor.advance();
                    }
                } else {
                    logV("inputBufIndex " + inputBufIndex);
                }
            } // !sawInputEOS

            // decode to PCM and push it to the AudioTrack player
            int outputBufIndex = codec.dequeueOutputBuffer(info, kTimeOutUs);

            if (outputBufIndex >= 0) {
                ByteBuffer buf = codecOutputBuffers[outputBufIndex];

                // The chunk is taken from the pool by info.size and returned after the write.
                final byte[] chunk = byteArrayPool.getBuf(info.size);

                buf.get(chunk); // Read the buffer all at once
                buf.clear(); // ** MUST DO!!! OTHERWISE THE NEXT TIME YOU GET THIS SAME BUFFER BAD THINGS WILL HAPPEN

                // If the AudioTrack is not initialized, the chunk is dropped and decoding
                // continues.
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack.write(chunk, 0 /* offsetInBytes */, chunk.length /*sizeInBytes*/);
                }
                try {
                    codec.releaseOutputBuffer(outputBufIndex, false /* render */);
                } catch (IllegalStateException e) {
                    logE("Player codec.configure error - " + e);
                    // Ends the loop, so the teardown below releases everything and stops.
                    break;
                }
                byteArrayPool.returnBuf(chunk);
                // The end-of-stream flag arrives with the last output buffer, so that chunk has
                // already been written.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    log("saw output EOS.");
                    sawOutputEOS = true;
                }
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The old array no longer matches the indexes returned, so it has to be fetched
                // again.
                codecOutputBuffers = codec.getOutputBuffers();
                log("output buffers have changed");
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Rebuilds the AudioTrack for the decoder's real output. For example, a 22050 Hz
                // mono input that decodes to 44100 Hz stereo gets a 44100 Hz stereo track. The
                // local sampleRate shadows the field, so the field keeps its first value.
                MediaFormat oformat = codec.getOutputFormat();
                logV("output format has changed to " + oformat);

                int sampleRate = oformat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int newCh = AudioFormat.CHANNEL_OUT_STEREO;
                if (oformat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1) {
                    newCh = AudioFormat.CHANNEL_OUT_MONO;
                }
                int newMinSize = AudioTrack.getMinBufferSize(sampleRate, newCh, AudioFormat.ENCODING_PCM_16BIT);
                logV("newMinSize: " + newMinSize);
                if (audioTrack != null) {
                    try {
                        audioTrack.flush();
                        audioTrack.release();
                    } catch (Exception e) {
                        stop();
                    } finally {
                        audioTrack = null;
                    }
                }
                try {
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, newCh, AudioFormat.ENCODING_PCM_16BIT, newMinSize, AudioTrack.MODE_STREAM);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If building the track fails, it is retried with a fixed buffer size instead
                    // of the computed minimum.
                    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, newCh, AudioFormat.ENCODING_PCM_16BIT, 8466, AudioTrack.MODE_STREAM);
                }
                audioTrack.play();
            }

        } // while

        // Teardown runs on every normal exit from the loop: after output end, after stop, and
        // after a failed output release.
        logV("stopping... Load next source: " + loadNextSource);
        // Teardown order: codec and extractor, then AudioTrack, then fields, then STOPPED. Any
        // posted play() sees STOPPED and can start a new thread.
        try {
            codec.stop();
        } catch (IllegalStateException e) {
            // A codec in its error state cannot stop; release below still frees it.
        }
        codec.release();
        extractor.release();
        extractor = null;
        try {
            if (audioTrack != null) {
                audioTrack.flush();
                audioTrack.release();
            }
        } catch (IllegalStateException e) {
            // catch crash
        }
        audioTrack = null;

        // These resets make the getters report zero until the next source opens.
        mime = null;
        sampleRate = 0;
        channels = 0;
        bitrate = 0;
        presentationTimeUs = 0;
        duration = 0;
        state.set(PlayerStates.STOPPED);
        // The flag stays set until the next play clears it.
        stop = true;

        // The queue head is now the next URL, so the posted play sees STOPPED and opens it on a
        // new worker.
        if (loadNextSource) {
            loadNextSource = false;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    play();
                }
            });

        } else if (events != null) {
            // Without a next source, a pending stopAction runs; otherwise the queue returns to the
            // primary live URL and onPlayerStopped fires. Nothing is posted when no listener is
            // set.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (stopAction != null) {
                        stopAction.run();
                        stopAction = null;
                    } else {
                        tracks.clear();
                        tracks.add(primaryLiveStreamURL);
                        events.onPlayerStopped();
                    }
                }
            });
        }
    }

    /**
     * All three log helpers pass the text to RWLog.buildStackTraceMessage without any level
     * distinction.
     */
    private static void log(String string) {
        RWLog.buildStackTraceMessage(string);
    }

    private static void logV(String string) {
        RWLog.buildStackTraceMessage(string);
    }

    private static void logE(String string) {
        RWLog.buildStackTraceMessage(string);
    }

    /**
     * Runs only while the worker is paused. It polls the extractor every 100 ms so that
     * cachedDuration and the listener's buffer display stay current without decoding.
     */
    private class BufferUpdateThread extends Thread {

        private boolean updateBuffer;

        private BufferUpdateThread() {
            setName("BufferUpdate Thread");
        }

        @Override
        public void run() {
            // Thread.run with no Runnable attached does nothing, so this call has no effect.
            super.run();
            android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Ends when the flag is cleared or the thread is interrupted; an interrupt during
            // sleep returns at once.
            while (updateBuffer && !isInterrupted()) {
                if (events != null && extractor != null) {
                    // Integer division truncates, e.g. 1,234,567 µs gives 1234 ms, and 1,234,000
                    // µs is stored back.
                    final long cachedMilliSeconds = extractor.getCachedDuration() / 1000;
                    // cachedDuration is kept in microseconds
                    Player.this.cachedDuration = cachedMilliSeconds * 1000;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            events.onBufferUpdate(cachedMilliSeconds);
                        }
                    });
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    RWLog.buildStackTraceMessage("BufferUpdate Interrupt (Expected)");
                    return;
                }
            }
        }

        public void setUpdateBuffer(boolean flag) {
            updateBuffer = flag;
        }
    }

}
