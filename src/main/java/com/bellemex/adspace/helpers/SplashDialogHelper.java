/*
 * Presents the current ad as a full-screen splash dialog. createSplashDialog detaches the view
 * switcher from the ad space and sizes it and the ad web view to the device height. It then loads
 * the ad HTML, publishes presenting events and makes the switcher the dialog content. The dialog
 * is shown only when the web view reports the page fully loaded, which also starts autoplay media,
 * publishes presented events and updates MRAID positions. The splash listener publishes closing
 * events, then on close detaches the switcher and has the controller reconfigure its components.
 */
package com.bellemex.adspace.helpers;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.bellemex.AdInfo;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.models.AdSpaceFrame;
import com.bellemex.internal.entity.AdDimensionObject;
import com.bellemex.internal.interfaces.WSSplashListener;
import com.bellemex.internal.interfaces.WSWebViewEventListener;
import com.bellemex.internal.mraid.WSMraid;
import com.bellemex.internal.views.AdWebView;
import com.bellemex.internal.views.SplashDialog;

public class SplashDialogHelper {
	private final ViewSwitcher viewSwitcher;
	private final AdSpaceController controller;
	/**
	 * Null until createSplashDialog runs; the load listener does nothing while it is null.
	 */
	private SplashDialog splashDialog;

	public SplashDialogHelper(AdSpaceController adSpaceController, ViewSwitcher viewSwitcher) {
		this.controller = adSpaceController;
		this.viewSwitcher = viewSwitcher;
	}

	public SplashDialog createSplashDialog() {
        // Takes the switcher out of the ad space so it can become the dialog's content.
        this.controller.removeViewFromAdSpace(this.viewSwitcher);

		this.splashDialog = new SplashDialog(this.controller.getAdContext());

		AdInfo adInfo = this.controller.model().getCurrentAdInfo();

        /* set auto closing behaviour only for ads without media content*/
		this.splashDialog.setAutoClose(!adInfo.hasMediaContent()); // No auto hide when it is video. Close on finish
		// The update frequency is multiplied by 1000, so 30 becomes 30000.
		this.splashDialog.setTimeOut(adInfo.getUpdateFrequency() * 1000);
		this.splashDialog.setWSSplashListener(new splashListener(this.controller));
		// Stays in the loading state until onUrlFullyLoaded clears it.
		this.splashDialog.setContentLoading(true);
		// Integer.parseInt needs a plain digit string here; the width simply matches the parent.
		int height = Integer.parseInt(this.controller.model().getDeviceInfo().getDeviceHeight());

		FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height);

		this.viewSwitcher.setLayoutParams(frameLayoutParams);

		// Load in the WebView the ad HTML
		AdWebView adWebView = this.controller.getCurrentAdWebView();
		adWebView.setLayoutParams(frameLayoutParams);
		adWebView.getWSWebView().setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The base URL is the one relative links in the ad HTML resolve against, and about:blank
		// is the history URL.
		adWebView.getWSWebView().loadDataWithBaseURL("http://engine.adserver.example",
				this.controller.model().getAdHtml(), "text/html", "utf-8", "about:blank");

		AdDimensionObject resultAdDimension = this.controller.model().getAdDimension();
		this.controller.resizeAdLayouts(resultAdDimension);

		this.controller.invalidateAdLayouts();

		this.controller.publishAdPresenting();

		this.controller.publishAnimatingIn(resultAdDimension.getDefaultAdWidth(),
				resultAdDimension.getDefaultAdHeight(), this.controller.model().getFrame().getLeft(), this.controller.model().getFrame().getTop());

		this.removeViewSwitcherFromParent();

		this.splashDialog.setContentView(this.viewSwitcher);

		// The load listener is set last; it is what shows the dialog.
		adWebView.getWSWebView().setWSWebViewEventListener(new webViewEventListener());
		adWebView.getWSWebView().setModalViewEventListener(this.controller.getModalViewEventListener());

		return this.splashDialog;
	}

	protected void removeViewSwitcherFromParent() {
		if (this.viewSwitcher.getParent() != null) {
			((ViewGroup) this.viewSwitcher.getParent()).removeView(this.viewSwitcher);
		}
	}


	private class webViewEventListener implements WSWebViewEventListener {

		@Override
		public void onUrlFullyLoaded() {
			if (splashDialog != null) {
				try {
					AdWebView adWebView = controller.getCurrentAdWebView();
					// Tells the ad's MRAID code that it is placed as an interstitial.
					adWebView.getWSWebView().setMraidPlacementType(WSMraid.PLACEMENT_TYPES.INTERSTITIAL);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
						// On Lollipop and later, the web view's layer type is set to none before
						// showing.
						adWebView.setWebViewLayerType(View.LAYER_TYPE_NONE, null);
					}
					// Shown first, then the loading state is cleared and autoplay media starts.
					splashDialog.show();
					splashDialog.setContentLoading(false);
					controller.playAutoPlayMediaFiles();
					AdDimensionObject resultAdDimension = controller.model().getAdDimension();
					AdSpaceFrame frame = controller.model().getFrame();
					controller.publishAnimatedIn(resultAdDimension.getDefaultAdWidth(),
							resultAdDimension.getDefaultAdHeight(), frame.getLeft(), frame.getTop());
					controller.publishAdPresented();

					// Positions are set and a size change is fired only when the web view has
					// MRAID and the controller has an MRAID controller.
					if (adWebView.getWSWebView().getWSMraid() != null) {
						if (controller.getMraidController() != null) {
							adWebView.getWSWebView().setMraidCurrentPosition(controller.getAdSpace());
							adWebView.getWSWebView().setMraidDefaultPosition(controller.getAdSpace());
							adWebView.getWSWebView().fireMraidSizeChangeEvent();
						}
					}
				} catch (Exception e) {
					// A failure is logged and the rest of the presentation steps are skipped.
					Log.e("SplashDialogHelper", "Failed to present splash dialog after page load", e);
				}
			}
		}

		@Override
		public void onCalendarAdClicked(String eventDescription, String eventTimeStamp) {
			controller.handleCalendarAd(eventDescription, eventTimeStamp);
		}
	}


	private class splashListener implements WSSplashListener {

		/**
		 * The same controller as the outer class, passed in at creation.
		 */
		private AdSpaceController controller;

		public splashListener(AdSpaceController controller) {
			this.controller = controller;
		}


		@Override
		public void onSplashClosed() {
			AdDimensionObject resultAdDimension = this.controller.model().getAdDimension();
			AdSpaceFrame frame = this.controller.model().getFrame();
			// Closed mirrors the closing sequence in reverse: animated-out, then dismissed, then
			// closed.
			this.controller.publishAnimatedOut(resultAdDimension.getDefaultAdWidth(), resultAdDimension.getDefaultAdHeight(), frame.getLeft(), frame.getTop());

			this.controller.publishAdDismissed();
			this.controller.publishAdClosed();

			// The switcher leaves the dialog before configureAdSpaceComponents runs.
			removeViewSwitcherFromParent();

			this.controller.configureAdSpaceComponents();
		}

		@Override
		public void onSplashClosing() {
			// Closing, dismissing and animating-out events are published in that order before the
			// dialog goes.
			this.controller.publishAdClosing();
			this.controller.publishAdDismissing();

			AdDimensionObject resultAdDimension = this.controller.model().getAdDimension();
			AdSpaceFrame frame = this.controller.model().getFrame();
			this.controller.publishAnimatingOut(resultAdDimension.getDefaultAdWidth(), resultAdDimension.getDefaultAdHeight(), frame.getLeft(), frame.getTop());
		}

	}
}
