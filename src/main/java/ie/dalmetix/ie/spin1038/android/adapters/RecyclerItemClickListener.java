/*
 * Turns taps on RecyclerView rows into onItemClick callbacks that carry the row view and its
 * adapter position, without consuming any touch event. onInterceptTouchEvent finds the child under
 * the touch and feeds the event to a GestureDetector that reports true only on the up event of a
 * single tap.
 */
package ie.dalmetix.ie.spin1038.android.adapters;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private GestureDetector gestureDetector;
    private OnItemClickListener listener;

    public RecyclerItemClickListener(Context context, final OnItemClickListener listener) {
        this.listener = listener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();

        View childView = null;
        float translationX;
        float translationY;
        // Children are walked from last to first so the topmost drawn child wins where rows
        // overlap. Translation is added so moved or animated rows are hit where they appear.
        for (int i = view.getChildCount () - 1; i >= 0; i--) {
            childView = view.getChildAt(i);

            translationX = ViewCompat.getTranslationX(childView);
            translationY = ViewCompat.getTranslationY(childView);

            if (x >= childView.getLeft () + translationX &&
                    x <= childView.getRight() + translationX &&
                    y >= childView.getTop () + translationY &&
                    y <= childView.getBottom() + translationY) {
                break;
            }
            childView = null;
        }

        // Because of the && order, the detector sees only events that land on a child while a
        // listener is set.
        if (childView != null && listener != null && gestureDetector.onTouchEvent(motionEvent)) {
            listener.onItemClick(childView, view.getChildPosition(childView));
        }

        // Returning false leaves scrolling and the rows' own click handling untouched, so
        // onTouchEvent is never called with events.
        return false;
    }

    @Override public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {}

    @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }
}
