/*
 * Runs a leaderboard-size AdMob view shown as a takeover. The constructor builds one ad request
 * from stored demographics, refreshAd() loads it, and the SDK callbacks set loaded and pass load,
 * failure and close events on to an optional TakeoverListener. setAdViewToRoot() hands the view,
 * two label strings and a close callback to the shared takeover layout. showAd() is empty, so the
 * ad is shown only through setAdViewToRoot().
 */
package com.ralnovio.battleshipsworld.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.ads.AdController;
import com.ralnovio.battleshipsworld.ads.AdViewLayouts;
import com.ralnovio.battleshipsworld.ads.DemographicsData;
import com.ralnovio.battleshipsworld.ads.DemographicsManager;
import com.ralnovio.battleshipsworld.ads.TakeoverListener;

import java.util.GregorianCalendar;

/**
 * AdMob leaderboard ad shown as a takeover.
 *
 */
public class AdMobLeaderboardBanner extends AdController {

	private AdView adView;
	/**
	 * Cleared only by refreshAd(). Unlike the rectangle, a failure or close leaves it unchanged.
	 */
	private boolean loaded = false;
	private AdRequest request;
	private TakeoverListener listener = null;

	public AdMobLeaderboardBanner(final Context context, String unitId) {
		super(context);

		this.adView = new AdView(context);

		adView.setAdSize(AdSize.LEADERBOARD);
		adView.setAdUnitId(unitId);

		adView.setAdListener(new AdListener() {
			@Override
			public void onAdOpened() {

			}

			@Override
			public void onAdLoaded() {

				loaded = true;
				if (listener!=null) {
					listener.onLoaded(AdMobLeaderboardBanner.this);
				}
			}

			@Override
			public void onAdFailedToLoad(int errCode) {
				// A failure leaves loaded as it was, and the error code is dropped in favour of an
				// empty message.
				if (listener!=null) {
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
			// months count from 0. Gender maps only "M" and "F" and is otherwise unknown.
			this.request = new AdRequest.Builder()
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
		// Cleared before the load so that isAdLoaded() stays false until onAdLoaded() runs again.
		this.loaded = false;
		if (adView != null) {
			adView.loadAd(request);
		}
	}


	@Override
	public void setAdViewToRoot(RelativeLayout rootLayout, Activity fromActivity) {
		try {
			// Nothing is shown in an activity that is finishing.
			if (fromActivity.isFinishing() == false) {
				// The takeover layout's close callback reaches the listener as onClose(), the same
				// event the SDK close sends.
				AdViewLayouts.showTakeover(fromActivity.getBaseContext(), rootLayout,
						adView,
						fromActivity.getString(R.string.ad_by_admob),
						fromActivity.getString(R.string.skip_ad),

						true, new AdViewLayouts.CloseListener() {
							@Override
							public void onClose() {
								if (listener!=null) listener.onClose();
							}
						});
			}
		}
		catch (IllegalStateException ise) {
			if (AppConstants.DEBUG_ENABLED) ise.printStackTrace();
		}
		catch (Exception ise) {
			// Any failure while building the takeover is swallowed and printed only in debug
			// builds, and the listener hears nothing.
			if (AppConstants.DEBUG_ENABLED) ise.printStackTrace();
		}
	}

	@Override
	public void unRegisterAd() {
		// Detaches from a FrameLayout parent before destroying. Afterwards refreshAd(), pause() and
		// resume() do nothing.
		if (adView != null) {
			// The parent must be a FrameLayout or absent.
			FrameLayout frame = (FrameLayout) adView.getParent();
			if (frame != null) {
				frame.removeView(adView);
			}

			adView.destroy();
		}
		adView = null;
	}

	@Override
	public void onPrepare() {
	}

	@Override
	public boolean isAdLoaded() {
		// Stays true after a failure or close until the next refreshAd().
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
		// Unlike unRegisterAd(), this keeps adView, so later calls still reach the destroyed view.
		if (adView != null) {
			adView.destroy();
		}
	}

	@Override
	public void setAdListener(TakeoverListener listener) {
		// The callbacks read this when they fire, so it can be set after construction.
		this.listener = listener;
	}
}
