/*
 * Checks the board rules that the fleet screen relies on, using a five-cell carrier on a 100-cell
 * board ten cells wide: where the ship may be dropped, when it may turn, and which cells it covers
 * after a turn.
 */
package com.ralnovio.battleshipsworld.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The placement rules the fleet screen rests on: a ship stays on the board, keeps off the other
 * ships, and turns about its middle only where the turned ship fits.
 */
public class ShipBoardTest {

	private static ShipPlacement carrier(Orientation orientation, int index) {
		ShipPlacement ship = new ShipPlacement();
		ship.setShip(ShipType.AIRCRAFT_CARRIER);
		ship.setHits(5);
		ship.setOrientation(orientation);
		ship.setIndex(index);
		return ship;
	}

	@Test
	public void dropMustStayOnTheBoardAndOffOtherShips() {
		ArrayList<Integer> none = new ArrayList<Integer>();
		ShipPlacement across = carrier(Orientation.HORIZONTAL, 0);
		// Placed across from 5, it covers 5 to 9; from 6 it would run past the row's end into 10.
		assertTrue(ShipBoard.canPlaceAt(across, 5, none));
		assertFalse(ShipBoard.canPlaceAt(across, 6, none));
		ShipPlacement down = carrier(Orientation.VERTICAL, 0);
		// Placed down from 59, it covers 59 to 99 in steps of 10; from 60 its last cell would be
		// 100, off the board.
		assertTrue(ShipBoard.canPlaceAt(down, 59, none));
		assertFalse(ShipBoard.canPlaceAt(down, 60, none));

		ArrayList<Integer> taken = new ArrayList<Integer>(Arrays.asList(7, 8));
		// From 3 it covers 3 to 7 and meets taken cell 7; from 13 it covers 13 to 17, all free.
		assertFalse(ShipBoard.canPlaceAt(across, 3, taken));
		assertTrue(ShipBoard.canPlaceAt(across, 13, taken));
	}

	@Test
	public void rotationTurnsAboutTheMiddleWhereTheShipFits() {
		ArrayList<Integer> none = new ArrayList<Integer>();
		ShipPlacement ship = carrier(Orientation.HORIZONTAL, 42);
		assertTrue(ShipBoard.isFreeAround(ship, none));
		// Turning about middle cell 44 gives 24 to 64 down that column, so a taken 64 blocks the
		// turn; from 12 the middle is 14, and the turned ship would start at -6, above the board.
		assertFalse(ShipBoard.isFreeAround(ship, new ArrayList<Integer>(Arrays.asList(64))));
		assertFalse(ShipBoard.isFreeAround(carrier(Orientation.HORIZONTAL, 12), none));

		ShipBoard.rotate(ship);
		assertEquals(Orientation.VERTICAL, ship.getOrientation());
		assertEquals(Arrays.asList(24, 34, 44, 54, 64), ShipBoard.shipCells(ship));
		ShipBoard.rotate(ship);
		assertEquals(Arrays.asList(42, 43, 44, 45, 46), ShipBoard.shipCells(ship));
	}
}
