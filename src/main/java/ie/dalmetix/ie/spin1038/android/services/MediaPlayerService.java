package ie.dalmetix.ie.spin1038.android.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.zendenia.internal.tools.RWLog;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.helpers.ApiSessionManager;
import ie.dalmetix.ie.spin1038.android.helpers.BroadcastHelper;
import ie.dalmetix.ie.spin1038.android.helpers.Config;
import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;
import ie.dalmetix.ie.spin1038.android.helpers.GoogleAnalyticsHelper;
import ie.dalmetix.ie.spin1038.android.helpers.ReminderManager;
import ie.dalmetix.ie.spin1038.android.helpers.SettingsHelper;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Bulletin;
import ie.dalmetix.ie.spin1038.android.models.PushSongChange;
import ie.dalmetix.ie.spin1038.android.models.Schedule;
import ie.dalmetix.ie.spin1038.android.models.Show;
import ie.dalmetix.ie.spin1038.android.models.Song;
import ie.dalmetix.ie.spin1038.android.models.StoredProgress;
import ie.dalmetix.ie.spin1038.android.models.Stream;
import ie.dalmetix.ie.spin1038.android.models.StreamPart;
import ie.dalmetix.ie.spin1038.android.player.MetaData;
import ie.dalmetix.ie.spin1038.android.player.MetaDataPlayer;
import ie.dalmetix.ie.spin1038.android.player.Player;
import ie.dalmetix.ie.spin1038.android.player.PlayerEvents;
import ie.dalmetix.ie.spin1038.android.player.RemoteControl;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

public class MediaPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, PlayerEvents {

    /**
     * Values are not in declaration order: PLAYING is 2 and BUFFERING is 6. Compare by constant,
     * not by number.
     */
    public static final int STATE_INITIALISED = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_STOPPED = 4;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_ERROR = 5;
    public static final int STATE_BUFFERING = 6;

    /**
     *  Callback to get notified when new metadata has been updated, by pushed event, by polling etc
     */
    public interface MetaDataListener {
        public void onNewMetaData(Song song, Show show, Stream stream);
    }

    /**
     *  The class for binding to this service, hands us over a reference to the service our binder is bound to
     */
    public class MediaPlayerBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    private final Binder binder = new MediaPlayerBinder();

    /**
     * HashSet: adding the same listener twice keeps one entry. Notification order is unspecified.
     */
    private Set<PlayerEvents> playerEventsSet = new HashSet<PlayerEvents>();

    // state variables
    private int state = STATE_STOPPED;
    private long position;
    private Stream currentStream;   // currently playing streams
    private boolean seeking;        // true if seeking back or forward
    private volatile long lastUpdateTime;
    private volatile long lastPollTime;      // last time we stored the progress
    private volatile long lastSongQuery;
    private String autoSetReminderShowID;   // if set we will automatically set a reminder for the show after ten minutes of playing.
    private long autoSetReminderTime;       // timestamp for automatically setting reminder

    // offset in ms to seek to once the stream has loaded
    private long startOffsetPosition;

    // components
    private Player player;
    private SpinDatabase database;
    private MetaDataPlayer metaDataPlayer;
    private RemoteControl remoteControl;
    private ApiSessionManager apiSessionManager;
    private SettingsHelper settingsHelper;
    private MetaDataListener metaDataListener;

    // locks and audio focus
    private AudioManager audioManager;
    private WakeLock wakeLock;
    private WifiLock wifiLock;
    private int originalVolume;
    private boolean transientLoss;

    // represents the cross-platform stream-time, this can be used to represent
    // the time since the stream started, relative to other clients
    private long playerTime;

    /**
     * Accept incoming pause/play requests from the notification player or headset etc
     */
    private BroadcastReceiver mediaButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if(action.equals(context.getString(R.string.action_broadcast_media_pause))) {
                pause();
            } else if(action.equals(context.getString(R.string.action_broadcast_media_stop))) {
            	// Clearing the stream before stopping means that if onPlayerStopped follows, it
            	// goes straight to STATE_STOPPED. It does not store the -1 finished flag against
            	// the listen back.
            	currentStream = null;
                stopPlayer();
            } else if(action.equals(context.getString(R.string.action_broadcast_media_play))) {
                resume();
            } else if(action.equals(context.getString(R.string.action_broadcast_media_seekfoward))) {
                seekForward();
            } else if(action.equals(context.getString(R.string.action_broadcast_media_seekback))) {
                seekBack();
            } else if(action.equals(context.getString(R.string.action_broadcast_media_play_pause))) {
            	// Toggle: pause if playing, resume if paused, otherwise start the live stream from
            	// any other state.
            	if (isPlaying()) {
            		pause();
            	} else if (isPaused()) {
            		resume();
            	} else {
            		playLive();
            	}
            }
        }
    };

    /**
     *  Accept incoming broadcast requests for stream changes arriving from the api manager
     */
    private BroadcastReceiver songChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pushed song changes are only applied while live. Listen back metadata comes from the
            // stream itself.
            if (isLive()) {
            	PushSongChange songChange = intent.getParcelableExtra("songChange");
		        metaDataPlayer.onSongPush(songChange);
		        lastSongQuery = System.currentTimeMillis();

		        updatePlayerTime();
            }
        }
    };

	/**
	 *  Handle receiving messages about headphones being unplugged from the device
	 */
	private BroadcastReceiver onHeadphonesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_HEADSET_PLUG "state" is 0 when unplugged. Only that case pauses, and only if
			// playing. Plugging in never starts playback.
			switch (intent.getIntExtra("state", -1)) {
				case 0:
					if (isPlaying()) {
						pause();
					}
					break;
			}

		}
	};

    public MediaPlayerService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();

        apiSessionManager = ApiSessionManager.from(this);
        settingsHelper = SettingsHelper.getInstance(this);

        // grab the audio manager system-wide
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        remoteControl = RemoteControl.newInstance(this, audioManager);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);

        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "txaudiowifi");
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "txaudiowake");

		// register broadcasts
        BroadcastHelper.registerMediaPlayerReceiver(this, mediaButtonReceiver);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

		registerReceiver(onHeadphonesReceiver, intentFilter);

        database = new SpinDatabase(this);

        // the player handles connecting to the streams for playback
        player = new Player(this, this);
        player.setDataSource(Config.get(this).getPrimaryStreamURL());

        // the meta data player polls for changes to song, and matches up songs to shows, etc
        metaDataPlayer = new MetaDataPlayer(this, player, remoteControl, new MetaDataPlayer.TimeInterface() {
            @Override
            public long getPlayingTime() {
                // The metadata player reads the shared player time set by updatePlayerTime, to
                // match songs to the playing position.
                return playerTime;
            }
        });

        metaDataPlayer.setListener(metaDataLoopListener);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // tell the OS not to recreate the service if it gets killed
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // return our binder for writing with
        return binder;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();

        // unregister brqdcasts
        unregisterReceiver(onHeadphonesReceiver);
        BroadcastHelper.unregisterLocalReceiver(this, songChangeReceiver);

        // clean up
        player.stop();
        metaDataPlayer.stop();

		// removed from the foreground
		stopForeground(true);
		NotificationManagerCompat.from(this).cancel(R.id.notification_play_id);

		// unregister our media button receiver
        BroadcastHelper.unregisterMediaPlayerReceiver(this, mediaButtonReceiver);
	}

    @Override
    public void onAudioFocusChange(int flag) {
        switch(flag) {
            // the audio manager may ask you to duck volume instead of stopping or pausing
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                // A second duck before focus returns overwrites this with the already reduced
                // volume.
                originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Ducks to 60% of the current volume, truncated. For example, volume 10 becomes 6,
                // and volume 1 becomes 0.
                int reduce = (int) (0.6 * originalVolume);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, reduce, 0);
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // lost audio focus transiently, i.e. for a phone call, etc, expected to get it back
                if (player.isPlaying()) {
                    player.pause();
                    transientLoss = true;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS: {
                // permanently lost audio focus, we stop and release resources
                stopPlayer();
                audioManager.abandonAudioFocus(this);
                break;
            }

            case AudioManager.AUDIOFOCUS_GAIN:
                // restore full volume if ducking
                if (originalVolume != 0)
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);

                originalVolume = 0;
                // Only playback paused by a transient loss resumes. A user pause stays paused when
                // focus returns.
                if (transientLoss && player.isPaused())
                    player.play();

                transientLoss = false;
                break;
        }
    }

    /**
     *  Add a callback for the player events
     * @param playerEvents
     */
    public void addPlayerEventsListener(PlayerEvents playerEvents) {
        playerEventsSet.add(playerEvents);
    }

    /**
     *  Removes the callback for the player events
     * @param playerEvents
     */
    public void removePlayerEventsListener(PlayerEvents playerEvents) {
        playerEventsSet.remove(playerEvents);
    }

    public void unsetMetaDataListener() {

        metaDataListener = null;
    }

    /**
     *  Set the listener for when the meta data changes, this can be any song change metadata
     *  push, or whenever we poll changes in metadata
     * @param metaDataListener
     */
    public void setMetaDataListener(MetaDataListener metaDataListener) {

        this.metaDataListener = metaDataListener;
    }

    /**
     *  Fully stop and destroy any remote control remnants so that it isn't displayed
     */
    public void stopRemoteControl() {

        remoteControl.destroy();
    }

    /**
    * Play the live stream
    */
    public void playLive() {
        // Play requests are ignored while a load is already under way: initialised, loading or
        // buffering. A second tap during loading does nothing.
        if (state != STATE_INITIALISED &&
                state != STATE_LOADING &&
                state != STATE_BUFFERING) {
            // if we're only paused, and for the live stream then just tell the player to resume
            if (isPaused() && isLive()) {
                GoogleAnalyticsHelper.get(this.getApplicationContext()).tagEvent("User action", "Live stream resumed");
                GoogleAnalyticsHelper.get(this.getApplicationContext()).setLiveStartTime(new Date());

                resume();

                // nothing more to do, were all set up
                return;
            }

            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            // If focus is refused, nothing is played and the state is unchanged.
            if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                // Check to see if we're playing the back stream and just turned on the live,
                // if so, fire the event to end
                if (!isLive() && isPlaying()) {
                    // The user started a backstream and then turned live on, so they were
                    // listening to a Back Stream but now listening to live
                    GoogleAnalyticsHelper.get(this.getApplicationContext()).tagEvent("User action", "Back stream stopped");
                    GoogleAnalyticsHelper.get(this.getApplicationContext()).backStreamEndTime(new Date());
                }

                GoogleAnalyticsHelper.get(this.getApplicationContext()).tagEvent("User action", "Live stream started");
                GoogleAnalyticsHelper.get(this.getApplicationContext()).setLiveStartTime(new Date());

                player.playLive();
                state = STATE_INITIALISED;

                // The settings persistance may have been displaying a backstream
                // and we’re turning on the live stream.
                // This will change the Metadata display.
                // TODO: Check if there is a better place to handle this
                metaDataPlayer.setStream(null);
                metaDataPlayer.updateLiveSongs();

                // API
                apiSessionManager.startSession();
                // The song change receiver is registered only for live. onPlayerStopped
                // unregisters it.
                BroadcastHelper.registerSongChangedReceiver(this, songChangeReceiver);
            }
        }
    }


    /**
    * To be called to start playing a stream, stream can be an advert, podcast or bulletin
    */
    public void playStream(Stream stream) {
        // Same guard as playLive: nothing starts while the state is initialised, loading or
        // buffering.
        if (state != STATE_INITIALISED &&
                state != STATE_LOADING &&
                state != STATE_BUFFERING) {
            // request audio focus
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                // Check to see if we were playing the live stream and just turned off the live state,
                // if so, fire the event to end live
                if (isLive() && isPlaying()) {

                    GoogleAnalyticsHelper.get(this.getApplicationContext()).tagEvent("User action", "Live stream stopped");
                    GoogleAnalyticsHelper.get(this.getApplicationContext()).liveEndTime(new Date());
                }

                GoogleAnalyticsHelper.get(this.getApplicationContext()).tagEvent("User action", "Back stream started");
                GoogleAnalyticsHelper.get(this.getApplicationContext()).setBackStreamStartTime(new Date());

                state = STATE_INITIALISED;
                currentStream = stream;
                metaDataPlayer.setStream(currentStream);

                // stream can be either a bulletin, advert, or podcast, if a podcast then check if the
                // user set an attribute for that an offset to start at
                startOffsetPosition = currentStream.progressMS;

                // override for bulletins, always start from 0
                if (currentStream instanceof Bulletin) startOffsetPosition = 0;

                player.playStream(currentStream, this);
            }
        }
    }

    /**
     *  Start loading
     */
    @Override
    public void onPlayerLoadStart() {
        state = STATE_LOADING;

        if (isLive()) {
            RWLog.e("Loading live stream: " + getCurrentDataSource());
            // Live has no Stream object. getCurrentStream() is null while live.
            currentStream = null;
        } else {
            RWLog.e("Loading listen back: " + getCurrentDataSource());
        }

        for (PlayerEvents playerEvents : playerEventsSet) playerEvents.onPlayerLoadStart();

        // Partial wake lock keeps the CPU running with the screen off. It is released in
        // onPlayerStopped and onPlayerError.
        wakeLock.acquire();

        // acquire wifi lock if available
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // The wifi lock is taken only when wifi is connected at load time. Release checks isHeld
        // so the mobile-data case is handled.
        if (wifi.isConnected()) wifiLock.acquire();

        // Goes foreground while loading so the service is less likely to be killed. stopForeground
        // in stop/error/destroy undoes it.
        postNotification();

        // start meta data player
        metaDataPlayer.start();
        metaDataPlayer.update();

    }

    /**
     *  Done loading
     */
    @Override
    public void onPlayerLoadEnd() {

        if (!isLive()) {
            // get the correct part id to store the progress against
            for (StreamPart part : currentStream.parts) {
                // There is no break, so if several parts share this URL the last one becomes
                // currentPartID.
                if (part.getStreamUrl().equals(getCurrentDataSource())) {
                    currentStream.currentPartID = part.partID;
                }
            }
        }

        for (PlayerEvents playerEvents : playerEventsSet) playerEvents.onPlayerLoadEnd();

        // seek to position if we have an offset
        if (startOffsetPosition > 0) {
            seekForward(startOffsetPosition);
            startOffsetPosition = 0;
        }

        // Update the most recently listened to advert/bullet every time we attempt to play it
        if (getCurrentStream() != null) {
            settingsHelper.setPlayingPodcast(getCurrentStream());
            settingsHelper.setPodcastTime();
        }

    }

    /**
     *  Player paused, we pause things
     */
    @Override
    public void onPlayerPause() {
        state = STATE_PAUSED;
        metaDataPlayer.update();

        for (PlayerEvents playerEvents : playerEventsSet) playerEvents.onPlayerPause();

        // Saves progress on every pause so a listen back resumes at the same spot.
        if (!isLive()) {
            // store current progress
            new TaskStoreProgress().execute(player.getCurrentPosition());

            GoogleAnalyticsHelper.get(this.getApplicationContext()).tagEvent("User action", "Back stream paused");
            GoogleAnalyticsHelper.get(this.getApplicationContext()).backStreamEndTime(new Date());
        } else {
            GoogleAnalyticsHelper.get(this.getApplicationContext()).tagEvent("User action", "Live stream paused");
            GoogleAnalyticsHelper.get(this.getApplicationContext()).liveEndTime(new Date());
        }

        // Update the most recently listened to advert/bullet every time we attempt to play it
        if (getCurrentStream() != null) {
            settingsHelper.setPlayingPodcast(getCurrentStream());
            settingsHelper.setPodcastTime();
        }
    }

    /**
     *  Updating the current play time back to the player, poll for changes in metadata
     * @param currentMS
     * @param totalMS
     */
    @Override
    public void onPlayUpdate(long currentMS, long totalMS) {

        state = STATE_PLAYING;
        position = currentMS;

        // skip updates while a seek is in progress
        if (!seeking) {

            updatePlayerTime();

            if (autoSetReminderShowID != null) {
                long now = System.currentTimeMillis();

                // Fires once ten minutes (600000 ms) have passed since setAutoSetReminderShowID.
                // Math.abs also lets a clock set backwards by more than ten minutes trigger it.
                if (Math.abs(autoSetReminderTime - now) > 10 * 60000) {
                    GoogleAnalyticsHelper.get(this.getApplicationContext()).tagEvent("Automatic", "Reminder auto set");
                    new TaskAutoSetReminder(autoSetReminderShowID).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Cleared so the reminder is set only once per request.
                    autoSetReminderShowID = null;
                }
            }

            // backpressure, storing the progress is expensive
            if (System.currentTimeMillis() - lastPollTime > 3 * 1000) {

                lastPollTime = System.currentTimeMillis();

                /// store current progress for podcasts
                if (!isLive()) {
                    new TaskStoreProgress().execute(currentMS);
                }
            }

            // Listeners get position updates at most once a second. TaskSeek resets lastUpdateTime
            // to 0 so the first update after a seek goes out at once.
            if (System.currentTimeMillis() - lastUpdateTime > 1000) {
                // A copy is iterated so a listener can add or remove itself during the callback
                // without breaking the loop.
                Set<PlayerEvents> listeners = new HashSet<PlayerEvents>(playerEventsSet);

                for (PlayerEvents playerEvents : listeners) playerEvents.onPlayUpdate(currentMS, totalMS);

                lastUpdateTime = System.currentTimeMillis();
            }

            // Live song lists are reloaded every 30 s. A pushed song change also resets
            // lastSongQuery, which delays the next reload. The timer is reset even when not live.
            if (System.currentTimeMillis() - lastSongQuery > 30000) {
                if (isLive()) {
                    metaDataPlayer.updateLiveSongs();

                    RWLog.i("Reloading songs");
                }

                lastSongQuery = System.currentTimeMillis();
            }

            metaDataPlayer.update();
        }
    }

    /**
     *  Push updates for buffer time back to the player
     * @param milliSecondsBuffered
     */
    @Override
    public void onBufferUpdate(long milliSecondsBuffered) {
        for (PlayerEvents playerEvents : playerEventsSet) playerEvents.onBufferUpdate(milliSecondsBuffered);
    }

    /**
     *  Playback stopped, release resources and notify the listeners
     */
    @Override
    public void onPlayerStopped() {
        // Check to see if we were playing the live stream and just turned off the live state,
        // if so, fire the event to end live
        if (isLive()) {
            GoogleAnalyticsHelper.get(this.getApplicationContext()).tagEvent("User action", "Live stream stopped");
            GoogleAnalyticsHelper.get(this.getApplicationContext()).liveEndTime(new Date());
        } else {
            GoogleAnalyticsHelper.get(this.getApplicationContext()).tagEvent("User action", "Back stream stopped");
            GoogleAnalyticsHelper.get(this.getApplicationContext()).backStreamEndTime(new Date());
        }
        // Any pending auto reminder is dropped when playback stops, before ten minutes have
        // passed.
        autoSetReminderShowID = null;
        autoSetReminderTime = 0;

        // stop the meta data player
        metaDataPlayer.stop();
        metaDataPlayer.update();

        // End the API session now that playing has stopped.
        apiSessionManager.endSession();
        BroadcastHelper.unregisterLocalReceiver(MediaPlayerService.this, songChangeReceiver);

        // Update which stream was most recently played every time we stop it.
        if (getCurrentStream() != null) {
            settingsHelper.setPlayingPodcast(getCurrentStream());
            settingsHelper.setPodcastTime();
        }

		stopForeground(true);

		// release wake and wifi locks if held
		if (wakeLock.isHeld()) wakeLock.release();
		if (wifiLock.isHeld()) wifiLock.release();

        // For a listen back, the stopped state and listener callbacks are deferred.
        // TaskStoreProgress writes the -1 "finished" marker first, then in onPostExecute sets
        // STATE_STOPPED and notifies listeners. For live, listeners are told at once.
        if (currentStream != null) {
            // we got paused at the end of a listen back, this means we may not be currently listening to it
            // so update the last part as "finished"
            RWLog.v("onPlayerStopped: store finished flag on listenBack part");
            new TaskStoreProgress().execute(-1l);
        } else {
            state = STATE_STOPPED;

            for (PlayerEvents playerEvents : playerEventsSet) playerEvents.onPlayerStopped();
        }
    }

    /**
     *  Handle any errors
     */
    @Override
    public void onPlayerError() {
        state = STATE_ERROR;
        // Dropping the stream means a later stop will not write a finished marker for it.
        currentStream = null;

        for (PlayerEvents playerEvents : playerEventsSet) playerEvents.onPlayerError();

		// release wake locks
		if(wakeLock.isHeld()) wakeLock.release();
		if(wifiLock.isHeld()) wifiLock.release();

        // no longer playing, un-foreground the service
		stopForeground(true);
    }

	@Override
	public void onBufferingStart() {
		state = STATE_BUFFERING;

		for (PlayerEvents playerEvents : playerEventsSet) playerEvents.onBufferingStart();
	}

	@Override
	public void onBufferingEnd() {
		state = STATE_PLAYING;

		for (PlayerEvents playerEvents : playerEventsSet) playerEvents.onBufferingEnd();
	}

    /**
     *  Updates a cross-platform time, the current time offset by the players progress
     */
    private void updatePlayerTime() {

        // calling get time with the current position should give us the position of where the current track started, plus the progress
        if (isLive()) {
            // Live: the time the player started plus elapsed position gives a clock shared with
            // other clients.
            playerTime = getStartPlayingTime() + getPosition();

        } else if (currentStream != null) {
            // get the current streaming part and add the progress to find the time
            playerTime = currentStream.parts.get(currentStream.getCurrentPartIndex()).date + getPosition();
        }
    }

	/**
	* Pause the current stream
	*/
	public void pause() {
		player.pause();
	}

	/**
	* Unpause the current stream
	*/
	public void resume() {
		if (isPaused()) {
			player.play();
		}
	}

	/**
	* Stop the player
	*/
	public void stopPlayer() {
		player.stop();
	}

	/**
	* Skip backward in the current stream
	*/
	public void seekBack() {
		seekBack(15000);
	}

	/**
	* Skip forward in the current stream
	*/
	public void seekForward() {
		seekForward(15000);
	}

	/**
	* Rewind for a length of time
	*/
	public void seekBack(long time) {
		seeking = true;

        new TaskSeek(TaskSeek.BACKWARD).execute(time);
	}

	/**
	* Fast-forward for a length of time
	*/
	public void seekForward(long time) {
		seeking = true;

        new TaskSeek(TaskSeek.FORWARD).execute(time);
	}

	/**
     * get metadata, this can return null
     */
	public MetaData getMetaData() { return metaDataPlayer.getCachedMetaData(); }

    /**
     *  Are we live ?
     * @return
     */
    public boolean isLive() { return player.isLive(); }

    /**
	* Return the duration of the currently playing track
	*/
	public long getDuration() {
		return player.getDurationMS();
	}

    /**
     *  Get the current data source of the stream
     * @return
     */
    public String getCurrentDataSource() { return player.getDataSource(); }

    /**
     *  Return the state of the media player
     * @return
     */
    public int getPlayerState() {
        return player.getState();
    }

	/**
	* Return the state of the player
     * @returns STATE_INITIALISED
     * @returns STATE_LOADING
     * @returns STATE_PAUSED
     * @returns STATE_STOPPED
     * @returns STATE_PLAYING
     * @returns STATE_ERROR
     * @returns STATE_BUFFERING
	*/
	public int getState() { return state; }

    /**
     *  Return the current song, this should be cached
     * @return
     */
    public Song getCurrentSong() { return metaDataPlayer.getCurrentSong(); }

    /**
     * Return the current show, this should be cached
     * @return
     */
    public Show getCurrentShow() { return metaDataPlayer.getCurrentShow(); }

	/**
	* Return the current playing position of the current track
	*/
	public long getPosition() { return position; }

    /**
     *  Start playing time plus the current position
     * @return
     */
    public long getPositionEpoch() {
        return getStartPlayingTime() + getPosition();
    }

	/**
	* Return true if this stream, at the current position, has those milliseconds ahead of it
	*/
	public boolean canSeekFoward(int milliSeconds) {
		return player.canSeekForward(milliSeconds);
	}

    /**
     *  return the time that the player started playing
     * @return
     */
    public long getStartPlayingTime() { return player.getStartTime(); }

	/**
	* Return true if the playing is currently playing
	*/
	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	/**
	* Return true if player is loading new stream
	*/
	public boolean isLoading() {
		return getState() == STATE_LOADING;
	}

    /**
	* Return true if the player is currently paused
	*/
    public boolean isPaused() {
    	return player != null && player.isPaused();
    }

    /**
     * Returns the currently playing stream, returns null if we're on the live stream
     * @return
     */
    public Stream getCurrentStream() {
    	return currentStream;
    }

    public Collection<Song> getRecentlyPlayed() {
        return metaDataPlayer.getSongs();
    }

    /**
     *  Tells the service to set a reminder for the given show id after ten minutes
     * @param id
     */
    public void setAutoSetReminderShowID(String id) {
        autoSetReminderShowID = id;

        autoSetReminderTime = System.currentTimeMillis();
    }

    /**
     * Spawns a task to store the current progress that a stream has reached.
     * This isn't done often, only every 3 seconds, but the UI can always get the updated
     * time from {@link #getPosition() } which is updated frequently.
     */
    private class TaskStoreProgress extends AsyncTask<Long, Void, Long> {

        @Override
        protected Long doInBackground(Long... currentMS) {
            // Runs on a background thread and reads currentStream there once, as the main thread
            // may clear the field meanwhile. Returns 0 when there is nothing to store.
            Stream currentStream = MediaPlayerService.this.currentStream;
            if (currentStream == null) {
                // nothing is being played back, so there is no progress to store
                return 0l;
            } else {
                StoredProgress progress = new StoredProgress();
                progress.date = System.currentTimeMillis();
                progress.progressMS = currentMS[0];
                progress.streamID = currentStream.streamID;
                progress.currentPartDurationMS = getDuration();

                // the default is the current part id that's playing
                progress.partID = currentStream.currentPartID;

                // if stopped at the end we get -1, stored against the first part as finished
                if (progress.progressMS == -1) {
                    progress.partID = currentStream.parts.get(0).partID;
                }

                database.insertProgress(progress);

                return progress.progressMS;
            }
        }

        @Override
        protected void onPostExecute(Long progressMS) {
            super.onPostExecute(progressMS);

            // we got a -1, store it as the "finished flag"
            if (progressMS == -1) {

                state = STATE_STOPPED;

                for (PlayerEvents playerEvents : playerEventsSet) playerEvents.onPlayerStopped();
            }
        }
    }


    /**
     * This task updates the reminder to be set for a given show.
     * It gets the next show, and then retrieves the schedule in which it first becomes available.
     * This result is then used to set the reminder on the UI thread.
     */
    private class TaskAutoSetReminder extends AsyncTask<Void, Void, Long> {

        private String showID;
        private TaskAutoSetReminder(String showID) {
            this.showID = showID;
        }

        @Override
        protected Long doInBackground(Void... voids) {
            RWLog.buildStackTraceMessage("TaskAutoSetReminder");
            SpinDatabase database = new SpinDatabase(MediaPlayerService.this);
            NavigableSet<Integer> days = new TreeSet<>();
            Map<Integer, Schedule> map = new HashMap<>();

            // just get all the different days when this will appear
            Collection<Schedule> schedule = database.getScheduleForShowID(showID);
            for (Schedule s : schedule) {
                // If several schedules share a day, the last one read wins.
                map.put(s.day, s);
                days.add(s.day);
            }
            // A show with no schedule rows has no next time, so no reminder is set.
            if (days.isEmpty()) {
                return null;
            }

            // get the current day and the next iteration of the show
            int currentDay = DateHelper.getDay();
            // higher() is strictly greater, so a show on today's day schedules the next
            // occurrence, never today.
            Integer nextDay = days.higher(currentDay);

            // next day has wrapped around, get the first one from the start
            if (nextDay == null) {
                nextDay = days.pollFirst();
                days.add(nextDay);
            }

            // after we get the next day for the show, turn it into a real date time
            Schedule nextTime = map.get(nextDay);
            long midnight = DateHelper.getMidnightNextDay(nextDay);
            long millis = DateHelper.getShowTimeAsMilliseconds(nextTime.startTime);

            // Reminder time is the day's midnight plus the show's start time expressed in
            // milliseconds.
            return midnight + millis;
        }

        @Override
        protected void onPostExecute(Long reminder) {
            if (reminder != null) {
                ReminderManager.from(MediaPlayerService.this).setReminder(showID, reminder);
            }
        }
    }


    private class TaskSeek extends AsyncTask<Long, Void, Void> {

        public static final int BACKWARD = 1;
        public static final int FORWARD = 0;
        private final int direction;

        private TaskSeek(int direction) {
            this.direction = direction;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Also set in seekBack/seekForward, so the flag is true before the task is even
            // scheduled. It is cleared only on the UI thread in onPostExecute.
            seeking = true;
        }

        @Override
        protected Void doInBackground(Long... params) {

            if (direction == FORWARD) {
                player.seekForward(true, params[0]);
            } else if (direction == BACKWARD) {
                player.seekBack(params[0]);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            seeking = false;

            // Zero forces the next onPlayUpdate to notify listeners immediately with the post-seek
            // position.
            lastUpdateTime = 0;
        }
    }

    /**
     * This displays the foregrounding notification while the stream is loading and playing
     */
    private void postNotification() {

        // build a loading notification for the foreground service
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

		builder.setContentTitle(getString(R.string.app_name));
		builder.setContentText("Loading");
		builder.setProgress(0, 0, true);
		builder.setSmallIcon(R.drawable.ic_stat_launcher);

        startForeground(R.id.notification_play_id, builder.build());
    }

    /**
     *  Connects to the media player service to get initial values, binds to use service events
     */
    public static void connect(Context context, ServiceConnection connection) {
        Intent intent = new Intent(context, MediaPlayerService.class);

        // start the service and bind to it
        context.startService(intent);
        // Binding returns MediaPlayerBinder, which hands out this instance directly, so clients
        // must run in the same process.
        context.bindService(intent, connection, 0);
    }

    /**
     *  Removes the service connect
     */
    public static void disconnect(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }

    private MetaDataPlayer.Listener metaDataLoopListener = new MetaDataPlayer.Listener() {

        @Override
        public void onNewMetaData(Song song, Show show, Stream stream) {
            // The metadata player's listener only forwards, so a null client listener simply drops
            // updates.
            if (metaDataListener != null) {
                metaDataListener.onNewMetaData(song, show, stream);
            }
        }
    };
}
