package com.ralnovio.battleshipsworld.ads;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.ads.admob.AdMobBannerView;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;

import java.util.Arrays;

/**
 * Single shared instance: every caller shares the same banners, counters and provider flags, so a
 * banner picked for one screen stays the active one for the next request.
 */
public class AdBannerManager {

	private static AdBannerManager instance;
	private BannerListener listener;

	// The flags to determine which banner is used
    private boolean isBellemex = false;
    private boolean isGoogle = false;

	private BannerAdView bellemexBanner;
	private BannerAdView googleBanner;

	// How many times each banner has been shown before it gets replaced.
    private int bellemexCounter = 0;
    private int googleCounter = 0;

    // The banner currently handed out to the listener
    private BannerAdView wbgAdView;

    private static final String TAG = "AdBannerManager";

    private Activity hostActivity;
    
    private AdManagerBannerListener wbgListener = new AdManagerBannerListener();

	private AdBannerManager() {
	}
	
	/**
	 * Created lazily on the first call; later calls return the same object.
	 */
	public static AdBannerManager getInstance() {
		if (instance == null) {
			instance = new AdBannerManager();
		}
		
		return instance;
	}
	
	private BannerAdView createProviderBanner(Activity activity, AdManagerConfig.AdProvider ad) {
		BannerAdView result = null;

		switch (ad) {
		case GOOGLE:
			if (AppConstants.DEBUG_ENABLED)
				Log.d(TAG, "AD_PROVIDER_GOOGLE createAdBannerView");
			// The tablet check doubles as the leaderboard flag: tablets get the AdMob leaderboard,
			// phones the standard banner.
			result = this.createPhoneBanner(activity, "google", UiUtils.isTablet(activity.getApplicationContext()));
			break;

		case BELLEMEX:
			if (UiUtils.isTablet(activity.getApplicationContext())) {
				if (AppConstants.DEBUG_ENABLED)
					Log.d(TAG, "AD_FORMAT_BELLEMEX_TABLET_LEADERBOARD createAdLeaderboardView");
				result = this.createTabBanner(activity, "bellemex_tl");
			}
			else {
				if (AppConstants.DEBUG_ENABLED)
					Log.d(TAG, "AD_PROVIDER_BELLEMEX createAdBannerView");
				result = this.createPhoneBanner(activity, "bellemex", false);
			}
			break;

		default:
			break;
		}
		
		return result;
	}
	
	/**
	 * Increase the counter when either the Bellemex or Google banner is being shown.
	 */
	private void incrementCounter() {
		if (this.isBellemex) {
			this.bellemexCounter++;
		}
		else if (this.isGoogle) {
			this.googleCounter++;
		}
	}
	
	/**
	 * Check the counter of the active provider to see whether its banner should be replaced.
	 *
	 * @return true when no provider is active or the active provider's banner has been shown
	 *         at least 3 times. Otherwise, false will be returned.
	 */
	private boolean canShowAd() {
		boolean result = true;

		if (AppConstants.DEBUG_ENABLED) {
			Log.d(TAG, "bellemexCounter " + this.bellemexCounter);
			Log.d(TAG, "googleCounter " + this.googleCounter);
	    }

		if (this.isBellemex) {
			if (AppConstants.DEBUG_ENABLED)
				Log.d(TAG, "isBellemex " + this.isBellemex);

			result = this.bellemexCounter >= 3;
		}
		else if (this.isGoogle){
			if (AppConstants.DEBUG_ENABLED)
				Log.d(TAG, "isGoogle " + this.isGoogle);

			result = this.googleCounter >= 3;
		}

		return result;
	}
	
	/**
	 * Hands the current banner to the listener, or fetches a ready one if there is none.
	 */
	private void refreshBanner() {
	    if (AppConstants.DEBUG_ENABLED)
	      Log.d(TAG, "handleWBGAdView()");

	    if (this.wbgAdView != null) {
	    	if (AppConstants.DEBUG_ENABLED)
	    		Log.d(TAG, "Still have a banner");
	    	
	      if (this.wbgAdView.isAdLoaded()) {
	    	  if (listener != null)
	    		  listener.onLoaded(this.wbgAdView);
	      }
	      else {
	    	  if (listener != null)
	    		  listener.onFailedLoad(null);
	      }
	    } 
	    else if (this.wbgAdView == null) {
	    	if (AppConstants.DEBUG_ENABLED)
	    		Log.d(TAG, "Generate a new banner");
	    	
	    	this.wbgAdView = this.getReadyBanner(this.hostActivity);
	    	
	    	if (this.wbgAdView != null) {
	    		if (AppConstants.DEBUG_ENABLED)
	    			Log.d(TAG, "Retrieve a banner");

	    		if (this.wbgAdView.isAdLoaded()) {
		    		if (listener != null)
		      			listener.onLoaded(this.wbgAdView); 
		    	 }
	    		else {
	    			if (listener != null)
	    				listener.onFailedLoad(null);
	    		}
	    	}
	    	else {
	    		if (AppConstants.DEBUG_ENABLED)
					  Log.d(TAG, "No banner!!"); 

	    		if (listener != null)
	      			listener.onFailedLoad(null); 
	    	}
	    } 
	}
	
	/**
	 * Called before marking a newly selected provider so the two flags never both hold.
	 */
	private void resetProviderFlags() {
		this.isBellemex = false;
		this.isGoogle = false;
	}
	
	private boolean hasBanner() {
		return (this.wbgAdView != null) ? true : false;
	}
	
	private boolean isProviderActive() {
		return (this.isBellemex || this.isGoogle);
	}

	/**
	 * Returns the first loaded banner in the configured provider order, or null if none is ready.
	 */
	public BannerAdView getReadyBanner(Activity activity) {
		BannerAdView result = null;

		String[] providers = AdManagerConfig.getAllAdBannerFormatList(activity.getBaseContext());
		
		for (String provider : providers) {
			if (AppConstants.DEBUG_ENABLED)
				  Log.d(TAG, "provider: " + provider); 
			
			if (provider.equals("bellemex")) {
				// This format is ready, then return this format.
				if (this.bellemexBanner.isAdLoaded()) {
			
					UiUtils.showToast(activity, "Ad ready: bellemexBanner");
					
				    if (AppConstants.DEBUG_ENABLED)
				      Log.d(TAG, "bellemexBanner is ready!");
				    
				    // Clears both flags before setting one, so at most one provider is active and
				    // incrementCounter and releaseBanners act on that banner only.
				    resetProviderFlags();
				    
				    this.bellemexBanner.setWBGBannerListener(this.wbgListener);
				    
				    this.isBellemex = true;
				    
				    result = this.bellemexBanner;
				    
				    break;
				} 
				else {
					UiUtils.showToast(activity, "Ad not ready: bellemexBanner");
					
					if (AppConstants.DEBUG_ENABLED)
						System.out.println("bellemexBanner is not ready! refresh");

					// Check is it time to refetch the banner again
					if (AdManagerConfig.isTimeToRefetchBanner(activity.getBaseContext(), "ws_adBannerRefresh")) {
						this.bellemexBanner.refreshAd();
					}
				}
			}
			
			if (provider.equals("google")) {
				// This format is ready, then return this format.
				if (this.googleBanner.isAdLoaded()) {
					UiUtils.showToast(activity, "Ad ready: googleBanner");
					
					if (AppConstants.DEBUG_ENABLED)
						Log.d(TAG, "googleBanner is ready!");
					
					resetProviderFlags();
					
					this.googleBanner.setWBGBannerListener(this.wbgListener);
					
					this.isGoogle = true;
					
					result = this.googleBanner;
				    
				    break;
				} else {
					UiUtils.showToast(activity, "Ad not ready: googleBanner");
					
					if (AppConstants.DEBUG_ENABLED)
						System.out.println("googleBanner is not ready! refresh");

					// Check is it time to refetch the banner again
					if (AdManagerConfig.isTimeToRefetchBanner(activity.getBaseContext(), "google_adBannerRefresh")) {
						this.googleBanner.refreshAd();
					}
				}
			}
		}
		
		return result;
	}

	public BannerAdView createTabBanner(Activity activity, String provider) {
		BannerAdView result = null;
		
		if (AppConstants.DEBUG_ENABLED)
		  Log.d(TAG, "Tab testAds: " + provider); 
		
		DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(activity);

		// Truncates the density to an int, e.g. 1.5 becomes 1 and 2.75 becomes 2.
		int density = (int) metrics.density;

		if (provider.equals("bellemex_tl")) {
			result = new com.ralnovio.battleshipsworld.ads2.BellemexPanoramaAd(activity, AdManagerConfig.getFormatSid(activity, "bellemex_p"), activity.getWindowManager().getDefaultDisplay().getRotation());
		}

		if (provider.equals("google")) {
			// The tablet AdMob banner is always requested as a leaderboard.
			result = new AdMobBannerView(activity, activity.getString(R.string.admob_sid_banner_ad), true, ViewLayoutHelper.getDisplayMetrics(activity));
		}
		
		return result;
	}
	
	public BannerAdView createPhoneBanner(Activity activity, String provider, boolean isLeaderboard) {
		BannerAdView result = null;
		
		if (AppConstants.DEBUG_ENABLED)
		  	Log.d(TAG, "Phone testAds: " + provider); 

		DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(activity);

		int density = (int) metrics.density;

		if (provider.equals("bellemex")) {
		    // Both Bellemex phone formats load with the "bellemex_p" format sid.
		    result = new com.ralnovio.battleshipsworld.ads2.BellemexBanner(activity, AdManagerConfig.getFormatSid(activity, "bellemex_p"), density);
		}
		
		if (provider.equals("bellemex_p")) {
		 	result = new com.ralnovio.battleshipsworld.ads2.BellemexPanoramaAd(activity, AdManagerConfig.getFormatSid(activity, "bellemex_p"), activity.getWindowManager().getDefaultDisplay().getRotation());
		}
		
		if (provider.equals("google")) {
			result = new AdMobBannerView(activity, activity.getString(R.string.admob_sid_banner_ad), isLeaderboard, ViewLayoutHelper.getDisplayMetrics(activity));
		}
		
		return result;
	}

	/**
	 * Picks a banner for the given activity and reports it to the listener.
	 */
	public void requestBanner(Activity activity, BannerListener listener) {
		// Kept so refreshBanner and the closed callback can reach the latest activity and
		// listener; a newer request replaces both.
		this.hostActivity = activity;
		this.listener = listener;
	    
		if (AppConstants.DEBUG_ENABLED)
			Log.d(TAG, "has wbgBannerListener " + (this.listener != null));
		
		if (AppConstants.DEBUG_ENABLED)
			Log.d(TAG, "wbgAdView is null?! " + (this.wbgAdView == null));
		
		// True on the first request (no provider active yet) or once the active banner has been
		// shown 3 times. Releasing before preparing matters: releaseBanners nulls the used-up
		// banner, and prepareBanners only creates banners whose field is null, so the pair swaps
		// in a fresh one.
		if (this.canShowAd()) {
			this.releaseBanners(true);
			this.prepareBanners(activity, false);
		}
		
		this.wbgAdView = this.getReadyBanner(activity);

		if (this.wbgAdView != null) {
			if (AppConstants.DEBUG_ENABLED)
			    Log.d(TAG, "refresh counter");
			
			if (this.wbgAdView != null && this.wbgAdView.isAdLoaded()) {
				if (AppConstants.DEBUG_ENABLED)
				    Log.d(TAG, "hasAdToDisplay!");

				// Only a banner actually handed out as loaded here counts towards the 3 shows;
				// refreshBanner never increments.
				this.incrementCounter();
				
				if (listener != null)
					listener.onLoaded(this.wbgAdView);
			}
			else {
				if (listener != null)
					listener.onFailedLoad("");
			}
		} 
		else {
			// Tries getReadyBanner once more with the stored hostActivity, then reports onLoaded
			// or onFailed(null).
			this.refreshBanner();
		}
	}
	
	/**
	 * Creates the configured banners that do not exist yet and starts loading them.
	 * 
	 * @param skipBellemex
	 * 				true to skip creating the Bellemex banner.
	 */
	public void prepareBanners(Activity activity, boolean skipBellemex) {
		this.hostActivity = activity;
		
		String[] providers = AdManagerConfig.getAllAdBannerFormatList(activity.getBaseContext());
		
		// Existing banners are kept, so calling this again only fills gaps left by a release.
		if (Arrays.asList(providers).contains("bellemex") && !skipBellemex && this.bellemexBanner == null) {
			
			this.bellemexBanner = this.createProviderBanner(activity, AdManagerConfig.AdProvider.BELLEMEX);
			
			// Start loading if the banner is not loaded yet
			if (this.bellemexBanner != null) {
				if (!this.bellemexBanner.isAdLoaded()) {
					if (AppConstants.DEBUG_ENABLED)
						Log.d(TAG, "Refresh bellemex");
					
					this.bellemexBanner.refreshAd();
				}
			}
		}
		
		if ((Arrays.asList(providers).contains("google") && this.googleBanner == null)) {
			this.googleBanner = this.createProviderBanner(activity, AdManagerConfig.AdProvider.GOOGLE);
			
			// Start loading if the banner is not loaded yet
			if (this.googleBanner != null) {
				if (!this.googleBanner.isAdLoaded()) {
					if (AppConstants.DEBUG_ENABLED)
						Log.d(TAG, "Refresh google");
					
					this.googleBanner.refreshAd();
    			}
			}
    	}
	}
	
	/**
	 * Release the active banner once its counter has reached 3.
	 * 
	 * @param destroyHostActivity
	 * 				true to also drop the current ad view.
	 */
	public void releaseBanners(boolean destroyHostActivity) {
		// Only drops the reference to the handed-out view; the view itself is destroyed below only
		// when it is the active banner and has reached its count.
		if (destroyHostActivity) {
    		if (this.wbgAdView != null) {
    			this.wbgAdView = null;
    		}
    	}
		
		if (this.isBellemex) {
			if (this.bellemexBanner != null && this.bellemexCounter >= 3) {
				this.bellemexCounter = 0;
				this.bellemexBanner.destroy();
				this.bellemexBanner = null;
				// Clearing the flag makes canShowAd return true on the next request, which
				// triggers a fresh prepareBanners.
				this.isBellemex = false;
			}
		}
		
		if (this.isGoogle) {
			if (this.googleBanner != null && this.googleCounter >= 3) {
				this.googleCounter = 0;
				this.googleBanner.destroy();
				this.googleBanner = null;
				this.isGoogle = false;
			}
		}
	}  
	
	/**
	 * Release the active banner regardless of its counter.
	 */
	public void releaseAll() {
		// Only the active provider's banner is destroyed; the other one is left loaded for later
		// use.
		if (this.isBellemex) {
			if (this.bellemexBanner != null) {
				this.bellemexCounter = 0;
				this.bellemexBanner.destroy();
				this.bellemexBanner = null;
				this.isBellemex = false;
			}
		}
		
		if (this.isGoogle) {
			if (this.googleBanner != null) {
				this.googleCounter = 0;
				this.googleBanner.destroy();
				this.googleBanner = null;
				this.isGoogle = false;
			}
		}
	}
		
    //--------------------------------------------------------------------------------------------------------------------
    // Listener attached to the active banner; releases the banners when the ad is closed.
    //--------------------------------------------------------------------------------------------------------------------
    private class AdManagerBannerListener implements BannerListener {
		
		@Override
		public void onMediaStarted() {
			if (AppConstants.DEBUG_ENABLED)
				  Log.d(TAG, "AdManagerWBGBannerListener.onMediaStarted "); 
		}
		
		@Override
		public void onLoaded(BannerAdView view) {
			if (AppConstants.DEBUG_ENABLED)
				  Log.d(TAG, "AdManagerWBGBannerListener.onLoaded " + view.getClass() + isProviderActive()); 
		}

		@Override
		public void onFailedLoad(String msg) {
			if (AppConstants.DEBUG_ENABLED)
				  Log.d(TAG, "AdManagerWBGBannerListener.onFailedLoad "); 
		}

		@Override
		public void onLoading() {
			if (AppConstants.DEBUG_ENABLED)
				  Log.d(TAG, "AdManagerWBGBannerListener.onLoading"); 
		}

		@Override
		public void onClosed() {
			if (AppConstants.DEBUG_ENABLED)
				  Log.d(TAG, "AdManagerWBGBannerListener.onClose"); 

			// Released before the outer listener hears of the close, so a new requestBanner from
			// onClosed starts with no current view and, past 3 shows, a recreated banner.
			releaseBanners(true);

			// Forwards to the listener from the most recent requestBanner, not the one active when
			// this banner was chosen.
			if (listener != null)
				listener.onClosed();
		}
		
    }
    
}
