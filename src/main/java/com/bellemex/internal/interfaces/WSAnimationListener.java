/*
 * Animation listener base that stubs start and repeat as no-ops, so subclasses implement only the
 * end callback.
 */
package com.bellemex.internal.interfaces;

import android.view.animation.Animation;

public abstract class WSAnimationListener implements Animation.AnimationListener
{
    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }

    @Override
    abstract public void onAnimationEnd(Animation animation);

    @Override
    public void onAnimationStart(Animation animation)
    {
    }
}
