/*
 * Stands in for the game server's chat: the messages between players and each player's chat
 * setting (ChatEnabled.php, SetChatEnabled.php, SendMessage.php, GetMessages.php).
 */
package stubserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat scripts and the messages they keep. A message is delivered once: GetMessages.php hands
 * the receiver the messages not yet fetched and marks them fetched. A player's chat setting is the
 * user setting "chat_enabled" ("1" unless set, as config.txt has it).
 */
public final class ChatScripts {

	/** One chat message. */
	public static final class Message {
		public final Users.User from;
		public final Users.User to;
		/** UTC "yyyy-MM-dd HH:mm:ss". */
		public final String date;
		public final String text;
		/** Whether the receiver has fetched it. */
		public volatile boolean delivered;

		Message(Users.User from, Users.User to, String date, String text) {
			this.from = from;
			this.to = to;
			this.date = date;
			this.text = text;
		}
	}

	/** Every message sent, oldest first. */
	public static final List<Message> messages = new CopyOnWriteArrayList<Message>();

	private ChatScripts() {
	}

	public static void register() {
		// userID, email (the player asked about): "1" chat on, "0" off
		StubServer.script("ChatEnabled.php", params -> {
			Users.User user = Users.find(params.get("email"));
			if (user == null)
				return "-1";
			return "0".equals(user.settings.get("chat_enabled")) ? "0" : "1";
		});

		// email, enabled ("1"/"0"): the player's own chat setting
		StubServer.script("SetChatEnabled.php", params -> {
			Users.User user = Users.find(params.get("email"));
			if (user == null)
				return "-1";
			user.settings.put("chat_enabled", "0".equals(params.get("enabled")) ? "0" : "1");
			return "1";
		});

		// email (sender), messageToID, messageToEmail, message: "1" when stored
		StubServer.script("SendMessage.php", params -> {
			Users.User from = Users.find(params.get("email"));
			Users.User to = Users.find(params.get("messageToEmail"));
			String text = params.get("message");
			if (from == null || to == null || text == null || text.isEmpty())
				return "0";
			messages.add(new Message(from, to, Games.now(), text));
			return "1";
		});

		// messageFromID, messageFromEmail (the other player), messageToID, messageToEmail (the
		// asking player): the messages from the other player not yet fetched, one a line as
		// fromEmail|fromNick|toEmail|toNick|date|text; "" when there are none
		StubServer.script("GetMessages.php", params -> {
			StringBuilder reply = new StringBuilder();
			for (Message message : messages) {
				if (!message.delivered && message.from.email.equalsIgnoreCase(params.get("messageFromEmail"))
						&& message.to.email.equalsIgnoreCase(params.get("messageToEmail"))) {
					message.delivered = true;
					if (reply.length() > 0)
						reply.append('\n');
					reply.append(String.join("|", message.from.email, message.from.nick,
							message.to.email, message.to.nick, message.date, message.text));
				}
			}
			return reply.toString();
		});
	}
}
