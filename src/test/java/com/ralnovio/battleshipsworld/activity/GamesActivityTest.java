/*
 * Checks the games list screen against the stub server. Each test opens GamesActivity through a
 * controller kept in a field, so tearDown can pause, stop and destroy it, and polls the views with
 * waitFor until the background fetch has filled them. A pause followed by resume is the tests' way
 * to make the screen refresh. Shared preferences switch premium, purchases, verification intervals
 * and cache times on and off between refreshes. The helpers find dialogs, open long-press menus,
 * answer invitations and look rows and invitations up by text or identity.
 */
package com.ralnovio.battleshipsworld.activity;

import static com.ralnovio.battleshipsworld.activity.PlayerScreens.dialogWith;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.newUser;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.pressOk;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.signIn;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.text;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.ralnovio.battleshipsworld.CounterRegistry;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.ads.PromoBannerView;
import com.ralnovio.battleshipsworld.server.ServerApi;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.FriendScripts;
import stubserver.Games;
import stubserver.GamesScripts;
import stubserver.RankingScripts;
import stubserver.StubServer;
import stubserver.Users;

/**
 * The games list against the stand-in server. Each test signs in a fresh player and gives him his
 * games, invitations and results in the server's stores; the opponents' moves go through the app's
 * own ServerApi, as their devices would send them.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesActivityTest {

	/**
	 * The app's default preferences, which the screen reads; tests write flags into them before
	 * opening or between refreshes.
	 */
	private SharedPreferences prefs;
	/**
	 * Set only by open, so it stays null in a test that never opens the screen, and tearDown
	 * checks for that.
	 */
	private ActivityController<GamesActivity> controller;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Points the shared ServerApi singleton at the stub, so both the screen and the calls the
		// tests make on behalf of opponents reach it.
		ServerApi.getInstance().setServerIp(StubServer.GAME_HOST);
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private GamesActivity open() {
		controller = Robolectric.buildActivity(GamesActivity.class,
				new Intent("com.ralnovio.battleshipsworld.activity.GAMES")).setup();
		return controller.get();
	}

	private static LinearLayout section(GamesActivity activity, int id) {
		return (LinearLayout) activity.findViewById(id);
	}

	@Test
	public void listPutsEachGameInItsSectionNewestFirstWithTitleLevelAndUnreadMark() throws Exception {
		Users.User me = signIn("Gina");
		Users.User ann = newUser("Ann", "SE");
		Users.User ben = newUser("Ben", "GB");
		Users.User cid = newUser("Cid", "US");
		Users.User dan = newUser("Dan", "SE");
		Users.User eve = newUser("Eve", "SE");
		// Premium and chat are switched on, so the list shows the unread-message mark.
		prefs.edit().putBoolean("premiumApp", true).putBoolean("chat", true).commit();
		// The two running games where it is the player's move differ only in lastChange. Ben's
		// game on January 2 must come before Ann's game on January 1.
		Games.Game older = Games.add(me, ann, Games.RUNNING);
		older.lastChange = "2024-01-01 10:00:00";
		Games.Game newer = Games.add(ben, me, Games.RUNNING);
		newer.turn = 2;
		newer.lastChange = "2024-01-02 10:00:00";
		// With the player first and turn 2, this game is expected under their turn; with Ben first
		// and turn 2, the newer game is the player's move.
		Games.add(me, cid, Games.RUNNING).turn = 2;
		// Status 2 is the value these tests use for a finished game.
		Games.add(me, ann, 2);
		// One invitation from Dan to the player and one from the player to Eve, each accepted by
		// the server with "1".
		assertEquals("1", ServerApi.getInstance().sendInvitation(dan.email, "secret", me.email));
		assertEquals("1", ServerApi.getInstance().sendInvitation(me.email, "secret", eve.email));
		// The random-request store is cleared first, so only this player's open request fills the
		// random section with one row.
		FriendScripts.randomRequests.clear();
		FriendScripts.openForRandomGame(me);
		// A recorded result against Ann gives the level that the title and progress checks below
		// expect.
		RankingScripts.record(me, ann, 650, false);
		// The message is sent as Ben through the app's own ServerApi, so the unread counter for
		// Ben's email becomes 1.
		ServerApi.getInstance().sendMessage(ben.email, String.valueOf(me.id), me.email, "Your move");

		final GamesActivity activity = open();
		final LinearLayout yourTurn = section(activity, R.id.gameYourTurn);
		waitFor(() -> yourTurn.getChildCount() == 2);
		assertEquals("Game with " + ben.nick, text(yourTurn, 0, R.id.game_with_player));
		assertEquals("Game with " + ann.nick, text(yourTurn, 1, R.id.game_with_player));
		assertEquals("Game with " + cid.nick, text(section(activity, R.id.gameTheirTurn), 0, R.id.game_with_player));
		assertEquals("Game with " + ann.nick, text(section(activity, R.id.gameFinished), 0, R.id.game_with_player));
		assertEquals("Invitation from " + dan.nick, text(section(activity, R.id.gameInvitation), 0, R.id.game_with_player));
		assertEquals("Invitation to " + eve.nick,
				text(section(activity, R.id.gameMySentInvitation), 0, R.id.game_with_player));
		assertEquals(1, section(activity, R.id.gameRequestedRandom).getChildCount());
		assertEquals("2. Expert", text(activity, R.id.current_title));
		assertEquals("50%", text(activity, R.id.level_progress));

		// the unread count arrives beside the list; the next refresh marks Ben's row
		waitFor(() -> CounterRegistry.getInstance().getMessageCount(ben.email) == 1);
		// The counter arrives after the list is drawn, so a refresh is needed before Ben's row
		// shows the mark.
		controller.pause().resume();
		waitFor(() -> yourTurn.getChildAt(0).findViewById(R.id.message).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, yourTurn.getChildAt(1).findViewById(R.id.message).getVisibility());

		yourTurn.getChildAt(0).performClick();
		Intent game = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.ralnovio.battleshipsworld.activity.BATTLESHIPGAME", game.getAction());
		// Tapping the top row must start the game screen with the newer game's id.
		assertEquals(newer.id, game.getIntExtra("gameID", 0));
	}

	/** Waits for a dialog with this message among those shown, also under the list's loading one. */
	private static void shownDialog(final String message) throws Exception {
		// Searches every shown dialog, not just the newest, because the list's loading dialog may
		// be on top; String.valueOf turns a missing message into text for the comparison.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof AlertDialog
				&& dialog.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))));
	}

	/** Long-presses a row and picks the item with this id from the menu it opens. */
	private static void chooseFromMenu(View row, int itemId) {
		row.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = null;
		// The menu is the last showing AlertDialog that has a list view.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null)
				menu = (AlertDialog) dialog;
		ListAdapter items = menu.getListView().getAdapter();
		// Items are matched by menu item id, so the order of the menu does not matter.
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItem(i)).getItemId() == itemId)
				shadowOf(menu).clickOnItem(i);
		// Runs the main looper again, so work posted by the chosen item has happened when the
		// helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps an invitation row and answers its dialog with the choice at this index. */
	private static void answerInvitation(View row, int choice) {
		row.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Picks the choice by its index in the topmost dialog, then confirms with OK.
		shadowOf(PlayerScreens.topDialog()).clickOnItem(choice);
		pressOk();
	}

	/** The row of a section whose first line reads this text, or null. */
	private static View row(LinearLayout section, String text) {
		// Rows are matched by their first line, and null means no match yet, so waitFor can poll
		// this until a row appears.
		for (int i = 0; i < section.getChildCount(); i++)
			if (text(section, i, R.id.game_with_player).equals(text))
				return section.getChildAt(i);
		return null;
	}

	private static FriendScripts.Invitation invitation(Users.User sender, Users.User receiver) {
		// Sender and receiver are compared by identity, and null means the server no longer holds
		// the invitation.
		for (FriendScripts.Invitation invitation : FriendScripts.invitations)
			if (invitation.sender == sender && invitation.receiver == receiver)
				return invitation;
		return null;
	}

	@Test
	public void invitationsAreAcceptedRejectedTheirSenderBlockedOrShown() throws Exception {
		final Users.User me = signIn("Hugo");
		final Users.User ann = newUser("Ann", "SE");
		final Users.User ben = newUser("Ben", "GB");
		final Users.User cid = newUser("Cid", "US");
		prefs.edit().putBoolean("premiumApp", true).commit();
		for (Users.User sender : new Users.User[]{ann, ben, cid})
			assertEquals("1", ServerApi.getInstance().sendInvitation(sender.email, "secret", me.email));
		final GamesActivity activity = open();
		final LinearLayout invitations = section(activity, R.id.gameInvitation);
		waitFor(() -> invitations.getChildCount() == 3);

		// Choice 0 accepts: a game with Ann is expected under their turn, and her invitation is
		// removed.
		answerInvitation(row(invitations, "Invitation from " + ann.nick), 0);
		final LinearLayout theirTurn = section(activity, R.id.gameTheirTurn);
		waitFor(() -> row(theirTurn, "Game with " + ann.nick) != null);
		assertNull(invitation(ann, me));
		// Choice 1 declines: the row goes away and the server drops the invitation.
		answerInvitation(row(invitations, "Invitation from " + ben.nick), 1);
		waitFor(() -> invitations.getChildCount() == 1);
		assertNull(invitation(ben, me));

		// Choice 3 opens the sender's profile and leaves the invitation in place, so the same row
		// can be answered again.
		answerInvitation(row(invitations, "Invitation from " + cid.nick), 3);
		Intent profile = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.ralnovio.battleshipsworld.activity.USER_STATS", profile.getAction());
		assertEquals(cid.email, profile.getStringExtra("USER_EMAIL"));
		// Choice 2 blocks the sender after a confirmation. The block is stored on the server, and
		// the emptied invitation section is hidden.
		answerInvitation(row(invitations, "Invitation from " + cid.nick), 2);
		dialogWith("Are you sure you want to block " + cid.nick + "?");
		pressOk();
		shownDialog(cid.nick + " has been added to your block list.");
		assertTrue(FriendScripts.blocks.stream().anyMatch(link -> link.owner == me && link.other == cid));
		waitFor(() -> invitations.getChildCount() == 0);
		assertEquals(View.GONE, invitations.getVisibility());
	}

	@Test
	public void finishedGameMenuInvitesAddsFriendOpensStatisticsBlocksAndDeletes() throws Exception {
		final Users.User me = signIn("Ivar");
		final Users.User ann = newUser("Ann", "SE");
		prefs.edit().putBoolean("premiumApp", true).commit();
		final Games.Game game = Games.add(ann, me, 2);
		final GamesActivity activity = open();
		final LinearLayout finished = section(activity, R.id.gameFinished);
		waitFor(() -> finished.getChildCount() == 1);

		// Each long-press menu item of a finished game is checked in turn against the server store
		// or the next started activity.
		chooseFromMenu(finished.getChildAt(0), R.id.invite_to_rematch);
		waitFor(() -> activity.getString(R.string.game_invitation_was_sent).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(invitation(me, ann));
		chooseFromMenu(finished.getChildAt(0), R.id.add_friend);
		waitFor(() -> FriendScripts.friendsOf(me).contains(ann));
		chooseFromMenu(finished.getChildAt(0), R.id.user_achievements);
		assertEquals(ann.email, shadowOf(activity).getNextStartedActivity().getStringExtra("USER_EMAIL"));

		// pair statistics: the store without the purchase, the statistics with it
		chooseFromMenu(finished.getChildAt(0), R.id.pair_statistics);
		dialogWith(activity.getString(R.string.to_enable_this_feature_must_purchase));
		pressOk();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.ralnovio.battleshipsworld.activity.MAINSTORE", store.getAction());
		assertEquals("com.ralnovio.battleshipsworld.android.pairstats", store.getStringExtra("purchaseitem"));
		// Setting the purchase flag in preferences is enough for the same menu item to open pair
		// statistics.
		prefs.edit().putBoolean("pair_statistics", true).commit();
		chooseFromMenu(finished.getChildAt(0), R.id.pair_statistics);
		Intent pair = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.ralnovio.battleshipsworld.activity.PAIR_STATISTICS", pair.getAction());
		assertEquals(ann.email, pair.getStringExtra("opponentEmail"));

		chooseFromMenu(finished.getChildAt(0), R.id.block_user);
		dialogWith("Are you sure you want to block " + ann.nick + "?");
		pressOk();
		shownDialog(ann.nick + " has been added to your block list.");
		assertTrue(FriendScripts.blocks.stream().anyMatch(link -> link.owner == me && link.other == ann));

		chooseFromMenu(finished.getChildAt(0), R.id.delete_game);
		waitFor(() -> finished.getChildCount() == 0);
		// Deleting a game removes the row and records a removal for this player and this game on
		// the server.
		assertTrue(GamesScripts.removals.stream().anyMatch(removal -> removal.user == me && removal.game == game));
	}

	@Test
	public void gameLimitAllowsTwentyFiftyPremiumOrAHundredGames() throws Exception {
		Users.User me = signIn("Jon");
		Users.User ann = newUser("Ann", "SE");
		Users.User ben = newUser("Ben", "GB");
		prefs.edit().putBoolean("premiumApp", true).commit();
		// The player is first in all 20 games, so all of them fall under his turn and the list is
		// complete at 20 rows.
		for (int i = 0; i < 20; i++)
			Games.add(me, ann, Games.RUNNING);
		assertEquals("1", ServerApi.getInstance().sendInvitation(ben.email, "secret", me.email));
		final GamesActivity activity = open();
		final LinearLayout yourTurn = section(activity, R.id.gameYourTurn);
		waitFor(() -> yourTurn.getChildCount() == 20);

		// free: 20 running games are the limit, for a new game and for accepting an invitation
		prefs.edit().putBoolean("premiumApp", false).commit();
		activity.findViewById(R.id.newgame).performClick();
		dialogWith("We are sorry, you can have at most 20 running games. That is the limit in the free version.");
		assertNull(shadowOf(activity).getNextStartedActivity());
		answerInvitation(section(activity, R.id.gameInvitation).getChildAt(0), 0);
		dialogWith("We are sorry, you can have at most 20 running games. That is the limit in the free version.");
		// The refused accept must leave Ben's invitation in the server store.
		assertNotNull(invitation(ben, me));

		// premium: 50
		prefs.edit().putBoolean("premiumApp", true).commit();
		activity.findViewById(R.id.newgame).performClick();
		assertEquals("com.ralnovio.battleshipsworld.activity.NEW_GAME",
				shadowOf(activity).getNextStartedActivity().getAction());
		// Adding 30 more games brings the total to 50, the premium limit, after the next refresh.
		for (int i = 0; i < 30; i++)
			Games.add(me, ann, Games.RUNNING);
		controller.pause().resume();
		waitFor(() -> yourTurn.getChildCount() == 50);
		activity.findViewById(R.id.newgame).performClick();
		dialogWith("We are sorry, you can have at most 50 running games.");

		// hundredgames: 100
		prefs.edit().putBoolean("hundredgames", true).commit();
		// The hundredgames purchase lifts the limit, so at 50 games a new game may start again.
		activity.findViewById(R.id.newgame).performClick();
		assertEquals("com.ralnovio.battleshipsworld.activity.NEW_GAME",
				shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void accountIsCheckedAgainOnlyAfterItsInterval() throws Exception {
		Users.User me = signIn("Kim");
		// Verification is due every 15 minutes and last ran 10 minutes ago. The nickname changed
		// on the server must therefore not reach the stored one on opening.
		prefs.edit().putBoolean("premiumApp", true).putInt("account_verification_min", 15)
				.putLong("last_account_verification", System.currentTimeMillis() - 10 * 60000L).commit();
		String signedInNick = me.nick;
		me.nick = "Kimberly" + me.id;
		final GamesActivity activity = open();
		waitFor(() -> !text(activity, R.id.current_title).isEmpty());
		assertEquals(signedInNick, prefs.getString("nickname", ""));

		// Moving the last check 16 minutes back makes it due, so the refresh stores the server's
		// nickname and a fresh check time within the last minute.
		prefs.edit().putLong("last_account_verification", System.currentTimeMillis() - 16 * 60000L).commit();
		controller.pause().resume();
		waitFor(() -> me.nick.equals(prefs.getString("nickname", "")));
		assertTrue(prefs.getLong("last_account_verification", 0) > System.currentTimeMillis() - 60000L);
	}

	@Test
	public void newerVersionBannedVersionAndBlockedAccountAreCaught() throws Exception {
		Users.User me = signIn("Lou");
		prefs.edit().putBoolean("premiumApp", true)
				.putLong("last_account_verification", System.currentTimeMillis()).commit();
		String update = RuntimeEnvironment.getApplication().getString(R.string.you_need_to_download_an_update);
		// The server reports a newer latest version. The update dialog appears, but the version is
		// not marked as banned.
		GamesScripts.latestVersion = "3.1";
		try {
			final GamesActivity activity = open();
			dialogWith(update).dismiss();
			assertFalse(prefs.getBoolean("is_banned_version", true));
		} finally {
			// The store is shared by all tests, so the default latest version is put back even if
			// the checks fail.
			GamesScripts.latestVersion = "3.0";
		}

		// Resetting the configuration download time to 0 forces a new download on resume, which
		// picks up the ban of this version.
		me.settings.put("android_banned_version", "3.0");
		prefs.edit().putLong("latestConfigurationDownload", 0).commit();
		controller.pause().resume();
		dialogWith(update);
		assertTrue(prefs.getBoolean("is_banned_version", false));

		// A blocked account makes the screen sign the player out: it clears the stored email,
		// starts the login screen and finishes.
		me.blocked = true;
		prefs.edit().putLong("latestConfigurationDownload", 0).commit();
		controller.pause().resume();
		waitFor(() -> controller.get().isFinishing());
		assertEquals("com.ralnovio.battleshipsworld.activity.LOGIN",
				shadowOf(controller.get()).getNextStartedActivity().getAction());
		assertEquals("", prefs.getString("email", ""));
	}

	@Test
	public void freePlayerReusesTheListForFiveSecondsAndFetchesWithoutACachedOne() throws Exception {
		Users.User me = signIn("Max");
		Users.User ann = newUser("Ann", "SE");
		Games.add(me, ann, Games.RUNNING);
		final GamesActivity activity = open();
		final LinearLayout yourTurn = section(activity, R.id.gameYourTurn);
		waitFor(() -> yourTurn.getChildCount() == 1);
		// The first opening of a free player is expected to leave the configuration download time
		// at 0.
		assertEquals(0, prefs.getLong("latestConfigurationDownload", 0));

		// within 5 s the saved list is shown again, without the new game
		Games.add(me, ann, Games.RUNNING);
		// Within five seconds a refresh rebuilds the rows from the saved list, so the row views
		// change while the count stays at one.
		final View before = yourTurn.getChildAt(0);
		controller.pause().resume();
		waitFor(() -> yourTurn.getChildAt(0) != before);
		assertEquals(1, yourTurn.getChildCount());

		// no saved list: the configuration and the list are fetched
		activity.deleteFile("gameList");
		controller.pause().resume();
		waitFor(() -> yourTurn.getChildCount() == 2);
		waitFor(() -> prefs.getLong("latestConfigurationDownload", 0) > 0);

		// after 5 s the list is fetched
		Games.add(me, ann, Games.RUNNING);
		// A last update time six seconds back is older than the five-second reuse window, so the
		// list is fetched again.
		prefs.edit().putLong("gameupdate_time", System.currentTimeMillis() - 6000).commit();
		controller.pause().resume();
		waitFor(() -> yourTurn.getChildCount() == 3);
	}

	@Test
	public void freePlayerSeesTheTopBannerAndThePromoBanner() throws Exception {
		signIn("Ned");
		// A US locale is set before opening; both banner checks below run with it.
		prefs.edit().putString("locale", "US").commit();
		final GamesActivity activity = open();
		final FrameLayout top = (FrameLayout) activity.findViewById(R.id.banner);
		final FrameLayout promo = (FrameLayout) activity.findViewById(R.id.wbgbanner);
		// Each poll refreshes first, so the banners get another chance to load between checks.
		waitFor(() -> {
			controller.pause().resume();
			return top.getVisibility() == View.VISIBLE && top.getChildCount() == 1;
		});
		waitFor(() -> {
			controller.pause().resume();
			return promo.getVisibility() == View.VISIBLE && promo.getChildAt(0) instanceof PromoBannerView;
		});
	}
}
