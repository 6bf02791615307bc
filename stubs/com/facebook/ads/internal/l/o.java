/*
 * Stand-in for a Facebook Audience Network internal type (com.facebook.ads.internal.l.o) that the
 * app's copy of the library's ad layouts (com.facebook.ads.internal.view.component.a) calls: view
 * helpers and the screen's metrics.
 */
package com.facebook.ads.internal.l;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

public class o {
	/** The screen's metrics. */
	public static final DisplayMetrics a = Resources.getSystem().getDisplayMetrics();

	/** dp in pixels, rounded. */
	public static int a(int dp) {
		return Math.round(dp * a.density);
	}

	/** Gives the view an id of its own, so that layout rules can name it. */
	public static void a(View view) {
		view.setId(View.generateViewId());
	}

	public static void a(View view, Drawable background) {
		view.setBackground(background);
	}
}
