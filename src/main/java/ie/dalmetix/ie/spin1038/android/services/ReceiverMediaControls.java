/*
 * Turns hardware media-button broadcasts into the app's own media command broadcasts. onReceive
 * keeps only ACTION_MEDIA_BUTTON intents whose key event is a release. It maps the key code to one
 * of four app action strings and hands the new intent to BroadcastHelper. Keys outside the mapped
 * set are dropped.
 */
package ie.dalmetix.ie.spin1038.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.helpers.BroadcastHelper;

public class ReceiverMediaControls extends BroadcastReceiver
{

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        String intentAction = intent.getAction();
        if (!intentAction.equals(Intent.ACTION_MEDIA_BUTTON))
            return;

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A press delivers both a down and an up event, so acting only on ACTION_UP sends one
        // command per press instead of two.
        if (event.getAction() != KeyEvent.ACTION_UP)
            return;

        Intent mediaCommandIntent = new Intent();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // A headset hook press is handled like play/pause, so a single-button headset toggles
            // playback.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                mediaCommandIntent.setAction(context.getString(R.string.action_broadcast_media_play_pause));
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                mediaCommandIntent.setAction(context.getString(R.string.action_broadcast_media_play));
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                mediaCommandIntent.setAction(context.getString(R.string.action_broadcast_media_pause));
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                mediaCommandIntent.setAction(context.getString(R.string.action_broadcast_media_stop));
                break;
            default:
                // Other keys, such as next or previous track, are ignored.
                return;
        }
        BroadcastHelper.broadcastAction(context, mediaCommandIntent);
    }
}
