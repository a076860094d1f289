/*
 * Shows blog posts in a scrolling grid, loaded page by page from the web service. It covers one
 * show when a showID argument is given, or all shows with a category bar to filter by. onCreate
 * reads the arguments, which decide the mode. onCreateView builds the grid, pull-to-refresh and
 * banner, and in show mode requests page 0 at once; in category mode loading waits for the
 * category broadcast, which selects the first parent category. Each load goes through getBlogs,
 * and its answer reaches displayBlogs, where page 0 replaces the adapter's list and later pages
 * append.
 */
package ie.dalmetix.ie.spin1038.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crossbow.volley.toolbox.Crossbow;
import com.github.ksoichiro.android.observablescrollview.ObservableGridView;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.adapters.AdapterBlog;
import ie.dalmetix.ie.spin1038.android.customUI.SwipeRefreshLayout;
import ie.dalmetix.ie.spin1038.android.customUI.ViewCategoryFilter;
import ie.dalmetix.ie.spin1038.android.customUI.ViewShowBanner;
import ie.dalmetix.ie.spin1038.android.helpers.BroadcastHelper;
import ie.dalmetix.ie.spin1038.android.helpers.GoogleAnalyticsHelper;
import ie.dalmetix.ie.spin1038.android.helpers.ObservableScrollListener;
import ie.dalmetix.ie.spin1038.android.loaders.SpinDatabase;
import ie.dalmetix.ie.spin1038.android.models.Blog;
import ie.dalmetix.ie.spin1038.android.models.Category;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetBlogs;

import java.util.ArrayList;
import java.util.List;

public class FragmentBlogList extends FragmentBaseChild implements AdapterView.OnItemClickListener, AdapterBlog.InfiniteListener, SwipeRefreshLayout.OnRefreshListener, ViewCategoryFilter.Listener, ObservableScrollListener.Listener {

    private SwipeRefreshLayout swipeLayout;
    /**
     * Set only from the fragment arguments; when empty, the list runs in category mode (see
     * showCategoryBar).
     */
    private String showID;
    private View progress;
    /**
     * Parent categories from the local database, kept on the fragment so a recreated view can
     * rebuild the filter bar from them.
     */
    private List<Category> categories = new ArrayList<>();
    /**
     * Category whose posts are requested; null stands for all categories, which onFilterChange
     * maps from the "all" entry.
     */
    private Category selectedCategory;
    private AdapterBlog adapter;
    private ViewCategoryFilter categoryFilter;
    /**
     * Assigned only in show mode; while null, minimise and maximise fall back to the base class's
     * default target.
     */
    private LinearLayout container;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance, not per view, so loaded posts survive the view being
        // rebuilt.
        adapter = new AdapterBlog(getActivity(), this);

        if (getArguments() != null){
            showID = getArguments().getString("showID");
        }
    }


    /**
     * True when no show ID was passed, meaning the list covers all shows and uses the category
     * bar.
     */
    private boolean showCategoryBar(){
        return TextUtils.isEmpty(showID);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (showCategoryBar()){
            // The receiver is needed only in category mode; this registration is paired with the
            // unregister in onDestroyView under the same condition.
            BroadcastHelper.registerCategoryChangedReceiver(getActivity(), categoryUpdateReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (showCategoryBar()) {
            BroadcastHelper.unregisterLocalReceiver(getActivity(), categoryUpdateReceiver);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_blog_list, container, false);

        ObservableGridView gridView = (ObservableGridView) root.findViewById(R.id.grid_view);
        ObservableScrollListener listener = new ObservableScrollListener(this);
        gridView.setScrollViewCallbacks(listener);
        gridView.setOnScrollListener(listener);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(R.color.pink, R.color.gray, R.color.pink, R.color.gray);
        swipeLayout.setOnRefreshListener(this);

        categoryFilter = (ViewCategoryFilter) root.findViewById(R.id.category_selector);
        categoryFilter.setListener(this);
        // Hidden but still taking its space until categories are known; it becomes visible in
        // onFilterChange, or below when categories are already held.
        categoryFilter.setVisibility(View.INVISIBLE);

        ViewShowBanner showBanner = (ViewShowBanner) root.findViewById(R.id.show_banner);
        showBanner.setVisibility(View.GONE);

        progress = root.findViewById(R.id.progress);


        // Show mode loads page 0 now and puts the show banner in place of the filter. It moves the
        // content down by twice the action bar height and zeroes the grid's top padding and the
        // progress margins.
        if (!showCategoryBar()){
            getBlogs(0);
            categoryFilter.setVisibility(View.GONE);
            showBanner.setData(showID, "Blog");
            showBanner.setVisibility(View.VISIBLE);

            this.container = (LinearLayout) root.findViewById(R.id.container);
            this.container.setTranslationY(actionBarDoubleHeight);
            gridView.setPadding(0, 0, 0, gridView.getPaddingBottom());
            ((FrameLayout.LayoutParams) progress.getLayoutParams()).setMargins(0, 0, 0, 0);
        } else {
            // In category mode no load starts here; the first request comes from the category
            // broadcast through onFilterChange.
            swipeLayout.setOffsets();
        }

        // When the view is recreated after categories were loaded, the bar is restored with the
        // same selection and nothing is reloaded.
        if (!categories.isEmpty()){
            categoryFilter.setData(categories, selectedCategory);
            categoryFilter.setVisibility(View.VISIBLE);
        }

        return root;
    }

    private BroadcastReceiver categoryUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts can arrive while the fragment has no activity, and without one the
            // database cannot be opened.
            if (getActivity()!=null) {
                SpinDatabase database = new SpinDatabase(getActivity());
                categories = database.getParentCategories();
                // An empty list leaves the previous selection and grid untouched; otherwise the
                // first parent category is selected and onFilterChange starts a fresh page-0 load
                // for it.
                if (categories.size() > 0) {
                    selectedCategory = categories.get(0);
                    categoryFilter.setData(categories, selectedCategory);
                    onFilterChange(selectedCategory);
                }
            }

        }
    };


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "Blog list screen", "Tapped", "Blog list item");

        // Both lists are built from every loaded post, not only the visible ones.
        // noRelatedShowBlogIDs is the subset with no related shows, and position is the tapped
        // grid position.
        ArrayList<String> blogIDs = new ArrayList<>(adapter.getCount());
        ArrayList<String> noRelatedShowBlogIDs = new ArrayList<>(adapter.getCount());
        for (Blog blog : adapter.getData()){
            blogIDs.add(blog.id);
            if (blog.relatedShows.size() == 0){
                noRelatedShowBlogIDs.add(blog.id);
            }
        }

        Bundle bundle = new Bundle();
        bundle.putStringArrayList("blogIDs", blogIDs);
        bundle.putStringArrayList("noRelatedShowBlogIDs", noRelatedShowBlogIDs);
        bundle.putInt("position", position);

        FragmentBlogDetail fragment = new FragmentBlogDetail();
        fragment.setArguments(bundle);
        getContainer().replaceFragment(fragment);
    }

    private void getBlogs(final int page) {

        // On failure both the refresh spinner and the paging progress view are cleared so the user
        // can retry; the adapter keeps its data.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (swipeLayout != null) {
                    swipeLayout.setRefreshing(false);
                }
                hideProgress();
            }
        };

        // An answer for a category no longer selected is dropped; the newer request fills the grid.
        final Category category = selectedCategory;
        Response.Listener<List<Blog>> listener = new Response.Listener<List<Blog>>() {
            @Override
            public void onResponse(List<Blog> response) {
                if (category != selectedCategory) {
                    return;
                }
                displayBlogs(page, response);
                if (swipeLayout != null && !swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }
            }
        };

        // Show mode asks for the show's posts. A selected category with a parentCategory value
        // asks by that value. Otherwise the unfiltered list is requested; for example, with
        // selectedCategory null this is RequestGetBlogs(page, ...).
        RequestGetBlogs request;

        if (TextUtils.isEmpty(showID)){
            if (selectedCategory==null || TextUtils.isEmpty(selectedCategory.parentCategory)) {
                request = new RequestGetBlogs(page, errorListener, listener);
            } else {
                request = new RequestGetBlogs(page, selectedCategory.parentCategory, true, errorListener, listener);
            }
        } else {
            request = new RequestGetBlogs(page, showID, errorListener, listener);
        }

        // Answers may come before the view exists or after it is gone, which is why the listeners
        // null-check swipeLayout and progress.
        Crossbow.get(getActivity()).addToQueue(request);

    }

    private void displayBlogs(int page, List<Blog> blogs) {
        // An empty page marks the adapter as having reached the end of the results.
        if (blogs.size()==0){
            adapter.setMaxResults(true);
        }

        // Page 0 comes from a refresh, a filter change or the first show-mode load, so it replaces
        // the list; higher pages come from loadMore and are appended, e.g. loadMore(2, ...)
        // answered with 10 posts adds them after the existing ones.
        if (page == 0) {
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(false);
            }
            adapter.swapData(blogs);
        } else {
            adapter.addData(blogs);
        }

        hideProgress();
    }

    @Override
    public void onRefresh() {
        // Reloads from page 0 with the current selection; the answer replaces the grid.
        getBlogs(0);
    }

    @Override
    public void loadMore(int page, int totalItemsCount) {
        // The progress view shown here is hidden again by displayBlogs, or when the request fails.
        getBlogs(page);
        showProgress();
    }

    private void showProgress(){
        if (progress!=null){
            progress.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress(){
        if (progress!=null){
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFilterChange(Category category) {
        // The grid is emptied at once so the old category's posts do not linger. selectedCategory
        // changes before getBlogs, so both the request and the stale-answer check in its listener
        // see the new value.
        categoryFilter.setVisibility(View.VISIBLE);
        minimise();
        adapter.swapData(null);
        this.selectedCategory = category;
        // The "all" entry is stored as null, which getBlogs turns into the unfiltered request.
        if (this.selectedCategory.isAll()){
            this.selectedCategory = null;
        }
        getBlogs(0);
    }

    @Override
    public void minimise() {
        // container is set only in show mode, where it is the view that moves; otherwise the base
        // class's default is used.
        if (container==null){
            super.minimise();
        } else {
            super.minimise(container);
        }
    }

    @Override
    public void maximise() {
        if (container==null){
            super.maximise();
        } else {
            super.maximise(container);
        }
    }
}
