package ie.dalmetix.ie.spin1038.android.customUI;

import android.content.Context;
import android.util.AttributeSet;

import ie.dalmetix.ie.spin1038.android.R;

public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves the spinner below the action bar and tabs, for content that scrolls under them.
     */
    public void setOffsets() {
        int h = getResources().getDimensionPixelSize(R.dimen.action_bar_double_height);
        setProgressViewOffset(false, getProgressViewStartOffset() + h, getProgressViewEndOffset() + h);
    }
}
