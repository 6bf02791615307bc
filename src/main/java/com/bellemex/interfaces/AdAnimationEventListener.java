package com.bellemex.interfaces;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AnimationDirection;

/**
 * Receives the animations of an {@link AdSpace}: ads animating in and out (with the ad's width,
 * height, left and top), resizes, expands and collapses.
 */
public interface AdAnimationEventListener {

    void onAnimatingIn(AdSpace adSpace, int width, int height, int left, int top);

    void onAnimatedIn(AdSpace adSpace, int width, int height, int left, int top);

    void onAnimatingOut(AdSpace adSpace, int width, int height, int left, int top);

    void onAnimatedOut(AdSpace adSpace, int width, int height, int left, int top);

    void onAdResized(AdSpace adSpace, int width, int height);

    void onAdExpanded(AdSpace adSpace, AnimationDirection direction, int width, int height);

    void onAdCollapsed(AdSpace adSpace, AnimationDirection direction, int width, int height);
}
