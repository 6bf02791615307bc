/*
 * Plays turns of the battle screen against StubServer: each test builds a game in Games with both
 * boards as 100-character strings, opens the screen from an intent carrying the game's id, and
 * taps cells, menus and dialogs while stepping the main looper's clock. Checks then read the
 * screen's markers, texts and sounds, the file currentGame plus id in which the screen keeps a
 * turn in progress, and the game, invitation and ranking records on the server. Because the server
 * and the screen answer asynchronously, most outcomes are awaited rather than asserted straight
 * after an action.
 */
package com.ralnovio.battleshipsworld.activity;

import static com.ralnovio.battleshipsworld.activity.PlayerScreens.dialogWith;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.newUser;
import static com.ralnovio.battleshipsworld.activity.PlayerScreens.pressOk;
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
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.CounterRegistry;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.ads.AdTakeoverManager;
import com.ralnovio.battleshipsworld.ads.AdTestSupport;
import com.ralnovio.battleshipsworld.server.ServerApi;
import com.ralnovio.battleshipsworld.utils.DateHandler;
import com.ralnovio.battleshipsworld.utils.FileHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TimerTask;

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
 * Anna (the seed user, side 1) plays a new opponent of each test (side 2). Both fleets lie along the
 * rows: carrier 0-4, battleship 10-13, submarine 20-22, destroyer 30-32, patrol boat 40-41.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleshipGameActivityTest {

	/**
	 * Index is row times 10 plus column; each ship's cells hold its own digit, 5 for the carrier
	 * down to 1 for the patrol boat, and '0' is water. The first 50 characters spell out the five
	 * fleet rows, the rest come from the water board.
	 */
	private static final String FLEET = "5555500000" + "4444000000" + "3330000000" + "2220000000" + "1100000000"
			+ Games.water().substring(50);

	/**
	 * The seed user, shared by every test; her games and results pile up on the server.
	 */
	private static final Users.User anna = Users.find("anna@example.com");

	/**
	 * A new user each test, so the records a test looks up for its opponent are its own.
	 */
	private Users.User opponent;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void signIn() {
		opponent = newUser("Olle", "SE");
		// Anna is signed in with premium on, which keeps ads out between turns, and with sound and
		// chat on, which the sound and chat checks need.
		prefs().edit().putString("email", anna.email).putString("password", "secret1")
				.putString("android_server_ip", StubServer.GAME_HOST).putBoolean("premiumApp", true)
				.putBoolean("sound", true).putBoolean("chat", true).commit();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A running game with both fleets placed; the boards carry the shots taken so far. */
	private Games.Game game(int turn, String annasBoard, String opponentsBoard) {
		// Side 1 is Anna and side 2 the opponent; boards and turn are indexed by side.
		Games.Game game = Games.add(anna, opponent, Games.RUNNING);
		game.boards[1] = annasBoard;
		game.boards[2] = opponentsBoard;
		game.turn = turn;
		game.status = "Battle on";
		return game;
	}

	/** The board with these cells shot: water becomes '-', a ship digit its hit letter. */
	private static String shot(String board, int... cells) {
		char[] chars = board.toCharArray();
		// Water turns to '-' and a ship digit d to the letter at position d-1 of PDSBA: a carrier
		// cell '5' becomes 'A', a patrol boat cell '1' becomes 'P'.
		for (int cell : cells)
			chars[cell] = chars[cell] == '0' ? '-' : "PDSBA".charAt(chars[cell] - '1');
		return new String(chars);
	}

	private static BattleshipGameActivity open(Games.Game game) throws Exception {
		// The screen finds its game through the gameID extra.
		return open(game, new Intent("com.ralnovio.battleshipsworld.activity.BATTLESHIPGAME").putExtra("gameID", game.id));
	}

	private static BattleshipGameActivity open(Games.Game game, Intent intent) throws Exception {
		final BattleshipGameActivity activity = Robolectric.buildActivity(BattleshipGameActivity.class, intent).setup().get();
		// Opening is done when the info line leaves its loading text, or when the screen closes
		// itself, as it does when handing over to the fleet screen.
		waitFor(() -> activity.isFinishing() || !"Loading Game...".equals(info(activity)));
		return activity;
	}

	private static String info(BattleshipGameActivity activity) {
		return ((TextView) activity.findViewById(R.id.gameinfo)).getText().toString();
	}

	/** The drawable resource of the first image with this board index as tag, 0 for none. */
	private static int marker(ViewGroup board, int index) {
		// Board children are tagged with their board index; the first child with this tag and an
		// image decides, and its resource id comes from the shadow drawable.
		for (int i = 0; i < board.getChildCount(); i++) {
			View view = board.getChildAt(i);
			if (Integer.valueOf(index).equals(view.getTag()) && ((ImageView) view).getDrawable() != null)
				return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
		}
		return 0;
	}

	private static int marker(BattleshipGameActivity activity, int index) {
		return marker((ViewGroup) activity.findViewById(R.id.gameBoardBricks), index);
	}

	/** The background resource of the ship image starting at this board index, 0 for none. */
	private static int border(ViewGroup board, int index) {
		for (int i = 0; i < board.getChildCount(); i++) {
			View view = board.getChildAt(i);
			// A ship's border is its image's background, so this search reads backgrounds instead
			// of images.
			if (Integer.valueOf(index).equals(view.getTag()) && view.getBackground() != null)
				return shadowOf(view.getBackground()).getCreatedFromResId();
		}
		return 0;
	}

	/** Where the ship image starting at this board index draws its picture on the board. */
	private static RectF picture(ViewGroup board, int index) {
		for (int i = 0; i < board.getChildCount(); i++) {
			View view = board.getChildAt(i);
			if (Integer.valueOf(index).equals(view.getTag()) && ((ImageView) view).getDrawable() != null) {
				// Starts from the drawable's own bounds, maps them through the image matrix and
				// then the view's transform, and shifts by the view's position to get board
				// coordinates.
				RectF picture = new RectF(((ImageView) view).getDrawable().getBounds());
				((ImageView) view).getImageMatrix().mapRect(picture);
				view.getMatrix().mapRect(picture);
				picture.offset(view.getLeft(), view.getTop());
				return picture;
			}
		}
		return null;
	}

	/** Taps the cell at this board index. */
	private static void tap(BattleshipGameActivity activity, int index) {
		ViewGroup bricks = (ViewGroup) activity.findViewById(R.id.gameBoardBricks);
		for (int i = 0; i < bricks.getChildCount(); i++) {
			View view = bricks.getChildAt(i);
			// Only children with a click listener count; idling afterwards runs whatever the click
			// posted to the main looper.
			if (Integer.valueOf(index).equals(view.getTag()) && view.hasOnClickListeners()) {
				view.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// No clickable child for the index means the cell cannot be fired at.
		throw new AssertionError("no cell to fire at: " + index);
	}

	/** Aims at the cell and fires, and lets the cannon and the ball fly. */
	private static void fire(BattleshipGameActivity activity, int index) throws Exception {
		// The first tap aims and the second on the same cell fires.
		tap(activity, index);
		tap(activity, index);
		idle(4000);
	}

	private static void idle(long millis) throws InterruptedException {
		// Virtual time moves in 100 ms steps, each after a 5 ms real sleep that gives server
		// threads time to reply: 4000 ms is 40 steps and about 200 ms of wall time.
		for (long time = 0; time < millis; time += 100) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so the field must be declared
		// there and not in a superclass.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Whether the screen played this sound (its sounds are on). */
	private static boolean played(BattleshipGameActivity activity, int sound) throws Exception {
		// The SoundPool sits inside the screen's soundPlayer; its shadow records which resources
		// it played.
		SoundPool pool = (SoundPool) field(field(activity, "soundPlayer"), "soundPool");
		return shadowOf(pool).wasResourcePlayed(sound);
	}

	private static void chooseFromMenu(BattleshipGameActivity activity, int item) {
		activity.findViewById(R.id.menu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Picks the item in the menu dialog, then presses OK on the dialog that item opens.
		shadowOf(PlayerScreens.topDialog()).clickOnItem(item);
		pressOk();
	}

	@Test
	public void openingAGameShowsTheScoreboardShotsSunkShipsAndTheTurnSavedHalfway() throws Exception {
		// Anna's board has the battleship hit at 10 and 11 and a miss at 98; the opponent's has
		// the carrier hit at 0, the whole patrol boat at 40 and 41 and a miss at 99. The saved
		// file adds a miss at 97 and keeps 2 shots left.
		Games.Game game = game(1, shot(FLEET, 10, 11, 98), shot(FLEET, 0, 40, 41, 99));
		FileHelper.writeTextFile(RuntimeEnvironment.getApplication(), "currentGame" + game.id,
				shot(game.boards[2], 97) + "|2", false);
		BattleshipGameActivity activity = open(game);

		assertEquals("Anna", text(activity, R.id.playerone));
		assertEquals(opponent.nick, text(activity, R.id.playertwo));
		assertEquals("Seaman  ", text(activity, R.id.player1Title));
		// Anna's score counts her hits on the opponent, 0, 40 and 41, so 3; the opponent's counts
		// 10 and 11, so 2.
		assertEquals("3", text(activity, R.id.player1ScoreCounter));
		assertEquals("2", text(activity, R.id.player2ScoreCounter));
		// Two shots, taken from the saved file rather than a fresh turn.
		assertEquals(activity.getString(R.string.num_shot_left, 2, "shots", "Battle on"), info(activity));
		assertEquals(R.drawable.wreckage, marker(activity, 0));
		// 97 is shot only in the saved board, so the screen drew the saved board in place of the
		// server's.
		assertEquals(R.drawable.miss, marker(activity, 97));
		assertEquals(R.drawable.miss, marker(activity, 99));
		assertEquals(0, marker(activity, 50));
		// The sunk patrol boat gets a green border at its first cell; the carrier, hit only once,
		// has none.
		assertEquals(R.drawable.border_green, border((ViewGroup) activity.findViewById(R.id.gameBoardBricks), 40));
		assertEquals(0, border((ViewGroup) activity.findViewById(R.id.gameBoardBricks), 0));

		// the cells lie on the water, the chat counter on the chat button, the cannon on the deck
		View water = activity.findViewById(R.id.gameBoardBg);
		View chat = activity.findViewById(R.id.chat);
		View counter = activity.findViewById(R.id.chatCounter);
		View corner = ((ViewGroup) activity.findViewById(R.id.gameBoardBricks)).getChildAt(99);
		// The last cell, 99, ends flush with the water's right and bottom edges.
		assertEquals(water.getRight(), corner.getRight());
		assertEquals(water.getBottom(), corner.getBottom());
		assertTrue(chat.getLeft() < counter.getLeft() && counter.getRight() <= chat.getRight()
				&& chat.getTop() <= counter.getTop() && counter.getBottom() <= chat.getBottom());
		assertEquals(water.getBottom(), activity.findViewById(R.id.deck).getTop());
		assertTrue(activity.findViewById(R.id.canon).getTop() < water.getBottom());

		// Anna has not placed her fleet in this one: the fleet screen opens instead
		Games.Game unplaced = game(1, null, FLEET);
		activity = open(unplaced);
		// The screen started the fleet screen for the same game and closed itself.
		Intent fleet = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.ralnovio.battleshipsworld.activity.FLEETGAME", fleet.getAction());
		assertEquals(unplaced.id, fleet.getIntExtra("gameID", 0));
		assertTrue(activity.isFinishing());
	}

	/** Signs the player in on the device and taps the one game under YOUR TURN in his games list: the screen it starts. */
	private static Intent fromGamesList(Users.User player) throws Exception {
		// Users made by newUser log in with the password secret.
		prefs().edit().putString("email", player.email).putString("password", "secret").putString("nickname", player.nick).commit();
		ActivityController<GamesActivity> list = Robolectric.buildActivity(GamesActivity.class,
				new Intent("com.ralnovio.battleshipsworld.activity.GAMES")).setup();
		final LinearLayout yourTurn = (LinearLayout) list.get().findViewById(R.id.gameYourTurn);
		// The list fills only after its server reply, hence the wait.
		waitFor(() -> yourTurn.getChildCount() == 1);
		yourTurn.getChildAt(0).performClick();
		Intent started = shadowOf(list.get()).getNextStartedActivity();
		// The list is taken through its whole life cycle to destroyed before the test goes on.
		list.pause().stop().destroy();
		return started;
	}

	/** Opens the game from the player's list; the game screen hands him to the fleet screen, where he presses done. */
	private static void placeFleet(Users.User player, final Games.Game game, final int side) throws Exception {
		BattleshipGameActivity screen = open(game, fromGamesList(player));
		Intent fleet = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.ralnovio.battleshipsworld.activity.FLEETGAME", fleet.getAction());
		final FleetActivity activity = Robolectric.buildActivity(FleetActivity.class, fleet).setup().get();
		final ViewGroup board = (ViewGroup) activity.findViewById(R.id.myFleetGameBoard);
		// Done is pressed only once the five ship images are on the board and the screen has
		// loaded its game.
		waitFor(() -> board.getChildCount() == 5 && field(activity, "game") != null);
		activity.findViewById(R.id.doneButton).performClick();
		// Both the screen closing and the server holding a board for this side are awaited.
		waitFor(() -> activity.isFinishing() && game.boards[side] != null);
	}

	@Test
	public void aNewGameGoesFromTheInvitationThroughBothFleetsAndTheTurnsToItsEnd() throws Exception {
		final Users.User ada = newUser("Ada", "US");
		final Users.User ben = newUser("Ben", "US");
		ServerApi.getInstance().setServerIp(StubServer.GAME_HOST);
		// Both calls must answer 1; the invitation accepted is the latest one recorded, and
		// accepting it makes the game Ada then finds in her list.
		assertEquals("1", ServerApi.getInstance().sendInvitation(ada.email, "secret", ben.email));
		FriendScripts.Invitation invitation = FriendScripts.invitations.get(FriendScripts.invitations.size() - 1);
		assertEquals("1", ServerApi.getInstance().acceptInvitation(ben.email, "secret", String.valueOf(invitation.id)));

		Intent adasGame = fromGamesList(ada);
		final Games.Game game = Games.find(adasGame.getIntExtra("gameID", 0));
		// Ada invited, so she is side 1 and Ben side 2.
		assertEquals(ben, game.player2);
		placeFleet(ada, game, 1);
		// After Ada's fleet the turn goes to Ben to place his; after his it stays with him, now to
		// shoot.
		assertEquals(2, game.turn);
		assertEquals(ben.nick + ": place your fleet", game.status);

		placeFleet(ben, game, 2);
		assertEquals(2, game.turn);
		assertEquals(ben.nick + "'s turn", game.status);

		// Ben misses three times, then Ada sinks his fleet in one turn
		final BattleshipGameActivity bens = open(game, fromGamesList(ben));
		// Fires at the first three water cells of Ada's board; three misses use up a turn's shots.
		for (int cell = 0, misses = 0; misses < 3; cell++)
			if (game.boards[1].charAt(cell) == '0') {
				fire(bens, cell);
				misses++;
			}
		waitFor(() -> game.turn == 1);
		assertEquals(ada.nick + "'s turn", game.status);

		BattleshipGameActivity adas = open(game, fromGamesList(ada));
		// Fires at every ship cell of Ben's board; hits cost no shot, so Ada sinks the whole fleet
		// within one turn.
		for (int cell = 0; cell < 100; cell++)
			if (game.boards[2].charAt(cell) != '0')
				fire(adas, cell);
		waitFor(() -> game.state == GamesScripts.FINISHED);
		assertEquals(1, game.winner);
		// The end-of-game dialog names Ada as the winner.
		assertEquals(adas.getString(R.string.this_game_is_finished, ada.nick),
				((TextView) dialogWithList().findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void aTapAimsASecondFiresAMissCostsAShotAndTheThirdMissSendsTheTurn() throws Exception {
		final Games.Game game = game(1, FLEET, FLEET);
		final BattleshipGameActivity activity = open(game);
		View cannon = activity.findViewById(R.id.canon);
		float cannonX = cannon.getX();
		// The board spans the screen width, so one cell is a tenth of it.
		int cell = activity.getResources().getDisplayMetrics().widthPixels / 10;

		tap(activity, 55);
		// The first tap marks the cell as aimed and plays the aim sound; tapping another cell then
		// moves the aim there.
		assertEquals(R.drawable.aim, marker(activity, 55));
		assertTrue(played(activity, R.raw.aim));
		tap(activity, 56);
		assertEquals(0, marker(activity, 55));
		assertEquals(R.drawable.aim, marker(activity, 56));

		// a miss: the cannon moves to the column, the cell is marked, a shot is gone, the turn saved
		tap(activity, 56);
		idle(4000);
		// Cell 56 lies in column 6, so the cannon ends six cell widths right of where it began,
		// within a pixel.
		assertEquals(cannonX + 6 * cell, cannon.getX(), 1);
		assertEquals(R.drawable.miss, marker(activity, 56));
		assertTrue(played(activity, R.raw.miss));
		assertEquals(activity.getString(R.string.num_shot_left, 2, "shots", "Battle on"), info(activity));
		// The saved turn is the opponent's board with the new miss, then '|' and the shots left.
		assertEquals(shot(FLEET, 56) + "|2", FileHelper.readTextFile(activity, "currentGame" + game.id));

		// a hit costs no shot
		fire(activity, 3);
		assertEquals(R.drawable.wreckage, marker(activity, 3));
		assertTrue(played(activity, R.raw.hit));
		assertEquals(activity.getString(R.string.num_shot_left, 2, "shots", "Battle on"), info(activity));

		fire(activity, 57);
		// One shot left, worded in the singular.
		assertEquals(activity.getString(R.string.num_shot_left, 1, "shot", "Battle on"), info(activity));
		fire(activity, 58);
		// The third miss ends the turn: the server board then holds all four shots and the turn is
		// 2.
		waitFor(() -> game.turn == 2);
		assertEquals(shot(FLEET, 3, 56, 57, 58), game.boards[2]);
		waitFor(() -> activity.getString(R.string.not_your_turn).equals(info(activity)));
		// Once the turn is sent, the saved turn is cleared to an empty file.
		assertEquals("", FileHelper.readTextFile(activity, "currentGame" + game.id));
		// a premium player goes back to the games list after the transition
		waitFor(activity::isFinishing);
	}

	@Test
	public void theShotThatSinksTheLastShipEndsTheGameAndARematchCanBeAsked() throws Exception {
		// every ship cell is hit but the patrol boat's at 41
		String nearlySunk = shot(FLEET, 0, 1, 2, 3, 4, 10, 11, 12, 13, 20, 21, 22, 30, 31, 32, 40);
		final Games.Game game = game(1, FLEET, nearlySunk);
		// Results counted before the shot, so exactly one new result is expected.
		int results = RankingScripts.results.size();
		final BattleshipGameActivity activity = open(game);

		fire(activity, 41);
		assertTrue(played(activity, R.raw.sink));
		// The sinking shot plays the sink sound instead of the hit sound.
		assertFalse(played(activity, R.raw.hit));
		waitFor(() -> game.state == GamesScripts.FINISHED);
		assertEquals(1, game.winner);
		// One ranking result is added, with Anna as winner.
		assertEquals(results + 1, RankingScripts.results.size());
		assertEquals(anna, RankingScripts.results.get(results).winner);

		AlertDialog over = dialogWithList();
		assertEquals(activity.getString(R.string.this_game_is_finished, "Anna"),
				((TextView) over.findViewById(R.id.message)).getText().toString());
		ListView options = (ListView) over.findViewById(R.id.list);
		assertEquals(2, options.getCount());
		// The second option asks for a rematch; OK confirms it, the screen closes with a toast,
		// and a new invitation from Anna to the opponent is recorded.
		options.performItemClick(options.getChildAt(1), 1, 1);
		pressOk();
		waitFor(activity::isFinishing);
		assertEquals(activity.getString(R.string.game_invitation_was_sent), ShadowToast.getTextOfLatestToast());
		FriendScripts.Invitation invitation = FriendScripts.invitations.get(FriendScripts.invitations.size() - 1);
		assertEquals(anna, invitation.sender);
		assertEquals(opponent, invitation.receiver);
	}

	/** Waits for a showing dialog with a list, also under a progress dialog shown later, and lays the list out. */
	private static AlertDialog dialogWithList() throws Exception {
		// A one-element array lets the lambda hand its find back; the loop keeps the last matching
		// dialog in the shown list.
		final AlertDialog[] shown = new AlertDialog[1];
		waitFor(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog instanceof AlertDialog && dialog.isShowing() && dialog.findViewById(R.id.list) != null)
					shown[0] = (AlertDialog) dialog;
			return shown[0] != null;
		});
		ListView list = (ListView) shown[0].findViewById(R.id.list);
		// A list makes its item views only when laid out, so measuring and placing it at 500 by
		// 500 lets getChildAt return the options.
		list.measure(0, 0);
		list.layout(0, 0, 500, 500);
		return shown[0];
	}

	@Test
	public void myFleetShowsTheOwnShipsWithTheOpponentsHitsAndMisses() throws Exception {
		// the carrier stands down the last column
		String fleet = "0000000005" + "4444000005" + "3330000005" + "2220000005" + "1100000005" + FLEET.substring(50);
		// The carrier fills column 9 in rows 0 to 4, cells 9, 19, 29, 39 and 49. It is the
		// opponent's turn; he has hit 11, sunk the patrol boat at 40 and 41 and missed 99.
		Games.Game game = game(2, shot(fleet, 11, 40, 41, 99), FLEET);
		BattleshipGameActivity activity = open(game);
		int cell = activity.getResources().getDisplayMetrics().widthPixels / 10;

		View button = activity.findViewById(R.id.myfleet);
		// A touch down on the button, with no release, brings up the overlay.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		button.dispatchTouchEvent(down);
		ViewGroup overlay = (ViewGroup) activity.findViewById(R.id.myFleetGameBoard);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// 3 hits out of the fleet's 17 ship cells, leaving 14.
		assertEquals(activity.getString(R.string.hits_on_your_fleet, opponent.nick, 3, 14),
				((TextView) overlay.findViewById(R.id.previous_text)).getText().toString());
		// Own sunk ships are bordered red.
		assertEquals(R.drawable.border_red, border(overlay, 40));
		assertEquals(R.drawable.ship_5, marker(overlay, 9));
		// Idling lets the overlay lay out before reading where the carrier's image lands.
		shadowOf(Looper.getMainLooper()).idle();
		RectF carrier = picture(overlay, 9);
		// The carrier is drawn upright: left at column 9, one cell wide and five cells tall.
		assertEquals(9 * cell, carrier.left, 1);
		assertEquals(cell, carrier.width(), 1);
		assertEquals(5 * cell, carrier.height(), 1);
		assertEquals(R.drawable.redcross, marker(overlay, 11));
		assertEquals(R.drawable.miss, marker(overlay, 99));

		// A click on the overlay hides it within a second and removes all its children.
		overlay.performClick();
		idle(1000);
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertEquals(0, overlay.getChildCount());
	}

	@Test
	public void theGameMenuAddsAFriendSavesTheScoreboardOpensChatAndResignsUpToThreeADay() throws Exception {
		// The menu works on the opponent's turn too.
		final Games.Game game = game(2, FLEET, FLEET);
		final BattleshipGameActivity activity = open(game);

		// Item 0 adds the opponent as a friend, which the server then lists.
		chooseFromMenu(activity, 0);
		dialogWith(opponent.nick + " was added to your friends list.");
		assertTrue(FriendScripts.friendsOf(anna).contains(opponent));

		chooseFromMenu(activity, 1);
		assertEquals(activity.getString(R.string.the_scoreboard_was_saved), ShadowToast.getTextOfLatestToast());
		// Item 1 writes the scoreboard as a PNG named after the game id into the public pictures
		// directory.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"battleships_world_" + game.id + ".png").length() > 0);

		chooseFromMenu(activity, 2);
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.ralnovio.battleshipsworld.activity.CHAT", chat.getAction());
		// Item 2 opens the chat with the opponent's e-mail and id and Anna's id as extras; with
		// chat off in the preferences it only shows a message.
		assertEquals(opponent.email, chat.getStringExtra("messageToEmail"));
		assertEquals(String.valueOf(opponent.id), chat.getStringExtra("messageToID"));
		assertEquals(String.valueOf(anna.id), chat.getStringExtra("messageFromID"));
		prefs().edit().putBoolean("chat", false).commit();
		chooseFromMenu(activity, 2);
		dialogWith(activity.getString(R.string.chat_is_disabled_info));

		// three resigns today already: the fourth is refused
		prefs().edit().putString("resign_date", DateHandler.todayUtcDate()).putInt("resign_count", 3).commit();
		chooseFromMenu(activity, 3);
		// This OK accepts the warning that follows the resign confirmation; only then is the daily
		// count checked and the refusal shown.
		pressOk();
		dialogWith(activity.getString(R.string.only_three_resigns_per_day));
		// The refused resign leaves the game running.
		assertEquals(Games.RUNNING, game.state);

		prefs().edit().putInt("resign_count", 0).commit();
		int results = RankingScripts.results.size();
		chooseFromMenu(activity, 3);
		assertEquals(activity.getString(R.string.you_will_be_punished),
				shadowOf(PlayerScreens.topDialog()).getMessage().toString());
		pressOk();
		waitFor(activity::isFinishing);
		// An accepted resign finishes the game with the opponent as winner, a resign note in its
		// status, a ranking result for him and today's count raised to 1.
		assertEquals(GamesScripts.FINISHED, game.state);
		assertEquals(2, game.winner);
		assertTrue(game.status.contains(activity.getString(R.string.resigned_from_game)));
		assertEquals(opponent, RankingScripts.results.get(results).winner);
		assertEquals(1, prefs().getInt("resign_count", 0));
	}

	@Test
	public void whileWaitingTheGameAndTheChatCountAreFetchedUntilTheTurnComesBack() throws Exception {
		final Games.Game game = game(2, FLEET, FLEET);
		final BattleshipGameActivity activity = open(game);
		assertEquals(activity.getString(R.string.not_your_turn), info(activity));
		// While waiting for the opponent, the screen holds a refresh timer and task.
		assertNotNull(field(activity, "refreshTimer"));
		TimerTask poll = (TimerTask) field(activity, "refreshTask");

		// the opponent writes and fires
		ServerApi.getInstance().setServerIp(StubServer.GAME_HOST);
		ServerApi.getInstance().sendMessage(opponent.email, String.valueOf(anna.id), anna.email, "Your turn");
		// The opponent's shots land on Anna's board at 10 and 60, and the turn comes back to her.
		game.boards[1] = shot(FLEET, 10, 60);
		game.turn = 1;
		// The task is run by hand instead of waiting for the timer.
		poll.run();
		// A new turn starts with three shots.
		waitFor(() -> info(activity).startsWith("3 shots left"));
		assertEquals(1, CounterRegistry.getInstance().getMessageCount(opponent.email));
		assertEquals("1", text(activity, R.id.chatCounter));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.chatCounter).getVisibility());
		// The opponent's score shows 1 from the hit at 10, and the chat counter shows his one
		// message.
		assertEquals("1", text(activity, R.id.player2ScoreCounter));
		// With the turn back, the refresh timer is dropped.
		assertNull(field(activity, "refreshTimer"));
	}

	/** A game in which Anna has one shot left: she misses with it and her turn goes to the server. */
	private BattleshipGameActivity endTurn() throws Exception {
		Games.Game game = game(1, FLEET, FLEET);
		// The saved turn leaves one shot, so the miss at 77 ends it.
		FileHelper.writeTextFile(RuntimeEnvironment.getApplication(), "currentGame" + game.id, FLEET + "|1", false);
		BattleshipGameActivity activity = open(game);
		// Gives the screen a second to settle before the first tap.
		idle(1000);
		fire(activity, 77);
		return activity;
	}

	/** Waits for the full-screen ad (the shown dialog whose page is a text; the turn's progress dialog is not), and returns its page. */
	private static TextView fullScreenAd() throws Exception {
		final TextView[] page = new TextView[1];
		waitFor(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				// A dialog that is not showing is passed over; the last match in the shown list
				// wins.
				View child = dialog.isShowing() ? ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0) : null;
				if (child instanceof TextView)
					page[0] = (TextView) child;
			}
			return page[0] != null;
		});
		return page[0];
	}

	@Test
	public void afterATurnAFreePlayerSeesTheConfiguredFullScreenAdsOrEveryNthGameTheDelayScreen() throws Exception {
		// The ad manager is a singleton; resetting it lets this test's configuration take effect.
		AdTestSupport.resetSingleton(AdTakeoverManager.class);
		// Premium off, so ads come after a turn.
		prefs().edit().putBoolean("premiumApp", false).commit();
		AdTestSupport.loadConfiguration(RuntimeEnvironment.getApplication(), "US", null);
		// The configured ads come one per finished turn in this order; tapping the page closes the
		// ad and the screen, with nothing started after.
		for (String ad : new String[] {"AdMob test ad", "Facebook test ad"}) {
			BattleshipGameActivity activity = endTurn();
			TextView page = fullScreenAd();
			assertEquals(ad, page.getText().toString());
			page.performClick();
			waitFor(activity::isFinishing);
			assertNull(shadowOf(activity).getNextStartedActivity());
		}

		// a player the server gives no ad formats: every third game the delay screen comes
		AdTestSupport.loadConfiguration(RuntimeEnvironment.getApplication(), "US", "NULL");
		// Games one and two close with nothing started; the third starts the delay screen.
		for (int game = 1; game <= 3; game++) {
			BattleshipGameActivity activity = endTurn();
			waitFor(activity::isFinishing);
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(game == 3 ? "com.ralnovio.battleshipsworld.activity.ADSPLASH" : null, next == null ? null : next.getAction());
		}
	}
}
