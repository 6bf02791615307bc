/*
 * Stands in for the game server's scripts that open a game and save a player's fleet: GetGame.php
 * and SaveFleetPosition.php, on the games of stubserver.Games.
 */
package stubserver;

/**
 * The game scripts. A game is shown to its two players only; a fleet is taken once per side, when
 * the player's password is right and the board holds exactly the five ships.
 */
public final class GameScripts {

	private GameScripts() {
	}

	public static void register() {
		// email, gameID: the game record, or "0" for an unknown game or someone not in it
		StubServer.script("GetGame.php", params -> {
			Games.Game game = Games.find(Integer.parseInt(params.get("gameID")));
			if (game == null || game.sideOf(params.get("email")) == 0)
				return "0";
			return game.record();
		});

		// email, password, p1 game id, p2 side, p3-p6 the players' nicks and ids, p7 salt,
		// p8 the scrambled 100-character fleet: "1" when stored, else "0". The turn passes to the other
		// side while its board is empty; once both are placed, the status names the side to move.
		StubServer.script("SaveFleetPosition.php", params -> {
			Users.User user = Users.find(params.get("email"));
			if (user == null || !user.checkPassword(params.get("password")))
				return "0";
			Games.Game game = Games.find(Integer.parseInt(params.get("p1")));
			if (game == null)
				return "0";
			int side = game.sideOf(user.email);
			String fleet = Games.unscramble(params.get("p8"), params.get("p7"));
			if (side == 0 || game.boards[side] != null || !Games.isFleet(fleet))
				return "0";
			game.boards[side] = fleet;
			game.lastChange = Games.now();
			if (game.boards[3 - side] == null) {
				game.turn = 3 - side;
				game.status = (side == 1 ? game.player2 : game.player1).nick + ": place your fleet";
			} else
				game.status = (game.turn == 1 ? game.player1 : game.player2).nick + "'s turn";
			return "1";
		});
	}
}
