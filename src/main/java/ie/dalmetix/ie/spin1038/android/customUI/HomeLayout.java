/*
 * A vertical LinearLayout that builds home-screen rows of module views from HomeRow data, one
 * horizontal row per HomeRow. Square module sizes come from the layout's width, so setData stores
 * the rows and builds only once the width is non-zero. A one-shot global layout listener calls
 * setData again after the first layout pass. Each module view gets the same internal listener,
 * which forwards fragment pushes to the single outer Listener.
 */
package ie.dalmetix.ie.spin1038.android.customUI;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import ie.dalmetix.ie.spin1038.android.fragments.FragmentBaseChild;
import ie.dalmetix.ie.spin1038.android.models.HomeModule;
import ie.dalmetix.ie.spin1038.android.models.HomeRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class HomeLayout extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener {
    private List<HomeRow> homeRows = new ArrayList<>();

    /**
     * Number of rows added by the last build; a rebuild removes exactly that many children from
     * the top, so children added by others below them stay.
     */
    private int oldRowsCount;

    public HomeLayout(Context context) {
        super(context);
        init();
    }

    public HomeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HomeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HomeLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);

        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setData(Collection<HomeRow> homeRows) {
        // Kept as a copy, so a later change to the caller's collection doesn't alter what
        // onGlobalLayout rebuilds.
        this.homeRows = new ArrayList<>(homeRows);

        if (getWidth() != 0 && homeRows != null) {
            for (int i = 0; i < oldRowsCount; i++) {
                removeViewAt(0);
            }

            oldRowsCount = homeRows.size();

            List<HomeRow> tempList = new ArrayList<>(homeRows);
            // Rows are reversed and each is inserted at index 0, so the input order survives: A,
            // B, C inserts C, then B before it, then A, giving A, B, C above any other children.
            Collections.reverse(tempList);

            for (HomeRow homeRow : tempList) {
                LinearLayout row = getNewRow();

                for (HomeModule homeModule : homeRow.homeModules) {
                    int count = homeRow.homeModules.size();
                    ViewHomeModule viewHomeModule = homeModule.getModuleView(getContext());
                    viewHomeModule.setListener(moduleListener);

                    addToLayout(row, viewHomeModule, count);
                }

                addView(row, 0);
            }
        }
    }

    private void addToLayout(LinearLayout row, ViewHomeModule moduleView, int count) {
        // The width is split equally: 1080px over 3 modules gives 360x360 squares. count is at
        // least 1 here because the call comes from inside the loop over the modules.
        int size = getWidth() / count;
        LayoutParams layoutParams;

        // These four module types take the full row width and their own height instead of a
        // square.
        if (moduleView instanceof ViewHomeModuleNextShow || moduleView instanceof ViewHomeModuleTwitter
                || moduleView instanceof ViewHomeModuleFacebook || moduleView instanceof ViewHomeModuleShow) {
            layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        } else {
            layoutParams = new LayoutParams(size, size);
        }

        row.addView(moduleView, layoutParams);
    }

    private LinearLayout getNewRow() {
        LinearLayout linearLayout = new LinearLayout(getContext());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);

        return linearLayout;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private Listener listener;

    @Override
    public void onGlobalLayout() {
        // Removed before rebuilding so it fires once; later changes need an explicit setData.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);

        setData(homeRows);
    }

    /**
     * Shared by every module view built here.
     */
    private ViewHomeModule.Listener moduleListener = new ViewHomeModule.Listener() {
        @Override
        public void onPushNextFragment(FragmentBaseChild fragment) {
            if (listener != null) {
                listener.onNewFragment(fragment);
            }
        }
    };

    public static interface Listener {
        void onNewFragment(FragmentBaseChild fragment);
    }
}
