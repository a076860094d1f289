package ie.dalmetix.ie.spin1038.android.application;

import com.parse.Parse;

import org.robolectric.util.ReflectionHelpers;

/**
 * SpinApp as Robolectric runs it (it picks up a Test-prefixed application class by itself). Robolectric
 * creates the application again for each test in one process, and Parse initializes once per process,
 * so Parse is reset first (its command queue of the last test is dropped, not closed).
 */
public class TestSpinApp extends SpinApp {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(Parse.class, "eventuallyQueue", null);
        ReflectionHelpers.callStaticMethod(Parse.class, "destroy");
        super.onCreate();
    }
}
