/*
 * Relays four view-switch callbacks (presenting, presented, dismissing, dismissed) one to one to
 * the controller's matching publish methods. It has no state or filtering of its own, so events go
 * out in whatever order the caller fires them.
 */
package com.bellemex.adspace.listeners;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.internal.interfaces.NoneAnimatedAdViewSwitchListener;

public class WSAdViewSwitchEventListener implements NoneAnimatedAdViewSwitchListener {

	private AdSpaceController adSpaceController;

	public WSAdViewSwitchEventListener(AdSpaceController adSpaceController) {
		this.adSpaceController = adSpaceController;
	}

	@Override
	public void onAdDismissed() {
		adSpaceController.publishAdDismissed();
	}

	@Override
	public void onAdDismissing() {
		adSpaceController.publishAdDismissing();
	}

	@Override
	public void onAdPresented() {
		adSpaceController.publishAdPresented();
	}

	@Override
	public void onAdPresenting() {
		adSpaceController.publishAdPresenting();
	}

}
