/*
 * Walks the forgot-password flow from the login screen to the confirm screen against StubServer,
 * reading the reset code from AccountScripts. Each next screen is built from the intent the
 * previous one started, so the typed e-mail travels in that intent. One test changes the password
 * with the right code. The other checks an empty code, a wrong code and resending. The user's
 * password is restored after each test, so both tests start from the same credentials.
 */
package com.ralnovio.battleshipsworld.activity;

import static com.ralnovio.battleshipsworld.activity.PlayerScreens.pressOk;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.server.Scrambler;
import com.ralnovio.battleshipsworld.server.ServerApi;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.AccountScripts;
import stubserver.StubServer;
import stubserver.Users;

/** Forgot password: Bob asks for a reset code, which the stand-in server "mails" by printing it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void atLogin() {
		// Sets the server host both in the preferences and directly on the ServerApi singleton
		// before any screen is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("android_server_ip", StubServer.GAME_HOST).commit();
		ServerApi.getInstance().setServerIp(StubServer.GAME_HOST);
	}

	@After
	public void restoreBob() {
		// The first test changes this password on the server record. Restoring its md5 keeps the
		// second test's checks, which expect the original, independent of test order.
		Users.find("bob@example.com").password = Scrambler.md5("secret2");
	}

	/** The title and message of the dialog on top, "" while none or a progress dialog is showing. */
	private static String shown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is a subclass of AlertDialog, so it has to be excluded by name. Returning
		// "" for it, for none or for a dismissed alert keeps waitFor polling until the result
		// dialog shows.
		if (dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing())
			return "";
		return shadowOf(dialog).getTitle() + ": " + ((TextView) dialog.findViewById(android.R.id.message)).getText();
	}

	private static ConfirmPasswordResetActivity openConfirm(PasswordResetActivity reset) {
		Intent intent = shadowOf(reset).getNextStartedActivity();
		// The started intent must name ConfirmPasswordResetActivity explicitly. It is then used
		// unchanged, extras included, to build that screen.
		assertEquals(ConfirmPasswordResetActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ConfirmPasswordResetActivity.class, intent).setup().get();
	}

	@Test
	public void forgotPasswordSendsACodeAndTheCodeChangesThePassword() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
				new Intent("com.ralnovio.battleshipsworld.activity.LOGIN")).setup().get();
		login.findViewById(R.id.resetpassword).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		final PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class, intent).setup().get();
		((EditText) reset.findViewById(R.id.email_address)).setText("bob@example.com");
		reset.findViewById(R.id.continues).performClick();
		// The reset screen finishes after the request is handled, and the server then holds a code
		// for this address.
		waitFor(reset::isFinishing);
		String code = AccountScripts.resetCode("bob@example.com");
		assertNotNull(code);

		final ConfirmPasswordResetActivity confirm = openConfirm(reset);
		assertEquals("bob@example.com", ((TextView) confirm.findViewById(R.id.email)).getText().toString());
		((EditText) confirm.findViewById(R.id.confirmation_code)).setText(code);
		confirm.findViewById(R.id.confirm).performClick();
		waitFor(() -> (confirm.getString(R.string.password_changed) + ": "
				+ confirm.getString(R.string.password_changed_info)).equals(shown()));
		// Once the code is confirmed, the old password must no longer match the server record.
		assertFalse(Users.find("bob@example.com").checkPassword(Scrambler.md5("secret2")));
		pressOk();
		assertTrue(confirm.isFinishing());
	}

	@Test
	public void aWrongCodeShowsItsMessageAndTheCodeCanBeSentAgain() throws Exception {
		// Built without an intent. The got-code button goes straight to the confirm screen with
		// the typed address.
		PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class).setup().get();
		((EditText) reset.findViewById(R.id.email_address)).setText("bob@example.com");
		reset.findViewById(R.id.got_code).performClick();
		final ConfirmPasswordResetActivity confirm = openConfirm(reset);

		confirm.findViewById(R.id.confirm).performClick();
		// Checked at once, without waiting, so the empty code is rejected on the device before any
		// server call.
		assertEquals(confirm.getString(R.string.illegal_code) + ": " + confirm.getString(R.string.you_must_enter_your_code), shown());

		((EditText) confirm.findViewById(R.id.confirmation_code)).setText("000000x");
		// A code the server does not hold shows the could-not-locate message and leaves the
		// password unchanged.
		confirm.findViewById(R.id.confirm).performClick();
		waitFor(() -> (confirm.getString(R.string.illegal_request) + ": "
				+ confirm.getString(R.string.could_not_locate_your_password_reset)).equals(shown()));
		assertTrue(Users.find("bob@example.com").checkPassword(Scrambler.md5("secret2")));

		confirm.findViewById(R.id.resend_code).performClick();
		// Resending is checked only by the dialog title prefix and by the server holding a code
		// for the address afterwards.
		waitFor(() -> shown().startsWith(confirm.getString(R.string.resend_confirmation_code)));
		assertNotNull(AccountScripts.resetCode("bob@example.com"));
	}
}
