/*
 * Stand-in for a Facebook Audience Network internal type (com.facebook.ads.internal.view.component
 * .h) that the app's copy of the library's ad layouts (com.facebook.ads.internal.view.component.a)
 * calls: the ad's title, subtitle and body text in one column.
 */
package com.facebook.ads.internal.view.component;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class h extends LinearLayout {
	private final TextView title;
	private final TextView subtitle;
	private final TextView body;

	public h(Context context, int textColor) {
		super(context);
		setOrientation(VERTICAL);
		title = new TextView(context);
		subtitle = new TextView(context);
		body = new TextView(context);
		for (TextView text : new TextView[] { title, subtitle, body }) {
			text.setTextColor(textColor);
			addView(text);
		}
	}

	/** Shows the texts; a null one is left out. */
	public void a(String titleText, String subtitleText, String bodyText) {
		show(title, titleText);
		show(subtitle, subtitleText);
		show(body, bodyText);
	}

	private static void show(TextView view, String text) {
		view.setText(text);
		view.setVisibility(text == null ? View.GONE : View.VISIBLE);
	}

	public void setAlignment(int gravity) {
		title.setGravity(gravity);
		subtitle.setGravity(gravity);
		body.setGravity(gravity);
	}
}
