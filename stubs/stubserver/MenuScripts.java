/*
 * Stands in for the game server's scripts behind the main menu's side screens: the app lists of
 * the more-games screen with their icons, the new-app indicator, and the help page.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The more-games and help scripts. The app lists come from apps.txt; the icons (/wbg/icons/) and
 * the help page (/help/) are files under the data folder of the same name. A user's new-app
 * indicator is the setting android_new_app, which GameConfiguration.php hands out.
 */
public final class MenuScripts {

	/** apps.txt as {list, reply row} pairs in file order. */
	private static List<String[]> apps;

	private MenuScripts() {
	}

	public static void register() {
		apps = readApps();

		StubServer.script("AndroidWBGApps.php", params -> appList("wbg"));

		StubServer.script("AndroidRecommendedApps.php", params -> appList("recommended"));

		// the user has seen the app lists: the configuration's android_new_app becomes 0
		StubServer.script("AndroidDisableNewGameIndicator.php", params -> {
			Users.User user = Users.find(params.get("email"));
			if (user == null)
				return "0";
			user.settings.put("android_new_app", "0");
			return "1";
		});

		// /wbg/icons/<file>: an app's icon; /help/<file>: the help page
		StubServer.bytes("icons/", params -> dataFile("icons", params.name));
		StubServer.bytes("help/", params -> dataFile("help", params.name));
	}

	/** The rows of one list, one a line. */
	private static String appList(String list) {
		StringBuilder reply = new StringBuilder();
		for (String[] app : apps) {
			if (!app[0].equals(list))
				continue;
			if (reply.length() > 0)
				reply.append('\n');
			reply.append(app[1]);
		}
		return reply.toString();
	}

	/** The bytes of a file in a folder of the data folder, or null (404) when there is none. */
	private static byte[] dataFile(String folder, String name) throws IOException {
		File file = new File(StubServer.DATA_DIR + folder, name);
		if (name.startsWith(".") || !file.isFile())
			return null;
		return Files.readAllBytes(file.toPath());
	}

	private static List<String[]> readApps() {
		List<String[]> rows = new ArrayList<String[]>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream(StubServer.DATA_DIR + "apps.txt"), "UTF-8"));
			try {
				for (String line; (line = in.readLine()) != null; ) {
					if (line.trim().isEmpty() || line.startsWith("#"))
						continue;
					int bar = line.indexOf('|');
					rows.add(new String[]{line.substring(0, bar), line.substring(bar + 1)});
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + StubServer.DATA_DIR + "apps.txt", e);
		}
		return rows;
	}
}
