/*
 * Checks that the home screen requests turn each module type the station server sends into its own
 * HomeModule subclass. This holds both for the full home screen and for single-module updates.
 * Each request goes on the app's shared Crossbow queue, its listener collects the modules, and the
 * test idles until they arrive before comparing their classes in order. The fail listener throws
 * any Volley error as an AssertionError, so a request that should succeed cannot fail silently.
 */
package ie.dalmetix.ie.spin1038.android.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crossbow.volley.toolbox.Crossbow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;
import ie.dalmetix.ie.spin1038.android.models.HomeModule;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleBlog;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleFacebook;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleNextShow;
import ie.dalmetix.ie.spin1038.android.models.HomeModulePodcast;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleShow;
import ie.dalmetix.ie.spin1038.android.models.HomeModuleTwitter;
import ie.dalmetix.ie.spin1038.android.models.HomeRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenRequestsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Response.ErrorListener fail = error -> {
        throw new AssertionError(error);
    };

    @Test
    public void homeScreenMapsEachModuleTypeToItsTile() {
        Station.server();
        final List<HomeModule> modules = new ArrayList<>();
        // Modules from every row are flattened into one list, so the expected order below runs
        // across row boundaries.
        queue(new RequestGetHomeScreen(rows -> {
            for (HomeRow row : rows) {
                modules.addAll(row.homeModules);
            }
        }, fail));
        Station.idleUntil(() -> !modules.isEmpty());

        assertEquals(Arrays.asList(HomeModuleShow.class, HomeModuleNextShow.class, HomeModuleBlog.class, HomeModulePodcast.class,
                HomeModuleFacebook.class, HomeModuleTwitter.class), classes(modules));
        // Index 3 is the podcast tile in the order asserted above.
        HomeModulePodcast podcast = (HomeModulePodcast) modules.get(3);
        assertEquals("podcastModule", podcast.getType());
        assertEquals(2, podcast.parts.size());
        // The live tile reloads the home screen at its endTime, which must lie ahead within the longest show.
        long reload = DateHelper.epochAddShowTime(((HomeModuleShow) modules.get(0)).endTime), now = System.currentTimeMillis();
        assertTrue(reload > now && reload <= now + DateHelper.hoursToMillis(12));
    }

    @Test
    public void updatesMapEachModuleTypeAsTheHomeScreenDoes() {
        Station.server();
        final Map<String, HomeModule> updates = new HashMap<>();
        final VolleyError[] unknown = new VolleyError[1];
        // Update ids 1 to 5 are each expected to yield one module, stored under its id so the
        // order can be checked afterwards.
        for (final String id : new String[]{"1", "2", "3", "4", "5"}) {
            queue(new RequestGetHomeScreenUpdate(id, module -> updates.put(id, module), fail));
        }
        // "99" is not a key of the server's update data, so /update answers an empty items array.
        // The test expects that answer to reach the error listener rather than the module
        // listener.
        queue(new RequestGetHomeScreenUpdate("99", module -> {
        }, error -> unknown[0] = error));
        // Both conditions are needed: the five modules and the error for "99" arrive in no fixed
        // order.
        Station.idleUntil(() -> updates.size() == 5 && unknown[0] != null);

        List<HomeModule> modules = Arrays.asList(updates.get("1"), updates.get("2"), updates.get("3"), updates.get("4"), updates.get("5"));
        // The expected classes follow ids 1 to 5 in turn.
        assertEquals(Arrays.asList(HomeModuleBlog.class, HomeModuleFacebook.class, HomeModuleTwitter.class, HomeModulePodcast.class,
                HomeModuleShow.class), classes(modules));
        assertEquals("podcastModule", modules.get(3).getType());
    }

    private void queue(Request<?> request) {
        Crossbow.get(app).addToQueue(request);
    }

    /**
     * Maps each module to its runtime class, keeping list order, so the assertions compare types
     * and not contents.
     */
    private static List<Class<?>> classes(List<HomeModule> modules) {
        List<Class<?>> classes = new ArrayList<>();
        for (HomeModule module : modules) {
            classes.add(module.getClass());
        }
        return classes;
    }
}
