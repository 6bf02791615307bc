package com.bellemex.adspace.models;

/**
 * The state the AdSounds host reports for the ad space's activity.
 */
public enum AdState {
	UNDEFINED,
	PAUSED,
	RESUMED
}
