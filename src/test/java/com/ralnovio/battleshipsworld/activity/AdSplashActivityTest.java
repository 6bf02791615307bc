/*
 * Opens the delay screen with a given tip list, then steps the main looper's virtual clock to
 * watch the countdown image change, the back key doing nothing meanwhile, and the buttons that
 * follow the countdown.
 */
package com.ralnovio.battleshipsworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.utils.DrawableCache;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The delay screen that the battle screen opens between games: a countdown with a tip from the
 * configuration's delay_tip_list, then the store and close buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSplashActivityTest {

	/**
	 * The list must be in the preferences before the screen is set up, where its tip is chosen.
	 */
	private static AdSplashActivity openSplash(String tipList) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("delay_tip_list", tipList).commit();
		return Robolectric.buildActivity(AdSplashActivity.class,
				new Intent("com.ralnovio.battleshipsworld.activity.ADSPLASH")).setup().get();
	}

	private static String tip(AdSplashActivity activity) {
		return ((TextView) activity.findViewById(R.id.upgrade_info)).getText().toString();
	}

	@Test
	public void countdownThenUpgradeOpensStoreAndCloseCloses() {
		AdSplashActivity activity = openSplash("Sink them all.|Hide your fleet.");
		// The tip is one of the two given or a store prompt, so any of the three is accepted.
		assertTrue(tip(activity).matches("Sink them all\\.|Hide your fleet\\.|Visit the Store .*"));
		View dice = activity.findViewById(R.id.dice_countdowni);
		View upgrade = activity.findViewById(R.id.upgrade_premium);
		// Countdown images come from the shared DrawableCache, so the same instance is expected;
		// the count starts at 5 and shows 4 one second later.
		assertSame(DrawableCache.getInstance().getDrawable2(activity, "countdown_5"), dice.getBackground());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertSame(DrawableCache.getInstance().getDrawable2(activity, "countdown_4"), dice.getBackground());
		assertEquals(View.INVISIBLE, upgrade.getVisibility());
		// Back does nothing while the countdown runs.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		// Seven seconds in all: the countdown image is hidden and the upgrade button shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(View.INVISIBLE, dice.getVisibility());
		assertEquals(View.VISIBLE, upgrade.getVisibility());
		upgrade.performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.ralnovio.battleshipsworld.activity.MAINSTORE", store.getAction());
		assertEquals("AdSplashActivity", store.getStringExtra("FROM_ACTIVITY"));
		assertTrue(activity.isFinishing());

		// A second screen with one tip: once its countdown is over, close finishes it without
		// starting anything.
		AdSplashActivity second = openSplash("Sink them all.");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		second.findViewById(R.id.close).performClick();
		assertTrue(second.isFinishing());
		assertEquals(null, shadowOf(second).getNextStartedActivity());
	}
}
