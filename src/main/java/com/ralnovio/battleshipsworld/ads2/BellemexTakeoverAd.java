/*
 * Wraps one Bellemex AdSpace as a full-screen takeover ad behind the AdController interface. The
 * constructor builds the AdSpace, hooks the SDK listeners, sizes it to full width and adds the
 * user's demographics. refreshAd prefetches, and onAdLoaded reports the result to the
 * TakeoverListener. setAdViewToRoot only places the view, and showAd starts it. SDK failures
 * become onFailedLoad("No ads"), and both the SDK closing callback and the close listener passed
 * to showTakeover lead to onClose. unRegisterAd closes the ad, takes the view out of its parent
 * and drops the AdSpace, after which the forwarding methods do nothing.
 */
package com.ralnovio.battleshipsworld.ads2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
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
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.ads.AdController;
import com.ralnovio.battleshipsworld.ads.AdViewLayouts;
import com.ralnovio.battleshipsworld.ads.DemographicsData;
import com.ralnovio.battleshipsworld.ads.DemographicsManager;
import com.ralnovio.battleshipsworld.ads.TakeoverListener;

public class BellemexTakeoverAd extends AdController {
	
	protected static final String logTag = "BellemexTakeover";
	/**
	 * Receives onLoaded, onFailedLoad and onClose. It is null until setAdListener and again after
	 * unRegisterAd, and each use checks it for null.
	 */
	private TakeoverListener takeoverListener;
	/**
	 * Only onPrepare sets this to true and only setAdViewToRoot reads it, so onPrepare has to run
	 * first for true to be passed on.
	 */
	private boolean skipEnabled = false;
	private AdSpace adSpace;
	/**
	 * Set by onAdLoaded and cleared only by refreshAd; the close callbacks leave it unchanged.
	 */
	private boolean adLoaded = false;

	// constructor
	public BellemexTakeoverAd(Activity activity, String siteID) {
		super(activity);


		adSpace = new AdSpace(activity, siteID, false, false);
		registerListeners();	
		// FILL_PARENT is the older name for MATCH_PARENT, so the view takes the full width and its
		// height follows its content.
		adSpace.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		applyUserDemographics(activity);
	}

	// for taking user demographic information
	private void applyUserDemographics(Context context){
		// Same mapping as the banner wrapper: empty fields and an age of 0 or less are skipped,
		// "M" becomes "1", "F" becomes "2", and any other gender sends nothing.
		DemographicsData data = DemographicsManager.getInstance().getDemographics(context);
		if(data != null){
			if(!data.getPostalCode().equals(""))
				adSpace.setExtraParameter("postal", data.getPostalCode());
			if(!data.getCity().equals(""))
				adSpace.setExtraParameter("city", data.getCity());
			if(data.getAge() > 0)
				adSpace.setExtraParameter("age", String.valueOf(data.getAge()));
			if(!data.getBirthYear().equals(""))
				adSpace.setExtraParameter("yob", data.getBirthYear());
			if(!data.getGender().equals("")){
				if(data.getGender().equals("M"))
					adSpace.setExtraParameter("sex", "1");
				else if(data.getGender().equals("F"))
					adSpace.setExtraParameter("sex", "2");
			}
		}
	}

	private void registerListeners() {
		// From the constructor this check always passes, because adSpace is created just before
		// the call.
		if (adSpace != null) {
			adSpace.setAdEventListener(adEventListener);
			adSpace.setAdErrorEventListener(adErrorListener);
			adSpace.setAdAnimationEventListener(adAnimationListener);
		}
		
	}

	@Override
	public void refreshAd() {
		if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "refreshAd");
    	// Cleared before the prefetch so an earlier true cannot carry over to the new request. An
    	// exception from prefetchAd is printed even outside debug builds and leaves the flag
    	// false.
    	adLoaded = false;
    	if(adSpace != null) {
			try {
				adSpace.prefetchAd();
			} catch (Exception e) {
				e.printStackTrace();	
			}
    	}
	}
	
	@Override
	public void setAdViewToRoot(RelativeLayout adLayout, Activity activity) {
		if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "setAdViewToRoot");

		// A finishing activity gets no new views, so nothing is shown.
		if(activity.isFinishing()) {
			return;
		}
		
		// showTakeover receives the base context, the two label strings from resources, and a
		// CloseListener that forwards its close to takeoverListener.onClose.
		if (adSpace != null && adLayout != null) {

			// skipEnabled goes in as isClosable, which showTakeover does not read: the skip control
			// is always added and enabled after 3 s.
			AdViewLayouts.showTakeover(activity.getBaseContext(), 
					adLayout,
					adSpace, 
					activity.getString(R.string.ad_by_ws), 
					activity.getString(R.string.skip_ad),
					skipEnabled,
					new AdViewLayouts.CloseListener() {

				@Override
				public void onClose() {
					if(takeoverListener != null) {
						takeoverListener.onClose();
					}
				}
			});
			
			// Moves the AdSpace to the top of its parent's child order after showTakeover has
			// placed it, so it draws above the other children there.
			adSpace.bringToFront();
		}
	}

	@Override
	public void unRegisterAd() {
		if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "unRegisterAd");
		
		// Cleared first, so callbacks raised by closeAd reach no listener.
		takeoverListener = null;
		
		try {
			if(adSpace != null){

				// Unlike the banner wrapper, this closes the ad whether or not it has loaded.
				adSpace.closeAd();
				
				try {
					// A parent that is not a FrameLayout throws ClassCastException, which is
					// caught here.
					FrameLayout viewGroup = (FrameLayout)adSpace.getParent();
					if (viewGroup != null) {
						viewGroup.removeView(adSpace);
					}
				} catch(RuntimeException re) {
					if (AppConstants.DEBUG_ENABLED) re.printStackTrace();	
				}
			}
		}
		catch (Exception e) {
			if (AppConstants.DEBUG_ENABLED) e.printStackTrace();	
		}
		// Reached even when closing threw, so every later call finds no AdSpace.
		adSpace = null;
		
	}

	@Override
	public void onPrepare() {
		skipEnabled = true;
	}
	
	@Override
	public boolean isAdLoaded() {
		// Does not check adSpace, so after unRegisterAd this still returns the last value of the
		// flag.
		return adLoaded;
	}

	@Override
	public void showAd() {
		if(adSpace != null){
			// Running is kept apart from setAdViewToRoot, so the caller decides when the ad starts.
			adSpace.runAd();
		}
	}
	
	@Override
	public void pause() {
		if(adSpace != null) {
			adSpace.pause();
		}
		
	}

	@Override
	public void resume() {
		if(adSpace != null) {
			adSpace.resume();
		}
		
		
		
	}

	@Override
	public void destroy() {
		if(adSpace != null) {
			// destroy keeps the reference; only unRegisterAd drops it.
			adSpace.destroy();
		}
		
	}

	@Override
	public void setAdListener(TakeoverListener takeoverListener) {
		this.takeoverListener = takeoverListener;
		
	}

	private AdEventListener adEventListener = new AdEventListener(){

		@Override
		public void onAdClosed(AdSpace adSpace, AdInfo.AdType adType) {
			// A finished close only logs; the listener has already been told in onAdClosing.
			if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "onAdClosed");
		}

		@Override
		public void onAdClosing(AdSpace adSpace, AdInfo.AdType adType) {
			if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "onAdClosing");
			
			// One of two routes to onClose; the other is the CloseListener passed in
			// setAdViewToRoot.
			if (takeoverListener != null) {
				takeoverListener.onClose();
			}
		
			
		}

		@Override
		public void onAdDismissed(AdSpace adSpace, boolean expandedFromClick,
				AdInfo.AdType adType) {}

		@Override
		public void onAdDismissing(AdSpace adSpace, boolean expandedFromClick,
				AdInfo.AdType adType) {}

		@Override
		public void onAdLoaded(AdSpace adSpace, AdInfo.AdType adType) {
			if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "onAdLoaded");
			
			// The flag is set before notifying, so isAdLoaded returns true inside onLoaded. With
			// no listener set, the load is only recorded, and setAdListener does not replay it
			// later.
			adLoaded = true;
			if(takeoverListener != null) {
				if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "wbgAdTakeoverListener");
				takeoverListener.onLoaded(BellemexTakeoverAd.this);	
			} else {
				if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "no wbgAdTakeoverListener");
			}
		}

		@Override
		public void onAdLoading(AdSpace adSpace) {
			if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "onAdLoading");
			
		}

		@Override
		public void onAdPresented(AdSpace adSpace, boolean expandedFromClick,
				AdInfo.AdType adType){}


		@Override
		public void onAdPresenting(AdSpace adSpace, boolean expandedFromClick,
				AdInfo.AdType adType) {}

		@Override
		public void onNoAdRecieved(AdSpace adSpace) {
			if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "onNoAdRecieved");
			
			// Reported only while no ad is loaded. refreshAd clears the flag, so a failed prefetch
			// is reported.
			if (takeoverListener != null && !adLoaded) {
	    		takeoverListener.onFailedLoad("No ads");
	    	}
		}

		@Override
		public void onPrefetchAd(AdSpace adSpace, PrefetchStatus prefetchStatus) {}

	};
	
	private AdErrorEventListener adErrorListener = new AdErrorEventListener(){
		@Override
		public void onFailedWithError(Object erroredEntity, ExceptionTypes exceptionType, String message, Exception errorException) {
			if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "onFailedWithError : error message # " + message);
			
			// Unlike onNoAdRecieved, this does not check adLoaded, so an SDK error is reported as
			// a failed load even after an ad has loaded.
			if (takeoverListener != null) {
	    		takeoverListener.onFailedLoad("No ads");
	    	}
		}
	};

	private AdAnimationEventListener adAnimationListener = new AdAnimationEventListener(){

		// Animation callbacks change no state and never reach takeoverListener; some only log in
		// debug builds.
		@Override
		public void onAdCollapsed(AdSpace adSpace, AnimationDirection animDirection,
				int adSpacex, int adSpacey)  {}

		@Override
		public void onAdExpanded(AdSpace adSpace, AnimationDirection animDirection,
				int adSpacex, int adSpacey) {}

		@Override
		public void onAdResized(AdSpace adSpace, int adSpacex, int adSpacey) {
			if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "onAdResized");
			
		}

		@Override
		public void onAnimatedIn(AdSpace adSpace, int adSpacex, int adSpacey,
				int adSpaceWidth, int adSpaceHeight) {
			if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "onAnimatedIn");
			
		}

		@Override
		public void onAnimatedOut(AdSpace adSpace, int adSpacex, int adSpacey,
				int adSpaceWidth, int adSpaceHeight) {
			if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "onAnimatedOut");
			
		}

		@Override
		public void onAnimatingIn(AdSpace adSpace, int adSpacex, int adSpacey,
				int adSpaceWidth, int adSpaceHeight) {
			if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "onAnimatingIn");
			
		}

		@Override
		public void onAnimatingOut(AdSpace adSpace, int adSpacex, int adSpacey,
				int adSpaceWidth, int adSpaceHeight) {
			if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "onAnimatingOut");
			
		}
	};

	

}
