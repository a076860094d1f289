/*
 * Lists a show's podcast series one page at a time from the network and opens the episode list for
 * a tapped series. Page 0 is requested when the fragment is created and again on pull-to-refresh,
 * and it replaces the adapter's data. Later pages come from the adapter's loadMore callback and
 * are appended. An empty page tells the adapter there is nothing more to load. The content
 * container starts shifted down by actionBarDoubleHeight, and minimise and maximise hand that
 * container to the base-class versions.
 */
package ie.dalmetix.ie.spin1038.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crossbow.volley.toolbox.Crossbow;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.adapters.AdapterPodcastSeries;
import ie.dalmetix.ie.spin1038.android.customUI.SwipeRefreshLayout;
import ie.dalmetix.ie.spin1038.android.customUI.ViewShowBanner;
import ie.dalmetix.ie.spin1038.android.helpers.ObservableScrollListener;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.models.PodcastSeries;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetPodcastSeries;

import java.util.List;

public class FragmentSeriesList extends FragmentBaseChild implements AdapterView.OnItemClickListener, AdapterPodcastSeries.InfiniteListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollListener.Listener {

    private String showID;
    private Podcast podcast;
    private ProgressBar progress;
    private LinearLayout container;
    private SwipeRefreshLayout swipeLayout;
    private AdapterPodcastSeries adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new AdapterPodcastSeries(getActivity(), this);

        // The series request uses podcast.showID, while the banner and the episode list receive
        // the separate "showID" argument.
        if (getArguments() != null) {
            podcast = getArguments().getParcelable("podcast");
            showID = getArguments().getString("showID");
        }

        // The first request goes out before any view exists, which is why the response paths check
        // swipeLayout and progress for null.
        getSeries(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_series_list, container, false);
        this.container = (LinearLayout) root.findViewById(R.id.container);
        this.container.setTranslationY(actionBarDoubleHeight);

        ObservableListView listView = (ObservableListView) root.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // One listener object serves both as the observable scroll callbacks and as the list's
        // plain scroll listener, and it reports back to this fragment.
        ObservableScrollListener scrollListener = new ObservableScrollListener(this);
        listView.setScrollViewCallbacks(scrollListener);
        listView.setOnScrollListener(scrollListener);

        ViewShowBanner viewShowLogo = (ViewShowBanner) root.findViewById(R.id.show_banner);
        viewShowLogo.setData(showID, "Series");

        swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.pink, R.color.gray, R.color.pink, R.color.gray);
        swipeLayout.setOnRefreshListener(this);

        progress = (ProgressBar) root.findViewById(R.id.progress);

        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions go to the adapter unchanged, since this list adds no header rows.
        PodcastSeries series = adapter.getItem(position);

        Bundle bundle = new Bundle();
        bundle.putString("seriesTitle", series.seriesTitle);
        bundle.putInt("seriesID", series.seriesID);
        bundle.putString("showID", showID);
        FragmentEpisodesList fragmentEpisodesList = new FragmentEpisodesList();
        fragmentEpisodesList.setArguments(bundle);
        getContainer().replaceFragment(fragmentEpisodesList);
    }

    /**
     * A failed request only stops the refresh spinner and hides the progress bar. The current list
     * is left as it is.
     */
    private void getSeries(final int page) {

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (swipeLayout != null)
                    swipeLayout.setRefreshing(false);
                hideProgress();
            }
        };

        Response.Listener<List<PodcastSeries>> listener = new Response.Listener<List<PodcastSeries>>() {
            @Override
            public void onResponse(List<PodcastSeries> response) {
                displaySeries(page, response);
            }
        };

        // page is captured by the response listener, so displaySeries knows whether to replace or
        // append. Errors only stop the spinner and hide the progress bar.
        RequestGetPodcastSeries requestGetPodcastSeries = new RequestGetPodcastSeries(page, podcast.showID, errorListener, listener);
        Crossbow.get(getActivity()).addToQueue(requestGetPodcastSeries);
    }


    private void displaySeries(int page, List<PodcastSeries> series) {

        // An empty page marks the adapter as complete before the data is applied. On a refresh,
        // that empty page also replaces the list with an empty one.
        if (series.size() == 0)
            adapter.setMaxResults(true);

        // A refresh or the first load (page 0) swaps in the new list and stops the spinner. A call
        // such as loadMore(3, …) appends page 3 and leaves the spinner alone.
        if (page == 0) {
            if (swipeLayout != null)
                swipeLayout.setRefreshing(false);

            adapter.swapData(series);

        } else
            adapter.addData(series);

        hideProgress();
    }

    @Override
    public void onRefresh() {
        getSeries(0);
    }

    @Override
    public void loadMore(int page, int totalItemsCount) {
        getSeries(page);
        // The progress bar appears only while a later page loads. It is hidden again when any page
        // is displayed or fails.
        showProgress();
    }

    /**
     * Both helpers skip the null progress bar, since responses can arrive before onCreateView has
     * run.
     */
    private void showProgress() {
        if (progress != null)
            progress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        if (progress != null)
            progress.setVisibility(View.GONE);
    }

    /**
     * Passes this fragment's container to the base-class version, which takes a view argument.
     */
    @Override
    public void minimise() {
        super.minimise(container);
    }

    @Override
    public void maximise() {
        super.maximise(container);
    }
}
