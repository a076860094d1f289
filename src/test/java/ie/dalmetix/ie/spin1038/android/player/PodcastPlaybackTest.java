/*
 * Robolectric tests of podcast playback from the home screen, of a stream's overall-progress
 * arithmetic and of the custom seek bar. `setUp` binds the player service through `Station`, and
 * each playback test drives real views and then polls that service with `Station.idleUntil`,
 * because playback and seeking move on asynchronously. `tearDown` waits for `STOPPED`, so a test
 * ends only once its player has stopped. The main test runs in order: play, seek, recreate the
 * activity, pause, stop and play again. It checks that progress stored at stop is where the second
 * play resumes.
 */
package ie.dalmetix.ie.spin1038.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.ShadowExtractorClock;
import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;
import ie.dalmetix.ie.spin1038.android.adapters.AdapterListenBackParts;
import ie.dalmetix.ie.spin1038.android.customUI.FineSeekBar;
import ie.dalmetix.ie.spin1038.android.customUI.ViewPlayStreamButton;
import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;
import ie.dalmetix.ie.spin1038.android.helpers.SettingsHelper;
import ie.dalmetix.ie.spin1038.android.models.Stream;
import ie.dalmetix.ie.spin1038.android.models.StreamPart;
import ie.dalmetix.ie.spin1038.android.services.MediaPlayerService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowExtractorClock.class)
public class PodcastPlaybackTest {
    private MediaPlayerService service;

    @Before
    public void setUp() {
        Station.server();
        service = Station.bindPlayerService();
        // The return value is ignored; the call is made only for its effect before any activity is
        // built.
        SettingsHelper.getInstance(RuntimeEnvironment.getApplication()).isFirstTimeUser();
    }

    @After
    public void tearDown() {
        service.stopPlayer();
        // Without this wait, a player still stopping could carry into the next test's bound
        // service.
        Station.idleUntil(() -> service.getPlayerState() == PlayerStates.STOPPED);
    }

    @Test
    public void homePodcastPlaysSeeksListsItsPartsAndResumesAtItsStoredProgress() {
        // `setup()` takes the activity through create, start and resume, so the home views exist.
        ActivityController<ActivityHome> home = Robolectric.buildActivity(ActivityHome.class).setup();
        ViewPlayStreamButton play = podcastButton(home);
        Stream podcast = play.getStream();
        // Audio is registered for every part URL before the first tap, so whichever part the
        // player opens has data to play.
        for (StreamPart part : podcast.parts) {
            Station.giveAudio(part.getStreamUrl(), 600, false);
        }
        tap(play);
        // A position above 0 proves audio is actually flowing, not just that the play state
        // flipped.
        Station.idleUntil(() -> service.isPlaying() && service.getPosition() > 0);

        // The thresholds trace the expected steps: position above 0, then at least 15000 ms after
        // one forward seek, then at least 30000 ms after a second, then back under 30000 ms after
        // one backward seek.
        home.get().findViewById(R.id.seek_forward).performClick();
        Station.idleUntil(() -> service.getPosition() >= 15000);
        home.get().findViewById(R.id.seek_forward).performClick();
        Station.idleUntil(() -> service.getPosition() >= 30000);
        home.get().findViewById(R.id.seek_back).performClick();
        Station.idleUntil(() -> service.getPosition() < 30000);

        // Reopened while it plays, the player lists the podcast's parts.
        home.recreate();
        RecyclerView parts = home.get().findViewById(R.id.list_view);
        Station.idleUntil(() -> parts.getAdapter() instanceof AdapterListenBackParts);
        // A `RecyclerView` has no child rows until it is measured and laid out, so the 480×800
        // pass is what makes `getChildCount` meaningful.
        parts.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        parts.layout(0, 0, 480, 800);
        // One row per part must fit in the 800 px height for this count to match.
        assertEquals(podcast.parts.size(), parts.getChildCount());
        assertEquals(podcast.showTitle, ((TextView) parts.getChildAt(0).findViewById(R.id.show_name)).getText().toString());
        assertEquals(DateHelper.formattedMediumDate(podcast.startDate), ((TextView) parts.getChildAt(0).findViewById(R.id.date)).getText().toString());

        home.get().findViewById(R.id.mini_play_pause).performClick();
        Station.idleUntil(() -> service.isPaused());
        // Stop comes from the notification's Stop action after the mini player has paused, so
        // progress is stored from a paused player.
        Station.pressNotificationButton(R.id.notification_play_id, "Stop");
        // The button is looked up again after the stop, and its stream's `progressMS` is read only
        // once the service reports `STATE_STOPPED`.
        ViewPlayStreamButton playAgain = podcastButton(home);
        Station.idleUntil(() -> service.getState() == MediaPlayerService.STATE_STOPPED);
        long stored = playAgain.getStream().progressMS;
        // After seeking to at least 30000 ms and back once, the stored progress is still expected
        // to be at least 15000 ms.
        assertTrue(stored >= 15000);

        // Played again, it starts where it was paused, sooner than it could play there.
        tap(playAgain);
        Station.idleUntil(() -> service.isPlaying() && service.getPosition() >= stored);
    }

    private static ViewPlayStreamButton podcastButton(ActivityController<ActivityHome> home) {
        // The button's stream is filled in asynchronously, so both the view and its stream must be
        // present before it is returned.
        Station.idleUntil(() -> home.get().findViewById(R.id.play_button) != null
                && ((ViewPlayStreamButton) home.get().findViewById(R.id.play_button)).getStream() != null);
        return home.get().findViewById(R.id.play_button);
    }

    /** Taps the button until it has bound the player and started the stream. */
    private void tap(ViewPlayStreamButton play) {
        // The click runs inside the condition, so every poll clicks once more until the first poll
        // where the state is no longer `STATE_STOPPED`.
        Station.idleUntil(() -> {
            play.performClick();
            return service.getState() != MediaPlayerService.STATE_STOPPED;
        });
    }

    @Test
    public void aPartUnderASecondLongGivesAProgress() {
        // One part of 800 ms with 400 ms played must give an overall progress of 1 for that part's
        // URL, a non-zero result for a part shorter than a second.
        Stream stream = new Stream();
        StreamPart part = new StreamPart();
        part.partID = "1";
        part.setUrl("part");
        stream.parts.add(part);
        stream.progressMS = 400;
        stream.currentPartDurationMS = 800;

        assertEquals(1, stream.calculateOverallProgress("part"));
    }

    @Test
    public void aSeekBarBuiltInCodeDrawsAndADragAParentTakesOverEndsItsSeek() {
        // Built from code with no XML attributes, the bar is measured 500 px wide with an
        // unspecified height, then drawn once onto a 500×100 bitmap so its drawing path runs.
        FineSeekBar bar = new FineSeekBar(RuntimeEnvironment.getApplication());
        bar.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, 500, bar.getMeasuredHeight());
        bar.setMax(1000);
        bar.draw(new Canvas(Bitmap.createBitmap(500, 100, Bitmap.Config.ARGB_8888)));

        float y = bar.getHeight() / 2f;
        // A down at x 0, a move to x 100 and then `ACTION_CANCEL` mirror what a view receives when
        // a parent intercepts the gesture.
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        bar.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_CANCEL, 100, y, 0));
        // Because the cancel must end the drag, a position set afterwards from code has to stick:
        // 500 set, 500 read back.
        bar.setPosition(500);
        assertEquals(500, bar.getPosition());
    }
}
