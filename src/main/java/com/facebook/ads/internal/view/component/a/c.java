/*
 * Chooses and builds one of two ad layouts: the overlay layout a or the block layout d. The choice
 * uses the screen size captured once at class load, the ad's width and height, and the action bar
 * height. Landscape always takes the overlay. Portrait takes it only when the media, scaled to the
 * usable screen width, would be taller than the height left after the action bar and fixed
 * spacings. The palette is picked by orientation, and any given progress view is tinted from it
 * before the layout is built.
 */
package com.facebook.ads.internal.view.component.a;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.view.View;

import com.facebook.ads.internal.b.r;
import com.facebook.ads.internal.i.f;
import com.facebook.ads.internal.l.o;
import com.facebook.ads.internal.view.c.b.q;
import com.facebook.ads.internal.view.component.a_2;

public class c {

    /**
     * Screen height and width are read once when the class loads, so later rotation or size
     * changes are not reflected.
     */
    private static final int a;
    private static final int b;

    static {
        a = o.a.heightPixels;
        b = o.a.widthPixels;
    }

    // Screen height left after the action bar, the spacings and a fixed 16 dp
    private static int a(final int actionBarHeight) {
        final int heightMinusCta = actionBarHeight + (a_2.a * 2) + (d.a * 2) + o.a(16);
        return a - heightMinusCta;
    }

    /**
     * Convenience overload with no progress view and no close button.
     */
    public static b a(
            final Context context,
            final f adData,
            final com.facebook.ads.internal.view.e.a adEventListener,
            final View mediaView,
            final r colorPalette,
            final r colorPaletteLight,
            final int actionbarHeight,
            final int screenOrientation,
            final int adWidth,
            final int adHeight) {

        return a(context, adData, adEventListener, mediaView, colorPalette, colorPaletteLight,
                actionbarHeight, screenOrientation, adWidth, adHeight, null, null);
    }

    public static b a(
            final Context context,
            final f adData,
            final com.facebook.ads.internal.view.e.a adEventListener,
            final View mediaView,
            final r colorPalette,
            final r colorPaletteLight,
            final int actionbarHeight,
            final int screenOrientation,
            final int adWidth,
            final int adHeight,
            @Nullable final q progressView,
            @Nullable final View closeButton) {

        // Portrait uses colorPalette; landscape and any other orientation value use
        // colorPaletteLight.
        final r colorPaletteToUse =
                screenOrientation == Configuration.ORIENTATION_PORTRAIT ?
                        colorPalette :
                        colorPaletteLight;
        final boolean showInOneBlock = a(screenOrientation, adWidth, adHeight, actionbarHeight);

        // The progress bar color depends on whether the overlay layout is used
        if (progressView != null) {
            // Alpha 128 makes the tint about half transparent.
            progressView.setProgressBarColor(ColorUtils.setAlphaComponent(
                    colorPaletteToUse.a(showInOneBlock), 128));
        }

        // The overlay gets the action bar height as its close button offset, plus a landscape
        // flag. The block layout gets whether the ad's width-to-height ratio is below 0.9.
        return (showInOneBlock) ?
                new a(context, adData, adEventListener, mediaView,
                        progressView, closeButton, actionbarHeight, colorPaletteToUse, screenOrientation == Configuration.ORIENTATION_LANDSCAPE) :
                new d(context, adData, adEventListener, mediaView, progressView, closeButton,
                        a(adWidth, adHeight), colorPaletteToUse);
    }

    // Whether the width to height ratio is below 0.9
    private static boolean a(final int width, final int height) {
        // For example, 1080 by 1920 gives 0.5625, so the result is true. A zero or negative height
        // makes c return -1, which also counts as true.
        return c(width, height) < 0.9;
    }

    // Whether the height left on screen is less than the media height at full width
    private static boolean a(final int width, final int height, final int actionBarHeight) {
        return a(actionBarHeight) < b(width, height);
    }

    /**
     * Landscape short-circuits to true without measuring the media.
     */
    private static boolean a(final int screenOrientation,
                             final int adWidth,
                             final int adHeight,
                             final int actionbarHeight) {
        return screenOrientation == Configuration.ORIENTATION_LANDSCAPE ||
                a(adWidth, adHeight, actionbarHeight);
    }

    // Media height when scaled to the screen width minus the margins
    private static int b(final int adWidth, final int adHeight) {
        // The integer width minus margins is divided by the float ratio and truncated. For
        // example, if b is 1080 and d.a is 30, a 16:9 ad gives 1020 / 1.777, which is 573. A ratio
        // of -1 gives a negative height. A zero width gives infinity, which the cast turns into
        // Integer.MAX_VALUE.
        return (int) ((b - (d.a * 2)) / c(adWidth, adHeight));
    }

    private static float c(final int width, final int height) {
        // Width-to-height ratio as a float, or -1 when the height is not positive, so the division
        // never uses a zero height.
        return height > 0 ? (float) width / height : -1;
    }

}
