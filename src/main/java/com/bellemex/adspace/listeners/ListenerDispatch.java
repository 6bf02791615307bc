/*
 * Holds one listener reference for each of six event kinds (sounds, media session, media, error,
 * animation and general ad events) behind plain getters and setters. Callers register listeners
 * through the setters and later read them back to dispatch events. Each getter returns null until
 * its setter is called or after resetListeners, so code that dispatches through a getter must
 * check for null.
 */
package com.bellemex.adspace.listeners;

import com.bellemex.interfaces.AdAnimationEventListener;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.interfaces.AdMediaSessionEventListener;
import com.bellemex.internal.interfaces.AdSoundsEventListener;

public class ListenerDispatch {
	/**
	 * The first two fields have no explicit initializer but still start as null, like the four
	 * explicitly nulled fields below.
	 */
	private AdSoundsEventListener adSoundsEventListener;
	private AdMediaSessionEventListener adMediaSessionEventListener;
	private AdMediaEventListener mediaEventListener = null;
	private AdErrorEventListener errorEventListener = null;
	private AdAnimationEventListener animationEventListener = null;
	private AdEventListener adEventListener = null;

	/**
	 * @return the adEventListener
	 */
	public AdEventListener getAdEventListener() {
		return adEventListener;
	}

	public AdSoundsEventListener getAdSoundsEventListener() {
		return adSoundsEventListener;
	}

	/**
	 * @return the animationEventListener
	 */
	public AdAnimationEventListener getAnimationEventListener() {
		return animationEventListener;
	}

	/**
	 * @return the errorEventListener
	 */
	public AdErrorEventListener getErrorEventListener() {
		return errorEventListener;
	}

	public AdMediaEventListener getMediaEventListener() {
		return mediaEventListener;
	}

	public AdMediaSessionEventListener getMediaSessionEventListener() {
		return this.adMediaSessionEventListener;
	}

	/**
	 * Clears all six slots together, so no listener from an earlier registration is kept; after
	 * this, every getter returns null until set again.
	 */
	public void resetListeners() {
		adSoundsEventListener = null;
		mediaEventListener = null;
		errorEventListener = null;
		animationEventListener = null;
		adEventListener = null;
		adMediaSessionEventListener = null;
	}

	/**
	 * @param adEventListener
	 *            the adEventListener to set
	 */
	public void setAdEventListener(AdEventListener adEventListener) {
		// Each setter replaces whatever was stored before, and passing null clears just that one
		// slot.
		this.adEventListener = adEventListener;
	}

	public void setAdSoundsEventListener(AdSoundsEventListener adSoundsEventListener) {
		this.adSoundsEventListener = adSoundsEventListener;
	}

	/**
	 * @param animationEventListener
	 *            the animationEventListener to set
	 */
	public void setAnimationEventListener(AdAnimationEventListener animationEventListener) {
		this.animationEventListener = animationEventListener;
	}

	/**
	 * @param errorEventListener
	 *            the errorEventListener to set
	 */
	public void setErrorEventListener(AdErrorEventListener errorEventListener) {
		this.errorEventListener = errorEventListener;
	}

	public void setMediaEventListener(AdMediaEventListener mediaEventListener) {
		this.mediaEventListener = mediaEventListener;
	}

	public void setMediaSessionEventListener(AdMediaSessionEventListener adMediaSessionEventListener) {
		this.adMediaSessionEventListener = adMediaSessionEventListener;
	}
}
