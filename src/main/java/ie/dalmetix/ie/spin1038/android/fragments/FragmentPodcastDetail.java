/*
 * Shows one podcast at a time from a list passed in the fragment arguments and slides to the
 * neighbouring entry using two reusable detail views. On each move the view not currently showing
 * the podcast gets the new entry, is added to the container and slides in while the other slides
 * out. When the outgoing animation ends, the view that left is removed. The animating flag blocks
 * a second move until that removal has run. Choosing a series opens the episodes screen for a
 * result, and the returned list and position replace the current ones.
 */
package ie.dalmetix.ie.spin1038.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.zendenia.internal.adapters.AnimationListenerAdapter;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.activities.ActivityPodcastEpisodes;
import ie.dalmetix.ie.spin1038.android.customUI.ViewPodcastDetail;
import ie.dalmetix.ie.spin1038.android.helpers.PodcastDataResult;
import ie.dalmetix.ie.spin1038.android.models.Podcast;

import java.util.ArrayList;
import java.util.List;

public class FragmentPodcastDetail extends FragmentBaseChild implements ViewPodcastDetail.Listener {

    /**
     * Starts empty so a single "podcast" argument can be added to it, and is replaced outright
     * when a "podcasts" list is passed or the episodes screen returns.
     */
    private List<Podcast> podcasts = new ArrayList<>();
    /**
     * Index into podcasts of the entry in the active view. Each slide moves it by one, and the
     * episodes result sets it directly.
     */
    private int position;
    private FrameLayout container;
    /**
     * After setup only view1's tag is ever changed, so which view is current is decided by view1
     * alone: view1 when its tag is "active", otherwise view2.
     */
    private ViewPodcastDetail view1, view2;
    private Animation slideOutToLeft, slideOutToRight, slideInFromLeft, slideInFromRight;
    /**
     * Set when a slide starts and cleared only in the posted removal, so taps during a slide are
     * dropped rather than queued.
     */
    private boolean animating;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            slideOutToLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_left);
            slideOutToRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_right);
            slideInFromLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_left);
            slideInFromRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_right);
            // Fill-after keeps each view at its end position, so the view that slid out stays off
            // screen until it is removed instead of snapping back.
            slideOutToLeft.setFillAfter(true);
            slideOutToRight.setFillAfter(true);
            slideInFromLeft.setFillAfter(true);
            slideInFromRight.setFillAfter(true);

            // Without arguments nothing here runs, so the list stays empty and the animations stay
            // null. Bundle.getInt gives 0 when the key is absent.
            position = getArguments().getInt("position");

            if (getArguments().containsKey("podcasts")) {
                podcasts = getArguments().getParcelableArrayList("podcasts");

            } else if (getArguments().containsKey("podcast")) {
                Podcast podcast = getArguments().getParcelable("podcast");
                podcasts.add(podcast);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_podcast_detail, container, false);
        this.container = (FrameLayout) root.findViewById(R.id.container);

        view1 = new ViewPodcastDetail(getActivity());
        view2 = new ViewPodcastDetail(getActivity());
        view1.setListener(this);
        view2.setListener(this);
        view1.setTag("active");
        view2.setTag("inactive");

        // Only view1 is attached at first. view2 joins the container on the first slide.
        view1.setData(podcasts.get(position), position, podcasts.size());
        this.container.addView(view1);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        view1.onPause();
        view2.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        view1.onResume();
        view2.onResume();
    }

    @Override
    public void onDestroyView() {
        if (view1 != null)
            view1.onDestroy();

        if (view2 != null)
            view2.onDestroy();

        super.onDestroyView();
    }

    /**
     * Moves one entry forward. With view1 active at position 2, view1 is tagged inactive, view2
     * gets entry 3 and enters from the right, and view1 leaves to the left. On the next call
     * view1's tag is "inactive", so the else branch fills view1 with entry 4 and slides view2 out.
     */
    private void next() {
        if (animating)
            return;

        animating = true;

        // Update the position
        position++;

        if (view1.getTag().toString().equalsIgnoreCase("active")) {
            view1.setTag("inactive");
            view2.setData(podcasts.get(position), position, podcasts.size());
            container.addView(view2);
            view1.startAnimation(slideOutToLeft);
            view2.startAnimation(slideInFromRight);

        } else {
            view1.setTag("active");
            view1.setData(podcasts.get(position), position, podcasts.size());
            container.addView(view1);
            view1.startAnimation(slideInFromRight);
            view2.startAnimation(slideOutToLeft);
        }

        // The listener sits on the shared slide-out animation. Removal is posted to the container
        // rather than done inside the callback. It then uses view1's tag: an "inactive" view1 is
        // the one that left, otherwise view2 left.
        slideOutToLeft.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                container.post(new Runnable() {
                    @Override
                    public void run() {
                        animating = false;
                        if (view1.getTag().toString().equalsIgnoreCase("inactive"))
                            container.removeView(view1);
                        else
                            container.removeView(view2);
                    }
                });
            }
        });

    }

    /**
     * Mirror of next: position drops by one, the outgoing view leaves to the right, and the
     * incoming one enters from the left. The same tag handling applies, with removal tied to the
     * end of slideOutToRight.
     */
    private void previous() {
        if (animating)
            return;

        animating = true;

        // Update the position
        position--;

        if (view1.getTag().toString().equalsIgnoreCase("active")) {
            view1.setTag("inactive");
            view2.setData(podcasts.get(position), position, podcasts.size());
            container.addView(view2);
            view1.startAnimation(slideOutToRight);
            view2.startAnimation(slideInFromLeft);

        } else {
            view1.setTag("active");
            view1.setData(podcasts.get(position), position, podcasts.size());
            container.addView(view1);
            view1.startAnimation(slideInFromLeft);
            view2.startAnimation(slideOutToRight);
        }

        slideOutToRight.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                container.post(new Runnable() {
                    @Override
                    public void run() {
                        animating = false;
                        if (view1.getTag().toString().equalsIgnoreCase("inactive"))
                            container.removeView(view1);
                        else
                            container.removeView(view2);
                    }
                });
            }
        });
    }

    @Override
    public void navigateNext() {
        minimise();
        next();
    }

    @Override
    public void navigatePrevious() {
        minimise();
        previous();
    }

    @Override
    public void onClickSeriesEpisodes(Podcast podcast) {
        Intent intent = new Intent(getActivity(), ActivityPodcastEpisodes.class);
        intent.putExtra("podcast", podcast);
        // Request code 100 ties this launch to the check in onActivityResult.
        getContainer().startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // The new list is read from the PodcastDataResult singleton, and only the position
            // travels in the intent, defaulting to 0. The active view is refreshed in place
            // without a slide.
            podcasts = PodcastDataResult.getInstance().getData();
            position = data.getIntExtra("position", 0);
            getActiveView().setData(podcasts.get(position), position, podcasts.size());
        }
    }

    private ViewPodcastDetail getActiveView() {
        return view1.getTag().toString().equalsIgnoreCase("active") ? view1 : view2;
    }

}
