/*
 * Stand-in for Google Mobile Ads' ad listener (com.google.android.gms.ads.AdListener): the ad's
 * events, each doing nothing until the app overrides it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}

	/** errorCode is one of AdRequest's ERROR_CODE_ values. */
	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdOpened() {
	}

	public void onAdLoaded() {
	}
}
