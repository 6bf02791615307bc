/*
 * Stands in for the game server's store script: UpdatePurchases.php, which keeps the purchase
 * flags a user's app reports (after a purchase, or from the store's restore button).
 */
package stubserver;

import com.ralnovio.battleshipsworld.server.Scrambler;

/**
 * The purchase flags go among the user's settings, under the names GameConfiguration.php answers
 * them by. The app sends them scrambled (p5) with the salt beside them (p4, two digits), as
 * "removeDelay_pairStats_hundredGames_premium" with 0 or 1 each.
 */
public final class StoreScripts {

	/** The settings the four flags are stored under, in the order the app sends them. */
	private static final String[] FLAGS = {"android_removedelay", "android_pairstats", "android_hundredgames", "android_premium"};

	private StoreScripts() {
	}

	public static void register() {
		// "1" when stored, "0" for a wrong e-mail or password or flags that are not four 0/1 values
		StubServer.script("UpdatePurchases.php", params -> {
			Users.User user = Users.find(params.get("email"));
			if (user == null || !user.checkPassword(params.get("password")))
				return "0";
			String salt = params.get("p4");
			String flags = new Scrambler().unscramble(params.get("p5"), salt.charAt(0) - '0', salt.charAt(1) - '0');
			if (!flags.matches("[01]_[01]_[01]_[01]"))
				return "0";
			for (int i = 0; i < FLAGS.length; i++)
				user.settings.put(FLAGS[i], flags.split("_")[i]);
			return "1";
		});
	}
}
