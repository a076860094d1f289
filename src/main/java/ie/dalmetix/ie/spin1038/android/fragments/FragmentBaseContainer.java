/*
 * Shows child screens one at a time in a single container layout through the child fragment
 * manager, with optional back-stack entries and slide animations. A replace request made while
 * this fragment is not resumed is saved as a pending entry and replayed in arrival order on the
 * next resume. Back-stack changes are passed to one listener set from outside, and activity
 * results go to whichever child currently fills the container.
 */
package ie.dalmetix.ie.spin1038.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ie.dalmetix.ie.spin1038.android.R;

import java.util.LinkedList;
import java.util.Queue;

public abstract class FragmentBaseContainer extends Fragment{
    private boolean isRunning;
    /**
     * Filled by replaceFragment while paused or stopped, and emptied first in, first out by
     * onResume.
     */
    private Queue<PendingFragment> queue = new LinkedList<PendingFragment>();
    private FragmentManager.OnBackStackChangedListener listener;
    /**
     * Registered once in onAttach and only relays to listener, so listener can be set or swapped
     * later without registering again.
     */
    private FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            if(listener != null){
                listener.onBackStackChanged();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        getChildFragmentManager().addOnBackStackChangedListener(backStackChangedListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag must be set before draining, or replaceFragment would queue each polled entry
        // again and the loop would never end.
        this.isRunning = true;

        while (!queue.isEmpty()) {
            replaceFragment(queue.poll());
        }
    }

    @Override
    public void onPause() {
        // Cleared first so any replace requested from here until the next onResume is queued
        // instead of committed.
        this.isRunning = false;
        super.onPause();
    }

    public void replaceFragment(Fragment f) {
        // Default: add to the back stack and slide the new screen in from the right.
        replaceFragment(f, true, true, false);
    }

    public void replaceFragment(Fragment f, Bundle bundle) {
        f.setArguments(bundle);
        replaceFragment(f);
    }

    public void replaceFragmentNoAnim(Fragment f) {
        replaceFragment(f, true, false, false);
    }

    public void replaceFragmentNoAnimNoBackstack(Fragment f) {
        replaceFragment(f, false, false, false);
    }

    public void replaceFragmentReverseAnim(Fragment f) {
        replaceFragment(f, true, true, true);
    }

    private void replaceFragment(PendingFragment pendingFragment) {
        // Replays the flags exactly as they were captured when the request was queued.
        replaceFragment(pendingFragment.fragment, pendingFragment.addToStack, pendingFragment.animate, pendingFragment.reverseAnim);
    }

    private void replaceFragment(Fragment f, boolean addToStack, boolean animate, boolean reverseAnim) {
        // A null fragment is dropped here and never reaches the queue.
        if(getChildFragmentManager() == null || f == null) {
            return;
        }

        // If not running it is either paused or stopped; queue until resumed.
        if (!isRunning) {
            PendingFragment pendingFragment = new PendingFragment(f, addToStack, animate, reverseAnim);
            queue.add(pendingFragment);
        } else {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            if(addToStack) {
                // The entry is unnamed, so it can only be popped by position, not by name.
                transaction.addToBackStack(null);
            }

            if (animate) {
                if(reverseAnim){
                    // Reverse means backwards: the new screen enters from the left and the old one
                    // leaves to the right.
                    transaction.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                }else {
                    transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                }
            }

            transaction.replace(R.id.container_framelayout, f);
            transaction.commit();
        }
    }

    /**
     * Pop the current fragment if there is one available.
     * @return True if the fragment was successfully popped
     */
    public boolean popFragment() {
        boolean isPop = false;
        // Pops only the top entry; on an empty back stack it returns false so the caller can
        // handle back itself.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            isPop = true;
            getChildFragmentManager().popBackStack();
        }
        return isPop;
    }

    public void popToHome() {
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            // popBackStack is asynchronous, so the count stays fixed while this loop runs and one
            // pop is queued per entry; for example, 3 entries queue 3 pops.
            for (int i = 0; i < getChildFragmentManager().getBackStackEntryCount(); i++) {
                getChildFragmentManager().popBackStack();
            }
        }
    }

    public void addOnBackStackListener(FragmentManager.OnBackStackChangedListener listener){
        // Only one listener is kept; a second call replaces the first, and null stops forwarding.
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the child currently in the container receives the result; an empty container drops
        // it.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.container_framelayout);
        if(fragment != null){
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Holds the arguments of a replace request made while not running, until onResume replays it.
     */
    private static class PendingFragment{
        public PendingFragment(Fragment fragment, boolean addToStack, boolean animate, boolean reverseAnim) {
            this.fragment = fragment;
            this.addToStack = addToStack;
            this.animate = animate;
            this.reverseAnim = reverseAnim;
        }

        public final Fragment fragment;
        public final boolean addToStack;
        public final boolean animate;
        public final boolean reverseAnim;
    }
}
