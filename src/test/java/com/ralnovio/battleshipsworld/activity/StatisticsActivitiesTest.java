/*
 * Seeds the stub server with 132 games between two new Finnish players once for the class, then
 * checks what the statistics, achievements and pair-statistics screens show for them under
 * Robolectric. Before every test Tove is signed in through the default shared preferences. Each
 * activity is built from an intent carrying a user's email and nickname, and the test waits for
 * the server's answer to fill the layout before asserting. The own-statistics test also follows
 * clicks to the intents they start, taking them one by one from the shadow activity. It then sets
 * the pair_statistics preference to move the last row from the purchase dialog to the friends
 * list.
 */
package com.ralnovio.battleshipsworld.activity;

import static com.ralnovio.battleshipsworld.activity.PlayerScreens.dialogWith;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.newUser;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.pressOk;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.text;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.RankingScripts;
import stubserver.StubServer;
import stubserver.Users;

/**
 * Tove (Finland) has won 75 and lost 57 games against Uno, for 1650 points: level 3, Specialist.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsActivitiesTest {

	/**
	 * Created once in playGames and read by every test; each screen is opened with these users'
	 * email and nickname.
	 */
	private static Users.User tove;
	private static Users.User uno;

	@BeforeClass
	public static void playGames() {
		StubServer.start();
		tove = newUser("Tove", "FI");
		uno = newUser("Uno", "FI");
		// Games 0 to 74 go to Tove as winner (75 wins) and games 75 to 131 go to Uno (57 wins),
		// 132 in all; the third argument is 20 for the first 60 games and 30 after, and 60×20 +
		// 15×30 = 1650 matches Tove's asserted points.
		for (int i = 0; i < 132; i++)
			RankingScripts.record(i < 75 ? tove : uno, i < 75 ? uno : tove, i < 60 ? 20 : 30, false);
	}

	@Before
	public void signIn() {
		// Runs before each test, so every activity is built with Tove signed in against the stub
		// host, whichever user's statistics it then shows; commit writes synchronously, so the
		// values are present when setup() runs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("email", tove.email).putString("password", "secret")
				.putString("android_server_ip", StubServer.GAME_HOST).commit();
	}

	/**
	 * Takes UserStatsActivity through create, start and resume with the USER_STATS action and the
	 * user's email and nickname as extras; the server load this starts may still be pending when
	 * the activity is returned.
	 */
	private static Activity stats(Users.User user) {
		Intent intent = new Intent("com.ralnovio.battleshipsworld.activity.USER_STATS");
		intent.putExtra("USER_EMAIL", user.email);
		intent.putExtra("USER_NICKNAME", user.nick);
		return Robolectric.buildActivity(UserStatsActivity.class, intent).setup().get();
	}

	/** The statistics rows, title to value, once they have come; the last row is at key "". */
	private static Map<String, String> rows(Activity activity) throws Exception {
		final LinearLayout list = (LinearLayout) activity.findViewById(R.id.generalStatistics);
		// The rows are filled from the server's answer, so reading before the first child appears
		// would give an empty map.
		waitFor(() -> list.getChildCount() > 0);
		Map<String, String> rows = new LinkedHashMap<String, String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A row with a points view maps its title to its value, and a later row with the same
			// title overwrites it; a row with a rankingTitle goes under the empty key, so only the
			// last such row is kept; rows with neither view are skipped.
			if (row.findViewById(R.id.points) != null)
				rows.put(text(list, i, R.id.title), text(list, i, R.id.points));
			else if (row.findViewById(R.id.rankingTitle) != null)
				rows.put("", text(list, i, R.id.rankingTitle));
		}
		return rows;
	}

	@Test
	public void ownStatisticsLeadToAchievementsAndPairStatisticsBehindThePurchase() throws Exception {
		Activity activity = stats(tove);
		Map<String, String> rows = rows(activity);
		assertEquals("Finland", rows.get("Country"));
		assertEquals("1650", rows.get("BW points"));
		assertEquals("3", rows.get("Current level"));
		assertEquals("Specialist", rows.get("Current title"));
		assertEquals("Professional", rows.get("Next title"));
		// 1650 + 350 = 2000, so the asserted next level begins at 2000 points.
		assertEquals("350", rows.get("Points left to the next level"));
		assertEquals("132", rows.get("Played games"));
		assertEquals("75", rows.get("Won games"));
		// 75 / 132 = 0.5682, shown here with one decimal as 56.8%; the pair screen shows the same
		// ratio with two.
		assertEquals("56.8%", rows.get("Win ratio"));
		assertEquals("0", rows.get("Tie games"));
		assertEquals("57", rows.get("Lost games"));
		assertEquals("Pair statistics", rows.get(""));

		LinearLayout list = (LinearLayout) activity.findViewById(R.id.generalStatistics);
		int count = list.getChildCount();
		// Positions count from the end: the row three before the last opens achievements for the
		// shown user, and the last row is the pair-statistics one.
		list.getChildAt(count - 3).performClick();
		Intent achievements = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.ralnovio.battleshipsworld.activity.ACHIEVEMENTS", achievements.getAction());
		assertEquals(tove.email, achievements.getStringExtra("USER_EMAIL"));

		// Without the pair_statistics preference, the click only raises the purchase dialog;
		// pressing OK then starts the store with the pair-statistics product as purchaseitem.
		list.getChildAt(count - 1).performClick();
		dialogWith("To enable this feature you must purchase it in the store.");
		pressOk();
		// getNextStartedActivity removes the intent it returns, so this reads the store intent and
		// not the achievements one taken above.
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.ralnovio.battleshipsworld.activity.MAINSTORE", store.getAction());
		assertEquals("com.ralnovio.battleshipsworld.android.pairstats", store.getStringExtra("purchaseitem"));

		// With the preference set, the same row skips the dialog and opens the friends list with
		// FROM_ACTIVITY set to pair_stats_friends.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pair_statistics", true).commit();
		list.getChildAt(count - 1).performClick();
		Intent friends = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.ralnovio.battleshipsworld.activity.FRIENDS", friends.getAction());
		assertEquals("pair_stats_friends", friends.getStringExtra("FROM_ACTIVITY"));
	}

	@Test
	public void anotherPlayersStatisticsHaveNoPairRowAndTheGamesListsComeFromTheExtras() throws Exception {
		// Uno's screen, opened while Tove is signed in, ends in an Achievements row instead of
		// Pair statistics.
		Map<String, String> rows = rows(stats(uno));
		assertEquals("57", rows.get("Won games"));
		assertEquals("Achievements", rows.get(""));

		// Without email or nickname the figures come from the extras: 640 points at level 2 with
		// 360 left puts the next level at 1000, and 7 won of 20 played gives 35.0%.
		Intent intent = new Intent("com.ralnovio.battleshipsworld.activity.USER_STATS");
		intent.putExtra("USER_TOTAL_POINTS", 640);
		intent.putExtra("USER_CURR_LEVEL", 2);
		intent.putExtra("USER_PLAYED_GAMES", 20);
		intent.putExtra("USER_WON_GAMES", 7);
		rows = rows(Robolectric.buildActivity(UserStatsActivity.class, intent).setup().get());
		assertEquals("Specialist", rows.get("Next title"));
		assertEquals("360", rows.get("Points left to the next level"));
		assertEquals("35.0%", rows.get("Win ratio"));
	}

	@Test
	public void achievementsShowEarnedMarksAndRateIsSent() throws Exception {
		Intent intent = new Intent("com.ralnovio.battleshipsworld.activity.ACHIEVEMENTS");
		intent.putExtra("USER_EMAIL", tove.email);
		intent.putExtra("USER_NICKNAME", tove.nick);
		// The controller is kept so the activity can be recreated later in the test.
		ActivityController<AchievementsActivity> controller = Robolectric.buildActivity(AchievementsActivity.class, intent).setup();
		Activity activity = controller.get();
		final TextView earned = (TextView) activity.findViewById(R.id.achievements_earned);
		waitFor(() -> earned.getText().length() > 0);
		// 3 of 6 achievements are earned, worth 85 of 115 points, and the progress bar holds the
		// earned 85.
		assertEquals("3 / 6", earned.getText().toString());
		assertEquals("85 / 115", ((TextView) activity.findViewById(R.id.achievements_points)).getText().toString());
		assertEquals(85, ((ProgressBar) activity.findViewById(R.id.progressBar1)).getProgress());

		LinearLayout list = (LinearLayout) activity.findViewById(R.id.achievements);
		// Eight children: the Battles header at 0 and the Community header at 4, with achievement
		// rows after each.
		assertEquals(8, list.getChildCount());
		assertEquals("Battles", text(list, 0, R.id.headerText));
		assertEquals("Veteran", text(list, 3, R.id.title));
		assertEquals(R.drawable.check, shadowOf(((ImageView) list.getChildAt(3).findViewById(R.id.checkImage))
				.getDrawable()).getCreatedFromResId());
		assertEquals("Community", text(list, 4, R.id.headerText));
		assertEquals("I like it", text(list, 5, R.id.title));
		assertEquals("Give Battleships World a rating in Google Play", text(list, 5, R.id.description));
		// The rating row still shows check_square, since Rate is not earned until the click below.
		assertEquals(R.drawable.check_square, shadowOf(((ImageView) list.getChildAt(5).findViewById(R.id.checkImage))
				.getDrawable()).getCreatedFromResId());

		// Tapping the rating row opens the Play listing and reports the Rate achievement, which
		// the wait confirms on the stub user.
		list.getChildAt(5).performClick();
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=com.ralnovio.battleshipsworld", rate.getDataString());
		waitFor(() -> tove.achievements.contains("Rate"));

		// After a recreation both onCreate and onRestoreInstanceState load the list; once both have
		// come, the figures are counted once, now with the rating earned.
		final TextView again = (TextView) controller.recreate().get().findViewById(R.id.achievements_earned);
		waitFor(() -> again.getText().length() > 0);
		// Ten rounds of a 100 ms sleep and a main-looper idle give both loads time to post their
		// results, so a double count would show before the assertion.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("4 / 6", again.getText().toString());
	}

	@Test
	public void pairStatisticsShowTheRecordOrSayThereIsNone() throws Exception {
		Intent intent = new Intent("com.ralnovio.battleshipsworld.activity.PAIR_STATISTICS");
		intent.putExtra("USER_EMAIL", tove.email);
		intent.putExtra("USER_NICKNAME", tove.nick);
		intent.putExtra("opponentEmail", uno.email);
		intent.putExtra("opponentName", uno.nick);
		Activity activity = Robolectric.buildActivity(PairStatisticsActivity.class, intent).setup().get();
		final LinearLayout list = (LinearLayout) activity.findViewById(R.id.reversiList);
		// Exactly one row is expected: the record between Tove and Uno.
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("132", text(list, 0, R.id.games_played));
		assertEquals("75", text(list, 0, R.id.games_won));
		assertEquals("57", text(list, 0, R.id.games_lost));
		assertEquals("0", text(list, 0, R.id.tie_games));
		assertEquals("56.82%", text(list, 0, R.id.win_ratio));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.reversiHeader).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.overallList).getVisibility());

		// putExtra replaces the opponent extras on the same intent with a player who has no games
		// with Tove, so the screen shows the no-statistics dialog and leaves the list empty.
		intent.putExtra("opponentEmail", "anna@example.com");
		intent.putExtra("opponentName", "Anna");
		activity = Robolectric.buildActivity(PairStatisticsActivity.class, intent).setup().get();
		dialogWith("We could not located any game statistics between you and Anna. Have you played any games"
				+ " recently?\n\nStatistics have been collected since 2014.");
		assertTrue(((LinearLayout) activity.findViewById(R.id.reversiList)).getChildCount() == 0);
	}
}
