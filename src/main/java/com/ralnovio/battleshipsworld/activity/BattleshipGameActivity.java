/*
 * Runs one turn-based ship-shooting game screen against a game server. It fetches the game through
 * ServerRequests.getGame and parses it with ShipParser into the shared ShipRecord field game, and
 * refreshGameState then shows the player's turn, a waiting state or a finished game. On the
 * player's turn, redrawShots turns cells not yet shot at into tap targets: a first tap aims, and a
 * second tap chains requestShot, sendShot and markDraw through the cannon and ball animations.
 * markDraw updates the board code, saves it locally, and submits the turn after the last miss or
 * once every ship is hit. While the player waits, a Timer reloads the game every 10 or 20 seconds,
 * and non-premium users see a fullscreen ad between a submitted turn and the next step.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellemex.AdSpace;
import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.CounterRegistry;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.ads.AdController;
import com.ralnovio.battleshipsworld.ads.AdManagerConfig;
import com.ralnovio.battleshipsworld.ads.AdTakeoverManager;
import com.ralnovio.battleshipsworld.ads.TakeoverListener;
import com.ralnovio.battleshipsworld.board.BoardLayout;
import com.ralnovio.battleshipsworld.board.ShipAnimator;
import com.ralnovio.battleshipsworld.board.ShipBoard;
import com.ralnovio.battleshipsworld.board.ShipParser;
import com.ralnovio.battleshipsworld.board.ShipPlacement;
import com.ralnovio.battleshipsworld.board.ShipRecord;
import com.ralnovio.battleshipsworld.board.ShotAnimator;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.DateHandler;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.FileHelper;
import com.ralnovio.battleshipsworld.utils.SoundPlayer;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps all screen state in fields shared by the flows below. Every server onResult posts its view
 * work through handler, so that work runs on the main thread; the boolean inputLocked, together
 * with the four disabled buttons, keeps the user out while a shot or submission is in progress.
 */
public class BattleshipGameActivity extends Activity {
	/**
	 * Key for the game id in the incoming intent, in saved instance state, and in the intents this
	 * screen starts for chat and for the fleet screen.
	 */
	public static final String GAME_ID_EXTRA = "gameID";
	private static final String LOG_TAG = "BattleshipGameActivity";
	/**
	 * Ids that loadSounds registers with soundPlayer, each tied to one raw sound resource; the
	 * play helpers pass the same ids back to play.
	 */
	private static final int SOUND_ELEVATOR = 1;
	private static final int SOUND_AIM = 2;
	private static final int SOUND_HIT = 3;
	private static final int SOUND_MISS = 4;
	private static final int SOUND_SINK = 5;
	/**
	 * Angle in degrees that redrawShots applies to every wreckage marker; it returns 0, so the
	 * markers are not rotated.
	 */
	public float getShotRotation() {
		return 0.0f;
	}
	private RelativeLayout bannerLayout;
	private BoardLayout boardLayout;
	private ImageView shot1;
	private ImageView shot2;
	private ImageView shot3;
	private ImageView cannon;
	private ImageView cannonBallImage;
	private TextView chatCounter;
	private RelativeLayout gameBoard;
	private RelativeLayout gameBoardBricks;
	private RelativeLayout myFleetGameBoard;
	private ImageView deck;
	private ImageView deckShadow;
	private ShipAnimator cannonView;
	private ShotAnimator cannonBallView;
	private ImageView myFleet;
	private ImageView chat;
	private ImageView menu;
	private ImageView back;
	/**
	 * When true, redrawShots and redrawBoard skip the tap targets, the shot text and the cannon
	 * setup even on the player's turn; it starts false.
	 */
	private boolean viewOnly = false;
	private int gameId;
	private TextView gameInfo;
	private ImageView gameInfoBg;
	private ImageView gameBg;
	private ImageView gameBoardBg;
	private float boardOffset;
	private ImageView logoBoard;
	private ImageView player1Bg;
	private TextView player1ScoreCounter;
	private TextView player2ScoreCounter;
	private TextView playerOne;
	private TextView playerTwo;
	private ImageView player2Bg;
	private ImageView player1Ball;
	private TextView player1Title;
	private ImageView player2Ball;
	private TextView player2Title;
	/**
	 * True while the own-fleet overlay is shown. The fleet button opens the overlay only when this
	 * is false, and MyFleetCloseListener and refreshGameState close it only when it is true.
	 */
	private boolean myFleetOpen = false;
	/**
	 * Set in onCreate and used for the cell size, widthPixels / 10, and for scaling the marker
	 * offset by density; requestShot fills it again if it is null.
	 */
	private DisplayMetrics displayMetrics = null;
	/**
	 * While true, the next own-turn refresh rebuilds the ad providers before loading an ad.
	 * refreshGameState then clears it, and the flows that stay on screen after a submit set it
	 * back to true.
	 */
	private boolean firstAdLoad = true;
	/**
	 * Gate shared by the shot listener, the fleet overlay, updateChatButton and the back and key
	 * handlers; each shooting or submitting flow clears it when it ends.
	 */
	private boolean inputLocked = false;
	private SoundPlayer soundPlayer;
	/**
	 * Board index of the cell being fired at. It is set from the tapped view's tag, then read by
	 * the cannon and ball animations, by markDraw and by both submit requests.
	 */
	private int shotIndex;
	/**
	 * Every cell view currently on gameBoardBricks, each tagged with its Integer board index;
	 * redrawShots rebuilds the list from scratch on each redraw.
	 */
	private ArrayList<ImageView> shotViews = new ArrayList<ImageView>();
	/**
	 * -1 means no cell is aimed; otherwise it holds the index that the first tap marked with the
	 * aim image.
	 */
	private int aimedPosition = -1;
	/**
	 * Sunk flags for the board being fired at, set by updateSunkFlags and drawFleet; redrawShots
	 * uses them to choose between a wreckage marker and an empty cell under a revealed ship.
	 */
	private boolean carrierSunk = false;
	private boolean battleshipSunk = false;
	private boolean submarineSunk = false;
	private boolean destroyerSunk = false;
	private boolean patrolBoatSunk = false;
	/**
	 * Choice index shared by each dialog's list and its OK button. Every dialog resets it to -1,
	 * so pressing OK without choosing matches no case.
	 */
	private int selectedMenuItem;
	/**
	 * Parsed game state. It is replaced on every load and every submit result, and set to null in
	 * onDestroy.
	 */
	private ShipRecord game;
	/**
	 * Stored email in lower case; it is the key passed to every per-player getter of ShipRecord.
	 */
	private String playerEmail;
	/**
	 * Attached to every tap-target cell on the player's turn. A first tap on a cell moves the aim
	 * marker there and releases input. A second tap on the same cell clears the marker and starts
	 * the shot chain, and input then stays locked until markDraw or a submission releases it.
	 */
	final private View.OnClickListener shotClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View aView) {
			// Inside the anonymous class, this refers to the listener object, so the lock guards
			// the listener itself and not the activity.
			synchronized ( this ) {
				if ( !inputLocked ) {
					// All four buttons are disabled before the branch is chosen; the aim branch
					// enables them again at its end, and the fire branch leaves that to markDraw.
					inputLocked = true;
					setMyFleetDisabled();
					setBackDisabled();
					setChatDisabled();
					setMenuDisabled();
					int shotPosition = (Integer) aView.getTag();
			
					// A second tap on the aimed cell fires the shot
					if ( aimedPosition == shotPosition ) {
						// redrawShots gives letters, '-' and digits separate branches, so each
						// index has at most one view in shotViews; the first view with a matching
						// tag is therefore the tapped cell.
						ImageView cancelAim = null;
						for( ImageView candidate : shotViews ) {
							if ( candidate != null && candidate.getTag().equals(shotPosition) ) {
								cancelAim = candidate;
								cancelAim.setImageDrawable( null );
								break;
							}
						}
						if ( cancelAim != null ) {
							// The tag read here equals shotPosition, because the loop above
							// matched on it.
							shotIndex = (Integer) cancelAim.getTag();
							requestShot();
						}
						aimedPosition = -1;
					}
					else {
						// A single pass both clears the old marker and draws the new one. When
						// aimedPosition is -1, no tag matches the first test, so only the new
						// marker appears.
						for ( ImageView candidate : shotViews ) {
							if ( candidate != null ) {
								if ( candidate.getTag().equals( aimedPosition ) ) {
									candidate.setImageDrawable( null );
								}
								if ( candidate.getTag().equals( shotPosition ) ) {
									candidate.setImageDrawable( null );
									candidate.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "aim" ) );
									animateShotView( candidate );
								}
							}
						}
						// Example: tapping cell 23 and then cell 47 moves the marker from 23 to
						// 47, and one more tap on 47 fires at it.
						aimedPosition = shotPosition;
						inputLocked = false;
						enableMyFleetButton();
						enableBackButton();
						updateChatButton();
						enableMenuButton();
					}
				}

			}
		}
	};
	/**
	 * Mirrors onPause and onResume; the refresh task skips its reload while this is true.
	 */
	private boolean paused = false;
	/**
	 * Handler on the main looper, created in onCreate. Server callbacks post their view work to
	 * it, and onDestroy clears its queue.
	 */
	private Handler handler = null;
	/**
	 * Polling state owned by scheduleGameRefresh. refreshGameState and onDestroy cancel both and
	 * set them to null, so that a later schedule can start a new timer.
	 */
	private TimerTask refreshTask;
	private Timer refreshTimer;
	private boolean pendingFlag = false;
	/**
	 * Current fullscreen ad controller, or null when there is none. loadAd fills it, and each
	 * show, failure or teardown path unregisters it and sets it back to null.
	 */
	private AdController adTakeover = null;
	/**
	 * Animation listener whose three callbacks do nothing; one instance is shared as noOpListener
	 * for the aim rotation.
	 */
	private class NoOpAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationEnd(final Animation aAnimation) {
		}

		@Override
		public void onAnimationRepeat(final Animation aAnimation) {
		}

		@Override
		public void onAnimationStart(final Animation aAnimation) {
		}
	}
	private final NoOpAnimationListener noOpListener = new NoOpAnimationListener();
	/**
	 * Misses left in the current turn, starting at 3. Only a miss decreases it, and
	 * restoreCurrentGame reloads it from a saved turn.
	 */
	private int shotsLeft = 3;
	private final MyFleetCloseListener myFleetCloseListener = new MyFleetCloseListener();
	/**
	 * Single listener instance that loadAd binds to every ad controller it creates or reuses.
	 */
	private AdSplashListener adListener = new AdSplashListener();
	
	/**
	 * Builds the overlay of the player's own board from game.getTextFor(playerEmail). Sunk ships
	 * are drawn with a red border and reduced alpha, hit cells of ships not yet sunk get a red
	 * cross, and '-' cells get a miss marker. Every piece receives MyFleetCloseListener, so a tap
	 * anywhere closes the overlay. Nothing happens without a loaded game or while input is locked.
	 */
	private void showMyFleetBoard() {
		if ( game != null && !this.inputLocked ) {
			// Old overlay children are unbound and removed first, so opening the overlay again
			// does not stack views.
			UiUtils.unbindDrawables( myFleetGameBoard );
			myFleetGameBoard.removeAllViews();
			
			LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			View myFleetGameGuiView = inflater.inflate( R.layout.myfleetboard, null );
		
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
			layoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE );
			layoutParams.addRule( RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE );
			myFleetGameBoard.setOnClickListener( myFleetCloseListener );

			TextView history;
			history = (TextView) myFleetGameGuiView.findViewById( R.id.previous_text );
			// When getHitCount() returns 1, shows a hit summary against 17 cells in total: 5 hits
			// gives hitsLeft 12, and 17 hits switches to the all-destroyed message. For any other
			// value, the game's code value text is shown instead.
			if ( game.getHitCount() == 1 ) {
				int totalHits = 17;
				int myHits = ShipBoard.countHits( game.getTextFor(playerEmail) );
				int hitsLeft = totalHits - myHits;
				if ( hitsLeft == 0 ) {
					history.setText( getString( R.string.all_your_destroyed ) );
				}
				else
				{
					history.setText( String.format( getString( R.string.hits_on_your_fleet ), game.getStatusFor(playerEmail),
																		ShipBoard.countHits( game.getTextFor(playerEmail) ),
																		hitsLeft ) );
				}

			} else {
				history.setText( game.getCodeValue() );
			}

			ImageView boardBg;
			boardBg = (ImageView) myFleetGameGuiView.findViewById( R.id.bg_board );
			
			boardBg.setOnClickListener( myFleetCloseListener );

			
			boardBg.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "water" ) );
			
			boardLayout.layoutShipViewLeft( boardBg );

			myFleetGameBoard.setBackgroundColor( Color.BLACK );
			myFleetGameBoard.addView( myFleetGameGuiView, layoutParams );
			
			String playersCode = game.getTextFor(playerEmail);
			
			boolean revealedCarrier = false;
			boolean revealedBattleship = false;
			boolean revealedSubmarine = false;
			boolean revealedDestroyer = false;
			boolean revealedPatrolBoat = false;

			// loadShips gives one placement per ship. Each is placed by boardLayout and added
			// whether revealed or not, and the revealed flags record sunk ships so their cells are
			// not crossed again below.
			List<ShipPlacement> currentShips = ShipBoard.loadShips( getApplicationContext(), playersCode );
			
			for ( ShipPlacement boat : currentShips ) {
				boardLayout.placeShip( boat );
				
				switch(boat.getShip()) {
					case AIRCRAFT_CARRIER:
						if ( ShipBoard.isCarrierSunk( playersCode ) ) {
							boat.reveal();
							ImageView image = boat.getImage();
							image.setOnClickListener( myFleetCloseListener );
							image.setAlpha( 0.6f );
							boat.getImage().setBackgroundResource( R.drawable.border_red );
							revealedCarrier = true;
						}
						break;
					case BATTLESHIP:
						if ( ShipBoard.isBattleshipSunk( playersCode ) ) {
							boat.reveal();
							ImageView image = boat.getImage();
							image.setOnClickListener( myFleetCloseListener );
							image.setAlpha( 0.6f );
							boat.getImage().setBackgroundResource( R.drawable.border_red );
							revealedBattleship = true;
						}
						break;
					case SUBMARINE:
						if ( ShipBoard.isSubmarineSunk( playersCode ) ) {
							boat.reveal();
							ImageView image = boat.getImage();
							image.setOnClickListener( myFleetCloseListener );
							image.setAlpha( 0.6f );
							boat.getImage().setBackgroundResource( R.drawable.border_red );
							revealedSubmarine = true;
						}
						break;
					case DESTROYER:
						if ( ShipBoard.isDestroyerSunk( playersCode ) ) {
							boat.reveal();
							ImageView image = boat.getImage();
							image.setOnClickListener( myFleetCloseListener );
							image.setAlpha( 0.6f );
							boat.getImage().setBackgroundResource( R.drawable.border_red );
							revealedDestroyer = true;
						}
						break;
					case PATROL_BOAT:
						if ( ShipBoard.isPatrolSunk( playersCode ) ) {
							boat.reveal();
							ImageView image = boat.getImage();
							image.setOnClickListener( myFleetCloseListener );
							image.setAlpha( 150 );
							boat.getImage().setBackgroundResource( R.drawable.border_red );
							revealedPatrolBoat = true;
						}
						break;
				}
				myFleetGameBoard.addView( boat.getImage() );
			}

			ArrayList<ImageView> taggedShotViews = new ArrayList<ImageView>();
			ImageView cell;
			
			// Walks all 100 cells, so the code must hold at least 100 characters or substring
			// throws. Letters of ships not yet sunk become red crosses and '-' cells become miss
			// markers; digits and letters of sunk ships add nothing here.
			for ( int index = 0; index < 100; index++ ) {
				String shipCode = playersCode.substring( index, index + 1 );

				if ( ( shipCode.equals( "A" ) && !revealedCarrier )
						|| ( shipCode.equals( "B" ) && !revealedBattleship )
						|| ( shipCode.equals( "D" ) && !revealedDestroyer )
						|| ( shipCode.equals( "P" ) && !revealedPatrolBoat )
						|| ( shipCode.equals( "S" ) && !revealedSubmarine ) ) {
					cell = new ImageView( getApplicationContext() );
					cell.setLayoutParams( new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT ) );
					cell.setTag( new Integer( index ) );
					cell.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "redcross" ) );
					cell.setOnClickListener( myFleetCloseListener );
					taggedShotViews.add( cell );
				}
				else if ( shipCode.equals( "-" ) ) {
					cell = new ImageView( getApplicationContext() );
					cell.setLayoutParams( new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT ) );
					cell.setTag( new Integer( index ) );
					cell.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "miss" ) );
					cell.setOnClickListener( myFleetCloseListener );
					taggedShotViews.add( cell );
				}

			}

			// A cell is one tenth of the screen width. On a 1080-pixel-wide screen each cell is
			// 108 px, so the cell at row 2, column 3 starts at x 324 and at y 216 plus the marker
			// width scaled by density.
			int myFleetSize = displayMetrics.widthPixels / 10;

			for ( ImageView shotView : taggedShotViews ) {
				if ( shotView != null ) {
					int yPos = ShipBoard.rowOf( (Integer) shotView.getTag() );
					int xPos = ShipBoard.columnOf( (Integer) shotView.getTag() );
					if ( yPos > -1 || xPos > -1 ) {
						ViewLayoutHelper.setLayoutBounds( shotView, xPos * myFleetSize, yPos * myFleetSize + boardLayout.getMarkersWidth()
								* displayMetrics.density, myFleetSize, myFleetSize );

						myFleetGameBoard.addView( shotView );
					}
				}
			}
			
			// Shown, laid out and brought to the front last, so the finished overlay covers the
			// game board.
			myFleetGameBoard.setVisibility( View.VISIBLE );
			myFleetGameBoard.requestLayout();
			myFleetGameBoard.bringToFront();
		}
	}

	/**
	 * Greys out the back button by turning clickable and enabled off and showing the pressed
	 * image. The chat, menu and fleet setters below follow the same pattern, and the enable
	 * methods undo it.
	 */
	private void setBackDisabled() {
		if ( AppConstants.DEBUG_ENABLED ) {
			Log.d( LOG_TAG, "setBackDisabled" );
		}
		back.setClickable( false );
		back.setEnabled( false );
		back.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "button_back_down" ) );
	}

	private void setChatDisabled() {
		chat.setClickable( false );
		chat.setEnabled( false );
		chat.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "button_chat_down" ) );
	}

	/**
	 * Does nothing while input is locked, so locked flows keep chat disabled. Otherwise accounts
	 * that UiUtils.isGuestAccount reports as guests keep it disabled, and all others get it
	 * enabled.
	 */
	private void updateChatButton() {
		if ( !this.inputLocked ) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
			final String email = prefs.getString( "email", "" );
			if ( UiUtils.isGuestAccount( email ) ) {
				chat.setClickable( false );
				chat.setEnabled( false );
				chat.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "button_chat_down" ) );
			} else {
				chat.setClickable( true );
				chat.setEnabled( true );
				chat.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "button_chat" ) );
			}
		}
	}

	private void setMenuDisabled() {
		menu.setClickable( false );
		menu.setEnabled( false );
		menu.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "button_menu_down" ) );
	}

	private void setMyFleetDisabled() {
		myFleet.setClickable( false );
		myFleet.setEnabled( false );
		myFleet.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "button_myfleet_down" ) );
	}

	/**
	 * Reads fresh display metrics on every call. The slide animations use the result as the
	 * distance the fleet overlay travels.
	 */
	private float getScreenHeight() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( metrics );

		return metrics.heightPixels;
	}

	/**
	 * First step of the shot chain: moves the cannon to the target's column, and continues with
	 * sendShot only when that animation reports it has finished.
	 */
	private void requestShot() {
		if (this.displayMetrics == null) {
			displayMetrics = ViewLayoutHelper.getDisplayMetrics(this);			
		}
		final int shipColumn = ShipBoard.columnOf( this.shotIndex );
		cannonView.moveToColumn(shipColumn, new ShipAnimator.FinishCallback() {
			@Override
			public void onFinished() {
				sendShot();	
			}		
		});
	}

	/**
	 * Second step: flies the ball from the cannon's current y position to the target's row and
	 * column, then calls markDraw when it lands.
	 */
	private void sendShot() {
		cannonBallView.animateShot(ShipBoard.columnOf( shotIndex ), this.cannonView.getViewY(),
										ShipBoard.rowOf(shotIndex), new ShotAnimator.ImageShotAnimatorCallback() {			
			@Override
			public void onFinished() {
				markDraw();				
			}
		});

	}
	
	/**
	 * Last step: records the shot in the code read from getAltTextFor, plays the matching sound,
	 * and decides whether the turn goes on or is submitted. A miss, where shipStatusAt returns 0,
	 * costs one of the three shots, while a hit costs none. In both cases the code and shot count
	 * are saved locally and the board is rebuilt.
	 */
	private void markDraw() {
		if ( AppConstants.DEBUG_ENABLED ) {
			Log.d( LOG_TAG, "markDraw" );
		}
		String shipCode = this.game.getAltTextFor( this.playerEmail );

		int shipStatus = ShipBoard.shipStatusAt( shipCode, this.shotIndex );

		String newShipCode = ShipBoard.encodeCell( shipCode, this.shotIndex );
		
		this.game.assignText( this.playerEmail, newShipCode );
		
		if ( shipStatus == 0 ) {
			this.playMissSound();

			// Example: starting from 3 shots, a first miss leaves 2 and animates shot1; the next
			// misses animate shot2 and then shot3.
			this.shotsLeft--;
			
			final Animation animation = AnimationUtils.loadAnimation( this, R.anim.scale_ball );

			animation.setAnimationListener( new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd( final Animation aAnimation ) {	
					toggleCannonballImages();
				}
				@Override
				public void onAnimationRepeat( final Animation aAnimation ) {
				}
				@Override
				public void onAnimationStart( final Animation aAnimation ) {
				}
			} );

			// The scale animation runs on the icon of the shot just used. When it ends,
			// toggleCannonballImages hides that icon.
			switch ( this.shotsLeft ) {
			case 0: {
				shot3.setAnimation( animation );
				break;
			}
			case 1: {
				shot2.setAnimation( animation );
				break;
			}
			case 2: {
				shot1.setAnimation( animation );
			}
			}

			animation.start();

			// With no shots left, the turn is submitted and input stays locked; otherwise input
			// and the buttons are released for the next aim.
			if ( this.shotsLeft <= 0 ) {
				submitTurnAction();
			}
			else {
				this.inputLocked = false;
				enableBackButton();	
				updateChatButton();
				enableMenuButton();
				enableMyFleetButton();
			
				updateShotsLeftText();
			}
		} 
		else {
			// Checked on the updated code: the shot sank the ship when no cell holds the ship's
			// digit (the cell's code before the shot) any more.
			boolean sunk = ShipBoard.countMatches(newShipCode, shipCode.substring(this.shotIndex, this.shotIndex + 1)) == 0;
			if ( sunk ) {
				playSinkSound();
			}
			else {
				playHitSound();
			}
			
			// A hit keeps the turn going unless every ship is now hit, in which case the turn is
			// submitted at once.
			if (ShipBoard.allShipsHit(this.game.getAltTextFor( this.playerEmail ))) {
				submitTurnAction();	
			}
			else {
				this.inputLocked = false;
				enableBackButton();	
				updateChatButton();
				enableMenuButton();
				enableMyFleetButton();
				
				updateShotsLeftText();
			}
		}
		// Saving after every shot lets restoreCurrentGame resume a partly played turn when the
		// game is loaded again before it has been submitted.
		saveCurrentGame();		
		redrawShots();
	}

	/**
	 * The singular string is used for 1 or 0: shotsLeft 2 gives shots_left and 1 gives shot_left.
	 * The game's code value is filled into num_shot_left after the count.
	 */
	private void updateShotsLeftText() {
		String resultMessage = "";
		String shots = "";
		if (this.shotsLeft > 1) {
			shots = getString(R.string.shots_left);
		}
		else {
			shots = getString(R.string.shot_left);
		}
		
		resultMessage = String.format(getString(R.string.num_shot_left), this.shotsLeft, shots, this.game.getCodeValue());
		
		this.gameInfo.setText(resultMessage);
		this.gameInfo.setSelected(true);
	}

	/**
	 * Plays only when the 'sound' preference is on, which defaults to off. An OutOfMemoryError
	 * thrown by the player is caught, so a failed sound does not interrupt the shot flow.
	 */
	private void playAimSound() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		boolean soundOn = prefs.getBoolean( "sound", false );

		if ( soundOn ) {
			try {
				soundPlayer.play( SOUND_AIM );
			} catch ( OutOfMemoryError aMemError ) {
				if ( AppConstants.DEBUG_ENABLED ) {
				}
			}
		}
	}

	/**
	 * Same preference gate and error handling as playAimSound, used for a hit that does not sink a
	 * ship.
	 */
	private void playHitSound() {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		final boolean soundOn = prefs.getBoolean( "sound", false );

		if ( soundOn ) {
			try {
				soundPlayer.play( SOUND_HIT );
			} catch ( final OutOfMemoryError aMemError ) {
				if ( AppConstants.DEBUG_ENABLED ) {
					aMemError.printStackTrace();
				}
			}
		}
	}	
	/**
	 * Same gate and error handling, used when markDraw finds that the shot sank a ship.
	 */
	private void playSinkSound() {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		final boolean soundOn = prefs.getBoolean( "sound", false );

		if ( soundOn ) {
			try {
				soundPlayer.play( SOUND_SINK );
			} catch ( final OutOfMemoryError aMemError ) {
				if ( AppConstants.DEBUG_ENABLED ) {
					aMemError.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shows the last shotsLeft of the three icons and hides the rest: 2 keeps shot2 and shot3
	 * visible, and 0 hides all three. Values outside 0 to 3 change nothing.
	 */
	private void toggleCannonballImages() {
		Log.d("BW", "toggleCanonballImages "+shotsLeft);
	
		if (this.shotsLeft == 0) {
			this.shot1.setVisibility( View.INVISIBLE );
			this.shot2.setVisibility( View.INVISIBLE );
			this.shot3.setVisibility( View.INVISIBLE );
		}
		else if (this.shotsLeft == 1) {
			this.shot1.setVisibility( View.INVISIBLE );
			this.shot2.setVisibility( View.INVISIBLE );
			this.shot3.setVisibility( View.VISIBLE );

		}
		else if (this.shotsLeft == 2) {
			this.shot1.setVisibility( View.INVISIBLE );
			this.shot2.setVisibility( View.VISIBLE );
			this.shot3.setVisibility( View.VISIBLE );
		} 
		else if (this.shotsLeft == 3) {
			this.shot1.setVisibility( View.VISIBLE );
			this.shot2.setVisibility( View.VISIBLE );
			this.shot3.setVisibility( View.VISIBLE );
		} 
	}

	/**
	 * Same gate and error handling, used for a missed shot.
	 */
	private void playMissSound() {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		final boolean soundOn = prefs.getBoolean( "sound", false );

		if ( soundOn ) {
			try {
				soundPlayer.play( SOUND_MISS );
			} catch ( final OutOfMemoryError aMemError ) {
				if ( AppConstants.DEBUG_ENABLED ) {
					aMemError.printStackTrace();
				}
			}
		}
	}

	/**
	 * Ends a turn: a board on which every ship is hit goes through submitFinalDraw, and any other
	 * board through submitDraw.
	 */
	private void submitTurnAction() {
		this.gameInfo.setText( getString( R.string.submitting_draw ) );
		this.gameInfo.setSelected( true );

		if ( ShipBoard.allShipsHit( game.getAltTextFor( this.playerEmail ) ) ) {
			submitFinalDraw();
		} else {
			submitDraw();
		}
	}
	/**
	 * Closes the fleet overlay. It flips myFleetOpen, slides the overlay down by the screen height
	 * plus 10 px over 500 ms, and only when the slide ends hides it and releases its views. Taps
	 * while the overlay is already closed do nothing.
	 */
	private class MyFleetCloseListener implements View.OnClickListener {

		@Override
		public void onClick( final View aView ) {
			if ( myFleetOpen ) {
				myFleetOpen = !myFleetOpen;

				Animation slide = new TranslateAnimation( 0.0f, 0.0f, 0.0f, getScreenHeight() + 10 );
				slide.setDuration( 500 );
				slide.setFillAfter( false );

				slide.setAnimationListener( new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd( final Animation animation ) {
						myFleetGameBoard.setVisibility( View.INVISIBLE );

						UiUtils.unbindDrawables( myFleetGameBoard );
						myFleetGameBoard.removeAllViews();
					}

					@Override
					public void onAnimationRepeat( final Animation animation ) {
					}

					@Override
					public void onAnimationStart( final Animation animation ) {
					}
				} );

				myFleetGameBoard.startAnimation( slide );
			}
		}
	}
	/**
	 * Sends the finishing shot with the stored credentials, the game fields, the code and the last
	 * shotIndex. An error finishes the screen. A result deletes the saved turn and replaces game
	 * with the parsed response; if parsing gives null the screen finishes, otherwise the board is
	 * redrawn, input is released and the game-over dialog is shown.
	 */
	private void submitFinalDraw() {
		ServerRequests.makeFinalDraw(this, PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getString(
																		"email",
																		"" ), PreferenceManager
				.getDefaultSharedPreferences( getApplicationContext() ).getString( "password", "" ), this.game.getShipNumber(),
				this.game.sideOf( this.playerEmail ), game.getPlayerName(), game.getTurnNumber(), game.getStatus(), game.getScore(), this.game.getAltTextFor( this.playerEmail ), this.shotIndex,
				new ServerRequests.ResultCallback() {
					@Override
					public void onError( final ServerException error ) {
						finish();
					}

					@Override
					public void onResult( final String aResult ) {
						handler.post( new Runnable() {
							@Override
							public void run() {
								// The saved turn is keyed by ship number and is deleted once the
								// server has the shot, so a later load cannot restore it.
								FileHelper.deleteStoredFile( getApplicationContext(), "currentGame" + game.getShipNumber() );

								UiUtils.unbindDrawables( gameBoardBricks );

								game = ShipParser.parse( aResult );
								if ( game == null ) {
									finish();
								} else {
									inputLocked = false;
									updateScoreboard();
									redrawBoard();
									enableMyFleetButton();
									updateChatButton();
									enableBackButton();
									enableMenuButton();

									showGameOverDialog();
								}
							}
						} );
					}
				} );
	}

	/**
	 * Sends a non-final turn the same way, then shows the parsed state through
	 * refreshGameState(false), which leaves the buttons disabled when it is not the player's turn.
	 * After the transition delay, the premium settings or the ad flow decide whether the screen
	 * stays and polls or closes.
	 */
	private void submitDraw() {
		if ( AppConstants.DEBUG_ENABLED ) {
			Log.d( LOG_TAG, "submitDraw" );
		}
		ServerRequests.makeDraw( this, PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getString(
																			"email",
																			"" ),
				 PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getString( "password",
																							"" ),
				 game.getShipNumber(),
				 game.sideOf(this.playerEmail),
				 game.getPlayerName(),
				 game.getTurnNumber(),
				 game.getStatus(),
				 game.getScore(),
				 game.getAltTextFor(this.playerEmail),
				 this.shotIndex,  new ServerRequests.ResultCallback() {
					@Override
					public void onError( final ServerException error ) {
						finish();
					}

					@Override
					public void onResult( final String aResult ) {
						handler.post( new Runnable() {
							@Override
							public void run() {
								FileHelper.deleteStoredFile( getApplicationContext(), "currentGame" + game.getShipNumber() );
								game = ShipParser.parse( aResult );
								if ( game == null ) {
									finish();
								} else {
									updateScoreboard();
									redrawBoard();
									refreshGameState( false );

									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
									// The float is cast to int before the multiplication, so only
									// whole seconds count: the default 2.0 gives 2000 ms, and 2.5
									// would also give 2000 ms.
									final int androidTransitionTime = (int) prefs.getFloat( "android_transition_sec",
																								2.0f ) * 1000;
									
									handler.postDelayed( new Runnable() {
										public void run() {
											SharedPreferences prefs;
											prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
											final boolean premiumApp = prefs.getBoolean("premiumApp", false);

											// Premium users skip ads. With
											// premiumAppGameListAfterSubmit set they stay and
											// poll; otherwise the screen closes.
											if (premiumApp) {
												prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
												final boolean gotoGameListAfterSubmit = prefs.getBoolean("premiumAppGameListAfterSubmit", false);
												
												if ( gotoGameListAfterSubmit ) {
													inputLocked = false;
													updateChatCounter();
													enableBackButton();
													updateChatButton();
													enableMenuButton();
													enableMyFleetButton();

													scheduleGameRefresh();
												}
												else {
													BattleshipGameActivity.this.finish();
												}
											} else {										
												checkAdOrDelay();
											}
										}
									}, androidTransitionTime );
								}
							}
						} );
					}
				} );
	}

	/**
	 * Shows a loaded fullscreen ad, loading one first when none exists; the return after showAd
	 * leaves the rest of the flow to AdSplashListener.onClose. A controller that has not loaded is
	 * unregistered and dropped, and control falls through to finishOrContinue.
	 */
	private void checkAdOrDelay() {
		if ( AppConstants.DEBUG_ENABLED ) {
			Log.d( LOG_TAG, "checkStayInGameOrDelay" );
		}
			if ( adTakeover != null ) {
				if ( AppConstants.DEBUG_ENABLED ) {
					Log.d( LOG_TAG, "1. Has a takeover" );
				}
				if ( adTakeover.isAdLoaded() ) {
					if ( AppConstants.DEBUG_ENABLED ) {
						Log.d( LOG_TAG, "is ready to show" );
					}
					adTakeover.setAdViewToRoot( bannerLayout, this );
					adTakeover.showAd();
					// Called with its boolean result unused.
					AdManagerConfig.isTimeToShowDelay( getBaseContext() );
					return;
				} else {
					AdTakeoverManager.getInstance().unregisterProviders();
					adTakeover.unRegisterAd();
					adTakeover = null;
				}
			} else {
				loadAd(false);
				if ( adTakeover != null ) {
					if ( AppConstants.DEBUG_ENABLED ) {
						Log.d( LOG_TAG, "2. Has a takeover" ); 
					}
					if ( adTakeover.isAdLoaded() ) {
						if ( AppConstants.DEBUG_ENABLED ) {
							Log.d( LOG_TAG, "is ready to show" );
						}
						UiUtils.showDebugToast( getBaseContext(), "Ad is ready to show" );
						adTakeover.setAdViewToRoot( bannerLayout, this );
						adTakeover.showAd();
						AdManagerConfig.isTimeToShowDelay( getBaseContext() );
						return;
					} else {
						AdTakeoverManager.getInstance().unregisterProviders();
						adTakeover.unRegisterAd();
						adTakeover = null;
					}

				}
			}
		
		finishOrContinue();
		
	}

	/**
	 * First opens the ad splash screen when AdManagerConfig reports it is time. Then, with
	 * premiumAppGameListAfterSubmit set, it drops any ad and, after the transition delay, releases
	 * input and starts polling; without it, it drops any ad and finishes.
	 */
	private void finishOrContinue() {
		if ( AppConstants.DEBUG_ENABLED ) {
			Log.d( LOG_TAG, "checkDelay" );
		}
		if ( AdManagerConfig.isTimeToShowDelay( getBaseContext() ) ) {
			final Intent reuse = new Intent( "com.ralnovio.battleshipsworld.activity.ADSPLASH" );
			startActivity( reuse );
		}

		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		final boolean gotoGameListAfterSubmit = prefs.getBoolean( "premiumAppGameListAfterSubmit", false );

		if ( gotoGameListAfterSubmit ) {				
			if ( adTakeover != null ) {
				AdTakeoverManager.getInstance().unregisterProviders();
				adTakeover.unRegisterAd();
				adTakeover = null;
			}

			SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
			final int androidTransitionTime = (int) prefs2.getFloat( "android_transition_sec",
																			2.0f ) * 1000;
			handler.postDelayed( new Runnable() {
				public void run() {
					inputLocked = false;
					updateChatCounter();
					enableBackButton();
					updateChatButton();
					enableMenuButton();
					enableMyFleetButton();
					scheduleGameRefresh();
				}
			}, androidTransitionTime );
			// Set so that the next own-turn refresh rebuilds the ad providers.
			firstAdLoad = true;
		}
		else {
		
			if ( adTakeover != null ) {
				AdTakeoverManager.getInstance().unregisterProviders();
				adTakeover.unRegisterAd();
				adTakeover = null;
			}

			
			finish();
		}
		
	}


	/**
	 * Receives the fullscreen ad's events. onClose and onFailedLoad end the post-submit flow in
	 * the same two ways as finishOrContinue: stay and poll, or finish. onLoaded only logs.
	 */
	private class AdSplashListener implements TakeoverListener {

		@Override
		public void onClose() {
			if ( !isFinishing() ) {
				// The cleanup runs one second after the close. isFinishing is checked again inside
				// because the activity may start finishing during that delay.
				handler.postDelayed( new Runnable() {
					public void run() {
						if ( !isFinishing() ) {
							bannerLayout.setVisibility( View.GONE );
							if ( adTakeover != null ) {
								adTakeover.unRegisterAd();
							}
							adTakeover = null;
														
							if ( AppConstants.DEBUG_ENABLED ) {
								Log.d( LOG_TAG, "AdSplashListener.onClose" );
							}
							
							AdTakeoverManager.getInstance().unregisterProviders();

							SharedPreferences prefs;
							prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
							final boolean gotoGameListAfterSubmit = prefs.getBoolean( "premiumAppGameListAfterSubmit", false );

							if ( gotoGameListAfterSubmit ) {
								inputLocked = false;
								firstAdLoad = true;
								updateChatCounter();
								enableBackButton();
								updateChatButton();
								enableMenuButton();
								enableMyFleetButton();
								scheduleGameRefresh();
							}
							else {
								BattleshipGameActivity.this.finish();
							}
						}
					}
				}, 1000 );

			}
		}

		@Override
		public void onLoaded( final AdController aAdProvider ) {
			if ( !isFinishing() ) {
				if ( AppConstants.DEBUG_ENABLED ) {
					Log.d( LOG_TAG, "AdSplashListener.onLoaded" );
				}
			}
		}

		@Override
		public void onFailedLoad( final String provider ) {
			if ( !isFinishing() ) {
				if ( AppConstants.DEBUG_ENABLED ) {
					Log.d( LOG_TAG, "onFailedLoad " + provider );
				}
				SharedPreferences prefs;
				// Only hiding the banner is posted to handler; the rest of this method runs on
				// whichever thread calls it.
				handler.post( new Runnable() {
					@Override
					public void run() {
						if ( !isFinishing() ) {
							bannerLayout.setVisibility( View.GONE );
						}
					}
				} );
				prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
				final boolean gotoGameListAfterSubmit = prefs.getBoolean( "premiumAppGameListAfterSubmit", false );

				if (gotoGameListAfterSubmit) {
					inputLocked = false;	
					firstAdLoad = true;		
					updateChatCounter();
					enableBackButton();
					updateChatButton();
					enableMenuButton();	
					enableMyFleetButton();
					scheduleGameRefresh();
				}
				else {
					BattleshipGameActivity.this.finish();
				}
			}
		}
	}

	private void enableMenuButton() {
		menu.setClickable( true );
		menu.setEnabled( true );
		menu.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "button_menu" ) );
	}

	private void enableMyFleetButton() {
		myFleet.setClickable( true );
		myFleet.setEnabled( true );
		myFleet.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "button_myfleet" ) );
	}

	private void enableBackButton() {
		if ( AppConstants.DEBUG_ENABLED ) {
			Log.d( LOG_TAG, "setBackEnabled" );
		}
		back.setClickable( true );
		back.setEnabled( true );
		back.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "button_back" ) );
	}

	/**
	 * Shows the unread count registered for the key game.getExtraFor(playerEmail) and hides the
	 * counter when the count is 0. It does nothing when chat is turned off or the view has been
	 * released, and it needs game to be non-null.
	 */
	private void updateChatCounter() {
		if ( chatCounter != null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
			if (prefs.getBoolean("chat", false)) {
				final int count = CounterRegistry.getInstance().getMessageCount( this.game.getExtraFor( this.playerEmail ) );

				if ( count > 0 ) {
					chatCounter.setText( String.format( getString( R.string.chat_counter ), count ) );
					chatCounter.setVisibility( View.VISIBLE );
				} else {
					chatCounter.setVisibility( View.INVISIBLE );
				}
			}
		}
	}

	/**
	 * Same gate and error handling as the other sounds; refreshGameState plays it when the
	 * player's turn begins and isWaiting is false.
	 */
	private void playElevatorSound() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		final boolean soundOn = prefs.getBoolean( "sound", false );
		if ( soundOn ) {
			try {
				soundPlayer.play( SOUND_ELEVATOR );
			} catch ( final OutOfMemoryError aMemError ) {
				if ( AppConstants.DEBUG_ENABLED ) {
					aMemError.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads the static images, positions each header, score and deck view through boardLayout, and
	 * creates the cannon and ball animators with a cell size of widthPixels / 10. It needs the
	 * displayMetrics set in onCreate.
	 */
	private void setupButtonImages() {
		back.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "button_back" ) );
		menu.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "button_menu" ) );

		if (UiUtils.isTablet(this.getApplicationContext())) {
			logoBoard.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "logotype_game_tab_android" ) );
		}
		else {
			logoBoard.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "logotype_game_android" ) );
		}

		gameBoardBg.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "water" ) );
		chat.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "button_chat" ) );
		myFleet.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "button_myfleet" ) );

		deckShadow.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "deck_shadow" ) );
		deck.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "deck" ) );
		cannon.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "cannon" ) );
		cannonBallImage.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "firecannonball" ) );
		
		player1Ball.setImageDrawable(DrawableCache.getInstance().getDrawable2( getApplicationContext(), "cannonball_score" ));
		player2Ball.setImageDrawable(DrawableCache.getInstance().getDrawable2( getApplicationContext(), "cannonball_score" ));

		boardLayout.layoutCenterImage( chat );
		boardLayout.layoutLeftText( chatCounter );
		boardLayout.layoutLeftImage( myFleet );
		boardLayout.layoutTopWideImage( menu );
		boardLayout.layoutHeaderImage( back );
		boardLayout.layoutRowImage( logoBoard );
		boardLayout.layoutSideImage( player1Bg );
		boardLayout.layoutHeaderText( playerOne );
		boardLayout.layoutSideTextInner( player1Title );
		boardLayout.layoutInnerImage( player1Ball );
		boardLayout.layoutInnerText( player1ScoreCounter );
		boardLayout.layoutBottomImage( player2Bg );
		boardLayout.layoutSideText( playerTwo );
		boardLayout.layoutBottomText( player2Title );
		boardLayout.layoutBottomInnerImage( player2Ball );
		boardLayout.layoutCenterText( player2ScoreCounter );
		boardLayout.layoutShipViewLeft( gameBoardBg );
		boardLayout.layoutShipViewImage( deckShadow );
		boardLayout.layoutShipViewWideImage( deck );

		this.cannonView = new ShipAnimator( getApplicationContext(), this.cannon, displayMetrics.widthPixels / 10, displayMetrics.density );
		this.cannonBallView = new ShotAnimator( getApplicationContext(), this.cannonBallImage, displayMetrics.widthPixels / 10 );
		boardLayout.layoutShipViewBottom( this.cannon );
	}

	/**
	 * Makes the whole game screen visible at once, after setupButtonImages has given the views
	 * their images and positions.
	 */
	private void showGameViews() {
		gameBg.setVisibility( View.VISIBLE );

		player1Bg.setVisibility( View.VISIBLE );
		playerOne.setVisibility( View.VISIBLE );
		player1Ball.setVisibility( View.VISIBLE );
		player1ScoreCounter.setVisibility( View.VISIBLE );
		player1Title.setVisibility( View.VISIBLE );
		player2Bg.setVisibility( View.VISIBLE );
		playerTwo.setVisibility( View.VISIBLE );
		player2Ball.setVisibility( View.VISIBLE );
		player2ScoreCounter.setVisibility( View.VISIBLE );
		player2Title.setVisibility( View.VISIBLE );
		back.setVisibility( View.VISIBLE );

		menu.setVisibility( View.VISIBLE );
		chat.setVisibility( View.VISIBLE );
		myFleet.setVisibility( View.VISIBLE );
		gameBoardBg.setVisibility( View.VISIBLE );
		logoBoard.setVisibility( View.VISIBLE );
		gameInfoBg.setVisibility( View.VISIBLE );

		gameInfo.setVisibility( View.VISIBLE );
		gameBoardBricks.setVisibility( View.VISIBLE );

		deckShadow.setVisibility( View.VISIBLE );
		deck.setVisibility( View.VISIBLE );
		cannon.setVisibility( View.VISIBLE );
	}

	/**
	 * Returns true only when both the stored email and password are non-empty; when it returns
	 * false it has already called finish.
	 */
	private boolean checkLoginPrefs() {
		boolean isReady = false;

		String email = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getString(
																					"email",
																					"" );
		String password = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getString(
																						"password",
																						"" );
		if ( email.equals( "" ) || password.equals( "" ) ) {
			finish();
		} else {
			isReady = true;
		}

		return isReady;
	}

	/**
	 * Inflates the game layout and binds the view fields; it must run before any method that
	 * touches a view. bannerLayout is looked up only for non-premium users and stays null
	 * otherwise, and only the non-premium ad paths use it.
	 */
	private void findViews() {
		setContentView( R.layout.battleshipgame );

		gameBoard = (RelativeLayout) findViewById( R.id.gameBoard );
		gameBoardBricks = (RelativeLayout) findViewById( R.id.gameBoardBricks );
		gameBoardBg = (ImageView) findViewById( R.id.gameBoardBg );
		logoBoard = (ImageView) findViewById( R.id.logoBoard );
		gameBg = (ImageView) findViewById( R.id.gameBg );
		player1Bg = (ImageView) findViewById( R.id.player1Bg );
		playerOne = (TextView) findViewById( R.id.playerone );
		player1Title = (TextView) findViewById( R.id.player1Title );
		player1Ball = (ImageView) findViewById( R.id.player1Ball );
		player1ScoreCounter = (TextView) findViewById( R.id.player1ScoreCounter);
		player2Bg = (ImageView) findViewById( R.id.player2Bg );
		playerTwo = (TextView) findViewById( R.id.playertwo );
		player2Title = (TextView) findViewById( R.id.player2Title);
		player2Ball = (ImageView) findViewById( R.id.player2Ball );
		player2ScoreCounter = (TextView) findViewById( R.id.player2ScoreCounter  );
	
		shot1 = (ImageView) findViewById( R.id.shot_1 );
		shot2 = (ImageView) findViewById( R.id.shot_2 );
		shot3 = (ImageView) findViewById( R.id.shot_3 );

		myFleet = (ImageView) findViewById( R.id.myfleet );
		back = (ImageView) findViewById( R.id.back );
		menu = (ImageView) findViewById( R.id.menu );
		chat = (ImageView) findViewById( R.id.chat );
		chatCounter = (TextView) findViewById( R.id.chatCounter );

		cannon = (ImageView) findViewById( R.id.canon );
		cannonBallImage = (ImageView) findViewById( R.id.canonBall );

		deck = (ImageView) findViewById( R.id.deck );
		deckShadow = (ImageView) findViewById( R.id.deck_shadow );
		
		gameInfo = (TextView) findViewById( R.id.gameinfo );
		gameInfoBg = (ImageView) findViewById( R.id.gameinfoBg );

		myFleetGameBoard = (RelativeLayout) findViewById( R.id.myFleetGameBoard );

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		final boolean premiumApp = prefs.getBoolean( "premiumApp", false );

		if (!premiumApp) {
			bannerLayout = (RelativeLayout) findViewById( R.id.banner );
			
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT );
			bannerLayout.setLayoutParams( layoutParams );
			bannerLayout.requestLayout();
		}
	}

	/**
	 * Runs a validation chain before any view work: a stored login, intent extras, a gameId other
	 * than -1 and a non-empty lower-cased email; each failure finishes the activity. It then wires
	 * the buttons, lays out the screen and starts the first load with loadGame(true). Any
	 * exception thrown during setup also finishes the activity.
	 */
	private void setupGame() {
		if ( !isFinishing() ) {
			if ( checkLoginPrefs() ) {
				final Bundle extras = getIntent().getExtras();
				if ( extras == null ) {
					finish();
				} else {
					gameId = extras.getInt( GAME_ID_EXTRA, -1 );

					if ( gameId == -1 ) {
						finish();
					} else {
						playerEmail = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getString(
																							"email",
																							"" )
								.toLowerCase();
						if ( playerEmail.equals( "" ) ) {
							finish();
						} else {
							try {
								findViews();


								// The click listener is empty; the fleet overlay opens from the
								// touch listener below.
								myFleet.setOnClickListener( new View.OnClickListener() {
										@Override
										public void onClick( final View aView ) {
										}
									} );
								// Swaps the pressed image on down and up. On the first event
								// received while input is unlocked and the overlay is closed, it
								// slides the overlay in from below over 500 ms and builds it. It
								// returns false, so the view still handles the event itself.
								myFleet.setOnTouchListener( new View.OnTouchListener() {
									@Override
									public boolean onTouch( final View aView, final MotionEvent aEvent ) {
										if ( myFleet.isEnabled() ) {
											if ( aEvent.getAction() == MotionEvent.ACTION_DOWN ) {
												ImageView fleetButton = (ImageView) aView.findViewById( R.id.myfleet );
												fleetButton.setImageDrawable( DrawableCache.getInstance().getDrawable2(
																										getApplicationContext(),
																										"button_myfleet_down" ) );
											}
											if ( aEvent.getAction() == MotionEvent.ACTION_UP ) {
												ImageView fleetButton = (ImageView) aView.findViewById( R.id.myfleet );
												fleetButton.setImageDrawable( DrawableCache.getInstance().getDrawable2(
																										getApplicationContext(),
																										"button_myfleet" ) );
											}

											if ( !inputLocked ) {
												if ( !myFleetOpen ) {
													myFleetOpen = !myFleetOpen;
													Animation slide = new TranslateAnimation(
																				0.0f,
																				0.0f,
																				getScreenHeight(),
																				0.0f );
													slide.setDuration( 500 );
													slide.setFillAfter( true );
													myFleetGameBoard.startAnimation( slide );
													myFleetGameBoard.setVisibility( View.VISIBLE );

													showMyFleetBoard();
												}
											}
										}
										return false;
									}
								} );
								// Back finishes the screen directly; the touch listener below only
								// swaps the pressed image and returns false so this click still
								// fires.
								back.setOnClickListener( new View.OnClickListener() {
									@Override
									public void onClick( final View aView ) {
										finish();
									}
								} );
								back.setOnTouchListener( new View.OnTouchListener() {
									@Override
									public boolean onTouch( final View aView, final MotionEvent aEvent ) {
										if ( back.isEnabled() ) {
											if ( aEvent.getAction() == MotionEvent.ACTION_DOWN ) {
												ImageView backButton = (ImageView) aView.findViewById( R.id.back );
												backButton.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(),
																											"button_back_down" ) );											}
											if ( aEvent.getAction() == MotionEvent.ACTION_UP ) {
												ImageView backButton = (ImageView) aView.findViewById( R.id.back );
												backButton.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(),
																											"button_back" ) );
											}
										}
										return false;
									}
								} );

								// Guest accounts start with chat disabled; updateChatButton later
								// applies the same rule when input is released.
								SharedPreferences prefs;
								prefs = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
								final String email = prefs.getString( "email", "" );
								if ( UiUtils.isGuestAccount( email ) ) {
									chat.setEnabled( false );
									chat.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "button_chat_down" ) );
								} else {
									chat.setEnabled( true );
								}
								chat.setOnClickListener( new View.OnClickListener() {
									@Override
									public void onClick( final View aView ) {
										openChat();
									}
								} );

								chat.setOnTouchListener( new View.OnTouchListener() {
									@Override
									public boolean onTouch( final View aView, final MotionEvent aEvent ) {
										if ( chat.isEnabled() ) {
											if ( aEvent.getAction() == MotionEvent.ACTION_DOWN ) {
												ImageView chatButton = (ImageView) aView.findViewById( R.id.chat );
												chatButton.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(),
																											"button_chat_down" ) );
											}
											if ( aEvent.getAction() == MotionEvent.ACTION_UP ) {
												ImageView chatButton = (ImageView) aView.findViewById( R.id.chat );
												chatButton.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(),
																											"button_chat" ) );
											}
										}
										return false;
									}
								} );

								// The menu opens showGameMenu on click, and its touch listener
								// follows the same pressed-image pattern as the other buttons.
								enableBackButton();
								menu.setEnabled( true );
								menu.setOnClickListener( new View.OnClickListener() {
									@Override
									public void onClick( final View aView ) {
										showGameMenu();
									}
								} );

								menu.setOnTouchListener( new View.OnTouchListener() {
									@Override
									public boolean onTouch( final View aView, final MotionEvent aEvent ) {
										if ( menu.isEnabled() ) {
											if ( aEvent.getAction() == MotionEvent.ACTION_DOWN ) {
												ImageView menuButton = (ImageView) aView.findViewById( R.id.menu );
												menuButton.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(),
																											"button_menu_down" ) );
											}
											if ( aEvent.getAction() == MotionEvent.ACTION_UP ) {
												ImageView menuButton = (ImageView) aView.findViewById( R.id.menu );
												menuButton.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(),
																											"button_menu" ) );
											}
										}

										return false;
									}
								} );

								// Images and animators come first, then visibility, and last the
								// network load whose result draws the board.
								setupButtonImages();
								showGameViews();
								loadGame( true );

							} catch ( Exception e ) {
								if ( AppConstants.DEBUG_ENABLED ) {
									e.printStackTrace();
								}
								finish();
							}
						}
					}
				}
			}
			else {
				// checkLoginPrefs has already called finish; the window is hidden as well.
				setVisible(false);
				
			}
		}
	}

	/**
	 * Runs only for non-premium users. With no controller it asks AdTakeoverManager for a
	 * fullscreen ad, building the providers first when firstTimer is true; with an existing
	 * controller it only rebinds adListener. Exceptions are caught, and adTakeover keeps whatever
	 * value it had when the throw happened.
	 */
	private void loadAd(boolean firstTimer) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );

		final boolean premiumApp = prefs.getBoolean( "premiumApp", false );

		if (!premiumApp) {
			if ( AppConstants.DEBUG_ENABLED ) {
				Log.d( LOG_TAG, "loadAd" );
			}
			if ( adTakeover == null ) {
				try {
					if(firstTimer) {
						if ( AppConstants.DEBUG_ENABLED ) {
							Log.d( LOG_TAG, "first timer" );
						}
						AdTakeoverManager.getInstance().buildAdProviders( BattleshipGameActivity.this );
					}
					adTakeover = AdTakeoverManager.getInstance().getFullscreenAdInView( BattleshipGameActivity.this, adListener, firstTimer );
					if ( adTakeover != null ) {
						if ( AppConstants.DEBUG_ENABLED ) {
							Log.d( LOG_TAG, "we have wbgAdTakeover" );
						}
						adTakeover.setAdListener( adListener );
					} else {
						if ( AppConstants.DEBUG_ENABLED ) {
							Log.d( LOG_TAG, "no wbgAdTakeover" );
						}
					}
				} catch ( Exception e ) {
					if ( AppConstants.DEBUG_ENABLED ) {
						e.printStackTrace();
					}
				}
			} else {
				if ( AppConstants.DEBUG_ENABLED ) {
					Log.d( LOG_TAG, "has a wbgAdTakeover bind listener" );
				}
				 adTakeover.setAdListener( adListener );
			}
		}
	}

	private void shareOnFacebook()
	{
	}
	
	/**
	 * Builds a single-choice menu whose OK button acts on selectedMenuItem: 0 adds a friend, 1
	 * saves the scoreboard, 2 opens chat, and 3 resigns after a confirmation when getHitCount() is
	 * 1 or runs the share entry in testing mode. Without a loaded game nothing is shown.
	 */
	private void showGameMenu() {
		selectedMenuItem = -1;
		if ( game != null ) {
			AlertDialog.Builder ad = new AlertDialog.Builder( this );
			ad.setTitle( R.string.game_menu );
			ad.setIcon( R.mipmap.ic_launcher );
		
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
			String chatWithOpponent = getString(R.string.chat_with_opponent); 
			if (prefs.getBoolean("chat", false)) {
				chatWithOpponent = getString( R.string.chat_with_opponent );
			}
			
			
			// The resign entry is offered only when getHitCount() returns 1; otherwise a fourth
			// entry appears only in testing mode.
			if(game.getHitCount() == 1) {
				ad.setSingleChoiceItems( new CharSequence[] {	getString( R.string.add_to_friends_list ), 
																getString( R.string.save_scoreboard_as_image ),
																chatWithOpponent,
																getString( R.string.resign_from_game ) }, -1, new DialogInterface.OnClickListener() {
								public void onClick( final DialogInterface dialog, final int which ) {
									selectedMenuItem = which;
								}
							} );
			}
			else {
				
				if(AppConstants.TESTING_MODE) {
					ad.setSingleChoiceItems( new CharSequence[] {	getString( R.string.add_to_friends_list ), 
																	getString( R.string.save_scoreboard_as_image ),
																	chatWithOpponent,
																	getString( R.string.share_result_on_facebook ) }, -1, new DialogInterface.OnClickListener() {
									public void onClick( final DialogInterface dialog, final int which ) {
										selectedMenuItem = which;
									}
								} );
				}
				else {
					ad.setSingleChoiceItems( new CharSequence[] {	getString( R.string.add_to_friends_list ), 
																	getString( R.string.save_scoreboard_as_image ),
																	chatWithOpponent }, -1, new DialogInterface.OnClickListener() {
									public void onClick( final DialogInterface dialog, final int which ) {
										selectedMenuItem = which;
									}
								} );						
				}
			}
			
			
			ad.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick( final DialogInterface dialog, final int which ) {
					switch ( selectedMenuItem ) {
						case 0: {
							addFriend();
							break;
						}
						case 1: {
							shareScoreboard();
							break;
						}
						case 2: {
							openChat();
							break;
						}
						case 3: {
							if(game.getHitCount() == 1) {
								new AlertDialog.Builder( BattleshipGameActivity.this ) 
										.setTitle( R.string.really_resign ).setIcon( R.mipmap.ic_launcher ).setMessage( R.string.you_will_be_punished )
										.setPositiveButton( R.string.resign, new DialogInterface.OnClickListener() {
											public void onClick( final DialogInterface dialog, final int which ) {
												
												
												resignGame();
											}
										} ).setNegativeButton( R.string.cancel, null ).show();	
							}
							else {
								if(AppConstants.TESTING_MODE) {
									shareOnFacebook();
								}
							}
							
							break;
						}
						
					}
				}
			} );

			ad.setNegativeButton( R.string.cancel, null );
			ad.show();
		}
	}

	/**
	 * Starts polling only when it is not the player's turn and no timer exists yet. Each tick,
	 * unless paused, posts to uiHandler; the posted code cancels the task if the activity is
	 * finishing, and otherwise polls chat counts and reloads with loadGame(firstAdLoad). The first
	 * tick comes one full interval after scheduling.
	 */
	private void scheduleGameRefresh() {
		if ( AppConstants.DEBUG_ENABLED ) {
			Log.d( LOG_TAG, "scheduleGames" );
		}
		if ( game.getRotation() != this.game.sideOf( this.playerEmail ) ) {
			if ( refreshTimer == null ) {
				refreshTimer = new Timer();
				// new Handler() binds to the looper of the thread that calls this method, and
				// every tick is posted to that looper.
				final Handler uiHandler = new Handler();

				// A stale task from an earlier schedule is cancelled before the new one replaces
				// it.
				if ( refreshTask != null ) {
					refreshTask.cancel();
					refreshTask = null;
				}
				refreshTask = new TimerTask() {
					@Override
					public void run() {
						if ( !paused ) {
							uiHandler.post( new Runnable() {
								@Override
								public void run() {

									// paused is checked again on the posted side because it may
									// change between the timer tick and the moment the post runs.
									if ( !paused ) {
										if ( isFinishing() ) {
											refreshTask.cancel();
										} else {
											pollChatMessages();
											loadGame( firstAdLoad );
										}
									}
								}
							} );
						}
					}
				};

				long gamesRefreshInterval;

				// 10 s for users that UiUtils.shouldRefreshFast selects, 20 s for everyone else.
				if ( UiUtils.shouldRefreshFast( this.playerEmail ) ) {
					gamesRefreshInterval = 10000L;
				} else {
					gamesRefreshInterval = 20000L;
				}

				refreshTimer.scheduleAtFixedRate( refreshTask, gamesRefreshInterval, gamesRefreshInterval );
			}
		}
	}
	
	/**
	 * Resets shotsLeft to 3 and, if a valid saved turn exists for this game, puts back its code
	 * and shot count; a saved line ending in '|2' restores 2 shots. A file that does not split
	 * into two parts, or whose code part is empty, is deleted. A count that does not parse deletes
	 * the file and finishes the screen.
	 */
	private void restoreCurrentGame() {
		this.shotsLeft = 3;
		// Stored format: "<ship code>|<shots left>"
		String storedGame = FileHelper.readTextFile( getApplicationContext(), "currentGame" + this.game.getShipNumber());
		String[] parts = storedGame.split( "\\|" );

		if ( parts.length != 2 ) {
			FileHelper.deleteStoredFile( getApplicationContext(), "currentGame" + this.game.getShipNumber() );
		} else {
			String shipCode = parts[0];
			if ( !shipCode.equals( "" ) ) {
				this.game.assignText( this.playerEmail, shipCode );
				try {
					this.shotsLeft = Integer.parseInt( parts[1] );

				} catch ( NumberFormatException nbfe ) {
					if ( AppConstants.DEBUG_ENABLED ) {
						nbfe.printStackTrace();
					}

					FileHelper.deleteStoredFile( getApplicationContext(), "currentGame" + this.game.getShipNumber() );
					finish();
				}
				
			} else {
				FileHelper.deleteStoredFile( getApplicationContext(), "currentGame" + this.game.getShipNumber() );
			}
		}
	}

	/**
	 * Writes the code from getAltTextFor and shotsLeft as a single 'code|shots' line under
	 * 'currentGame' plus the ship number, the same key that restoreCurrentGame and the submit
	 * paths use.
	 */
	private void saveCurrentGame() {
		final String shipCode = this.game.getAltTextFor(this.playerEmail);
		
		final int shotsLeft = this.shotsLeft;
		FileHelper fileHandler = new FileHelper();
		FileHelper.writeTextFile( getApplicationContext(), "currentGame" + this.game.getShipNumber(), shipCode + "|" + shotsLeft, false );
	}

	/**
	 * Shows the finished-game dialog with the winner's name and a single-choice list: 0 saves the
	 * scoreboard, 1 sends a rematch invite, and 2, present only in testing mode, runs the share
	 * entry. selectedMenuItem is reset to -1 before and after.
	 */
	private void showGameOverDialog() {

		selectedMenuItem = -1;
		this.gameInfo.setText( R.string.gameover );
		this.gameInfo.setSelected( true );

		final String name = game.getDisplayName();

		// An empty display name is replaced by the no_one string in the message.
		final String winner = String.format( getString( R.string.this_game_is_finished ), (name.equals( "" ) ? getString(
																							R.string.no_one )
																							: name ) );

		String[] optionsList;
		if(AppConstants.TESTING_MODE) {
			optionsList = 
			new String[] {getString( R.string.save_scoreboard_as_image ), 
																	 getString( R.string.invite_to_rematch ),
																	 getString( R.string.share_result_on_facebook ) };
		}
		else {
			optionsList = 
			new String[] {getString( R.string.save_scoreboard_as_image ), 
																	 getString( R.string.invite_to_rematch ) };
		}

		AlertDialog.Builder ad = new AlertDialog.Builder( BattleshipGameActivity.this );
		ad.setIcon( R.mipmap.ic_launcher );
		ad.setTitle( R.string.gameover );

		final LayoutInflater factory = LayoutInflater.from( BattleshipGameActivity.this );
		final View optionsListLayoutView = factory.inflate( R.layout.message_selection, null );

		TextView message = (TextView) optionsListLayoutView.findViewById( R.id.message );
		message.setText( winner );
		ListView list = (ListView) optionsListLayoutView.findViewById( R.id.list );
		list.setAdapter( new ArrayAdapter<CharSequence>( BattleshipGameActivity.this,
															android.R.layout.simple_list_item_single_choice,
															optionsList ) );
		list.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
		list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( final AdapterView<?> parent, final View view, final int position, final long id ) {
				selectedMenuItem = position;
			}
		} );

		ad.setView( optionsListLayoutView );
		ad.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( final DialogInterface dialog, final int whichButton ) {

				switch ( selectedMenuItem ) {
					case 0: {
						shareScoreboard();
						break;
					}
					case 1: {
						sendInvite();
						break;
					}
					case 2: {
						if(AppConstants.TESTING_MODE) {
							shareOnFacebook();
						}
						break;
					}
				}

				selectedMenuItem = -1;
			}
		} );

		ad.setNegativeButton( R.string.cancel, null );
		AlertDialog myAD = ad.create();
		myAD.show();
	}

	
	/**
	 * Asks the server for message counts and reads each response line on the main thread. Lines
	 * whose prefix is MESSAGE update CounterRegistry, but only while the chat preference is on.
	 * Errors are ignored, so the counts simply stay as they were.
	 */
	private void pollChatMessages() {
		ServerRequests.getMessageCountAndAppVersion(this, playerEmail, PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean(
				"allow_http", false ),
				new ServerRequests.ResultCallback() {
					@Override
					public void onError( final ServerException error ) {
					}

					@Override
					public void onResult( final String aResult ) {
						handler.post( new Runnable() {
							@Override
							public void run() {
								final String[] friendsGameLines = aResult.split( "\\n" );
								for ( int index = 0; index < friendsGameLines.length; index++ ) {
									final String friendsGameLine = friendsGameLines[index];

									// Each line is split into a 7-character prefix and the text
									// from position 8, so every line needs at least 8 characters
									// or substring throws; a line 'MESSAGE user|3' stores a count
									// of 3 for user.
									String prefix = friendsGameLine.substring( 0, 7 );
									String parts = friendsGameLine.substring( 8 );

									if ( prefix.equals( "MESSAGE" ) ) {
										final String[] messageParts = parts.split( "\\|" );
										if ( messageParts.length == 2 ) {

											final String user = messageParts[0];
											// The count must be a plain integer; any other text
											// makes parseInt throw.
											final int count = Integer.parseInt( messageParts[1] );
											if ( PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getBoolean(
													"chat", false ) ) {
												CounterRegistry.getInstance().setMessageCount( user, count );
											}
										}
									}
								}
							}
						} );
					}
				} );
	}

	/**
	 * Fills the names, titles and hit counters. Side 1 shows countHits of getAltTextFor as player
	 * one's score and countHits of getTextFor as player two's; side 2 swaps them. Whoever
	 * getRotation names is drawn in black and the other in dark grey. Without a game it finishes
	 * the screen.
	 */
	private void updateScoreboard() {
		if ( game == null ) {
			finish();
		} else {
			playerOne.setText( game.getPlayerName() );
			player1Title.setText(String.format( "%1$s  ", game.getLabel() ));
			playerTwo.setText( game.getStatus() );
			player2Title.setText( String.format( "%1$s  ", game.getOwner()) );
			
			if ( this.game.sideOf( this.playerEmail ) == 1 ) {
				player1ScoreCounter.setText( String.format("%d", ShipBoard.countHits( game.getAltTextFor(this.playerEmail))) );
				player2ScoreCounter.setText( String.format("%d", ShipBoard.countHits( game.getTextFor(this.playerEmail))) );
			} else {
				player1ScoreCounter.setText( String.format("%d", ShipBoard.countHits( game.getTextFor(this.playerEmail))) );
				player2ScoreCounter.setText( String.format("%d", ShipBoard.countHits( game.getAltTextFor(this.playerEmail))) );
			}
			
			if ( this.game.getRotation() == 1 ) {
				playerOne.setTextColor( Color.BLACK );
				player1Title.setTextColor( Color.BLACK );
				playerTwo.setTextColor( Color.DKGRAY );
				player2Title.setTextColor( Color.DKGRAY );
			} else {
				playerOne.setTextColor( Color.DKGRAY );
				player1Title.setTextColor( Color.DKGRAY );
				playerTwo.setTextColor( Color.BLACK );
				player2Title.setTextColor( Color.BLACK );
			}
		}
	}

	
	/**
	 * Resets the three shot icons to invisible and lays them out on the side chosen by
	 * getRotation() == 1. The switch falls through, so 3 shots animate all three icons, 2 animates
	 * shot2 and shot3, and 1 animates only shot3.
	 */
	private void setupCannons() {
		
		shot1.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "cannonball" ) );
		shot2.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "cannonball" ) );
		shot3.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "cannonball" ) );
		
		shot1.setVisibility( View.INVISIBLE );
		shot2.setVisibility( View.INVISIBLE );
		shot3.setVisibility( View.INVISIBLE );
			
		boardLayout.layoutLabelRow(new ImageView[]{shot1, shot2, shot3}, this.game.getRotation() == 1);

		final Animation animation = AnimationUtils.loadAnimation( this, R.anim.scale_ball_in );

		switch ( this.shotsLeft ) {
			case 3: {
				shot1.setAnimation( animation );
			}
			case 2: {
				shot2.setAnimation( animation );
			}
			case 1: {
				shot3.setAnimation( animation );
				break;
			}
		}
			
		animation.start();
	}

	/**
	 * Reveals the ships that are already sunk on the board being fired at. Each sunk ship is
	 * placed, added to gameBoardBricks and drawn with a green border at 0.6 alpha, and its sunk
	 * flag is set; ships that are not sunk stay hidden.
	 */
	private void drawFleet() {
		
		List<ShipPlacement> currentShips = ShipBoard.loadShips( getApplicationContext(), this.game.getAltTextFor( this.playerEmail ) );
		
		for ( ShipPlacement boat : currentShips ) {
			
			switch(boat.getShip()) {
				case AIRCRAFT_CARRIER:
					if ( ShipBoard.isCarrierSunk( this.game.getAltTextFor( this.playerEmail ) ) ) {
						boat.reveal();
						this.carrierSunk = true;
						boardLayout.placeShip( boat );
						gameBoardBricks.addView( boat.getImage() );

						ImageView image = boat.getImage();
						image.setAlpha( 0.6f );
						boat.getImage().setBackgroundResource( R.drawable.border_green );
					}
					break;
				case BATTLESHIP:
					if ( ShipBoard.isBattleshipSunk( this.game.getAltTextFor( this.playerEmail ) ) ) {
						boat.reveal();
						this.battleshipSunk = true;
						boardLayout.placeShip( boat );
						gameBoardBricks.addView( boat.getImage() );

						ImageView image = boat.getImage();
						image.setAlpha( 0.6f );
						boat.getImage().setBackgroundResource( R.drawable.border_green );
					}
					break;
				case SUBMARINE:
					if ( ShipBoard.isSubmarineSunk( this.game.getAltTextFor( this.playerEmail ) ) ) {
						boat.reveal();
						this.submarineSunk = true;
						boardLayout.placeShip( boat );
						gameBoardBricks.addView( boat.getImage() );

						ImageView image = boat.getImage();
						image.setAlpha( 0.6f );
						boat.getImage().setBackgroundResource( R.drawable.border_green );
					}
					break;
				case DESTROYER:
					if ( ShipBoard.isDestroyerSunk( this.game.getAltTextFor( this.playerEmail ) ) ) {
						boat.reveal();
						this.destroyerSunk = true;
						boardLayout.placeShip( boat );
						gameBoardBricks.addView( boat.getImage() );

						ImageView image = boat.getImage();
						image.setAlpha( 0.6f );
						boat.getImage().setBackgroundResource( R.drawable.border_green );
					}
					break;
				case PATROL_BOAT:
					if ( ShipBoard.isPatrolSunk( this.game.getAltTextFor( this.playerEmail ) ) ) {
						boat.reveal();
						this.patrolBoatSunk = true;
						boardLayout.placeShip( boat );
						gameBoardBricks.addView( boat.getImage() );

						ImageView image = boat.getImage();
						image.setAlpha( 0.6f );
						boat.getImage().setBackgroundResource( R.drawable.border_green );
					}
					break;
			}
			
		}
}


	/**
	 * Rebuilds every cell view from the code in getAltTextFor. Hit cells of ships not yet sunk get
	 * wreckage, cells of sunk ships get an empty view, and '-' cells get a miss marker. On the
	 * player's turn, cells holding a digit also become tap targets. The views are then laid out on
	 * the grid and the sunk ships are drawn.
	 */
	private void redrawShots() {
		for ( ImageView shot : shotViews ) {
			if ( shot != null ) {
				UiUtils.unbindDrawables( shot );
				gameBoardBricks.removeView( shot );
			}
		}

		// All children are removed, not just the cell views, so the ship images from the previous
		// drawFleet go as well.
		UiUtils.unbindDrawables( gameBoardBricks );
		gameBoardBricks.removeAllViews();
		shotViews.clear();

		// Flags are updated before the loop, so the letters of a ship sunk by this shot already
		// get an empty cell.
		updateSunkFlags();
		
		String playersCode = game.getAltTextFor(this.playerEmail );

		for ( int index = 0; index < 100; index++ ) {
			String shipCode = playersCode.substring( index, index + 1 );

			ImageView image;
			
			if ( ( shipCode.equals( "A" ) && !carrierSunk ) || ( shipCode.equals( "B" ) && !battleshipSunk )
					|| ( shipCode.equals( "D" ) && !destroyerSunk )
					|| ( shipCode.equals( "P" ) && !patrolBoatSunk )
					|| ( shipCode.equals( "S" ) && !submarineSunk ) ) {
				image = new ImageView( getApplicationContext() );
				image.setLayoutParams( new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,
																		RelativeLayout.LayoutParams.WRAP_CONTENT ) );
				image.setTag( new Integer( index ) );
				image.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "wreckage" ) );
		
				image.setRotation(this.getShotRotation());
				
				shotViews.add( image );
			}
			else if ( ( shipCode.equals( "A" ) && carrierSunk ) || ( shipCode.equals( "B" ) && battleshipSunk )
					|| ( shipCode.equals( "D" ) && destroyerSunk )
					|| ( shipCode.equals( "P" ) && patrolBoatSunk )
					|| ( shipCode.equals( "S" ) && submarineSunk ) ) {
				image = new ImageView( getApplicationContext() );
				image.setLayoutParams( new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,
																		RelativeLayout.LayoutParams.WRAP_CONTENT ) );
				image.setTag( new Integer( index ) );
				image.setImageDrawable( null );
			
				shotViews.add( image );
			}
			else if ( shipCode.equals( "-" ) ) {
				image = new ImageView( getApplicationContext() );
				image.setLayoutParams( new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT ) );
				image.setTag( new Integer( index ) );
				image.setImageDrawable( DrawableCache.getInstance().getDrawable2( getApplicationContext(), "miss" ) );
				shotViews.add( image );
			}
			
			// Cells not yet shot at become tap targets on the player's turn
			if ( this.game.sideOf(this.playerEmail) == this.game.getRotation()
					&& !viewOnly ) {
				if ( shipCode.equals( "0" ) 
						|| shipCode.equals( "5" )
						|| shipCode.equals( "4" ) 
						|| shipCode.equals( "2" )
						|| shipCode.equals( "3" )
						|| shipCode.equals( "1" ) ) {
					image = new ImageView( getApplicationContext() );
					image.setLayoutParams( new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT ) );
					image.setTag( new Integer( index ) );
					image.setImageDrawable( null );
					image.setOnClickListener( this.shotClickListener );
					shotViews.add( image );
				}
			}
		
		}
		// Same cell sizing as the fleet overlay: widthPixels / 10 per cell, with the marker width
		// scaled by density as the vertical offset.
		int gridSize = displayMetrics.widthPixels / 10;
		for ( ImageView shot : shotViews ) {
			if ( shot != null ) {
				int yPos = ShipBoard.rowOf( (Integer) shot.getTag() );
				int xPos = ShipBoard.columnOf( (Integer) shot.getTag() );
				if ( yPos > -1 || xPos > -1 ) {
					ViewLayoutHelper.setLayoutBounds( shot, xPos * gridSize, yPos * gridSize + boardLayout.getMarkersWidth()
							* displayMetrics.density, gridSize, gridSize );
					gameBoardBricks.addView( shot );
				}
			}
		}
		
		// drawFleet runs last, so its ship images are added after the cell views and drawn above
		// them.
		drawFleet();
	}

	/**
	 * Redraws the cells and, on the player's turn when viewOnly is false, also refreshes the
	 * shots-left text and the shot icons.
	 */
	private void redrawBoard() {
		redrawShots();

		if ( this.game.sideOf(this.playerEmail) == this.game.getRotation() && !viewOnly ) {
			updateShotsLeftText();
			this.setupCannons();
		}
	}

	/**
	 * A ship counts as sunk when its letter appears as often as its size: 5 A, 4 B, 3 S, 3 D and 2
	 * P, which add up to the 17 cells used as totalHits elsewhere. This method only sets flags and
	 * never clears one.
	 */
	private void updateSunkFlags()
	{
		String shipCode = this.game.getAltTextFor(this.playerEmail);

		if (5 == ShipBoard.countMatches(shipCode, "A")) {			
			this.carrierSunk = true;
		}
		if (4 == ShipBoard.countMatches(shipCode, "B")) {			
			this.battleshipSunk = true;
		}
		if (3 == ShipBoard.countMatches(shipCode, "S")) {			
			this.submarineSunk = true;
		}
		if (3 == ShipBoard.countMatches(shipCode, "D")) {			
			this.destroyerSunk = true;
		}
		if (2 == ShipBoard.countMatches(shipCode, "P")) {			
			this.patrolBoatSunk = true;
		}		
	}

	/**
	 * Shows the finished-game dialog for a resigned game, with the game's code value as its
	 * message and two options: 0 saves the scoreboard and 1 sends a rematch invite.
	 */
	private void showResignedDialog() {
		selectedMenuItem = -1;

		String[] optionsList = new String[] {getString( R.string.save_scoreboard_as_image ),  getString( R.string.invite_to_rematch ) };

		AlertDialog.Builder ad = new AlertDialog.Builder( BattleshipGameActivity.this );
		ad.setIcon( R.mipmap.ic_launcher );
		ad.setTitle( R.string.gameover );

		final LayoutInflater factory = LayoutInflater.from( BattleshipGameActivity.this );
		final View optionsListLayoutView = factory.inflate( R.layout.message_selection, null );

		TextView message = (TextView) optionsListLayoutView.findViewById( R.id.message );
		message.setText( game.getCodeValue() );
		ListView list = (ListView) optionsListLayoutView.findViewById( R.id.list );
		list.setAdapter( new ArrayAdapter<CharSequence>( BattleshipGameActivity.this,
															android.R.layout.simple_list_item_single_choice,
															optionsList ) );
		list.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
		list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( final AdapterView<?> parent, final View view, final int position, final long id ) {
				selectedMenuItem = position;
			}
		} );

		ad.setView( optionsListLayoutView );
		ad.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( final DialogInterface dialog, final int whichButton ) {
				switch ( selectedMenuItem ) {
					case 0: {
						shareScoreboard();
						break;
					}
					case 1: {
						sendInvite();
						break;
					}
				}

				selectedMenuItem = -1;
			}
		} );

		ad.setNegativeButton( R.string.cancel, null );
		AlertDialog myAD = ad.create();
		myAD.show();
	}

	/**
	 * Creates soundPlayer and loads the five sounds under their ids. onCreate calls it after
	 * setupGame, but load results are posted to the main looper and run only after onCreate
	 * returns, so the player exists before any sound is played.
	 */
	private void loadSounds() {
		soundPlayer = new SoundPlayer();
		soundPlayer.init( getBaseContext() );
		
		soundPlayer.load( SOUND_ELEVATOR, R.raw.elevator );
		soundPlayer.load( SOUND_AIM, R.raw.aim );
		soundPlayer.load( SOUND_HIT, R.raw.hit );
		soundPlayer.load( SOUND_MISS, R.raw.miss );
		soundPlayer.load( SOUND_SINK, R.raw.sink );
	}

	/**
	 * Applies a freshly parsed game. It closes the fleet overlay if open, then takes one of three
	 * paths: the player's turn, waiting for the opponent, or a game where getHitCount() is not 1.
	 * isWaiting is true for the first load; submitDraw passes false, and timer reloads pass
	 * firstAdLoad.
	 */
	private void refreshGameState( final boolean isWaiting ) {
		if ( AppConstants.DEBUG_ENABLED ) {
			Log.d( LOG_TAG, "checkGameTurn" );
		}
		updateScoreboard();

		if ( myFleetOpen ) {
			myFleetOpen = !myFleetOpen;
			// Same slide-out as MyFleetCloseListener: screen height plus 10 px over 500 ms, with
			// the views released when it ends.
			Animation slide = new TranslateAnimation( 0.0f, 0.0f, 0.0f, getScreenHeight() + 10 );
			slide.setDuration( 500 );
			slide.setFillAfter( false );

			slide.setAnimationListener( new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd( final Animation animation ) {
					myFleetGameBoard.setVisibility( View.INVISIBLE );

					UiUtils.unbindDrawables( myFleetGameBoard );
					myFleetGameBoard.removeAllViews();
				}

				@Override
				public void onAnimationRepeat( final Animation animation ) {
				}

				@Override
				public void onAnimationStart( final Animation animation ) {
				}
			} );
			myFleetGameBoard.startAnimation( slide );
		}

		if ( this.game.getHitCount() == 1) {
			if (this.game.sideOf(this.playerEmail) == this.game.getRotation() ) {
				// Polling stops once it is the player's turn.
				if ( this.refreshTask != null ) {
					this.refreshTask.cancel();
					this.refreshTask = null;
				}
				if ( this.refreshTimer != null ) {
					this.refreshTimer.cancel();
					this.refreshTimer.purge();
					this.refreshTimer = null;
				}
				
				// In this case the screen hands over to the FLEETGAME screen for the same ship
				// number and closes.
				if ((this.game.sideOf(this.playerEmail) == 1 && !this.game.isActive())
						|| (this.game.sideOf(this.playerEmail) == 2 && !this.game.isSelected())) {

					Intent intent = new Intent( "com.ralnovio.battleshipsworld.activity.FLEETGAME" );
					intent.putExtra( BattleshipGameActivity.GAME_ID_EXTRA, this.game.getShipNumber() );
					startActivity( intent );

					finish();
				} else {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
					final boolean premiumApp = prefs.getBoolean( "premiumApp", false );

					if ( !premiumApp ) {
						
						// A rebuild of the ad providers happens only on the first own-turn refresh
						// after firstAdLoad was set.
						if ( firstAdLoad ) {
							AdTakeoverManager.getInstance().unregisterProviders();
							AdTakeoverManager.getInstance().buildAdProviders( BattleshipGameActivity.this );
							
						 }
					
						loadAd(firstAdLoad);
						firstAdLoad = false;
					}

					// The elevator sound plays only when isWaiting is false.
					if ( !isWaiting ) {
						playElevatorSound();
					}
					
					// The saved turn is restored before redrawBoard, so the board and shot icons
					// already show shots taken earlier in this turn.
					restoreCurrentGame();

					// Counts hits on the player's own board: 11 hits leaves 6 of 17, and 17 hits
					// shows the all-destroyed message.
					int totalHits = 17;
					int myHits = ShipBoard.countHits( this.game.getTextFor(this.playerEmail) );
					int hitsLeft = totalHits - myHits;
					
					if ( myHits == totalHits ) {
						this.gameInfo.setText( R.string.all_your_vessels_destroyed );
					} else {
						this.gameInfo.setText( String.format( getString( R.string.hits_on_your_vessels ), this.game.getStatusFor(this.playerEmail), myHits, hitsLeft ) );
					}
					this.gameInfo.setSelected( true );

					redrawBoard();

					this.inputLocked = false;
				
					loadAd(false);
					updateChatCounter();
					enableBackButton();
					updateChatButton();
					enableMenuButton();
					enableMyFleetButton();
				}
			} 
			else {		
				// When it is not the player's turn, no tap targets are drawn. With isWaiting true,
				// polling starts and the buttons come back; with false, the post-submit flow
				// enables them later.
				redrawShots();

				this.gameInfo.setText( getString( R.string.not_your_turn ) );
				this.gameInfo.setSelected( true );

				if ( isWaiting ) {
					scheduleGameRefresh();

					updateChatCounter();
					enableBackButton();
					updateChatButton();
					enableMenuButton();
					enableMyFleetButton();
				}
			}
		} else {
			// The game is not being played, so any polling is stopped for good.
			if ( refreshTask != null ) {
				refreshTask.cancel();
				refreshTask = null;
			}

			if ( refreshTimer != null ) {
				refreshTimer.cancel();
				refreshTimer = null;
			}

			redrawShots();

			this.gameInfo.setText( this.game.getCodeValue() );
			this.gameInfo.setSelected( true );

			// The dialog opens only when DateHandler.minutesSince(game.getImageName()) is under 2.
			// If the code value contains the resigned string, the resign dialog is used instead of
			// the game-over one.
			if (DateHandler.minutesSince(game.getImageName()) < 2) {
				if ( game.getCodeValue().contains(getString(R.string.resigned_from_game))) {
					showResignedDialog();
				} else {
					showGameOverDialog();
				}
			}

			updateChatCounter();
			enableBackButton();
			updateChatButton();
			enableMenuButton();
			enableMyFleetButton();
		}
	}
	/**
	 * Shows the loading text, disables the buttons and asks the server for the game. The result is
	 * parsed on the main thread and handed to refreshGameState, unless the activity is already
	 * finishing. A parse exception, a null game, or an error thrown while posting finishes the
	 * screen; server errors are ignored.
	 */
	private void loadGame( final boolean isWaiting ) {
		if ( AppConstants.DEBUG_ENABLED ) {
			Log.d( LOG_TAG, "loadGame" );
		}

		this.gameInfo.setText( "Loading Game..." );
		this.gameInfo.setSelected( true );

		setMyFleetDisabled();
		setBackDisabled();
		setChatDisabled();
		setMenuDisabled();
		

		ServerRequests.getGame(this, this.playerEmail, String.valueOf( this.gameId ), isWaiting, new ServerRequests.ResultCallback() {
			@Override
			public void onError( final ServerException error ) {
			}

			@Override
			public void onResult( final String response ) {
				try {
					handler.post( new Runnable() {
						@Override
						public void run() {
							if ( !isFinishing() ) {
								try {
									game = ShipParser.parse( response );
								} catch ( Exception e ) {
									finish();
									return;
								}
									
								if ( game == null ) {
									finish();
								} else {
									refreshGameState( isWaiting );
								}
							}
						}
					} );
				} 

				catch(OutOfMemoryError err) {
					if ( AppConstants.DEBUG_ENABLED ) {
						err.printStackTrace();
					}
					finish();
				}
				catch ( Exception e ) {
					if ( AppConstants.DEBUG_ENABLED ) {
						e.printStackTrace();
					}
					finish();
				}
			}
		} );
	}

	/**
	 * Saves an image of the whole window, taken from the root view, under the game's ship number,
	 * and shows a toast for success or failure.
	 */
	private void shareScoreboard() {
		final View v1 = gameBoard.getRootView(); 
		final boolean succes = UiUtils.saveScoreboard(getApplicationContext(), v1, game.getShipNumber() );
		if ( succes ) {
			UiUtils.showToast( getApplicationContext(), getString( R.string.the_scoreboard_was_saved ) );
		} else {
			UiUtils.showToast( getApplicationContext(), getString( R.string.an_error_occured ) );
		}
	}

	
	/**
	 * Sends a rematch invitation to game.getExtraFor(playerEmail). A result of "4" shows the
	 * no-more-games message and keeps the screen open; any other result shows a confirmation toast
	 * and finishes.
	 */
	private void sendInvite() {
		ServerRequests.sendInvitation( this,
				PreferenceManager.getDefaultSharedPreferences( this ).getString( "email", "" ),
				PreferenceManager.getDefaultSharedPreferences( this ).getString( "password", "" ),
				game.getExtraFor(this.playerEmail), new ServerRequests.ResultCallback() {
					@Override
					public void onError( final ServerException error ) {
					}

					@Override
					public void onResult( final String aResult ) {
						handler.post( new Runnable() {
							@Override
							public void run() {
								if ( !isFinishing() ) {
									if ( aResult.equals( "4" ) ) {
										UiUtils.showMessage( BattleshipGameActivity.this, getString( R.string.invite ), getString( R.string.you_cannot_start_anymore_games ) );
									} else {
										UiUtils.showToast( getApplicationContext(), getString( R.string.game_invitation_was_sent ) );
										finish();
									}
								}
							}
						} );
					}
				} );
	}
	
	/**
	 * Adds the opponent identified by game.getOtherValueFor(playerEmail) as a friend and confirms
	 * with a message naming getStatusFor(playerEmail). Errors are ignored.
	 */
	private void addFriend() {
		ServerRequests.addFriend(this, PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getString( "email", "" ),
									   PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).getString( "password", "" ),
									   game.getOtherValueFor(playerEmail),
									   
				new ServerRequests.ResultCallback() {
					@Override
					public void onError( final ServerException error ) {
					}

					@Override
					public void onResult( final String aResult ) {
						handler.post( new Runnable() {
							@Override
							public void run() {
								if ( !isFinishing() ) {
									UiUtils.showMessage( BattleshipGameActivity.this, "Add Friend", game.getStatusFor(playerEmail) + " was added to your friends list." );
								}
							}
						} );
					}
				} );
	}
	
	
	
	/**
	 * Plays the aim sound and turns the aim marker through 90 degrees over 300 ms. Cells are laid
	 * out square, so using half the width for both pivot coordinates turns the marker about its
	 * centre; for a 108 px cell the pivot is at (54, 54).
	 */
	private void animateShotView( final View shotView ) {

		playAimSound();
		
		RotateAnimation rotate = new RotateAnimation(0, 90, shotView.getWidth() / 2, shotView.getWidth() / 2);
		rotate.setDuration( 300 );

		rotate.setAnimationListener( noOpListener );
		shotView.startAnimation( rotate );
		// Input is released here as well, once the aim animation has started.
		inputLocked = false;
	}

	/**
	 * Sends an achievement code to the server with the stored credentials; no callback is passed.
	 */
	private void sendGameRequest( final String aRequestCode ) {		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		final String playersEmail = prefs.getString( "email", "" );
		final String password = prefs.getString( "password", "" );
	
		ServerRequests.saveAchievement( this, playersEmail, password, aRequestCode );
	}
	
	/**
	 * Opens the chat screen for this game when the chat preference is on, passing the game id,
	 * this screen's action name, both player ids and the opponent's email and nickname. When chat
	 * is off it shows an explanatory message; without a loaded game it does nothing.
	 */
	private void openChat() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		if ( prefs.getBoolean( "chat", false ) ) {
			if (this.game != null ) {
				final Intent intent = new Intent( "com.ralnovio.battleshipsworld.activity.CHAT" );

				intent.putExtra( GAME_ID_EXTRA, this.gameId );
				intent.putExtra( "FROM_ACTIVITY", "com.ralnovio.battleshipsworld.activity.BATTLESHIPGAME" );

				intent.putExtra( "messageFromID", String.valueOf(this.game.getValueFor(this.playerEmail)) );
				intent.putExtra( "messageToID", String.valueOf(this.game.getOtherValueFor(this.playerEmail)) );
				intent.putExtra( "messageToEmail", this.game.getExtraFor(this.playerEmail) );
				intent.putExtra( "messageToNickname", this.game.getStatusFor(this.playerEmail) );

				startActivity( intent );
			}
		} 
		else {
			UiUtils.showMessage( this, getString( R.string.chat_is_disabled ), getString( R.string.chat_is_disabled_info ) );
		}
	}
	
	/**
	 * Resigns only when UiUtils.canResignToday allows it. The resign is recorded locally before
	 * the request is sent, and the screen finishes whether the server answers with a result or an
	 * error.
	 */
	private void resignGame() {
		if (UiUtils.canResignToday(this)){	
			UiUtils.recordResign(this.getApplicationContext());

			ServerRequests.resignGame(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""),
											PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""),
											game.getShipNumber(),
											game.getPlayerName(),
											game.getTurnNumber(),
											game.getStatus(),
											game.getScore(),
				new ServerRequests.ResultCallback() {
					@Override
					public void onError( final ServerException error ) {
						finish();
					}
	
					@Override
					public void onResult( final String aResult ) {
						handler.post( new Runnable() {
							@Override
							public void run() {
								finish();
							}
						} );
					}
				} );
		}
		else {
			UiUtils.showMessage( this, getString( R.string.bw ), getString( R.string.only_three_resigns_per_day ));	
		}
	}

	/**
	 * Below Honeycomb the window type is set to TYPE_KEYGUARD_DIALOG while input is unlocked; an
	 * IllegalArgumentException thrown by setType is caught.
	 */
	@Override
	public void onAttachedToWindow() {
		if ( !inputLocked ) {
			try {
				final int currentapiVersion = Build.VERSION.SDK_INT;
				if ( currentapiVersion < Build.VERSION_CODES.HONEYCOMB ) {
					getWindow().setType( WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG );
				}
			} catch ( IllegalArgumentException iae ) {
				if ( AppConstants.DEBUG_ENABLED ) {
					iae.printStackTrace();
				}
			}
		}
		super.onAttachedToWindow();
	}

	/**
	 * The back button is ignored while input is locked, so a shot or submission cannot be left
	 * halfway.
	 */
	@Override
	public void onBackPressed() {
		if ( !inputLocked ) {
			super.onBackPressed();
		}
	}

	/**
	 * The handler and the board layout must exist before setupGame, because setupButtonImages and
	 * the load callbacks use both.
	 */
	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		handler = new Handler( Looper.getMainLooper() );

		displayMetrics = ViewLayoutHelper.getDisplayMetrics( this );
		boardLayout = new BoardLayout( displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics.density, UiUtils.isLargeScreen(this.getApplicationContext()));
		setupGame();
		
		loadSounds();
	}

	/**
	 * Stops polling, clears the drawable cache and the views, releases ad objects for non-premium
	 * users, and frees the sound player.
	 */
	@Override
	protected void onDestroy() {
		for ( ImageView shot : shotViews ) {
			if ( shot != null ) {
				gameBoardBricks.removeView( shot );
			}
		}
		shotViews.clear();
		if ( refreshTask != null ) {
			refreshTask.cancel();
			refreshTask = null;
		}
		if ( refreshTimer != null ) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}

		DrawableCache.getInstance().clearCache();

		UiUtils.unbindDrawables( gameBoardBricks );
		UiUtils.unbindDrawables( gameBoard );
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		final boolean premiumApp = prefs.getBoolean( "premiumApp", false );

		if ( !premiumApp ) {
			if ( adTakeover != null ) {
				adTakeover.unRegisterAd();
			}
			AdTakeoverManager.getInstance().unregisterProviders();
		}
		adTakeover = null;

		if ( bannerLayout != null ) {
			bannerLayout.removeAllViews();
			bannerLayout = null;
		}

		adListener = null;

		player1Bg = null;
		player1Title = null;
		player1Ball = null;
		player1ScoreCounter = null;
		player2Bg = null;
		player2Title = null;
		player2Ball = null;
		

		gameBoardBg = null;

		game = null;

		gameBg = null;

		gameBoard = null;

		chatCounter = null;

		gameBoardBricks = null;

		player1ScoreCounter = null;
		player2ScoreCounter = null;
		playerOne = null;
		playerTwo = null;

		gameBoardBg = null;
		logoBoard = null;
		gameInfo = null;
		gameInfoBg = null;

		// Pending posted work is removed after the fields above are cleared, so no queued runnable
		// from a server callback runs once the activity is destroyed.
		handler.removeCallbacksAndMessages( null );
		shotViews = null;
		myFleet = null;

		deck = null;
		deckShadow = null;

		cannon = null;
		cannonBallImage = null;

		
		if ( soundPlayer != null ) {
			soundPlayer.release();
			soundPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Only on API levels below 7 is the back key handled here, and only while input is unlocked;
	 * the key is always passed on to super.
	 */
	@Override
	public boolean onKeyDown( final int keyCode, final KeyEvent event ) {
		if ( Integer.valueOf( android.os.Build.VERSION.SDK ).intValue() < 7 ) {
			if ( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ) {
				if ( !inputLocked ) {
					onBackPressed();
				}
			}
		}
		return super.onKeyDown( keyCode, event );
	}

	/**
	 * While input is unlocked, Home is consumed and Back goes through onBackPressed and is
	 * consumed; every other key, and any key while locked, returns false.
	 */
	@Override
	public boolean onKeyUp( final int keyCode, final KeyEvent event ) {
		if ( !inputLocked ) {
			if ( keyCode == KeyEvent.KEYCODE_HOME ) {
				return true;
			} else if ( keyCode == KeyEvent.KEYCODE_BACK ) {
				onBackPressed();
				return true;
			}

			return false;
		}
		return false;
	}	

	/**
	 * Pauses the ad and sets paused, so refresh ticks skip their reload until onResume.
	 */
	@Override
	protected void onPause() {
		if ( adTakeover != null ) {
			adTakeover.pause();
		}
		super.onPause();
		paused = true;
	}

	@Override
	public void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] grantResults ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
		final boolean premiumApp = prefs.getBoolean( "premiumApp", false );

		if ( !premiumApp ) {
			AdSpace.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * Only gameId is restored, under the same key that onSaveInstanceState writes.
	 */
	@Override
	protected void onRestoreInstanceState( final Bundle savedInstanceState ) {
		gameId = savedInstanceState.getInt( GAME_ID_EXTRA );

		super.onRestoreInstanceState( savedInstanceState );
	}
	
	/**
	 * Resumes the ad, clears paused so polling reloads again, and refreshes the chat counter once
	 * a game has been loaded.
	 */
	@Override
	public void onResume() {
		if ( adTakeover != null ) {
			adTakeover.resume();
		}
		super.onResume();
		paused = false;

		if ( game != null ) {
			updateChatCounter();
		}
	}

	/**
	 * Saves gameId so that onRestoreInstanceState can read it back.
	 */
	@Override
	protected void onSaveInstanceState( final Bundle outState ) {
		super.onSaveInstanceState( outState );
		outState.putInt( GAME_ID_EXTRA, gameId );
	}
}
