/*
 * Shows one day's schedule in a list alongside the reminders for that day, with a day picker,
 * pull-to-refresh and an ad banner. Two loaders feed a single adapter. The schedule loader is
 * keyed by a day number, and the reminder loader by a millisecond window from seven hours after
 * the day's midnight to 24 hours after it. Picking a day or refreshing restarts both loaders with
 * new arguments and tells the adapter whether the day is past. Tapping a row opens the show's
 * detail screen. The loaders start in onViewCreated and are destroyed in onDestroyView, along with
 * the ad and queued requests carrying this screen's tag.
 */
package ie.dalmetix.ie.spin1038.android.fragments;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.crossbow.volley.toolbox.Crossbow;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.zendenia.internal.adapters.LoaderCallbacksAdapter;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.adapters.AdapterSchedule;
import ie.dalmetix.ie.spin1038.android.customUI.SwipeRefreshLayout;
import ie.dalmetix.ie.spin1038.android.customUI.ViewTXCalendar;
import ie.dalmetix.ie.spin1038.android.helpers.AdHelper;
import ie.dalmetix.ie.spin1038.android.helpers.Config;
import ie.dalmetix.ie.spin1038.android.helpers.DateHelper;
import ie.dalmetix.ie.spin1038.android.helpers.GoogleAnalyticsHelper;
import ie.dalmetix.ie.spin1038.android.loaders.LoaderReminders;
import ie.dalmetix.ie.spin1038.android.loaders.LoaderSchedule;
import ie.dalmetix.ie.spin1038.android.models.Reminder;
import ie.dalmetix.ie.spin1038.android.models.Show;

import java.util.List;

public class FragmentScheduleList extends FragmentBaseChild implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, ViewTXCalendar.Listener {

    /**
     * Tag passed to cancelAll in onDestroyView, so any queued request carrying it is dropped when
     * the view goes.
     */
    private static final String LISTEN_BACK_TAG = "listenbackschedule";

    private ListView listView;

    /**
     * day is the number handed to LoaderSchedule. midnight is the epoch millis at which the
     * selected day starts, and endOfDay is exactly one DAY_IN_MILLIS (86,400,000 ms) later.
     */
    private int day;
    private long midnight, endOfDay;
    private AdapterSchedule adapterSchedule;
    private ViewTXCalendar viewTxCalendar;
    private PublisherAdView publisherAdView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private Config config;
    private RequestQueue requestQueue;
    private LoaderManager loaderManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapterSchedule = new AdapterSchedule(getActivity());
        // These starting values come from DateHelper before any calendar selection. onDaySelected
        // overwrites them.
        day = DateHelper.getDay();
        midnight = DateHelper.epochMillisAtMidnight();
        // DAY_IN_MILLIS is 24 hours, so the reminder window ends at the next midnight.
        // On a clock-change day the real day is an hour longer or shorter than this.
        endOfDay = midnight + DateUtils.DAY_IN_MILLIS;
        requestQueue = Crossbow.get(getActivity()).requestQueue;
        // The loader manager belongs to the activity, not the fragment, so the loaders outlive
        // this view; onDestroyView destroys both by id for that reason.
        loaderManager = getActivity().getSupportLoaderManager();
        config = Config.get(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule_list, container, false);
    }

    /**
     * Wires the calendar, refresh layout, ad and list, then starts both loaders. initLoader reuses
     * a loader that already exists under that id, keeping its old arguments. The reminder window
     * runs from midnight plus DateHelper.hoursToMillis(7) up to endOfDay.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewTxCalendar = (ViewTXCalendar) view.findViewById(R.id.calendar);
        viewTxCalendar.setListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);

        publisherAdView = (PublisherAdView) view.findViewById(R.id.ad_unit);
        publisherAdView.loadAd(AdHelper.getAdRequest());
        publisherAdView.setAdListener(adListener);

        swipeRefreshLayout.setColorSchemeResources(R.color.pink, R.color.gray, R.color.pink, R.color.gray);
        swipeRefreshLayout.setOnRefreshListener(this);

        listView = (ListView) view.findViewById(R.id.listview);
        // The adapter is given the list here, and onDestroyView clears it with null, so the
        // adapter holds the view only while it exists.
        adapterSchedule.setAdapterView(listView);
        listView.setAdapter(adapterSchedule);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        // Load the show data
        loaderManager.initLoader(R.id.loader_schedule_id, getLoaderArgs(day), showLoaderCallbacks);

        // Load the reminder data
        loaderManager.initLoader(R.id.loader_reminders_id, getLoaderArgs(midnight + DateHelper.hoursToMillis(7), endOfDay), reminderLoaderCallbacks);
    }

    @Override
    public void onPause() {
        super.onPause();
        publisherAdView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        publisherAdView.resume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Loaders are destroyed after the view so no finished load can swap data into an adapter
        // whose list is gone.
        requestQueue.cancelAll(LISTEN_BACK_TAG);
        publisherAdView.destroy();
        adapterSchedule.setAdapterView(null);

        loaderManager.destroyLoader(R.id.loader_schedule_id);
        loaderManager.destroyLoader(R.id.loader_reminders_id);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "Schedule screen", "Tapped", "Schedule list item");
        GoogleAnalyticsHelper.get(getActivity()).tagEvent("User action", "Schedule interaction");

        // ListView positions count header rows, so they are subtracted first. With one header, the
        // first show row at position 1 maps to adapter index 0.
        String showID = adapterSchedule.getShowID(position - listView.getHeaderViewsCount());
        Bundle args = new Bundle();
        args.putString("showID", showID);
        FragmentShowDetail fragmentShowDetail = new FragmentShowDetail();
        getContainer().replaceFragment(fragmentShowDetail, args);
    }

    /**
     * The banner becomes visible only once an ad loads. On failure it is removed from layout, and
     * the list's padding is cleared on all four sides.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            GoogleAnalyticsHelper.get(publisherAdView.getContext()).tagEvent("Adverts", "Ad loaded");
            publisherAdView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            publisherAdView.setVisibility(View.GONE);
            listView.setPadding(0, 0, 0, 0);
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Every non-idle state logs, so one gesture that goes from touch scroll to fling sends the
        // pair of events twice.
        if (scrollState != SCROLL_STATE_IDLE) {
            GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "Schedule screen", "Swiped", "Schedule list");
            GoogleAnalyticsHelper.get(getActivity()).tagEvent("User action", "Schedule interaction");
        }
    }

    /**
     * Left empty; only the scroll state change is used.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    // Schedule loader
    private LoaderManager.LoaderCallbacks<List<Show>> showLoaderCallbacks = new LoaderCallbacksAdapter<List<Show>>() {
        @Override
        public Loader<List<Show>> onCreateLoader(int id, Bundle bundle) {
            int day = bundle.getInt("day");
            return new LoaderSchedule(getActivity(), day);
        }

        @Override
        public void onLoadFinished(Loader<List<Show>> loader, List<Show> data) {
            // Only the schedule load stops the refresh spinner; reminders arrive separately. The
            // null check covers a load that finishes when no view has been set up.
            adapterSchedule.swapShows(data);

            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setRefreshing(false);
        }
    };

    // Reminder loader
    private LoaderManager.LoaderCallbacks<List<Reminder>> reminderLoaderCallbacks = new LoaderCallbacksAdapter<List<Reminder>>() {
        @Override
        public Loader<List<Reminder>> onCreateLoader(int id, Bundle bundle) {
            long start = bundle.getLong("start");
            long end = bundle.getLong("end");
            return new LoaderReminders(getActivity(), start, end);
        }

        @Override
        public void onLoadFinished(Loader<List<Reminder>> loader, List<Reminder> data) {
            adapterSchedule.swapReminders(data);
        }
    };

    /**
     * The keys "day", "start" and "end" must match the ones read in the two onCreateLoader
     * methods.
     */
    private static Bundle getLoaderArgs(int day) {
        Bundle bundle = new Bundle();
        bundle.putInt("day", day);
        return bundle;
    }

    private static Bundle getLoaderArgs(long start, long end) {
        Bundle bundle = new Bundle();
        bundle.putLong("start", start);
        bundle.putLong("end", end);
        return bundle;
    }

    @Override
    public void onDaySelected(long midnightMillis, int day) {
        GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "Schedule screen", "Tapped", "Day");
        GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "User action", "Schedule interaction");

        this.day = day;
        midnight = midnightMillis;

        // Increase the reminders start by 7 hours
        long start = midnightMillis + DateHelper.hoursToMillis(7);
        endOfDay = midnight + DateUtils.DAY_IN_MILLIS;

        loaderManager.restartLoader(R.id.loader_schedule_id, getLoaderArgs(day), showLoaderCallbacks);
        loaderManager.restartLoader(R.id.loader_reminders_id, getLoaderArgs(start, endOfDay), reminderLoaderCallbacks);

        // A day counts as past only when its midnight is at least 24 hours before now. At 10:00,
        // today's midnight is later than yesterday 10:00, so today is not past. Yesterday's
        // midnight is earlier, so yesterday is past.
        if (midnight > System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)
            adapterSchedule.setInPast(false);
        else
            adapterSchedule.setInPast(true);
    }

    @Override
    public void onRefresh() {
        // Refresh reloads the stored day through onDaySelected, so it also sends that method's
        // "Day" analytics events.
        onDaySelected(midnight, day);
    }
}
