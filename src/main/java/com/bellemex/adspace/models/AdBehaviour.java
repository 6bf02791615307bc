package com.bellemex.adspace.models;

import com.bellemex.AdInfo;

/**
 * Per ad space settings and state. Only autoStart, autoUpdate and gpsEnabled come from the caller.
 * The rest start at fixed defaults and change only through the setters.
 */
public class AdBehaviour {
	
	private boolean autoStart;
	
	private boolean autoUpdate;
	
	private boolean gpsEnabled;
	
	private boolean splashAd;
		
	private boolean adAnimationEnabled;
	
	private boolean firstLoad;
	
	private AnimationDirection expandDirection; 
	
	private AnimationDirection collapsedDirection;
	
	private AdState adState;
	
	// variable for regulated mode 
	private boolean regulatedModeEnabled;
	
	/**
	 * The constructor does not set this, so it stays null until setCurrentDismissingAdType is
	 * called.
	 */
	private AdInfo.AdType currentDismissingAdType;

	public AdBehaviour(boolean autoStart, boolean autoUpdate, boolean gpsEnabled) {
		this.autoStart = autoStart;
		this.autoUpdate = autoUpdate;
		this.gpsEnabled = gpsEnabled;
		// Defaults are: not a splash ad, animation on, first load pending, state UNDEFINED, expand
		// downward, collapse upward and regulated mode off.
		this.splashAd = false;
		this.adAnimationEnabled =  true;
		
		// Stays true until setFirstLoad(false) is called, and nothing in this class clears it.
		this.firstLoad = true;
		this.adState = AdState.UNDEFINED;
		this.expandDirection = AnimationDirection.DOWN;
		this.collapsedDirection = AnimationDirection.UP;
		this.regulatedModeEnabled = false;
	}	

	/**
	 * @return the adState
	 */
	public AdState getAdState() {
		return adState;
	}	

	/**
	 * @return the collapsedDirection
	 */
	public AnimationDirection getCollapsedDirection() {
		return collapsedDirection;
	}

	/**
	 * @return the currentDismissingAdType
	 */
	public AdInfo.AdType getCurrentDismissingAdType() {
		return currentDismissingAdType;
	}

	/**
	 * @return the expandDirection
	 */
	public AnimationDirection getExpandDirection() {
		return expandDirection;
	}

	/**
	 * @return the adAnimationEnabled
	 */
	public boolean isAdAnimationEnabled() {
		return adAnimationEnabled;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public boolean isAutoUpdate() {
		return autoUpdate;
	}

	/**
	 * @return the firstLoad
	 */
	public boolean isFirstLoad() {
		return firstLoad;
	}

	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	/**
	 * @return the regulatedModeEnabled
	 */
	public boolean isRegulatedModeEnabled() {
		return regulatedModeEnabled;
	}

	/**
	 * @return the splashAd
	 */
	public boolean isSplashAd() {
		return splashAd;
	}

	/**
	 * @param adAnimationEnabled the adAnimationEnabled to set
	 */
	public void setAdAnimationEnabled(boolean adAnimationEnabled) {
		this.adAnimationEnabled = adAnimationEnabled;
	}

	/**
	 * @param adState the adState to set
	 */
	public void setAdState(AdState adState) {
		// Stored without a check, so a null set here is returned as is by getAdState.
		this.adState = adState;
	}

	
	
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public void setAutoUpdate(boolean autoUpdate) {
		this.autoUpdate = autoUpdate;
	}

	/**
	 * @param collapsedDirection the collapsedDirection to set
	 */
	public void setCollapsedDirection(AnimationDirection collapsedDirection) {
		this.collapsedDirection = collapsedDirection;
	}

	/**
	 * @param currentDismissingAdType the currentDismissingAdType to set
	 */
	public void setCurrentDismissingAdType(AdInfo.AdType currentDismissingAdType) {
		this.currentDismissingAdType = currentDismissingAdType;
	}

	/**
	 * @param expandDirection the expandDirection to set
	 */
	public void setExpandDirection(AnimationDirection expandDirection) {
		// Expand and collapse directions are kept separately, so changing one never changes the
		// other.
		this.expandDirection = expandDirection;
	}
					
	/**
	 * @param firstLoad the firstLoad to set
	 */
	public void setFirstLoad(boolean firstLoad) {
		this.firstLoad = firstLoad;
	}
	public void setGpsEnabled(boolean gpsEnabled) {
		this.gpsEnabled = gpsEnabled;
	}

	/**
	 * @param regulatedModeEnabled the regulatedModeEnabled to set
	 */
	public void setRegulatedModeEnabled(boolean regulatedModeEnabled) {
		this.regulatedModeEnabled = regulatedModeEnabled;
	}

	/**
	 * @param splashAd the splashAd to set
	 */
	public void setSplashAd(boolean splashAd) {
		this.splashAd = splashAd;
	}
	
	
	
}
