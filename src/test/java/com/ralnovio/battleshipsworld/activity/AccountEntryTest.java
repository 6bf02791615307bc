/*
 * Drives the account screens against StubServer, whose Users records are shared by all tests: each
 * test clicks the real buttons and types into the real fields, then checks what the activity shows
 * or starts, what landed in the default shared preferences and what the server now holds. Checks
 * made right after a click expect a message shown at once, while outcomes that depend on a server
 * reply are awaited with waitFor.
 */
package com.ralnovio.battleshipsworld.activity;

import static com.ralnovio.battleshipsworld.activity.PlayerScreens.pressOk;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.shownMessage;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.type;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.database.AchievementStore;
import com.ralnovio.battleshipsworld.server.Scrambler;
import com.ralnovio.battleshipsworld.server.ServerApi;
import com.ralnovio.battleshipsworld.utils.BitmapCache;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;
import stubserver.Users;

/**
 * The root menu, log in, create account and play as guest, against the stand-in server. Carl (US,
 * the device's country here) logs in, so his stored country stays as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountEntryTest {

	/**
	 * Every screen is opened by an action intent; this prefix plus a name such as LOGIN or
	 * MAINMENU gives the action the tests compare.
	 */
	private static final String ACTION = "com.ralnovio.battleshipsworld.activity.";

	private Application app;
	private SharedPreferences prefs;

	/**
	 * One server for the whole class; its user data carries over from test to test.
	 */
	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void atRootMenu() {
		// what RootActivity stores before it opens the root menu
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The address is set both in the preferences and on the ServerApi singleton, so code
		// reading either one reaches StubServer.
		prefs.edit().putString("android_server_ip", StubServer.GAME_HOST).commit();
		ServerApi.getInstance().setServerIp(StubServer.GAME_HOST);
		// Location is granted by default; the guest test denies it to see the request made.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * Undoes what the first login test adds to Carl, since Users keeps its records for every later
	 * test.
	 */
	@After
	public void restoreCarl() {
		Users.User carl = Users.find("carl@example.com");
		carl.picture = null;
		carl.achievements.clear();
	}

	/**
	 * Clicking the button only records the start request; the login screen is then built from that
	 * exact intent, after its action is checked.
	 */
	private LoginActivity openLogin(ActivityController<RootMenuActivity> menu) {
		menu.get().findViewById(R.id.login).performClick();
		Intent intent = shadowOf(menu.get()).getNextStartedActivity();
		assertEquals(ACTION + "LOGIN", intent.getAction());
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	/**
	 * Pausing and resuming the root menu is what makes it act on the stored account; it must then
	 * start the main menu and finish itself.
	 */
	private static void assertOpensMainMenu(ActivityController<RootMenuActivity> menu) {
		menu.pause().resume();
		assertEquals(ACTION + "MAINMENU", shadowOf(menu.get()).getNextStartedActivity().getAction());
		assertTrue(menu.get().isFinishing());
	}

	@Test
	public void logInByEmailStoresTheAccountFetchesTheProfileAndOpensTheMainMenu() throws Exception {
		final Users.User carl = Users.find("carl@example.com");
		// A real PNG from the app's resources, so the profile picture fetched at login can be
		// decoded and cached under Carl's e-mail.
		carl.picture = Files.readAllBytes(Paths.get("src/main/res/drawable/user.png"));
		carl.achievements.addAll(Arrays.asList("FirstWin", "Rate"));
		ActivityController<RootMenuActivity> menu = Robolectric.buildActivity(RootMenuActivity.class,
				new Intent(ACTION + "ROOTMENU")).setup();
		final LoginActivity login = openLogin(menu);
		// Typed in mixed case; the preferences must end up holding the lower-case form.
		type(login, R.id.email_address, "Carl@Example.com");
		type(login, R.id.password, "secret3");
		login.findViewById(R.id.login).performClick();
		// Login completes after the click returns, so the test waits for the screen to close
		// before reading what it stored.
		waitFor(login::isFinishing);

		assertEquals("carl@example.com", prefs.getString("email", ""));
		assertEquals("Carl", prefs.getString("nickname", ""));
		assertEquals("secret3", prefs.getString("password", ""));
		assertEquals(Arrays.asList("FirstWin", "Rate"), new AchievementStore(app).getAchievements());
		assertNotNull(BitmapCache.getInstance().getBitmap("carl@example.com"));
		assertFalse(GCMRegistrar.getRegistrationId(app).isEmpty());
		// The device name from the server's settings reaches the preferences later than the rest,
		// so it gets its own wait.
		waitFor(() -> prefs.getString("deviceName", "").equals(carl.settings.get("deviceName")));
		assertOpensMainMenu(menu);
	}

	@Test
	public void logInByNicknameAfterAWrongPasswordAndAShortOne() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(ACTION + "LOGIN")).setup().get();
		type(login, R.id.email_address, "carl");
		// Three characters is too short; the message is there straight after the click, with no
		// server reply to wait for.
		type(login, R.id.password, "abc");
		login.findViewById(R.id.login).performClick();
		assertEquals(login.getString(R.string.your_password_must_be_between_), shownMessage());

		// A valid length but not Carl's password: the refusal comes only after the server answers,
		// hence the wait.
		type(login, R.id.password, "secret1");
		login.findViewById(R.id.login).performClick();
		waitFor(() -> login.getString(R.string.invalid_login_info).equals(shownMessage()));

		type(login, R.id.password, "secret3");
		login.findViewById(R.id.login).performClick();
		waitFor(login::isFinishing);
		// The nickname carl led to Carl's e-mail address being stored.
		assertEquals("carl@example.com", prefs.getString("email", ""));
	}

	@Test
	public void createAnAccountStoresTheUserAndTheRootMenuOpensTheMainMenu() throws Exception {
		// a Turkish device, where a capital I lower-cases to a dotless one
		Locale.setDefault(new Locale("tr", "TR"));
		ActivityController<RootMenuActivity> menu = Robolectric.buildActivity(RootMenuActivity.class,
				new Intent(ACTION + "ROOTMENU")).setup();
		menu.get().findViewById(R.id.create_account).performClick();
		Intent intent = shadowOf(menu.get()).getNextStartedActivity();
		assertEquals(ACTION + "CREATE_ACCOUNT", intent.getAction());
		final CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class, intent).setup().get();
		type(create, R.id.email_address, "ERIK@Example.com");
		type(create, R.id.nickname, "Erik");
		type(create, R.id.password, "secret5");
		type(create, R.id.password_again, "secret5");
		create.findViewById(R.id.sign_up).performClick();
		// Before anything is sent the nickname terms dialog appears; OK lets the sign-up go ahead,
		// and the success message follows the server's answer.
		assertEquals(create.getString(R.string.nickname_eula_information, 1), shownMessage());
		pressOk();
		waitFor(() -> create.getString(R.string.your_account_was_created_succesfully).equals(shownMessage()));
		pressOk();
		assertTrue(create.isFinishing());

		Users.User erik = Users.find("erik@example.com");
		assertEquals("Erik", erik.nick);
		// checkPassword takes the MD5 form from Scrambler, so the plain text is hashed the same
		// way to compare.
		assertTrue(erik.checkPassword(Scrambler.md5("secret5")));
		assertEquals("TR", erik.country);
		assertEquals("erik@example.com", prefs.getString("email", ""));
		assertEquals("secret5", prefs.getString("password", ""));
		assertOpensMainMenu(menu);
	}

	@Test
	public void signUpChecksAndTakenEmailOrNicknameShowTheirMessages() throws Exception {
		final CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class,
				new Intent(ACTION + "CREATE_ACCOUNT")).setup().get();
		// Each row is e-mail, nickname, password, repeated password and the expected message;
		// every row breaks exactly one rule, checked on the device, so the message is there at
		// once.
		String[][] cases = {
				{"not-an-email", "Fred", "secret6", "secret6", create.getString(R.string.please_enter_a_valid_email_address)},
				{"fred@example.com", "", "secret6", "secret6", create.getString(R.string.you_must_enter_a_nickname)},
				{"fred@example.com", "Fred_the_seventeen", "secret6", "secret6", create.getString(R.string.your_nickname_must_be_between)},
				{"fred@example.com", "Fred", "abcd", "abcd", create.getString(R.string.your_password_must_be_between_)},
				{"fred@example.com", "Fred", "secret6", "secret7", create.getString(R.string.entered_passward_no_match)},
		};
		for (String[] c : cases) {
			type(create, R.id.email_address, c[0]);
			type(create, R.id.nickname, c[1]);
			type(create, R.id.password, c[2]);
			type(create, R.id.password_again, c[3]);
			create.findViewById(R.id.sign_up).performClick();
			assertEquals(c[4], shownMessage());
		}

		// These rows pass every local rule and are refused by the server because Anna's e-mail or
		// nickname is taken.
		String[][] taken = {
				{"anna@example.com", "Fred", create.getString(R.string.this_email_address_already_reg)},
				{"fred@example.com", "anna", create.getString(R.string.nickname_occupied_info)},
		};
		for (final String[] c : taken) {
			type(create, R.id.email_address, c[0]);
			type(create, R.id.nickname, c[1]);
			// The last local case left the repeat at secret7; resetting it makes both fields match
			// again, as the password field still holds secret6.
			type(create, R.id.password_again, "secret6");
			create.findViewById(R.id.sign_up).performClick();
			// OK on the nickname terms dialog sends the request; the refusal message then comes
			// from the server's reply.
			pressOk();
			waitFor(() -> c[2].equals(shownMessage()));
		}
		// Neither refused attempt created an account, and the screen stays open for another try.
		assertEquals(null, Users.find("fred@example.com"));
		assertFalse(create.isFinishing());
	}

	@Test
	public void linksBetweenLogInAndCreateAccountAndTheBackButton() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(ACTION + "LOGIN")).setup().get();
		// Each link starts the other screen and finishes its own.
		login.findViewById(R.id.create_account_tv).performClick();
		assertEquals(ACTION + "CREATE_ACCOUNT", shadowOf(login).getNextStartedActivity().getAction());
		assertTrue(login.isFinishing());

		CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class,
				new Intent(ACTION + "CREATE_ACCOUNT")).setup().get();
		create.findViewById(R.id.signup_info_tv).performClick();
		assertEquals(ACTION + "LOGIN", shadowOf(create).getNextStartedActivity().getAction());
		assertTrue(create.isFinishing());

		login = Robolectric.buildActivity(LoginActivity.class, new Intent(ACTION + "LOGIN")).setup().get();
		login.findViewById(R.id.backButton).performClick();
		assertTrue(login.isFinishing());
	}

	@Test
	public void playAsGuestAsksForTheLocationRegistersAndOpensTheMainMenu() throws Exception {
		// With the permission denied, the guest flow has to ask for it.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final RootMenuActivity menu = Robolectric.buildActivity(RootMenuActivity.class,
				new Intent(ACTION + "ROOTMENU")).setup().get();
		menu.findViewById(R.id.guest).performClick();
		// The log-in button is disabled as soon as the guest button is pressed.
		assertFalse(menu.findViewById(R.id.login).isEnabled());
		// OK on the explanation dialog leads to the permission request.
		pressOk();
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
				Arrays.asList(shadowOf(menu).getLastRequestedPermission().requestedPermissions));
		// The recorded request gets no answer by itself, so the test delivers the grant to the
		// activity, which then registers the guest and closes.
		menu.onRequestPermissionsResult(100, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED});
		waitFor(menu::isFinishing);

		assertEquals(ACTION + "MAINMENU", shadowOf(menu).getNextStartedActivity().getAction());
		// The e-mail stored on the device must name an account the server marked as guest, with an
		// address ending in @guest.
		Users.User guest = Users.find(prefs.getString("email", ""));
		assertTrue(guest.guest);
		assertTrue(guest.email.endsWith("@guest"));
		assertEquals(guest.nick, prefs.getString("nickname", ""));
		// A ten-character password is generated for the guest, kept as plain text on the device
		// and matching the MD5 form on the server.
		assertEquals(10, prefs.getString("password", "").length());
		assertTrue(guest.checkPassword(Scrambler.md5(prefs.getString("password", ""))));
		assertTrue(prefs.getBoolean("guest_account_created", false));
	}
}
