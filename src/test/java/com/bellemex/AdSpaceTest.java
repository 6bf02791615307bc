/*
 * Robolectric tests that drive AdSpace through its public calls against StubServer and check two
 * things: the event words the listeners write, and the requests AdScripts records. newAdSpace
 * attaches each ad space as the activity's content, and both of its listeners append to the shared
 * events list, whose order several assertions compare exactly. showAd runs an ad, waits for its
 * WSWebView, and plays the page-start and page-finish client callbacks by hand. Tests wait on
 * server-side or listener-side conditions with waitFor instead of fixed delays, except where they
 * must prove that something did not happen.
 */
package com.bellemex;

import static com.ralnovio.battleshipsworld.ads.AdTestSupport.adWebView;
import static com.ralnovio.battleshipsworld.ads.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.interfaces.AdErrorEventListener;
import com.bellemex.interfaces.AdEventListener;
import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.views.WSWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

import stubserver.AdScripts;
import stubserver.StubServer;

/**
 * The ad SDK's jobs through {@link AdSpace} as the app builds it (activity, slot, no auto start,
 * no auto update), against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdSpaceTest.VideoViewWithSurface.class)
public class AdSpaceTest {

	/** Robolectric's video view has no surface; Android gives every surface view one. */
	@Implements(VideoView.class)
	public static class VideoViewWithSurface extends ShadowVideoView {
		/**
		 * The holder is built once per shadow, so every getHolder call on the same video view
		 * returns the same holder and the same Surface.
		 */
		private final SurfaceHolder holder = new FakeSurfaceHolder() {
			private final Surface surface = new Surface(new SurfaceTexture(0));

			@Override
			public Surface getSurface() {
				return surface;
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	private Activity activity;
	/**
	 * JUnit makes a new test instance per test, so this list starts empty in each test; listener
	 * callbacks append to it in arrival order.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		StubServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** An ad space of the slot, as the activity's content, that records its events. */
	private AdSpace newAdSpace(String sid) {
		// With both flags false, nothing loads until a test calls runAd or prefetchAd, so each
		// request in a test comes from an explicit call.
		AdSpace adSpace = new AdSpace(activity, sid, false, false);
		adSpace.setAdEventListener(new RecordingListener());
		// Errors are written as "error TYPE message", for example "error NO_AD_ERROR Invalid sid",
		// so one string comparison covers the type and the text.
		adSpace.setAdErrorEventListener(new AdErrorEventListener() {
			@Override
			public void onFailedWithError(Object sender, ExceptionTypes type, String message, Exception e) {
				events.add("error " + type + " " + message);
			}
		});
		FrameLayout root = new FrameLayout(activity);
		root.addView(adSpace);
		// Activity.setContentView replaces the previous content, so when a test builds two ad
		// spaces, only the last one stays attached.
		activity.setContentView(root);
		return adSpace;
	}

	/** Runs an ad and lets its page finish loading, as the WebView tells its client. */
	private WSWebView showAd(final AdSpace adSpace) throws Exception {
		adSpace.runAd();
		// The web view only appears once the ad response has arrived off the test thread, so the
		// test polls for it.
		waitFor(() -> adWebView(adSpace) != null);
		WSWebView webView = adWebView(adSpace);
		// The base URL of the last loadDataWithBaseURL is reused so the client callbacks see the
		// same URL the ad was loaded under.
		String url = shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl;
		// Robolectric's WebView does not run a page lifecycle, so the client is told the page
		// started and then finished, in the order a real WebView reports them.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		// Returns only after "presented" has been recorded, so callers can assert on the finished
		// event sequence.
		waitFor(() -> events.contains("presented"));
		return webView;
	}

	@Test
	public void adSpacesProvisionOnce() throws Exception {
		newAdSpace("test-banner");
		newAdSpace("test-medium");
		// Waits for the first provisioning, then sleeps 300 ms to give a second one time to
		// arrive; the count across both ad spaces must still be exactly 1.
		waitFor(() -> AdScripts.provisionings.get() > 0);
		Thread.sleep(300);
		assertEquals(1, AdScripts.provisionings.get());
	}

	@Test
	public void runAdLoadsTheSlotsAdAndPresentsIt() throws Exception {
		AdSpace adSpace = newAdSpace("test-banner");
		WSWebView webView = showAd(adSpace);

		String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Test ad"));
		assertTrue(html, html.contains("<meta name=\"viewport\""));
		assertEquals(View.VISIBLE, adSpace.getVisibility());
		// The whole sequence is compared, so an extra, missing or reordered callback fails the
		// test.
		assertEquals("[loading, loaded normal, presenting, presented]", events.toString());
		// The ad id is the slot name plus "-" and digits; the regex strips the suffix, so
		// "test-banner-17" becomes "test-banner".
		assertEquals("test-banner", adSpace.getCurrentAdInfo().getAdId().replaceAll("-\\d+$", ""));
	}

	@Test
	public void noAdAndServerErrorReachTheListeners() throws Exception {
		newAdSpace("test-unsold").runAd();
		waitFor(() -> events.contains("noAd"));

		// Clearing here makes the next assertion see only the bad slot's events.
		events.clear();
		newAdSpace("bad slot!").runAd();
		// Waits until the newest event is an error, which for this slot follows a single
		// "loading".
		waitFor(() -> !events.isEmpty() && events.get(events.size() - 1).startsWith("error"));
		assertEquals("[loading, error NO_AD_ERROR Invalid sid]", events.toString());
	}

	@Test
	public void prefetchAdQueuesTheNextAd() throws Exception {
		AdSpace adSpace = newAdSpace("test-medium");
		adSpace.prefetchAd();
		waitFor(() -> events.contains("prefetched SUCCESS"));

		assertNotNull(adSpace.getNextAdInfo());
		assertEquals("250", adSpace.getNextAdInfo().getAdLayoutHeight());
		// The request count is taken before showing, so an equal count afterwards proves the
		// queued ad was used.
		int requests = AdScripts.adRequests.size();
		showAd(adSpace);
		assertEquals("the queued ad is shown without a new request", requests, AdScripts.adRequests.size());
		// Showing the queued ad consumes it, leaving no next ad.
		assertNull(adSpace.getNextAdInfo());
	}

	@Test
	public void closeAdClosesTheShownAd() throws Exception {
		AdSpace adSpace = newAdSpace("test-banner");
		// Animation is turned off before closing; the test then waits for "closed normal" and
		// expects the view to be GONE.
		adSpace.setAnimationEnabled(false);
		showAd(adSpace);

		adSpace.closeAd();
		waitFor(() -> events.contains("closed normal"));
		assertTrue(events.contains("closing normal"));
		assertEquals(View.GONE, adSpace.getVisibility());
	}

	@Test
	public void pauseResumeAndDestroy() throws Exception {
		AdSpace adSpace = newAdSpace("test-banner");
		adSpace.pause();
		assertTrue(adSpace.isPaused());
		adSpace.resume();
		assertFalse(adSpace.isPaused());

		adSpace.destroy();
		// After destroy, the ad space's first child, which is a ViewGroup, must have no children
		// left.
		assertEquals(0, ((ViewGroup) adSpace.getChildAt(0)).getChildCount());
	}

	@Test
	public void extraParametersTargetTheRequestButReservedNamesAreRefused() throws Exception {
		AdSpace adSpace = newAdSpace("test-banner");
		assertTrue(adSpace.setExtraParameter("age", "30"));
		assertTrue(adSpace.setExtraParameter("city", "Malmö"));
		// The reserved names sid and androidId are refused with false, while ordinary names such
		// as age and city are accepted and reach the ad request.
		assertFalse(adSpace.setExtraParameter("sid", "other"));
		assertFalse(adSpace.setExtraParameter("androidId", "x"));
		showAd(adSpace);

		StubServer.Params request = AdScripts.lastAdRequest("test-banner");
		assertEquals("30", request.get("age"));
		assertEquals("Malmö", request.get("city"));
	}

	@Test
	public void regulatedModeKeepsTheLocationOutOfTheRequest() throws Exception {
		// Permission, GPS feature, enabled provider and a last known fix at 55.6, 13.0 together
		// make a location available to the SDK.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(55.6);
		here.setLongitude(13.0);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		AdSpace adSpace = newAdSpace("test-banner");
		// GPS is switched off and then on before any ad is run.
		adSpace.setGPSEnabled(false);
		adSpace.setGPSEnabled(true);

		showAd(adSpace);
		// In the ad space's starting regulated mode, the request carries no coordinates, even
		// though GPS is on and a fix exists.
		assertNull(AdScripts.lastAdRequest("test-banner").get("coordinates"));

		adSpace.setRegulatedMode(false);
		Thread.sleep(300); // the SDK lets one request through every 250 ms
		adSpace.prefetchAd();
		waitFor(() -> events.contains("prefetched SUCCESS"));
		// The coordinates start with latitude and longitude at six decimals, so 55.6 becomes
		// "55.600000"; further fields follow the next comma.
		assertTrue(AdScripts.lastAdRequest("test-banner").get("coordinates").startsWith("55.600000,13.000000,"));
	}

	@Test
	public void anApplicationContextReportsTheSameDisabledCapabilitiesAsTheActivity() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		// Camera and audio permissions are granted at the application level, and the
		// disabled-capability string from the activity must equal the one from the application
		// context.
		String disabled = CapabilityManager.getDisabledDeviceCapabilities(activity);
		assertEquals(disabled, CapabilityManager.getDisabledDeviceCapabilities(activity.getApplication()));
	}

	/** Writes each ad event down as a short word. */
	private class RecordingListener implements AdEventListener {
		@Override
		public void onAdLoading(AdSpace adSpace) {
			events.add("loading");
		}

		@Override
		public void onAdLoaded(AdSpace adSpace, AdInfo.AdType adType) {
			// The ad type is printed as it renders, so a normal ad is written as "loaded normal".
			events.add("loaded " + adType);
		}

		@Override
		public void onNoAdRecieved(AdSpace adSpace) {
			events.add("noAd");
		}

		@Override
		public void onPrefetchAd(AdSpace adSpace, PrefetchStatus prefetchStatus) {
			events.add("prefetched " + prefetchStatus);
		}

		@Override
		public void onAdPresenting(AdSpace adSpace, boolean animationEnabled, AdInfo.AdType adType) {
			events.add("presenting");
		}

		@Override
		public void onAdPresented(AdSpace adSpace, boolean animationEnabled, AdInfo.AdType adType) {
			events.add("presented");
		}

		/**
		 * Dismissing and dismissed events are not recorded, so no expected list contains them.
		 */
		@Override
		public void onAdDismissing(AdSpace adSpace, boolean animationEnabled, AdInfo.AdType adType) {
		}

		@Override
		public void onAdDismissed(AdSpace adSpace, boolean animationEnabled, AdInfo.AdType adType) {
		}

		@Override
		public void onAdClosing(AdSpace adSpace, AdInfo.AdType adType) {
			events.add("closing " + adType);
		}

		@Override
		public void onAdClosed(AdSpace adSpace, AdInfo.AdType adType) {
			events.add("closed " + adType);
		}
	}
}
