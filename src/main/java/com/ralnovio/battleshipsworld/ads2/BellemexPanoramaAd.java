/*
 * Wraps one Bellemex AdSpace as a banner behind the BannerAdView interface. The constructor builds
 * the AdSpace, passes it the user's demographics and hooks three SDK listeners. The lifecycle
 * overrides forward to the AdSpace while it exists. The SDK callbacks keep the adLoaded flag and
 * pass load, failure and close events to the BannerListener given to setWBGBannerListener.
 * setAdViewToRoot runs the ad and moves its view into a caller's FrameLayout once, refreshAd asks
 * the SDK for a new ad, and unRegisterAd ends the wrapper's use.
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
 * Banner wrapper around one AdSpace. Only onAdLoaded sets adLoaded, and a refresh or a close
 * callback clears it. After unRegisterAd the AdSpace reference is dropped, so every later call does
 * nothing.
 */
public class BellemexPanoramaAd extends BannerAdView{
	
	protected static final String logTag = "BellemexPanorama";
	/**
	 * Receives onLoaded, onFailedLoad and onClosed. It is null until setWBGBannerListener and
	 * again after unRegisterAd, and every callback checks it for null before use.
	 */
	private BannerListener bannerListener;
	/**
	 * Set once the view has been placed in a root holder and never cleared, so later
	 * setAdViewToRoot calls only run the ad again.
	 */
	private boolean attachedToRoot = false;
	private AdSpace adSpace;
	private boolean adLoaded;
	
	private static final int ROTATION_DEGREES = 90;
	
	//constructor
	public BellemexPanoramaAd(Activity activity, String siteID, int orientation) {
		super(activity);

		// Orientation counts quarter turns and is stored in the inherited adRotation field:
		// orientation 1 gives 90 degrees, 2 gives 180.
		adRotation = orientation * ROTATION_DEGREES;
		
		adSpace = new AdSpace(activity, siteID, false, false);
		applyUserDemographics(activity);
		// The listener fields get their values from initializers that run before this constructor
		// body, so the SDK is handed non-null listeners here.
		registerListeners();
	}

	
	// for taking user demographic information
	private void applyUserDemographics(Context context){
		// A null result leaves the AdSpace without extra parameters. Otherwise each field is sent
		// only when filled in: empty strings and an age of 0 or less are skipped, so age 0 sends
		// nothing and age 27 sends "27".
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
			// Gender is mapped to a code, "M" to "1" and "F" to "2". Any other non-empty value
			// sends no sex parameter.
			if(!data.getGender().equals("")){
				if(data.getGender().equals("M"))
					adSpace.setExtraParameter("sex", "1");
				else if(data.getGender().equals("F"))
					adSpace.setExtraParameter("sex", "2");
			}
		}
	}
	
	private void registerListeners() {
		adSpace.setAdEventListener(adEventListener);
		adSpace.setAdErrorEventListener(adErrorListener);

		adSpace.setAdAnimationEventListener(adAnimationListener);

	}	
	
	@Override
	public boolean isAdLoaded() {

		// unRegisterAd does not clear adLoaded, so this null check is what makes a dropped ad read
		// as not loaded.
		if(adSpace == null) {
			return false;
		}
		
		return adLoaded;
	}

	// activity lifecycle
	@Override
	public void onPrepare() {}
	
	@Override
	public void refreshAd() {
    	// Cleared before the prefetch, so isAdLoaded stays false until the new ad's onAdLoaded
    	// arrives.
    	adLoaded = false;
    	if(adSpace != null) {
			adSpace.prefetchAd();
    	}
	}
	
	@Override
	public void unRegisterAd() {
		if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "unRegister");
		
		// Cleared first, so any close callback that arrives during or after closeAd finds no
		// listener and reports nothing.
		bannerListener = null;
		
		try {
			// Only a loaded ad is closed and removed from its parent; an unloaded one is just
			// dropped. The cast throws ClassCastException if the parent is not a FrameLayout, and
			// the catch below absorbs that along with any SDK error.
			if(adSpace != null && isAdLoaded()) {
				adSpace.closeAd();
				
				FrameLayout parent = (FrameLayout)adSpace.getParent();
				
				if (parent != null) {
					parent.removeView(adSpace);
				}
				
			}
		} catch (Exception e) {
			
			if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
		}
		
		// Reached even when closing threw, so the wrapper is always left without an AdSpace.
		adSpace = null;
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
		// destroy keeps the reference, so the other methods still reach the AdSpace afterwards
		// until unRegisterAd drops it.
		if(adSpace != null) {
			adSpace.destroy();
		}
		
		
		
	}

	/**
	 * Runs the ad and attaches its view to the given root layout the first time.
	 */
	@Override
	public void setAdViewToRoot(FrameLayout rootHolder) {
		if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "setAdViewToRoot");
		
		if (adSpace != null && rootHolder != null) {
			
			// Called on every call, including those after the first attachment; only the view move
			// below happens once.
			adSpace.runAd();
			
			if(!attachedToRoot) {
				
				// A view can have only one parent, and Android rejects adding a child that still
				// has one, so the AdSpace is detached first.
				FrameLayout viewGroup = (FrameLayout) adSpace.getParent();
				
				if (viewGroup != null) {
					viewGroup.removeView(adSpace);
				}
				
				// Clears anything already in the holder, such as an earlier ad, so the AdSpace
				// becomes its only child.
				rootHolder.removeAllViews();
				RelativeLayout.LayoutParams refViewLayoutParams = new RelativeLayout.LayoutParams(
			            RelativeLayout.LayoutParams.MATCH_PARENT,
			            RelativeLayout.LayoutParams.WRAP_CONTENT);
				// -1 is RelativeLayout.TRUE. These rules only take effect where a RelativeLayout
				// lays out the view, aligning it to the bottom and centring it. When the same
				// params are passed to the FrameLayout's addView, they are converted and keep the
				// size but not the rules.
				refViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
				refViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL,-1);
				refViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL,-1);
				

				
				rootHolder.setLayoutParams(refViewLayoutParams);
				adSpace.bringToFront();
				
				rootHolder.addView(adSpace, refViewLayoutParams);
				rootHolder.requestLayout();
				attachedToRoot = true;
			}
		}
	}

	@Override
	public void setWBGBannerListener(BannerListener wbgAdBannerListener) {
		this.bannerListener = wbgAdBannerListener;
		
	}
	
	/**
	 * Presenting, dismissing and prefetch events are ignored here.
	 */
	private AdEventListener adEventListener = new AdEventListener(){

		@Override
		public void onAdClosed(AdSpace adSpace, AdInfo.AdType adType) {
			// A finished close clears the flag without notifying anyone; only onAdClosing tells
			// the listener.
			adLoaded = false;
			if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "onAdClosed");
		}

		@Override
		public void onAdClosing(AdSpace adSpace, AdInfo.AdType adType) {
			// The flag is cleared before notifying, so isAdLoaded already returns false inside
			// onClosed.
			adLoaded = false;
			if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "onAdClosing");
			
			if (bannerListener != null) {
	    		bannerListener.onClosed();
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
			
			// The flag is set before notifying, so a listener that calls isAdLoaded inside
			// onLoaded sees true.
			adLoaded = true;
			if (bannerListener != null) {
    			bannerListener.onLoaded(BellemexPanoramaAd.this);
    		}
			
		}

		@Override
		public void onAdLoading(AdSpace adSpace) {
			if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "onAdLoading");
		}

		@Override
		public void onAdPresented(AdSpace adSpace, boolean expandedFromClick,
				AdInfo.AdType adType) {}

		@Override
		public void onAdPresenting(AdSpace adSpace, boolean expandedFromClick,
				AdInfo.AdType adType) {}

		@Override
		public void onNoAdRecieved(AdSpace adSpace) {
			if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "onNoAdRecieved");
			// While a loaded ad is still shown, a no-ad result is not reported. refreshAd clears
			// the flag, so a failed refresh is reported.
			if (bannerListener != null && !adLoaded) {
				bannerListener.onFailedLoad("NoAdBellemex");
    		}
		}

		@Override
		public void onPrefetchAd(AdSpace adSpace, PrefetchStatus prefetchStatus) {}
	};

	private AdErrorEventListener adErrorListener = new AdErrorEventListener() {
	    @Override
	    public void onFailedWithError(Object erroredEntity, ExceptionTypes typeData,
	                                  String message, Exception exception) {
	        // Errors are logged and, like onNoAdRecieved, reported only when no ad is currently loaded.
	        if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "onFailedWithError : error message # " + message);
	        if (bannerListener != null && !adLoaded) {
	            bannerListener.onFailedLoad("NoAdBellemex");
	        }
	    }
	};


	// for receiving animation events
	private AdAnimationEventListener adAnimationListener = new AdAnimationEventListener(){

		// No animation callback changes adLoaded or reaches bannerListener; they only log in debug
		// builds.
		@Override
		public void onAdCollapsed(AdSpace adSpace, AnimationDirection direction,
				int adSpacex, int adSpacey) {
			if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "onCollapseAd");
			
		}

		@Override
		public void onAdExpanded(AdSpace adSpace, AnimationDirection direction,
				int adSpacex, int adSpacey) {
			if (AppConstants.DEBUG_ENABLED) Log.d(logTag, "onExpandAd");
			
		}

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
