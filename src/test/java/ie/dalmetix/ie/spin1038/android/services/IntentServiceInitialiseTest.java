/*
 * Tests `IntentServiceInitialise.update` against the station server. The first refresh fills the
 * schedule, stream URLs, config and parent categories. A second refresh fetches only the
 * categories hash when it has not changed. `setUp` registers a local broadcast receiver that
 * counts category-update broadcasts, and both tests wait on that count because the refresh
 * finishes asynchronously.
 */
package ie.dalmetix.ie.spin1038.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.helpers.Config;
import ie.dalmetix.ie.spin1038.android.helpers.SettingsHelper;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Category;
import ie.dalmetix.ie.spin1038.android.models.Show;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class IntentServiceInitialiseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StationServer server;
    /**
     * Incremented by the receiver on each category-update broadcast; only the category action is
     * counted, so schedule and config completion are polled separately.
     */
    private int categoryBroadcasts;

    @Before
    public void setUp() {
        server = Station.server();
        // A new receiver is registered for each test, filtered on the category update action
        // string from resources.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                categoryBroadcasts++;
            }
        }, new IntentFilter(app.getString(R.string.action_broadcast_update_categories)));
    }

    @Test
    public void initialRefreshStoresScheduleStreamsConfigAndCategories() {
        final SpinDatabase db = new SpinDatabase(app);
        IntentServiceInitialise.update(app);
        // The three results arrive independently, so the wait covers the broadcast, a non-empty
        // Saturday schedule and a stored config preference.
        Station.idleUntil(() -> categoryBroadcasts == 1 && !db.getShowsForDay(Calendar.SATURDAY).isEmpty()
                && Config.get(app).getPrefs().contains("interstitialadTime"));

        // The server's ISO days (6 = Saturday) land on the app's Calendar days.
        assertEquals("[104, 105, 106]", showIDs(db.getShowsForDay(Calendar.SATURDAY)));
        // Monday's list differs from Saturday's, so a day shift in the mapping would show here.
        assertEquals("[101, 102, 103, 105, 106]", showIDs(db.getShowsForDay(Calendar.MONDAY)));
        assertEquals("http://webservice.example:5001/live", Config.get(app).getPrimaryStreamURL());
        assertEquals("http://webservice.example:5001/live/fallback", Config.get(app).getSecondaryStreamURL());
        List<String> categories = new ArrayList<>();
        for (Category category : db.getParentCategories()) {
            categories.add(category.parentCategory);
        }
        // Parent categories are expected in this exact order, with "All" first.
        assertEquals("[All, News, Music News, Gigs & Events]", categories.toString());
        // A stored hash is what lets a later refresh compare and skip the category download.
        assertFalse(SettingsHelper.getInstance(app).getCategoryHash().isEmpty());
    }

    @Test
    public void unchangedCategoriesHashSkipsTheDownloadButStillTellsTheScreens() {
        IntentServiceInitialise.update(app);
        Station.idleUntil(() -> categoryBroadcasts == 1);
        // The request count after the first refresh marks where the second refresh's requests
        // begin in `requestsSince`.
        int seen = server.requests().size();

        IntentServiceInitialise.update(app);
        Station.idleUntil(() -> categoryBroadcasts == 2);
        List<String> second = server.requestsSince(seen);
        assertTrue(second.contains("GET /categoriesHash"));
        // `List.contains` compares whole strings, so "GET /categories" does not match the hash
        // request and checks that the full category list was not fetched again.
        assertFalse(second.contains("GET /categories"));
    }

    private static String showIDs(List<Show> shows) {
        List<String> ids = new ArrayList<>();
        for (Show show : shows) {
            ids.add(show.showID);
        }
        return ids.toString();
    }
}
