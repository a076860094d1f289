/*
 * A ListView that asks its listener for the next page when the user scrolls within
 * BUFFER_ITEM_COUNT items of the end, and shows a footer while loading. setOnScrollListener is
 * overridden to add to a set, and one delegate installed on ListView notifies every listener in
 * it, including the paging one added in init. The paging state is itemCount (the total when the
 * last page was counted), isLoading (a request is outstanding) and enabled (cleared by
 * finishLoading, restored by reset). A page counts as arrived when the total grows by more than
 * one item.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.zendenia.internal.tools.RWLog;

import ie.dalmetix.ie.spin1038.android.R;

import java.util.HashSet;
import java.util.Set;

public class InfiniteListView extends ListView {
    public static final int BUFFER_ITEM_COUNT = 5;

    private InfiniteListener listener;
    private int currentPage = 0;
    private int itemCount = 0;
    private View listFooter;
    /**
     * Starts true, so nothing is requested until the first data arrives and clears it.
     */
    public boolean isLoading = true;
    private boolean enabled = true;

    private Set<OnScrollListener> onScrollListeners = new HashSet<>();
    /**
     * The only listener given to ListView itself.
     */
    private OnScrollListener onScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            for (OnScrollListener listener : onScrollListeners) {
                listener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            for (OnScrollListener listener : onScrollListeners) {
                listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    };

    public InfiniteListView(Context context) {
        super(context);
        init();
    }

    public InfiniteListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InfiniteListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    // Listeners are collected and notified through a single delegating listener
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // The set ignores duplicates and null, gives no fixed notification order and has no removal.
        if (l != null) {
            onScrollListeners.add(l);
        }
    }

    public void setListener(InfiniteListener listener) {
        this.listener = listener;
    }

    public void setCurrentPage(int page) {
        currentPage = page;
    }

    /**
     * Only the footer is removed; isLoading is left as it is.
     */
    public void onError() {
        if (getFooterViewsCount() != 0) {
            removeFooterView(listFooter);
        }
    }

    private void init() {
        // Calls the superclass directly to install the delegate, bypassing the collecting
        // override.
        super.setOnScrollListener(onScrollListener);

        // In the layout editor preview there is no footer and no paging listener.
        if (!isInEditMode()) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            listFooter = layoutInflater.inflate(R.layout.list_infinite_footer, this, false);

            // Goes through the override, so it joins the set like any other listener.
            setOnScrollListener(new OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (enabled) {
                        // A list that shrank, for example a cleared adapter, lowers itemCount; an
                        // empty list re-arms isLoading so the next data counts as a new page.
                        if (totalItemCount < itemCount) {
                            itemCount = totalItemCount;

                            if (totalItemCount == 0) {
                                isLoading = true;
                            }
                        }

                        // New data counts only if the total grows past itemCount by more than one:
                        // itemCount 20 and total 41 counts a page, while total 21 does not.
                        if (isLoading && totalItemCount - 1 > itemCount) {
                            isLoading = false;
                            itemCount = totalItemCount;
                            currentPage++;
                        }

                        // Total 41, 10 visible and first visible 27 gives 31 <= 32, so loadMore
                        // runs with the current page.
                        if (!isLoading && totalItemCount - visibleItemCount <= (firstVisibleItem + BUFFER_ITEM_COUNT)) {
                            isLoading = true;
                            if (listener != null) {
                                listener.loadMore(currentPage, totalItemCount);
                            }


                            // The footer is added once, even if several requests are made.
                            if (getFooterViewsCount() == 0) {
                                addFooterView(listFooter);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Clearing enabled stops every paging check in onScroll until reset is called.
     */
    public void finishLoading() {
        RWLog.buildStackTraceMessage("Finished loading....");
        enabled = false;
        isLoading = false;

        if (getFooterViewsCount() > 0) {
            removeFooterView(listFooter);
        }
    }

    public void reset() {
        enabled = true;
        // itemCount is left as it is. The first data to arrive counts as page 0, so page 1 is asked next.
        currentPage = 0;
    }

    public static interface InfiniteListener {
        void loadMore(int page, int totalItemCount);
    }
}
