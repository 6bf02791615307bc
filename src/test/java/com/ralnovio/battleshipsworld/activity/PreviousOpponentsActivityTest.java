/*
 * Signs in a fresh user with previous_opponent_days set to 30 and records two running games, one
 * with this user as player 1 and one as player 2. It then opens the previous-opponents screen with
 * the extra the new-game screen sends. It checks the header built from the day count, waits for
 * both opponents to be listed, and invites one of them through the game dialog. The invitation is
 * then read back from FriendScripts.
 */
package com.ralnovio.battleshipsworld.activity;

import static com.ralnovio.battleshipsworld.activity.PlayerScreens.newUser;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.pressOk;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.signIn;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.text;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.FriendScripts;
import stubserver.Games;
import stubserver.StubServer;
import stubserver.Users;

@RunWith(RobolectricTestRunner.class)
public class PreviousOpponentsActivityTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Test
	public void opponentsAreListedByNameAndInvited() throws Exception {
		Users.User me = signIn("Cleo");
		// The day count is the format argument of the header string, which is checked below with
		// 30.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("previous_opponent_days", 30).commit();
		Users.User zed = newUser("zed", "SE");
		Users.User bo = newUser("Bo", "DK");
		// The user appears on different sides of the two games, so both player positions must
		// count as opponents.
		Games.add(me, zed, Games.RUNNING);
		Games.add(bo, me, Games.RUNNING);
		Intent intent = new Intent("com.ralnovio.battleshipsworld.activity.PREVIOUS_OPPONENTS");
		intent.putExtra("FROM_ACTIVITY", "newgame_friend");
		PreviousOpponentsActivity activity = Robolectric.buildActivity(PreviousOpponentsActivity.class, intent)
				.setup().get();
		assertEquals(activity.getString(R.string.your_previous_opponents_the_last_days, 30),
				((TextView) activity.findViewById(R.id.opponentsInfo)).getText().toString());
		final LinearLayout list = (LinearLayout) activity.findViewById(R.id.friendsList);
		// The list fills asynchronously, so it is polled until it has two rows.
		waitFor(() -> list.getChildCount() == 2);
		// The user added second comes first. That order matches sorting by nickname with or
		// without case, since "B" sorts before "z" either way.
		assertEquals(bo.nick, text(list, 0, R.id.nickname));
		assertEquals(zed.nick, text(list, 1, R.id.nickname));

		// Tapping the second row opens a dialog whose list's first item is chosen before OK. The
		// invitation then has that row's user as receiver.
		list.getChildAt(1).performClick();
		AlertDialog dialog = PlayerScreens.topDialog();
		ListView games = (ListView) dialog.findViewById(R.id.list);
		// performItemClick on the ListView shadow fires the list's item-click listener for
		// position 0, and idling lets the dialog react before OK is pressed.
		shadowOf(games).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		pressOk();
		waitFor(activity::isFinishing);
		assertEquals(activity.getString(R.string.game_invitation_was_sent), ShadowToast.getTextOfLatestToast());
		FriendScripts.Invitation sent = FriendScripts.invitations.get(FriendScripts.invitations.size() - 1);
		assertEquals(me, sent.sender);
		assertEquals(zed, sent.receiver);
	}
}
