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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;
import ie.dalmetix.ie.spin1038.android.helpers.Config;
import ie.dalmetix.ie.spin1038.android.services.MediaPlayerService;

/**
 * Starts the app in its host, the way Android does: the station server from stubs/, then SpinApp and
 * ActivityHome under Robolectric. A first start plays live, so the host's audio decoder gets the
 * station's live audio for the stream URLs, Config's own and the server's. The looper runs until the
 * home screen's data has arrived and the player shows the song and show on air; the texts on screen
 * are printed and a screenshot is written to target/screenshot.png. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = ShadowExtractorClock.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Station.server();
        MediaPlayerService service = Station.bindPlayerService();
        Config config = Config.get(RuntimeEnvironment.getApplication());
        JsonObject streams = JsonParser.parseReader(new InputStreamReader(
                StartApp.class.getResourceAsStream("/stationdata/streams.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String url : new String[]{config.getPrimaryStreamURL(), config.getSecondaryStreamURL(),
                streams.get("favoured").getAsString(), streams.get("fallback").getAsString()}) {
            Station.giveAudio(url, 600, true);
        }
        ActivityHome activity = Robolectric.buildActivity(ActivityHome.class).setup().visible().get();
        final ViewGroup home = (ViewGroup) activity.findViewById(R.id.home_layout);
        View player = activity.getFragmentManager().findFragmentById(R.id.player_container).getView();
        TextView song = (TextView) player.findViewById(R.id.song), show = (TextView) player.findViewById(R.id.show_name);
        Station.idleUntil(() -> home.getChildCount() > 1 && service.isPlaying() && song.length() > 0 && show.length() > 0);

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
