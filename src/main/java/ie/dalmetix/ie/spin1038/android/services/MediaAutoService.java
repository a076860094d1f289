package ie.dalmetix.ie.spin1038.android.services;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.media.MediaBrowserService;
import android.support.v4.content.LocalBroadcastManager;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;
import ie.dalmetix.ie.spin1038.android.player.MediaSessionCallback;
import ie.dalmetix.ie.spin1038.android.player.MetaData;
import ie.dalmetix.ie.spin1038.android.player.PlayerEvents;
import ie.dalmetix.ie.spin1038.android.player.PlayerEventsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Client service that provides a media api to allow connectivity with google auto.
 * This is done using the MediaSession api and the interface is called "MediaBrowser".
 * MediaBrowser clients simply bind to this service and are controlled and listen to
 * changes.
 * Playback state and metadata of the player are passed on to the session.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaAutoService extends MediaBrowserService {

    private MediaPlayerService mediaPlayerService;
    private boolean bound;
    private MediaSession mediaSession;
    private Bitmap placeHolderBitmap;

    /**
     * Bind to MediaPlayerService and add listeners.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // bound is set before mediaPlayerService is assigned. onCreate checks bound when
            // choosing between real and placeholder metadata.
            bound = true;

            MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) service;
            mediaPlayerService = binder.getService();
            // The listener added here is removed in onServiceDisconnected, or in onDestroy.
            mediaPlayerService.addPlayerEventsListener(playerEvents);

            MetaData metaData = mediaPlayerService.getMetaData();
            // Pushes the player's current metadata at once, so the session does not keep the
            // placeholder until the next broadcast.
            setMetaData(metaData);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mediaPlayerService.removePlayerEventsListener(playerEvents);
            bound = false;
        }
    };

    /**
     * Receiver to listen to incoming metadata updates.
     */
    private BroadcastReceiver metaDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MetaData metaData = intent.getParcelableExtra("metadata");
            setMetaData(metaData);
        }
    };

    /**
     * Listener interface needed to allow for media session playback states updates
     * on stop
     */
    private PlayerEvents playerEvents = new PlayerEventsAdapter() {
        @Override
        public void onPlayerStopped() {
            super.onPlayerStopped();
            PlaybackState.Builder pb = new PlaybackState.Builder();
            // Position 0, speed 1 and update time 0. The live stream has no meaningful position.
            pb.setState(PlaybackState.STATE_STOPPED, 0, 1, 0);
            mediaSession.setPlaybackState(pb.build());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Bind to the player service
        MediaPlayerService.connect(this, serviceConnection);
        /**
         * Create the MediaSession that connected media browsers are controlled through.
         */
        mediaSession = new MediaSession(this, "SPIN SW Player");
        /**
         *   setSessionActivity - sets an intent for launching the UI for this Session.
         *   This will return the user to the app.
         */
        mediaSession.setSessionActivity(getHomePendingIntent());
        /**
         * Setting FLAG_HANDLES_MEDIA_BUTTONS to handle media buttons.
         */
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
        mediaSession.setCallback(new MediaSessionCallback(this));

        // Set the session active (the callback is set before)
        mediaSession.setActive(true);
        // Must be decoded before any setMetaData call, because setMetaData falls back to this
        // bitmap when the player has none.
        placeHolderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.lock_screen_placeholder);

        // Set up get/fake  metadata and state
        if (bound) {
            MetaData metaData = mediaPlayerService.getMetaData();
            setMetaData(metaData);
        } else {
            // Set the metadata before the player service is ready
            MediaMetadata.Builder metaDataBuilder = new MediaMetadata.Builder();
            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, getString(R.string.app_name) + " Live");
            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, getString(R.string.app_name));
            metaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, placeHolderBitmap);
            mediaSession.setMetadata(metaDataBuilder.build());
            // Mark the player as paused initially
            PlaybackState.Builder pb = new PlaybackState.Builder();
            pb.setState(PlaybackState.STATE_PAUSED, 0, 1, 0);
            mediaSession.setPlaybackState(pb.build());
        }
        /**
         * Expose the session to connected media browsers such as Android Auto.
         */
        setSessionToken(mediaSession.getSessionToken());

        // Register to listen for metadata from our player service.
        IntentFilter metaDataFilter = new IntentFilter(getString(R.string.action_broadcast_metadata));
        // Registered after the session exists, because setMetaData writes to mediaSession.
        LocalBroadcastManager.getInstance(this).registerReceiver(metaDataReceiver, metaDataFilter);

    }

    /**
     * Return the root element for this browsable tree
     * <p/>
     * Our root node is just the root of our application which has no associated view.
     * Return : a node representing the root of this media tree
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // The root id is the app name. onLoadChildren ignores parentId, so every id returns the
        // same single item.
        return new BrowserRoot(getString(R.string.app_name), null);
    }

    /**
     * Return information about the children of a given element in the media tree.
     * The only child offered is the live stream.
     *
     * @param parentId  the id of the parent element
     * @param result    the result to attach the children to
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowser.MediaItem>> result) {
        // Every call returns a single playable item, the live stream.
        MediaDescription.Builder mediaDescription = new MediaDescription.Builder();
        // The media id identifies the live stream item
        mediaDescription.setMediaId(getString(R.string.app_name) + "Livestream");
        mediaDescription.setTitle(getString(R.string.app_name) + " Live");
        /**
         * The live stream item is playable.
         */
        MediaBrowser.MediaItem mediaItem = new MediaBrowser.MediaItem(mediaDescription.build(), MediaBrowser.MediaItem.FLAG_PLAYABLE);
        List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();
        mediaItems.add(mediaItem);
        // send the result to inform subscribers.
        result.sendResult(mediaItems);
    }

    @Override
    public void onDestroy() {
        // Release the session
        mediaSession.release();
        // Unbind the player service. Unbinding calls no onServiceDisconnected, so the listener
        // is removed here; the binding made in onCreate is released even if never connected.
        if (bound) {
            mediaPlayerService.removePlayerEventsListener(playerEvents);
        }
        MediaPlayerService.disconnect(this, serviceConnection);
        /**
         *  Un-Register listening for metadata from our player service.
         */
        LocalBroadcastManager.getInstance(this).unregisterReceiver(metaDataReceiver);
        super.onDestroy();
    }

    /**
     * Update the session metadata and playback state.
     *
     * @param metaData  the player metadata, ignored when null
     */
    private void setMetaData(MetaData metaData) {
        // A null metadata leaves the previous session metadata and state unchanged.
        if (metaData != null) {
            MediaMetadata.Builder metaDataBuilder = new MediaMetadata.Builder();
            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, metaData.songArtist);
            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, metaData.title);
            if (metaData.hasBitmap()) {
                metaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, metaData.bitmap);
            } else {
                metaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, placeHolderBitmap);
            }
            mediaSession.setMetadata(metaDataBuilder.build());
            // Update the playing status
            PlaybackState.Builder pb = new PlaybackState.Builder();
            // Only playing or paused is reported here. The stopped state is set solely by
            // playerEvents.
            if (metaData.isPlaying()) {
                pb.setState(PlaybackState.STATE_PLAYING, 0, 1, 0);
            } else {
                pb.setState(PlaybackState.STATE_PAUSED, 0, 1, 0);
            }
            mediaSession.setPlaybackState(pb.build());
        }
    }

    protected PendingIntent getHomePendingIntent() {
        Intent intent = new Intent(this, ActivityHome.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running ActivityHome instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A resource id serves as the fixed request code. FLAG_UPDATE_CURRENT then makes repeated
        // calls update one pending intent.
        int requestCode = R.id.pending_intent_id;
        return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
