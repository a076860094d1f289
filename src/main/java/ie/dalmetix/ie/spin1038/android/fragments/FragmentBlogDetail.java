package ie.dalmetix.ie.spin1038.android.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crossbow.volley.toolbox.Crossbow;
import com.crossbow.volley.toolbox.CrossbowImage;
import com.zendenia.internal.tools.RWLog;
import com.zendenia.internal.tools.Utils;
import com.zendenia.internal.tools.ViewUtils;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.customUI.CustomObservableScrollView;
import ie.dalmetix.ie.spin1038.android.helpers.AdHelper;
import ie.dalmetix.ie.spin1038.android.helpers.Config;
import ie.dalmetix.ie.spin1038.android.helpers.GoogleAnalyticsHelper;
import ie.dalmetix.ie.spin1038.android.helpers.ObservableScrollListener;
import ie.dalmetix.ie.spin1038.android.helpers.SpannableStringHelper;
import ie.dalmetix.ie.spin1038.android.models.Blog;
import ie.dalmetix.ie.spin1038.android.webservice.RequestGetBlog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the blog at index position of blogIDs. Next and previous never reload in place; each opens
 * a new instance with the same list and position plus or minus 1.
 */
public class FragmentBlogDetail extends FragmentBaseChild implements View.OnClickListener, ObservableScrollListener.Listener {
    private TextView date;
    private TextView title;
    private TextView author;
    private TextView relatedShow;
    private ArrayList<String> blogIDs = new ArrayList<String>();
    private ArrayList<String> noRelatedShowBlogIDs = new ArrayList<String>();
    private ImageView imageView;
    private View imageGradient;
    private ImageView share;
    private WebView webView;
    private LinearLayout bannerContainer;
    private Handler handler = new Handler();
    private Blog blog;
    private ImageView topNext;
    private ImageView topPrevious;
    private ImageView next;
    private ImageView previous;
    private int position;
    private String adPosition;

    // Analytics handling
    private Handler analyticsHandler = new Handler(Looper.getMainLooper());
    /**
     * Fires 15 s after setData. onDestroyView cancels it, so leaving sooner sends no "Read" event.
     */
    private Runnable timedAnalytiesRunnable = new Runnable() {
        @Override
        public void run() {
            GoogleAnalyticsHelper.get(getActivity()).tagEvent("Article", "Read", blog.title);
        }
    };

    private WebViewClient webViewClient = new WebViewClient() {
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Check if an article or not.
            RWLog.d("Loading url.... " + url);
            if (url.startsWith("http://www.station.example/page/")) {
                // Get the article ID
                String blogID = parseBlogID(url);
                if (!TextUtils.isEmpty(blogID)) {
                    // This is an article. Navigate to this, with a list of its own: the one held
                    // is shared with the argument bundles of the screens paged through.
                    blogIDs = new ArrayList<String>();
                    blogIDs.add(blogID);

                    navigateToBlog(R.id.next, 0);
                    return true;
                }
            }

            // Open an intent to view the link
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if(Utils.intentCanBeResolved(intent, getActivity())){
                startActivity(intent);
            }else{
                Toast.makeText(getActivity(), "Unable to load content", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The bottom arrows appear 500 ms after the content finishes loading. The top arrows
            // are set when the view is created.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Show the previous arrows unless this is the first post in the array
                    if (position != 0) {
                        previous.setVisibility(View.VISIBLE);
                        topPrevious.setVisibility(View.VISIBLE);
                    }

                    // Show the next arrows unless this is the last post in the array
                    if (position + 1 != blogIDs.size()) {
                        next.setVisibility(View.VISIBLE);
                        topNext.setVisibility(View.VISIBLE);
                    }
                }
            }, 500);
        }
    };

    private CustomObservableScrollView.ScrollListener scrollListener = new CustomObservableScrollView.ScrollListener() {
        @Override
        public void onScrollChanged(ScrollView scrollView, int scrollY) {
            // Parallax: the image and gradient move up half the scroll distance. Scrolling 200 px
            // gives -100.
            float y = (-scrollY) / 2f;
            imageView.setTranslationY(y);
            imageGradient.setTranslationY(y);
        }
    };

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the arguments
        View root = inflater.inflate(R.layout.fragment_blog_detail, container, false);
        // Views, adPosition and blogIDs are bound only here, and later code reads them without
        // checks. This fragment therefore relies on being given arguments.
        if (getArguments() != null) {
            adPosition = Config.get(getActivity()).getBlogAdPosition();

            // There should not be a situation where both args are supplied, put it's in listed priority order.
            if (getArguments().containsKey("blogIDs")) {
                // Detailed view this ID through an Blog array
                blogIDs = getArguments().getStringArrayList("blogIDs");

            } else if (getArguments().containsKey("blogID")) {
                // Detailed view of a single blog ID, anew each time the view is created
                blogIDs = new ArrayList<String>();
                blogIDs.add(getArguments().getString("blogID"));
            }

            if(getArguments().containsKey("noRelatedShowBlogIDs")){
                // Carried over from the previous instance, so a show found missing stays hidden
                // while paging.
                noRelatedShowBlogIDs = getArguments().getStringArrayList("noRelatedShowBlogIDs");
            }

            // Position in the array
            position = getArguments().getInt("position", 0);

            // Base layout
            imageView = (ImageView) root.findViewById(R.id.image);
            imageGradient = root.findViewById(R.id.image_gradient);
            author = (TextView) root.findViewById(R.id.author);
            date = (TextView) root.findViewById(R.id.date);
            relatedShow = (TextView) root.findViewById(R.id.related_show);
            title = (TextView) root.findViewById(R.id.title);
            previous = (ImageView) root.findViewById(R.id.previous);
            next = (ImageView) root.findViewById(R.id.next);
            topPrevious = (ImageView) root.findViewById(R.id.top_previous);
            topNext = (ImageView) root.findViewById(R.id.top_next);
            share = (ImageView) root.findViewById(R.id.share);
            bannerContainer = (LinearLayout) root.findViewById(R.id.banner);
            webView = (WebView) root.findViewById(R.id.web_view);

            CustomObservableScrollView scrollView = (CustomObservableScrollView) root.findViewById(R.id.scroll_container);
            ObservableScrollListener listener = new ObservableScrollListener(this, scrollView);
            scrollView.setScrollViewCallbacks(listener);
            scrollView.setListener(scrollListener);

            // The banner stays transparent until setData fades it in. INVISIBLE keeps the share
            // button's layout space while hiding it.
            bannerContainer.setAlpha(0f);
            previous.setVisibility(View.GONE);
            next.setVisibility(View.GONE);
            topPrevious.setVisibility(View.GONE);
            topNext.setVisibility(View.GONE);
            share.setVisibility(View.INVISIBLE);

            if (position != 0) {
                // Toggle in if the arguments are correct
                topPrevious.setVisibility(View.VISIBLE);
            }

            // With 3 IDs, position 2 is the last one and the top next arrow stays hidden.
            if (position + 1 != blogIDs.size()) {
                //Toggle in if the arguments are correct
                topNext.setVisibility(View.VISIBLE);
            }

            // Web view setup
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(webViewClient);

            // Attach event listeners
            ViewUtils.attachOnClickListeners(root, this, R.id.share, R.id.related_show, R.id.next, R.id.previous, R.id.top_next, R.id.top_previous);
        }

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Have we already loaded the blog?
        if (blog == null) {
            // No, we have to perform a web request to fill the object.
            // perform a request for the article.
            getBlogDetail(blogIDs.get(position));

        } else {
            // The blog is already loaded; populate the views.
            setData(blog);
        }

        // The same adAtTop() check is used in pause, resume and destroy, so each lifecycle call
        // reaches the ad view requested here.
        if (adAtTop()) {
            AdHelper.requestNewAd(this, R.id.upper_ad_view);
        } else {
            AdHelper.requestNewAd(this, true, R.id.lower_ad_view);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(adAtTop()){
            AdHelper.onPause(this, R.id.upper_ad_view);

        }else{
            AdHelper.onPause(this, R.id.lower_ad_view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adAtTop()){
            AdHelper.onResume(this, R.id.upper_ad_view);
        }else{
            AdHelper.onResume(this, R.id.lower_ad_view);
        }
    }

    @Override
    public void onDestroyView() {
        if(adAtTop()){
            AdHelper.onDestroy(this, R.id.upper_ad_view);

        }else{
            AdHelper.onDestroy(this, R.id.lower_ad_view);
        }
        // Cancels a pending "Read" event for a page the user has left.
        analyticsHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Retrieve an blog from the network.
     * @param blogID     Id to query the server with
     */
    private void getBlogDetail(String blogID) {
        RequestGetBlog request = new RequestGetBlog(blogID, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Fail silently
            }
        }, new Response.Listener<Blog>() {
            @Override
            public void onResponse(Blog blog) {
                // A screen left before the answer has no views to fill; it asks again on return.
                if (getView() != null) {
                    setData(blog);
                }
            }
        });

        Crossbow.get(getActivity()).addToQueue(request);
    }

    /**
     * Initially populate the views with the blog data.
     *
     * @param blog    Blog data model
     */
    private void setData(Blog blog) {
        this.blog = blog;

        date.setText(blog.readableDate);
        title.setText(blog.title);

        // Share button
        share.setVisibility(View.VISIBLE);

        // Author
        String authorBy = blog.getByAuthorString(getActivity());
        SpannableStringHelper.setFontSpannableString(getActivity(), author, R.string.font_italic, authorBy, blog.getAuthor(getActivity()));

        // Animate in the info
        bannerContainer.animate().alpha(1f).setDuration(250).start();

        // Check if there was a previous "no related show" error for this blog.
        if(noRelatedShowBlogIDs.contains(blog.id)){
            RWLog.v("No related show: " + blog.title);
            blog.relatedShows.clear();
        }

        // Related show
        if(blog.relatedShows.size() > 0){
            relatedShow.setVisibility(View.VISIBLE);
            relatedShow.setText(blog.relatedShows.get(0).title);
        }else{
            relatedShow.setVisibility(View.INVISIBLE);
        }

        // Image
        CrossbowImage image = CrossbowImage.from(getActivity());
        image.url = blog.imageLarge;
        image.fade = 250;
        image.into(imageView);

        // Handle blog content
        if(!TextUtils.isEmpty(blog.description)){
            // Relative links in the HTML resolve against this base URL. An empty description loads
            // nothing, so onPageFinished does not run and the bottom arrows stay hidden.
            webView.loadDataWithBaseURL("http://twitter.com", blog.description, "text/html", "utf-8", null);
        }

        // Tag GA event
        GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "User action", "Blog post read", blog.title + " - " + blog.readableDate);

        // Read analytics event
        analyticsHandler.removeCallbacks(timedAnalytiesRunnable);
        analyticsHandler.postDelayed(timedAnalytiesRunnable, 15000);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.share) {
            GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "Blog detail screen", "Tapped", "Share button");
            createShareIntent(view);

        } else if (view.getId() == R.id.related_show) {
            GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "Blog detail screen", "Tapped", "Related show button");
            webView.setVisibility(View.INVISIBLE);
            Bundle bundle = new Bundle();
            // Reached only when the button is visible, which setData allows only for a non-empty
            // list.
            bundle.putString("showID", blog.relatedShows.get(0).id);

            FragmentShowDetail fragment = new FragmentShowDetail();
            fragment.setArguments(bundle);
            ((FragmentBaseContainer) getParentFragment()).replaceFragment(fragment);

        } else if (view.getId() == R.id.next || view.getId() == R.id.top_next) {
            GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "Blog detail screen", "Tapped", "Next button");
            navigateToBlog(R.id.next, position + 1);

        } else if (view.getId() == R.id.previous || view.getId() == R.id.top_previous) {
            GoogleAnalyticsHelper.get(getActivity()).tagEvent(getActivity(), "Blog detail screen", "Tapped", "Previous button");
            navigateToBlog(R.id.previous, position - 1);
        }
    }

    /**
     * Move the user to a new entry based on the direction
     *
     * @param direction R.id.next to move forwards, anything else to move backwards
     * @param position  Position of the new entry in the array
     */
    private void navigateToBlog(int direction, int position) {
        // Hides the content and bottom arrows so they do not show during the slide transition.
        webView.setVisibility(View.INVISIBLE);

        previous.setVisibility(View.INVISIBLE);
        next.setVisibility(View.INVISIBLE);

        // Create new fragment
        Bundle bundle = new Bundle();
        // The new instance gets the same ID list and the no-related-show list, so paging keeps
        // both.
        bundle.putStringArrayList("blogIDs", blogIDs);
        bundle.putStringArrayList("noRelatedShowBlogIDs", noRelatedShowBlogIDs);
        bundle.putInt("position", position);

        FragmentBlogDetail fragment = new FragmentBlogDetail();
        fragment.setArguments(bundle);

        if (direction == R.id.next) {
            // Move forwards, to the left
            getContainer().replaceFragment(fragment);

        } else {
            // Move backwards, to the right
            getContainer().replaceFragmentReverseAnim(fragment);
        }
    }

    public void onBackPressed() {
        webView.setVisibility(View.INVISIBLE);
        previous.setVisibility(View.INVISIBLE);
        next.setVisibility(View.INVISIBLE);
    }

    private boolean adAtTop() {
        // Compared case-insensitively; any value other than "top" puts the ad at the bottom.
        return adPosition.equalsIgnoreCase("top");
    }

    private String parseBlogID(String url) {
        try {
            Uri uri = Uri.parse(url);
            List<String> list = uri.getPathSegments();
            // The third path segment is the ID. Fewer segments or any non-digit character yields
            // null.
            if (list != null && list.size() >= 3) {
                String entryID = list.get(2);
                if (TextUtils.isDigitsOnly(entryID)) {
                    return entryID;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Entry Share Functionality
     *
     * @param v View
     */
    private void createShareIntent(View v) {
        Intent share = new Intent(Intent.ACTION_SEND);
        // Builds "<title> #RadioExample", a blank line, then the link followed by a space.
        StringBuilder builder = new StringBuilder()
                .append(title.getText())
                .append(" #RadioExample")
                .append("\n\n")
                .append(blog.link)
                .append(" ");
        share.putExtra(Intent.EXTRA_TEXT, builder.toString());
        share.setType("text/plain");
        startActivity(share);
    }
}
