/*
 * Keeps ObservableScrollView's own scroll reporting, since super runs first, and then forwards the
 * vertical position of each change to one optional ScrollListener.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;

/**
 * ObservableScrollView that also reports each scroll to a ScrollListener.
 */
public class CustomObservableScrollView extends ObservableScrollView {
    private ScrollListener listener;

    public CustomObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener; null turns forwarding off.
     */
    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            // Only the new top offset t is passed on; the horizontal and old positions are
            // dropped.
            listener.onScrollChanged(this, t);
        }
    }

    public interface ScrollListener {
        void onScrollChanged(ScrollView scrollView, int scrollY);
    }
}
