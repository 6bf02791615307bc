/*
 * Stand-in for Google Mobile Ads' ad size (com.google.android.gms.ads.AdSize): the three sizes the
 * app asks for, in dp. A smart banner is as wide as the screen and 50 dp high (90 dp on a screen
 * of 720 dp or more), as Google Mobile Ads sizes it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
	/** Width of the screen; with FULL_WIDTH, the height follows the screen too. */
	private static final int FULL_WIDTH = -1;
	private static final int AUTO_HEIGHT = -2;

	public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidthInPixels(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return width == FULL_WIDTH ? metrics.widthPixels : Math.round(width * metrics.density);
	}

	public int getHeightInPixels(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int dp = height;
		if (height == AUTO_HEIGHT)
			dp = metrics.heightPixels / metrics.density >= 720 ? 90 : 50;
		return Math.round(dp * metrics.density);
	}
}
