package ie.dalmetix.ie.spin1038.android.application;

import com.parse.Parse;

import org.robolectric.util.ReflectionHelpers;

import ie.dalmetix.ie.spin1038.android.helpers.ApiSessionManager;
import ie.dalmetix.ie.spin1038.android.helpers.Config;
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
        super.onCreate();
    }
}
