/*
 * Exercises the friends screen in each mode chosen by the FROM_ACTIVITY extra: "newgame_friend"
 * invites a friend, "settings" deletes friends and imports opponents, and "pair_stats_friends"
 * opens pair statistics. Each test signs in a fresh user through the PlayerScreens helpers and
 * seeds friendships and games in the stub server's stores. It then waits on the list, answers
 * dialogs and checks what the server recorded or which activity was started next.
 */
package com.ralnovio.battleshipsworld.activity;

import static com.ralnovio.battleshipsworld.activity.PlayerScreens.dialogWith;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.newUser;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.press;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.pressOk;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.signIn;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.text;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnovio.battleshipsworld.R;

import java.nio.file.Files;
import java.nio.file.Paths;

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
public class FriendsActivityTest {

	@BeforeClass
	public static void startServer() {
		// All tests share one stub server, started once before the first test runs.
		StubServer.start();
	}

	private static FriendsActivity open(String from) {
		Intent intent = new Intent("com.ralnovio.battleshipsworld.activity.FRIENDS");
		intent.putExtra("FROM_ACTIVITY", from);
		// setup runs the activity through create, start and resume, so the list fetch has already
		// begun when the test gets the activity.
		return Robolectric.buildActivity(FriendsActivity.class, intent).setup().get();
	}

	@Test
	public void friendsAreListedWithAvatarsAndInvited() throws Exception {
		Users.User me = signIn("Lisa");
		Users.User ole = newUser("Ole", "DK");
		// The friend gets real PNG bytes from the app's own resources, so the avatar download
		// yields an image the screen can decode.
		ole.picture = Files.readAllBytes(Paths.get("src/main/res/drawable/world.png"));
		FriendScripts.addFriend(me, ole);
		FriendsActivity activity = open("newgame_friend");
		final LinearLayout list = (LinearLayout) activity.findViewById(R.id.friendsList);
		waitFor(() -> list.getChildCount() == 1);
		assertEquals(ole.nick, text(list, 0, R.id.nickname));
		assertEquals("DK", text(list, 0, R.id.title));
		final ImageView avatar = (ImageView) list.getChildAt(0).findViewById(R.id.image);
		// The avatar loads after the row appears, so the test waits until the shown bitmap is 48
		// pixels wide.
		waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 48);

		list.getChildAt(0).performClick();
		// The invite prompt must name the friend, formatted from the app's own string.
		dialogWith(String.format(activity.getString(R.string.invite_player_to_a_game_of_battleship), ole.nick));
		pressOk();
		waitFor(activity::isFinishing);
		assertEquals(activity.getString(R.string.game_invitation_was_sent), ShadowToast.getTextOfLatestToast());
		// New invitations are appended to the server's list, so the last entry is the one just
		// sent.
		FriendScripts.Invitation sent = FriendScripts.invitations.get(FriendScripts.invitations.size() - 1);
		assertEquals(me, sent.sender);
		assertEquals(ole, sent.receiver);
	}

	@Test
	public void inviteAtTheGameLimitIsRefused() throws Exception {
		Users.User me = signIn("Moa");
		Users.User friend = newUser("Per", "SE");
		FriendScripts.addFriend(me, friend);
		// Gives the player exactly GAME_LIMIT running games, each against a new opponent, so the
		// server refuses one more.
		for (int i = 0; i < FriendScripts.GAME_LIMIT; i++)
			Games.add(me, newUser("Opp", "SE"), Games.RUNNING);
		FriendsActivity activity = open("newgame_friend");
		final LinearLayout list = (LinearLayout) activity.findViewById(R.id.friendsList);
		waitFor(() -> list.getChildCount() == 1);
		list.getChildAt(0).performClick();
		// Confirms the invite prompt; the refusal then comes back as a dialog, and the screen
		// stays open.
		pressOk();
		dialogWith(activity.getString(R.string.you_cannot_start_anymore_games));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void friendIsRemovedAndOpponentsImported() throws Exception {
		Users.User me = signIn("Nils");
		Users.User old = newUser("Ada", "FR");
		Users.User opponent = newUser("Bea", "NO");
		FriendScripts.addFriend(me, old);
		// The opponent is the first player of a running game with the signed-in user, which is how
		// the import is expected to find him.
		Games.add(opponent, me, Games.RUNNING);
		FriendsActivity activity = open("settings");
		final LinearLayout list = (LinearLayout) activity.findViewById(R.id.friendsList);
		waitFor(() -> list.getChildCount() == 1);

		list.getChildAt(0).performClick();
		dialogWith(String.format(activity.getString(R.string.would_you_like_to_delete_player), old.nick));
		pressOk();
		waitFor(() -> list.getChildCount() == 0);
		assertTrue(FriendScripts.friendsOf(me).isEmpty());

		activity.findViewById(R.id.findButton).performClick();
		// Confirms the find dialog to import opponents; the result dialog reports a count of 1,
		// and the imported player fills the emptied list.
		pressOk();
		dialogWith(String.format(activity.getString(R.string.num_of_friends_was_imported), 1));
		assertEquals(opponent.nick, text(list, 0, R.id.nickname));
		assertEquals(opponent, FriendScripts.friendsOf(me).get(0));

		activity.findViewById(R.id.findButton).performClick();
		// The neutral button leads to the find-player screen instead, and the FROM_ACTIVITY value
		// is passed on to it.
		press(DialogInterface.BUTTON_NEUTRAL);
		Intent find = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.ralnovio.battleshipsworld.activity.FIND_PLAYER", find.getAction());
		assertEquals("settings", find.getStringExtra("FROM_ACTIVITY"));
	}

	@Test
	public void friendOpensPairStatistics() throws Exception {
		Users.User me = signIn("Olle");
		Users.User friend = newUser("Pia", "SE");
		FriendScripts.addFriend(me, friend);
		FriendsActivity activity = open("pair_stats_friends");
		final LinearLayout list = (LinearLayout) activity.findViewById(R.id.friendsList);
		waitFor(() -> list.getChildCount() == 1);
		list.getChildAt(0).performClick();
		// In pair statistics mode a tap starts the statistics screen with the email and nickname
		// of both the user and the friend.
		Intent stats = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.ralnovio.battleshipsworld.activity.PAIR_STATISTICS", stats.getAction());
		assertEquals(me.email, stats.getStringExtra("USER_EMAIL"));
		assertEquals(me.nick, stats.getStringExtra("USER_NICKNAME"));
		assertEquals(friend.email, stats.getStringExtra("opponentEmail"));
		assertEquals(friend.nick, stats.getStringExtra("opponentName"));
	}
}
