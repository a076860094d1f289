/*
 * Wraps Android broadcast plumbing: it builds IntentFilters from action strings held in string
 * resources, registers receivers and sends intents. Two channels are used: system-wide broadcasts
 * through a Context, and in-process ones through LocalBroadcastManager, which reach only receivers
 * registered with it. A receiver must be unregistered through the same channel and the same
 * Context it was registered with. Each register method therefore pairs with one unregister method.
 */
package ie.dalmetix.ie.spin1038.android.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import ie.dalmetix.ie.spin1038.android.R;

public class BroadcastHelper {
    /**
     * Registered on the application context, so removal must go through the application context as
     * well, which unregisterMediaPlayerReceiver does.
     */
    public static void registerMediaPlayerReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter mediaPlayerFilter = new IntentFilter();
        // One receiver gets all six transport actions and must branch on the intent's action.
        mediaPlayerFilter.addAction(context.getString(R.string.action_broadcast_media_play_pause));
        mediaPlayerFilter.addAction(context.getString(R.string.action_broadcast_media_play));
        mediaPlayerFilter.addAction(context.getString(R.string.action_broadcast_media_stop));
        mediaPlayerFilter.addAction(context.getString(R.string.action_broadcast_media_pause));
        mediaPlayerFilter.addAction(context.getString(R.string.action_broadcast_media_seekfoward));
        mediaPlayerFilter.addAction(context.getString(R.string.action_broadcast_media_seekback));
        context.getApplicationContext().registerReceiver(receiver, mediaPlayerFilter);
    }

    public static void unregisterMediaPlayerReceiver(Context context, BroadcastReceiver receiver) {
        context.getApplicationContext().unregisterReceiver(receiver);
    }

    public static void broadcastAction(Context context, Intent intent) {
        context.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Reaches only receivers registered through LocalBroadcastManager in this process; receivers
     * added with Context.registerReceiver never see it.
     */
    public static void localBroadcastAction(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The int is a string resource id whose text becomes the intent action; the intent carries no
     * extras.
     */
    public static void localBroadcastAction(Context context, int action) {
        String intentMessage = context.getString(action);
        Intent intent = new Intent(intentMessage);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The system-wide counterpart of the method above, so receivers registered with
     * Context.registerReceiver, such as the media player one, get it.
     */
    public static void broadcastAction(Context context, int action) {
        String intentMessage = context.getString(action);
        Intent intent = new Intent(intentMessage);
        context.sendBroadcast(intent);
    }

    /**
     * Ordered delivery runs matching receivers one at a time by filter priority, which is how
     * registerPushReceiver's priority takes effect; a null permission means receivers need none.
     */
    public static void orderedBroadcastAction(Context context, Intent intent) {
        context.sendOrderedBroadcast(intent, null);
    }

    public static void registerScheduleChangedReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter scheduleChangedFilter = new IntentFilter();
        scheduleChangedFilter.addAction(context.getString(R.string.action_broadcast_update_schedule));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, scheduleChangedFilter);
    }

    /**
     * Registered on the given Context rather than the application one, so unregisterReceiver must
     * be called with that same Context.
     */
    public static void registerPushReceiver(Context context, BroadcastReceiver receiver, int priority) {
        IntentFilter pushFilter = new IntentFilter();
        pushFilter.addAction(context.getString(R.string.action_broadcast_push_standard));
        pushFilter.setPriority(priority);
        context.registerReceiver(receiver, pushFilter);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    public static void unregisterLocalReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static void registerReminderChangedReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter reminderChangedFilter = new IntentFilter();
        reminderChangedFilter.addAction(context.getString(R.string.action_broadcast_update_reminders));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, reminderChangedFilter);
    }

    public static void registerSongChangedReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter songChangedFilter = new IntentFilter();
        songChangedFilter.addAction(context.getString(R.string.action_broadcast_push_song));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, songChangedFilter);
    }

    /**
     * Listens for action_broadcast_update_homescreen, a different action from the _module one
     * below; a receiver wanting both must be registered through both methods.
     */
    public static void registerHomescreenReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter songChangedFilter = new IntentFilter();
        songChangedFilter.addAction(context.getString(R.string.action_broadcast_update_homescreen));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, songChangedFilter);
    }

    public static void registerHomescreenUpdateReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter homescreenChangedFilter = new IntentFilter();
        homescreenChangedFilter.addAction(context.getString(R.string.action_broadcast_update_homescreen_module));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, homescreenChangedFilter);
    }

    public static void registerCategoryChangedReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter categoryChanged = new IntentFilter();
        categoryChanged.addAction(context.getString(R.string.action_broadcast_update_categories));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, categoryChanged);
    }

    public static void registerPodcastSubscribeReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter podcastSubscribe = new IntentFilter();
        podcastSubscribe.addAction(context.getString(R.string.action_broadcast_podcast_subscribe));
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, podcastSubscribe);
    }
}
