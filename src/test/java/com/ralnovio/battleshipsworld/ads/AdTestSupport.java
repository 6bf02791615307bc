package com.ralnovio.battleshipsworld.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.bellemex.AdSpace;
import com.bellemex.internal.views.WSWebView;
import com.ralnovio.battleshipsworld.activity.PlayerScreens;
import com.ralnovio.battleshipsworld.server.ServerApi;
import com.ralnovio.battleshipsworld.utils.GameConfigParser;

import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubserver.StubServer;
import stubserver.Users;

/**
 * What the ad tests share: a fresh ad manager for each test, waiting for the stand-ins, and the
 * page-finished report that Robolectric's WebView does not make itself. Public, so that the ad SDK's
 * own tests share them.
 */
public final class AdTestSupport {

	private AdTestSupport() {
	}

	/** Drops the manager's shared instance, so the next getInstance starts with no ads. */
	public static void resetSingleton(Class<?> manager) throws Exception {
		Field instance = manager.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Stores on the device what the server configures for a new player of this country, as the login
	 * does. Formats, when given, fill the ten format slots that the server keeps for this player.
	 */
	public static void loadConfiguration(Context context, String country, String formats) throws Exception {
		Users.User player = PlayerScreens.newUser("Ads", country);
		for (int i = 1; formats != null && i <= 10; i++)
			player.settings.put("android_ad_formats_" + i, formats);
		ServerApi.getInstance().setServerIp(StubServer.GAME_HOST);
		GameConfigParser.parseConfiguration(context, ServerApi.getInstance().getGameConfiguration(player.email));
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("locale", country).commit();
	}

	/** Lets the main looper run until the condition holds, for up to 10 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the ad space's web view is given an ad's page, reports the page as finished, as
	 * the WebView tells its client, and returns the page.
	 */
	public static String finishAdPage(AdSpace adSpace) throws Exception {
		final WSWebView[] found = new WSWebView[1];
		waitFor(() -> (found[0] = adWebView(adSpace)) != null);
		ShadowWebView.LoadDataWithBaseURL load = shadowOf(found[0]).getLastLoadDataWithBaseURL();
		shadowOf(found[0]).getWebViewClient().onPageStarted(found[0], load.baseUrl, null);
		shadowOf(found[0]).getWebViewClient().onPageFinished(found[0], load.baseUrl);
		waitFor(() -> adSpace.getVisibility() == View.VISIBLE);
		return load.data;
	}

	/** The web view in this view (or the view itself) that was given an ad's page, or null. */
	public static WSWebView adWebView(View view) {
		if (view instanceof WSWebView) {
			ShadowWebView.LoadDataWithBaseURL load = shadowOf((WSWebView) view).getLastLoadDataWithBaseURL();
			return load != null && load.data != null && load.data.contains("<div") ? (WSWebView) view : null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WSWebView webView = adWebView(((ViewGroup) view).getChildAt(i));
				if (webView != null)
					return webView;
			}
		}
		return null;
	}
}
