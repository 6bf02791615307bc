/*
 * Resizes the controller's ad layouts to a width and height fixed at construction, then
 * invalidates them so they are redrawn at the new size.
 */
package com.bellemex.adspace.runnables;

import com.bellemex.adspace.AdSpaceController;

public class ResizeAdRunnable implements Runnable {
	private AdSpaceController controller;
	private int targetWidth;
	private int targetHeight;

	public ResizeAdRunnable(AdSpaceController controller, int targetWidth,
			int targetHeight) {
		this.controller = controller;
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
	}

	@Override
	public void run() {
		controller.resizeAdLayouts(targetWidth, targetHeight);
		controller.invalidateAdLayouts();
	}

}
