package com.ralnovio.battleshipsworld.ads;

/**
 * Reporting banner ad status to the app.
 *
 */
public interface BannerListener {

	void onMediaStarted();

	void onLoading();

	void onClosed();

	void onLoaded(BannerAdView ad);

	/**
	 * The AdMob banner always passes an empty message.
	 */
	void onFailedLoad(String message);

}
