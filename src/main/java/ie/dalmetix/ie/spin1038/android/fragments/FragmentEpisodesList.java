/*
 * Lists a show's podcast episodes, loaded page by page from the web service, with pull-to-refresh
 * and a banner for the show. The first page is requested in onCreate, before any view exists, so
 * the answer may arrive before or after onCreateView. The adapter holds the data until the list
 * view is attached, and the listeners check the views for null. Page 0 replaces the adapter's data
 * and later pages from loadMore append. Tapping an episode passes the whole loaded list and the
 * position to the podcast detail screen.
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
import ie.dalmetix.ie.spin1038.android.adapters.AdapterPodcastGrid;
import ie.dalmetix.ie.spin1038.android.customUI.SwipeRefreshLayout;
import ie.dalmetix.ie.spin1038.android.customUI.ViewShowBanner;
import ie.dalmetix.ie.spin1038.android.helpers.ObservableScrollListener;
import ie.dalmetix.ie.spin1038.android.models.Podcast;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetPodcasts;

import java.util.List;

public class FragmentEpisodesList extends FragmentBaseChild implements AdapterView.OnItemClickListener, AdapterPodcastGrid.InfiniteListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollListener.Listener {

    private int seriesID;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeLayout;
    private AdapterPodcastGrid adapter;
    private String seriesTitle;
    private String showID;
    private LinearLayout container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter and the first page-0 load both depend on the arguments being present.
        if (getArguments()!=null){
            seriesTitle = getArguments().getString("seriesTitle");
            seriesID = getArguments().getInt("seriesID");
            showID = getArguments().getString("showID");
            adapter = new AdapterPodcastGrid(getActivity(), this, this);
            getPodcasts(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_episodes_list, container, false);

        this.container = (LinearLayout) root.findViewById(R.id.container);
        // The content is moved down by twice the action bar height; minimise and maximise move
        // this same container.
        this.container.setTranslationY(actionBarDoubleHeight);

        ObservableListView view = (ObservableListView) root.findViewById(R.id.grid_view);
        view.setAdapter(adapter);
        ObservableScrollListener listener = new ObservableScrollListener(this);
        view.setScrollViewCallbacks(listener);
        view.setOnScrollListener(listener);

        swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.pink, R.color.gray, R.color.pink, R.color.gray);
        swipeLayout.setOnRefreshListener(this);

        ViewShowBanner showBanner = (ViewShowBanner) root.findViewById(R.id.show_banner);
        showBanner.setData(showID, "Podcast");

        progressBar = (ProgressBar) root.findViewById(R.id.progress);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending podcast requests carry the tag set in getPodcasts, so leaving the view cancels
        // them and Volley delivers no answer for them.
        Crossbow.get(getActivity()).cancelAll("RequestGetPodcasts");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        // The detail screen receives every loaded episode, with position being the tapped row.
        bundle.putParcelableArrayList("podcasts", adapter.getData());
        bundle.putInt("position", position);

        FragmentPodcastDetail fragment = new FragmentPodcastDetail();
        getContainer().replaceFragment(fragment, bundle);
    }

    private void getPodcasts(final int page) {

        // On failure only the spinners are cleared; episodes already shown stay in the list.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(false);
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };

        Response.Listener<List<Podcast>> listener = new Response.Listener<List<Podcast>>() {
            @Override
            public void onResponse(List<Podcast> response) {
                displayPodcasts(page, response);
            }
        };

        RequestGetPodcasts request = new RequestGetPodcasts(getActivity(), page, showID, errorListener, listener);
        // Must match the tag cancelled in onDestroyView.
        request.setTag("RequestGetPodcasts");
        Crossbow.get(getActivity()).addToQueue(request);
    }


    private void displayPodcasts(int page, List<Podcast> podcasts) {

        // An empty page marks the adapter as having reached the end of the results.
        if (podcasts.size()==0){
            adapter.setMaxResults(true);
        }

        // Page 0 comes from onCreate or a refresh and replaces the list; higher pages come from
        // loadMore and are appended, e.g. page 1 with 10 episodes adds them after the first page.
        if (page == 0) {
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(false);
            }
            adapter.swapData(podcasts);
        } else {
            adapter.addData(podcasts);
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        getPodcasts(0);
    }

    @Override
    public void loadMore(int page, int totalItemsCount) {
        // Hidden again by displayPodcasts or by the error listener when the page answers.
        progressBar.setVisibility(View.VISIBLE);
        getPodcasts(page);
    }

    @Override
    public void minimise() {
        // container is assigned unconditionally in onCreateView, so it is always the target here,
        // with no fallback as in the blog list.
        super.minimise(container);
    }

    @Override
    public void maximise() {
        super.maximise(container);
    }
}
