/*
 * Stand-in for Facebook Audience Network's interstitial listener (com.facebook.ads
 * .InterstitialAdListener), under the short method names the app's build of the library uses.
 */
package com.facebook.ads;

public interface InterstitialAdListener {
	/** The ad has loaded. */
	void a(Ad ad);

	/** The ad is on the screen. */
	void b(Ad ad);

	/** The ad was tapped. */
	void c(Ad ad);

	/** The ad was closed. */
	void d(Ad ad);

	/** The ad's impression was counted. */
	void e(Ad ad);

	void onError(Ad ad, AdError adError);
}
