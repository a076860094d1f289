package ie.dalmetix.ie.spin1038.android.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import ie.dalmetix.ie.spin1038.android.R;
import ie.dalmetix.ie.spin1038.android.activities.ActivityHome;

/**
 * Base for fragments shown inside a FragmentBaseContainer. It forwards maximise and minimise
 * requests to the hosting ActivityHome and can slide a view between two vertical offsets.
 */
public abstract class FragmentBaseChild extends Fragment {
    private ValueAnimator slideAnim;
    private ActivityHome activityHome;

    public int actionBarDoubleHeight;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be an ActivityHome. Any other activity makes this cast throw
        // ClassCastException.
        this.activityHome = (ActivityHome) activity;
        this.actionBarDoubleHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_double_height);
    }

    public FragmentBaseContainer getContainer(){
        return (FragmentBaseContainer) getParentFragment();
    }

    private ValueAnimator getAnimator(final View view){
        // Animates from actionBarDoubleHeight down to 0 over 250 ms, linearly. start() slides the
        // view up to 0, and reverse() runs the same range back down to actionBarDoubleHeight.
        slideAnim = ValueAnimator.ofFloat(actionBarDoubleHeight, 0f);
        slideAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setTranslationY((Float)animation.getAnimatedValue());
            }
        });
        slideAnim.setDuration(250);
        slideAnim.setInterpolator(new LinearInterpolator());
        return slideAnim;
    }

    public void maximise(View view){
        // Skips the slide while the last one still runs, or when the view already sits at 0.
        // Otherwise it would jump to the full offset and animate back.
        if((slideAnim == null || !slideAnim.isRunning()) && view.getTranslationY() != 0f){
            activityHome.maximise();
            getAnimator(view).start();
        }
    }

    public void minimise(View view){
        // Skips the slide while the last one still runs, or when the view is already at the full
        // offset.
        if((slideAnim == null || !slideAnim.isRunning()) && view.getTranslationY() != actionBarDoubleHeight){
            activityHome.minimise();
            getAnimator(view).reverse();
        }
    }

    public void maximise(){
        activityHome.maximise();
    }

    public void minimise(){
        activityHome.minimise();
    }

    /**
     * Correctly color the progress bar.
     *
     * @param color        Color resource id
     * @param progressBar  Relevant progress bar
     */
    public void setProgressBarTint(int color, ProgressBar progressBar) {
        int c = getResources().getColor(color);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop includes a native indeterminateTint method on the ProgressBar
            int[][] states = new int[][]{new int[0]};
            int[] colors = new int[]{c};
            ColorStateList colorStateList = new ColorStateList(states, colors);
            progressBar.setIndeterminateTintList(colorStateList);
        } else {
            // Apply a color filter to the progress drawable on older versions.
            progressBar.getIndeterminateDrawable().mutate().setColorFilter(c, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
