/*
 * Drives the ad manager through the battle screen's sequence, then checks what each ad format puts
 * on screen and what it reports back. Before each test the StubServer is started, the manager's
 * shared instance and the demographics are cleared, and a fresh activity is given content that
 * holds one banner layout. Each ad test stores a country and format as the server's configuration,
 * builds the providers and runs the main looper until the manager hands out a ready ad. That ad is
 * then placed in the banner layout and shown. The listener records only closes and failures, so
 * tests compare its event list as a string.
 */
package com.ralnovio.battleshipsworld.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellemex.AdSpace;
import com.google.android.gms.ads.AdView;
import com.ralnovio.battleshipsworld.ads.admob.AdMobInterstitial;
import com.ralnovio.battleshipsworld.ads.admob.AdMobRectangleBanner;
import com.ralnovio.battleshipsworld.ads.facebook.FacebookInterstitial;
import com.ralnovio.battleshipsworld.ads2.BellemexTakeoverAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The full-screen ads of the battle screen: AdTakeoverManager as BattleshipGameActivity calls it
 * (buildAdProviders and getFullscreenAdInView(.., true) when a game is loaded, getFullscreenAdInView
 * (.., false) after a move, then the ad placed in the screen's banner layout), and the delay screen's
 * count.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTakeoverManagerTest {

	private Activity activity;
	private RelativeLayout bannerLayout;
	/**
	 * One listener serves the manager and the ad itself, so both report into the same list; tests
	 * that load twice clear it in between.
	 */
	private final Listener listener = new Listener();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Without this, the manager left by an earlier test would keep its providers and ready
		// ads.
		AdTestSupport.resetSingleton(AdTakeoverManager.class);
		DemographicsManager.getInstance().reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout screen = new RelativeLayout(activity);
		bannerLayout = new RelativeLayout(activity);
		screen.addView(bannerLayout);
		activity.setContentView(screen);
	}

	/**
	 * Loads the providers when the game is opened, then asks after each move until one is ready.
	 */
	private AdController loadAndAwaitReadyAd() throws Exception {
		AdTakeoverManager manager = AdTakeoverManager.getInstance();
		// Providers are dropped before they are built, so the load starts from the configuration
		// just stored.
		manager.unregisterProviders();
		manager.buildAdProviders(activity);
		// Asking on game load with nothing loaded must give null. Later calls pass false, as after
		// a move, and waitFor idles the main looper every 20 ms, for up to 10 s, until an ad comes
		// back.
		assertNull("nothing is ready yet", manager.getFullscreenAdInView(activity, listener, true));
		final AdController[] ad = new AdController[1];
		AdTestSupport.waitFor(() -> (ad[0] = manager.getFullscreenAdInView(activity, listener, false)) != null);
		// The ad gets the test's listener so that its close or failure reaches events.
		ad[0].setAdListener(listener);
		return ad[0];
	}

	/** The text views of the takeover page: the "Ad by" label and the skip control. */
	private TextView label(int index) {
		// Children 0 and 1 are the label and skip text views that the shown ad adds; child 2 is
		// the ad's own view.
		return (TextView) bannerLayout.getChildAt(index);
	}

	@Test
	public void bellemexTakeoverShowsWithItsLabelAndSkipAfterThreeSeconds() throws Exception {
		AdTestSupport.loadConfiguration(activity, "SE", "bellemex_t");
		AdController ad = loadAndAwaitReadyAd();
		assertTrue(ad instanceof BellemexTakeoverAd);

		ad.setAdViewToRoot(bannerLayout, activity);
		ad.showAd();
		assertEquals("Ad by Bellemex", label(0).getText().toString());
		TextView skip = label(1);
		assertEquals("Skip ad", skip.getText().toString());
		// The page-finished report is sent by hand, and only then does the ad space turn visible;
		// the returned HTML is the page the web view was given.
		String html = AdTestSupport.finishAdPage((AdSpace) bannerLayout.getChildAt(2));
		assertTrue(html, html.contains("Battleships World takeover ad"));

		assertFalse(skip.isEnabled());
		// The skip control stays disabled until three seconds of main-looper time have passed;
		// idleFor advances that clock, so the test needs no real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(skip.isEnabled());
		skip.performClick();
		// Skipping hides the whole banner layout and reports exactly one close.
		assertEquals(View.GONE, bannerLayout.getVisibility());
		assertEquals("[closed]", listener.events.toString());
	}

	@Test
	public void adMobRectangleLoadsAndShowsAsATakeover() throws Exception {
		AdTestSupport.loadConfiguration(activity, "US", "google_mr");
		AdController ad = loadAndAwaitReadyAd();
		assertTrue(ad instanceof AdMobRectangleBanner);

		ad.setAdViewToRoot(bannerLayout, activity);
		ad.showAd();
		assertEquals("Ad by AdMob", label(0).getText().toString());
		assertEquals("Skip ad", label(1).getText().toString());
		// The rectangle sits at child 2, after the two labels, as the takeover did.
		AdView adView = (AdView) bannerLayout.getChildAt(2);
		assertEquals("AdMob test ad", ((TextView) adView.getChildAt(0)).getText().toString());
	}

	@Test
	public void interstitialsOpenFullScreenAndTheirCloseReachesTheGame() throws Exception {
		AdTestSupport.loadConfiguration(activity, "US", "google_i");
		AdController ad = loadAndAwaitReadyAd();
		assertTrue(ad instanceof AdMobInterstitial);
		assertFullScreenAdClosesWithTap(ad, "AdMob test ad");

		// The instance and events are cleared so that the second load neither reuses the first ad
		// nor counts its close.
		AdTestSupport.resetSingleton(AdTakeoverManager.class);
		listener.events.clear();
		AdTestSupport.loadConfiguration(activity, "US", "facebook_i");
		ad = loadAndAwaitReadyAd();
		assertTrue(ad instanceof FacebookInterstitial);
		assertFullScreenAdClosesWithTap(ad, "Facebook test ad");

		// a load without fill reaches the game as a failure
		listener.events.clear();
		// Built directly, not through the manager: an interstitial with no placement id is
		// expected to report a failure once the main looper runs its posted load.
		new FacebookInterstitial(activity, "").setAdListener(listener);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[failed ]", listener.events.toString());
	}

	private void assertFullScreenAdClosesWithTap(AdController ad, String text) {
		ad.setAdViewToRoot(bannerLayout, activity);
		ad.showAd();
		// Interstitials do not draw into the banner layout; they open their own dialog, the latest
		// one Robolectric saw.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView page = (TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(text, page.getText().toString());
		// The tap dismisses the dialog, and idling lets the dismiss callback run before the close
		// is checked.
		page.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("[closed]", listener.events.toString());
	}

	@Test
	public void delayScreenComesEveryNthGameUnlessRemoveDelayIsBought() {
		// With a frequency of 2, calls one to four give false, true, false, true: every second
		// game gets the delay screen.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("delay_frequency", 2).commit();
		List<Boolean> shown = new ArrayList<Boolean>();
		for (int game = 0; game < 4; game++)
			shown.add(AdManagerConfig.isTimeToShowDelay(activity.getBaseContext()));
		assertEquals("[false, true, false, true]", shown.toString());

		// Once delay removal is bought, the frequency no longer matters and four more calls all
		// give false.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("removedelay", true).commit();
		for (int game = 0; game < 4; game++)
			assertFalse(AdManagerConfig.isTimeToShowDelay(activity.getBaseContext()));
	}

	/** Writes down what the manager forwards to the battle screen. */
	private static class Listener implements TakeoverListener {
		/**
		 * onLoaded adds nothing, so a successful load leaves the list unchanged.
		 */
		final List<String> events = new ArrayList<String>();

		@Override
		public void onLoaded(AdController adController) {
		}

		@Override
		public void onClose() {
			events.add("closed");
		}

		@Override
		public void onFailedLoad(String errorDescription) {
			events.add("failed " + errorDescription);
		}
	}
}
