/*
 * Undoes an expand in a fixed order. The ad layouts are resized to the model's default width and
 * height and redrawn. The collapse animation plays only if animations are enabled and the model
 * has one. Ad updates then resume, and listeners hear of the collapse with the collapsed direction
 * and default size. Every value is read from the controller's model when the runnable runs, not
 * when it is built.
 */
package com.bellemex.adspace.runnables;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.internal.entity.AdAnimationObject;
import com.bellemex.internal.entity.AdDimensionObject;

/**
 * Shrinks an expanded ad back to its default size and resumes the ad updates. Does nothing once
 * the ad space is closed.
 */
public class CollapseAdRunnable implements Runnable {

    private AdSpaceController adSpaceController;

    public CollapseAdRunnable(AdSpaceController adSpaceController) {
        this.adSpaceController = adSpaceController;
    }

    @Override
    public void run() {
        AdDimensionObject adDimension = adSpaceController.model().getAdDimension();
        // Without a dimension object there is no default size to return to, so nothing is resized,
        // resumed or published.
        if (adSpaceController.isAdSpaceClosed() || adDimension == null) {
            return;
        }
        adSpaceController.resizeAdLayouts(adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
        adSpaceController.invalidateAdLayouts();
        AdAnimationObject adAnimation = adSpaceController.model().getAdAnimation();
        if (adSpaceController.isAdAnimationEnabled() && adAnimation != null && adAnimation.getCollapseAnimation() != null) {
            adSpaceController.getAdSpace().startAnimation(adAnimation.getCollapseAnimation());
        }
        adSpaceController.resumeAdUpdate();
        adSpaceController.publishAdCollapsed(adSpaceController.model().getAdBehaviour().getCollapsedDirection(),
                adDimension.getDefaultAdWidth(), adDimension.getDefaultAdHeight());
    }
}
