/*
 * Stand-in for a Facebook Audience Network internal type (com.facebook.ads.internal.view.component
 * .a.b) that the app's copy of the library's ad layouts in the same package calls: the base of the
 * two ad layouts, which makes the text block and the call-to-action button that they place.
 */
package com.facebook.ads.internal.view.component.a;

import android.content.Context;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.b.r;
import com.facebook.ads.internal.i.f;
import com.facebook.ads.internal.l.o;
import com.facebook.ads.internal.view.component.h;

public abstract class b extends RelativeLayout {
	/** The margin around the layout's parts, in pixels. */
	public static final int a = o.a(12);
	/** The size of the close button, in pixels. */
	public static final int b = o.a(32);

	private final h textContainer;
	private final Button ctaButton;

	/**
	 * @param overMedia whether the texts are drawn over the media, which picks the palette's colour
	 */
	public b(Context context, f adData, com.facebook.ads.internal.view.e.a adEventListener, r colorPalette,
			boolean overMedia) {
		super(context);
		textContainer = new h(context, colorPalette.a(overMedia));
		o.a(textContainer);
		ctaButton = new Button(context);
		o.a(ctaButton);
	}

	/** Whether the media and the texts are in one block, the texts drawn over the media. */
	public abstract boolean a();

	/** Whether the title is shown. */
	protected boolean b() {
		return true;
	}

	/** Whether the subtitle is shown. */
	protected boolean c() {
		return true;
	}

	/**
	 * Fills in the ad's texts and the button's label. The icon image and its ratio are left to the
	 * layouts.
	 */
	public void a(String text, String title, String subtitle, String ctaText, String image,
			double iconWidthToHeightRatio) {
		textContainer.a(b() ? title : null, c() ? subtitle : null, text);
		ctaButton.setText(ctaText);
	}

	protected h getTextContainer() {
		return textContainer;
	}

	protected Button getCtaButton() {
		return ctaButton;
	}
}
