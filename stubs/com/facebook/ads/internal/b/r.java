/*
 * Stand-in for a Facebook Audience Network internal type (com.facebook.ads.internal.b.r) that the
 * app's copy of the library's ad layouts (com.facebook.ads.internal.view.component.a) calls: the
 * ad's colour palette.
 */
package com.facebook.ads.internal.b;

public class r {
	private final int overlayColor;
	private final int plainColor;

	/**
	 * @param overlayColor colour of the text and controls drawn over the media
	 * @param plainColor colour of the text and controls on the plain background
	 */
	public r(int overlayColor, int plainColor) {
		this.overlayColor = overlayColor;
		this.plainColor = plainColor;
	}

	/** The colour for a layout that draws over the media (true) or beside it (false). */
	public int a(boolean overMedia) {
		return overMedia ? overlayColor : plainColor;
	}
}
