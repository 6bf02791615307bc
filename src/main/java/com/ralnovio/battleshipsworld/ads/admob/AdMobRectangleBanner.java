/*
 * Runs a medium-rectangle AdMob view shown as a takeover, keeping a loaded flag from the SDK
 * callbacks and passing events on to an optional TakeoverListener. The constructor builds the ad
 * request from stored demographics. unRegisterAd() clears it, and refreshAd() rebuilds it when it
 * is missing. setAdViewToRoot() passes the view, two label strings and a close callback to the
 * shared takeover layout, and showAd() is empty.
 */
package com.ralnovio.battleshipsworld.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.ads.AdController;
import com.ralnovio.battleshipsworld.ads.AdViewLayouts;
import com.ralnovio.battleshipsworld.ads.DemographicsData;
import com.ralnovio.battleshipsworld.ads.DemographicsManager;
import com.ralnovio.battleshipsworld.ads.TakeoverListener;

import java.util.GregorianCalendar;

/**
 * AdMob medium rectangle ad shown as a takeover.
 *
 */
public class AdMobRectangleBanner extends AdController {

	private AdView adView;
	/**
	 * Cleared by refreshAd(), a failure or a close. Set only when an ad arrives.
	 */
	private boolean loaded;
	private AdRequest request;
	private TakeoverListener listener = null;

	public AdMobRectangleBanner(final Context context, String unitId) {
		super(context);

		this.adView = new AdView(context);

		adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		adView.setAdUnitId(unitId);

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdOpened() {

			}

			@Override
			public void onAdLoaded() {
				loaded = true;

				if (listener!=null) {
					listener.onLoaded(AdMobRectangleBanner.this);
				}
			}

			@Override
			public void onAdFailedToLoad(int errCode) {
				loaded = false;

				if (listener!=null) {
					// The SDK error code is dropped and the listener gets only an empty message.
					listener.onFailedLoad("");
				}
			}

			@Override
			public void onAdClosed() {
				loaded = false;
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
			// The birthday is always set, as February 1 of parseBirthYear() because Calendar
			// months count from 0. Only "M" and "F" map to a gender, and anything else is unknown.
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
		// Cleared before the request so isAdLoaded() stays false until the new ad arrives.
		this.loaded = false;
		if (adView != null) {
			// After unRegisterAd() the request is null, so the next load rebuilds it from the
			// current demographics through the view's context.
			if (this.request == null) {
				buildRequest(adView.getContext());
			}
			adView.loadAd(this.request);
		}
	}

	@Override
	public void setAdViewToRoot(RelativeLayout rootLayout, Activity fromActivity) {
		// Unlike the leaderboard, there is no finishing check or exception handling here, so any
		// failure reaches the caller.
		AdViewLayouts.showTakeover(fromActivity.getBaseContext(), rootLayout,
				adView,
				fromActivity.getString(R.string.ad_by_admob),
				fromActivity.getString(R.string.skip_ad),

				true, new AdViewLayouts.CloseListener() {
					@Override
					public void onClose() {
						// The takeover layout's close reaches the listener as onClose(), the same
						// event the SDK close sends.
						if (listener!=null) listener.onClose();
					}
				});
	}

	@Override
	public void unRegisterAd() {
		// Only drops the request. The view stays alive, and refreshAd() can still load by
		// rebuilding it.
		this.request = null;
	}

	@Override
	public void onPrepare() {
	}

	@Override
	public boolean isAdLoaded() {
		// Reflects whichever of the latest callback or refreshAd() ran last.
		return loaded;
	}
	@Override
	public void showAd() {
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
	public void destroy() {
		// adView is not cleared, so pause(), resume() and refreshAd() still reach the destroyed view.
		if (adView != null) {
			adView.destroy();
		}
	}

	@Override
	public void setAdListener(TakeoverListener listener) {
		this.listener = listener;
	}
}
