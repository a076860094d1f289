/*
 * Adds the pre-Lollipop lock screen controls to the notification. A RemoteControlClient shows
 * title, artist, art and playback state, and a media button receiver routes button presses to
 * ReceiverMediaControls. The constructor registers the receiver and builds the client, and create
 * registers the client with the audio manager in the buffering state. Each update sets playback
 * state and metadata through onNewMetaData, and destroy unregisters both.
 */
package ie.dalmetix.ie.spin1038.android.player;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.services.ReceiverMediaControls;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class RemoteControlKitKat extends RemoteControl {

    private ComponentName componentName;
    private final AudioManager audioManager;
    private RemoteControlClient remoteControlClient;
    private Bitmap lockScreenBitmap;

    /**
     * The client only fires the media button broadcast aimed at the registered receiver. Its
     * transport flags allow play/pause alone, so no other lock screen buttons are offered. Its
     * title starts as the app name until the first update.
     */
    public RemoteControlKitKat(Context context, AudioManager audioManager) {
        super(context, audioManager);
        this.audioManager = audioManager;
        componentName = new ComponentName(context.getPackageName(), ReceiverMediaControls.class.getName());
        audioManager.registerMediaButtonEventReceiver(componentName);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(componentName);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);

        remoteControlClient = new RemoteControlClient(mediaPendingIntent);
        remoteControlClient.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);

        remoteControlClient.editMetadata(true).putString(
                MediaMetadataRetriever.METADATA_KEY_TITLE, context.getString(R.string.app_name)).apply();

        lockScreenBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.art_placeholder);
    }

    @Override
    public void create() {
        // super.create resets the cached data and posts the loading notification before the client
        // is shown as buffering.
        super.create();
        remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
        audioManager.registerRemoteControlClient(remoteControlClient);
        postLoadingNotification();
    }

    @Override
    public void destroy() {
        super.destroy();
        audioManager.unregisterRemoteControlClient(remoteControlClient);
        audioManager.unregisterMediaButtonEventReceiver(componentName);
        getNotificationManager().cancel(R.id.notification_play_id);
    }

    @Override
    public void onNewMetaData(MetaData metaData) {

        if (metaData.isPlaying()) {
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        } else {
            remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        }

        // editMetadata(true) starts from empty values, so anything not put below is cleared from
        // the lock screen. The artwork is an immutable RGB_565 copy of the metadata bitmap. When
        // that bitmap is missing or recycled, the copy is of the placeholder decoded in the
        // constructor.
        RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);
        if (metaData.hasBitmap() && !metaData.bitmap.isRecycled()) {
            Bitmap temp = metaData.bitmap.copy(Bitmap.Config.RGB_565, false);
            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, temp);
        } else {
            Bitmap temp = lockScreenBitmap.copy(Bitmap.Config.RGB_565, false);
            editor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, temp);
        }
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, metaData.songArtist);
        editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, metaData.title);
        editor.apply();
    }
}
