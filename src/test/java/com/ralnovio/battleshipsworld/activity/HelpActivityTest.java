/*
 * Opens the help screen through its action intent after storing sign-in preferences, then checks
 * the URL and JavaScript setting handed to the WebView. It then calls the WebView's chrome client
 * and view client by hand. One test checks that a loading dialog shows while progress is below 100
 * and closes at 100. The other feeds a load error and reads the alert's message.
 */
package com.ralnovio.battleshipsworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The help screen as the main menu opens it. Robolectric's WebView fetches nothing, so the tests
 * look at what the screen hands the WebView and drive its clients as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

	@Before
	public void signIn() {
		// Stores an e-mail and password before each test. commit writes synchronously, so the
		// activity built next reads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("email", "anna@example.com").putString("password", "secret1").commit();
	}

	private static WebView openHelp() {
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class,
				new Intent("com.ralnovio.battleshipsworld.activity.HELP")).setup().get();
		// The cast fails the test with a ClassCastException if webView1 is not a WebView in the
		// layout.
		return (WebView) activity.findViewById(R.id.webView1);
	}

	@Test
	public void helpPageLoadsUnderLoadingDialog() {
		WebView webView = openHelp();
		ShadowWebView shadow = shadowOf(webView);
		assertEquals("https://game.host.example/help/help.html", shadow.getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());

		// A partial progress value must leave the latest dialog showing and 100 must dismiss it,
		// so these two calls have to run in this order.
		shadow.getWebChromeClient().onProgressChanged(webView, 40);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadow.getWebChromeClient().onProgressChanged(webView, 100);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void loadErrorShowsMessage() {
		WebView webView = openHelp();
		// The error code and description are passed as given. The test checks only that an alert
		// appears with the fixed message, not that the message repeats the description.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup failed",
				"https://game.host.example/help/help.html");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Trouble getting the web page, please try later.",
				((TextView) alert.findViewById(android.R.id.message)).getText().toString());
	}
}
