/*
 * Stand-in for a Facebook Audience Network internal type (com.facebook.ads.internal.i.f) that the
 * app's copy of the library's ad layouts (com.facebook.ads.internal.view.component.a) calls: the
 * loaded ad's data, which the layouts only pass on.
 */
package com.facebook.ads.internal.i;

public class f {
}
