/*
 * Exposes ad-space controls to the ad's JavaScript through @JavascriptInterface methods, each
 * forwarding to the AdSpaceController. Only playVideoJS does work of its own: it turns its string
 * arguments into booleans and a pixel size before calling playVideo.
 */
package com.bellemex.adspace.handlers;

import android.webkit.JavascriptInterface;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.internal.interfaces.AdJavaScriptHandler;
import com.bellemex.internal.managers.AdDimensionManager;

public class JSHandler implements AdJavaScriptHandler {
	
	private AdSpaceController adSpaceController;	

	public JSHandler(AdSpaceController adSpaceController) {
		this.adSpaceController = adSpaceController;
	}

	@Override
	@JavascriptInterface
	public void closeJS() {
		this.adSpaceController.closeAd();

	}

	@Override
	@JavascriptInterface
	public void collapseJS() {
		this.adSpaceController.collapseAdView();

	}

	@Override
	@JavascriptInterface
	public void expandJS() {
		this.adSpaceController.expandAdView();

	}

	@Override
	@JavascriptInterface
	public void pauseAudioJS(String mediaId) {
		this.adSpaceController.pauseAudio(mediaId);

	}

	@Override
	@JavascriptInterface
	public void playAudioJS(String url, String mediaId) {
		// mediaId is not passed on; only the URL reaches playAudio.
		this.adSpaceController.playAudio(url);

	}

	@Override
	@JavascriptInterface
	public void playVideoJS(String url, String mediaId, String loop, String fs, String w, String h) {
		// Both flags stay false unless their string parses as true.
		boolean isLoop = false;
		boolean fullscreen = false;
		try {
			// Boolean.valueOf is true only for "true" in any case, so "1", "yes" or null give
			// false.
			isLoop = Boolean.valueOf(loop);
			fullscreen = Boolean.valueOf(fs);

		} catch (Exception e) {
			fullscreen = false;
		}
		// A width or height of null or "auto", or a width that is not a whole number of pixels,
		// uses the default ad size. Otherwise a
		// "px" suffix is stripped, so "320px" becomes 320. A frame side of 0 falls back to the
		// device size as the bound.
		int[] dimensions = AdDimensionManager.calculateDimensionAndScaling(
				(w == null || w.equalsIgnoreCase("auto") || !w.replace("px","").matches("-?\\d{1,9}")) ? this.adSpaceController.model().getAdDimension().getDefaultAdWidth() : Integer.valueOf(w.replace("px","")),
						(h == null || h.equalsIgnoreCase("auto")) ? this.adSpaceController.model().getAdDimension().getDefaultAdHeight() : Integer.valueOf(h.replace("px","")),
								this.adSpaceController.model().getFrame().getWidth() == 0 ? Integer.parseInt(this.adSpaceController.model().getDeviceInfo().getDeviceWidth()) : this.adSpaceController.model().getFrame().getWidth(),
										this.adSpaceController.model().getFrame().getHeight() == 0 ? Integer.parseInt(this.adSpaceController.model().getDeviceInfo().getDeviceHeight()) : this.adSpaceController.model().getFrame().getHeight());

		// Index 0 of the computed dimensions is used as the width and index 1 as the height.
		this.adSpaceController.playVideo(url, mediaId, isLoop, fullscreen, dimensions[0], dimensions[1]);

	}
}
