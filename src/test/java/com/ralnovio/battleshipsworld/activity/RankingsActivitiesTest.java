/*
 * Drives the rankings menus and list screens under Robolectric against StubServer, whose players
 * and game results playGames seeds once for the whole class. Before each test, use writes a login
 * into the default shared preferences, and the activities read it to sign in; calling use again
 * mid-test switches the player. A list screen is built either from an intent made by list or from
 * the intent the previous screen started, read back with shadowOf(...).getNextStartedActivity(),
 * so each click must be read before the next one. Rows arrive asynchronously, so rows waits for
 * them, and rowOf finds a player by the e-mail tag on a row.
 */
package com.ralnovio.battleshipsworld.activity;

import static com.ralnovio.battleshipsworld.activity.PlayerScreens.dialogWith;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.newUser;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.text;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.FriendScripts;
import stubserver.RankingScripts;
import stubserver.StubServer;
import stubserver.Users;

/**
 * Rita and her friend Sam, the only players of Iceland, have played 132 games: 105 long ago and 27
 * this month, where Sam won fewer games but for more points. Twenty-five players of their own have
 * won one game this month for 1000 points each, which puts Rita out of the first 20 of the world's
 * month list.
 */
@RunWith(RobolectricTestRunner.class)
public class RankingsActivitiesTest {

	private static Users.User rita;
	private static Users.User sam;
	private static Users.User lou;

	@BeforeClass
	public static void playGames() {
		// The server has to run before newUser and the scripts register users and results on it.
		StubServer.start();
		rita = newUser("Rita", "IS");
		sam = newUser("Sam", "IS");
		FriendScripts.addFriend(rita, sam);
		// The first user of a Result takes its points, as the expected totals show: Rita wins
		// games 0 to 59 and Sam the other 45, each for 20 points. The fixed timestamp falls
		// outside the current month, so these games count only in the all-time lists.
		for (int i = 0; i < 105; i++)
			RankingScripts.results.add(new RankingScripts.Result(i < 60 ? rita : sam, i < 60 ? sam : rita,
					"2020-03-01 12:00:00", 20, false));
		// Games recorded now: Rita wins 15 for 30 points and Sam 12 for 40. That gives month
		// points of 450 for Rita and 480 for Sam, and all-time points of 1200 + 450 = 1650 for
		// Rita and 900 + 480 = 1380 for Sam.
		for (int i = 0; i < 27; i++)
			RankingScripts.record(i < 15 ? rita : sam, i < 15 ? sam : rita, i < 15 ? 30 : 40, false);
		// Lou loses all 25 of the following games and so keeps 0 points, which is the case the
		// all-time "You" dialog checks.
		lou = newUser("Lou", "SE");
		// Each pass makes a new Ace user with one 1000-point win this month, so 25 players outrank
		// Rita's 450 month points and fill the first 20 rows of the world month list.
		for (int i = 0; i < 25; i++)
			RankingScripts.record(newUser("Ace", "SE"), lou, 1000, false);
	}

	/**
	 * Robolectric gives each test fresh preferences, so the login is written again before every
	 * test.
	 */
	@Before
	public void signIn() {
		use(rita);
	}

	/**
	 * commit writes synchronously, so the values are in place before the next activity is built
	 * and reads them.
	 */
	private static void use(Users.User user) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("email", user.email).putString("password", "secret")
				.putString("android_server_ip", StubServer.GAME_HOST).commit();
	}

	/**
	 * Builds a direct intent for RankingsListActivity with the four extras the menus would
	 * otherwise supply; country may be null, as in the world lists.
	 */
	private static Intent list(String title, String period, String type, String country) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RankingsListActivity.class);
		intent.putExtra("RANKINGS_PERIOD", period);
		intent.putExtra("RANKING_TYPE", type);
		intent.putExtra("COUNTRY_CODE", country);
		intent.putExtra("RANKING_TITLE", title);
		return intent;
	}

	/** The list once its rows have come. */
	private static LinearLayout rows(Activity activity) throws Exception {
		// The container is looked up before the wait and captured by the lambda, which is why it
		// is final.
		final LinearLayout rows = (LinearLayout) activity.findViewById(R.id.rankingList);
		// Rows are filled after a server reply, so reading the count at once would give zero;
		// waitFor polls until at least one row exists.
		waitFor(() -> rows.getChildCount() > 0);
		return rows;
	}

	/** The row of the player with this e-mail, -1 when the list does not hold him. */
	private static int rowOf(LinearLayout rows, Users.User user) {
		// A row whose tag is null does not match, because equals is called on the user's e-mail
		// rather than on the tag.
		for (int i = 0; i < rows.getChildCount(); i++)
			if (user.email.equals(rows.getChildAt(i).getTag()))
				return i;
		return -1;
	}

	private static String value(LinearLayout rows, int row) {
		// Depending on the list kind, this column holds points, the best game's score or a win
		// percentage.
		return text(rows, row, R.id.totalscore);
	}

	@Test
	public void menusLeadToTheFriendsAllTimeList() throws Exception {
		// Built from the action string alone, as the app itself starts it.
		Activity menu = Robolectric.buildActivity(RankingsMenuActivity.class,
				new Intent("com.ralnovio.battleshipsworld.activity.RANKINGSMENU")).setup().get();
		LinearLayout items = (LinearLayout) menu.findViewById(R.id.topRankings);
		// Items run friends, country, world, so index 2 is the world list.
		assertEquals("World top rankings", text(items, 2, R.id.rankingTitle));
		// Each click queues one started intent, and it is read at once so that the next read
		// returns the intent of the next click.
		items.getChildAt(1).performClick();
		assertEquals("com.ralnovio.battleshipsworld.activity.COUNTRYRANKINGSMENU",
				shadowOf(menu).getNextStartedActivity().getAction());
		items.getChildAt(2).performClick();
		assertEquals("RANKING_TYPE_WORLD", shadowOf(menu).getNextStartedActivity().getStringExtra("RANKING_TYPE"));
		// The friends item opens the sub menu, and the intent it started is handed to the next
		// activity build.
		items.getChildAt(0).performClick();

		Activity subMenu = Robolectric.buildActivity(RankingsSubMenuActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		assertEquals("Friends top rankings", ((TextView) subMenu.findViewById(R.id.rankingsHeader)).getText().toString());
		LinearLayout lists = (LinearLayout) subMenu.findViewById(R.id.topRankings);
		// Index 1 of the sub menu is the all-time list; index 0, used in the country test, is the
		// month list.
		assertEquals("Top rankings, all time", text(lists, 1, R.id.title));
		lists.getChildAt(1).performClick();

		Activity ranking = Robolectric.buildActivity(RankingsListActivity.class,
				shadowOf(subMenu).getNextStartedActivity()).setup().get();
		LinearLayout rows = rows(ranking);
		assertEquals("Rankings", ((TextView) ranking.findViewById(R.id.rankingsTitle)).getText().toString());
		assertEquals("The list is updated every 5 minutes.",
				((TextView) ranking.findViewById(R.id.rankingsInfo)).getText().toString());
		// Two rows, Rita and her friend Sam, ranked by all-time points: 1650 ahead of 1380.
		assertEquals(2, rows.getChildCount());
		assertEquals("1. " + rita.nick, text(rows, 0, R.id.nickname));
		assertEquals("1650", value(rows, 0));
		// The title view of a player row shows the player's country code.
		assertEquals("IS", text(rows, 0, R.id.title));
		assertEquals("2. " + sam.nick, text(rows, 1, R.id.nickname));
		assertEquals("1380", value(rows, 1));
	}

	@Test
	public void countryMenuOpensTheCountrysLists() throws Exception {
		Activity menu = Robolectric.buildActivity(CountryRankingsMenuActivity.class,
				new Intent("com.ralnovio.battleshipsworld.activity.COUNTRYRANKINGSMENU")).setup().get();
		final LinearLayout countries = (LinearLayout) menu.findViewById(R.id.countryRankings);
		waitFor(() -> countries.getChildCount() > 0);
		// Stays -1 if no row is tagged IS, and the text lookup after the loop would then fail.
		int iceland = -1;
		for (int i = 0; i < countries.getChildCount(); i++) {
			String name = text(countries, i, R.id.countryTitle);
			// Each title must sort strictly after the one before it, so the list is ordered by
			// name with no repeated names.
			assertTrue(i == 0 || text(countries, i - 1, R.id.countryTitle).compareTo(name) < 0);
			if ("IS".equals(countries.getChildAt(i).getTag()))
				iceland = i;
			ImageView flag = (ImageView) countries.getChildAt(i).findViewById(R.id.countryImage);
			// Sweden shows its own flag resource, while Iceland, checked after the loop, shows
			// R.drawable.xx.
			if ("SE".equals(countries.getChildAt(i).getTag()))
				assertEquals(R.drawable.se, shadowOf(flag.getDrawable()).getCreatedFromResId());
		}
		assertEquals("Iceland", text(countries, iceland, R.id.countryTitle));
		ImageView flag = (ImageView) countries.getChildAt(iceland).findViewById(R.id.countryImage);
		assertEquals(R.drawable.xx, shadowOf(flag.getDrawable()).getCreatedFromResId());
		// Clicking Iceland passes its country into the sub menu it starts.
		countries.getChildAt(iceland).performClick();

		Activity subMenu = Robolectric.buildActivity(RankingsSubMenuActivity.class,
				shadowOf(menu).getNextStartedActivity()).setup().get();
		assertEquals("Iceland", ((TextView) subMenu.findViewById(R.id.rankingsSubMenuTitle)).getText().toString());
		assertEquals("Iceland top rankings", ((TextView) subMenu.findViewById(R.id.rankingsHeader)).getText().toString());
		((LinearLayout) subMenu.findViewById(R.id.topRankings)).getChildAt(0).performClick();

		// The first sub-list is the month list: Sam leads with 480 points, ahead of Rita's 450.
		LinearLayout rows = rows(Robolectric.buildActivity(RankingsListActivity.class,
				shadowOf(subMenu).getNextStartedActivity()).setup().get());
		assertEquals(2, rows.getChildCount());
		assertEquals(sam.email, rows.getChildAt(0).getTag());
		assertEquals("480", value(rows, 0));
		assertEquals("450", value(rows, 1));
	}

	/**
	 * Each title and type pair gets its own list: top scores rank the best game, the month and
	 * all-time lists the points, the ratio lists the share of won games of those with enough games.
	 * Friends and Iceland hold just Rita and Sam; the world holds them in the same order.
	 */
	@Test
	public void eachListKindRanksByItsOwnMeasure() throws Exception {
		// With premium the world lists show up to 50 rows, so Rita and Sam are listed even behind
		// the 25 month winners; Robolectric resets preferences per test, so the flag does not
		// reach other tests.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("premiumApp", true).commit();
		// Columns are the title extra, the period extra, the expected header, Sam's value and
		// Rita's value. The ratios work out as 12/27 = 44% for Sam and 15/27 = 56% for Rita this
		// month, and 57/132 = 43% and 75/132 = 57% all time. Top score is each player's best
		// single game: 40 for Sam, 30 for Rita.
		String[][] kinds = {
				{"RANKING_TITLE_TOP_SCORE", "RANKINGS_PERIOD_ALL", "Battleship scores", "40", "30"},
				{"RANKING_TITLE_TOP_RANKINGS_MONTH", "RANKINGS_PERIOD_MONTH", "Month rankings", "480", "450"},
				{"RANKING_TITLE_TOP_RANKINGS_ALL", "RANKINGS_PERIOD_ALL", "Rankings", "1380", "1650"},
				{"RANKING_TITLE_RATIO_RANKINGS_MONTH", "RANKINGS_PERIOD_MONTH", "Month win ratios", "44%", "56%"},
				{"RANKING_TITLE_RATIO_RANKINGS_ALL", "RANKINGS_PERIOD_ALL", "Win ratios", "43%", "57%"}};
		for (String[] kind : kinds) {
			for (String type : new String[] {"RANKING_TYPE_FRIEND", "RANKING_TYPE_COUNTRY", "RANKING_TYPE_WORLD"}) {
				Activity activity = Robolectric.buildActivity(RankingsListActivity.class,
						list(kind[0], kind[1], type, "IS")).setup().get();
				LinearLayout rows = rows(activity);
				String where = kind[0] + " " + type;
				assertEquals(where, kind[2], ((TextView) activity.findViewById(R.id.rankingsTitle)).getText().toString());
				int ritaRow = rowOf(rows, rita);
				int samRow = rowOf(rows, sam);
				// Each player's row is found by tag, because in the world lists other players may
				// come between them.
				assertEquals(where, kind[3], value(rows, samRow));
				assertEquals(where, kind[4], value(rows, ritaRow));
				// The larger value must rank higher: Sam's row comes first exactly when his number
				// exceeds Rita's, for example 480 > 450 in the month list but 1380 < 1650 all
				// time.
				assertEquals(where, Integer.parseInt(kind[3].replace("%", "")) > Integer.parseInt(kind[4].replace("%", "")),
						samRow < ritaRow);
				// Only the friend and country lists are expected to hold just the two Icelanders;
				// the world list holds other seeded players too.
				if (!type.equals("RANKING_TYPE_WORLD"))
					assertEquals(where, 2, rows.getChildCount());
				// The all-time ratio row also shows the games played: 105 + 27 = 132.
				if (kind[0].equals("RANKING_TITLE_RATIO_RANKINGS_ALL"))
					assertEquals("132 played games", text(rows, ritaRow, R.id.gamePlayed));
			}
		}
		// With a null country, the month ratio info text states the 20-game minimum, which the
		// players with a single game this month cannot reach.
		Activity ratios = Robolectric.buildActivity(RankingsListActivity.class,
				list("RANKING_TITLE_RATIO_RANKINGS_MONTH", "RANKINGS_PERIOD_MONTH", "RANKING_TYPE_WORLD", null)).setup().get();
		assertEquals("You need at least 20 played games this month to be listed. The list is updated every 5 minutes.",
				((TextView) ratios.findViewById(R.id.rankingsInfo)).getText().toString());
	}

	/**
	 * "You" gives the place in the list, or, outside it, the player's points and how many more the
	 * last listed player has; the world lists show 20 rows, 50 with premium.
	 */
	@Test
	public void youShowsThePlaceOrTheDistanceInTwentyOrFiftyRows() throws Exception {
		// No premium this time, so the world month list stops at 20 rows, and Rita, behind 25
		// players with 1000 points each, is not among them.
		Activity month = Robolectric.buildActivity(RankingsListActivity.class,
				list("RANKING_TITLE_TOP_RANKINGS_MONTH", "RANKINGS_PERIOD_MONTH", "RANKING_TYPE_WORLD", null)).setup().get();
		LinearLayout rows = rows(month);
		assertEquals(20, rows.getChildCount());
		assertEquals(-1, rowOf(rows, rita));
		// This is the 20th row, the lowest listed value; entering the list needs one point more.
		// For example, if that row holds 1000, Rita needs 1000 - 450 + 1 = 551.
		int last = Integer.parseInt(value(rows, 19));
		month.findViewById(R.id.you).performClick();
		dialogWith("Unfortunately you have not made it all the way to this list. You have 450 points and need "
				+ (last - 450 + 1) + " more to enter it.");

		// Lou has no points at all, so the distance is the last listed value plus one.
		use(lou);
		Activity allTime = Robolectric.buildActivity(RankingsListActivity.class,
				list("RANKING_TITLE_TOP_RANKINGS_ALL", "RANKINGS_PERIOD_ALL", "RANKING_TYPE_WORLD", null)).setup().get();
		rows = rows(allTime);
		last = Integer.parseInt(value(rows, 19));
		allTime.findViewById(R.id.you).performClick();
		dialogWith("Unfortunately you have not made it all the way to this list. You have 0 points and need "
				+ (last + 1) + " more to enter it.");

		// Back to Rita with premium, which raises the row limit above 20 but not above 50.
		use(rita);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("premiumApp", true).commit();
		month = Robolectric.buildActivity(RankingsListActivity.class,
				list("RANKING_TITLE_TOP_RANKINGS_MONTH", "RANKINGS_PERIOD_MONTH", "RANKING_TYPE_WORLD", null)).setup().get();
		rows = rows(month);
		assertTrue(rows.getChildCount() > 20 && rows.getChildCount() <= 50);
		// The place is one-based: the row index plus one.
		int place = rowOf(rows, rita) + 1;
		assertTrue(place > 20);
		month.findViewById(R.id.you).performClick();
		dialogWith("You are number " + place + " in this list.");
	}
}
