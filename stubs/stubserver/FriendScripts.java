/*
 * Stands in for the game server's player scripts: friends (GetFriends.php, AddFriend.php,
 * RemoveFriend.php, ImportFriends.php), player search (SearchUser.php), the block list
 * (BlockUser.php, GetBlockedUsers.php, UnblockUser.php), previous opponents
 * (GetPreviousOpponents.php), game invitations (SendInvitationWithLimit.php), random-game
 * requests (UpdateUser.php with openForRandomGame, through openForRandomGame) and achievements
 * (SaveAchievement.php).
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player scripts and what they keep. A player line is id|nickname|e-mail|country|rank (rank 0
 * in these lists); a list is one line a player, "" when empty. An invitation stays open until the
 * games list's scripts take it out of {@link #invitations}; a random-game request waits in
 * {@link #randomRequests} until a second player asks, and then the two get a running game in
 * {@link Games}.
 */
public final class FriendScripts {

	/** The games a player may have running or open at once, as the free client counts them. */
	public static final int GAME_LIMIT = 20;

	/** The days GetPreviousOpponents.php looks back, as config.txt's previous_opponent_days. */
	public static final int PREVIOUS_OPPONENT_DAYS = 30;

	/** One relation between two users: a friend of owner, or a player owner blocked. */
	public static final class Link {
		public final Users.User owner;
		public final Users.User other;

		Link(Users.User owner, Users.User other) {
			this.owner = owner;
			this.other = other;
		}
	}

	/** A game invitation from sender to receiver, not yet accepted or rejected. */
	public static final class Invitation {
		/** 1, 2, 3, ... in the order sent (its own numbering, not a game id). */
		public final int id;
		public final Users.User sender;
		public final Users.User receiver;
		/** UTC "yyyy-MM-dd HH:mm:ss". */
		public final String date;

		Invitation(int id, Users.User sender, Users.User receiver, String date) {
			this.id = id;
			this.sender = sender;
			this.receiver = receiver;
			this.date = date;
		}
	}

	/** A player waiting for a random opponent. */
	public static final class RandomRequest {
		public final Users.User user;
		/** UTC "yyyy-MM-dd HH:mm:ss". */
		public final String date;

		RandomRequest(Users.User user, String date) {
			this.user = user;
			this.date = date;
		}
	}

	/** Every friend link, in the order added. */
	public static final List<Link> friends = new CopyOnWriteArrayList<Link>();

	/** Every block, in the order added. */
	public static final List<Link> blocks = new CopyOnWriteArrayList<Link>();

	/** The open invitations, oldest first. */
	public static final List<Invitation> invitations = new CopyOnWriteArrayList<Invitation>();

	/** The players waiting for a random opponent, oldest first. */
	public static final List<RandomRequest> randomRequests = new CopyOnWriteArrayList<RandomRequest>();

	private static int invitationsSent;

	private FriendScripts() {
	}

	public static void register() {
		// email: the user's friends
		StubServer.script("GetFriends.php", params -> lines(friendsOf(Users.find(params.get("email")))));

		// email, password, friendID: "1" added, "10001" already in the list, "2" no player with that id
		StubServer.script("AddFriend.php", params -> {
			Users.User user = signedIn(params);
			if (user == null)
				return "0";
			Users.User friend = Users.findById(Integer.parseInt(params.get("friendID")));
			if (friend == null)
				return "2";
			return addFriend(user, friend);
		});

		// email, password, friendID: "1" when the friend is no longer in the list
		StubServer.script("RemoveFriend.php", params -> {
			Users.User user = signedIn(params);
			if (user == null)
				return "0";
			Users.User friend = Users.findById(Integer.parseInt(params.get("friendID")));
			friends.remove(find(friends, user, friend));
			return "1";
		});

		// email: every previous opponent becomes a friend; the whole new friend list
		StubServer.script("ImportFriends.php", params -> {
			Users.User user = Users.find(params.get("email"));
			for (Users.User opponent : opponentsOf(user, null))
				addFriend(user, opponent);
			return lines(friendsOf(user));
		});

		// email, searchstring: the players whose nickname holds the text, or whose e-mail it is
		StubServer.script("SearchUser.php", params -> {
			String text = params.get("searchstring").toLowerCase();
			List<Users.User> found = new ArrayList<Users.User>();
			for (Users.User user : Users.all())
				if (user.nick.toLowerCase().contains(text) || user.email.equalsIgnoreCase(text))
					found.add(user);
			return lines(found);
		});

		// email, password, blockEmail: "1" blocked, "2" already blocked, "3" no such player,
		// "4" a running game with that player
		StubServer.script("BlockUser.php", params -> {
			Users.User user = signedIn(params);
			if (user == null)
				return "0";
			Users.User other = Users.find(params.get("blockEmail"));
			if (other == null)
				return "3";
			for (int id = 1; Games.find(id) != null; id++) {
				Games.Game game = Games.find(id);
				if (game.state == Games.RUNNING && game.sideOf(user.email) != 0 && game.sideOf(other.email) != 0)
					return "4";
			}
			if (find(blocks, user, other) != null)
				return "2";
			blocks.add(new Link(user, other));
			return "1";
		});

		// email: the players the user blocked
		StubServer.script("GetBlockedUsers.php", params -> {
			Users.User user = Users.find(params.get("email"));
			List<Users.User> blocked = new ArrayList<Users.User>();
			for (Link link : blocks)
				if (link.owner == user)
					blocked.add(link.other);
			return lines(blocked);
		});

		// email, password, blockedUserID: "1" when the player is no longer blocked
		StubServer.script("UnblockUser.php", params -> {
			Users.User user = signedIn(params);
			if (user == null)
				return "0";
			Users.User other = Users.findById(Integer.parseInt(params.get("blockedUserID")));
			blocks.remove(find(blocks, user, other));
			return "1";
		});

		// email: the players of the user's games changed in the last PREVIOUS_OPPONENT_DAYS days
		StubServer.script("GetPreviousOpponents.php", params -> {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			String since = format.format(new Date(System.currentTimeMillis() - PREVIOUS_OPPONENT_DAYS * 86400000L));
			return lines(opponentsOf(Users.find(params.get("email")), since));
		});

		// email, password, receiverEmail: "1" sent, "4" the sender's game limit is reached,
		// "2" no such receiver, the sender himself, or a receiver who blocked the sender
		StubServer.script("SendInvitationWithLimit.php", params -> {
			Users.User user = signedIn(params);
			if (user == null)
				return "0";
			Users.User receiver = Users.find(params.get("receiverEmail"));
			if (receiver == null || receiver == user || find(blocks, receiver, user) != null)
				return "2";
			if (openGames(user) >= GAME_LIMIT)
				return "4";
			synchronized (FriendScripts.class) {
				invitations.add(new Invitation(++invitationsSent, user, receiver, Games.now()));
			}
			return "1";
		});

		// email, password, p1 salt, p2 the scrambled achievement name: "1" when saved among the
		// user's earned achievements (which GetMyAchievementsInternal.php hands out)
		StubServer.script("SaveAchievement.php", params -> {
			Users.User user = signedIn(params);
			if (user == null)
				return "0";
			String name = Games.unscramble(params.get("p2"), params.get("p1"));
			if (!user.achievements.contains(name))
				user.achievements.add(name);
			return "1";
		});
	}

	/**
	 * UpdateUser.php's openForRandomGame=1: pairs the user with the longest-waiting other player
	 * whom neither has blocked, in a new running game (the waiting player is side 1); with nobody
	 * to pair, the user waits. A user already waiting is not added twice.
	 */
	public static synchronized void openForRandomGame(Users.User user) {
		for (RandomRequest request : randomRequests) {
			if (request.user == user)
				return;
			if (find(blocks, user, request.user) == null && find(blocks, request.user, user) == null) {
				randomRequests.remove(request);
				Games.add(request.user, user, Games.RUNNING);
				return;
			}
		}
		randomRequests.add(new RandomRequest(user, Games.now()));
	}

	/** Adds friend to user's friends: "10001" when already there, else "1". */
	public static String addFriend(Users.User user, Users.User friend) {
		synchronized (friends) {
			if (find(friends, user, friend) != null)
				return "10001";
			friends.add(new Link(user, friend));
			return "1";
		}
	}

	/** The friends of user, in the order added. */
	public static List<Users.User> friendsOf(Users.User user) {
		List<Users.User> list = new ArrayList<Users.User>();
		for (Link link : friends)
			if (link.owner == user)
				list.add(link.other);
		return list;
	}

	/** The player line the client's RankingEntryParser reads: id|nickname|e-mail|country|rank. */
	public static String line(Users.User user, int rank) {
		return user.id + "|" + user.nick + "|" + user.email + "|" + user.country + "|" + rank;
	}

	private static String lines(List<Users.User> users) {
		StringBuilder reply = new StringBuilder();
		for (Users.User user : users) {
			if (reply.length() > 0)
				reply.append('\n');
			reply.append(line(user, 0));
		}
		return reply.toString();
	}

	/** The user when the e-mail and password match an account, else null. */
	private static Users.User signedIn(StubServer.Params params) {
		Users.User user = Users.find(params.get("email"));
		return user != null && user.checkPassword(params.get("password")) ? user : null;
	}

	private static Link find(List<Link> links, Users.User owner, Users.User other) {
		for (Link link : links)
			if (link.owner == owner && link.other == other)
				return link;
		return null;
	}

	/**
	 * The other players of user's games (not invitations), newest game first, each once; with
	 * since, only games changed at or after that UTC time.
	 */
	private static List<Users.User> opponentsOf(Users.User user, String since) {
		List<Users.User> list = new ArrayList<Users.User>();
		int last = 0;
		while (Games.find(last + 1) != null)
			last++;
		for (int id = last; id >= 1; id--) {
			Games.Game game = Games.find(id);
			int side = user == null ? 0 : game.sideOf(user.email);
			if (side == 0 || game.state == 99 || (since != null && game.lastChange.compareTo(since) < 0))
				continue;
			Users.User opponent = side == 1 ? game.player2 : game.player1;
			if (!list.contains(opponent))
				list.add(opponent);
		}
		return list;
	}

	/** The user's running games and open invitations, sent or received. */
	private static int openGames(Users.User user) {
		int count = 0;
		for (int id = 1; Games.find(id) != null; id++)
			if (Games.find(id).state != 2 && Games.find(id).sideOf(user.email) != 0)
				count++;
		for (Invitation invitation : invitations)
			if (invitation.sender == user || invitation.receiver == user)
				count++;
		return count;
	}
}
