/*
 * Stands in for the game's front end and the game server's account scripts: the server address,
 * the game configuration, the logins, registration (also as a guest), the user's device data,
 * the password reset, the user's achievements and the account pictures (/wbg/img/<e-mail>).
 */
package stubserver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import com.ralnovio.battleshipsworld.server.Scrambler;

/**
 * The scripts the app calls on start-up, login and for the account. The configuration comes from
 * config.txt, with the asking user's own settings and blocked flag in place of the file's values.
 * A password reset "mails" its code and then the new password by printing them (System.out).
 */
public final class AccountScripts {

	/** config.txt as key/value pairs in file order (a key may repeat). */
	private static List<String[]> configuration;

	/** The open password reset requests: the code sent, by e-mail. */
	private static final Map<String, String> resetCodes = new ConcurrentHashMap<String, String>();

	private static final Random random = new Random();

	private AccountScripts() {
	}

	public static void register() {
		configuration = readConfiguration();

		StubServer.script("AndroidFrontEndServerIP.php", params -> StubServer.GAME_HOST);

		StubServer.script("GameConfiguration.php", params -> {
			Users.User user = Users.find(params.get("email"));
			StringBuilder reply = new StringBuilder();
			for (String[] pair : configuration) {
				String value = pair[1];
				if (user != null && pair[0].equals("blocked"))
					value = user.blocked ? "1" : "0";
				else if (user != null && user.settings.containsKey(pair[0]))
					value = user.settings.get(pair[0]);
				if (reply.length() > 0)
					reply.append(';');
				reply.append(pair[0]).append('|').append(value);
			}
			return reply.toString();
		});

		// "email|nick" on success, "0" for a wrong e-mail or password, "2" for a blocked account
		StubServer.script("LoginWithEmailCheckBlock.php", params -> login(Users.find(params.get("email")), params));

		// the same by nickname
		StubServer.script("LoginWithNicknameCheckBlock.php", params -> login(Users.findByNick(params.get("nickname")), params));

		// "0" when the user is stored, "1" for a taken e-mail, "2" for a taken nickname
		StubServer.script("RegUser.php", params -> {
			synchronized (Users.class) {
				if (Users.find(params.get("email")) != null)
					return "1";
				if (Users.findByNick(params.get("nickname")) != null)
					return "2";
				update(Users.add(params.get("email"), params.get("nickname"), params.get("password"), "", false), params);
				return "0";
			}
		});

		// a new guest account, "guest<id>@guest|Guest<id>"
		StubServer.script("RegGuestUser.php", params -> {
			synchronized (Users.class) {
				int id = Users.all().size() + 1;
				Users.User user = Users.add("guest" + id + "@guest", "Guest" + id, params.get("password"), "", true);
				update(user, params);
				return user.email + "|" + user.nick;
			}
		});

		// stores the fields sent (device data, token, new password, profile; openForRandomGame=1 asks
		// for a random opponent): "1", or "0" for a wrong e-mail or password
		StubServer.script("UpdateUser.php", params -> {
			Users.User user = Users.find(params.get("email"));
			if (user == null || !user.checkPassword(params.get("password")))
				return "0";
			update(user, params);
			if ("1".equals(params.get("openForRandomGame")))
				FriendScripts.openForRandomGame(user);
			return "1";
		});

		// makes a reset code and mails it: "1", or "0" for an unknown e-mail
		StubServer.script("RequestPasswordReset.php", params -> {
			Users.User user = Users.find(params.get("email"));
			if (user == null)
				return "0";
			String code = String.format("%06d", random.nextInt(1000000));
			resetCodes.put(user.email, code);
			System.out.println("stand-in mail to " + user.email + ": your password reset code is " + code);
			return "1";
		});

		// the code of the open request sets a new password and mails it: "1"; "3" when no request
		// has this code
		StubServer.script("PasswordReset.php", params -> {
			Users.User user = Users.find(params.get("email"));
			String code = user == null ? null : resetCodes.get(user.email);
			if (code == null || !code.equals(params.get("code")))
				return "3";
			resetCodes.remove(user.email);
			String password = String.format("%08x", random.nextInt());
			user.password = Scrambler.md5(password);
			System.out.println("stand-in mail to " + user.email + ": your new password is " + password);
			return "1";
		});

		// the user's achievement names separated by '|', "" when there are none
		StubServer.script("GetMyAchievementsInternal.php", params -> {
			Users.User user = Users.find(params.get("email"));
			return user == null ? "" : String.join("|", user.achievements);
		});

		// /wbg/img/<e-mail>: the user's picture; 404 when there is none
		StubServer.bytes("img/", params -> {
			Users.User user = Users.find(params.name);
			return user == null ? null : user.picture;
		});
	}

	/** The code of the user's open password reset request, or null. */
	public static String resetCode(String email) {
		return resetCodes.get(email.toLowerCase());
	}

	/** A login's reply: "email|nick", "0" for an unknown user or a wrong password, "2" when blocked. */
	private static String login(Users.User user, StubServer.Params params) {
		if (user == null || !user.checkPassword(params.get("password")))
			return "0";
		if (user.blocked)
			return "2";
		return user.email + "|" + user.nick;
	}

	/**
	 * Stores the fields of a request for the user: the country code as the user's country, a new
	 * password (MD5), and the device and profile fields the app sends among the user's settings,
	 * birthYear and postalCode under the names config.txt gives them (year, postal).
	 */
	private static void update(Users.User user, StubServer.Params params) {
		for (Map.Entry<String, String> field : params.entrySet()) {
			String key = field.getKey();
			if (key.equals("countryCode"))
				user.country = field.getValue().toUpperCase();
			else if (key.equals("newPassword"))
				user.password = field.getValue().toLowerCase();
			else if (key.equals("birthYear"))
				user.settings.put("year", field.getValue());
			else if (key.equals("postalCode"))
				user.settings.put("postal", field.getValue());
			else if (key.matches("appVersion|deviceName|deviceToken|deviceType|osVersion|city|gender"))
				user.settings.put(key, field.getValue());
		}
	}

	private static List<String[]> readConfiguration() {
		List<String[]> pairs = new ArrayList<String[]>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream(StubServer.DATA_DIR + "config.txt"), "UTF-8"));
			try {
				for (String line; (line = in.readLine()) != null; ) {
					if (line.trim().isEmpty() || line.startsWith("#"))
						continue;
					int bar = line.indexOf('|');
					pairs.add(new String[]{line.substring(0, bar), line.substring(bar + 1)});
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + StubServer.DATA_DIR + "config.txt", e);
		}
		return pairs;
	}
}
