/*
 * Loads an AdMob interstitial with one request built from stored demographics and shows it on
 * demand, passing load, failure and close callbacks on to an optional TakeoverListener.
 * refreshAd() starts a load, isAdLoaded() asks the SDK, and showAd() displays only an ad that has
 * loaded. unRegisterAd() drops the ad so that these calls do nothing afterwards. Placement, pause,
 * resume and destroy are empty.
 */
package com.ralnovio.battleshipsworld.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ralnovio.battleshipsworld.ads.AdController;
import com.ralnovio.battleshipsworld.ads.DemographicsData;
import com.ralnovio.battleshipsworld.ads.DemographicsManager;
import com.ralnovio.battleshipsworld.ads.TakeoverListener;

import java.util.GregorianCalendar;

/**
 * AdMob full screen interstitial ad.
 *
 */
public class AdMobInterstitial extends AdController {

	private InterstitialAd interstitial;
	private AdView adView;
	private AdRequest request;
	private TakeoverListener listener = null;

	public AdMobInterstitial(final Context context, String unitId) {
		super(context);

		// The unit id is fixed for this instance, and one request is reused for every refreshAd().
		interstitial = new InterstitialAd(context);
		interstitial.setAdUnitId(unitId);

		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdOpened() {

			}

			@Override
			public void onAdLoaded() {

				// There is no local loaded flag here. isAdLoaded() asks the SDK directly.
				if (listener!=null) {
					listener.onLoaded(AdMobInterstitial.this);
				}
			}

			@Override
			public void onAdFailedToLoad(int errCode) {
				if (listener!=null) {
					// The SDK error code is dropped and the listener gets only an empty message.
					listener.onFailedLoad("");
				}
			}

			@Override
			public void onAdClosed() {
				if (listener!=null) {
					listener.onClose();
				}
			}

			@Override
			public void onAdLeftApplication() {
			}
		});

		buildRequest(context);

	}

	/**
	 * Unlike the smart banner, the birthday is set whatever parseBirthYear() returns, as February
	 * 1 of that year because Calendar months count from 0. Only "M" and "F" map to a gender, and
	 * anything else is unknown.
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
			request = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.setGender(gender)
					.setBirthday(new GregorianCalendar(demographics.parseBirthYear(), 1, 1).getTime())
					.build();
		}
		else {
			request = new AdRequest.Builder()
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
					.build();
		}
	}

	@Override
	public void refreshAd() {
		if (interstitial != null) {
			interstitial.loadAd(request);
		}
	}

	/**
	 * Empty, because show() presents the interstitial without a host layout.
	 */
	@Override
	public void setAdViewToRoot(RelativeLayout rootLayout, Activity fromActivity) {
	}

	@Override
	public void unRegisterAd() {
		// Afterwards refreshAd() does nothing and isAdLoaded() returns false. The listener is kept.
		interstitial = null;
		this.request = null;
	}

	@Override
	public void onPrepare() {
	}

	@Override
	public boolean isAdLoaded() {
		// Null after unRegisterAd(), which makes this false and keeps showAd() from calling
		// show().
		return interstitial == null? false : interstitial.isLoaded();
	}
	@Override
	public void showAd() {
		if (isAdLoaded()) {
			// If no ad has loaded this is skipped silently, and no listener event reports it.
			interstitial.show();
		}
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void destroy() {

	}

	@Override
	public void setAdListener(TakeoverListener listener) {
		this.listener = listener;
	}
}
