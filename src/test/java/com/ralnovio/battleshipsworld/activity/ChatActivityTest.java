/*
 * Exercises the chat screen against StubServer. Each test fills the signed-in player's preferences
 * and opens the screen through openChat, with sender id 1 and receiver id 2. The tests then check
 * the shown history, polling, sending, clearing, input validation and the opponent-chat-off case.
 * The ServerApi singleton and the JVM default time zone are shared between tests. For that reason
 * signIn points the singleton at the game host, and restore puts back the saved zone and turns
 * Bob's chat back on.
 */
package com.ralnovio.battleshipsworld.activity;

import static com.ralnovio.battleshipsworld.activity.PlayerScreens.text;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.CounterRegistry;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.database.ChatMessageStore;
import com.ralnovio.battleshipsworld.message.MessageCodec;
import com.ralnovio.battleshipsworld.server.ServerApi;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Anna chats with Bob (user ids 1 and 2 of the stand-in server). Bob's side is played through the
 * app's own ServerApi, as his device would.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	/**
	 * The default zone is saved by signIn and put back by restore, because the first test changes
	 * the JVM-wide default.
	 */
	private TimeZone timeZone;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void signIn() {
		timeZone = TimeZone.getDefault();
		// commit, not apply, writes the preferences synchronously, so they are in place before any
		// activity is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("email", "anna@example.com").putString("password", "secret1")
				.putString("nickname", "Anna").putString("android_server_ip", StubServer.GAME_HOST).commit();
		ServerApi.getInstance().setServerIp(StubServer.GAME_HOST);
	}

	@After
	public void restore() throws Exception {
		TimeZone.setDefault(timeZone);
		// Re-enabling Bob's chat undoes opponentWithChatOffDisablesTheInput, so the other tests
		// see an enabled opponent whatever the run order.
		ServerApi.getInstance().setChatEnabled("bob@example.com", "1");
	}

	/**
	 * setup takes the activity through its lifecycle up to resumed, so views and started work
	 * exist when the tests read them.
	 */
	private static ChatActivity openChat() {
		Intent intent = new Intent("com.ralnovio.battleshipsworld.activity.CHAT");
		intent.putExtra("gameID", 1);
		intent.putExtra("FROM_ACTIVITY", "com.ralnovio.battleshipsworld.activity.BATTLESHIPGAME");
		intent.putExtra("messageFromID", "1");
		intent.putExtra("messageToID", "2");
		intent.putExtra("messageToEmail", "bob@example.com");
		intent.putExtra("messageToNickname", "Bob");
		return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
	}

	@Test
	public void conversationIsShownPolledSentAndCleared() throws Exception {
		// Fixing the zone makes the timestamp check deterministic: the stored 10:00:00 is shown as
		// 11:00 under Stockholm's winter offset of UTC+1, so the stored time is read as UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
		// The first message sits only in the local store before the screen opens. The second is
		// sent through ServerApi as Bob, so row 0 comes from the store and row 1 only after a
		// server fetch.
		new ChatMessageStore(RuntimeEnvironment.getApplication()).insertMessage("bob@example.com",
				MessageCodec.parse("bob@example.com|Bob|anna@example.com|Anna|2024-01-15 10:00:00|Hello Anna"));
		ServerApi.getInstance().sendMessage("bob@example.com", "1", "anna@example.com", "Ready to play?");
		// Starting the unread count at 1 lets the test see it drop to 0 once the screen has
		// fetched Bob's message.
		CounterRegistry.getInstance().setMessageCount("bob@example.com", 1);

		ChatActivity chat = openChat();
		final LinearLayout list = (LinearLayout) chat.findViewById(R.id.chatList);
		assertEquals("Bob", ((TextView) chat.findViewById(R.id.chatNickname)).getText().toString());
		assertEquals("Hello Anna", text(list, 0, R.id.message));
		assertEquals("Bob, 2024-01-15 11:00", text(list, 0, R.id.timestamp));

		waitFor(() -> list.getChildCount() == 2);
		assertEquals("Ready to play?", text(list, 1, R.id.message));
		assertEquals(0, CounterRegistry.getInstance().getMessageCount("bob@example.com"));
		// A store size of 2 shows the fetched message was saved locally as well as shown.
		assertEquals(2, new ChatMessageStore(chat).findMessages("bob@example.com").size());

		final EditText input = (EditText) chat.findViewById(R.id.chatInputText);
		assertTrue(input.isEnabled());
		input.setText("Always");
		chat.findViewById(R.id.send).performClick();
		waitFor(() -> list.getChildCount() == 3);
		assertEquals("Always", text(list, 2, R.id.message));
		assertEquals(chat.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
		assertEquals("", input.getText().toString());
		// Reading the conversation back from the server confirms the text was really sent; the
		// leading bar is the field separator before the message text, as in the parsed line above.
		assertTrue(ServerApi.getInstance().getMessages("1", "anna@example.com", "2", "bob@example.com")
				.contains("|Always"));

		chat.findViewById(R.id.clearButton).performClick();
		// Clearing asks for confirmation; the main looper is idled after OK so posted work runs
		// before the empty list and store are checked.
		PlayerScreens.topDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getChildCount());
		assertTrue(new ChatMessageStore(chat).findMessages("bob@example.com").isEmpty());
	}

	@Test
	public void sendRefusesForbiddenCharactersAndMoreThan160() throws Exception {
		ChatActivity chat = openChat();
		final EditText input = (EditText) chat.findViewById(R.id.chatInputText);
		// The input is used only once enabled, since the chat-off test shows it can end up
		// disabled after the screen opens.
		waitFor(() -> input.isEnabled());
		LinearLayout list = (LinearLayout) chat.findViewById(R.id.chatList);
		int rows = list.getChildCount();

		// Each string holds one character the screen refuses with a dialog: the bar, the
		// backslash, the pound sign and the not sign. Each dialog is dismissed so that the next
		// one is the top dialog.
		for (String bad : new String[] {"a|b", "back\\slash", "£5", "¬"}) {
			input.setText(bad);
			chat.findViewById(R.id.send).performClick();
			AlertDialog alert = PlayerScreens.topDialog();
			assertEquals(chat.getString(R.string.your_chat_message_not_legal),
					((TextView) alert.findViewById(android.R.id.message)).getText().toString());
			alert.dismiss();
		}
		// 161 characters is one over the limit: a toast with the formatted limit 160 appears, no
		// row is added and the input keeps its text. The 160-character substring then passes and
		// adds one row.
		String long161 = new String(new char[161]).replace('\0', 'x');
		input.setText(long161);
		chat.findViewById(R.id.send).performClick();
		assertEquals(String.format(chat.getString(R.string.too_many_characters), 160), ShadowToast.getTextOfLatestToast());
		assertEquals(rows, list.getChildCount());
		assertEquals(long161, input.getText().toString());

		input.setText(long161.substring(1));
		chat.findViewById(R.id.send).performClick();
		waitFor(() -> list.getChildCount() == rows + 1);
	}

	@Test
	public void opponentWithChatOffDisablesTheInput() throws Exception {
		ServerApi.getInstance().setChatEnabled("bob@example.com", "0");
		ChatActivity chat = openChat();
		final String message = chat.getString(R.string.your_opponent_has_not_enable_chat);
		// The dialog is awaited through waitFor, and its message is read through the shadow; with
		// chat off, both the input and the send button end up disabled.
		waitFor(() -> PlayerScreens.topDialog() != null && message.equals(
				String.valueOf(shadowOf(PlayerScreens.topDialog()).getMessage())));
		assertFalse(chat.findViewById(R.id.chatInputText).isEnabled());
		assertFalse(chat.findViewById(R.id.send).isEnabled());
	}
}
