/*
 * Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView). There is no ad
 * network here: a load completes on the main thread with a plain placeholder ad, a solid block of
 * the view's ad size labelled "AdMob test ad", and tells the listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdSize adSize;
	private String adUnitId;
	private AdListener adListener;
	private boolean destroyed;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Loads an ad in the background, as Google Mobile Ads does: the placeholder takes the view's
	 * place and onAdLoaded follows on the main thread; a missing request or an empty unit id fails
	 * with ERROR_CODE_INVALID_REQUEST. Nothing happens after destroy().
	 */
	public void loadAd(final AdRequest request) {
		if (adSize == null || adUnitId == null)
			throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed)
					return;
				if (request == null || adUnitId.isEmpty()) {
					if (adListener != null)
						adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
					return;
				}
				TextView ad = new TextView(getContext());
				ad.setText("AdMob test ad");
				ad.setTextColor(Color.WHITE);
				ad.setGravity(Gravity.CENTER);
				ad.setBackgroundColor(0xff4285f4);
				removeAllViews();
				addView(ad, new LayoutParams(adSize.getWidthInPixels(getContext()),
						adSize.getHeightInPixels(getContext()), Gravity.CENTER));
				if (adListener != null)
					adListener.onAdLoaded();
			}
		});
	}

	/** A still placeholder has nothing running to pause. */
	public void pause() {
	}

	public void resume() {
	}

	/** Drops the ad; a load that is still on its way is dropped too. */
	public void destroy() {
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
		removeAllViews();
	}
}
