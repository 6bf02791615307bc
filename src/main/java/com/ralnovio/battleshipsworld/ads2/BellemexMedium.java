/*
 * Runs a Bellemex AdSpace as an ad unit inside a layout, reporting through a TakeoverListener. The
 * constructor creates the AdSpace, applies stored demographics and registers the listeners.
 * refreshAd clears adLoaded and prefetches. setAdViewToRoot places the AdSpace in the caller's
 * RelativeLayout through AdViewLayouts, and showAd calls runAd. adLoaded, set by onAdLoaded and
 * cleared by refreshAd, decides whether unRegisterAd closes the ad and detaches the view before it
 * drops the AdSpace.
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
import com.ralnovio.battleshipsworld.ads.AdViewLayouts;
import com.ralnovio.battleshipsworld.ads.DemographicsData;
import com.ralnovio.battleshipsworld.ads.DemographicsManager;
import com.ralnovio.battleshipsworld.ads.TakeoverListener;

public class BellemexMedium extends AdController {
	
	protected static final String LOG_TAG = "BellemexMedium";

	private boolean refreshPending = false;
	private AdSpace adSpace;
	private TakeoverListener adListener ;

	/**
	 * Set by onAdLoaded and cleared by refreshAd. Unlike the interstitial, onPrefetchAd leaves it
	 * alone here.
	 */
	private boolean adLoaded = false;	

	public BellemexMedium(Activity activity,String slot) {
		super(activity);
		this.adSpace = new AdSpace(activity,slot,false,false);
        // Runs in the constructor, before any refreshAd can send a request.
        applyUserParameters(activity);
		registerListeners();
	}
	
    /**
     * Builds the same extras as the other Bellemex wrappers. For example, age 30 with gender "F"
     * adds age "30" and sex "2". Postal code, city and birth year are added only when non-empty,
     * and a null from the manager adds nothing.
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
	
	private void registerListeners() {
		if( adSpace != null ) {
	        adSpace.setAdEventListener(adEventListener);
	        adSpace.setAdErrorEventListener(adErrorListener);
	        adSpace.setAdAnimationEventListener(adAnimationListener);
		}
	}
	
	@Override
	public void refreshAd() {
		// Cleared before the prefetch, so isAdLoaded reads false until onAdLoaded arrives for the
		// new request.
		adLoaded = false;
		if( AppConstants.DEBUG_ENABLED ) {
			Log.d(LOG_TAG, "refreshAd");
		}
		if( adSpace != null ) {
			adSpace.prefetchAd();
		}
	}

	@Override
	public void setAdViewToRoot(RelativeLayout root,Activity parent) {
		// Nothing is placed while the activity is finishing, or after unRegisterAd has dropped the
		// AdSpace.
		if( ! parent.isFinishing() ) {
			if (adSpace != null){
				if( AppConstants.DEBUG_ENABLED ) {
					Log.d(LOG_TAG, "setAdViewToRoot");
				}
				// The exact placement is up to AdViewLayouts. unRegisterAd later casts the
				// resulting parent to RelativeLayout.
				AdViewLayouts.placeInLayout(root, adSpace);
			}
		}
	}
	
	@Override
	public void unRegisterAd() {
		if( AppConstants.DEBUG_ENABLED ) {
			Log.d(LOG_TAG, "unRegisterAd");
		}
		// Cleared first, so an onAdClosing fired by closeAd below does not call onClose.
		adListener = null;
		try {
			if( adSpace != null ) {
				if( isAdLoaded() ) {
					adSpace.closeAd();
					// The inner catch handles a failed detach, such as a ClassCastException when
					// the parent is not a RelativeLayout, so it never reaches the outer handler.
					// Both handlers print only in debug builds.
					try {
				        RelativeLayout parent = (RelativeLayout) adSpace.getParent();
				        if(parent !=null){
				        	 parent.removeView(adSpace);
				        }						
					}
					catch (RuntimeException e) {
						if( AppConstants.DEBUG_ENABLED ) {
							e.printStackTrace();
						}						
					}
				} 
			}
		}
		catch (Exception e) {
			if( AppConstants.DEBUG_ENABLED ) {
				e.printStackTrace();
			}
		}
		// Dropped after both catch blocks. From then on, every method in this class that uses the
		// AdSpace checks for null and skips it.
		adSpace = null;
	}

	@Override
	public void onPrepare() {
		refreshPending = true;
	}

	@Override
	public boolean isAdLoaded() {
		return adLoaded;
	}
	
	@Override
	public void showAd() {
		// runAd is issued whether or not adLoaded is true. Callers can check isAdLoaded first.
		if( adSpace != null ) {
			adSpace.runAd();
		}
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
		}
		
		@Override
		public void onNoAdRecieved(AdSpace adSpace) {
	        if( AppConstants.DEBUG_ENABLED ) {
	        	Log.d(LOG_TAG, "onNoAdRecieved");
	        }
			
	        if( adListener != null ) {
			// Skipped when an ad is already loaded, so a no-ad event after a successful load does
			// not report failure.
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
				adListener.onLoaded(BellemexMedium.this);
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
			// Reports failure whatever adLoaded holds, and leaves the flag unchanged.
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
	        if( AppConstants.DEBUG_ENABLED ) {
	        	Log.d(LOG_TAG, "onAdResized");
	        }
		}
		
		@Override
		public void onAdExpanded(AdSpace adSpace, AnimationDirection orientation, int width, int height) {
		}
		
		@Override
		public void onAdCollapsed(AdSpace adSpace, AnimationDirection orientation, int width, int height) {
		}
	};

	@Override
	public void setAdListener(TakeoverListener adListener) {
		// Replaces any earlier listener. unRegisterAd sets it back to null.
		this.adListener = adListener;
	}

}
