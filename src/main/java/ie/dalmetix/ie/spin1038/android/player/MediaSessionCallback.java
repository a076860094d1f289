/*
 * Turns media session commands and hardware media buttons into app-wide broadcasts, leaving
 * playback itself to whatever receives them. Play, pause and play-from-ID all send the same
 * play/pause toggle action, and stop sends a stop action. Only the application context is kept, so
 * the callback does not hold an Activity alive.
 */
package ie.dalmetix.ie.spin1038.android.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.helpers.BroadcastHelper;

/**
 * MediaSession exists only from Lollipop on, so this class must not be created on older versions.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaSessionCallback extends MediaSession.Callback {

    private Context context;

    public MediaSessionCallback(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onPlay() {
        super.onPlay();
        broadcastPlayPause();
    }

    /**
     * Choosing the live item in a media browser such as Auto plays as onPlay does.
     */
    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        super.onPlayFromMediaId(mediaId, extras);
        broadcastPlayPause();
    }

    @Override
    public void onPause() {
        super.onPause();
        broadcastPlayPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        broadcastStop();
    }

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
        boolean handled = true;

        String intentAction = mediaButtonIntent.getAction();
        if (intentAction.equals(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent event = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            int action = event.getAction();
            if (action == KeyEvent.ACTION_UP) {
                Intent i = new Intent();
                // Keys not listed here send no stop or toggle of their own.
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        broadcastStop();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        broadcastPlayPause();
                        break;
                }

                BroadcastHelper.broadcastAction(context, i);
            } else {
                handled = false;
            }
        }

        return handled;
    }

    /**
     * Protected so a subclass can change what stop and play/pause send.
     */
    protected void broadcastStop() {
        BroadcastHelper.broadcastAction(context, R.string.action_broadcast_media_stop);
    }

    protected void broadcastPlayPause() {
        BroadcastHelper.broadcastAction(context, R.string.action_broadcast_media_play_pause);
    }
}
