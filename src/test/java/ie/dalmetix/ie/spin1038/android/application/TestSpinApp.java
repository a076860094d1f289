package ie.dalmetix.ie.spin1038.android.application;

import com.crossbow.volley.toolbox.Crossbow;
import com.parse.Parse;

import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import ie.dalmetix.ie.spin1038.android.helpers.ApiSessionManager;
import ie.dalmetix.ie.spin1038.android.helpers.Config;
import ie.dalmetix.ie.spin1038.android.helpers.PodcastDownloader;
import ie.dalmetix.ie.spin1038.android.helpers.ReminderManager;
import ie.dalmetix.ie.spin1038.android.helpers.SettingsHelper;

/**
 * SpinApp as Robolectric runs it (it picks up a Test-prefixed application class by itself). Robolectric
 * creates the application again for each test in one process, so each starts as a new process would:
 * Parse is reset, and the singletons holding the last test's context and settings are dropped.
 */
public class TestSpinApp extends SpinApp {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(Parse.class, "eventuallyQueue", null);
        ReflectionHelpers.callStaticMethod(Parse.class, "destroy");
        ReflectionHelpers.setStaticField(SettingsHelper.class, "settingsHelper", null);
        ReflectionHelpers.setStaticField(Config.class, "config", null);
        ReflectionHelpers.setStaticField(ApiSessionManager.class, "apiSessionManager", null);
        ReflectionHelpers.setStaticField(ReminderManager.class, "reminderManager", null);
        ReflectionHelpers.setStaticField(PodcastDownloader.class, "appContext", null);
        // The last test's request queue stops with its process: nothing it still holds is delivered here.
        Crossbow previous = ReflectionHelpers.getStaticField(Crossbow.class, "instance");
        if (previous != null) {
            previous.requestQueue.cancelAll(request -> true);
            previous.requestQueue.stop();
            ReflectionHelpers.setStaticField(Crossbow.class, "instance", null);
        }
        // As on a device without Google Play services, its advertising id service can't be bound
        // (the Facebook SDK asks for it at every start and would otherwise wait forever).
        Shadows.shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
