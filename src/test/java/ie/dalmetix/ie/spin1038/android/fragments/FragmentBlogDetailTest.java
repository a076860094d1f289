/*
 * Robolectric tests of the blog post screen inside ActivityHome's tabs. Posts are opened from the
 * blog tab's grid, or placed straight into the home tab's container with a bundle of ids. Every
 * check waits on the screen a tab's container currently holds, read through FragmentHomeTest's
 * container and current helpers. The tests cover the rendered page and its arrows, sharing, links
 * between posts, the related-show link, Back restoring the list a post was paged through, and a
 * post left before its answer arrives.
 */
package ie.dalmetix.ie.spin1038.android.fragments;

import static ie.dalmetix.ie.spin1038.android.fragments.FragmentHomeTest.container;
import static ie.dalmetix.ie.spin1038.android.fragments.FragmentHomeTest.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendenia.internal.tools.Font;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.Station;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;
import ie.dalmetix.ie.spin1038.android.customUI.CustomTypefaceSpan;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A blog post opened from the blog tab's grid (newest first: 2001, 2002, 2003, ...).
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentBlogDetailTest {
    private ActivityHome activity;
    /**
     * This is the container of the tab under test, and openOnHome points it at the home tab
     * instead. view and text always read through it.
     */
    private FragmentBaseContainer container;

    @Before
    public void setUp() {
        Station.server();
        Station.bindPlayerService();
        activity = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // Selects the blog tab before fetching its container, so that the grid inside it gets
        // shown.
        activity.getActionBar().setSelectedNavigationItem(ActivityHome.TAB_BLOG);
        container = container(activity, ActivityHome.TAB_BLOG);
    }

    private View view(int id) {
        return current(container).getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Waits until the shown post has the title. */
    private void shows(String title) {
        // Also waits for a non-null view and a matching title, because a new FragmentBlogDetail is
        // in place before its view exists and its data has loaded.
        Station.idleUntil(() -> current(container) instanceof FragmentBlogDetail && current(container).getView() != null
                && text(R.id.title).equals(title));
    }

    private void openFromGrid(int position) {
        // Waits until the grid has laid out more children than position, so getChildAt(position)
        // is not null.
        Station.idleUntil(() -> current(container) instanceof FragmentBlogList && ((GridView) view(R.id.grid_view)).getChildCount() > position);
        GridView grid = (GridView) view(R.id.grid_view);
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    @Test
    public void postShowsItsPageAndMovesToItsNeighbours() {
        openFromGrid(1);
        shows("New album review");
        // The author line is "by " followed by the name, so the italic span starts at index 3,
        // just after that prefix.
        assertEquals("by Seán Walsh", text(R.id.author));
        Spanned author = (Spanned) ((TextView) view(R.id.author)).getText();
        CustomTypefaceSpan[] italic = author.getSpans(0, author.length(), CustomTypefaceSpan.class);
        assertEquals(3, author.getSpanStart(italic[0]));
        TextPaint paint = new TextPaint();
        italic[0].updateDrawState(paint);
        // Applying the span to a fresh paint must set exactly the italic typeface that Font loads.
        assertSame(Font.load(activity, R.string.font_italic).typeface, paint.getTypeface());
        assertTrue(text(R.id.date).length() > 0);
        assertEquals("Midday Mix", text(R.id.related_show));
        String html = shadowOf((WebView) view(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        // The html passed to the web view must contain the full YouTube watch link, and it is also
        // used as the failure message.
        assertTrue(html, html.contains("http://www.youtube.com/watch?v=abc123XYZ"));
        Station.idleUntil(() -> ((ImageView) view(R.id.image)).getDrawable() != null);
        assertEquals(View.VISIBLE, view(R.id.top_previous).getVisibility());
        View page = view(R.id.scroll_container);
        // The image moves by minus half of whatever scrollY comes to after clamping. For example,
        // a scrollY of 60 gives a translationY of -30.
        page.scrollTo(0, 60);
        assertTrue(page.getScrollY() > 0);
        assertEquals(-page.getScrollY() / 2f, view(R.id.image).getTranslationY(), 0.01f);

        // In grid order, next goes from 2002 to 2003. Previous then steps back through 2002 to
        // 2001, the first post in the list, where the previous arrow is gone.
        view(R.id.top_next).performClick();
        shows("Charity drive success");
        view(R.id.top_previous).performClick();
        shows("New album review");
        view(R.id.top_previous).performClick();
        shows("Festival line-up announced");
        assertEquals(View.GONE, view(R.id.top_previous).getVisibility());
    }

    @Test
    public void shareSendsTheTitleAndLink() {
        openFromGrid(0);
        shows("Festival line-up announced");
        view(R.id.share).performClick();
        Intent share = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Compares the exact text: title, hashtag, a blank line and the post's link, including the
        // trailing space.
        assertEquals("Festival line-up announced #RadioExample\n\nhttp://www.station.example/page/x/2001 ", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void linkToAnotherPostOpensItInTheAppAndTheRelatedShowOpensItsPage() {
        openFromGrid(2);
        shows("Charity drive success");
        WebView web = (WebView) view(R.id.web_view);
        // Returning true means the web view does not load the link itself; the app opens post 2001
        // instead. Reached by a link, that post shows no next arrow.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.station.example/page/x/2001"));
        shows("Festival line-up announced");
        assertEquals(View.GONE, view(R.id.top_next).getVisibility());

        view(R.id.related_show).performClick();
        Station.idleUntil(() -> current(container) instanceof FragmentShowDetail);
        assertEquals("101", current(container).getArguments().getString("showID"));
    }

    /** Opens a post in the home tab, as its tiles and the show pages do. */
    private void openOnHome(Bundle args) {
        activity.getActionBar().setSelectedNavigationItem(ActivityHome.TAB_HOME);
        container = container(activity, ActivityHome.TAB_HOME);
        // replaceFragment puts the post into the home tab's container with args as its arguments.
        container.replaceFragment(new FragmentBlogDetail(), args);
    }

    private static Bundle post(String id) {
        Bundle args = new Bundle();
        args.putString("blogID", id);
        return args;
    }

    @Test
    public void backFromALinkedPostPagesOnThroughTheFirstList() {
        Bundle args = new Bundle();
        // A list of ids with a position opens index 1, which is 2002, with 2001 and 2003 as its
        // neighbours.
        args.putStringArrayList("blogIDs", new ArrayList<>(Arrays.asList("2001", "2002", "2003")));
        args.putInt("position", 1);
        openOnHome(args);
        shows("New album review");
        WebView web = (WebView) view(R.id.web_view);
        // The link puts 2001 on top. Back returns to 2002, and its next arrow still leads to 2003,
        // so the list survived the linked post.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.station.example/page/x/2001");
        shows("Festival line-up announced");
        activity.onBackPressed();
        shows("New album review");
        view(R.id.top_next).performClick();
        shows("Charity drive success");
    }

    @Test
    public void aSinglePostSeenAgainAfterItsShowHasNoNextArrow() {
        // A post opened with a single blogID has no list. After the related show is visited and
        // left, the restored post still shows no next arrow.
        openOnHome(post("2001"));
        shows("Festival line-up announced");
        view(R.id.related_show).performClick();
        Station.idleUntil(() -> current(container) instanceof FragmentShowDetail);
        activity.onBackPressed();
        shows("Festival line-up announced");
        assertEquals(View.GONE, view(R.id.top_next).getVisibility());
    }

    @Test
    public void aPostLeftBeforeItLoadsIgnoresTheLateAnswer() {
        openOnHome(post("2004"));
        // Runs the pending transaction so the post is really added before Back removes it.
        container.getChildFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        container.getChildFragmentManager().executePendingTransactions();
        assertTrue(current(container) instanceof FragmentHome);
        // Waits until the server has received the request for post 2004 and at least a second has
        // passed. This gives the late answer time to arrive while the home screen is showing.
        long end = System.currentTimeMillis() + 1000;
        Station.idleUntil(() -> Station.server().requests().contains("GET /blog?id=2004") && System.currentTimeMillis() > end);
    }
}
