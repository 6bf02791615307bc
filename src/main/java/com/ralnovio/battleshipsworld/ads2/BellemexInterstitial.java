/*
 * Drives a full-screen interstitial from a Bellemex AdSpace and reports to a TakeoverListener.
 * Construction creates the AdSpace, applies stored demographics and registers the listeners.
 * refreshAd clears adLoaded and prefetches, and adLoaded turns true on either onPrefetchAd or
 * onAdLoaded. setAdViewToRoot sizes the AdSpace to fill its parent and calls runAd. unRegisterAd
 * detaches the listener, closes a loaded ad and drops the AdSpace; after that, pause, resume,
 * refreshAd and destroy make no AdSpace calls.
 */
package com.ralnovio.battleshipsworld.ads2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AnimationDirection;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.ads.AdController;
import com.ralnovio.battleshipsworld.ads.DemographicsData;
import com.ralnovio.battleshipsworld.ads.DemographicsManager;
import com.ralnovio.battleshipsworld.ads.TakeoverListener;

public class BellemexInterstitial extends AdController {
	
	protected static final String LOG_TAG = "BellemexInterstitial";

	private AdSpace adSpace;
	/**
	 * Null until setAdListener is called, and null again after unRegisterAd. Every callback checks
	 * it before use.
	 */
	private TakeoverListener adListener ;

	/**
	 * Turned true by a finished prefetch as well as by a full load. Only refreshAd turns it false.
	 */
	private boolean adLoaded = false;	
	
	public BellemexInterstitial(Activity activity,String slot) {
		super(activity);
		this.adSpace = new AdSpace(activity,slot,false,false);
        // Runs inside the constructor, so the demographic extras are set before any prefetch
        // request.
        applyUserParameters(activity);
		registerListeners();
	}
	
    /**
     * Uses the same mapping as the banner. Empty strings and ages of zero or less are skipped, and
     * "M" and "F" become sex "1" and "2". Any other gender is not sent.
     */
    private void applyUserParameters(Context context) {    	
    	DemographicsData demog = DemographicsManager.getInstance().getDemographics(context);
    	if( demog != null ) {
    		if( ! demog.getPostalCode().equals("") ) {
    			adSpace.setExtraParameter("postal", demog.getPostalCode());
    		}

    		if( ! demog.getCity().equals("") ) {
    			adSpace.setExtraParameter("city", demog.getCity());
    		}

    		if( demog.getAge() > 0 ) {
    			adSpace.setExtraParameter("age", String.valueOf(demog.getAge()));
    		}

    		if( ! demog.getBirthYear().equals("") ) {
    			adSpace.setExtraParameter("yob", demog.getBirthYear());
    		}

    		if( ! demog.getGender().equals("") ) {
    			if( demog.getGender().equals("M") ) {
    	            adSpace.setExtraParameter("sex", "1");
    			} else if( demog.getGender().equals("F") ) {
    	            adSpace.setExtraParameter("sex", "2");
    			}
    		}
    	}
    }
	
	/**
	 * Called only from the constructor, right after adSpace is assigned.
	 */
	private void registerListeners() {
		if( adSpace != null ) {
	        adSpace.setAdEventListener(adEventListener);
	        adSpace.setAdErrorEventListener(adErrorListener);
	        adSpace.setAdAnimationEventListener(adAnimationListener);
		}
	}
	
	@Override
	public void refreshAd() {
		if( AppConstants.DEBUG_ENABLED ) {
			Log.d(LOG_TAG, "refreshAd");
		}
		// Cleared first, so isAdLoaded reads false until onPrefetchAd or onAdLoaded arrives for
		// this request.
		adLoaded = false;
		if( adSpace != null ) {
			adSpace.prefetchAd();
		}
	}
	
	@Override
	public void setAdViewToRoot(RelativeLayout root,Activity parent) {
		if( AppConstants.DEBUG_ENABLED ) {
			Log.d(LOG_TAG, "setAdViewToRoot");
		}
		// Does nothing while the activity is finishing. The root argument is not used here; only
		// the AdSpace's own layout params are set.
		if( ! parent.isFinishing() ) {
			// FILL_PARENT is the older Android name for MATCH_PARENT, so the ad takes the full
			// width and height of its parent.
			adSpace.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			adSpace.bringToFront();
			adSpace.runAd();
		}
	}

	@Override
	public void unRegisterAd() {
		if( AppConstants.DEBUG_ENABLED ) {
			Log.d(LOG_TAG, "unRegisterAd");
		}
		// Cleared first, so any onAdClosing fired by closeAd below reaches no listener.
		adListener = null;
		try {
			if( adSpace != null ) {
				// closeAd is called only for a loaded ad. Any exception it throws is caught and
				// printed only in debug builds.
				if( isAdLoaded() ) {
					adSpace.closeAd();
				} 
			}
		}
		catch (Exception e) {
			if( AppConstants.DEBUG_ENABLED ) {
				e.printStackTrace();
			}
		}
		// Dropped after the try block whatever the outcome. adLoaded keeps its last value.
		adSpace = null;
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
	}

	@Override
	public void pause() {
		if( adSpace != null ) {
			adSpace.pause();		
		}
	}

	@Override
	public void resume() {
		if( adSpace != null ) {
			adSpace.resume();
		}		
	}

	@Override
	public void destroy() {
		if( adSpace != null ) {
			adSpace.destroy();
		}		
	}
	
    private AdEventListener adEventListener = new AdEventListener() {
		
		@Override
		public void onPrefetchAd(AdSpace adSpace, PrefetchStatus prefetchStatus) {
	        if( AppConstants.DEBUG_ENABLED ) {
	        	Log.d(LOG_TAG, "onPrefetchAd");
	        }
			// A finished prefetch counts as loaded here, but no onLoaded is sent. The listener
			// hears of a load only from onAdLoaded.
			adLoaded = true;
		}
		
		@Override
		public void onNoAdRecieved(AdSpace adSpace) {
	        if( AppConstants.DEBUG_ENABLED ) {
	        	Log.d(LOG_TAG, "onNoAdRecieved");
	        }
			
	        if( adListener != null ) {
			// Failure is reported only when nothing is loaded. For example, after onPrefetchAd has
			// set the flag, a later no-ad event stays silent.
			if (!adLoaded){
				adListener.onFailedLoad("No ads");
			}
	        }
		}
		
		@Override
		public void onAdPresenting(AdSpace adSpace, boolean externalBrowser, AdInfo.AdType adType) {

		}
		
		@Override
		public void onAdPresented(AdSpace adSpace, boolean externalBrowser, AdInfo.AdType adType) {

		}
		
		@Override
		public void onAdLoading(AdSpace adSpace) {
	        if( AppConstants.DEBUG_ENABLED ) {
	        	Log.d(LOG_TAG, "onAdLoading");
	        }
		}
		
		@Override
		public void onAdLoaded(AdSpace adSpace, AdInfo.AdType adType) {
	        if( AppConstants.DEBUG_ENABLED ) {
	        	Log.d(LOG_TAG, "onAdLoaded");
	        }
	        // Set before onLoaded, so the listener sees isAdLoaded as true during the callback.
	        adLoaded = true;
			if( adListener != null ) {
				if( AppConstants.DEBUG_ENABLED ) {
					Log.d(LOG_TAG,"wbgAdTakeoverListener");
				}
				adListener.onLoaded(BellemexInterstitial.this);
			} else {
				if( AppConstants.DEBUG_ENABLED ) {
					Log.d(LOG_TAG,"no wbgAdTakeoverListener");
				}
			}
		}
		
		@Override
		public void onAdDismissing(AdSpace adSpace, boolean externalBrowser, AdInfo.AdType adType) {

		}
		
		@Override
		public void onAdDismissed(AdSpace adSpace, boolean externalBrowser, AdInfo.AdType adType) {

		}
		
		@Override
		public void onAdClosing(AdSpace adSpace, AdInfo.AdType adType) {
	        if( AppConstants.DEBUG_ENABLED ) {
	        	Log.d(LOG_TAG, "onAdClosing");
	        }
			if( adListener != null ) {
      			// The close is reported at onAdClosing. onAdClosed only logs.
      			adListener.onClose();
      		}
		}
		
		@Override
		public void onAdClosed(AdSpace adSpace, AdInfo.AdType adType) {
	        if( AppConstants.DEBUG_ENABLED ) {
	        	Log.d(LOG_TAG, "onAdClosed");
	        }
		}
	};
	
	private AdErrorEventListener adErrorListener = new AdErrorEventListener() {
		
		@Override
		public void onFailedWithError(Object adSpace, ExceptionTypes exceptionType, String errorMessage, Exception exception) {
	        if( AppConstants.DEBUG_ENABLED ) {
	        	Log.d(LOG_TAG, "onFailedWithError : error message # " + errorMessage);
	        }
			// Unlike onNoAdRecieved, this reports failure even while adLoaded is true, and it
			// leaves the flag unchanged.
			if( adListener != null ) {
				adListener.onFailedLoad("No ads");
			}
		}
	};
	
	private AdAnimationEventListener adAnimationListener = new AdAnimationEventListener() {
		
		@Override
		public void onAnimatingOut(AdSpace adSpace, int x, int y, int width,int height) {
	        if( AppConstants.DEBUG_ENABLED ) {
	        	Log.d(LOG_TAG, "onAnimatingOut");
	        }

		}
		
		@Override
		public void onAnimatingIn(AdSpace adSpace, int x, int y, int width,int height) {
	        if( AppConstants.DEBUG_ENABLED ) {
	        	Log.d(LOG_TAG, "onAnimatingIn");
	        }

		}
		
		@Override
		public void onAnimatedOut(AdSpace adSpace, int x, int y, int width,int height) {
	        if( AppConstants.DEBUG_ENABLED ) {
	        	Log.d(LOG_TAG, "onAnimatedOut");
	        }
		}
		
		@Override
		public void onAnimatedIn(AdSpace adSpace, int x, int y, int width,int height) {
	        if( AppConstants.DEBUG_ENABLED ) {
	        	Log.d(LOG_TAG, "onAnimatedIn");
	        }
		}
		
		@Override
		public void onAdResized(AdSpace adSpace, int width, int height) {

		}
		
		@Override
		public void onAdExpanded(AdSpace adSpace, AnimationDirection orientation, int width, int height) {

		}
		
		@Override
		public void onAdCollapsed(AdSpace adSpace, AnimationDirection orientation, int width, int height) {
	        if( AppConstants.DEBUG_ENABLED ) {
	        	Log.d(LOG_TAG, "onCollapseAd");
	        }

		}
	};

	@Override
	public void setAdListener(TakeoverListener adListener) {
		// Replaces any earlier listener. unRegisterAd sets it back to null.
		this.adListener = adListener;
	}	

}
