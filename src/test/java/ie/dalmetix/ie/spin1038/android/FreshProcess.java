package ie.dalmetix.ie.spin1038.android;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test support: Robolectric runs every test in one JVM, so before each test's SpinApp is created
 * this clears what a new process would not have: Parse's set-up and the app's singletons.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    private static final String[][] SINGLETONS = {
            {"ie.dalmetix.ie.spin1038.android.helpers.ApiSessionManager", "apiSessionManager"},
            {"ie.dalmetix.ie.spin1038.android.helpers.SettingsHelper", "settingsHelper"},
            {"ie.dalmetix.ie.spin1038.android.helpers.Config", "config"}};

    @Override
    public void onSetupApplicationState() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            ReflectionHelpers.callStaticMethod(Class.forName("com.parse.ParsePlugins", true, loader), "reset");
            for (String[] singleton : SINGLETONS) {
                ReflectionHelpers.setStaticField(Class.forName(singleton[0], true, loader), singleton[1], null);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
