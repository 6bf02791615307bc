package com.bellemex.adspace.models;

/**
 * What an ad space does when its ad ends (asked by the ad through wisp.ctrl.getEndAction).
 */
public enum AdEndAction {
	COLLAPSE,
	DESTROY
}
