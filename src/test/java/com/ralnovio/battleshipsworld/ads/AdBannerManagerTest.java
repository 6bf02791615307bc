/*
 * Exercises AdBannerManager and PromoBannerView inside a plain activity whose content is a
 * RelativeLayout holding two FrameLayout banner slots, with the stub server answering
 * configuration and ad requests. Before each test the stub server is started, the manager
 * singleton is reset and the demographics are cleared, so no banner carries over between tests.
 * Banners are requested in a loop until the Listener records one, and ad requests are read back
 * from the stub server's log to check the parameters the manager sent.
 */
package com.ralnovio.battleshipsworld.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellemex.AdSpace;
import com.google.android.gms.ads.AdView;
import com.ralnovio.battleshipsworld.ads.admob.AdMobBannerView;
import com.ralnovio.battleshipsworld.ads2.BellemexPanoramaAd;
import com.ralnovio.battleshipsworld.utils.DrawableCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubserver.AdScripts;
import stubserver.StubServer;

/**
 * The banners of the games list: AdBannerManager as GamesActivity calls it (requestBanner on every
 * resume, the listener placing the handed-out banner in the top container), and the promo banner
 * at the bottom.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBannerManagerTest {

	private Activity activity;
	private FrameLayout topBanner;
	private FrameLayout bottomBanner;
	/**
	 * One listener serves the whole test; requestUntilLoaded clears its loaded field before each
	 * wait.
	 */
	private final Listener listener = new Listener();

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		AdTestSupport.resetSingleton(AdBannerManager.class);
		DemographicsManager.getInstance().reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// as in the games list, the banner containers sit in a RelativeLayout
		RelativeLayout screen = new RelativeLayout(activity);
		topBanner = new FrameLayout(activity);
		bottomBanner = new FrameLayout(activity);
		screen.addView(topBanner);
		screen.addView(bottomBanner);
		activity.setContentView(screen);
	}

	private void setPreference(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, value).commit();
	}

	/** Asks for a banner, as each resume of the games list does, until one is handed out. */
	private BannerAdView requestUntilLoaded() throws Exception {
		// Clearing first keeps a banner from an earlier call from ending the wait at once.
		listener.loaded = null;
		AdTestSupport.waitFor(() -> {
			// Each poll repeats the request, because an early request can fail before the
			// configuration is ready and only a later one hands a banner out.
			AdBannerManager.getInstance().requestBanner(activity, listener);
			return listener.loaded != null;
		});
		return listener.loaded;
	}

	@Test
	@Config(qualifiers = "sw720dp-w720dp-h1280dp")
	public void tabletGetsTheBellemexPanoramaFromTheAdServer() throws Exception {
		AdTestSupport.loadConfiguration(activity, "SE", null);

		BannerAdView banner = requestUntilLoaded();
		assertTrue(banner instanceof BellemexPanoramaAd);
		// The first callback is a failure, since the first request comes before the banner is
		// ready.
		assertEquals("not ready at first", "failed", listener.events.get(0));
		assertEquals(0, banner.adRotation);
		assertNotNull(AdScripts.lastAdRequest("bw-panorama"));

		banner.setAdViewToRoot(topBanner);
		AdSpace adSpace = (AdSpace) topBanner.getChildAt(0);
		// finishAdPage returns the HTML the AdSpace ends up showing.
		String html = AdTestSupport.finishAdPage(adSpace);
		assertTrue(html, html.contains("Battleships World panorama ad"));
	}

	@Test
	public void adMobBannerIsHandedOutThreeTimesThenRebuilt() throws Exception {
		AdTestSupport.loadConfiguration(activity, "US", null);

		BannerAdView first = requestUntilLoaded();
		assertTrue(first instanceof AdMobBannerView);
		first.setAdViewToRoot(topBanner);
		AdView adView = (AdView) topBanner.getChildAt(0);
		assertEquals("AdMob test ad", ((TextView) adView.getChildAt(0)).getText().toString());
		// The same AdMob banner comes back for the second and third requests; the fourth builds a
		// new one and destroys the old one, leaving its AdView empty and detached.
		assertSame(first, requestUntilLoaded());
		assertSame(first, requestUntilLoaded());

		BannerAdView next = requestUntilLoaded();
		assertNotSame(first, next);
		assertEquals("the used-up banner is destroyed", 0, adView.getChildCount());
		assertNull(adView.getParent());
	}

	@Test
	public void demographicsReachTheAdRequestOnlyWhenUseDemAllows() throws Exception {
		setPreference("locale", "SE");
		setPreference("use_dem", "1");
		setPreference("birthYear", "1990");
		setPreference("city", "Malmö");
		setPreference("postalCode", "21100");
		setPreference("gender", "F");
		StubServer.Params withDemographics = prepareAndAwaitRequest();
		assertEquals("1990", withDemographics.get("yob"));
		assertEquals("Malmö", withDemographics.get("city"));
		assertEquals("21100", withDemographics.get("postal"));
		// Gender F reaches the request as sex 2; age is derived, so only its presence is checked.
		assertEquals("2", withDemographics.get("sex"));
		assertNotNull(withDemographics.get("age"));

		setPreference("use_dem", "0");
		// The reset makes the next prepareBanners send a new request under use_dem 0 instead of
		// reusing the earlier setup.
		AdTestSupport.resetSingleton(AdBannerManager.class);
		StubServer.Params without = prepareAndAwaitRequest();
		assertNull(without.get("yob"));
		assertNull(without.get("city"));
		assertNull(without.get("sex"));
	}

	/** Prepares the banners as the games list does on start and returns the ad request they send. */
	private StubServer.Params prepareAndAwaitRequest() throws Exception {
		// The request at index before is the first one sent after this call, so requests logged
		// earlier are not read.
		final int before = AdScripts.adRequests.size();
		AdBannerManager.getInstance().prepareBanners(activity, false);
		AdTestSupport.waitFor(() -> AdScripts.adRequests.size() > before);
		StubServer.Params request = AdScripts.adRequests.get(before);
		assertEquals("bw-panorama", request.get("sid"));
		return request;
	}

	@Test
	public void promoBannerRotatesItsImagesAndOpensTheStoreOrALink() throws Exception {
		PromoBannerView promo = new PromoBannerView(activity);
		promo.setAdViewToRoot(bottomBanner);
		// setAdViewToRoot adds the promo view asynchronously, so the test waits for it to appear.
		AdTestSupport.waitFor(() -> bottomBanner.getChildCount() == 1);
		assertSame(promo, bottomBanner.getChildAt(0));
		assertSame(DrawableCache.getInstance().getDrawable2(activity, "games_view_ad_2"), promo.getBackground());

		// While games_view_ad_2 is shown, a click opens the Play listing with ACTION_VIEW.
		promo.performClick();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.ralnovio.battleshipsworld", link.getDataString());

		// Three resumes move the image to games_view_ad_0, whose click opens the store instead, so
		// the click target follows the image shown.
		promo.resume();
		promo.resume();
		promo.resume();
		assertSame(DrawableCache.getInstance().getDrawable2(activity, "games_view_ad_0"), promo.getBackground());
		promo.performClick();
		assertEquals("com.ralnovio.battleshipsworld.activity.MAINSTORE",
				shadowOf(activity).getNextStartedActivity().getAction());
		promo.destroy();
		// Idling the main looper runs the tasks posted during destroy before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes down what the manager tells the games list. */
	private static class Listener implements BannerListener {
		/**
		 * The events list keeps the callback order, so a test can check for example that a failure
		 * came before the load.
		 */
		final List<String> events = new ArrayList<String>();
		BannerAdView loaded;

		@Override
		public void onMediaStarted() {
			events.add("media");
		}

		@Override
		public void onLoading() {
			events.add("loading");
		}

		@Override
		public void onClosed() {
			events.add("closed");
		}

		@Override
		public void onLoaded(BannerAdView ad) {
			events.add("loaded");
			loaded = ad;
		}

		@Override
		public void onFailedLoad(String message) {
			events.add("failed");
		}
	}
}
