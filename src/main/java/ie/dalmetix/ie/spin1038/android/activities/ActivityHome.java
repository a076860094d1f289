/*
 * Hosts three tab containers in a ViewPager that is kept in step with the action-bar tabs, plus a
 * FragmentPlayer in a container of its own. Launch intents, new intents and pushes received while
 * the activity is in front all pass through openIntent. That method opens a screen in the current
 * tab's container, an outside url, or the live stream. While the activity is resumed, a push
 * receiver with priority 10 turns each push into a dialog. Back first shrinks a maximised player,
 * then pops the current container, and only after that leaves the activity.
 */
package ie.dalmetix.ie.spin1038.android.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.android.volley.Response;
import com.crossbow.volley.toolbox.Crossbow;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.adapters.AdapterHomeTabs;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentBaseContainer;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentBlogDetail;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentBlogList;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentEpisodesList;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentPlayer;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentPodcastDetail;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentShowDetail;
import ie.dalmetix.ie.spin1038.android.helpers.AnalyticsConstants;
import ie.dalmetix.ie.spin1038.android.helpers.BroadcastHelper;
import ie.dalmetix.ie.spin1038.android.helpers.GoogleAnalyticsHelper;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.models.PodcastSeries;
import ie.dalmetix.ie.spin1038.android.services.IntentServiceInitialise;
import ie.dalmetix.ie.spin1038.android.services.IntentServicePush;
import ie.dalmetix.ie.spin1038.android.services.MediaPlayerService;
import ie.dalmetix.ie.spin1038.android.services.ReceiverNotification;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetPodcast;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetPodcastSeries;

import java.util.List;

/**
 * The single host activity: the action bar with the Schedule, Home and Blog tabs over a pager of
 * tab containers, and the player at the bottom. The header (action bar and tabs) is hidden while
 * the content scrolls down and shown again when it scrolls back. Pushes, notification taps and
 * reminder launches open their screen in the current tab.
 */
public class ActivityHome extends FragmentActivity implements ActionBar.TabListener, FragmentManager.OnBackStackChangedListener
{
    //=========================================================================
    public static final int TAB_SCHEDULE = 0;
    public static final int TAB_HOME = 1;
    public static final int TAB_BLOG = 2;

    /**
     * Indexed by tab position for the analytics event, so its order must match the TAB_ constants
     * and the order in which onCreate adds the tabs.
     */
    private static final String[] TAB_NAMES = {AnalyticsConstants.SCHEDULE_TAB, AnalyticsConstants.HOME_TAB, AnalyticsConstants.BLOG_TAB};

    //=========================================================================
    private ViewPager pager;
    /**
     * Supplies the container fragment for each pager position; currentContainer reads from it.
     */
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
        // A limit of 2 keeps all three pages attached even from an end tab, so each container
        // keeps its screens while it is off screen.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Each tab is added with setSelected false, so the only explicit selection is the home tab
        // below.
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_schedule).setTabListener(this), false);
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_home).setTabListener(this), false);
        actionBar.addTab(actionBar.newTab().setText(R.string.tab_blog).setTabListener(this), false);
        // The pager is moved first. Selecting the tab then runs onTabSelected, which sets the same
        // page and logs the home tab.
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

        // Runs on every creation, including recreation, unlike the launch-intent handling below.
        IntentServiceInitialise.update(this);

        // The player lives in the framework fragment manager, apart from the tabs in the support
        // manager. After recreation it is looked up by id rather than added a second time, and the
        // launch intent is not opened again.
        if (savedInstanceState != null)
        {
            playerFragment = (FragmentPlayer) getFragmentManager().findFragmentById(R.id.player_container);
        }
        else
        {
            playerFragment = new FragmentPlayer();
            getFragmentManager().beginTransaction().replace(R.id.player_container, playerFragment).commit();
            // The tab containers are attached by the pager's first layout.
            pager.post(new Runnable()
            {
                @Override
                public void run()
                {
                    openIntent(getIntent());
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the latest intent for code that reads it later.
        setIntent(intent);
        openIntent(intent);
    }

    //=========================================================================
    @Override
    protected void onResume()
    {
        super.onResume();
        // Taken before ReceiverNotification, so no system notification is posted while in front.
        BroadcastHelper.registerPushReceiver(this, pushReceiver, 10);
    }

    @Override
    protected void onPause()
    {
        // Unregistered when paused, so only a resumed activity intercepts pushes.
        BroadcastHelper.unregisterReceiver(this, pushReceiver);
        super.onPause();
    }

    /**
     * Receives pushes as an ordered broadcast. The INTERCEPTED result code it sets is what lets
     * ReceiverNotification skip its own notification.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            setResultCode(ReceiverNotification.INTERCEPTED);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHome.this)
                    .setTitle(R.string.app_name)
                    .setMessage(intent.getStringExtra("message"))
                    .setNegativeButton(android.R.string.cancel, null);
            // Open is offered only when the push carries a target; a plain message gets only
            // Cancel.
            if (intent.hasExtra("internalBundle") || intent.hasExtra("externalBundle"))
            {
                builder.setPositiveButton(R.string.push_open, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The captured push intent takes the same path as a launch intent.
                        openIntent(intent);
                    }
                });
            }
            builder.show();
        }
    };

    //=========================================================================
    /**
     * Opens what a push or a reminder launch points to: an "internalBundle" screen, an
     * "externalBundle" url outside the app, or the live stream for the reminded show.
     */
    private void openIntent(Intent intent)
    {
        // The checks run in this order, so an intent carrying both bundles opens the internal
        // screen.
        if (intent.hasExtra("internalBundle"))
        {
            openInternal(intent.getBundleExtra("internalBundle"));
        }
        else if (intent.hasExtra("externalBundle"))
        {
            // The url comes from the bundle's "url" key and is handed to whichever app handles
            // ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getBundleExtra("externalBundle").getString("url"))));
        }
        else if (intent.getBooleanExtra("reminder", false))
        {
            // Runs only when "reminder" is true. An intent with none of these extras, such as a
            // plain launcher start, opens nothing.
            playReminderShow(intent.getStringExtra("showID"));
        }
    }

    private void openInternal(final Bundle bundle)
    {
        // A missing or unknown type matches no branch, so nothing opens.
        String type = bundle.getString("type");
        if (IntentServicePush.TYPE_ARTICLE.equals(type))
        {
            // Each screen fragment is handed the push bundle itself through replaceFragment.
            currentContainer().replaceFragment(new FragmentBlogDetail(), bundle);
        }
        else if (IntentServicePush.TYPE_SHOW.equals(type))
        {
            currentContainer().replaceFragment(new FragmentShowDetail(), bundle);
        }
        else if (IntentServicePush.TYPE_SHOW_ARTICLES.equals(type))
        {
            currentContainer().replaceFragment(new FragmentBlogList(), bundle);
        }
        else if (IntentServicePush.TYPE_PODCAST_PUBLISH.equals(type))
        {
            currentContainer().replaceFragment(new FragmentPodcastDetail(), bundle);
        }
        else if (IntentServicePush.TYPE_TAB.equals(type))
        {
            // The tab arrives as a decimal string; for example, "2" selects the Blog tab, and the
            // page listener then selects the matching action-bar tab. A non-numeric value throws
            // NumberFormatException.
            pager.setCurrentItem(Integer.parseInt(bundle.getString("tab")));
        }
        else if (IntentServicePush.TYPE_PODCAST.equals(type))
        {
            // The podcast is fetched first. Only a successful response stores it under "podcast"
            // with position 0 and opens the detail, in whichever tab is current when the response
            // arrives. A failed request opens nothing.
            Crossbow.get(this).addToQueue(new RequestGetPodcast(this, bundle.getString("podcastID"), null, new Response.Listener<Podcast>()
            {
                @Override
                public void onResponse(Podcast podcast)
                {
                    bundle.putParcelable("podcast", podcast);
                    bundle.putInt("position", 0);
                    currentContainer().replaceFragment(new FragmentPodcastDetail(), bundle);
                }
            }));
        }
        else if (IntentServicePush.TYPE_PODCAST_SERIES.equals(type))
        {
            Crossbow.get(this).addToQueue(new RequestGetPodcastSeries(bundle.getString("seriesID"), null, new Response.Listener<List<PodcastSeries>>()
            {
                @Override
                public void onResponse(List<PodcastSeries> response)
                {
                    // Only the first series in the response is used. Its title, its seriesID as an
                    // int and its showID as a string are added to the bundle for
                    // FragmentEpisodesList.
                    PodcastSeries series = response.get(0);
                    bundle.putString("seriesTitle", series.seriesTitle);
                    bundle.putInt("seriesID", series.seriesID);
                    bundle.putString("showID", String.valueOf(series.showID));
                    currentContainer().replaceFragment(new FragmentEpisodesList(), bundle);
                }
            }));
        }
    }

    /**
     * Starts the live stream and has the service renew the show's reminder after ten minutes.
     */
    private void playReminderShow(final String showID)
    {
        // Logs the launch as coming from a reminder before playback starts.
        GoogleAnalyticsHelper.get(this).tagEvent(AnalyticsConstants.APP_LAUNCHED, AnalyticsConstants.APP_LAUNCHED_BY_REMINDER);
        // A one-off binding: the connection unbinds itself once it has made both service calls.
        MediaPlayerService.connect(this, new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                MediaPlayerService service = ((MediaPlayerService.MediaPlayerBinder) binder).getService();
                service.playLive();
                service.setAutoSetReminderShowID(showID);
                MediaPlayerService.disconnect(ActivityHome.this, this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        });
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
            // Reached only when popFragment returns false, meaning the current container had
            // nothing to pop.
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
        // A tab tap drives the pager. The pager's listener then finds the index already matching
        // and does not select the tab again.
        pager.setCurrentItem(tab.getPosition());
        // For example, position 0 logs TAB_NAMES[0], the schedule tab name.
        GoogleAnalyticsHelper.get(this).tagEvent(AnalyticsConstants.TABS, AnalyticsConstants.TAB_SELECTED, TAB_NAMES[tab.getPosition()]);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
    {
        // Tapping the tab that is already current sends its container back to its first screen.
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
