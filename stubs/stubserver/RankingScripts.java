/*
 * Stands in for the game server's rankings and statistics: the fifteen ranking lists (top scores,
 * month rankings, all-time rankings, month and all-time win ratios, each for a player's friends,
 * a country and the world), the player's own ranking line (GetMyRankInWorld.php,
 * GetMyMonthRankInWorld.php), the players' countries (GetUserCountries.php), a player's
 * statistics (GetUserStatistics.php) and achievements (GetUserAchievements.php), and two players'
 * record against each other (GetOpponentStats.php), all computed from a store of finished-game
 * results.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ranking scripts and the results they rank. A finished game adds one {@link Result} through
 * {@link #record}; the seed holds results between the three seed users, some of them this month.
 * A player's points are the points of the games he won, plus those of his tied games; his level and
 * title follow from his points (see {@link #LEVEL_POINTS}). A ranking line is the player line of
 * {@link FriendScripts#line} with the ranked number (points, or the best single game's points) as
 * its rank; a win-ratio line is nickname|e-mail|country|ratio in percent|played games. Lists hold
 * only players with a result in the period, win-ratio lists only those with at least
 * {@link #RATIO_GAMES_ALL} (all time) or {@link #RATIO_GAMES_MONTH} (this month) played games,
 * best first, cut at rowLimit when the client sends one.
 */
public final class RankingScripts {

	/** The points from which each level starts; level 1 starts at 0. */
	public static final int[] LEVEL_POINTS = {0, 300, 1000, 2000, 5000, 10000};

	/** The title of each level, as the client's level table names them. */
	public static final String[] LEVEL_TITLES = {Games.DEFAULT_TITLE, "Expert", "Specialist", "Professional", "Master", "God"};

	/** The played games a player needs for the all-time win-ratio lists. */
	public static final int RATIO_GAMES_ALL = 100;

	/** The played games this month a player needs for the month win-ratio lists. */
	public static final int RATIO_GAMES_MONTH = 20;

	/** One finished game. */
	public static final class Result {
		public final Users.User winner;
		public final Users.User loser;
		/** UTC "yyyy-MM-dd HH:mm:ss". */
		public final String date;
		/** The winner's points; in a tie, each player's. */
		public final int points;
		/** A game that ended without a winner; winner and loser are then just its two players. */
		public final boolean tie;

		public Result(Users.User winner, Users.User loser, String date, int points, boolean tie) {
			this.winner = winner;
			this.loser = loser;
			this.date = date;
			this.points = points;
			this.tie = tie;
		}
	}

	/** A player's numbers over a period. */
	public static final class Stats {
		public int won;
		public int lost;
		public int tie;
		public int points;
		/** The most points of a single game. */
		public int highest;

		public int played() {
			return won + lost + tie;
		}

		/** Won games in percent of played games, 0 without games. */
		public double ratio() {
			return played() == 0 ? 0 : 100.0 * won / played();
		}
	}

	/** One achievement of the catalog: earned by a saved event name, or by the player's numbers. */
	private static final class Achievement {
		final String title;
		final String description;
		final int points;
		final String category;
		/** The event SaveAchievement.php stores for it, or null. */
		final String event;
		/** Won games, or with games set played games, that earn it; 0 when an event earns it. */
		final int count;
		final boolean games;

		Achievement(String title, String description, int points, String category, String event, int count, boolean games) {
			this.title = title;
			this.description = description;
			this.points = points;
			this.category = category;
			this.event = event;
			this.count = count;
			this.games = games;
		}
	}

	/** The catalog, grouped by category (the client puts a header over each group). */
	private static final Achievement[] CATALOG = {
			new Achievement("First victory", "Win your first game", 10, "Battles", null, 1, false),
			new Achievement("Ten victories", "Win ten games", 25, "Battles", null, 10, false),
			new Achievement("Veteran", "Play one hundred games", 50, "Battles", null, 100, true),
			new Achievement("I like it", "Give Battleships World a rating in App Store", 10, "Community", "Rate", 0, false),
			new Achievement("About you", "Tell us about yourself", 10, "Community", "AboutMe", 0, false),
			new Achievement("Invite a friend", "Invite a friend to play Battleships World", 10, "Community", "InviteFriend", 0, false),
			new Achievement("Facebook fan", "Like Battleships World on Facebook", 10, "Community", "Facebook", 0, false)};

	/** Every result, in the order recorded. */
	public static final List<Result> results = new CopyOnWriteArrayList<Result>();

	static {
		Users.User anna = Users.find("anna@example.com");
		Users.User bob = Users.find("bob@example.com");
		Users.User carl = Users.find("carl@example.com");
		String past = "2024-06-15 12:00:00";
		String month = monthStart();
		seed(anna, bob, past, 60, 20);
		seed(bob, anna, past, 40, 20);
		seed(carl, anna, past, 30, 20);
		seed(anna, carl, past, 20, 20);
		seed(bob, carl, past, 25, 20);
		seed(carl, bob, past, 14, 20);
		seed(carl, bob, past, 1, 55);
		for (int i = 0; i < 4; i++)
			results.add(new Result(anna, bob, past, 10, true));
		seed(anna, bob, month, 12, 30);
		seed(bob, anna, month, 8, 30);
		seed(carl, bob, month, 10, 30);
		seed(bob, carl, month, 6, 30);
		seed(anna, carl, month, 3, 30);
		seed(carl, anna, month, 2, 30);
	}

	private RankingScripts() {
	}

	/** Records a finished game now; in a tie, winner and loser are just the two players. */
	public static void record(Users.User winner, Users.User loser, int points, boolean tie) {
		results.add(new Result(winner, loser, Games.now(), points, tie));
	}

	/** The user's numbers over the results dated at or after since (UTC), or over all with null. */
	public static Stats stats(Users.User user, String since) {
		Stats stats = new Stats();
		for (Result result : results) {
			if (since != null && result.date.compareTo(since) < 0)
				continue;
			int points = 0;
			if (result.tie && (result.winner == user || result.loser == user)) {
				stats.tie++;
				points = result.points;
			} else if (result.winner == user) {
				stats.won++;
				points = result.points;
			} else if (result.loser == user) {
				stats.lost++;
			} else {
				continue;
			}
			stats.points += points;
			stats.highest = Math.max(stats.highest, points);
		}
		return stats;
	}

	/** The level, 1 to 6, that these points reach. */
	public static int level(int points) {
		int level = 1;
		while (level < LEVEL_POINTS.length && points >= LEVEL_POINTS[level])
			level++;
		return level;
	}

	/** The first second of the current month, UTC "yyyy-MM-dd HH:mm:ss". */
	public static String monthStart() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-01 00:00:00");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	public static void register() {
		// email, rowLimit: ranked by the best single game (the list the menus offer no row for)
		StubServer.script("GetTopScoresFriend.php", params -> scores(friends(params), null, true, params));
		StubServer.script("GetCountryScores.php", params -> scores(country(params), null, true, params));
		StubServer.script("GetTopScoresWorld.php", params -> scores(Users.all(), null, true, params));
		// email: ranked by this month's points
		StubServer.script("GetFriendMonthRankings.php", params -> scores(friends(params), monthStart(), false, params));
		StubServer.script("GetCountryMonthRankings.php", params -> scores(country(params), monthStart(), false, params));
		StubServer.script("GetWorldMonthRankings.php", params -> scores(Users.all(), monthStart(), false, params));
		// email (rowLimit for friends and world): ranked by all points
		StubServer.script("GetFriendRankings.php", params -> scores(friends(params), null, false, params));
		StubServer.script("GetCountryRankings.php", params -> scores(country(params), null, false, params));
		StubServer.script("GetWorldRankings.php", params -> scores(Users.all(), null, false, params));
		// email (countryCode): win ratios of this month and of all time
		StubServer.script("GetFriendMonthWinRatio.php", params -> ratios(friends(params), monthStart(), params));
		StubServer.script("GetCountryMonthWinRatio.php", params -> ratios(country(params), monthStart(), params));
		StubServer.script("GetWorldMonthWinRatio.php", params -> ratios(Users.all(), monthStart(), params));
		StubServer.script("GetFriendWinRatio.php", params -> ratios(friends(params), null, params));
		StubServer.script("GetCountryWinRatio.php", params -> ratios(country(params), null, params));
		StubServer.script("GetWorldWinRatio.php", params -> ratios(Users.all(), null, params));

		// email: the user's own line with all his points, or this month's; "0" for an unknown user
		StubServer.script("GetMyRankInWorld.php", params -> myLine(params, null));
		StubServer.script("GetMyMonthRankInWorld.php", params -> myLine(params, monthStart()));

		// the country codes of the players, one a line
		StubServer.script("GetUserCountries.php", params -> {
			TreeSet<String> countries = new TreeSet<String>();
			for (Users.User user : Users.all())
				countries.add(user.country.toUpperCase(Locale.US));
			return String.join("\n", countries);
		});

		// email: id|won|lost|tie|played|points|level|title|best game|country, or "0" for an
		// unknown user
		StubServer.script("GetUserStatistics.php", params -> {
			Users.User user = Users.find(params.get("email"));
			if (user == null)
				return "0";
			Stats stats = stats(user, null);
			int level = level(stats.points);
			return user.id + "|" + stats.won + "|" + stats.lost + "|" + stats.tie + "|" + stats.played() + "|"
					+ stats.points + "|" + level + "|" + LEVEL_TITLES[level - 1] + "|" + stats.highest + "|"
					+ user.country;
		});

		// email: the catalog, title|description|points|category|1 earned or 0, one a line
		StubServer.script("GetUserAchievements.php", params -> {
			Users.User user = Users.find(params.get("email"));
			if (user == null)
				return "0";
			Stats stats = stats(user, null);
			List<String> lines = new ArrayList<String>();
			for (Achievement achievement : CATALOG) {
				boolean earned;
				if (achievement.event != null)
					earned = hasEvent(user, achievement.event);
				else
					earned = (achievement.games ? stats.played() : stats.won) >= achievement.count;
				lines.add(achievement.title + "|" + achievement.description + "|" + achievement.points + "|"
						+ achievement.category + "|" + (earned ? 1 : 0));
			}
			return String.join("\n", lines);
		});

		// email, opponentEmail: opponentEmail,won,lost,tied as the first player counts them, or ""
		// when the two have not played
		StubServer.script("GetOpponentStats.php", params -> {
			Users.User user = Users.find(params.get("email"));
			Users.User opponent = Users.find(params.get("opponentEmail"));
			int won = 0;
			int lost = 0;
			int tie = 0;
			for (Result result : results) {
				if (user == null || opponent == null)
					break;
				boolean pair = (result.winner == user && result.loser == opponent)
						|| (result.winner == opponent && result.loser == user);
				if (!pair)
					continue;
				if (result.tie)
					tie++;
				else if (result.winner == user)
					won++;
				else
					lost++;
			}
			if (won + lost + tie == 0)
				return "";
			return opponent.email + "," + won + "," + lost + "," + tie;
		});
	}

	private static void seed(Users.User winner, Users.User loser, String date, int games, int points) {
		for (int i = 0; i < games; i++)
			results.add(new Result(winner, loser, date, points, false));
	}

	/** The asking player and his friends. */
	private static List<Users.User> friends(StubServer.Params params) {
		Users.User user = Users.find(params.get("email"));
		List<Users.User> players = new ArrayList<Users.User>();
		if (user != null) {
			players.add(user);
			players.addAll(FriendScripts.friendsOf(user));
		}
		return players;
	}

	/** The players of the country the client names. */
	private static List<Users.User> country(StubServer.Params params) {
		List<Users.User> players = new ArrayList<Users.User>();
		for (Users.User user : Users.all())
			if (user.country.equalsIgnoreCase(params.get("countryCode")))
				players.add(user);
		return players;
	}

	/** Ranking lines of the players with a result since the date, by points or by best game. */
	private static String scores(List<Users.User> players, String since, final boolean best, StubServer.Params params) {
		final List<Users.User> ranked = new ArrayList<Users.User>();
		final List<Stats> numbers = new ArrayList<Stats>();
		for (Users.User user : players) {
			Stats stats = stats(user, since);
			if (stats.played() > 0) {
				ranked.add(user);
				numbers.add(stats);
			}
		}
		List<Integer> order = order(ranked.size(), new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				int first = best ? numbers.get(a).highest : numbers.get(a).points;
				int second = best ? numbers.get(b).highest : numbers.get(b).points;
				return first != second ? second - first : ranked.get(a).nick.compareToIgnoreCase(ranked.get(b).nick);
			}
		});
		List<String> lines = new ArrayList<String>();
		for (int i : order)
			lines.add(FriendScripts.line(ranked.get(i), best ? numbers.get(i).highest : numbers.get(i).points));
		return join(lines, params);
	}

	/** Win-ratio lines of the players with enough played games since the date, best ratio first. */
	private static String ratios(List<Users.User> players, String since, StubServer.Params params) {
		final List<Users.User> ranked = new ArrayList<Users.User>();
		final List<Stats> numbers = new ArrayList<Stats>();
		for (Users.User user : players) {
			Stats stats = stats(user, since);
			if (stats.played() >= (since == null ? RATIO_GAMES_ALL : RATIO_GAMES_MONTH)) {
				ranked.add(user);
				numbers.add(stats);
			}
		}
		List<Integer> order = order(ranked.size(), new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				int byRatio = Double.compare(numbers.get(b).ratio(), numbers.get(a).ratio());
				return byRatio != 0 ? byRatio : numbers.get(b).played() - numbers.get(a).played();
			}
		});
		List<String> lines = new ArrayList<String>();
		for (int i : order) {
			Users.User user = ranked.get(i);
			lines.add(user.nick + "|" + user.email + "|" + user.country + "|"
					+ String.format(Locale.US, "%.1f", numbers.get(i).ratio()) + "|" + numbers.get(i).played());
		}
		return join(lines, params);
	}

	private static String myLine(StubServer.Params params, String since) {
		Users.User user = Users.find(params.get("email"));
		return user == null ? "0" : FriendScripts.line(user, stats(user, since).points);
	}

	private static boolean hasEvent(Users.User user, String event) {
		return user.achievements.contains(event);
	}

	private static List<Integer> order(int size, Comparator<Integer> comparator) {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < size; i++)
			order.add(i);
		Collections.sort(order, comparator);
		return order;
	}

	/** The lines, one a line, the first rowLimit of them when the client sent one. */
	private static String join(List<String> lines, StubServer.Params params) {
		String limit = params.get("rowLimit");
		if (limit != null && lines.size() > Integer.parseInt(limit))
			lines = lines.subList(0, Integer.parseInt(limit));
		return String.join("\n", lines);
	}
}
