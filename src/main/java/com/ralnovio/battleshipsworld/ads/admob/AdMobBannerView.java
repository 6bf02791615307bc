/*
 * Wraps a smart-size AdMob banner view with a pixel height the app computes, and passes the SDK's
 * load, failure and close callbacks on to an optional BannerListener. The constructor builds one
 * ad request from stored demographics, and refreshAd() reuses it for each load. setAdViewToRoot()
 * places the inner view in a frame at bannerHeight. destroy() or unRegisterAd() tear down the
 * inner view, and after either one refreshAd(), pause() and resume() do nothing.
 */
package com.ralnovio.battleshipsworld.ads.admob;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ralnovio.battleshipsworld.ads.AdViewLayouts;
import com.ralnovio.battleshipsworld.ads.BannerAdView;
import com.ralnovio.battleshipsworld.ads.BannerListener;
import com.ralnovio.battleshipsworld.ads.DemographicsData;
import com.ralnovio.battleshipsworld.ads.DemographicsManager;
import com.ralnovio.battleshipsworld.utils.UiUtils;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * AdMob smart banner ad view.
 *
 */
public class AdMobBannerView extends BannerAdView {

	/**
	 * The tag for logging
	 */
	private static final String TAG = "AdMobBanner";

	private static final int BANNER_HEIGHT_DP = 50;
	private static final int TALL_HEIGHT_DP = 99;
	/**
	 * The actual ad this view can display.
	 */
	private AdView adView;

	/**
	 * Set only by the ad callbacks: true after a load, false after a failure or close. refreshAd()
	 * leaves it unchanged while a new ad loads.
	 */
	protected boolean loaded;
	private AdRequest request;
	private BannerListener listener;

	public AdMobBannerView(final Context context, final String unitId, boolean tall, DisplayMetrics metrics) {
		super(context);

		adView = new AdView(context);
		final AdSize adsize = AdSize.SMART_BANNER;

		Log.d(TAG, metrics.widthPixels + " x " + metrics.heightPixels);
		// This check is only logged and does not change the height.
		Log.d(TAG, "minitab " + (tall && UiUtils.getScreenSizeInches(context)>=6.7));

		// The tall flag picks 99 dp instead of 50. At density 2.0 a tall banner is 198 pixels, and
		// a normal one at density 3.0 is 150.
		int height = (int)((tall?TALL_HEIGHT_DP:BANNER_HEIGHT_DP) * metrics.density);

		adView.setAdSize(adsize);

		adView.setAdUnitId(unitId);

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdOpened() {

			}

			@Override
			public void onAdLoaded() {

				loaded = true;
				if (listener!=null) {
					listener.onLoaded(AdMobBannerView.this);
				}
			}

			@Override
			public void onAdFailedToLoad(int errCode) {

				loaded = false;
				if (listener!=null) {
					// The SDK error code is dropped and an empty message is passed on.
					listener.onFailedLoad("");
				}
			}

			@Override
			public void onAdClosed() {

				loaded = false;
				if (listener!=null) {
					listener.onClosed();

				}
			}

			@Override
			public void onAdLeftApplication() {
			}
		});

		buildRequest(context);


		bannerHeight = height;

		Log.d(TAG, "AdMobBanner height:" + bannerHeight);

	}

	/**
	 * Only "M" and "F" are mapped; any other gender is sent as unknown, and getGender() must not
	 * return null. A birthday is added only for a positive birth year, set to February 1 of that
	 * year because Calendar months count from 0.
	 */
	private void buildRequest(Context context) {
		DemographicsData demographics = DemographicsManager.getInstance().getDemographics(context);
		if (demographics != null) {

			int gender = AdRequest.GENDER_UNKNOWN;
			if (demographics.getGender().equals("M")) {
				gender = AdRequest.GENDER_MALE;
			}
			else if (demographics.getGender().equals("F")) {
				gender = AdRequest.GENDER_FEMALE;
			}
			AdRequest.Builder builder = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.setGender(gender);

			if (demographics.parseBirthYear()>0) {
				Date d = new GregorianCalendar(demographics.parseBirthYear(), 1, 1).getTime();
				builder.setBirthday(d);

			}
			request = builder.build();
		}
		else {
			// Without demographics the request carries only the emulator test-device setting.
			request = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.build();
		}
	}
	/**
	 * Whether an ad has been loaded.
	 */
	@Override
	public boolean isAdLoaded() {
		return loaded;
	}
	@Override
	public void onPrepare() {

	}
	/**
	 * Load a new ad into the view.
	 */
	@Override
	public void refreshAd() {
		if (adView != null) {
			// Loads with the request built in the constructor. loaded keeps its old value until a
			// callback arrives.
			adView.loadAd(request);
		}
	}

	/**
	 * Release the resources of the ad. A new one must be initialised in order
	 * to display more ads.
	 */
	@Override
	public void destroy() {

		if (adView != null) {

			// Detaches from a FrameLayout parent before destroying, so the view also leaves the
			// layout.
			final FrameLayout k = (FrameLayout)adView.getParent();
			if (k != null) k.removeView(adView);
			adView.destroy();
			adView = null;
		}
	}

	@Override
	public void pause() {

		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void resume() {

		if (adView != null) {
			adView.resume();
		}
	}
	@Override
	public void unRegisterAd() {
		if (adView != null) {
			// Unlike destroy(), this does not remove the view from its parent first.
			adView.destroy();
		}
		adView = null;
	}

	@Override
	public void setAdViewToRoot(final FrameLayout root) {
		// Must not run after unRegisterAd() or destroy(), because both clear adView.
		Log.d(TAG, "setAdViewToRoot " + bannerHeight);
		Log.d(TAG, "adView.getWidth() " + adView.getWidth());
		Log.d(TAG, "adView.getHeight() " + adView.getHeight());
		// Placement is left to the shared layout helper, using this class's computed height rather
		// than a size reported by the SDK.
		AdViewLayouts.placeInFrame(root, adView, this.bannerHeight);

	}

	@Override
	public void setWBGBannerListener(BannerListener listener) {
		// Read by the ad callbacks when they fire. A null listener just silences them.
		this.listener = listener;
	}
}
