package com.bellemex.internal.interfaces;

/**
 * Told when the ad view switcher flips views without animation.
 */
public interface NoneAnimatedAdViewSwitchListener {

    void onAdPresenting();

    void onAdPresented();

    void onAdDismissing();

    void onAdDismissed();
}
