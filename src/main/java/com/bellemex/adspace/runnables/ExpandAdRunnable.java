/*
 * Grows the ad in a fixed order. Ad updates are paused first. The layouts are then resized to the
 * model's expanded width and height and redrawn. The expand animation plays only when animations
 * are enabled and the model has one. Listeners last get the expand direction and expanded size.
 * Like the collapse, it reads the model when it runs.
 */
package com.bellemex.adspace.runnables;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.internal.entity.AdAnimationObject;
import com.bellemex.internal.entity.AdDimensionObject;

/**
 * Grows an expandable ad to its expanded size. Ad updates pause while it is expanded. Does
 * nothing once the ad space is closed.
 */
public class ExpandAdRunnable implements Runnable {

    private AdSpaceController adSpaceController;

    public ExpandAdRunnable(AdSpaceController adSpaceController) {
        this.adSpaceController = adSpaceController;
    }

    @Override
    public void run() {
        AdDimensionObject adDimension = adSpaceController.model().getAdDimension();
        if (adSpaceController.isAdSpaceClosed() || adDimension == null) {
            return;
        }
        // Updates are paused before any layout change; CollapseAdRunnable's resumeAdUpdate call
        // undoes this.
        adSpaceController.pauseAdUpdate();
        adSpaceController.resizeAdLayouts(adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight());
        adSpaceController.invalidateAdLayouts();
        AdAnimationObject adAnimation = adSpaceController.model().getAdAnimation();
        if (adSpaceController.isAdAnimationEnabled() && adAnimation != null && adAnimation.getExpandAnimation() != null) {
            adSpaceController.getAdSpace().startAnimation(adAnimation.getExpandAnimation());
        }
        adSpaceController.publishAdExpanded(adSpaceController.model().getAdBehaviour().getExpandDirection(),
                adDimension.getExpandedAdWidth(), adDimension.getExpandedAdHeight());
    }
}
