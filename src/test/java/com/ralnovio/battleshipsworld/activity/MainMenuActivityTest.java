/*
 * Exercises the main menu against StubServer with a seeded user signed in through the default
 * shared preferences. Button and link taps are read back as started intents. Preference flags
 * steer the news ticker, the welcome and reminder dialogs and early finishing, and a device-info
 * upload is checked on the server's user record. The server starts once per class, while signIn
 * rewrites the preferences before each test. That includes a fresh first_launch_date, so the
 * weekly reminder is not due unless a test backdates it.
 */
package com.ralnovio.battleshipsworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.utils.UiUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.Users;

/** Carl (a seed user of the stand-in server) on the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

	/**
	 * 7L makes the multiplication long. The product, 604,800,000, is the week in milliseconds.
	 */
	private static final long WEEK_MS = 7L * 24 * 60 * 60 * 1000;

	private SharedPreferences prefs;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void signIn() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("email", "carl@example.com").putString("password", "secret3")
				.putString("nickname", "Carl").putString("android_server_ip", StubServer.GAME_HOST)
				.putLong("first_launch_date", System.currentTimeMillis()).commit();
	}

	private static MainMenuActivity openMenu() {
		return Robolectric.buildActivity(MainMenuActivity.class,
				new Intent("com.ralnovio.battleshipsworld.activity.MAINMENU")).setup().get();
	}

	/** Taps the view and returns the intent it started. */
	private static Intent tap(MainMenuActivity menu, int id) {
		menu.findViewById(id).performClick();
		// getNextStartedActivity consumes the queued intent, so each tap must be read right after
		// it. It returns null when the tap started nothing, which makes the caller's getAction
		// throw.
		return shadowOf(menu).getNextStartedActivity();
	}

	private static String latestDialogMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert has been shown since the last reset. Otherwise it returns the latest
		// alert's message text, even if that alert has already been dismissed.
		return alert == null ? null : ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void buttonsOpenTheirScreensAndLinksOpenTheBrowser() {
		// The visibility check on newGame below is made with this flag set to 1.
		prefs.edit().putInt("android_new_app", 1).commit();
		MainMenuActivity menu = openMenu();
		String screen = "com.ralnovio.battleshipsworld.activity.";
		assertEquals(screen + "GAMES", tap(menu, R.id.play).getAction());
		assertEquals(screen + "RANKINGSMENU", tap(menu, R.id.rankings).getAction());
		assertEquals(screen + "SETTINGS", tap(menu, R.id.settings).getAction());
		Intent store = tap(menu, R.id.upgrade);
		assertEquals(screen + "MAINSTORE", store.getAction());
		assertEquals("MainMenuActivity", store.getStringExtra("FROM_ACTIVITY"));
		assertEquals(screen + "HELP", tap(menu, R.id.help).getAction());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.newGame).getVisibility());
		assertEquals(screen + "MORE_GAMES", tap(menu, R.id.moreGames).getAction());

		Intent facebook = tap(menu, R.id.facebook);
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertEquals("http://www.facebook.com/pages/Example-Studio/100000000000000", facebook.getDataString());
		assertEquals("https://twitter.com/ExampleStudio", tap(menu, R.id.twitter).getDataString());
		assertEquals("http://www.playsite.example", tap(menu, R.id.rss).getDataString());
	}

	@Test
	public void newsTickerShowsMessageAndOpensItsLink() {
		prefs.edit().putString("android_mes", "Tournament this weekend!")
				.putString("android_mes_link", "http://www.playsite.example/news").commit();
		MainMenuActivity menu = openMenu();
		TextView ticker = (TextView) menu.findViewById(R.id.messageId);
		assertEquals(View.VISIBLE, ticker.getVisibility());
		assertEquals("Tournament this weekend!", ticker.getText().toString());
		Intent browser = tap(menu, R.id.messageId);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.playsite.example/news", browser.getDataString());
	}

	@Test
	public void deviceInfoIsSentWithPushToken() throws Exception {
		prefs.edit().putString("registration_id", "gcm-token-carl").commit();
		Users.User carl = Users.find("carl@example.com");
		openMenu();
		// Polls up to 100 times, sleeping 100 ms and advancing the main looper 100 ms each round,
		// so the upload gets about 10 s. The loop stops as soon as the server record holds the
		// token, and the assertions after it fail if it never does.
		for (int i = 0; i < 100 && !"gcm-token-carl".equals(carl.settings.get("deviceToken")); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals("gcm-token-carl", carl.settings.get("deviceToken"));
		assertEquals("3.0", carl.settings.get("appVersion"));
		assertEquals(UiUtils.getDeviceCountryCode(), carl.country);
	}

	@Test
	public void guestWelcomeAndWeeklyReminderShowWhenDue() {
		prefs.edit().putBoolean("guest_account_created", true).putString("nickname", "Guest7").commit();
		openMenu();
		assertTrue(latestDialogMessage().contains("Your nickname is\n\nGuest7"));
		// Reading with default true means a missing key would also fail this check, so the flag
		// must have been written back as false.
		assertFalse(prefs.getBoolean("guest_account_created", true));

		// Backdating first_launch_date by a week plus one minute makes the reminder due. After the
		// menu opens, the date must have been reset to within the last minute.
		prefs.edit().putLong("first_launch_date", System.currentTimeMillis() - WEEK_MS - 60000).commit();
		openMenu();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.about_you_reminder_message),
				latestDialogMessage());
		assertTrue(System.currentTimeMillis() - prefs.getLong("first_launch_date", 0) < 60000);

		// once the birth year is filled in, the reminder stops for good
		ShadowAlertDialog.reset();
		prefs.edit().putLong("first_launch_date", System.currentTimeMillis() - WEEK_MS - 60000)
				.putString("birthYear", "1980").commit();
		openMenu();
		assertNull(latestDialogMessage());
		assertTrue(prefs.getBoolean("aboutYouReminder", false));
	}

	@Test
	public void resumeFlagsCloseTheMenu() {
		// For each of these two flags, one opening finishes the menu and clears the flag, so a
		// second opening stays open.
		for (String flag : new String[]{"systemUpgradeNeeded", "logout"}) {
			prefs.edit().putBoolean(flag, true).commit();
			assertTrue(openMenu().isFinishing());
			assertFalse(prefs.getBoolean(flag, true));
			assertFalse(openMenu().isFinishing());
		}

		// blocked is checked on its own path. The menu finishes, the login screen is started and
		// the stored e-mail is emptied.
		prefs.edit().putBoolean("blocked", true).commit();
		MainMenuActivity menu = openMenu();
		assertTrue(menu.isFinishing());
		assertEquals("com.ralnovio.battleshipsworld.activity.LOGIN", shadowOf(menu).getNextStartedActivity().getAction());
		assertEquals("", prefs.getString("email", ""));
	}

	@Test
	public void backTwiceExits() {
		MainMenuActivity menu = openMenu();
		// The first back press only shows the toast. The second, with no time advanced in between,
		// finishes the activity.
		menu.onBackPressed();
		assertEquals(menu.getString(R.string.press_back_once_more_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(menu.isFinishing());
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
	}
}
