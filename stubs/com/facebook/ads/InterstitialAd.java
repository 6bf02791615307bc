/*
 * Stand-in for Facebook Audience Network's interstitial (com.facebook.ads.InterstitialAd), under
 * the short method names the app's build of the library uses: a() loads, d() shows, b() destroys.
 * There is no ad network here: a load completes on the main thread with a placeholder ad (an empty
 * placement id gets no fill), and showing puts it up as a full-screen dialog, a solid page
 * labelled "Facebook test ad", which a tap or Back closes. Each loaded ad shows once.
 */
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class InterstitialAd implements Ad {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Context context;
	private final String placementId;
	private InterstitialAdListener listener;
	private boolean loaded;
	private Dialog dialog;

	/** context must be an Activity for d() to put the ad up. */
	public InterstitialAd(Context context, String placementId) {
		this.context = context;
		this.placementId = placementId;
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	/** Loads an ad: the listener hears a() or onError on the main thread. */
	public void a() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null)
					return;
				if (placementId == null || placementId.isEmpty()) {
					listener.onError(InterstitialAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
					return;
				}
				loaded = true;
				listener.a(InterstitialAd.this);
			}
		});
	}

	/** Shows the loaded ad full screen and returns whether it did. */
	public boolean d() {
		if (!loaded)
			return false;
		loaded = false;
		dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		TextView ad = new TextView(context);
		ad.setText("Facebook test ad");
		ad.setTextColor(Color.WHITE);
		ad.setGravity(Gravity.CENTER);
		ad.setBackgroundColor(0xff3b5998);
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
				if (listener != null)
					listener.d(InterstitialAd.this);
			}
		});
		dialog.show();
		if (listener != null) {
			listener.b(this);
			listener.e(this);
		}
		return true;
	}

	/** Drops the ad and the listener; an ad on the screen goes away without telling anyone. */
	public void b() {
		handler.removeCallbacksAndMessages(null);
		listener = null;
		loaded = false;
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		dialog = null;
	}
}
