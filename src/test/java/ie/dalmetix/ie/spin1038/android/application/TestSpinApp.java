package ie.dalmetix.ie.spin1038.android.application;

import java.lang.reflect.Method;

/**
 * SpinApp as Robolectric runs it (it picks up a Test-prefixed application class by itself). Robolectric
 * creates the application again for each test in one process, and Parse initializes once per process,
 * so Parse's plugins are reset first.
 */
public class TestSpinApp extends SpinApp {

    @Override
    public void onCreate() {
        try {
            Method getInstance = declared("com.parse.ParseCorePlugins", "getInstance");
            declared("com.parse.ParseCorePlugins", "reset").invoke(getInstance.invoke(null));
            declared("com.parse.ParsePlugins", "reset").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static Method declared(String type, String name) throws ReflectiveOperationException {
        Method method = Class.forName(type).getDeclaredMethod(name);
        method.setAccessible(true);
        return method;
    }
}
