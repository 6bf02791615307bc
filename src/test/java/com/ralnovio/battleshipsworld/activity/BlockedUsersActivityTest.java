/*
 * Drives the blocked-players screen against StubServer from end to end. A signed-in player blocks
 * a new user through ServerApi, and the screen is opened by its intent action. The test checks the
 * single listed row, removes it with a tap and an OK press, and then checks that the find button
 * starts the find-player screen tagged as coming from BlockedUser.
 */
package com.ralnovio.battleshipsworld.activity;

import static com.ralnovio.battleshipsworld.activity.PlayerScreens.newUser;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.pressOk;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.signIn;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.text;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.server.ServerApi;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;
import stubserver.Users;

@RunWith(RobolectricTestRunner.class)
public class BlockedUsersActivityTest {

	/**
	 * StubServer.start runs once for the class, before any test talks to the server through
	 * ServerApi.
	 */
	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Test
	public void blockedPlayersAreListedUnblockedAndFound() throws Exception {
		Users.User me = signIn("Zoe");
		Users.User blocked = newUser("Abe", "SE");
		// The address is set on the ServerApi singleton before blockUser, so the block request
		// goes to StubServer's game host.
		ServerApi.getInstance().setServerIp(StubServer.GAME_HOST);
		ServerApi.getInstance().blockUser(me.email, "secret", blocked.email);
		BlockedUsersActivity activity = Robolectric.buildActivity(BlockedUsersActivity.class,
				new Intent("com.ralnovio.battleshipsworld.activity.BLOCKED_USERS")).setup().get();
		final LinearLayout list = (LinearLayout) activity.findViewById(R.id.blockeduserList);
		final View header = activity.findViewById(R.id.blockHeader);
		// The row count goes through waitFor instead of being asserted at once after setup; one
		// row means exactly the user blocked above.
		waitFor(() -> list.getChildCount() == 1);
		assertEquals(blocked.nick, text(list, 0, R.id.nickname));
		assertEquals(View.VISIBLE, header.getVisibility());

		list.getChildAt(0).performClick();
		pressOk();
		waitFor(() -> list.getChildCount() == 0 && header.getVisibility() == View.INVISIBLE);
		// An empty result from getBlockedUsers shows the unblock reached the server as well as
		// removing the row.
		assertEquals("", ServerApi.getInstance().getBlockedUsers(me.email));

		activity.findViewById(R.id.findButton).performClick();
		// The FROM_ACTIVITY value BlockedUser is the same one FindPlayerActivityTest uses to put
		// the find screen into blocking mode.
		Intent find = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.ralnovio.battleshipsworld.activity.FIND_PLAYER", find.getAction());
		assertEquals("BlockedUser", find.getStringExtra("FROM_ACTIVITY"));
	}
}
