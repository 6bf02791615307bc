/*
 * Wraps an InterstitialAd as an AdController. The constructor attaches a listener and then calls
 * a() on the ad, and refreshAd calls a() again later. In the listener, the a callback sets
 * adLoaded and hands this controller to the TakeoverListener, the d callback reports onClose, and
 * onError reports onFailedLoad. showAd goes ahead only while adLoaded is true and the ad object
 * still exists. If setAdListener comes after the a callback has already fired, that load is never
 * reported, and the caller has to poll isAdLoaded.
 */
package com.ralnovio.battleshipsworld.ads.facebook;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.ads.AdController;
import com.ralnovio.battleshipsworld.ads.TakeoverListener;

/**
 * Interstitial controller around InterstitialAd. adLoaded is set only by the listener's a callback
 * and is set back to false by the dismissed callback, so a shown ad is not reported as loaded again.
 */
public class FacebookInterstitial extends AdController {
	
	protected static final String LOG_TAG = "AdFANInterstitial";

	/**
	 * Null until setAdListener is called. While it is null, callbacks still update adLoaded but
	 * notify no one.
	 */
	private TakeoverListener takeoverListener = null;
	private InterstitialAd interstitialAd;
    private boolean adLoaded = false;

	public FacebookInterstitial(Context context,String adId) {
		super(context);
		
        interstitialAd = new InterstitialAd(context, adId);
        
        // Set listeners for the Interstitial Ad
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void a(Ad ad) {
                if( AppConstants.DEBUG_ENABLED ) {
                	Log.d(LOG_TAG, "onAdLoaded");
                }
                // This is set before onLoaded, so a listener that calls showAd from inside
                // onLoaded passes the isAdLoaded check.
                adLoaded = true;
                
                if( takeoverListener != null ) {
                	if( AppConstants.DEBUG_ENABLED ) {
                		Log.d(LOG_TAG,"wbgAdTakeoverListener");
                	}
                    takeoverListener.onLoaded(FacebookInterstitial.this);
                } else {
                	if( AppConstants.DEBUG_ENABLED ) {
                		Log.d(LOG_TAG,"no wbgAdTakeoverListener");
                	}
                }
            }

            @Override
            public void d(Ad ad) {
                // Interstitial dismissed callback
            	if( takeoverListener != null && adLoaded ) {
            		Log.d(LOG_TAG, "onInterstitialDismissed");
                    takeoverListener.onClose();
            	}
            	// This is cleared even when no listener is set, so showAd does nothing until the a
            	// callback fires again.
            	adLoaded = false;
            }

            @Override
            public void onError(Ad ad, AdError adError) {
            	// An empty string is passed whatever the AdError holds, and adLoaded keeps its
            	// current value.
            	if( takeoverListener != null ) {
            		takeoverListener.onFailedLoad("");
            	}
            }

            @Override
            public void b(Ad ad) {
            }

            @Override
            public void c(Ad ad) {
            }

            @Override
            public void e(Ad ad) {
            }
        });
        
        // loadAd the Interstitial Ad
        interstitialAd.a();
	}
	
	@Override
	public void refreshAd() {
		// The reference is null after unRegisterAd, and then a refresh does nothing.
		if( interstitialAd != null ) {
			Log.d(LOG_TAG,"Facebook loadAd");
			interstitialAd.a();
		}
	}
	
	@Override
	public void setAdViewToRoot(RelativeLayout root,Activity activity) {
		
	}

	@Override
	public void unRegisterAd() {
        if ( interstitialAd != null ) {
        	interstitialAd.b();
        }
		// Once this is null, refreshAd and showAd skip the ad, and a second unRegisterAd or a
		// later destroy makes no b() call.
		interstitialAd = null;
	}

	@Override
	public void onPrepare() {
	}

	@Override
	public boolean isAdLoaded() {
		return adLoaded;
	}

	@Override
	public void showAd() {
		// Both checks are needed because unRegisterAd leaves adLoaded unchanged, so the flag alone
		// could still read true for a dropped ad.
		if( isAdLoaded() && interstitialAd != null ) {
			Log.d(LOG_TAG,"Show Facebook AD");
			interstitialAd.d();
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
        if ( interstitialAd != null ) {
        	interstitialAd.b();
        }
	}

	@Override
	public void setAdListener(TakeoverListener adListener) {
		// Replaces any earlier listener. Passing null silences the callbacks, but they keep
		// updating adLoaded.
		this.takeoverListener = adListener;
	}
}
