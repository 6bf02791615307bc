/*
 * Stand-in for Google Mobile Ads' interstitial (com.google.android.gms.ads.InterstitialAd). A load
 * completes on the main thread with a placeholder ad; show() puts it up as a full-screen dialog,
 * a solid page labelled "AdMob test ad", which a tap or Back closes. Each loaded ad shows once.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public final class InterstitialAd {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Context context;
	private String adUnitId;
	private AdListener adListener;
	private boolean loaded;

	/** context must be an Activity for show() to put the ad up. */
	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Loads an ad in the background: onAdLoaded follows on the main thread; a missing request or an
	 * empty unit id fails with ERROR_CODE_INVALID_REQUEST.
	 */
	public void loadAd(final AdRequest request) {
		if (adUnitId == null)
			throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (request == null || adUnitId.isEmpty()) {
					if (adListener != null)
						adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
					return;
				}
				loaded = true;
				if (adListener != null)
					adListener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	/** Shows the loaded ad full screen; does nothing when no ad is loaded. */
	public void show() {
		if (!loaded)
			return;
		loaded = false;
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		TextView ad = new TextView(context);
		ad.setText("AdMob test ad");
		ad.setTextColor(Color.WHITE);
		ad.setGravity(Gravity.CENTER);
		ad.setBackgroundColor(0xff4285f4);
		ad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(ad);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (adListener != null)
					adListener.onAdClosed();
			}
		});
		dialog.show();
		if (adListener != null)
			adListener.onAdOpened();
	}
}
