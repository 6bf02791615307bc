/*
 * Drives the find-player screen against StubServer in the three modes chosen by the FROM_ACTIVITY
 * extra: newgame_findplayer sends an invitation, settings adds a friend, and BlockedUser blocks.
 * Each test signs in a new player and creates others. The search helper opens the screen, types a
 * nick and waits for the result rows; the test then taps a row and checks the toast or dialog,
 * plus the records kept by FriendScripts and Games. The activity and list fields are replaced on
 * every search call.
 */
package com.ralnovio.battleshipsworld.activity;

import static com.ralnovio.battleshipsworld.activity.PlayerScreens.dialogWith;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.newUser;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.pressOk;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.signIn;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.text;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralnovio.battleshipsworld.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.FriendScripts;
import stubserver.Games;
import stubserver.StubServer;
import stubserver.Users;

@RunWith(RobolectricTestRunner.class)
public class FindPlayerActivityTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	/**
	 * Both fields are set by each search call and read by block and the test bodies, so they
	 * always refer to the most recently opened screen.
	 */
	private FindPlayerActivity activity;
	private LinearLayout list;

	/** Opens the screen from the given place and searches the text; waits for rows rows. */
	private void search(String from, String text, final int rows) throws Exception {
		Intent intent = new Intent("com.ralnovio.battleshipsworld.activity.FIND_PLAYER");
		intent.putExtra("FROM_ACTIVITY", from);
		activity = Robolectric.buildActivity(FindPlayerActivity.class, intent).setup().get();
		list = (LinearLayout) activity.findViewById(R.id.playerList);
		((EditText) activity.findViewById(R.id.searchPlayer)).setText(text);
		activity.findViewById(R.id.search).performClick();
		// rows is the expected result count; passing 0 waits for an empty list before the
		// not-registered dialog is checked.
		waitFor(() -> list.getChildCount() == rows);
	}

	@Test
	public void foundPlayerIsInvitedButNotYourself() throws Exception {
		Users.User me = signIn("Quinn");
		Users.User other = newUser("Rut", "IS");
		search("newgame_findplayer", other.nick, 1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.playerHeader).getVisibility());
		assertEquals(other.nick, text(list, 0, R.id.nickname));
		assertEquals("IS", text(list, 0, R.id.title));
		list.getChildAt(0).performClick();
		pressOk();
		// Confirming the invitation finishes the screen, so isFinishing marks the request as done.
		// The newest entry in FriendScripts.invitations must pair this sender and receiver.
		waitFor(activity::isFinishing);
		assertEquals(activity.getString(R.string.game_invitation_was_sent), ShadowToast.getTextOfLatestToast());
		FriendScripts.Invitation sent = FriendScripts.invitations.get(FriendScripts.invitations.size() - 1);
		assertEquals(me, sent.sender);
		assertEquals(other, sent.receiver);

		// Searching one's own nick still lists a row, but tapping it raises the refusal dialog
		// directly, with no OK step.
		search("newgame_findplayer", me.nick, 1);
		list.getChildAt(0).performClick();
		dialogWith(activity.getString(R.string.you_cannot_start_a_game_with_yourself));
	}

	@Test
	public void searchWithoutResultSaysNotRegistered() throws Exception {
		signIn("Sten");
		search("settings", "NoSuchNick", 0);
		dialogWith(activity.getString(R.string._is_not_register, "NoSuchNick"));
	}

	@Test
	public void foundPlayerIsAddedAsFriendOnce() throws Exception {
		Users.User me = signIn("Tova");
		Users.User other = newUser("Ulf", "FI");
		search("settings", other.nick, 1);
		list.getChildAt(0).performClick();
		pressOk();
		waitFor(activity::isFinishing);
		assertEquals(activity.getString(R.string.added_user_to_your_list), ShadowToast.getTextOfLatestToast());
		assertEquals(other, FriendScripts.friendsOf(me).get(0));

		// A second add of the same user reports that the user is already in the list and leaves
		// the friend count at 1.
		search("settings", other.nick, 1);
		list.getChildAt(0).performClick();
		pressOk();
		dialogWith(activity.getString(R.string.user_already_in_list));
		assertEquals(1, FriendScripts.friendsOf(me).size());

		search("settings", me.nick, 1);
		list.getChildAt(0).performClick();
		dialogWith(activity.getString(R.string.you_cannot_add_yourself_as_a_friend));
	}

	@Test
	public void foundPlayerIsBlockedUnlessAGameRunsOrHeIsGone() throws Exception {
		Users.User me = signIn("Vera");
		Users.User other = newUser("Wim", "NL");
		// In BlockedUser mode a block needs two confirmations, which the block helper presses.
		search("BlockedUser", other.nick, 1);
		block(0);
		dialogWith(String.format(activity.getString(R.string.player_has_been_added_to_your_blocklist), other.nick));
		assertEquals(other, FriendScripts.blocks.get(FriendScripts.blocks.size() - 1).other);

		Users.User playing = newUser("Xia", "CN");
		// A running game between the two players makes the block refuse with the active-games
		// dialog.
		Games.add(me, playing, Games.RUNNING);
		search("BlockedUser", playing.nick, 1);
		block(0);
		dialogWith(activity.getString(R.string.you_cannot_block_active_games));

		Users.User leaving = newUser("Yan", "CN");
		search("BlockedUser", leaving.nick, 1);
		// Prefixing the email after the row is listed makes the block end in the not-registered
		// dialog checked below.
		leaving.email = "gone" + leaving.email;
		block(0);
		dialogWith(String.format(activity.getString(R.string.player_is_not_register), leaving.nick));
		// FriendScripts.blocks holds links from every test, so only those owned by me are counted;
		// 1 shows that Wim's block was recorded and the refused and failed attempts added none.
		int mine = 0;
		for (FriendScripts.Link link : FriendScripts.blocks)
			mine += link.owner == me ? 1 : 0;
		assertEquals(1, mine);

		search("BlockedUser", me.nick, 1);
		list.getChildAt(0).performClick();
		dialogWith(activity.getString(R.string.you_cannot_block_yourself));
	}

	/** Taps the row and accepts both block dialogs. */
	private void block(int row) {
		list.getChildAt(row).performClick();
		pressOk();
		pressOk();
	}
}
