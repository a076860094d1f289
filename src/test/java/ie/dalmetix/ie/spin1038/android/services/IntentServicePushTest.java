/*
 * Tests that a Parse push of type `seriesPublish` for podcast 3031 posts a "New podcast available"
 * notification. The test checks that tapping the notification opens `ActivityHome` with an
 * `internalBundle` carrying the type, the podcast and position 0.
 */
package ie.dalmetix.ie.spin1038.android.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;
import ie.dalmetix.ie.spin1038.android.models.Podcast;

@RunWith(RobolectricTestRunner.class)
public class IntentServicePushTest {

    @Test
    public void seriesPublishPostsNewPodcastAvailableThatOpensThePodcast() {
        Station.server();
        Application app = RuntimeEnvironment.getApplication();
        // The push payload travels as a JSON string in the `com.parse.Data` extra of the Parse
        // receive action.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE")
                .putExtra("com.parse.Data", "{\"item\":{\"type\":\"seriesPublish\",\"podcastID\":\"3031\"}}"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so the test polls for the standard
        // notification id.
        Station.idleUntil(() -> shadowOf(manager).getNotification(R.id.notification_standard_id) != null);

        Notification notification = shadowOf(manager).getNotification(R.id.notification_standard_id);
        assertEquals("New podcast available", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The shadow exposes the intent that the notification's `PendingIntent` would launch.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityHome.class.getName(), open.getComponent().getClassName());
        Bundle bundle = open.getBundleExtra("internalBundle");
        assertEquals("seriesPublish", bundle.getString("type"));
        assertEquals("3031", bundle.<Podcast>getParcelable("podcast").streamID);
        assertEquals(0, bundle.getInt("position"));
    }
}
