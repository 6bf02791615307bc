/*
 * Stand-in for a Facebook Audience Network internal type (the class "a" of package
 * com.facebook.ads.internal.view.component, named a_2 in the app's copy because a package of the
 * same name exists) that the app's copy of the library's ad layouts calls: the ad's header bar.
 */
package com.facebook.ads.internal.view.component;

import com.facebook.ads.internal.l.o;

public class a_2 {
	/** The header's padding, in pixels. */
	public static final int a = o.a(8);
}
