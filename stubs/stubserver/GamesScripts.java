/*
 * Stands in for the game server's games-list scripts: the list with the player's statistics
 * (GetGamesAndStatistics.php), unread chat counts and the newest app version
 * (AndroidGetMessageCountAndReqAppVersion.php), answering invitations (AcceptInvitation.php,
 * RejectInvitation.php), removing a finished game from the list (RemoveFinishedGame.php) and adding
 * a friend by e-mail (AddFriendWithEmail.php).
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The games-list scripts. The list is built from the games of {@link Games}, the invitations and
 * random-game requests of {@link FriendScripts} and the results of {@link RankingScripts}. A game
 * line (GAME, SENT) is id|state|nick and e-mail of the player to answer or move|opponent's nick and
 * e-mail|last change|status text|end time|opponent's title|opponent's level; an invitation line
 * carries the invitation's own id, which AcceptInvitation.php and RejectInvitation.php take back.
 */
public final class GamesScripts {

	/** The state of a finished game, as the list reports it. */
	public static final int FINISHED = 2;

	/** The state of an invitation, as the list reports it. */
	public static final int INVITATION = 99;

	/** The newest app version the store offers (the VERSION line); the installed build's own. */
	public static volatile String latestVersion = "3.0";

	/** A finished game a player took off his own list; the other player still sees it. */
	public static final class Removal {
		public final Users.User user;
		public final Games.Game game;

		Removal(Users.User user, Games.Game game) {
			this.user = user;
			this.game = game;
		}
	}

	/** The finished games taken off a player's list, in the order removed. */
	public static final List<Removal> removals = new CopyOnWriteArrayList<Removal>();

	private GamesScripts() {
	}

	public static void register() {
		// email, includeRandom: GAME lines (running and finished games, received invitations),
		// SENT lines (sent invitations), the STAT line and, with includeRandom=1, the RAND line
		StubServer.script("GetGamesAndStatistics.php", params -> {
			Users.User user = Users.find(params.get("email"));
			if (user == null)
				return "0";
			StringBuilder reply = new StringBuilder();
			for (int id = 1; Games.find(id) != null; id++) {
				Games.Game game = Games.find(id);
				int side = game.sideOf(user.email);
				if (side == 0 || (game.state != Games.RUNNING && game.state != FINISHED) || removed(user, game))
					continue;
				Users.User toMove = game.turn == 1 ? game.player1 : game.player2;
				line(reply, "GAME", game.id, game.state, toMove, side == 1 ? game.player2 : game.player1,
						game.lastChange, game.status, game.state == FINISHED ? game.lastChange : "");
			}
			for (FriendScripts.Invitation invitation : FriendScripts.invitations) {
				if (invitation.receiver == user && !blocked(user, invitation.sender))
					line(reply, "GAME", invitation.id, INVITATION, user, invitation.sender, invitation.date,
							"Waiting for your answer", "");
				else if (invitation.sender == user)
					line(reply, "SENT", invitation.id, INVITATION, invitation.receiver, invitation.receiver,
							invitation.date, "Waiting for an answer", "");
			}
			RankingScripts.Stats stats = RankingScripts.stats(user, null);
			int level = RankingScripts.level(stats.points);
			reply.append("STAT ").append(stats.won).append('|').append(stats.lost).append('|').append(stats.tie)
					.append('|').append(stats.played()).append('|').append(stats.highest).append('|')
					.append(stats.points).append('|').append(stats.points).append('|')
					.append(RankingScripts.LEVEL_TITLES[level - 1]).append('|').append(level).append('|')
					.append(user.nick);
			if ("1".equals(params.get("includeRandom")))
				reply.append("\nRAND ").append(waitsForRandomGame(user) ? "1" : "0");
			return reply.toString();
		});

		// email: MESSAGE lines (per sender, the chat messages not yet fetched) and the VERSION line
		// (the platform and the newest app version)
		StubServer.script("AndroidGetMessageCountAndReqAppVersion.php", params -> {
			Users.User user = Users.find(params.get("email"));
			Map<String, Integer> unread = new LinkedHashMap<String, Integer>();
			for (ChatScripts.Message message : ChatScripts.messages) {
				if (!message.delivered && message.to == user) {
					Integer count = unread.get(message.from.email);
					unread.put(message.from.email, count == null ? 1 : count + 1);
				}
			}
			StringBuilder reply = new StringBuilder();
			for (Map.Entry<String, Integer> entry : unread.entrySet())
				reply.append("MESSAGE ").append(entry.getKey()).append('|').append(entry.getValue()).append('\n');
			return reply.append("VERSION android|").append(latestVersion).toString();
		});

		// email, password, invitationID: "1" when the invitation became a running game (the
		// sender is side 1), "2" when the player has no such open invitation
		StubServer.script("AcceptInvitation.php", params -> {
			Users.User user = signedIn(params);
			if (user == null)
				return "0";
			FriendScripts.Invitation invitation = received(user, params.get("invitationID"));
			if (invitation == null || !FriendScripts.invitations.remove(invitation))
				return "2";
			Games.add(invitation.sender, user, Games.RUNNING);
			return "1";
		});

		// email, password, invitationID: "1" when the invitation is gone, "2" when the player has
		// no such open invitation
		StubServer.script("RejectInvitation.php", params -> {
			Users.User user = signedIn(params);
			if (user == null)
				return "0";
			FriendScripts.Invitation invitation = received(user, params.get("invitationID"));
			return invitation != null && FriendScripts.invitations.remove(invitation) ? "1" : "2";
		});

		// email, password, gameID: "1" when the finished game is off the player's list, "2" when
		// he has no such finished game
		StubServer.script("RemoveFinishedGame.php", params -> {
			Users.User user = signedIn(params);
			if (user == null)
				return "0";
			Games.Game game = Games.find(Integer.parseInt(params.get("gameID")));
			if (game == null || game.state != FINISHED || game.sideOf(user.email) == 0)
				return "2";
			if (!removed(user, game))
				removals.add(new Removal(user, game));
			return "1";
		});

		// email, password, friendEmail: as AddFriend.php, "1" added, "10001" already in the list,
		// "2" no player with that e-mail
		StubServer.script("AddFriendWithEmail.php", params -> {
			Users.User user = signedIn(params);
			if (user == null)
				return "0";
			Users.User friend = Users.find(params.get("friendEmail"));
			return friend == null ? "2" : FriendScripts.addFriend(user, friend);
		});
	}

	/** Appends one list line: header, then the eleven fields the client's ScoreEntry reads. */
	private static void line(StringBuilder reply, String header, int id, int state, Users.User toMove,
			Users.User opponent, String date, String status, String end) {
		int level = RankingScripts.level(RankingScripts.stats(opponent, null).points);
		reply.append(header).append(' ').append(String.join("|", "" + id, "" + state, toMove.nick, toMove.email,
				opponent.nick, opponent.email, date, status, end, RankingScripts.LEVEL_TITLES[level - 1], "" + level))
				.append('\n');
	}

	private static boolean removed(Users.User user, Games.Game game) {
		for (Removal removal : removals)
			if (removal.user == user && removal.game == game)
				return true;
		return false;
	}

	/** Whether user blocked other. */
	private static boolean blocked(Users.User user, Users.User other) {
		for (FriendScripts.Link link : FriendScripts.blocks)
			if (link.owner == user && link.other == other)
				return true;
		return false;
	}

	private static boolean waitsForRandomGame(Users.User user) {
		for (FriendScripts.RandomRequest request : FriendScripts.randomRequests)
			if (request.user == user)
				return true;
		return false;
	}

	/** The open invitation with this id that user received, or null. */
	private static FriendScripts.Invitation received(Users.User user, String id) {
		for (FriendScripts.Invitation invitation : FriendScripts.invitations)
			if (String.valueOf(invitation.id).equals(id) && invitation.receiver == user)
				return invitation;
		return null;
	}

	/** The user when the e-mail and password match an account, else null. */
	private static Users.User signedIn(StubServer.Params params) {
		Users.User user = Users.find(params.get("email"));
		return user != null && user.checkPassword(params.get("password")) ? user : null;
	}
}
