/*
 * Drives the rows of the new-game screen by child index against StubServer, with a fresh user
 * signed in through PlayerScreens for each test. Row taps are read back as started intents. The
 * contact row goes through the system picker, answered by hand with a contact URI that AddressBook
 * resolves, and then through an address dialog and an invite dialog before the invitation reaches
 * FriendScripts. Random-opponent registration is checked by pairing it with a second user, and the
 * install invitation by its mail intent and the achievement recorded after the chooser returns.
 */
package com.ralnovio.battleshipsworld.activity;

import static com.ralnovio.battleshipsworld.activity.PlayerScreens.dialogWith;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.newUser;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.pressOk;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.signIn;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.LinearLayout;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.server.ServerApi;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.FriendScripts;
import stubserver.Games;
import stubserver.StubServer;
import stubserver.Users;

/**
 * The rows of the new-game screen, top down: friend, previous opponents, contact, random opponent,
 * a spacer, find player, a spacer, invite player.
 */
@RunWith(RobolectricTestRunner.class)
public class NewGameActivityTest {

	/** The device's address book: contact 1 "Emma" with three addresses, contact 2 with none. */
	public static class AddressBook extends ContentProvider {
		/**
		 * Set by the test before the provider is registered. query reads it on every e-mail lookup
		 * for contact 1, so it must be non-null before that contact is picked.
		 */
		static String[] emmasEmails;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Two kinds of query are told apart by path: e-mail rows under /data/emails, and
			// anything else, which is answered as a single contact row.
			if (uri.getPath().startsWith("/data/emails")) {
				MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
				// Only a selection ending in " 1" gets contact 1's addresses. Any other contact
				// gets an empty cursor, which is how contact 2 ends up with no addresses.
				if (selection.endsWith(" 1"))
					for (String email : emmasEmails)
						cursor.addRow(new Object[]{email});
				return cursor;
			}
			MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME});
			// The id comes from the URI's last segment, so a pick of contact 2 yields id 2 with
			// the name Nobody.
			cursor.addRow(new Object[]{uri.getLastPathSegment(), uri.getLastPathSegment().equals("1") ? "Emma" : "Nobody"});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	private static NewGameActivity open() {
		return Robolectric.buildActivity(NewGameActivity.class,
				new Intent("com.ralnovio.battleshipsworld.activity.NEW_GAME")).setup().get();
	}

	private static LinearLayout rows(Activity activity) {
		return (LinearLayout) activity.findViewById(R.id.newGameWithList);
	}

	@Test
	public void rowsOpenFriendsPreviousOpponentsAndFindPlayer() {
		signIn("Dina");
		NewGameActivity activity = open();
		// Child indices 0, 1 and 5 are the friend, previous-opponents and find-player rows in the
		// class comment's order. The three arrays are matched by position, and both list rows send
		// newgame_friend.
		int[] rows = {0, 1, 5};
		String[] actions = {"FRIENDS", "PREVIOUS_OPPONENTS", "FIND_PLAYER"};
		String[] from = {"newgame_friend", "newgame_friend", "newgame_findplayer"};
		for (int i = 0; i < rows.length; i++) {
			rows(activity).getChildAt(rows[i]).performClick();
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals("com.ralnovio.battleshipsworld.activity." + actions[i], started.getAction());
			assertEquals(from[i], started.getStringExtra("FROM_ACTIVITY"));
		}
	}

	@Test
	public void contactIsSearchedByEmailAndInvited() throws Exception {
		Users.User me = signIn("Elin");
		Users.User emma = newUser("Emma", "SE");
		// The invitation below must reach the new user after position 1 of the address dialog is
		// tapped, with an unregistered address given twice ahead of that user's address.
		AddressBook.emmasEmails = new String[]{"old@example.com", "old@example.com", emma.email};
		// Registering under the contacts authority routes the screen's contact and e-mail queries
		// to AddressBook. The permission grant lets the screen run them.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		NewGameActivity activity = open();

		pickContact(activity, "1");
		// Taps position 1 of the address list, then idles the looper so the screen handles the
		// choice and starts its search.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		final String invite = activity.getString(R.string.invite);
		// Polls for a showing dialog titled with the invite string, which follows the address
		// search. Its position 1 is then tapped before OK.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& invite.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		pressOk();
		// The screen finishes once the invitation is sent. The last recorded invitation must then
		// join this user and the contact's account.
		waitFor(activity::isFinishing);
		assertEquals(activity.getString(R.string.game_invitation_was_sent), ShadowToast.getTextOfLatestToast());
		FriendScripts.Invitation sent = FriendScripts.invitations.get(FriendScripts.invitations.size() - 1);
		assertEquals(me, sent.sender);
		assertEquals(emma, sent.receiver);

		// A fresh screen is needed because the first one has finished. Contact 2 has no addresses,
		// so the not-registered message shows with its display name.
		activity = open();
		pickContact(activity, "2");
		dialogWith(String.format(activity.getString(R.string.player_is_not_register), "Nobody"));
	}

	/** Taps the contact row and lets the system picker answer with the contact. */
	private static void pickContact(NewGameActivity activity, String id) {
		// Child 2 is the contact row. The picker result is delivered through receiveResult, and
		// idling runs the screen's handling of it.
		rows(activity).getChildAt(2).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void randomOpponentIsRegisteredAndPairedWithTheNext() throws Exception {
		// The pending random requests live in a static list shared across tests. Clearing it first
		// lets get(0) be this user's request.
		FriendScripts.randomRequests.clear();
		final Users.User me = signIn("Frida");
		NewGameActivity activity = open();
		rows(activity).getChildAt(3).performClick();
		pressOk();
		dialogWith(activity.getString(R.string.you_have_been_registerd_for_random));
		assertEquals(me, FriendScripts.randomRequests.get(0).user);
		pressOk();
		assertTrue(activity.isFinishing());

		// The second user registers through ServerApi directly, not through the screen. An empty
		// pending list afterwards means the two requests were paired.
		Users.User next = newUser("Gina", "SE");
		ServerApi.getInstance().setServerIp(StubServer.GAME_HOST);
		ServerApi.getInstance().setOpenForRandomGame(next.email, "secret");
		assertTrue(FriendScripts.randomRequests.isEmpty());
		Games.Game game = null;
		// Walks game ids from 1 until find returns null, so game ends as the highest contiguous
		// id, the one created by the pairing. It stays null, and the next line throws, if no game
		// exists.
		for (int id = 1; Games.find(id) != null; id++)
			game = Games.find(id);
		assertEquals(me, game.player1);
		assertEquals(next, game.player2);
		assertEquals(Games.RUNNING, game.state);
	}

	@Test
	public void inviteToInstallSendsTheMailAndEarnsTheAchievement() throws Exception {
		final Users.User me = signIn("Hugo");
		NewGameActivity activity = open();
		// Child 7 is the invite-player row. The started intent is a chooser that wraps the mail
		// intent in EXTRA_INTENT.
		rows(activity).getChildAt(7).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(activity.getString(R.string.join_bw_and_play), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(me.nick + " invites you"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.ralnovio.battleshipsworld"));

		// A cancelled chooser result still leads to the InviteFriend achievement, which is polled
		// on the server record.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		waitFor(() -> me.achievements.contains("InviteFriend"));
	}
}
