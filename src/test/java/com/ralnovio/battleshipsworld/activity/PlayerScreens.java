package com.ralnovio.battleshipsworld.activity;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.server.Scrambler;
import com.ralnovio.battleshipsworld.utils.Preferences;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.Users;

/**
 * What the tests of the friend and player screens share: a fresh stand-in user signed in on the
 * device, waiting for the server, reading and pressing dialogs, and reading and typing text. Public,
 * so that the tests of other packages wait the same way.
 */
public final class PlayerScreens {

	private static int users;

	private PlayerScreens() {
	}

	/** Adds a user of its own to the stand-in server (password "secret"). */
	public static Users.User newUser(String nick, String country) {
		users++;
		return Users.add(nick.toLowerCase() + System.nanoTime() + "@example.com", nick + users,
				Scrambler.md5("secret"), country, false);
	}

	/** Adds a user and stores its e-mail and password on the device, as the login does. */
	public static Users.User signIn(String nick) {
		Users.User user = newUser(nick, "SE");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("email", user.email).putString("password", "secret").putString("nickname", user.nick)
				.putString("android_server_ip", StubServer.GAME_HOST).commit();
		return user;
	}

	/** Lets the main looper and the server work until the condition holds, up to 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(condition.call());
	}

	/** Waits for a showing dialog with this message, also under a progress dialog shown later, and returns it. */
	public static AlertDialog dialogWith(final String message) throws Exception {
		final AlertDialog[] shown = new AlertDialog[1];
		waitFor(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog instanceof AlertDialog && dialog.isShowing()
						&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())))
					shown[0] = (AlertDialog) dialog;
			return shown[0] != null;
		});
		return shown[0];
	}

	/** Presses a button (DialogInterface.BUTTON_...) of the showing dialog shown last, passing over progress dialogs. */
	public static void press(int button) {
		topDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void pressOk() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	public static String text(LinearLayout list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** The showing dialog shown last, passing over progress dialogs; null while none. */
	public static AlertDialog topDialog() {
		AlertDialog top = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing())
				top = (AlertDialog) dialog;
		return top;
	}

	/** The message of the showing dialog shown last (progress dialogs passed over), "" while none. */
	public static String shownMessage() {
		AlertDialog dialog = topDialog();
		if (dialog == null)
			return "";
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps the preference with this key in the preference screen's list. */
	public static void tap(Preferences screen, String key) {
		ListAdapter adapter = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
				screen.getListView().performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no preference " + key);
	}
}
