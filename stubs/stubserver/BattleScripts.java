/*
 * Stands in for the game server's battle scripts: a turn's shots (MakeDraw.php), the turn that hits
 * the last ship cell and ends the game (MakeFinalDraw.php) and resigning a game (ResignGame.php), on
 * the games of stubserver.Games.
 */
package stubserver;

/**
 * The battle scripts. A player sends the opponent's board with his turn's shots marked in it; it is
 * taken only from the player to move of a running game whose two fleets are placed, and only when it
 * is the stored board with shots added ('0' to '-', a ship digit to its hit letter). A finished game
 * is recorded in {@link RankingScripts}: the winner's points are 100 less the cells he shot at.
 */
public final class BattleScripts {

	/** Each ship's digit, '1' to '5', at its hit letter's place in this string. */
	private static final String HIT_LETTERS = "PDSBA";

	private BattleScripts() {
	}

	public static void register() {
		// email, password, p1 game id, p2 side, p3-p6 the players' nicks and ids, p7 the last shot
		// cell, p8 salt, p9 the scrambled opponent's board after the shots: the game record with the
		// turn passed to the opponent, "2" for an unknown game
		StubServer.script("MakeDraw.php", params -> {
			Games.Game game = Games.find(Integer.parseInt(params.get("p1")));
			if (game == null)
				return "2";
			int side = shooter(game, params);
			String board = shots(game, side, params);
			if (board == null)
				return "0";
			game.boards[3 - side] = board;
			game.turn = 3 - side;
			game.misses = 0;
			game.lastChange = Games.now();
			game.status = (side == 1 ? game.player2 : game.player1).nick + "'s turn";
			return game.record();
		});

		// as MakeDraw.php, with every ship cell of the opponent hit: the game record of the finished
		// game that the shooter won, "2" for an unknown game
		StubServer.script("MakeFinalDraw.php", params -> {
			Games.Game game = Games.find(Integer.parseInt(params.get("p1")));
			if (game == null)
				return "2";
			int side = shooter(game, params);
			String board = shots(game, side, params);
			if (board == null || hits(board) != 17)
				return "0";
			game.boards[3 - side] = board;
			finish(game, side, (side == 1 ? game.player1 : game.player2).nick + " won the game");
			return game.record();
		});

		// email, password, gameID, player1Nickname, player1ID, player2Nickname, player2ID: "1" when the
		// player who resigns has lost the running game, "2" when he plays no such running game
		StubServer.script("ResignGame.php", params -> {
			Users.User user = Users.find(params.get("email"));
			if (user == null || !user.checkPassword(params.get("password")))
				return "0";
			Games.Game game = Games.find(Integer.parseInt(params.get("gameID")));
			if (game == null || game.state != Games.RUNNING || game.sideOf(user.email) == 0)
				return "2";
			finish(game, 3 - game.sideOf(user.email), user.nick + " resigned from the game");
			return "1";
		});
	}

	/**
	 * The side of the signed-in player when he may shoot: the game runs, both fleets are placed and
	 * it is his turn; else 0.
	 */
	private static int shooter(Games.Game game, StubServer.Params params) {
		Users.User user = Users.find(params.get("email"));
		if (user == null || !user.checkPassword(params.get("password")))
			return 0;
		int side = game.sideOf(user.email);
		if (side == 0 || game.state != Games.RUNNING || game.turn != side || game.boards[1] == null || game.boards[2] == null)
			return 0;
		return side;
	}

	/** The opponent's board the shooting side sent (p9 with salt p8) when it only adds shots, else null. */
	private static String shots(Games.Game game, int side, StubServer.Params params) {
		if (side == 0)
			return null;
		String board = Games.unscramble(params.get("p9"), params.get("p8"));
		return isShotsOn(game.boards[3 - side], board) ? board : null;
	}

	/** Whether shot is board with some cells shot: '0' made '-', a ship digit made its hit letter. */
	private static boolean isShotsOn(String board, String shot) {
		if (shot.length() != board.length())
			return false;
		for (int i = 0; i < board.length(); i++) {
			char was = board.charAt(i);
			char now = shot.charAt(i);
			boolean digit = was >= '1' && was <= '5';
			if (now != was && !(was == '0' && now == '-') && !(digit && now == HIT_LETTERS.charAt(was - '1')))
				return false;
		}
		return true;
	}

	/** The hit ship cells of a board. */
	private static int hits(String board) {
		int hits = 0;
		for (char c : board.toCharArray())
			if (HIT_LETTERS.indexOf(c) >= 0)
				hits++;
		return hits;
	}

	/** Ends the game won by the winning side and records its result. */
	private static void finish(Games.Game game, int winningSide, String status) {
		String shot = game.boards[3 - winningSide] == null ? Games.water() : game.boards[3 - winningSide];
		int fired = hits(shot);
		for (char c : shot.toCharArray())
			if (c == '-')
				fired++;
		game.state = GamesScripts.FINISHED;
		game.winner = winningSide;
		game.lastChange = Games.now();
		game.status = status;
		RankingScripts.record(winningSide == 1 ? game.player1 : game.player2,
				winningSide == 1 ? game.player2 : game.player1, 100 - fired, false);
	}
}
