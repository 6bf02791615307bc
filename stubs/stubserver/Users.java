/*
 * Stands in for the game server's user accounts: the users every script of the stand-in server
 * (StubServer) reads and changes, loaded from stubs/stubserver/users.txt and kept in memory.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The user store. users.txt holds one user a line, email|nick|password|country with the password
 * in plain text; the store keeps its MD5 (lowercase hex), which is what the client sends. Users get
 * ids 1, 2, 3, ... in the order they are loaded or added. E-mails and nicknames are matched without
 * regard to case.
 */
public final class Users {

	/** One account. Scripts change its fields in place. */
	public static final class User {
		public final int id;
		public volatile String email;
		public volatile String nick;
		/** MD5 of the password, lowercase hex. */
		public volatile String password;
		/** ISO country code, upper case. */
		public volatile String country;
		public volatile boolean guest;
		/** A blocked account: the login answers "locked" and the configuration says blocked|1. */
		public volatile boolean blocked;
		/**
		 * The user's own settings. A key that config.txt names (year, postal, city, gender,
		 * chat_enabled, android_premium, ...) replaces that line's value in the user's
		 * GameConfiguration reply.
		 */
		public final Map<String, String> settings = new ConcurrentHashMap<String, String>();
		/** The account picture as uploaded (image bytes), or null. */
		public volatile byte[] picture;
		/** The names of the achievements the user has earned, in the order earned. */
		public final List<String> achievements = new CopyOnWriteArrayList<String>();

		User(int id, String email, String nick, String password, String country, boolean guest) {
			this.id = id;
			this.email = email.toLowerCase();
			this.nick = nick;
			this.password = password;
			this.country = country;
			this.guest = guest;
		}

		/** Whether the MD5 hex the client sent is this user's password. */
		public boolean checkPassword(String md5) {
			return md5 != null && md5.toLowerCase().equals(password);
		}
	}

	private static final List<User> users = new CopyOnWriteArrayList<User>();

	static {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream(StubServer.DATA_DIR + "users.txt"), "UTF-8"));
			try {
				for (String line; (line = in.readLine()) != null; ) {
					if (line.trim().isEmpty() || line.startsWith("#"))
						continue;
					String[] f = line.trim().split("\\|");
					add(f[0], f[1], md5(f[2]), f[3], false);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + StubServer.DATA_DIR + "users.txt", e);
		}
	}

	private Users() {
	}

	/** Adds a user with the next id; password is the MD5 hex. */
	public static synchronized User add(String email, String nick, String password, String country, boolean guest) {
		User user = new User(users.size() + 1, email, nick, password.toLowerCase(), country, guest);
		users.add(user);
		return user;
	}

	/** The user with this e-mail, or null. */
	public static User find(String email) {
		for (User user : users)
			if (user.email.equalsIgnoreCase(email))
				return user;
		return null;
	}

	/** The user with this nickname, or null. */
	public static User findByNick(String nick) {
		for (User user : users)
			if (user.nick.equalsIgnoreCase(nick))
				return user;
		return null;
	}

	/** The user with this id, or null. */
	public static User findById(int id) {
		return id >= 1 && id <= users.size() ? users.get(id - 1) : null;
	}

	/** Every user, in id order. */
	public static List<User> all() {
		return new ArrayList<User>(users);
	}

	/** Lowercase MD5 hex of the UTF-8 bytes, as the client's Scrambler.md5 makes it. */
	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
