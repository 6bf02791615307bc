/*
 * Forwards collapse, expand and resize callbacks to the matching publish methods on the shared
 * ad-space controller; expand and resize always pass through, while a collapse is dropped once the
 * controller reports the space closed.
 */
package com.bellemex.adspace.listeners;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.models.AnimationDirection;
import com.bellemex.internal.interfaces.WSMraidActionListener;

public class DefaultWSMraidActionListener implements WSMraidActionListener {

	private AdSpaceController adSpaceController;

	public DefaultWSMraidActionListener(AdSpaceController adSpaceController) {
		this.adSpaceController = adSpaceController;
	}

	@Override
	public void onCollapsed(AnimationDirection direction, int to_X, int to_Y) {
		// A collapse that arrives after the close has begun is not published.
		if (!adSpaceController.isAdSpaceClosed()) {
			adSpaceController.publishAdCollapsed(direction, to_X, to_Y);
		}
	}

	@Override
	public void onExpanded(AnimationDirection direction, int to_X, int to_Y) {
		adSpaceController.publishAdExpanded(direction, to_X, to_Y);
	}

	@Override
	public void onResized(int widht, int height) {
		adSpaceController.publishAdResized(widht, height);
	}

}
