/*
 * Signs in a seeded user with the new-app flag set both in the device preferences and on the
 * StubServer user record. It then opens More games and waits until both app lists are filled and
 * their first icons have downloaded. After that it checks row texts, the new-app star on the first
 * row only, and the clearing of the flag on both sides. It also checks that tapping a row starts a
 * browser intent with the app's page. Native graphics mode makes the downloaded bitmaps carry real
 * pixels that iconColour can read.
 */
package com.ralnovio.battleshipsworld.activity;

import static com.ralnovio.battleshipsworld.activity.PlayerScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;
import stubserver.Users;

/**
 * Anna opens More games: the two lists of the stand-in server (stubs/stubserver/apps.txt) with
 * their icons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreGamesActivityTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	/** The colour in the middle of a row's icon, or 0 while it shows no downloaded bitmap. */
	private static int iconColour(View row) {
		// The icon counts as downloaded only when it is a BitmapDrawable 60 pixels wide. Anything
		// else gives 0, which no expected colour equals, so waitFor keeps polling. The centre
		// pixel (30, 30) is read as a full ARGB int.
		Drawable icon = ((ImageView) row.findViewById(R.id.image)).getDrawable();
		if (!(icon instanceof BitmapDrawable) || ((BitmapDrawable) icon).getBitmap().getWidth() != 60)
			return 0;
		return ((BitmapDrawable) icon).getBitmap().getPixel(30, 30);
	}

	@Test
	public void listsShowAppsWithIconsAndTapOpensApp() throws Exception {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("email", "anna@example.com").putString("password", "secret1")
				.putString("android_server_ip", StubServer.GAME_HOST).putInt("android_new_app", 1).commit();
		final Users.User anna = Users.find("anna@example.com");
		// The server record keeps settings as strings, so the flag is "1" here but an int in the
		// preferences.
		anna.settings.put("android_new_app", "1");
		MoreGamesActivity activity = Robolectric.buildActivity(MoreGamesActivity.class,
				new Intent("com.ralnovio.battleshipsworld.activity.MORE_GAMES")).setup().get();
		final LinearLayout apps = (LinearLayout) activity.findViewById(R.id.apps);
		final LinearLayout recApps = (LinearLayout) activity.findViewById(R.id.rec_apps);

		// Counts and icon colours are waited on together, so the checks below run only once both
		// lists and both first icons are in place.
		waitFor(() -> apps.getChildCount() == 2 && recApps.getChildCount() == 1
				&& iconColour(apps.getChildAt(0)) == 0xFF7A3A9A && iconColour(recApps.getChildAt(0)) == 0xFFA06A10);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rec_app_table).getVisibility());
		assertEquals("Yatzy World", ((TextView) apps.getChildAt(0).findViewById(R.id.gameTitle)).getText().toString());
		assertEquals("Roll five dice against players from all over the world.",
				((TextView) apps.getChildAt(0).findViewById(R.id.gameDesc)).getText().toString());
		assertEquals(View.VISIBLE, apps.getChildAt(0).findViewById(R.id.newstar).getVisibility());
		assertEquals(View.GONE, apps.getChildAt(1).findViewById(R.id.newstar).getVisibility());
		assertEquals("Chess Club", ((TextView) recApps.getChildAt(0).findViewById(R.id.gameTitle)).getText().toString());

		// the new-app indicator is cleared here and on the server
		waitFor(() -> "0".equals(anna.settings.get("android_new_app")));
		assertEquals(0, prefs.getInt("android_new_app", -1));

		// Taps the second row of the first list. Its started intent carries that app's page as
		// data.
		apps.getChildAt(1).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.playsite.example/apps/solitaire", browser.getDataString());
	}
}
