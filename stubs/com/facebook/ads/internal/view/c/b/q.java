/*
 * Stand-in for a Facebook Audience Network internal type (com.facebook.ads.internal.view.c.b.q)
 * that the app's copy of the library's ad layouts (com.facebook.ads.internal.view.component.a)
 * calls: the video's progress bar.
 */
package com.facebook.ads.internal.view.c.b;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.ProgressBar;

public class q extends ProgressBar {
	public q(Context context) {
		super(context, null, android.R.attr.progressBarStyleHorizontal);
	}

	public void setProgressBarColor(int color) {
		setProgressTintList(ColorStateList.valueOf(color));
	}
}
