/*
 * Implements every Animation.AnimationListener callback as an empty method, so a subclass
 * overrides only the callbacks it needs.
 */
package com.zendenia.internal.adapters;

import android.view.animation.Animation;

public class AnimationListenerAdapter implements Animation.AnimationListener
{
    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
