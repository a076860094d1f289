/*
 * Supplies three pager tabs: the schedule, home and blog containers, in that order. Each is
 * created once in the constructor and kept in a list. getItem attaches the shared back-stack
 * listener to a fragment before returning it, so every tab the pager asks for reports back-stack
 * changes to that same listener.
 */
package ie.dalmetix.ie.spin1038.android.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ie.dalmetix.ie.spin1038.android.fragments.FragmentBaseContainer;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentContainerBlog;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentContainerHome;
import ie.dalmetix.ie.spin1038.android.fragments.FragmentContainerSchedule;

import java.util.ArrayList;
import java.util.List;

public class AdapterHomeTabs extends FragmentPagerAdapter {

  private List<FragmentBaseContainer> fragments = new ArrayList<>();
  private FragmentManager.OnBackStackChangedListener listener;

  public AdapterHomeTabs(FragmentManager fragmentManager, FragmentManager.OnBackStackChangedListener listener) {
    super(fragmentManager);
    this.listener = listener;
    // List order fixes the tab index: 0 is schedule, 1 is home and 2 is blog.
    fragments.add(new FragmentContainerSchedule());
    fragments.add(new FragmentContainerHome());
    fragments.add(new FragmentContainerBlog());
  }

  @Override
  public int getCount() {
    return fragments.size();
  }

  @Override
  public FragmentBaseContainer getItem(int i) {
    FragmentBaseContainer fragmentBaseContainer = fragments.get(i);
    fragmentBaseContainer.addOnBackStackListener(listener);
    return fragmentBaseContainer;
  }
}
