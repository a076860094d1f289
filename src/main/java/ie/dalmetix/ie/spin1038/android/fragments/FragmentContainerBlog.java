/*
 * Hosts the blog section's child fragments, starting with the blog list, and handles back presses
 * for detail screens pushed above it.
 */
package ie.dalmetix.ie.spin1038.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ie.dalmetix.ie.spin1038.android.R;

public class FragmentContainerBlog extends FragmentBaseContainer {

    private boolean isViewInitialised;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_container, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The flag makes initView run at most once per fragment instance, even if
        // onActivityCreated is called again.
        if (!isViewInitialised) {
            isViewInitialised = true;
            initView();
        }
    }


    private void initView() {
        // The list is the root of the child stack, added without animation or a back-stack entry,
        // so popping cannot remove it.
        replaceFragmentNoAnimNoBackstack(new FragmentBlogList());
    }

    @Override
    public boolean popFragment() {
        boolean isPop = false;
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            isPop = true;
            // When a blog detail is on top, the loop pops back-stack entries, first letting each
            // detail fragment found in the container run its own back handling.
            if (getChildFragmentManager().findFragmentById(R.id.container_framelayout) instanceof FragmentBlogDetail) {

                for (int i = 0; i < getChildFragmentManager().getBackStackEntryCount(); i++) {
                    Fragment f = getChildFragmentManager().findFragmentById(R.id.container_framelayout);
                    if (f instanceof FragmentBlogDetail) {
                        ((FragmentBlogDetail) f).onBackPressed();
                    }
                    getChildFragmentManager().popBackStack();
                }

            } else {

                getChildFragmentManager().popBackStack();
                isPop = true;
            }
        }

        // False only when the child back stack is empty, leaving the back press to the caller.
        return isPop;
    }
}
