/*
 * Inflates the shared fragment_container layout. The first time its activity is created, it puts
 * FragmentScheduleList in as the tab's root screen, with no animation and no back-stack entry.
 */
package ie.dalmetix.ie.spin1038.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ie.dalmetix.ie.spin1038.android.R;

/**
 * Hosts the schedule tab, as FragmentContainerBlog hosts the blog tab.
 */
public class FragmentContainerSchedule extends FragmentBaseContainer {

    private boolean isViewInitialised;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_container, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isViewInitialised) {
            // The flag lives on this instance, so when the same fragment object is told its
            // activity was created again, its existing screens are not replaced.
            isViewInitialised = true;
            replaceFragmentNoAnimNoBackstack(new FragmentScheduleList());
        }
    }
}
