/*
 * Static factories that each build a new Android Animation with fixed offsets, durations and fill
 * settings; the class cannot be instantiated. Most translations use RELATIVE_TO_SELF, where 1.0
 * means one full width or height of the animated view. The delta-taking factories and
 * verticalSlide use absolute pixels instead. Since every call creates a new object, these methods
 * never hand the same Animation instance to two callers.
 */
package com.bellemex.internal.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * A factory holding animations defined by WebSpace.
 * 
 */

public class AdAnimationsHolder {

    /**
     * The private constructor keeps the class to static use.
     */
    private AdAnimationsHolder() {
    }

    /**
     * The values are in milliseconds, as setDuration expects.
     */
    private static final long ANIMATION_DURATION_300 = 300;
    private static final long ANIMATION_DURATION_500 = 500;
    private static final long ANIMATION_DURATION_1000 = 1000;
    private static final long ANIMATION_DURATION_1250 = 1250;
    private static final long ANIMATION_DURATION_5000 = 5000;

    private static final long DEFAULT_START_OFFSET = 250;

    // Animation for adView collapse
    public static Animation bottomToBottom(int delta) {
        // Moves the view from its place to one pixel up (absolute -1) over 1000 ms. fillAfter
        // keeps that end offset after the animation finishes.
        Animation upToBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.ABSOLUTE, -1.0f);

        upToBottom.setDuration(ANIMATION_DURATION_1000);
        upToBottom.setFillAfter(true);

        return upToBottom;
    }

    // Animation for adView collapse
    public static Animation bottomToUp(int delta) {
        
        // The Y offset starts at delta pixels, where a positive value is downward, and ends at 0.
        // A delta of 100 makes the view rise 100 pixels into place.
        Animation upToBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, delta,
                Animation.RELATIVE_TO_SELF, 0.0f);

        upToBottom.setDuration(ANIMATION_DURATION_1000);
        upToBottom.setFillAfter(true);

        return upToBottom;
    }

    public static Animation collapseDown() {
        // Every from and to offset is 0, so the view does not move; fillAfter holds that position.
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setFillAfter(true);
        return anim;
    }

    public static Animation collapseUp() {
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setFillAfter(true);
        return anim;
    }

    // Animation for showing the adView
    public static Animation expandDown() {
        // Starts one view height above its place (-1.0) and slides down into place over 1250 ms. A
        // 200-pixel-tall view starts at y = -200.
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(ANIMATION_DURATION_1250);
        anim.setFillAfter(true);
        return anim;
    }

    // Animation for showing the adView
    public static Animation expandUp() {
        // Starts one view height below its place and slides up into place over 1250 ms.
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(ANIMATION_DURATION_1250);
        anim.setFillAfter(true);
        return anim;
    }

    public static Animation fadeIn() {
        // Alpha goes from fully transparent to opaque in 300 ms.
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        return animation;
    }

    public static Animation fadeOut() {
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(300);
        return animation;
    }

    public static Animation leftIn() {

        // The slide starts one view width to the left and ends in place over 1000 ms.
        AnimationSet anim = new AnimationSet(true);

        Animation slideRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        slideRight.setDuration(1000);
        anim.addAnimation(slideRight);

        return anim;
    }

    public static Animation leftOut() {
        AnimationSet anim = new AnimationSet(true);

        // Ends one width to the left. Neither the set nor the slide sets fillAfter, so the view
        // returns to its place once the animation ends.
        Animation slideLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        slideLeft.setDuration(1000);
        anim.addAnimation(slideLeft);

        return anim;
    }


    public static Animation none() {
        // Alpha stays at 1.0 with a zero duration, giving a non-null animation that changes
        // nothing. getAnimation returns it for unknown names.
        Animation an = new AlphaAnimation(1.0f, 1.0f);
        an.setDuration(0);
        return an;
    }

    public static Animation rightIn() {
        AnimationSet anim = new AnimationSet(true);

        // Starts one view width to the right and ends in place over one second.
        Animation slideRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        slideRight.setDuration(1000);
        anim.addAnimation(slideRight);

        return anim;
    }

    public static Animation rightOut() {
        AnimationSet anim = new AnimationSet(true);

        // Moves the view from its place to one width to the right over 1000 ms, without fillAfter.
        Animation slideRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        slideRight.setDuration(1000);
        anim.addAnimation(slideRight);

        return anim;
    }

    public static Animation rotateDown() {
        // Slides the view from its place to one height below over 5000 ms, with no rotation and no
        // fillAfter.
        Animation downToUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);

        downToUp.setDuration(ANIMATION_DURATION_5000);
        return downToUp;
    }

    // creates a rotateIn animation defined by WS
    public static Animation rotateIn(Rotate3dAnimation.ReferenceAxis axis) {

        AnimationSet anim = new AnimationSet(true);

        // Turns the view a full -360 degrees. Rotate3dAnimation.initialize replaces the 320 and 50
        // center with half the view's width and height, so the turn is about the view's center. A
        // depth of 0 adds no Z shift. Start offset 200 plus duration 800 ends at 1000 ms, together
        // with the slide.
        Animation left = new Rotate3dAnimation(0, -360, 320f, 50f, 0, true, axis);
        left.setDuration(800);
        left.setStartOffset(200);
        left.setRepeatCount(0);
        anim.addAnimation(left);

        // Runs in parallel with the rotation, sliding the view in from one width to the left.
        Animation slideRight = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        slideRight.setDuration(1000);

        anim.addAnimation(slideRight);

        return anim;
    }

    public static Animation rotateOut() {
        // Slides the view from its place to one height above over 5000 ms, without fillAfter.
        Animation upToDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
        upToDown.setDuration(ANIMATION_DURATION_5000);
        return upToDown;
    }

    // bring adView down to normal position
    public static Animation slideDownFromTop() {
        // Starts one height above and slides into place over 1000 ms. fillAfter holds the end
        // position.
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(ANIMATION_DURATION_1000);
        anim.setFillAfter(true);
        return anim;
    }

    // bring adView down
    public static Animation slideDownToBottom() {
        // Moves from its place to one height below and stays there through fillAfter.
        Animation upToBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1f);
        upToBottom.setDuration(ANIMATION_DURATION_1000);
        upToBottom.setFillAfter(true);

        return upToBottom;
    }

    // Bring adView up
    public static Animation slideUpFromBottom() {
        // Starts one height below and rises into place over 1000 ms.
        Animation bottomToUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        bottomToUp.setDuration(ANIMATION_DURATION_1000);
        bottomToUp.setFillAfter(true);
        return bottomToUp;
    }

    // Bring adView out to top
    public static Animation slideUpToTop() {
        // Moves from its place to one height above and stays there through fillAfter.
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);

        anim.setDuration(ANIMATION_DURATION_1000);
        anim.setFillAfter(true);
        return anim;
    }

    // Animation for adView collapse
    public static Animation upToBottom(int delta) {
        // Moves the view down by delta pixels; 80 ends 80 pixels lower, held there by fillAfter.
        Animation upToBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.ABSOLUTE, delta);
       
        upToBottom.setDuration(ANIMATION_DURATION_1000);
        upToBottom.setFillAfter(true);

        return upToBottom;
    }

    // Animation for adView collapse
    public static Animation upToUp(int delta) {
        // Starts at absolute 0 and ends one view height up, so the view slides up by its own
        // height and stays there.
        Animation upToUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f);
        upToUp.setDuration(ANIMATION_DURATION_1000);
        upToUp.setFillAfter(true);
       
        return upToUp;
    }

  //Animation for adView collapse
    public static Animation verticalSlide(int fromYDelta, int toYDelta) {
        // This constructor takes absolute pixel values in the order fromX, toX, fromY, toY. From 0
        // to 200 moves the view down 200 pixels in 500 ms and holds it there.
        Animation verticalTransAnim = new TranslateAnimation(0.0f, 0.0f, fromYDelta, toYDelta);
       
        verticalTransAnim.setDuration(ANIMATION_DURATION_500);
        verticalTransAnim.setFillAfter(true);
       
        return verticalTransAnim;
    }
    public static Animation zoomIn() {
        // Scales both axes from 0 to full size around a pivot at half the view's width and height,
        // so the view grows from its center over 1000 ms.
        Animation zoomIn = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        zoomIn.setDuration(ANIMATION_DURATION_1000);
        return zoomIn;
    }

    public static Animation zoomOut() {
        // Shrinks both axes from full size to 0 toward the view's center over 1000 ms, without
        // fillAfter.
        Animation zoomOut = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        zoomOut.setDuration(ANIMATION_DURATION_1000);
        return zoomOut;
    }
}
