package ie.dalmetix.ie.spin1038.android.helpers;

import android.widget.AbsListView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

/**
 * Turns scrolling into header hide/show: scrolling the content up calls maximise (header hidden),
 * scrolling back down or reaching the top calls minimise. A scroll view reports its own position;
 * lists report theirs through the AbsListView callbacks.
 */
public class ObservableScrollListener implements ObservableScrollViewCallbacks, AbsListView.OnScrollListener {

    public interface Listener {
        void maximise();

        void minimise();
    }

    private final Listener listener;
    private final ObservableScrollView scrollView;
    private boolean listAtTop = true;

    public ObservableScrollListener(Listener listener) {
        this(listener, null);
    }

    public ObservableScrollListener(Listener listener, ObservableScrollView scrollView) {
        this.listener = listener;
        this.scrollView = scrollView;
    }

    private boolean isAtTop() {
        return scrollView != null ? scrollView.getCurrentScrollY() <= 0 : listAtTop;
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Also catches a fling that ends at the top.
        if (isAtTop()) {
            listener.minimise();
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP && !isAtTop()) {
            listener.maximise();
        } else if (scrollState == ScrollState.DOWN || isAtTop()) {
            listener.minimise();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        listAtTop = firstVisibleItem == 0
                && (view.getChildCount() == 0 || view.getChildAt(0).getTop() >= view.getPaddingTop());
    }
}
