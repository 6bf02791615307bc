/*
 * Forwards each ad-space action callback to the matching method of the AdSpaceController it was
 * built with, with no logic of its own. Load, loading, no-ad and prefetch events become publish
 * calls, errors go to onError, and a run-ad request goes to runAdCallback.
 */
package com.bellemex.adspace.handlers;

import com.bellemex.AdInfo;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.internal.interfaces.AdSpaceActionHandler;

public class DefaultAdSpaceActionHandler implements AdSpaceActionHandler {

	private AdSpaceController adSpaceController;
	
	public DefaultAdSpaceActionHandler(AdSpaceController adSpaceController) {
		this.adSpaceController = adSpaceController;
	}

	@Override
	public void onAdLoaded(AdInfo.AdType type) {
		this.adSpaceController.publishAdLoaded(type);

	}

	@Override
	public void onAdLoading() {
		this.adSpaceController.publishAdLoading();

	}

	@Override
	public void onErrorRaised(Object sender, ExceptionTypes exceptionType,
			String message, Exception e) {
		// The sender is dropped; only the type, message and exception reach the controller.
		this.adSpaceController.onError(exceptionType, message, e);
	}

	@Override
	public void onNoAd() {
		this.adSpaceController.publishNoAdRecieved();

	}

	@Override
	public void onPrefetchAd(PrefetchStatus prefetchStatus) {
		this.adSpaceController.publishPrefetchAd(prefetchStatus);

	}

	@Override
	public void onRunAd(AdInfo adInfo) {
		this.adSpaceController.runAdCallback(adInfo);

	}

}
