/*
 * Lets the player arrange a five-ship fleet on a 10 by 10 grid and send the layout to the game
 * server. onCreate sizes the cells from the screen width. loadGame checks the stored credentials
 * and the game id extra, builds the views and fetches the game asynchronously. The ships are then
 * created and randomizeFleet places them without overlap. Each ship's ImageView gets its own
 * DragTouchListener, which snaps drags to cells, rotates on double tap and keeps the ShipPlacement
 * index in step with the view. The done button encodes every ship's cells into a
 * character-per-cell string and saves it, after which the submitted flag blocks all further
 * touches.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.board.ShipBoard;
import com.ralnovio.battleshipsworld.board.ShipParser;
import com.ralnovio.battleshipsworld.board.ShipPlacement;
import com.ralnovio.battleshipsworld.board.Orientation;
import com.ralnovio.battleshipsworld.board.ShipRecord;
import com.ralnovio.battleshipsworld.board.ShipType;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.BitmapCache;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang.math.RandomUtils;

public class FleetActivity extends Activity {
	
	/**
	 * Intent extra key read in loadGame; a missing value yields -1, which finishes the activity.
	 */
	private static final String GAME_ID_EXTRA = "gameID";
	private BackButton backButton;
	private Button doneButton;
	private Button randomizeButton;
	private RelativeLayout fleetBoard;
	private ShipRecord game;
	private String email;
	private int gameId;
	private DisplayMetrics displayMetrics;
	/**
	 * Pixel size of one grid square, set in onCreate before any ship view or DragTouchListener
	 * exists, since the listener's board bounds and every layout use it.
	 */
	private int cellSize;
	private ShipPlacement carrier;
	private ShipPlacement battleship;
	private ShipPlacement destroyer;
	private ShipPlacement submarine;
	private ImageView carrierView;
	private ImageView battleshipView;
	private ImageView submarineView;
	private ImageView destroyerView;
	private ImageView patrolBoatView;
	private Handler handler = null;
	private ImageView boardBackground;
	private float density;
	private ShipPlacement patrolBoat;
	/**
	 * One character per cell, 100 in all for the 10 by 10 grid; the done button overwrites each
	 * ship cell with a digit for that ship before sending it.
	 */
	private String boardTemplate =  "0000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
	/**
	 * Shared by all five listeners: set on a touch down and cleared when the gesture ends, and the
	 * done button ignores clicks while it is set.
	 */
	private boolean dragging = false;
	/**
	 * Set once saving starts; every touch checks it first and returns false, so no ship can move
	 * afterwards.
	 */
	private boolean submitted = false;
	/**
	 * Single monitor shared by all listener instances, so touch events of different ships are
	 * handled one at a time.
	 */
	private Object lock = new Object();
	

	/**
	 * Handles one ship view: a press followed by movement drags it, a release snaps it to the
	 * nearest cell or sends it back, and two presses within 500 ms rotate it. addShipView attaches
	 * a new instance each time it rebuilds a view, so the tap counters start fresh after every
	 * rotation or randomize.
	 */
	private final class DragTouchListener implements View.OnTouchListener {

		private static final long DOUBLE_TAP_INTERVAL_MILLIS = 500L;
		private static final long SINGLE_TAP_INTERVAL_MILLIS = 200L;
		private float initialTouchX = 0;
		private float initialTouchY = 0;
		/**
		 * Board area in the fleet layout's pixel coordinates, from 0 to ten cells on each axis,
		 * used to clamp drags and drops.
		 */
		private final RectF boardRect;
		private int startX = 0;
		private int startY = 0;
		private boolean positionSet = false;
		private long lastTime = 0;
		private int tapCount = 0;
		private int shipWidth;
		private int shipHeight;
		/**
		 * Index the ship held when this gesture began, restored at the end of the drop animation
		 * if the target turns out to be taken.
		 */
		private int orignalCellId;
		private int idToSetForShip;
		private int setX;
		private int setY;
		/**
		 * Time of the latest ACTION_DOWN, used by ACTION_MOVE to ignore movement in the first 200
		 * ms so a tap does not become a drag.
		 */
		private long actionStartTime = 0;

		public DragTouchListener() {
			
			// Built once, so the listener keeps the cellSize in effect when its view was created.
			boardRect = new RectF();
			boardRect.left = 0;
			boardRect.top = 0;
			boardRect.right = cellSize * 10;
			boardRect.bottom = cellSize * 10;
		}

		@Override
		public boolean onTouch(View v, MotionEvent ae) {
			
			synchronized (lock) {

				// The done button is disabled for the whole gesture and re-enabled on each path
				// that ends it, so a fleet cannot be saved mid-drag.
				doneButton.setEnabled(false);

				if (submitted) {
					return false;
				}

				// The view's tag is the ShipPlacement set in addShipView. The ship's pixel size
				// follows from its hit count and orientation, e.g. a horizontal battleship with
				// cellSize 108 is 432 by 108.
				final ShipPlacement shipPlacement = ((ShipPlacement) v.getTag());

				orignalCellId = shipPlacement.getIndex();
				idToSetForShip = orignalCellId;

				if (shipPlacement.getOrientation() == Orientation.HORIZONTAL) {
					shipWidth = shipPlacement.getHits() * cellSize;
					shipHeight = cellSize;
				} else {
					shipWidth = cellSize;
					shipHeight = shipPlacement.getHits() * cellSize;
				}
				

				switch (ae.getAction()) {

				case MotionEvent.ACTION_DOWN:

					if (submitted) {
						return false;
					}
					
					actionStartTime = System.currentTimeMillis();
					
					dragging = true;
					// Starting bounds are kept so a rejected drop or a rotation can put the view
					// back where the gesture began.
					startX = v.getLeft();
					startY = v.getTop();
					// Offset of the finger from the view's top-left, so a later raw position minus
					// this offset gives the view's new top-left.
					initialTouchX = ae.getRawX() - v.getLeft();
					initialTouchY = ae.getRawY() - v.getTop();

					// Tap counting across ACTION_DOWN events. The first down starts the clock at a
					// count of one, and each further down within 500 ms adds one. After a longer
					// gap the count restarts at one with a new start time.
					if (lastTime == 0) {
						lastTime = System.currentTimeMillis();
						tapCount++;
					}
					else if (System.currentTimeMillis() - lastTime > DOUBLE_TAP_INTERVAL_MILLIS) {
						tapCount = 1;
						lastTime = System.currentTimeMillis();
					}				
					else {
						tapCount++;
					}

					break;

				case MotionEvent.ACTION_UP:
					
					if (submitted) {
						return false;
					}
					
					v.setAlpha(1f);
					
					if (dragging) {
						
						// lastTime holds the first press of the current tap sequence, not the
						// latest one. Any drag movement sets it to 0, which makes this difference
						// huge, so after a real drag neither tap branch below returns and the code
						// falls through to the drop.
						long timeSinceLastTapMillis = System.currentTimeMillis() - lastTime;
						
						// Two or more presses, the first within 500 ms, count as a double tap; an
						// older sequence is reset and handled as a drop.
						if (tapCount >= 2) {
							if (timeSinceLastTapMillis <= DOUBLE_TAP_INTERVAL_MILLIS) {

								tapCount = 0;
								lastTime = 0;

								// Double tap: rotate the ship if it fits
								ViewLayoutHelper.setRelativeViewBounds(v, startX, startY, v.getWidth(), v.getHeight());
								// The view is already back at its start bounds; only when the ship
								// has room among the other ships' cells is it rotated, and
								// addShipView then swaps in a fresh view that layoutShip positions
								// for the new orientation.
								if (ShipBoard.isFreeAround(shipPlacement, getOtherShipCells(shipPlacement)))
								{
									ShipBoard.rotate(shipPlacement);
									addShipView(shipPlacement);
									layoutShip(shipPlacement);
								}

								dragging = false;
								doneButton.setEnabled(true);
								return true;
							}
							else {
								tapCount = 0;
								lastTime = 0;
							}
						}
						else {
							
							// A single press released within 500 ms with no drag movement leaves
							// the ship where it is.
							if (timeSinceLastTapMillis <= DOUBLE_TAP_INTERVAL_MILLIS) {
								dragging = false;
								doneButton.setEnabled(true);
								return true;
							}
							else {
								tapCount = 0;
								lastTime = 0;
							}
						}						
											
						// Calculate the touch position of the drag
						// Drag position will be the top left corner of the ship view
						float touchX = ae.getRawX() - initialTouchX;
						// The proposed top-left is clamped so the whole ship stays inside
						// boardRect, e.g. with cellSize 100 a five-cell ship released at x 620 is
						// pulled back to 500.
						float touchY = ae.getRawY() - initialTouchY;

						// Check if the top left of the view, is on the board
						if (touchX + shipWidth > boardRect.right) {
							touchX = (boardRect.right - shipWidth);
						} else if (touchX < boardRect.left) {
							touchX = boardRect.left;
						}

						if (touchY + shipHeight > boardRect.bottom) {
							touchY = (boardRect.bottom - shipHeight);
						} else if (touchY < boardRect.top) {
							touchY = boardRect.top;
						}

						
						// Finds the column holding touchX and rounds to the nearer grid line: with
						// cellSize 100, touchX 260 lies in 200..300 and past the 250 midpoint, so
						// setX becomes 300, while touchX 240 gives 200.
						setX = 0;
						
						for (int sx = 1; sx <= 10; sx++) {
							int xcoord = (cellSize * sx); 
							if ((touchX >= setX) && (touchX < xcoord)) {
								if (touchX > xcoord - (cellSize/2)) {
									touchX = setX + (cellSize * 2);
									setX += cellSize;
								}
								else {
									touchX = setX + cellSize;
								}
								break;
							}
							setX += cellSize;
						}

						
						// Same rounding for the row, leaving setY on a grid line.
						setY = 0;
						
						for (int sy = 1; sy <= 10; sy++) {
							int ycoord = (cellSize * sy);

							if ((touchY >= setY) && (touchY < ycoord)) {
								if (touchY > ycoord - (cellSize/2)) {
									touchY = setY + (cellSize * 2);
									setY += cellSize;
								}
								else {
									touchY = setY + cellSize;
								}
								break;
							}
							setY+= cellSize;
						}
						
						
						// Converts the snapped pixel position to a cell index, passing the row
						// from setY and the column from setX.
						idToSetForShip = ShipBoard.indexOf(ShipBoard.divideBy(setY, cellSize), ShipBoard.divideBy(setX, cellSize));
						final ArrayList<Integer> otherShipCellIds = getOtherShipCells(shipPlacement);

						// Offset to animate to the target cell, or back to the start when it is taken
						float translateX;
						float translateY;
								
						// On success the ship's index is updated at once and the slide goes to the
						// snapped cell; otherwise it slides back, and setX and setY are reset so
						// the end handler lays it out at the start.
						if (ShipBoard.canPlaceAt(shipPlacement, idToSetForShip, otherShipCellIds)) {
							positionSet = true;
							shipPlacement.setIndex(idToSetForShip);

							// Both branches give the target minus the current left edge, e.g.
							// target 300 with left 340 gives -40.
							if (setX >= v.getLeft()) {
								translateX = setX - v.getLeft();
							} else {
								translateX = ((v.getLeft())-setX)*-1f; 
							}
							if (setY >= v.getTop()) {
								translateY = setY - v.getTop();
							} else {
								translateY = ((v.getTop())-setY)*-1f; 
							}
						} else {
							if (startX >= v.getLeft()) {
								translateX = startX - v.getLeft();
							} else {
								translateX = ((v.getLeft())-startX)*-1f; 
							}
							if (startY >= v.getTop()) {
								translateY = startY - v.getTop();
							} else {
								translateY = ((v.getTop())-startY)*-1f; 
							}
							setX = startX;
							setY = startY;
						}

						// The animation only moves the drawing; with fill-after off, the real
						// bounds are changed in onAnimationEnd.
						TranslateAnimation animateTranslate = new TranslateAnimation(0, translateX, 0, translateY);
						animateTranslate.setDuration(200);
						animateTranslate.setFillAfter(false);
						animateTranslate.setInterpolator(new AccelerateInterpolator(1.0f));

						animateTranslate.setAnimationListener(new Animation.AnimationListener() {
							
							@Override
							public void onAnimationStart(Animation animation) {
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {								
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
																
								// The placement is checked again against the other ships as they
								// are now, since they can move during the 200 ms slide; a conflict
								// restores the original index and start bounds.
								if (!isFinishing()) {								
									synchronized (this) {
										final ArrayList<Integer> otherShipCellIds = getOtherShipCells(shipPlacement);
										if (!ShipBoard.canPlaceAt(shipPlacement, idToSetForShip, otherShipCellIds)) {
											shipPlacement.setIndex(orignalCellId);
											ViewLayoutHelper.setRelativeViewBounds(v, startX, startY, v.getWidth(), v.getHeight());
										}
										else {
											ViewLayoutHelper.setRelativeViewBounds(v, setX, setY, v.getWidth(), v.getHeight());
										}
										// A zero-offset animation replaces the finished slide on
										// the view, now that its bounds hold the final position.
										TranslateAnimation animateTranslateStop = new TranslateAnimation(0, 0, 0, 0);
										v.startAnimation(animateTranslateStop);
										// Clearing the flags here rather than on ACTION_UP keeps
										// the done button disabled until the ship has settled.
										dragging = false;
										positionSet = false;
										doneButton.setEnabled(true);
									}
								}
							}							
						});
						
						v.startAnimation(animateTranslate);
					} 
					
					break;

				case MotionEvent.ACTION_MOVE:
					
					if (submitted) {
						return false;
					}
										
					if (dragging) {
						
						long millisSinceTapStarted = System.currentTimeMillis() - actionStartTime;
						// Movement in the first 200 ms after the press is not treated as a drag,
						// and returning false leaves the event unconsumed.
						if (millisSinceTapStarted < SINGLE_TAP_INTERVAL_MILLIS) {
							doneButton.setEnabled(true);
							return false;
						}
										
						// New top-left from the raw finger position, moved a further 10 pixels up
						// and left.
						int finalX = (int) (ae.getRawX() - initialTouchX);
						int finalY = (int) (ae.getRawY() - initialTouchY);

						finalX -= 10;
						finalY -= 10;

						// Built from the view's edges with 10 pixels taken from left and top and
						// 20 from right and bottom; when the view-local touch point falls inside
						// it the view follows the finger unclamped, otherwise the position is
						// first clamped to the board.
						Rect mapRect = new Rect(); // Area of this view
						mapRect.left = v.getLeft() - 10;
						mapRect.top = v.getTop() - 10;
						mapRect.right = v.getRight() - 20;
						mapRect.bottom = v.getBottom() - 20;

						v.setAlpha(0.6f); // Make the dragging view
											// transparent
						
						if (mapRect.contains((int)ae.getX(), (int)ae.getY())) {						 
							ViewLayoutHelper.setRelativeViewBounds(v, finalX, finalY, v.getWidth(), v.getHeight());
							// Any movement ends a tap sequence, which lets ACTION_UP treat this
							// gesture as a drop.
							tapCount = 0;
							lastTime = 0;
						} else {
														
							if (finalX + shipWidth > boardRect.right) {
								finalX = (int) (boardRect.right - shipWidth);
							} else if (finalX < boardRect.left) {
								finalX = (int) boardRect.left;
							}
							
							if (finalY + shipHeight > boardRect.bottom) {
								finalY = (int) (boardRect.bottom - shipHeight);
							} else if (finalY < boardRect.top) {
								finalY = (int) boardRect.top;
							}							

							double d = Math.round(finalX) ;
							double e = Math.round(finalY);
							
							ViewLayoutHelper.setLayoutBounds(v, d, e, v.getWidth(), v.getHeight());	
							
							tapCount = 0;
							lastTime = 0;
						}
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					
					if (submitted) {
						return false;
					}
					
					// A cancelled gesture leaves the ship where the last move put it, with its
					// index unchanged.
					dragging = false;
					tapCount = 0;
					lastTime = 0;
					doneButton.setEnabled(true);
					v.setAlpha(1f);
				}
				
				// Returning true consumes the event, so the view keeps receiving the rest of the
				// gesture.
				return true;
			}
		}
	}// End of DragTouchListener

	/**
	 * Positions a ship's image from its index and orientation. rowOf and columnOf give the cell,
	 * which times cellSize is the top-left. The length in cells is 5 for the carrier, 4 for the
	 * battleship, 3 for the destroyer and the submarine, and 2 for the patrol boat. For example,
	 * with cellSize 108 a vertical battleship at row 2, column 3 gets top-left 324, 216 and a size
	 * of 108 by 432.
	 */
	private void layoutShip(ShipPlacement playerShip) {
		
		int cellPosition = playerShip.getIndex();
		int draggingY = ShipBoard.rowOf(cellPosition);
		int draggingX =  ShipBoard.columnOf(cellPosition);
		
		int coordY = (draggingY * cellSize);
		int coordX = (draggingX * cellSize);
		
		int width = cellSize;
		int height = cellSize;
		
		
		
		switch (playerShip.getOrientation()) {
		case HORIZONTAL:			
			switch (playerShip.getShip()) {
			case AIRCRAFT_CARRIER:
				width = (5 * cellSize);
				break;
			case BATTLESHIP:
				width = (4 * cellSize);
				break;
			case DESTROYER:
				width = (3 * cellSize);
				break;
			case PATROL_BOAT:
				width = (2 * cellSize);
				break;	
			case SUBMARINE:
				width = (3 * cellSize);
				break;
			}
			break;
		case VERTICAL:
			width = cellSize;
			
			switch (playerShip.getShip()) {
			case AIRCRAFT_CARRIER:
				height = (5 * cellSize);
				break;
			case BATTLESHIP:
				height = (4 * cellSize);
				break;
			case DESTROYER:
				height = (3 * cellSize);
				break;
			case PATROL_BOAT:
				height = (2 * cellSize);
				break;	
			case SUBMARINE:
				height = (3 * cellSize);
				break;
			}			
			break;
		}
		
		final ImageView image = playerShip.getImage();
		image.setDrawingCacheEnabled(true);
		
		// The image is measured and laid out at an unspecified size so its drawing cache can be
		// built before the real bounds are set.
		image.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		image.layout(0, 0, image.getMeasuredWidth(), image.getMeasuredHeight());
		image.buildDrawingCache(true);

		image.setVisibility(View.VISIBLE);  

		ViewLayoutHelper.setRelativeViewBounds(image, coordX, coordY, width, height);
		
		// Vertical ships are turned by 270 degrees; horizontal ones get no rotation.
		switch (playerShip.getOrientation()) {
		case HORIZONTAL:
			UiUtils.setViewRotation(image, 0);
			break;
		case VERTICAL:
			UiUtils.setViewRotation(image, 270);
			break;
		}
		
		image.setDrawingCacheEnabled(false);
	}
	
	/**
	 * Tries random cells and orientations until ShipBoard.canPlaceAt accepts one against the given
	 * taken cells, then stores the index and lays the ship out. Each try writes its orientation to
	 * the ship, so on success the ship holds the accepted one. RandomUtils.nextInt(99) gives cells
	 * 0 to 98, and the loop makes at most 101 tries before throwing.
	 */
	private void placeRandomly(ShipPlacement ship, ArrayList<Integer> positionsTaken) throws Exception {
		
		int attempts = 0;
	
		do {
			attempts++;
			int placeCell = RandomUtils.nextInt(99);
			ship.setOrientation((RandomUtils.nextInt(2) % 2 == 0) ? Orientation.HORIZONTAL : Orientation.VERTICAL);
			if (ShipBoard.canPlaceAt(ship, placeCell, positionsTaken)) {
				ship.setIndex(placeCell);
								
				layoutShip(ship);
				return;
			}
			
		} while (attempts <= 100);
		
		throw new Exception ("No positions left!");		
	}
	
	/**
	 * The stored email and password must both be non-empty; otherwise the activity is finished and
	 * the caller stops.
	 */
	private boolean checkCredentials() {
		String email = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.getString("email", "");
		String password = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.getString("password", "");
		if (email.equals("") || password.equals("")) {
			finish();
			return false;
		}
		return true;
	}

	/**
	 * Called from onCreate. Each failed check finishes the activity and returns early, and
	 * onCreate then tests isFinishing to skip ship setup.
	 */
	private void loadGame() {
		
		if (isFinishing()) {
			return;
		}
		
		if (!checkCredentials()) {
			return;
		}
	
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}
	
		gameId = extras.getInt(GAME_ID_EXTRA, -1);
	
		if (gameId == -1) {
			finish();
			return;
		}
		
		email = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.getString("email", "");			
		// Lower-cased with Locale.ROOT, so the request and game.sideOf at save time both use the
		// same value.
		email = email.toLowerCase(Locale.ROOT);
			
		if (email.equals("")) {
			finish();
			return;
		}

		// The views are built before the request is sent, and game stays null until the response
		// arrives.
		initViews();
	
		ServerRequests.getGame(this, email, String.valueOf(gameId), true, new ServerRequests.ResultCallback() {
	
			@Override
			public void onResult(final String data) {
				// Parsing and finish run through the handler created in onCreate on the main
				// looper.
				handler.post(new Runnable() {
	
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
	
						game = ShipParser.parse(data);
	
						// A null parse result finishes the activity.
						if (game == null) {
							finish();
							return;
						}
					}
				});
			}
	
			@Override
			public void onError(ServerException ex) {
				
			}
		});
	}
	
	/**
	 * Rebuilds one ship's view. The old view is removed from the board, and a new wrap-content
	 * ImageView is tagged with the ShipPlacement and given the ship's drawable and a new
	 * DragTouchListener. It is then stored on the placement and added to the board. The view field
	 * is replaced, so the done button and onDestroy refer to the newest view.
	 */
	private void addShipView(ShipPlacement ship) {
		
		
		
		switch (ship.getShip()) {
		case AIRCRAFT_CARRIER:			
			fleetBoard.removeView(carrierView);
			carrierView = new ImageView(getApplicationContext());
			RelativeLayout.LayoutParams cset = new RelativeLayout.LayoutParams(-2, -2); // Layout parameter for the ImageView
			carrierView.setScaleType(ImageView.ScaleType.FIT_XY);
			carrierView.setAdjustViewBounds(true);
			carrierView.setLayoutParams(cset);	
			carrierView.setTag(carrier);
			carrierView.setImageDrawable(DrawableCache.getInstance().getDrawable2(getApplicationContext(), "ship_5"));
			carrierView.setOnTouchListener(new DragTouchListener());
			carrier.setImage(carrierView);
			fleetBoard.addView(carrier.getImage(), cset);
			break;
		case BATTLESHIP:			
			fleetBoard.removeView(battleshipView);
			battleshipView = new ImageView(getApplicationContext());
			RelativeLayout.LayoutParams bset = new RelativeLayout.LayoutParams(-2, -2); // Layout parameter for the ImageView
			battleshipView.setScaleType(ImageView.ScaleType.FIT_XY);
			battleshipView.setAdjustViewBounds(true);
			battleshipView.setLayoutParams(bset);	
			battleshipView.setTag(battleship);
			battleshipView.setImageDrawable(DrawableCache.getInstance().getDrawable2(getApplicationContext(), "ship_4"));
			battleshipView.setOnTouchListener(new DragTouchListener());
			battleship.setImage(battleshipView);
			fleetBoard.addView(battleship.getImage(), bset);
			break;
		case DESTROYER:
			fleetBoard.removeView(destroyerView);
			destroyerView = new ImageView(getApplicationContext());
			RelativeLayout.LayoutParams dset = new RelativeLayout.LayoutParams(-2, -2); // Layout parameter for the ImageView
			destroyerView.setScaleType(ImageView.ScaleType.FIT_XY);
			destroyerView.setAdjustViewBounds(true);
			destroyerView.setLayoutParams(dset);	
			destroyerView.setTag(destroyer );
			destroyerView.setImageDrawable(DrawableCache.getInstance().getDrawable2(getApplicationContext(), "ship_3"));
			destroyerView.setOnTouchListener(new DragTouchListener());
			destroyer.setImage(destroyerView);
			fleetBoard.addView(destroyer.getImage(), dset);
			break;
		case PATROL_BOAT:
			fleetBoard.removeView(patrolBoatView);
			patrolBoatView = new ImageView(getApplicationContext());
			RelativeLayout.LayoutParams pset = new RelativeLayout.LayoutParams(-2, -2); // Layout parameter for the ImageView
			patrolBoatView.setScaleType(ImageView.ScaleType.FIT_XY);
			patrolBoatView.setAdjustViewBounds(true);
			patrolBoatView.setLayoutParams(pset);	
			patrolBoatView.setTag(patrolBoat);
			patrolBoatView.setImageDrawable(DrawableCache.getInstance().getDrawable2(getApplicationContext(), "ship_2"));
			patrolBoatView.setOnTouchListener(new DragTouchListener());
			patrolBoat.setImage(patrolBoatView);
			fleetBoard.addView(patrolBoat.getImage(), pset);
			break;
		case SUBMARINE:
			fleetBoard.removeView(submarineView);
			submarineView = new ImageView(getApplicationContext());
			RelativeLayout.LayoutParams sset = new RelativeLayout.LayoutParams(-2, -2); // Layout parameter for the ImageView
			submarineView.setScaleType(ImageView.ScaleType.FIT_XY);
			submarineView.setAdjustViewBounds(true);
			submarineView.setLayoutParams(sset);	
			submarineView.setTag(submarine);
			submarineView.setImageDrawable(DrawableCache.getInstance().getDrawable2(getApplicationContext(), "ship_3"));
			submarineView.setOnTouchListener(new DragTouchListener());
			submarine.setImage(submarineView);
			fleetBoard.addView(submarine.getImage(), sset);
			break;			
		}
	}
	
	/**
	 * Gathers the cells of the four ships other than the given one, at their current indexes, for
	 * the overlap checks during dragging and rotation.
	 */
	private ArrayList<Integer> getOtherShipCells(final ShipPlacement shipPlacement) {
		
		final ArrayList<Integer> otherShipPositions = new ArrayList<Integer>();

		if (shipPlacement.getShip() != ShipType.AIRCRAFT_CARRIER) {
			otherShipPositions.addAll(ShipBoard.shipCellsAt(carrier, carrier.getIndex()));				
		}
		
		if (shipPlacement.getShip() != ShipType.BATTLESHIP) {
			otherShipPositions.addAll(ShipBoard.shipCellsAt(battleship, battleship.getIndex()));
		}
	
		if (shipPlacement.getShip() != ShipType.DESTROYER) {
			otherShipPositions.addAll(ShipBoard.shipCellsAt(destroyer, destroyer.getIndex()));
		}
		
		if (shipPlacement.getShip() != ShipType.SUBMARINE) {
			otherShipPositions.addAll(ShipBoard.shipCellsAt(submarine, submarine.getIndex()));
		}
		
		if (shipPlacement.getShip() != ShipType.PATROL_BOAT) {
			otherShipPositions.addAll(ShipBoard.shipCellsAt(patrolBoat, patrolBoat.getIndex()));
		}
		
		return otherShipPositions;
	}
	
	/**
	 * Inflates the layout, binds the buttons and the board, and installs the click handlers. The
	 * done button stays disabled until randomizeFleet has placed every ship.
	 */
	private void initViews() {	
		
		setContentView(R.layout.fleetactivity);
		DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(this);
		
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.bindActivity(this);
		
		doneButton = (Button) findViewById(R.id.doneButton);		
		boardBackground = (ImageView) findViewById(R.id.gameBoardBg);
		boardBackground.setImageDrawable(DrawableCache.getInstance().getDrawable2(getApplicationContext(), "water"));
		
		randomizeButton = (Button) findViewById(R.id.randomizeButton);
		
		// The randomize button is sized to 90 percent of the screen width, e.g. 972 pixels on a
		// 1080-pixel screen.
		double buttonWidth = metrics.widthPixels * 0.9;		
		ViewLayoutHelper.setButtonWidth(randomizeButton, (int) buttonWidth);
		
		fleetBoard = (RelativeLayout) findViewById(R.id.myFleetGameBoard);
				
		doneButton.setEnabled(false);
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Rejects saving while the game is not loaded, after a save has started, or while
				// a ship is being dragged.
				synchronized (this) {
					
					if (isFinishing()) {
						return;
					}
					
					if (game == null) {
						finish();
						return;
					}
					
					if (submitted || dragging) {
						return;
					}
					
					doneButton.setEnabled(false);
					randomizeButton.setEnabled(false);
					carrierView.setEnabled(false);
					battleshipView.setEnabled(false);
					submarineView.setEnabled(false);
					destroyerView.setEnabled(false);
					patrolBoatView.setEnabled(false);
										
					// Once set, every later touch returns false; nothing in this activity clears
					// it.
					submitted = true;
					
					try {	
						
						// Each ship's cells are written into the template with a digit for that
						// ship, in the order carrier, battleship, submarine, destroyer, patrol
						// boat.
						for (Integer cellPosition : ShipBoard.shipCells(carrier)) {
							boardTemplate = ShipBoard.replaceChar(boardTemplate, cellPosition, Character.valueOf('5'));
						}
						
						for (Integer cellPosition : ShipBoard.shipCells(battleship)) {
							boardTemplate = ShipBoard.replaceChar(boardTemplate, cellPosition, Character.valueOf('4'));
						}
						
						for (Integer cellPosition : ShipBoard.shipCells(submarine)) {
							boardTemplate = ShipBoard.replaceChar(boardTemplate, cellPosition, Character.valueOf('3'));
						}
						
						for (Integer cellPosition : ShipBoard.shipCells(destroyer)) {
							boardTemplate = ShipBoard.replaceChar(boardTemplate, cellPosition, Character.valueOf('2'));
						}
						
						for (Integer cellPosition : ShipBoard.shipCells(patrolBoat)) {
							boardTemplate = ShipBoard.replaceChar(boardTemplate, cellPosition, Character.valueOf('1'));
						}
						
						if (AppConstants.DEBUG_ENABLED) {
							System.out.println("gameBoardTemplate : " + boardTemplate);
						}
						
						// Sends the encoded board along with the stored password and the loaded
						// game's side, player name, turn, status and score; the activity finishes
						// whether the save succeeds or fails.
						ServerRequests.saveFleetPosition(FleetActivity.this, email, PreferenceManager
								.getDefaultSharedPreferences(FleetActivity.this)
								.getString("password", ""), gameId, game.sideOf(email), game.getPlayerName(), game.getTurnNumber(), game.getStatus(), game.getScore(), boardTemplate, new ServerRequests.ResultCallback() {
							
							@Override
							public void onResult(String data) {
								finish();
							}
							
							@Override
							public void onError(ServerException ex) {
								finish();
							}
						});	
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) {							
							e.printStackTrace();
							UiUtils.showMessage(FleetActivity.this, "Error", e.toString());
						}
					}
				}
			}
		});
		
		randomizeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				
				try {
					if (isFinishing()) {
						return;
					}		
					// A randomizing failure finishes the activity; the error is shown only in
					// debug builds.
					randomizeFleet();
				} catch (Exception e) {
					if (AppConstants.DEBUG_ENABLED) {
						UiUtils.showMessage(FleetActivity.this, "Error", e.toString());
						e.printStackTrace();
					}
					finish();
				}
			}
		});
	}
	
	/**
	 * Clears the board and places the ships one by one, each against the cells taken by those
	 * placed before it, then adds the new ship's cells to the list. The patrol boat goes last, so
	 * its cells are never added. A ship that finds no room within placeRandomly's tries throws and
	 * stops the rest.
	 */
	private void randomizeFleet() throws Exception
	{
		
		fleetBoard.removeAllViews();

		ArrayList<Integer> otherShipCellIds = new ArrayList<Integer>();
		
		addShipView(carrier);
		placeRandomly(carrier, otherShipCellIds);	
		otherShipCellIds.addAll(ShipBoard.shipCellsAt(carrier, carrier.getIndex()));
		
		addShipView(submarine);
		placeRandomly(submarine, otherShipCellIds);	
		otherShipCellIds.addAll(ShipBoard.shipCellsAt(submarine, submarine.getIndex()));
		
		addShipView(battleship);
		placeRandomly(battleship, otherShipCellIds);
		otherShipCellIds.addAll(ShipBoard.shipCellsAt(battleship, battleship.getIndex()));
		
		addShipView(destroyer);
		placeRandomly(destroyer, otherShipCellIds);
		otherShipCellIds.addAll(ShipBoard.shipCellsAt(destroyer, destroyer.getIndex()));
						
		addShipView(patrolBoat);
		placeRandomly(patrolBoat, otherShipCellIds);
						
		otherShipCellIds.clear();
		
		doneButton.setEnabled(true);
	}
	
	/**
	 * Sizes the water background to the ten-cell square board, keeping its current top, then
	 * places the fleet; any failure shows the error and finishes the activity.
	 */
	private void layoutBoard() {
		
		int width = cellSize * 10;
		int height = cellSize * 10;
		
		ViewLayoutHelper.setRelativeViewBounds(boardBackground, 0, boardBackground.getTop(), width, height);	
		
		try {
			randomizeFleet();			
		} catch (Exception e) {
			UiUtils.showMessage(this, "Error", e.toString());
			finish();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		// The handler must exist before loadGame, whose server callback posts to it.
		handler = new Handler(Looper.getMainLooper());
		
		displayMetrics = ViewLayoutHelper.getDisplayMetrics(this);
		density = displayMetrics.density;
		
		// Clearing the lowest bit makes the width even before it is split into ten cells, e.g.
		// 1081 pixels becomes 1080, giving a cellSize of 108.
		double boardWidth = displayMetrics.widthPixels & ~0x1;
		cellSize = (int) (boardWidth / 10);
		
		loadGame();
		
		if (isFinishing()) {
			return;
		}
				
		// Ships are created only after loadGame has built the views, each with its type and length
		// in hits; layoutBoard then gives them views and positions.
		carrier = new ShipPlacement();
		carrier.setShip(ShipType.AIRCRAFT_CARRIER);
		carrier.setHits(5);	
		
		submarine = new ShipPlacement();
		submarine.setShip(ShipType.SUBMARINE);
		submarine.setHits(3);	
		
		battleship = new ShipPlacement();
		battleship.setShip(ShipType.BATTLESHIP);
		battleship.setHits(4);
		
		destroyer = new ShipPlacement();
		destroyer.setShip(ShipType.DESTROYER);
		destroyer.setHits(3);
		
		patrolBoat = new ShipPlacement();
		patrolBoat.setShip(ShipType.PATROL_BOAT);
		patrolBoat.setHits(2);
		
		layoutBoard();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (AppConstants.DEBUG_ENABLED) {
			System.out.println("onDestroy");
		}

		if (backButton != null) {
			backButton.clear();
		}

		// The shared bitmap and drawable caches are emptied when this screen is destroyed.
		BitmapCache.getInstance().clearCache();
		DrawableCache.getInstance().clearCache();
		
		// Drops the view and ship references once the activity is destroyed.
		carrierView = null;
		backButton = null;
        battleshipView = null;
        destroyerView = null;
        doneButton = null;
        boardBackground = null;
        patrolBoatView = null;
        randomizeButton = null;
        submarineView = null;
        destroyerView = null;
        submarine = null;
        carrier = null;
        battleship = null;
        patrolBoat = null;
        destroyer = null;
	}

}
