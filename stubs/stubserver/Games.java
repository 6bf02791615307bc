/*
 * Stands in for the game server's games: the store of the games between two users, with their
 * fleets, shots, turn and state, and the game record (one line of 20 '|' fields) that GetGame.php,
 * MakeDraw.php and MakeFinalDraw.php answer.
 */
package stubserver;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game store. Games get ids 1, 2, 3, ... in the order they are added; game 1 is seeded between
 * anna@example.com (side 1) and bob@example.com (side 2), running, no fleet placed yet. A side's
 * board is its own 100 characters: '0' water, '1'-'5' ship parts (5 carrier, 4 battleship,
 * 3 submarine, 2 destroyer, 1 patrol boat), and the opponent's shots marked in it ('-' a miss,
 * 'A', 'B', 'S', 'D', 'P' a hit).
 */
public final class Games {

	/** The state of a running game (field 11); 2 is finished, 99 an invitation not yet accepted. */
	public static final int RUNNING = 1;

	/** The title the record shows for a player (fields 4 and 8). */
	public static final String DEFAULT_TITLE = "Seaman";

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/** Characters of the pads around a scrambled board; the client drops them unread. */
	private static final String PAD = "abcdefghi";

	private static final Random random = new Random();

	/** One game. Scripts change its fields in place. */
	public static final class Game {
		public final int id;
		public final Users.User player1;
		public final Users.User player2;
		/** 1 running, 2 finished, 99 an invitation not yet accepted. */
		public volatile int state;
		/** The side to move, 1 or 2. */
		public volatile int turn = 1;
		/** The side that won, 0 while none. */
		public volatile int winner;
		/** Misses of the side to move in its current turn (field 18). */
		public volatile int misses;
		/** Each side's own board by side (index 1 and 2), null until that side placed its fleet. */
		public final String[] boards = new String[3];
		/** Time of the last change, UTC "yyyy-MM-dd HH:mm:ss" (field 13). */
		public volatile String lastChange = now();
		/** The status text the players see (field 19); never empty. */
		public volatile String status = "Place your fleet";

		Game(int id, Users.User player1, Users.User player2, int state) {
			this.id = id;
			this.player1 = player1;
			this.player2 = player2;
			this.state = state;
		}

		/** 1 or 2 for the players of this game, 0 for anyone else. */
		public int sideOf(String email) {
			if (player1.email.equalsIgnoreCase(email))
				return 1;
			if (player2.email.equalsIgnoreCase(email))
				return 2;
			return 0;
		}

		/**
		 * The game record: d1d2+id, player 1 (id, nick, e-mail, title), player 2 (the same), the side
		 * to move, the winner, the state, an unused field, the last change, whether each side placed
		 * its fleet ("N" = no), both boards scrambled with the digits d1 and d2, the misses and the
		 * status text. An unplaced board goes as plain water.
		 */
		public String record() {
			int d1 = 1 + random.nextInt(9);
			int d2 = 1 + random.nextInt(9);
			String[] fields = {
					"" + d1 + d2 + id,
					"" + player1.id, player1.nick, player1.email, DEFAULT_TITLE,
					"" + player2.id, player2.nick, player2.email, DEFAULT_TITLE,
					"" + turn, "" + winner, "" + state, "0", lastChange,
					boards[1] == null ? "N" : "Y", boards[2] == null ? "N" : "Y",
					scramble(board(1), d1, d2), scramble(board(2), d1, d2),
					"" + misses, status};
			return String.join("|", fields);
		}

		private String board(int side) {
			return boards[side] == null ? water() : boards[side];
		}
	}

	private static final List<Game> games = new CopyOnWriteArrayList<Game>();

	static {
		add(Users.find("anna@example.com"), Users.find("bob@example.com"), RUNNING);
	}

	private Games() {
	}

	/** Adds a game with the next id; player1 is side 1. */
	public static synchronized Game add(Users.User player1, Users.User player2, int state) {
		Game game = new Game(games.size() + 1, player1, player2, state);
		games.add(game);
		return game;
	}

	/** The game with this id, or null. */
	public static Game find(int id) {
		return id >= 1 && id <= games.size() ? games.get(id - 1) : null;
	}

	/** The current time, UTC "yyyy-MM-dd HH:mm:ss", as the client's DateHandler writes it. */
	public static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/** A board of 100 water cells. */
	public static String water() {
		StringBuilder board = new StringBuilder();
		for (int i = 0; i < 100; i++)
			board.append('0');
		return board.toString();
	}

	/**
	 * Whether a board holds exactly the five ships and water: 5 x '5', 4 x '4', 3 x '3', 3 x '2',
	 * 2 x '1' and '0' elsewhere, 100 characters.
	 */
	public static boolean isFleet(String board) {
		if (board == null || board.length() != 100)
			return false;
		int[] counts = new int[6];
		for (char c : board.toCharArray()) {
			if (c < '0' || c > '5')
				return false;
			counts[c - '0']++;
		}
		return counts[5] == 5 && counts[4] == 4 && counts[3] == 3 && counts[2] == 3 && counts[1] == 2;
	}

	/**
	 * A board as the record carries it: d1 pad characters, the board and d2 pad characters in
	 * standard Base64, reversed, between d2 and d1 pad characters, '=' written as '@'.
	 */
	public static String scramble(String board, int d1, int d2) {
		String inner = PAD.substring(0, d1) + board + PAD.substring(0, d2);
		String reversed = new StringBuilder(Base64.getEncoder().encodeToString(inner.getBytes(UTF8)))
				.reverse().toString();
		return (PAD.substring(0, d2) + reversed + PAD.substring(0, d1)).replace('=', '@');
	}

	/**
	 * A parameter the client scrambled (Scrambler.scramble) with the salt it sent beside it ("fs",
	 * two digits): '@' back to '=', s leading and f trailing characters dropped, reversed,
	 * URL-safe Base64 decoded, f leading and s trailing characters dropped.
	 */
	public static String unscramble(String text, String salt) {
		int f = salt.charAt(0) - '0';
		int s = salt.charAt(1) - '0';
		String outer = text.replace('@', '=');
		String encoded = new StringBuilder(outer.substring(s, outer.length() - f)).reverse().toString();
		String inner = new String(Base64.getUrlDecoder().decode(encoded), UTF8);
		return inner.substring(f, inner.length() - s);
	}
}
