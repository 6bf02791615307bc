/*
 * Lays out an ad as a content block centered above a full-width call-to-action button pinned to
 * the bottom. The block is an e holding the media view, the text container and the optional
 * progress and close views. The fitsHeightForAd flag, which c computes, decides whether e puts the
 * text over the media on a gradient or below it. When text is set with a positive ratio, the media
 * view is given a fixed height derived from the display width. The three boolean overrides return
 * false.
 */
package com.facebook.ads.internal.view.component.a;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.b.r;
import com.facebook.ads.internal.i.f;

/**
 * Places the media view and the text in a block above the call-to-action button.
 */
public class d extends b {

    /**
     * Content block that owns the media view; the text setter resizes it later.
     */
    private final e d;

    /**
     * System display width, read once at class load.
     */
    private static final int c = Resources.getSystem().getDisplayMetrics().widthPixels;

    public d(final Context context,
             final f adData,
             final com.facebook.ads.internal.view.e.a adEventListener,
             final View mediaView,
             @Nullable final View progressView,
             @Nullable final View closeButton,
             final boolean fitsHeightForAd,
             final r colorPalette) {

        // fitsHeightForAd serves both as the superclass's last argument and as e's choice of text
        // placement.
        super(context, adData, adEventListener, colorPalette, fitsHeightForAd);

        d = new e(context, mediaView);
        // Fills e with the media, close button, text container and progress view before e is
        // attached to the frame.
        d.a(progressView, closeButton, getTextContainer(), fitsHeightForAd);

        final RelativeLayout.LayoutParams ctaButtonLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        ctaButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The button spans the full width at the bottom, with margin a on all sides.
        ctaButtonLayoutParams.setMargins(a,a,a,a);
        getCtaButton().setLayoutParams(ctaButtonLayoutParams);

        final FrameLayout frameLayout = new FrameLayout(context);

        final RelativeLayout.LayoutParams frameLayoutLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // The frame fills the space above the button, and the block is centered inside it.
        frameLayoutLayoutParams.addRule(RelativeLayout.ABOVE, getCtaButton().getId());
        frameLayout.setLayoutParams(frameLayoutLayoutParams);

        final FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentLayoutParams.gravity = Gravity.CENTER;
        contentLayoutParams.setMargins(a, 0, a, 0);

        frameLayout.addView(d, contentLayoutParams);
        addView(frameLayout);
        // Both the frame and the button are added to this view; the frame's ABOVE rule refers to
        // the button by its id.
        addView(getCtaButton());
    }

    @Override
    public boolean a() {
        return false;
    }

    @Override
    protected boolean b() {
        return false;
    }

    @Override
    protected boolean c() {
        return false;
    }

    @Override
    public void a(final String text,
                  final String title,
                  final String subtitle,
                  final String ctaText,
                  final String image,
                  final double iconWidthToHeightRatio) {

        // Lets the superclass fill in the texts before the media is resized.
        super.a(text, title, subtitle, ctaText, image, iconWidthToHeightRatio);

        // A ratio of zero or less leaves the media height untouched. Otherwise the value
        // multiplies the display width minus two margins. For example, 0.5 with a width of 1080
        // and a of 30 gives 0.5 * 1020 = 510 pixels.
        if (iconWidthToHeightRatio > 0) {
            final int adHeight = (int) (iconWidthToHeightRatio * (c - a*2));
            d.a(adHeight);
        }
    }
}
