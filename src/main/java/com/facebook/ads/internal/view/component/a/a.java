/*
 * Lays out an ad with the media view filling the whole view and an overlay at the bottom drawn on
 * top of it. The overlay carries a dark bottom-to-top gradient behind a row holding the text
 * container and the call-to-action button. That row is stacked vertically in portrait and side by
 * side in landscape, and an optional progress view sits under it. An optional close button sits at
 * the top right, pushed down by offsetTop, which the factory c passes as the action bar height.
 */
package com.facebook.ads.internal.view.component.a;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.b.r;
import com.facebook.ads.internal.i.f;
import com.facebook.ads.internal.l.o;

/**
 * Places the text and the call-to-action button in an overlay on top of the media view.
 */
public class a extends b {

    public a(Context context, f adData, com.facebook.ads.internal.view.e.a adEventListener, View mediaView,
             @Nullable final View progressView, @Nullable final View closeButton,
             final int offsetTop, final r colorPalette, final boolean landscapeMode) {
        // The last argument passed to the superclass is true for this layout, whereas d passes its
        // fitsHeightForAd flag.
        super(context, adData, adEventListener, colorPalette, true);

        final RelativeLayout overlayContainer = new RelativeLayout(context);
        final RelativeLayout.LayoutParams ctaContainerLayoutParams = new RelativeLayout.LayoutParams(
                android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the whole overlay to the bottom of this view, over the lower part of the media.
        ctaContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The gradient runs from semi-opaque black at the bottom to fully transparent at the top,
        // so text placed on it has a dark backing.
        final GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x96000000, 0x00000000});
        gradientDrawable.setCornerRadius(0f);
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        o.a(overlayContainer, gradientDrawable);

        final LinearLayout textAndCta = new LinearLayout(context);
        // Portrait stacks the text above the button; landscape puts them in one row.
        textAndCta.setOrientation(landscapeMode ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        textAndCta.setGravity(Gravity.BOTTOM);
        o.a(textAndCta);

        final RelativeLayout.LayoutParams textAndCtaLayoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The bottom margin is halved when a progress view follows, leaving room for it below. For
        // example, with a of 24 the bottom margin is 12 instead of 24.
        textAndCtaLayoutParams.setMargins(a, 0, a, progressView == null ? a : a / 2);

        final LinearLayout.LayoutParams ctaContraLayoutParams = new LinearLayout.LayoutParams(
                landscapeMode ?
                        android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT :
                        android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The gap to the text goes on the button's left in landscape and on its top in portrait,
        // matching the row or column order.
        ctaContraLayoutParams.setMargins(landscapeMode ? a : 0, landscapeMode ? 0 : a, 0, 0);

        // In landscape the text takes the width left next to the button
        final LinearLayout.LayoutParams textContainerLayoutParams = new LinearLayout.LayoutParams(
                landscapeMode ?
                        0 :
                        LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        textContainerLayoutParams.setMargins(0, 0, 0, 0);
        // With width 0 in landscape, weight 1 lets the text take all the width the wrap-content
        // button leaves.
        textContainerLayoutParams.weight = 1;

        // The text is added before the button, so it sits above the button in portrait and to its
        // left in landscape.
        textAndCta.addView(getTextContainer(), textContainerLayoutParams);
        textAndCta.addView(getCtaButton(), ctaContraLayoutParams);
        overlayContainer.addView(textAndCta, textAndCtaLayoutParams);

        if (progressView != null) {
            final RelativeLayout.LayoutParams progressViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            progressViewLayoutParams.setMargins(0, 0, 0, 0);
            // Placed below the text and button row inside the same overlay, so it also lies on the
            // gradient.
            progressViewLayoutParams.addRule(RelativeLayout.BELOW, textAndCta.getId());
            overlayContainer.addView(progressView, progressViewLayoutParams);
        }

        // The media view is added before the overlay, so the overlay and the close button draw on
        // top of it.
        addView(mediaView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        addView(overlayContainer, ctaContainerLayoutParams);

        if (closeButton != null) {
            final RelativeLayout.LayoutParams closeButtonLayoutParams =
                    new RelativeLayout.LayoutParams(b, b);
            closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // offsetTop is added to the top margin so the button clears the action bar height that
            // c passes in.
            closeButtonLayoutParams.setMargins(a, a + offsetTop, a, a);
            addView(closeButton, closeButtonLayoutParams);
        }
    }

    @Override
    public boolean a() {
        return true;
    }
}
