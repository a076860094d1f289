package ie.dalmetix.ie.spin1038.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;

/**
 * Starts the app in its host, the way Android does: the station server from stubs/, then SpinApp and
 * ActivityHome under Robolectric. The looper runs until the home screen's data has arrived; the texts
 * on screen are printed and a screenshot is written to target/screenshot.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Station.server();
        Station.bindPlayerService();
        ActivityHome activity = Robolectric.buildActivity(ActivityHome.class).setup().visible().get();
        final ViewGroup home = (ViewGroup) activity.findViewById(R.id.home_layout);
        Station.idleUntil(() -> home.getChildCount() > 1);

        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Tabs: " + activity.getActionBar().getTabAt(0).getText() + " | "
                + activity.getActionBar().getTabAt(1).getText() + " | " + activity.getActionBar().getTabAt(2).getText());
        System.out.println("On screen:" + texts);

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
