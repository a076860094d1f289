/*
 * Builds each page as a plain view from getViewForPosition. instantiateItem adds that view to the
 * container and returns it as the page key, and destroyItem removes the same view again.
 */
package com.zendenia.internal.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * PagerAdapter over plain views. Every page is rebuilt on notifyDataSetChanged.
 */
public abstract class RWPagerAdapter extends PagerAdapter
{
    public abstract View getViewForPosition(int position, ViewGroup container);

    public abstract Object getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        View view = getViewForPosition(position, container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // This holds because instantiateItem returns the view itself as the key.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Reporting every page as gone makes the pager destroy and re-instantiate each page
        // whenever the data changes.
        return POSITION_NONE;
    }
}
