/*
 * Checks where the launcher goes after it connects, for four cases: stored credentials, none, a
 * blocked account and a banned app version. startAndConnect builds RootActivity and then calls its
 * connectToServer through reflection. Each test then waits for the asynchronous outcome, either
 * the activity finishing or a preference flag being set, and reads the next started intent from
 * the shadow of that same activity instance. Changes made to the seed user on StubServer outlive a
 * test, so restoreCarl undoes them after each one.
 */
package com.ralnovio.battleshipsworld.activity;

import static com.ralnovio.battleshipsworld.activity.PlayerScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import stubserver.Users;

/**
 * The start-up chain behind the licence check, which the stand-in always refuses: each case runs
 * RootActivity's connect step itself (front end, configuration, then the login or the root menu).
 */
@RunWith(RobolectricTestRunner.class)
public class RootActivityChainTest {

	/**
	 * Every expected action is this prefix followed by the screen name.
	 */
	private static final String ACTION = "com.ralnovio.battleshipsworld.activity.";

	private SharedPreferences prefs;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void setUp() {
		// Fetched in each test because Robolectric gives every test a new application with empty
		// preferences.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void restoreCarl() {
		// Server users live for the whole run, so a blocked flag or a banned-version setting left
		// behind here would change later tests that sign in as this user.
		Users.User carl = Users.find("carl@example.com");
		carl.blocked = false;
		carl.settings.remove("android_banned_version");
	}

	/** Starts the launcher, which stops at the licence refusal, then runs its connect step. */
	private static RootActivity startAndConnect() throws Exception {
		RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
		// The method is looked up by name with no parameters, so renaming it or changing its
		// signature makes this throw NoSuchMethodException; setAccessible allows a non-public
		// method to be called.
		Method connect = RootActivity.class.getDeclaredMethod("connectToServer");
		connect.setAccessible(true);
		connect.invoke(root);
		return root;
	}

	private static String startedAction(RootActivity root) {
		return shadowOf(root).getNextStartedActivity().getAction();
	}

	@Test
	public void storedCredentialsReachTheMainMenu() throws Exception {
		// The e-mail is stored with a capital letter so the test can show that a successful login
		// rewrites it in lower case.
		prefs.edit().putString("email", "Anna@example.com").putString("password", "secret1").commit();
		RootActivity root = startAndConnect();
		// The login runs in the background, and the activity finishes once it has started the next
		// screen.
		waitFor(root::isFinishing);
		assertEquals(ACTION + "MAINMENU", startedAction(root));
		assertEquals("anna@example.com", prefs.getString("email", ""));
		// The nickname was never stored before, so it can only come from the server reply.
		assertEquals("Anna", prefs.getString("nickname", ""));
		assertEquals(StubServer.GAME_HOST, prefs.getString("android_server_ip", ""));
	}

	@Test
	public void noCredentialsABlockedAccountAndABannedVersionDoNotLogIn() throws Exception {
		// With empty preferences no login is tried and the root menu opens.
		RootActivity root = startAndConnect();
		waitFor(root::isFinishing);
		assertEquals(ACTION + "ROOTMENU", startedAction(root));

		// A blocked account also falls back to the root menu, and the stored credentials are
		// cleared to empty strings.
		Users.find("carl@example.com").blocked = true;
		prefs.edit().putString("email", "carl@example.com").putString("password", "secret3").commit();
		root = startAndConnect();
		waitFor(root::isFinishing);
		assertEquals(ACTION + "ROOTMENU", startedAction(root));
		assertEquals("", prefs.getString("email", ""));
		assertEquals("", prefs.getString("password", ""));

		Users.find("carl@example.com").blocked = false;
		// A banned version on the account keeps the user signed in but stops the chain at a
		// dialog, so the test waits for the flag instead of for the activity finishing.
		Users.find("carl@example.com").settings.put("android_banned_version", "3.0");
		prefs.edit().putString("email", "carl@example.com").putString("password", "secret3").commit();
		final RootActivity banned = startAndConnect();
		waitFor(() -> prefs.getBoolean("is_banned_version", false));
		// shown after the licence refusal and the progress dialog
		AlertDialog shown = PlayerScreens.topDialog();
		assertFalse(shown instanceof ProgressDialog);
		assertFalse(banned.isFinishing());
		// The licence refusal shows this same string, so the dialog being on top and not a
		// progress dialog is what shows the banned-version message appeared.
		assertEquals(banned.getString(R.string.you_need_to_download_an_update),
				((TextView) shown.findViewById(android.R.id.message)).getText().toString());
		// Nothing is started and the e-mail is kept, unlike the blocked case.
		assertNull(shadowOf(banned).getNextStartedActivity());
		assertEquals("carl@example.com", prefs.getString("email", ""));
	}
}
