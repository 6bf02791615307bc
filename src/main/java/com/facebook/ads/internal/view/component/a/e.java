/*
 * Content block used by d. An inner container holds the media view, an optional close button at
 * the media's top right, and a vertical text container aligned to the media's bottom edge. Nothing
 * is shown until the four-argument a is called; it builds the children and attaches the inner
 * container to this view. When fitsGradient is true, the text goes inside the text container over
 * a dark gradient on the media; otherwise it is added to this view below the inner container,
 * centered. a(int) later fixes the media view to a pixel height.
 */
package com.facebook.ads.internal.view.component.a;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.l.o;
import com.facebook.ads.internal.view.component.h;

final class e extends RelativeLayout {

    /**
     * Inner container holding the media view and the views positioned against it.
     */
    private final com.facebook.ads.internal.view.component.e b_3;
    /**
     * The media view that the close button and the text container are positioned against.
     */
    private final View a;

    /**
     * Only creates the inner container; all children are added in the four-argument a.
     */
    public e(final Context context, final View mediaView) {
        super(context);

        this.a = mediaView;
        b_3 = new com.facebook.ads.internal.view.component.e(context);
        o.a(b_3);
    }

    /**
     * Replaces the media view's layout params with full width and the given height in pixels,
     * dropping any earlier params.
     */
    public void a(final int height) {
        a.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                height));
    }

    public void a(@Nullable final View progressView,
                  @Nullable final View closeButton,
                  @Nullable final h textComponent,
                  final boolean fitsGradient) {

        // The media is added first, so the close button and the text container draw over it.
        b_3.addView(a, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        if (closeButton != null) {
            final RelativeLayout.LayoutParams closeButtonLayoutParams =
                    new RelativeLayout.LayoutParams(b.b, b.b);
            // Aligned to the media's top and right edges, with margin b.a on every side.
            closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, a.getId());
            closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, a.getId());
            closeButtonLayoutParams.setMargins(b.a, b.a, b.a, b.a);
            b_3.addView(closeButton, closeButtonLayoutParams);
        }

        final LinearLayout textContainer = new LinearLayout(getContext());
        textContainer.setOrientation(LinearLayout.VERTICAL);
        final RelativeLayout.LayoutParams textContainerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The text container sits on the media's bottom edge, so its content overlays the lower
        // part of the media.
        textContainerLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, a.getId());

        if (textComponent != null) {
            // Either over the bottom of the media view or below it
            if (fitsGradient) {
                final LinearLayout.LayoutParams textComponentLayoutParams =
                        new LinearLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                textComponent.setAlignment(Gravity.LEFT);
                textComponentLayoutParams.setMargins(b.a / 2, b.a / 2, b.a / 2, b.a / 2);
                textContainer.addView(textComponent, textComponentLayoutParams);

                // Background gradient for text
                final GradientDrawable gradientDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.BOTTOM_TOP,
                        new int[]{0x96000000, 0x00000000});
                gradientDrawable.setCornerRadius(0f);
                gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                o.a(textContainer, gradientDrawable);
            } else {
                final RelativeLayout.LayoutParams textComponentLayoutParams =
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Added to this view rather than the inner container, below that container, with a
                // top gap of b.a and centered text.
                textComponentLayoutParams.addRule(RelativeLayout.BELOW, b_3.getId());
                textComponentLayoutParams.setMargins(0, b.a, 0, 0);
                textComponent.setAlignment(Gravity.CENTER);
                addView(textComponent, textComponentLayoutParams);
            }
        }

        // The progress view comes last in the text container. It follows the text when the text is
        // overlaid, and stands alone on the media bottom when the text is placed below.
        if (progressView != null) {
            textContainer.addView(progressView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
        }

        // The text container is added even when empty, after the media, so it draws on top.
        b_3.addView(textContainer, textContainerLayoutParams);

        // The inner container is attached last; text placed below it refers to it by its id.
        addView(b_3, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
    }
}
