package ie.dalmetix.ie.spin1038.android.activities;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.Station;

@RunWith(RobolectricTestRunner.class)
public class ActivityHomeTest {

    @Before
    public void setUp() {
        Station.server();
        Station.bindPlayerService();
    }

    @After
    public void tearDown() {
        Station.endProcess();
    }

    @Test
    public void startsOnHomeWithThreeTabsAndThePlayer() {
        ActivityHome activity = Robolectric.buildActivity(ActivityHome.class).setup().get();
        assertEquals(3, activity.getActionBar().getTabCount());
        assertEquals(ActivityHome.TAB_HOME, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(true, activity.getFragmentManager().findFragmentById(R.id.player_container) != null);
    }
}
