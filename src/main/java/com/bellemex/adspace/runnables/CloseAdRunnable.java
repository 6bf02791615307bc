/*
 * Closes the ad space once. It marks the space closed, stops the media player and page loading in
 * the current and next web views, and tears down the AV controllers. It then either plays the
 * model's out-animation or hides the space at once. When animating, the inner listener publishes
 * dismissing and animating-out at the start, then animated-out, dismissed and the hide at the end,
 * so hiding waits for the animation.
 */
package com.bellemex.adspace.runnables;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.models.AdSpaceFrame;
import com.bellemex.internal.entity.AdAnimationObject;
import com.bellemex.internal.entity.AdDimensionObject;
import com.bellemex.internal.interfaces.WSAnimationListener;
import com.bellemex.internal.views.AdWebView;
import com.bellemex.internal.views.avrpc.AvInstanceHandler;

public class CloseAdRunnable implements Runnable {

    private AdSpaceController adSpaceController;

    public CloseAdRunnable(AdSpaceController adSpaceController) {
        this.adSpaceController = adSpaceController;
    }


    @Override
    public void run() {
        // The closed flag is set first thing inside this guard, so a second run returns
        // immediately and collapse callbacks stop being published.
        if (!adSpaceController.isAdSpaceClosed()) {
            try {
                adSpaceController.setAdSpaceClosed(true);
                // Splash ads skip only the closing notification; every other step still runs.
                if (!adSpaceController.isSplashAd()) {
                    adSpaceController.publishAdClosing();
                }
                adSpaceController.terminateMediaPlayer();
                AdWebView currentWebView = adSpaceController.getCurrentAdWebView();
                AdWebView nextWebView = adSpaceController.getNextAdWebView();
                AvInstanceHandler avihandler = adSpaceController.getAvInstanceHandler();
                // The next view may be absent; for the current view only the inner web view is
                // checked for null here.
                if (currentWebView.getWSWebView() != null) {
                    currentWebView.getWSWebView().stopLoading();
                }

                if (nextWebView != null && nextWebView.getWSWebView() != null) {
                    nextWebView.getWSWebView().stopLoading();
                }

                // Controllers are destroyed before the handler's list is cleared, so none is
                // dropped while still live.
                if (avihandler != null) {
                    avihandler.destroyAllControllers();
                    avihandler.clearAllControllers();
                }

                AdAnimationObject animationObject = adSpaceController.model().getAdAnimation();
                // Animation runs only when all five checks pass: animation enabled, an animation
                // object present, an out-animation on it, an inner web view present, and no modal
                // child view showing. Otherwise the space is hidden directly, and the dismissing
                // and dismissed events from the listener are not published.
                if (adSpaceController.isAdAnimationEnabled() && animationObject != null && animationObject.getOutAnimation() != null && currentWebView.getWSWebView() != null && !currentWebView.getWSWebView().isModalChildViewShowing()) {
                    AnimationSet animationSet = animationObject.getOutAnimation();
                    animationSet.setAnimationListener(new AnimationListener());
                    adSpaceController.startAnimation(animationSet);
                } else {
                    adSpaceController.hideAdSpaceWhileClosing();
                }

            } catch (Exception e) {
            }
        }
    }

    private class AnimationListener extends WSAnimationListener {
        /**
         * The frame is read when this listener is created, so both callbacks report the same left
         * and top, while the dimensions are read again in each callback.
         */
        AdSpaceFrame adSpaceFrame = adSpaceController.model().getFrame();

        @Override
        public void onAnimationStart(Animation animation) {
            AdDimensionObject currentDimensionObject = adSpaceController.model().getAdDimension();
            adSpaceController.publishAdDismissing();
            // The default ad width and height are reported, together with the frame's left and
            // top.
            adSpaceController.publishAnimatingOut(currentDimensionObject.getDefaultAdWidth(), currentDimensionObject.getDefaultAdHeight(), adSpaceFrame.getLeft(), adSpaceFrame.getTop());
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            AdDimensionObject currentDimensionObject = adSpaceController.model().getAdDimension();
            adSpaceController.publishAnimatedOut(currentDimensionObject.getDefaultAdWidth(), currentDimensionObject.getDefaultAdHeight(), adSpaceFrame.getLeft(), adSpaceFrame.getTop());
            adSpaceController.publishAdDismissed();
            // Hiding runs last, after the animated-out and dismissed events have been published.
            adSpaceController.hideAdSpaceWhileClosing();
        }

    }
}
