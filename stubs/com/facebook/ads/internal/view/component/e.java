/*
 * Stand-in for a Facebook Audience Network internal type (com.facebook.ads.internal.view.component
 * .e) that the app's copy of the library's ad layouts (com.facebook.ads.internal.view.component.a)
 * calls: the block that holds the media with what is drawn over it.
 */
package com.facebook.ads.internal.view.component;

import android.content.Context;
import android.widget.RelativeLayout;

public class e extends RelativeLayout {
	public e(Context context) {
		super(context);
	}
}
