/*
 * Stand-in for a Facebook Audience Network internal type (com.facebook.ads.internal.view.e.a) that
 * the app's copy of the library's ad layouts (com.facebook.ads.internal.view.component.a) calls:
 * the listener for the ad's events, which the layouts only pass on.
 */
package com.facebook.ads.internal.view.e;

public interface a {
}
