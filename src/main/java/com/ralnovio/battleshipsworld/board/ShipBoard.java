/*
 * Helpers for a 100-character board read row by row as a 10 by 10 grid, where index = row * 10 +
 * column. '0' is an unshot empty cell, the digits '1' to '5' are unhit ship cells, '-' is shot
 * water and a letter is a hit ship cell. encodeCell turns a shot cell into its mark, and the
 * counting and status methods scan those marks. The placement helpers derive a ship's cells from a
 * ShipPlacement's index, orientation and getHits(), check bounds and overlap against used cells,
 * and rotate it. loadShips rebuilds placements from a board, and an instance only wraps one string
 * for getCell.
 */
package com.ralnovio.battleshipsworld.board;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnovio.battleshipsworld.utils.DrawableCache;

import java.util.ArrayList;

/**
 * Helpers for the 100-character board string that encodes the ships and the
 * hit/miss markings.
 */
public class ShipBoard {

	// ship sizes
	public static final int CARRIER_SIZE = 5;
	public static final int BATTLESHIP_SIZE = 4;
	public static final int SUBMARINE_SIZE = 3;
	public static final int DESTROYER_SIZE = 3;
	public static final int PATROL_SIZE = 2;
	public static final int NO_SHIP = 0;
	public static final int ONE_CELL = 1;
	public static final int TWO_CELLS = 2;
	public static final int THREE_CELLS = 3;

	/**
	 * Total of all ship sizes, 5 + 4 + 3 + 2 + 3 = 17, the number of hit letters that means the
	 * whole fleet is sunk.
	 */
	public static final int SHIP_CELL_TOTAL = CARRIER_SIZE + BATTLESHIP_SIZE
			+ DESTROYER_SIZE + PATROL_SIZE + SUBMARINE_SIZE;

	/**
	 * String codes are compared against one-character substrings, while the char codes are written
	 * with replaceChar; the digits do not always match the sizes, e.g. the destroyer is '2' yet
	 * covers 3 cells.
	 */
	public static final String EMPTY_CELL_CODE = "0";
	public static final String CARRIER_CODE = "5";
	public static final String BATTLESHIP_CODE = "4";
	public static final String SUBMARINE_CODE = "3";
	public static final String DESTROYER_CODE = "2";
	public static final String PATROL_CODE = "1";

	public static final char CARRIER_CHAR = '5';
	public static final char BATTLESHIP_CHAR = '4';
	public static final char SUBMARINE_CHAR = '3';
	public static final char DESTROYER_CHAR = '2';
	public static final char PATROL_CHAR = '1';
	public static final char WATER_CHAR = '-';

	/**
	 * Each unhit ship digit becomes its type's letter once that cell is shot, and an empty cell
	 * becomes '-'.
	 */
	public static final char CARRIER_HIT_CHAR = 'A';
	public static final char BATTLESHIP_HIT_CHAR = 'B';
	public static final char SUBMARINE_HIT_CHAR = 'S';
	public static final char DESTROYER_HIT_CHAR = 'D';
	public static final char PATROL_HIT_CHAR = 'P';

	public static final String WATER_CODE = "-";
	public static final String CARRIER_HIT_CODE = "A";
	public static final String BATTLESHIP_HIT_CODE = "B";
	public static final String SUBMARINE_HIT_CODE = "S";
	public static final String DESTROYER_HIT_CODE = "D";
	public static final String PATROL_HIT_CODE = "P";

	private final String board;

	public ShipBoard(String board) {
		this.board = board;
	}

	/**
	 * Returns the zero-based row of a board index, or -1 if the index lies
	 * past the board.
	 */
	public static int rowOf(int index) {
		// Each range of ten maps to one row, e.g. 47 gives 4; any index under 10 gives 0.
		return index < 10?0:
			(index >= 10 && index <= 19) ?1:
				(index >= 20 && index <= 29) ?2:
					(index >= 30 && index <= 39) ?3:
						(index >= 40 && index <= 49) ?4:
							(index >= 50 && index <= 59) ?5:
								(index >= 60 && index <= 69) ?6:
									(index >= 70 && index <= 79) ?7:
										(index >= 80 && index <= 89) ?8:
											(index >= 90 && index <= 99) ?9:-1;
	}

	/**
	 * Returns the index of the cell at row,column position
	 */
	public static int indexOf(int row, int column) {
		// Accepts 0 to 10 for row and column and returns row * 10 + column, e.g. row 3 column 4
		// gives 34.
		if (row < 0 || row > 10 || column < 0 || column > 10) {
			return -1;
		}
		return (10 * row) + column;
	}

	public static int countOf(String chr, String board) {
		int count = 0;
		String c;
		// Only the first 100 characters are read, and a board shorter than 100 makes substring
		// throw StringIndexOutOfBoundsException; the same holds for every 100-cell scan below.
		for (int i = 0; i < 100; i++) {

			c = board.substring(i, i + 1);
			if (c.equals(chr)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns a new string, which callers must keep because Java strings are immutable; cells
	 * already shot, such as '-' or 'A', come back unchanged.
	 */
	public static String encodeCell(String board, int idx) {

		String c = board.substring(idx, idx + 1);
		if (c.equals(ShipBoard.EMPTY_CELL_CODE)) {
			board = ShipBoard
					.replaceChar(board, idx, ShipBoard.WATER_CHAR);
		} else if (c.equals(ShipBoard.CARRIER_CODE)) {
			board = ShipBoard.replaceChar(board, idx,
					ShipBoard.CARRIER_HIT_CHAR);
		} else if (c.equals(ShipBoard.BATTLESHIP_CODE)) {
			board = ShipBoard.replaceChar(board, idx,
					ShipBoard.BATTLESHIP_HIT_CHAR);
		} else if (c.equals(ShipBoard.SUBMARINE_CODE)) {
			board = ShipBoard.replaceChar(board, idx,
					ShipBoard.SUBMARINE_HIT_CHAR);
		} else if (c.equals(ShipBoard.DESTROYER_CODE)) {
			board = ShipBoard.replaceChar(board, idx,
					ShipBoard.DESTROYER_HIT_CHAR);
		} else if (c.equals(ShipBoard.PATROL_CODE)) {
			board = ShipBoard.replaceChar(board, idx,
					ShipBoard.PATROL_HIT_CHAR);
		}

		return board;

	}

	/**
	 * Replaces one character by copying the string into a char array; pos must lie within 0 to
	 * length - 1.
	 */
	public static String replaceChar(String board, int pos, Character ch) {
		char[] chars = board.toCharArray();
		chars[pos] = ch.charValue();
		return String.copyValueOf(chars);
	}

	/**
	 * Lists every cell not yet shot, meaning anything other than a hit letter or '-', each wrapped
	 * in a Counter built from its index.
	 */
	public static ArrayList<Counter> hiddenCells(Context context, String board) {
		String val;

		ArrayList<Counter> hiddenCells = new ArrayList<Counter>();
		for (int i = 0; i < 100; i++) {
			val = board.substring(i, i + 1);
			if (val.equals(ShipBoard.CARRIER_HIT_CODE)
					|| val.equals(ShipBoard.BATTLESHIP_HIT_CODE)
					|| val.equals(ShipBoard.DESTROYER_HIT_CODE)
					|| val.equals(ShipBoard.PATROL_HIT_CODE)
					|| val.equals(ShipBoard.SUBMARINE_HIT_CODE)
					|| val.equals(ShipBoard.WATER_CODE)) {

			} else {
				hiddenCells.add(new Counter(i));
			}
		}
		return hiddenCells;
	}

	/**
	 * Cells follow from the placement's index, orientation and getHits(), which these helpers use
	 * as the ship's length.
	 */
	public static ArrayList<Integer> shipCells(ShipPlacement ship) {
		return ship.getOrientation() == Orientation.HORIZONTAL ? horizontalCells(
				ship, ship.getIndex()) : verticalCells(ship, ship.getIndex());
	}

	public static ArrayList<Integer> shipCellsAt(ShipPlacement ship,
			int newIndex) {
		return ship.getOrientation() == Orientation.HORIZONTAL ? horizontalCells(
				ship, newIndex) : verticalCells(ship, newIndex);
	}

	/**
	 * First rejects a ship that would run off the board from dropIndex, e.g. a 2-cell horizontal
	 * ship in column 9 needs 9 + 2 = 11 > 10 columns, then rejects any overlap between its cells
	 * at dropIndex and usedIndices.
	 */
	public static boolean canPlaceAt(ShipPlacement shipPlacement, int dropIndex,
			ArrayList<Integer> usedIndices) {
		int row = rowOf(dropIndex);
		int col = columnOf(dropIndex);
		switch (shipPlacement.getOrientation()) {
		case HORIZONTAL:
			if (col + shipPlacement.getHits() > 10) {
				return false;
			}
			if (row + 1 > 10) {
				return false;
			}
			break;
		case VERTICAL:
			if (row + shipPlacement.getHits() > 10) {
				return false;
			}
			if (col + 1 > 10) {
				return false;
			}
			break;
		}

		for (Integer idx : shipCellsAt(shipPlacement, dropIndex)) {
			for (Integer used : usedIndices) {
				if (used.equals(idx))
					return false;
			}
		}

		return true;
	}

	/**
	 * Returns true if there is enough space around ship (usually after we rotate
	 * the ship).
	 */
	public static boolean isFreeAround(ShipPlacement ship,
			ArrayList<Integer> usedCells) {
		ArrayList<Integer> neighbourCells;

		// Margin is how far the first cell moves when the ship turns: 2 for a 5-cell ship, 1 for 4
		// or 3 cells, 0 for 2, so old and new cells share one cell.
		int margin = 0; // search space
		if (ship.getOrientation() == Orientation.HORIZONTAL) {
			if (ship.getHits() == CARRIER_SIZE) {
				margin = 2;
			} else if (ship.getHits() == BATTLESHIP_SIZE
					|| ship.getHits() == SUBMARINE_SIZE) {
				margin = 1;
			}
			int row = rowOf(ship.getIndex());
			int col = columnOf(ship.getIndex());
			// Turning a horizontal ship upright moves its first cell up and right by margin, e.g.
			// a carrier at 42 spans 42 to 46 and turns into 24, 34, 44, 54, 64, keeping 44; a
			// result off the board counts as not free.
			int newRow = row - margin;
			int newCol = col + margin;
			if (newRow < 0 || newRow + ship.getHits() > 10 || newCol < 0
					|| newCol + 1 > 10) {
				return false;
			}
			neighbourCells = verticalCells(ship, cellIndex(newRow, newCol));

		} else { // VERTICAL
			if (ship.getHits() == CARRIER_SIZE) {
				margin = 2;
			} else if (ship.getHits() == BATTLESHIP_SIZE
					|| ship.getHits() == SUBMARINE_SIZE) {
				margin = 1;
			}
			int row = rowOf(ship.getIndex());
			int col = columnOf(ship.getIndex());
			// Turning an upright ship flat moves its first cell down and left by margin, the
			// mirror of the horizontal case.
			int newRow = row + margin;
			int newCol = col - margin;
			if (newRow < 0 || newCol + ship.getHits() > 10 || newCol < 0
					|| newRow + 1 > 10) {
				return false;
			}
			neighbourCells = horizontalCells(ship, cellIndex(newRow, newCol));

		}

		// Any one neighbour cell found in usedCells makes the result false; the break only leaves
		// the inner loop.
		boolean allFree = true;
		for (Integer idx : neighbourCells) {
			for (Integer used : usedCells) {
				if (used.equals(idx)) {
					allFree = false;
					break;
				}
			}
		}

		return allFree;
	}

	/**
	 * True only when the number of hit letters equals SHIP_CELL_TOTAL; '-' marks do not count.
	 */
	public static boolean allShipsHit(String board) {

		String c;
		int count = 0;
		for (int i = 0; i < 100; i++) {
			c = board.substring(i, i + 1);
			if (c.equals(ShipBoard.CARRIER_HIT_CODE)
					|| c.equals(ShipBoard.BATTLESHIP_HIT_CODE)
					|| c.equals(ShipBoard.DESTROYER_HIT_CODE)
					|| c.equals(ShipBoard.PATROL_HIT_CODE)
					|| c.equals(ShipBoard.SUBMARINE_HIT_CODE)) {
				count++;
			}
		}

		return count == ShipBoard.SHIP_CELL_TOTAL;
	}

	/**
	 * Checks the ten cells of each column in turn, so it returns index mod 10 for 0 to 99, e.g. 47
	 * gives 7, and -1 for anything else.
	 */
	public static int columnOf(int index) {
		for (int i = 0; i < 10; i++) {
			if (index == i + 0 || index == i + 10 || index == i + 20
					|| index == i + 30 || index == i + 40 || index == i + 50
					|| index == i + 60 || index == i + 70 || index == i + 80
					|| index == i + 90) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns 2 if the unhit ship part at index belongs to a ship whose every
	 * cell is marked as hit, 1 if it does not, and 0 if the cell holds no unhit
	 * ship part.
	 */
	public static int shipStatusAt(String board, int index) {
		// Only an unhit digit at index leads to a count: that type's hit letters are counted over
		// the whole board and compared with the type's size, e.g. a '5' cell on a board with five
		// 'A' cells gives 2.
		String c = board.substring(index, index + 1);
		if (c.equals(ShipBoard.CARRIER_CODE)) {
			return (countMatches(board, ShipBoard.CARRIER_HIT_CODE) == ShipBoard.CARRIER_SIZE) ? 2
					: 1;
		} else if (c.equals(ShipBoard.BATTLESHIP_CODE)) {
			return (countMatches(board, ShipBoard.BATTLESHIP_HIT_CODE) == ShipBoard.BATTLESHIP_SIZE) ? 2
					: 1;
		} else if (c.equals(ShipBoard.SUBMARINE_CODE)) {
			return (countMatches(board, ShipBoard.SUBMARINE_HIT_CODE) == ShipBoard.SUBMARINE_SIZE) ? 2
					: 1;
		} else if (c.equals(ShipBoard.DESTROYER_CODE)) {
			return (countMatches(board, ShipBoard.DESTROYER_HIT_CODE) == ShipBoard.DESTROYER_SIZE) ? 2
					: 1;
		} else if (c.equals(ShipBoard.PATROL_CODE)) {
			return (countMatches(board, ShipBoard.PATROL_HIT_CODE) == ShipBoard.PATROL_SIZE) ? 2
					: 1;
		}
		return 0;
	}

	/**
	 * Gives the same count as countOf, with the arguments in the other order.
	 */
	public static int countMatches(String board, String cells) {
		int count = 0;
		String c;
		for (int i = 0; i < 100; i++) {

			c = board.substring(i, i + 1);
			if (c.equals(cells)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Builds at most one placement per type, in the order carrier, battleship, submarine,
	 * destroyer, patrol; a type missing from the board is left out.
	 */
	public static ArrayList<ShipPlacement> loadShips(Context context,
			String board) {

		String c;
		ArrayList<ShipPlacement> ships = new ArrayList<ShipPlacement>();

		// The first cell found in row-major order, hit or not, becomes the ship's index, so it is
		// the leftmost cell of a horizontal ship or the top of a vertical one.
		for (int i = 0; i < 100; i++) {
			c = board.substring(i, i + 1);
			if (!c.equals(ShipBoard.CARRIER_CODE)
					&& !c.equals(ShipBoard.CARRIER_HIT_CODE)) {
				continue;
			}
			ShipPlacement sp = new ShipPlacement();
			sp.setShip(ShipType.AIRCRAFT_CARRIER);
			sp.setIndex(i);
			ImageView view = new ImageView(context);			
			view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
			// The view is tagged with the board index and gets its picture from the shared
			// DrawableCache.
			view.setTag(i);
			view.setImageDrawable(DrawableCache
					.getInstance().getDrawable2(context, "ship_5"));

			sp.setImage(view);
			// look ahead to determine orientation
			String nextOne = board.substring(i + 1, i + 1 + 1);
			if (nextOne.equals(ShipBoard.CARRIER_CODE)
					|| nextOne.equals(ShipBoard.CARRIER_HIT_CODE)) {
				// horizontal
				sp.setOrientation(Orientation.HORIZONTAL);
			} else {
				// vertical
				sp.setOrientation(Orientation.VERTICAL);
			}
			ships.add(sp);
			break;
		}
		for (int i = 0; i < 100; i++) {
			c = board.substring(i, i + 1);
			if (!c.equals(ShipBoard.BATTLESHIP_CODE)
					&& !c.equals(ShipBoard.BATTLESHIP_HIT_CODE)) {
				continue;
			}
			ShipPlacement sp = new ShipPlacement();
			sp.setShip(ShipType.BATTLESHIP);
			sp.setIndex(i);
			ImageView view = new ImageView(context);
			view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
			view.setTag(i);
			view.setImageDrawable(DrawableCache
					.getInstance().getDrawable2(context, "ship_4"));

			sp.setImage(view);
			// look ahead to determine orientation
			String nextOne = board.substring(i + 1, i + 1 + 1);
			if (nextOne.equals(ShipBoard.BATTLESHIP_CODE)
					|| nextOne.equals(ShipBoard.BATTLESHIP_HIT_CODE)) {
				// horizontal
				sp.setOrientation(Orientation.HORIZONTAL);
			} else {
				// vertical
				sp.setOrientation(Orientation.VERTICAL);
			}
			ships.add(sp);
			break;
		}

		for (int i = 0; i < 100; i++) {
			c = board.substring(i, i + 1);
			if (!c.equals(ShipBoard.SUBMARINE_CODE)
					&& !c.equals(ShipBoard.SUBMARINE_HIT_CODE)) {
				continue;
			}
			ShipPlacement sp = new ShipPlacement();
			sp.setShip(ShipType.SUBMARINE);
			sp.setIndex(i);
			ImageView view = new ImageView(context);
			view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
			view.setTag(i);
			view.setImageDrawable(DrawableCache
					.getInstance().getDrawable2(context, "ship_3"));

			sp.setImage(view);
			// look ahead to determine orientation
			String nextOne = board.substring(i + 1, i + 1 + 1);
			if (nextOne.equals(ShipBoard.SUBMARINE_CODE)
					|| nextOne.equals(ShipBoard.SUBMARINE_HIT_CODE)) {
				// horizontal
				sp.setOrientation(Orientation.HORIZONTAL);
			} else {
				// vertical
				sp.setOrientation(Orientation.VERTICAL);
			}

			ships.add(sp);
			break;
		}

		for (int i = 0; i < 100; i++) {
			c = board.substring(i, i + 1);
			if (!c.equals(ShipBoard.DESTROYER_CODE)
					&& !c.equals(ShipBoard.DESTROYER_HIT_CODE)) {
				continue;
			}
			ShipPlacement sp = new ShipPlacement();
			sp.setShip(ShipType.DESTROYER);
			sp.setIndex((i));
			ImageView view = new ImageView(context);
			view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
			view.setTag(i);
			view.setImageDrawable(DrawableCache
					.getInstance().getDrawable2(context, "ship_3"));

			sp.setImage(view);
			// look ahead to determine orientation
			String nextOne = board.substring(i + 1, i + 1 + 1);
			if (nextOne.equals(ShipBoard.DESTROYER_CODE)
					|| nextOne.equals(ShipBoard.DESTROYER_HIT_CODE)) {
				// horizontal
				sp.setOrientation(Orientation.HORIZONTAL);
			} else {
				// vertical
				sp.setOrientation(Orientation.VERTICAL);
			}

			ships.add(sp);
			break;
		}

		for (int i = 0; i < 100; i++) {
			c = board.substring(i, i + 1);
			if (!c.equals(ShipBoard.PATROL_CODE)
					&& !c.equals(ShipBoard.PATROL_HIT_CODE)) {
				continue;
			}
			ShipPlacement sp = new ShipPlacement();
			sp.setShip(ShipType.PATROL_BOAT);
			sp.setIndex((i));
			// look ahead to determine orientation
			String nextOne = board.substring(i + 1, i + 1 + 1);

			ImageView view = new ImageView(context);
			view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
			view.setTag(i);
			view.setImageDrawable(DrawableCache
					.getInstance().getDrawable2(context, "ship_2"));

			sp.setImage(view);

			if (nextOne.equals(ShipBoard.PATROL_CODE)
					|| nextOne.equals(ShipBoard.PATROL_HIT_CODE)) {
				// horizontal
				sp.setOrientation(Orientation.HORIZONTAL);
			} else {
				// vertical
				sp.setOrientation(Orientation.VERTICAL);
			}

			ships.add(sp);
			break;
		}

		return ships;
	}

	public static ArrayList<Integer> verticalCells(ShipPlacement ship,
			int newIndex) {
		ArrayList<Integer> usedCells = new ArrayList<Integer>();
		// Steps down one row (10 indices) per cell, e.g. index 23 and 3 cells give 23, 33, 43.
		for (int i = 0; i < ship.getHits(); i++) {
			usedCells.add((i * 10) + newIndex);
		}
		return usedCells;

	}

	/**
	 * Collects every cell not yet shot, that is unhit ship digits and '0'; hit letters and '-' are
	 * left out.
	 */
	public static ArrayList<Integer> shipCellIndices(String board) {

		String val;
		ArrayList<Integer> shipCells = new ArrayList<Integer>();
		for (int i = 0; i < 100; i++) {
			val = board.substring(i, i + 1);
			if (val == null || val.equals(ShipBoard.CARRIER_CODE)
					|| val.equals(ShipBoard.BATTLESHIP_CODE)
					|| val.equals(ShipBoard.DESTROYER_CODE)
					|| val.equals(ShipBoard.SUBMARINE_CODE)
					|| val.equals(ShipBoard.PATROL_CODE)
					|| val.equals(ShipBoard.EMPTY_CELL_CODE)) {
				shipCells.add(i);
			}
		}

		return shipCells;
	}

	/**
	 * Flips orientation and moves the index by the same margin as isFreeAround, without checking
	 * space; if the new row or column falls outside 0 to 10, indexOf makes the index -1.
	 * isFreeAround checks the same new cells for bounds and overlap.
	 */
	public static void rotate(ShipPlacement selectedShip) {
		int margin = 0;
		if (selectedShip.getHits() == ShipBoard.CARRIER_SIZE) {
			margin = 2;
		} else if (selectedShip.getHits() == ShipBoard.BATTLESHIP_SIZE
				|| selectedShip.getHits() == ShipBoard.SUBMARINE_SIZE) {
			margin = 1;
		}
		int row = rowOf(selectedShip.getIndex());
		int col = columnOf(selectedShip.getIndex());
		int newRow;
		int newCol;
		if (selectedShip.getOrientation() == Orientation.HORIZONTAL) {
			selectedShip.setOrientation(Orientation.VERTICAL);
			newRow = row - margin;
			newCol = col + margin;
		} else {
			selectedShip.setOrientation(Orientation.HORIZONTAL);
			newRow = row + margin;
			newCol = col - margin;
		}

		selectedShip.setIndex(indexOf(newRow, newCol));

	}

	/**
	 * Takes a 1-based row and cell, e.g. row 3 cell 4 gives 23; 0 or 11 for either returns -1.
	 */
	public static int toZeroBasedIndex(int row, int cell) {

		if (row < 1 || row > 10) {
			// illegal argument
			return -1;
		}

		if (cell < 1 || cell > 10) {
			// illegal argument
			return -1;
		}

		int index = (row - 1) * 10 + (cell - 1);
		if (index > 99 || index < 0) {
			return -1;
		}
		return index;

	}

	public static ArrayList<Integer> horizontalCells(ShipPlacement ship,
			int newIndex) {
		ArrayList<Integer> usedCells = new ArrayList<Integer>();
		// Gives consecutive indices from newIndex, e.g. 23 and 3 cells give 23, 24, 25; it does
		// not stop at the end of a row, so bounds are checked by callers such as canPlaceAt.
		for (int i = newIndex; i < newIndex + ship.getHits(); i++) {
			usedCells.add((i));
		}
		return usedCells;
	}

	/**
	 * Returns the number of shots that hit
	 */
	public static int countHits(String board) {
		int total = 0;
		String val;
		for (int i = 0; i < 100; i++) {
			val = board.substring(i, i + 1);
			// Counts the five hit letters; '-' misses are not counted.
			if (val == null || val.equals(ShipBoard.CARRIER_HIT_CODE)
					|| val.equals(ShipBoard.BATTLESHIP_HIT_CODE)
					|| val.equals(ShipBoard.DESTROYER_HIT_CODE)
					|| val.equals(ShipBoard.SUBMARINE_HIT_CODE)
					|| val.equals(ShipBoard.PATROL_HIT_CODE)) {
				total++;
			}
		}
		return total;
	}

	/**
	 * Returns the list of cells that hold a hit ship part or are still empty.
	 */
	public static ArrayList<Integer> unshotCells(String board) {

		String val;
		ArrayList<Integer> hiddenCells = new ArrayList<Integer>();
		for (int i = 0; i < 100; i++) {
			val = board.substring(i, i + 1);

			// Unlike shipCellIndices, hit letters are included and unhit ship digits are left out.
			if (val == null || val.equals(ShipBoard.CARRIER_HIT_CODE)
					|| val.equals(ShipBoard.BATTLESHIP_HIT_CODE)
					|| val.equals(ShipBoard.DESTROYER_HIT_CODE)
					|| val.equals(ShipBoard.SUBMARINE_HIT_CODE)
					|| val.equals(ShipBoard.PATROL_HIT_CODE)
					|| val.equals(ShipBoard.EMPTY_CELL_CODE)) {
				hiddenCells.add(i);
			}
		}

		return hiddenCells;
	}

	/**
	 * Integer division truncates toward zero, e.g. 7 / 2 gives 3; a zero denom throws
	 * ArithmeticException.
	 */
	public static int safeDivide(int num, int denom) {
		return num / denom;

	}

	/**
	 * Counts '0' cells, the empty cells not yet shot.
	 */
	public static int countEmpty(String scores) {
		int total = 0;
		String val;
		for (int i = 0; i < 100; i++) {
			val = scores.substring(i, i + 1);
			if (val.equals(ShipBoard.EMPTY_CELL_CODE)) {
				total++;
			}
		}
		return total;
	}

	public static int divideBy(int h, int denom) {
		return h / denom;
	}

	/**
	 * Uses the same mapping as indexOf without its range check.
	 */
	public static int cellIndex(int row, int col) {
		return (row * 10) + col;
	}

	/**
	 * Each sunk check counts the type's hit letters and compares the count with its size, e.g. the
	 * patrol boat is sunk at two 'P' cells.
	 */
	public static boolean isCarrierSunk(String board) {
		return countOf(ShipBoard.CARRIER_HIT_CODE, board) == ShipBoard.CARRIER_SIZE;
	}

	public static boolean isBattleshipSunk(String board) {
		return countOf(ShipBoard.BATTLESHIP_HIT_CODE, board) == ShipBoard.BATTLESHIP_SIZE;
	}

	public static boolean isSubmarineSunk(String board) {

		return countOf(ShipBoard.SUBMARINE_HIT_CODE, board) == ShipBoard.SUBMARINE_SIZE;
	}

	public static boolean isDestroyerSunk(String board) {
		return countOf(ShipBoard.DESTROYER_HIT_CODE, board) == ShipBoard.DESTROYER_SIZE;
	}

	public static boolean isPatrolSunk(String board) {
		return countOf(ShipBoard.PATROL_HIT_CODE, board) == ShipBoard.PATROL_SIZE;
	}

	public String getBoard() {
		return board;
	}

	/**
	 * Uses the same 1-based mapping as toZeroBasedIndex and parses the character as a number, so
	 * it only suits digit cells; '-' or a hit letter makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public int getCell(int row, int col) {
		if (row < 1 || row > 10) {
			// illegal argument
			return -1;
		}

		if (col < 1 || col > 10) {
			// illegal argument
			return -1;
		}

		int index = (row - 1) * 10 + (col - 1);
		if (index > 99 || index < 0) {
			return -1;
		}

		return Integer.parseInt(this.board.substring(index, index + 1));
	}

}
