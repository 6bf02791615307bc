/*
 * Stands in for the game server's account settings scripts: the secondary e-mail, the nickname,
 * converting a guest account into a registered one, and the account picture upload (the upload
 * host's SetAccountPicture.php).
 */
package stubserver;

/**
 * The settings scripts. They change the user in the core store (Users): the secondary e-mail and
 * the time of the last nickname change are user settings under the names config.txt gives them
 * (secondary_email, latest_nick_change_utc), and an uploaded picture is the user's picture, which
 * /wbg/img/&lt;e-mail&gt; then hands out.
 */
public final class SettingsScripts {

	private SettingsScripts() {
	}

	public static void register() {
		// email, password, secondaryEmail: "1" when saved, "2" when another account has that
		// e-mail, "0" for a wrong e-mail or password
		StubServer.script("SetSecondaryEmail.php", params -> {
			Users.User user = signedIn(params);
			if (user == null)
				return "0";
			String secondary = params.get("secondaryEmail");
			for (Users.User other : Users.all())
				if (other != user && (other.email.equalsIgnoreCase(secondary)
						|| secondary.equalsIgnoreCase(other.settings.get("secondary_email"))))
					return "2";
			user.settings.put("secondary_email", secondary);
			return "1";
		});

		// email, password, nickname: "1" when changed, "2" when another account has that nickname,
		// "0" for a wrong e-mail or password
		StubServer.script("UpdateNick.php", params -> {
			synchronized (Users.class) {
				Users.User user = signedIn(params);
				if (user == null)
					return "0";
				Users.User holder = Users.findByNick(params.get("nickname"));
				if (holder != null && holder != user)
					return "2";
				user.nick = params.get("nickname");
				user.settings.put("latest_nick_change_utc", Games.now());
				return "1";
			}
		});

		// email, password (the guest's), newEmail, newPassword (MD5), newNickname (only when
		// changed): "0" when the guest is now a registered user, "1" for a taken e-mail, "2" for a
		// taken nickname, "3" for a blocked account, "-1" for a wrong guest e-mail or password
		StubServer.script("ConvertGuestUser.php", params -> {
			synchronized (Users.class) {
				Users.User user = signedIn(params);
				if (user == null)
					return "-1";
				if (user.blocked)
					return "3";
				Users.User holder = Users.find(params.get("newEmail"));
				if (holder != null && holder != user)
					return "1";
				String nick = params.get("newNickname");
				holder = nick == null ? null : Users.findByNick(nick);
				if (holder != null && holder != user)
					return "2";
				user.email = params.get("newEmail").toLowerCase();
				user.password = params.get("newPassword").toLowerCase();
				if (nick != null)
					user.nick = nick;
				user.guest = false;
				return "0";
			}
		});

		// multipart: imageFile (the picture), email, password: "1" when stored as the user's
		// picture, "0" for a wrong e-mail or password
		StubServer.script("SetAccountPicture.php", params -> {
			Users.User user = signedIn(params);
			byte[] picture = params.files.get("imageFile");
			if (user == null || picture == null)
				return "0";
			user.picture = picture;
			return "1";
		});
	}

	/** The user whose e-mail and password (MD5) the request carries, or null. */
	private static Users.User signedIn(StubServer.Params params) {
		Users.User user = Users.find(params.get("email"));
		return user != null && user.checkPassword(params.get("password")) ? user : null;
	}
}
