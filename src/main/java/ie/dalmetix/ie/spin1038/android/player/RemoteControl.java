/*
 * Keeps the ongoing playback notification and picks, by Android version, a subclass that also
 * feeds the system media controls. Callers get an instance from newInstance, call create to show a
 * loading notification, pass each update to setNewMetaData and call destroy to cancel.
 * setNewMetaData caches the data, rebuilds the notification in postNotification and then calls the
 * onNewMetaData hook, which subclasses use for the lock screen or media session. The stopping
 * flag, set by destroy and cleared by create, stops a later update from reposting a cancelled
 * notification.
 */
package ie.dalmetix.ie.spin1038.android.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.zendenia.internal.tools.RWLog;
import com.zendenia.internal.tools.Utils;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;

public class RemoteControl {

    /**
     * Each state is a distinct single bit. The state field starts as STOPPED, becomes LOADING in
     * create and postLoadingNotification, and returns to STOPPED in destroy.
     */
    public static final int PLAYING = 0x00000002;
    public static final int PAUSED = 0x00000004;
    public static final int LOADING = 0x00000008;
    public static final int STOPPED = 0x00000010;

    private NotificationManagerCompat notificationManagerCompat;
    private Context context;
    private MetaData cachedMetaData;
    private Bitmap smallBitmap;
    private int state = STOPPED;
    protected volatile boolean stopping;

    /**
     * Keeps only the application context. The placeholder art is decoded once and scaled to a
     * square 50dp on each side, in pixels. It becomes the large icon when metadata carries no
     * bitmap.
     */
    protected RemoteControl(Context context, AudioManager audioManager) {
        this.context = context.getApplicationContext();
        notificationManagerCompat = NotificationManagerCompat.from(context);
        int smallImageBounds = Utils.convertDp2Pixels(context, 50);
        smallBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.art_notif_placeholder),
                smallImageBounds, smallImageBounds, true);
    }

    /**
     * API 19 and 20 get the KitKat subclass, API 21 and above the Lollipop one, and older devices
     * this base class. For example, API 20 passes the first test and gets RemoteControlKitKat. API
     * 23 fails that test's upper bound, so the second test picks RemoteControlLollipop.
     */
    public static RemoteControl newInstance(Context context, AudioManager audioManager) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                ? new RemoteControlKitKat(context, audioManager)
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? new RemoteControlLollipop(context, audioManager)
                : new RemoteControl(context, audioManager);
    }

    /**
     * Hands back a new MetaData built from the cached one under the lock, never the cached object
     * itself.
     */
    public synchronized MetaData getCachedMetaData() {
        return new MetaData(cachedMetaData);
    }

    /**
     * Clears the cached data and the stopping flag so notifications post again, then shows the
     * loading notification until metadata arrives.
     */
    public synchronized void create() {
        cachedMetaData = null;
        state = LOADING;
        stopping = false;
        postLoadingNotification();
    }

    /**
     * After this, postNotification still builds a notification but does not post it until create
     * clears stopping.
     */
    public synchronized void destroy() {
        getNotificationManager().cancel(R.id.notification_play_id);
        cachedMetaData = null;
        stopping = true;
        state = STOPPED;
    }

    protected void onNewMetaData(MetaData metaData) {
    }

    /**
     * Null updates are ignored and the old data stays. The data is cached before postNotification
     * reads it back through getCachedMetaData. The hook runs last, with the same data the
     * notification shows.
     */
    public final synchronized void setNewMetaData(MetaData metaData) {
        if (metaData != null) {
            RWLog.buildStackTraceMessage("new meta data");
            cachedMetaData = metaData;
            postNotification();
            onNewMetaData(cachedMetaData);
        }
    }

    public Bitmap getSmallPlaceHolderBitmap() {
        return smallBitmap;
    }

    protected Context getContext() {
        return context.getApplicationContext();
    }

    public NotificationManagerCompat getNotificationManager() {
        return notificationManagerCompat;
    }

    protected PendingIntent getPlayPauseIntent() {
        // Play/pause and stop share request code 0 but have different actions, so they remain
        // separate PendingIntents. FLAG_UPDATE_CURRENT updates a matching one in place.
        Intent playIntent = new Intent(context.getString(R.string.action_broadcast_media_play_pause));
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, playIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected PendingIntent getStopIntent() {
        Intent stopIntent = new Intent(context.getString(R.string.action_broadcast_media_stop));
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected PendingIntent getHomePendingIntent() {
        Intent intent = new Intent(getContext(), ActivityHome.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing ActivityHome forward instead of stacking
        // another when the notification is tapped.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(getContext(), R.id.pending_intent_id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected PendingIntent getSeekFowardIntent() {
        Intent seekFowardIntent = new Intent(getContext().getString(R.string.action_broadcast_media_seekfoward));
        return PendingIntent.getBroadcast(getContext().getApplicationContext(), 800, seekFowardIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected PendingIntent getSeekBackIntent() {
        Intent seekBackIntent = new Intent(getContext().getString(R.string.action_broadcast_media_seekback));
        return PendingIntent.getBroadcast(getContext().getApplicationContext(), 800, seekBackIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Uses the same id as the playing notification, so each replaces the other in place.
     * setProgress(0, 0, true) shows an indeterminate bar.
     */
    public void postLoadingNotification() {
        state = LOADING;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());
        builder.setContentTitle(getContext().getString(R.string.app_name));
        builder.setContentText("Loading");
        builder.setProgress(0, 0, true);
        builder.setSmallIcon(R.drawable.ic_stat_launcher);
        getNotificationManager().notify(R.id.notification_play_id, builder.build());
    }

    /**
     * Builds a compact and an expanded custom layout and assigns them to the deprecated
     * contentView and bigContentView fields after build, replacing the builder's own layouts. The
     * builder still supplies the icon, priority, colour and tap intent.
     */
    @SuppressWarnings("deprecation")
    protected void postNotification() {
        MetaData metaData = getCachedMetaData();
        if (metaData != null) {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());
            builder.setContentTitle(getContext().getString(R.string.app_name));
            builder.setContentText("Playing");
            builder.setSmallIcon(R.drawable.ic_stat_launcher);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setContentIntent(getHomePendingIntent());
            builder.setColor(getContext().getResources().getColor(R.color.dark_gray));

            if (metaData.hasBitmap()) {
                builder.setLargeIcon(metaData.notifBitmap(getContext()));
            } else {
                builder.setLargeIcon(getSmallPlaceHolderBitmap());
            }

            RemoteViews smallView = new RemoteViews(getContext().getPackageName(), R.layout.notif_playing_small);
            smallView.setTextViewText(R.id.title, getContext().getString(R.string.app_name));
            smallView.setTextViewText(R.id.song_name, metaData.title);

            if (metaData.hasBitmap()) {
                smallView.setImageViewBitmap(R.id.artwork, metaData.notifBitmap(getContext()));
            } else {
                smallView.setImageViewResource(R.id.artwork, R.drawable.art_notif_placeholder);
            }

            // The button shows the action a tap takes: pause while playing, play otherwise. Both
            // send the same play/pause broadcast.
            if (metaData.isPlaying()) {
                smallView.setImageViewResource(R.id.notification_action_button, R.drawable.player_pause_icon);
            } else {
                smallView.setImageViewResource(R.id.notification_action_button, R.drawable.player_play_icon);
            }
            smallView.setOnClickPendingIntent(R.id.notification_action_button, getPlayPauseIntent());
            smallView.setOnClickPendingIntent(R.id.cancel, getStopIntent());

            RemoteViews remoteViews = new RemoteViews(getContext().getPackageName(), R.layout.notif_playing_large);
            remoteViews.setTextViewText(R.id.title, getContext().getString(R.string.app_name));
            // An empty title or artist leaves the expanded layout's own text, while the compact
            // view sets the title even when empty.
            if (!TextUtils.isEmpty(metaData.title)) {
                remoteViews.setTextViewText(R.id.song_name, metaData.title);
            }
            if (!TextUtils.isEmpty(metaData.songArtist)) {
                remoteViews.setTextViewText(R.id.song_artist, metaData.songArtist);
            }

            if (metaData.hasBitmap()) {
                remoteViews.setImageViewBitmap(R.id.artwork, metaData.notifBitmap(getContext()));
            } else {
                remoteViews.setImageViewResource(R.id.artwork, R.drawable.art_notif_placeholder);
            }

            if (metaData.isPlaying()) {
                remoteViews.setImageViewResource(R.id.notification_action_button, R.drawable.player_pause_icon);
            } else {
                remoteViews.setImageViewResource(R.id.notification_action_button, R.drawable.player_play_icon);
            }
            remoteViews.setOnClickPendingIntent(R.id.notification_action_button, getPlayPauseIntent());
            remoteViews.setOnClickPendingIntent(R.id.cancel, getStopIntent());
            remoteViews.setOnClickPendingIntent(R.id.seek_foward, getSeekFowardIntent());
            remoteViews.setOnClickPendingIntent(R.id.seek_back, getSeekBackIntent());

            Notification notification = builder.build();
            notification.bigContentView = remoteViews;
            notification.contentView = smallView;

            if (!stopping) {
                getNotificationManager().notify(R.id.notification_play_id, notification);
            }
        }
    }
}
