/*
 * Shows a banner from a Bellemex AdSpace inside a FrameLayout supplied by the caller, and reports
 * load, failure and close to a BannerListener. The constructor builds the AdSpace, copies any
 * stored demographics onto it as extra parameters, and registers three listeners. refreshAd clears
 * adLoaded and prefetches. setAdViewToRoot runs the ad and attaches the view the first time. The
 * event listener sets adLoaded when a load succeeds and clears it when no ad arrives. The
 * animation listener tracks expansion, which isExpanded exposes.
 */
package com.ralnovio.battleshipsworld.ads2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;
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
import com.ralnovio.battleshipsworld.ads.BannerAdView;
import com.ralnovio.battleshipsworld.ads.BannerListener;
import com.ralnovio.battleshipsworld.ads.DemographicsData;
import com.ralnovio.battleshipsworld.ads.DemographicsManager;

/**
 * Banner backed by a Bellemex AdSpace. adSpace becomes null after unRegisterAd or destroy, and
 * every public method checks for that before using it.
 */
public class BellemexBanner extends BannerAdView {
	
	private static final String LOG_TAG = "BellemexBanner";

	/**
	 * Multiplies the height passed to the constructor.
	 */
	private static final int SIZE_FACTOR = 50;
	
	private AdSpace adSpace;
	
	private boolean expanded = false;
	
	/**
	 * True from onAdLoaded until the next refreshAd or onNoAdRecieved. onFailedWithError does not
	 * clear it.
	 */
	private boolean adLoaded = false;	

	/**
	 * Set after the first successful attach and never reset in this class, so later
	 * setAdViewToRoot calls only run the ad and do not re-add the view.
	 */
	private boolean addedToRoot = false;
	
	private BannerListener bannerListener;
	
	public BellemexBanner(Activity activity,String slot,int heightDp) {
		super( activity);
		
		// adHeight is inherited from BannerAdView. For example, a heightDp of 2 gives 100, and 0
		// gives 0.
		this.adHeight = SIZE_FACTOR * heightDp;
		
		adSpace = new AdSpace(activity,slot,false,false);
        // Runs inside the constructor, so the extra parameters are on the AdSpace before any
        // refreshAd can send a request.
        applyUserParameters(activity);
		registerListeners();
	}
	
    /**
     * Copies non-empty demographic fields onto the AdSpace as string extras. Empty strings and
     * ages of zero or less are skipped, and a null from the manager sends nothing. The string
     * getters must not return null, because equals is called on their results.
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
    			// "M" sends sex "1" and "F" sends "2". Any other non-empty gender sends no sex
    			// parameter.
    			if( demog.getGender().equals("M") ) {
    	            adSpace.setExtraParameter("sex", "1");
    			} else if( demog.getGender().equals("F") ) {
    	            adSpace.setExtraParameter("sex", "2");
    			}
    		}
    	}
    }
	
	private void registerListeners() {
        adSpace.setAdEventListener(adEventListener);
        adSpace.setAdErrorEventListener(adErrorListener);
        adSpace.setAdAnimationEventListener(adAnimationListener);
		
	}

	@Override
	public void onPrepare() {
		
	}

	@Override
	public boolean isAdLoaded() {
		// Covers the state after unRegisterAd or destroy, when adLoaded may still be true but
		// there is no AdSpace left to show.
		if( adSpace == null ) {
			return false;
		}
		return adLoaded;
	}

	@Override
	public void refreshAd() {
		// Cleared before the prefetch, so isAdLoaded reads false until onAdLoaded fires for the
		// new request.
		adLoaded = false;
		if( adSpace != null ) {
			adSpace.prefetchAd();
		}
	}

	@Override
	public void unRegisterAd() {
		if( AppConstants.DEBUG_ENABLED ) {
			Log.d(LOG_TAG, "unRegister");
		}
		try {
			if( adSpace != null ) {
				// closeAd and removing the view happen only for a loaded ad. An ad that is not
				// loaded is simply dropped.
				if( isAdLoaded() ) {
					adSpace.closeAd();
					// The cast assumes a FrameLayout parent, as setAdViewToRoot gives it. Any
					// other parent type throws ClassCastException, which the catch below absorbs.
					FrameLayout parent = (FrameLayout) adSpace.getParent();
			        if(parent !=null){
			        	parent.removeView(adSpace);
			        }
				} 
			}
		}
		catch (Exception e) {
			if( AppConstants.DEBUG_ENABLED ) {
				e.printStackTrace();
			}
		}
		// This runs after the try block whatever happened inside it, so the reference is dropped
		// even if closing threw.
		adSpace = null;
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
		adSpace = null;
	}

	public boolean isExpanded() {
		return expanded;
	}

	@Override
	public void setAdViewToRoot(FrameLayout root) {
		if( adSpace != null ) {
			// runAd is called on every invocation, while the attach block below runs at most once
			// per instance.
			adSpace.runAd();
			if( root != null && ! addedToRoot ) {
				// Detaching from any earlier parent first avoids the IllegalStateException that
				// addView throws for a view that already has a parent.
				FrameLayout parent = (FrameLayout) adSpace.getParent();
		        if(parent !=null){
		            parent.removeView(adSpace);
		        }
		        // Removes every other child, so the root holds only this banner.
		        root.removeAllViews();
		        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		        // The bottom-alignment rule is set on the root's own layout params, and it takes
		        // effect only when the root's parent is a RelativeLayout.
		        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		        root.setLayoutParams(params);
				adSpace.bringToFront();
				root.addView(adSpace,params);
				root.requestLayout();
				addedToRoot = true;
			}
		}
	}

	@Override
	public void setWBGBannerListener(BannerListener listener) {
		this.bannerListener = listener;
	}
	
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
	        if( AppConstants.DEBUG_ENABLED ) {
	        	Log.d(LOG_TAG, "onAdResized");
	        }
		}
		
		@Override
		public void onAdExpanded(AdSpace adSpace, AnimationDirection orientation, int width, int height) {
			// Read through isExpanded. Only these two callbacks change it.
			expanded = true;
		}
		
		@Override
		public void onAdCollapsed(AdSpace adSpace, AnimationDirection orientation, int width, int height) {
			expanded = false;
		}
	};
	
	private AdErrorEventListener adErrorListener = new AdErrorEventListener() {
		
		@Override
		public void onFailedWithError(Object adSpace, ExceptionTypes exceptionType, String errorMessage, Exception exception) {
	        if( AppConstants.DEBUG_ENABLED ) {
	        	Log.d(LOG_TAG, "onFailedWithError : error message # " + errorMessage);
	        }
			// Like onNoAdRecieved, a failure is reported when no ad is currently loaded.
			if( bannerListener != null && !adLoaded ) {
				bannerListener.onFailedLoad("");
			}
		}
	};
	
	private AdEventListener adEventListener = new AdEventListener() {
		
		@Override
		public void onPrefetchAd(AdSpace adSpace, PrefetchStatus prefetchStatus) {

		}
		
		@Override
		public void onNoAdRecieved(AdSpace adSpace) {
	        if( AppConstants.DEBUG_ENABLED ) {
	        	Log.d(LOG_TAG, "onNoAdRecieved");
	        }
			// Clearing the flag makes isAdLoaded return false, and a later unRegisterAd then skips
			// closeAd.
			adLoaded = false;
			if( bannerListener != null ) {
				bannerListener.onFailedLoad("");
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
	        // Set before onLoaded, so the listener already sees isAdLoaded as true during the
	        // callback.
	        adLoaded = true;
			if( bannerListener != null ) {
				bannerListener.onLoaded(BellemexBanner.this);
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
			if( bannerListener != null ) {
				// The listener learns of the close at onAdClosing. onAdClosed only logs.
				bannerListener.onClosed();
			}
		}
		
		@Override
		public void onAdClosed(AdSpace adSpace, AdInfo.AdType adType) {
	        if( AppConstants.DEBUG_ENABLED ) {
	        	Log.d(LOG_TAG, "onAdClosed");
	        }
		}
	};	
}
