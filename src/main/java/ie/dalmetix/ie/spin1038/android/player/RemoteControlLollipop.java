/*
 * Drives the Lollipop and later media controls through a MediaSession and replaces the base
 * notification with a MediaStyle one bound to that session. The session is made in the
 * constructor, activated by create, and released and rebuilt by destroy. On each update,
 * postNotification runs first and sets the session's playback state while building the
 * notification. Then onNewMetaData sets title, artist and art on the session.
 */
package ie.dalmetix.ie.spin1038.android.player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;

import ie.dalmetix.ie.spin1038.android.R;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RemoteControlLollipop extends RemoteControl {

    /**
     * Field initializers run after the superclass constructor, so getContext already returns the
     * application context here.
     */
    private Bitmap lockScreenBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.lock_screen_placeholder);
    private MediaSession mediaSession;
    private String appName;

    public RemoteControlLollipop(Context context, AudioManager audioManager) {
        super(context, audioManager);
        appName = context.getString(R.string.app_name);
        newMediaSession();
    }

    private void newMediaSession() {
        // FLAG_HANDLES_MEDIA_BUTTONS lets the session receive hardware and headset buttons, which
        // go to the callback. Tapping the session's UI opens ActivityHome.
        mediaSession = new MediaSession(getContext(), "SPIN SW Player");
        mediaSession.setCallback(new MediaSessionCallback(getContext()));
        mediaSession.setSessionActivity(getHomePendingIntent());
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
    }

    @Override
    public void create() {
        super.create();
        mediaSession.setActive(true);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (mediaSession != null) {
            // Release is final. A released session cannot be made active again, so the next
            // create() activates a new one.
            mediaSession.release();
            newMediaSession();
        }
    }

    @Override
    public void onNewMetaData(MetaData metaData) {
        MediaMetadata.Builder mediaBuilder = new MediaMetadata.Builder();
        mediaBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, metaData.songArtist);
        mediaBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, metaData.title);
        if (metaData.hasBitmap() && !metaData.bitmap.isRecycled()) {
            // The session gets its own RGB_565 copy rather than the caller's bitmap. A recycled
            // one cannot be copied, so the placeholder stands in for it.
            Bitmap temp = metaData.bitmap.copy(Bitmap.Config.RGB_565, false);
            mediaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, temp);
        } else {
            Bitmap temp = lockScreenBitmap.copy(Bitmap.Config.RGB_565, false);
            mediaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, temp);
        }
        mediaSession.setMetadata(mediaBuilder.build());
    }

    @Override
    protected void postNotification() {
        MetaData metaData = getCachedMetaData();
        if (metaData != null) {

            // Position 0, speed 1.0 and update time 0 are fixed, so the session reports only
            // playing or paused, not progress.
            PlaybackState.Builder playbackState = new PlaybackState.Builder();
            if (metaData.isPlaying()) {
                playbackState.setState(PlaybackState.STATE_PLAYING, 0, 1.0f, 0);
            } else {
                playbackState.setState(PlaybackState.STATE_PAUSED, 0, 1.0f, 0);
            }
            mediaSession.setPlaybackState(playbackState.build());

            Notification.Builder builder = new Notification.Builder(getContext());

            builder.setSmallIcon(R.drawable.ic_stat_launcher);

            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);

            builder.setContentTitle(appName);
            builder.setContentIntent(getHomePendingIntent());
            // Title and artist go straight into the content text and subtext, with no empty check
            // as in the base layout.
            builder.setContentText(metaData.title);
            builder.setSubText(metaData.songArtist);

            if (metaData.hasBitmap()) {
                builder.setLargeIcon(metaData.notifBitmap(getContext()));
            } else {
                builder.setLargeIcon(getSmallPlaceHolderBitmap());
            }

            // The order of the actions fixes the indices used below: 0 seek back, 1 play/pause, 2
            // seek forward, 3 stop.
            builder.addAction(R.drawable.player_control_back,
                    "Back 15 Seconds", getSeekBackIntent());

            // The icon shows pause while playing and play otherwise, while the label always stays
            // Play.
            builder.addAction(
                    metaData.isPlaying() ? R.drawable.player_pause_icon : R.drawable.player_play_icon,
                    "Play", getPlayPauseIntent());

            builder.addAction(R.drawable.player_control_forward,
                    "Forward 15 Seconds", getSeekFowardIntent());

            builder.addAction(R.drawable.ic_close,
                    "Stop", getStopIntent());

            // setShowActionsInCompactView(1, 3) keeps play/pause and stop in the collapsed view.
            // The session token lets the system tie the notification to the session's controls and
            // art.
            builder.setStyle(new Notification.MediaStyle()
                    .setShowActionsInCompactView(1, 3)
                    .setMediaSession(mediaSession.getSessionToken()))
                    .build();

            // As in the base class, a notification built after destroy is dropped rather than
            // posted.
            if (!stopping) {
                getNotificationManager().notify(R.id.notification_play_id, builder.build());
            }
        }
    }
}
