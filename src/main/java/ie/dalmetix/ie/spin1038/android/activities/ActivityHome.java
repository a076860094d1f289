package ie.dalmetix.ie.spin1038.android.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.adapters.AdapterHomeTabs;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentBaseContainer;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentPlayer;
import ie.dalmetix.ie.spin1038.android.helpers.AnalyticsConstants;
import ie.dalmetix.ie.spin1038.android.helpers.GoogleAnalyticsHelper;
import ie.dalmetix.ie.spin1038.android.services.IntentServiceInitialise;

/**
 * The single host activity: the action bar with the Schedule, Home and Blog tabs over a pager of
 * tab containers, and the player at the bottom. The header (action bar and tabs) is hidden while
 * the content scrolls down and shown again when it scrolls back.
 */
public class ActivityHome extends FragmentActivity implements ActionBar.TabListener, FragmentManager.OnBackStackChangedListener
{
    //=========================================================================
    public static final int TAB_SCHEDULE = 0;
    public static final int TAB_HOME = 1;
    public static final int TAB_BLOG = 2;

    private static final String[] TAB_NAMES = {AnalyticsConstants.SCHEDULE_TAB, AnalyticsConstants.HOME_TAB, AnalyticsConstants.BLOG_TAB};

    //=========================================================================
    private ViewPager pager;
    private AdapterHomeTabs adapter;
    private FragmentPlayer playerFragment;

    //=========================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The content runs under the header, which the children offset by action_bar_double_height.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        adapter = new AdapterHomeTabs(getSupportFragmentManager(), this);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_schedule).setTabListener(this), false);
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_home).setTabListener(this), false);
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_blog).setTabListener(this), false);
        pager.setCurrentItem(TAB_HOME);
        actionBar.setSelectedNavigationItem(TAB_HOME);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // A swipe selects the tab; a tab tap has selected it already.
                if (actionBar.getSelectedNavigationIndex() != position)
                {
                    actionBar.setSelectedNavigationItem(position);
                }
            }
        });

        if (savedInstanceState == null)
        {
            playerFragment = new FragmentPlayer();
            getFragmentManager().beginTransaction().replace(R.id.player_container, playerFragment).commit();
        }
        else
        {
            playerFragment = (FragmentPlayer) getFragmentManager().findFragmentById(R.id.player_container);
        }

        IntentServiceInitialise.update(this);
    }

    //=========================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_downloads)
        {
            startActivity(new Intent(this, ActivityDownloads.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //=========================================================================
    /**
     * Hides the header. Called on every scroll gesture, so it does nothing when already hidden.
     */
    public void maximise()
    {
        if (getActionBar().isShowing())
        {
            getActionBar().hide();
        }
    }

    /**
     * Shows the header again.
     */
    public void minimise()
    {
        if (!getActionBar().isShowing())
        {
            getActionBar().show();
        }
    }

    //=========================================================================
    @Override
    public void onBackPressed()
    {
        if (playerFragment != null && playerFragment.isMaximised())
        {
            playerFragment.toggleSize();
        }
        else if (!currentContainer().popFragment())
        {
            super.onBackPressed();
        }
    }

    private FragmentBaseContainer currentContainer()
    {
        return adapter.getItem(pager.getCurrentItem());
    }

    //=========================================================================
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        pager.setCurrentItem(tab.getPosition());
        GoogleAnalyticsHelper.get(this).tagEvent(AnalyticsConstants.TABS, AnalyticsConstants.TAB_SELECTED, TAB_NAMES[tab.getPosition()]);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        currentContainer().popToHome();
    }

    //=========================================================================
    @Override
    public void onBackStackChanged()
    {
        // A new screen in a tab starts with the header shown.
        minimise();
    }
}
