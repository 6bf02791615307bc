/*
 * Drives the fleet placement screen for a running game through the stub server, signed in as the
 * game's first player. It drags, double-taps and shuffles ships, then checks that the fleet stored
 * in the game's boards[1] matches what the screen shows. Each ship view carries its ShipPlacement
 * as its tag, and the helpers derive cells from those tags through ShipBoard. touch builds the
 * synthetic events, drag chains them with waits, and idle lets background work and the main looper
 * catch up.
 */
package com.ralnovio.battleshipsworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.board.ShipBoard;
import com.ralnovio.battleshipsworld.board.ShipPlacement;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Games;
import stubserver.StubServer;
import stubserver.Users;

@RunWith(RobolectricTestRunner.class)
public class FleetActivityTest {

	@BeforeClass
	public static void startServer() {
		// One stub server serves every test in the class, so it is started once before any of
		// them.
		StubServer.start();
	}

	@Test
	public void shipsAreMovedTurnedShuffledAndTheFleetSaved() throws Exception {
		Games.Game game = Games.add(Users.find("anna@example.com"), Users.find("bob@example.com"), Games.RUNNING);
		// commit writes synchronously, so the activity already finds the credentials and the
		// server address when it is created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("email", "anna@example.com").putString("password", "secret1")
				.putString("android_server_ip", StubServer.GAME_HOST).commit();
		Intent intent = new Intent("com.ralnovio.battleshipsworld.activity.FLEETGAME");
		intent.putExtra("gameID", game.id);
		FleetActivity activity = Robolectric.buildActivity(FleetActivity.class, intent).setup().get();
		RelativeLayout board = (RelativeLayout) activity.findViewById(R.id.myFleetGameBoard);
		// The test takes each board cell to be a tenth of the screen width, so a cell index maps
		// to pixel positions as column or row times cell.
		int cell = activity.getResources().getDisplayMetrics().widthPixels / 10;
		// Gives the ships time to load before the board is expected to hold all five of them.
		idle(500);
		assertEquals(5, board.getChildCount());

		// drag a ship to a free cell: it snaps there; a drop on another ship goes back
		View ship = board.getChildAt(0);
		ShipPlacement placement = (ShipPlacement) ship.getTag();
		int free = freeCell(board, placement);
		// The drop point lies a third of a cell inside the target cell. The expected left and top
		// are the cell's exact corner, so the ship must snap there.
		drag(ship, ShipBoard.columnOf(free) * cell + cell / 3, ShipBoard.rowOf(free) * cell + cell / 3);
		assertEquals(free, placement.getIndex());
		assertEquals(ShipBoard.columnOf(free) * cell, ship.getLeft());
		assertEquals(ShipBoard.rowOf(free) * cell, ship.getTop());
		// The second ship's index is an occupied cell, so this drop must be refused and leave the
		// first ship at free.
		int taken = ((ShipPlacement) board.getChildAt(1).getTag()).getIndex();
		drag(ship, ShipBoard.columnOf(taken) * cell, ShipBoard.rowOf(taken) * cell);
		assertEquals(free, placement.getIndex());
		assertEquals(ShipBoard.columnOf(free) * cell, ship.getLeft());

		// a double tap, also one after an earlier single tap, turns a ship whose turned cells are free
		// (shuffled again while no ship has room to turn)
		boolean turned = false;
		// The first pass tries the current layout, and each later pass shuffles first. This gives
		// up to 20 layouts in which some ship may have room to turn.
		for (int shuffles = 0; shuffles < 20 && !turned; shuffles++) {
			if (shuffles > 0)
				activity.findViewById(R.id.randomizeButton).performClick();
			for (int i = 0; i < board.getChildCount() && !turned; i++) {
				ShipPlacement turning = (ShipPlacement) board.getChildAt(i).getTag();
				if (ShipBoard.isFreeAround(turning, otherCells(board, turning))) {
					Object orientation = turning.getOrientation();
					View view = turning.getImage();
					// A single tap, a 600 ms pause, then two quick taps: the pair must still count
					// as a double tap after the earlier lone tap.
					touch(view, MotionEvent.ACTION_DOWN, 5, 5);
					touch(view, MotionEvent.ACTION_UP, 5, 5);
					Thread.sleep(600);
					touch(view, MotionEvent.ACTION_DOWN, 5, 5);
					touch(view, MotionEvent.ACTION_UP, 5, 5);
					touch(view, MotionEvent.ACTION_DOWN, 5, 5);
					touch(view, MotionEvent.ACTION_UP, 5, 5);
					assertNotEquals(orientation, turning.getOrientation());
					// Turning is expected to replace the ship's image view, not just rotate the
					// old one.
					assertNotSame(view, turning.getImage());
					turned = true;
				}
			}
		}
		assertTrue(turned);

		String before = fleet(board);
		activity.findViewById(R.id.randomizeButton).performClick();
		assertEquals(5, board.getChildCount());
		// Comparing the drawn fleet before and after proves that the shuffle moved at least one
		// ship.
		assertNotEquals(before, fleet(board));

		// a single tap leaves the ship in place, and the fleet is still saved
		touch(board.getChildAt(0), MotionEvent.ACTION_DOWN, 5, 5);
		touch(board.getChildAt(0), MotionEvent.ACTION_UP, 5, 5);
		activity.findViewById(R.id.doneButton).performClick();
		// Polls for up to 100 × 100 ms, about ten seconds, while the save reaches the server and
		// the screen closes.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++)
			idle(100);
		assertTrue(activity.isFinishing());
		assertEquals(fleet(board), game.boards[1]);
	}

	private static void idle(long millis) throws InterruptedException {
		// The real sleep lets network threads make progress, and the looper is then advanced by
		// the same time so that callbacks they posted run.
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no modifier keys; recycle hands the event
		// back to the pool once it has been dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Presses the ship, waits past the tap time, moves it so its top left is at x, y and lets go. */
	private static void drag(View ship, int x, int y) throws InterruptedException {
		touch(ship, MotionEvent.ACTION_DOWN, ship.getLeft() + 5, ship.getTop() + 5);
		// Waiting 300 ms makes the press count as a drag rather than a tap.
		Thread.sleep(300);
		touch(ship, MotionEvent.ACTION_MOVE, x + 5, y + 5);
		touch(ship, MotionEvent.ACTION_UP, x + 5, y + 5);
		idle(500);
	}

	private static ArrayList<Integer> otherCells(RelativeLayout board, ShipPlacement ship) {
		ArrayList<Integer> cells = new ArrayList<Integer>();
		for (int i = 0; i < board.getChildCount(); i++) {
			ShipPlacement other = (ShipPlacement) board.getChildAt(i).getTag();
			// Ships are compared by identity, so only the ship passed in is left out.
			if (other != ship)
				cells.addAll(ShipBoard.shipCells(other));
		}
		return cells;
	}

	private static int freeCell(RelativeLayout board, ShipPlacement ship) {
		ArrayList<Integer> others = otherCells(board, ship);
		// Scans from cell 99 down to 0 and returns the highest cell, other than the ship's current
		// one, where ShipBoard.canPlaceAt accepts it among the other ships.
		for (int cell = 99; cell >= 0; cell--)
			if (cell != ship.getIndex() && ShipBoard.canPlaceAt(ship, cell, others))
				return cell;
		throw new AssertionError("no free cell");
	}

	/** The 100-character fleet the screen shows: each ship's digit on its cells. */
	private static String fleet(RelativeLayout board) {
		// Starts from the server's empty board and overwrites each ship's cells. The digit comes
		// from the ship's ordinal: ordinal 0 gives '5' and ordinal 4 gives '1'.
		char[] cells = Games.water().toCharArray();
		for (int i = 0; i < board.getChildCount(); i++) {
			ShipPlacement ship = (ShipPlacement) board.getChildAt(i).getTag();
			char digit = "54321".charAt(ship.getShip().ordinal());
			for (int cell : ShipBoard.shipCells(ship))
				cells[cell] = digit;
		}
		return new String(cells);
	}
}
