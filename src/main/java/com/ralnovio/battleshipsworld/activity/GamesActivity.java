/*
 * Shows the player's games in six sections: incoming invitations, games where it is the player's
 * move, games waiting on the opponent, finished games, random-game requests and sent invitations,
 * above a level progress bar. onResume checks the stored account, asks for a banner for
 * non-premium users and starts a 20-second refresh timer. Each tick either fetches the list from
 * the server or redraws the copy cached in the "gameList" file, and showGameList parses its lines
 * into ScoreEntry rows. Context menus and the invitation dialog record the chosen game in
 * contextGameId and selectedGame, and onContextItemSelected consumes them. Server actions post
 * back to the main thread and reload the list, while onPause and onDestroy cancel the timer.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bellemex.AdSpace;
import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.CounterRegistry;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.UserStats;
import com.ralnovio.battleshipsworld.ads.AdBannerManager;
import com.ralnovio.battleshipsworld.ads.BannerAdView;
import com.ralnovio.battleshipsworld.ads.BannerListener;
import com.ralnovio.battleshipsworld.ads.PromoBannerView;
import com.ralnovio.battleshipsworld.board.ByDateComparator;
import com.ralnovio.battleshipsworld.board.ScoreEntry;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.BitmapCache;
import com.ralnovio.battleshipsworld.utils.DateHandler;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.FileHelper;
import com.ralnovio.battleshipsworld.utils.GameConfigParser;
import com.ralnovio.battleshipsworld.utils.ImageLoader;
import com.ralnovio.battleshipsworld.utils.LocationHelper;
import com.ralnovio.battleshipsworld.utils.SoundPlayer;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class GamesActivity extends Activity {
	private static final String TAG = "GamesActivity";

	/**
	 * Puts two spaces after the title taken from getNotes before it is shown on a row.
	 */
	private static final String PLAYER_NAME_FORMAT = "%s  ";
	/**
	 * Used both as the sound id under which the elevator sample is loaded and played, and as the
	 * value that "android_new_app" must equal for the notification badge to show.
	 */
	private static final int UNIT_VALUE = 1;

	/**
	 * Rebuilt from each STAT line by showLevelProgress.
	 */
	private UserStats levelInfo;

	private BackButton backButton, newGameButton;
	private ImageView messageCounterIcon, userStatsIcon, statisticsIcon;
	private TextView startNewGameText,

	gameInvitationsHeader, yourTurnHeader, theirTurnHeader,
			finishedGamesHeader, requestedRandomHeader, mySentInvitationHeader,
			currentTitleText, levelProgressLabel, levelProgressText;

	private ProgressBar levelProgressBar;
	private LinearLayout gameInvitationLayout, yourTurnLayout,
			theirTurnLayout, finishedGamesLayout, requestedRandomLayout,
			mySentInvitationLayout;
	private LayoutInflater inflater;

	private FrameLayout topBannerContainer = null,
			bottomBannerContainer = null;

	/**
	 * contextGameId is the rank of the game whose context menu opened last, and it is set to -1
	 * once consumed so the id-based menu actions need a fresh menu. selectedAction is the index
	 * picked in the invitation dialog and starts at 0 to match its preselected item.
	 */
	private int contextGameId, contextGameStatus, selectedAction;
	private Timer refreshTimer;
	private TimerTask refreshTask;
	/**
	 * Both are bound to the main looper in onCreate: listHandler carries avatar refreshes and
	 * uiHandler carries server callbacks, so every view change happens on the UI thread.
	 */
	private Handler listHandler, uiHandler;
	/**
	 * Sum of your-turn and their-turn games from the last parsed list. Invitations, finished games
	 * and sent invitations do not count, and it is 0 until a list has been shown. canStartNewGame
	 * compares its limit against this value.
	 */
	private int activeGameCount;
	/**
	 * Set when a context menu opens and cleared by the menu action that uses it, so each menu
	 * selection acts on at most one game.
	 */
	private ScoreEntry selectedGame;

	/**
	 * Created in onCreate with avatarListener, so createGameRow can only run after onCreate.
	 */
	private ImageLoader avatarLoader = null;
	private final AvatarUpdateListener avatarListener = new AvatarUpdateListener();
	/**
	 * Passed as newLoad to reloadGameList on the first timer tick only; the tick handler then sets
	 * it to false.
	 */
	private boolean firstLoad = true;
	private SoundPlayer soundPlayer;
	/**
	 * Your-turn count at the last time the alert sound played; it starts at 0.
	 */
	private int lastYourTurnCount;
	private PromoBannerView wbgBanner = null;
	private BannerListener bannerListener = null;
	/**
	 * paused is set by onPause and onStop and cleared by onResume so timer ticks do nothing while
	 * hidden. bannerLoading is true from onMediaStarted until the banner loads, closes or fails,
	 * and while it is true onBackPressed refreshes the ad instead of leaving.
	 */
	private boolean paused = false, bannerLoading = false;

	/**
	 * Builds one list row for a game, using the sent-invitation layout when the player sent the
	 * invitation. The ScoreEntry is stored as the row's tag, which the click listeners, the
	 * context menus and refreshAvatars later read back.
	 */
	private View createGameRow(final ScoreEntry gameScore, final boolean iAmSender) {
		View gameRow;

		if (iAmSender) {
			gameRow = (View) inflater.inflate(R.layout.sent_invitation_layout,
					null);
		} else {
			gameRow = (View) inflater.inflate(R.layout.gamelayout, null);
		}

		ImageView playerImage = (ImageView) gameRow
				.findViewById(R.id.playerimage);
		ViewGroup.LayoutParams imgl = playerImage.getLayoutParams();
		DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(this);
		// Avatars are 60 dp scaled by 1.0, 1.1 or 1.2 by screen size; for example density 2 on a
		// large screen gives 60 * 2 * 1.1 = 132 pixels square.
		double ds = 1;

		if (UiUtils.isExtraLargeScreen(getApplicationContext())) {
			ds = 1.2;
		} else if (UiUtils.isLargeScreen(getApplicationContext())) {
			ds = 1.1;
		}

		imgl.height = (int) (60 * metrics.density * ds);
		imgl.width = (int) (60 * metrics.density * ds);
		playerImage.setLayoutParams(imgl);

		// The bitmap comes from the loader keyed by opponent email. Until it is available the
		// default "user" drawable is shown, and AvatarUpdateListener swaps in the real image once
		// the loader reports it.
		Bitmap b = avatarLoader.getBitmap(gameScore.getOpponentEmail());

		if (b != null) {
			playerImage.setImageBitmap(b);
		} else {
			playerImage.setImageDrawable(DrawableCache.getInstance()
					.getDrawable2(this, "user"));
		}

		TextView gamenameText = (TextView) gameRow
				.findViewById(R.id.game_with_player);
		TextView startText = (TextView) gameRow.findViewById(R.id.game_status);
		TextView userTitleText = (TextView) gameRow
				.findViewById(R.id.userTitle);
		TextView gameTime = (TextView) gameRow.findViewById(R.id.game_time);

		userTitleText.setText(String.format(PLAYER_NAME_FORMAT,
				gameScore.getNotes()));
		gameTime.setText(DateHandler.formatElapsedSince(gameScore.getDate()));

		// Score 99 rows are invitations, so the text reads as an invitation to or from the
		// opponent instead of a game with them.
		if (gameScore.getScore() == 99) {

			String inviteEmail = gameScore.getOpponent();

			if (iAmSender) {
				gamenameText.setText(String.format(
						getString(R.string.invitation_to_player), inviteEmail));
			} else {
				gamenameText.setText(String.format(
						getString(R.string.invitation_from_player), inviteEmail));
			}
		} else {
			String name;

			// When getPlayerEmail equals the stored email, the other side's name is getOpponent;
			// otherwise it is getPlayerName.
			if (gameScore.getPlayerEmail().equals(
					PreferenceManager.getDefaultSharedPreferences(
							getApplicationContext()).getString("email", ""))) {
				name = gameScore.getOpponent();
			} else {
				name = gameScore.getPlayerName();
			}

			gamenameText.setText(String.format(getString(R.string.game_with_player),
					name));
		}

		String startTime = gameScore.getStartTime();
		startText.setText(startTime);

		// The unread-message icon is only shown when chat is enabled and the counter registry
		// holds a positive count for the opponent. Those counts are filled in by
		// fetchMessagesAndVersion, and otherwise the icon stays as the layout defines it.
		if (PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("chat", false)) {
			int c = CounterRegistry.getInstance().getMessageCount(
					gameScore.getOpponentEmail());

			if (c > 0) {
				ImageView messageIcon = (ImageView) gameRow
						.findViewById(R.id.message);
				messageIcon.setImageDrawable(DrawableCache.getInstance()
						.getDrawable2(this, "message_indicator"));
				messageIcon.setVisibility(View.VISIBLE);
			}
		}

		gameRow.setTag(gameScore);

		return gameRow;
	}

	/**
	 * Shows a loading dialog and then has an AsyncTask post location and banner preparation to the
	 * main thread; the background thread only posts, so the actual work runs on the UI thread. The
	 * dialog is dismissed on success and on failure, and a failure also shows a generic error.
	 * onCreate calls it only for non-premium users.
	 */
	private void runInitialLoad() {
		final ProgressDialog progress = new ProgressDialog(this);

		// A failure to show the dialog is swallowed and printed only in debug builds, so the
		// loading step still runs.
		try {
			progress.setMessage(getString(R.string.loading));
			progress.show();
		} catch (Exception e) {
			if (AppConstants.DEBUG_ENABLED) {
				e.printStackTrace();
			}
		}

		new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							LocationHelper.getInstance()
									.requestLocation(GamesActivity.this, 0);
							AdBannerManager.getInstance().prepareBanners(
									GamesActivity.this, true);

							try {
								if (progress != null && progress.isShowing()) {
									progress.dismiss();
								}
							} catch (Exception e) {
								if (AppConstants.DEBUG_ENABLED) {
									e.printStackTrace();
								}
							}
						} catch (Exception e) {
							if (AppConstants.DEBUG_ENABLED) {
								e.printStackTrace();
							}

							try {
								if (progress != null && progress.isShowing()) {
									progress.dismiss();
								}
							} catch (Exception ex) {
								if (AppConstants.DEBUG_ENABLED) {
									ex.printStackTrace();
								}
							}

							UiUtils.showMessage(GamesActivity.this, getString(R.string.an_error_occured));
						}
					}
				});
				// The task's result is never read; the posted runnable does all the work.
				return null;
			}
		}.execute("");
	}

	/**
	 * Asks the server to remove a finished game using the stored credentials, and on success
	 * fetches a fresh list. Errors are ignored, so the row stays until a later refresh.
	 */
	private void deleteGame(final int roomId) {
		ServerRequests.removeFinishedGame(this,
				PreferenceManager.getDefaultSharedPreferences(this)
						.getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(this)
						.getString("password", ""), String.valueOf(roomId),
				new ServerRequests.ResultCallback() {
					@Override
					public void onResult(final String result) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								reloadGameList(true);
							}
						});
					}

					@Override
					public void onError(final ServerException err) {
					}
				});
	}

	/**
	 * Maps the dialog choice index to an action: 0 accept, 1 reject, 2 block, 3 view profile. The
	 * order must match the item array built in InvitationDialogListener. The game's rank serves as
	 * its id for accept and reject.
	 */
	private void handleGameAction(int selectedAction, ScoreEntry gameScore) {
		switch (selectedAction) {
		case 0:
			acceptGame(gameScore.getRank());
			break;
		case 1:
			rejectGame(gameScore.getRank());
			break;
		case 2:
			confirmBlockUser(gameScore.getOpponent(),
					gameScore.getOpponentEmail());
			break;
		case 3:
			openUserStats(gameScore.getOpponentEmail(),
					gameScore.getOpponent());
			break;
		}
	}

	/**
	 * Click handler for invitation rows. It reads the game from the row tag and offers the four
	 * actions in a single-choice dialog.
	 */
	private class InvitationDialogListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			final ScoreEntry gameScore = (ScoreEntry) v.getTag();

			// Reset on every open so that pressing OK without touching the list performs item 0,
			// which is the preselected one.
			selectedAction = 0;

			AlertDialog.Builder builder = new AlertDialog.Builder(
					GamesActivity.this);

			builder.setTitle(R.string.game_invitation);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setSingleChoiceItems(new CharSequence[] {
					getString(R.string.accept_invitation),
					getString(R.string.reject_invitation),
					getString(R.string.block_user),
					getString(R.string.view_user_profile) }, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							selectedAction = which;
						}
					});
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handleGameAction(selectedAction, gameScore);
						}
					});
			// Cancel only closes the dialog; selectedAction is reset at the next open anyway.
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		}
	}

	/**
	 * Receives avatar loading results and redraws the affected rows. A failed image leaves the
	 * default drawable in place.
	 */
	private class AvatarUpdateListener implements ImageLoader.Callback {
		@Override
		public void onImageFailed(String email) {

		}

		@Override
		public void onResult(final String opponentCode) {
			// Runs on the main thread and is skipped once the activity is finishing. The
			// random-request layout is left out because its rows carry no ScoreEntry tag.
			listHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing()) {
						refreshAvatars(mySentInvitationLayout, opponentCode);
						refreshAvatars(gameInvitationLayout, opponentCode);
						refreshAvatars(yourTurnLayout, opponentCode);
						refreshAvatars(theirTurnLayout, opponentCode);
						refreshAvatars(finishedGamesLayout, opponentCode);
					}
				}
			});
		}
	}

	/**
	 * Gives every row in the layout whose tagged opponent email matches the loaded code the same
	 * size as createGameRow uses, then sets the bitmap. The null check matters because onDestroy
	 * nulls the layouts while callbacks may still arrive, and untagged rows are skipped.
	 */
	private void refreshAvatars(LinearLayout layout, String opponentCode) {
		if (layout != null) {
			DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(this);

			for (int i = 0; i < layout.getChildCount(); i++) {
				View v = layout.getChildAt(i);
				ScoreEntry gameScore = (ScoreEntry) v.getTag();

				if (gameScore != null
						&& gameScore.getOpponentEmail().equals(
								opponentCode)) {
					ImageView playerImage = (ImageView) v
							.findViewById(R.id.playerimage);

					if (playerImage != null) {
						ViewGroup.LayoutParams imgl = playerImage
								.getLayoutParams();
						double zoomFactor = 1;

						if (UiUtils.isExtraLargeScreen(this)) {
							zoomFactor = 1.2;
						} else if (UiUtils.isLargeScreen(getApplicationContext())) {
							zoomFactor = 1.1;
						}

						imgl.height = (int) (60 * metrics.density * zoomFactor);
						imgl.width = (int) (60 * metrics.density * zoomFactor);
						playerImage.setLayoutParams(imgl);

						// Reads from BitmapCache under the file name derived from the code rather
						// than from avatarLoader, and falls back to the default "user" drawable
						// when nothing is cached.
						Bitmap b = BitmapCache.getInstance().getBitmap(
								UiUtils.fileNameFromUrl(opponentCode));

						if (b != null) {
							playerImage.setImageBitmap(b);
						} else {
							playerImage.setImageDrawable(DrawableCache
									.getInstance().getDrawable2(
											getApplicationContext(), "user"));
						}

						// Redraws the row and lays it out again so the new size and image show at
						// once.
						v.invalidate();
						v.requestLayout();
					}
				}
			}
		}
	}

	/**
	 * Sends a rematch invitation to the given email. Result "4" shows the cannot-start-more-games
	 * message, result "1" shows a confirmation toast, and any other result or error is silent.
	 */
	private void sendGameInvitation(String emailIn) {
		final String email = emailIn;

		ServerRequests.sendInvitation(this,
				PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getString("password", ""),
				email, new ServerRequests.ResultCallback() {
					@Override
					public void onResult(final String result) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if (!isFinishing()) {
									if (result.equals("4")) {
										UiUtils.showMessage(
												GamesActivity.this,
												getString(R.string.invite),
												getString(R.string.you_cannot_start_anymore_games));
									} else if (result.equals("1")) {
										UiUtils.showToast(
												getApplicationContext(),
												getString(R.string.game_invitation_was_sent));
									}
								}
							}
						});
					}

					@Override
					public void onError(final ServerException err) {
					}
				});
	}

	/**
	 * Opens the user statistics screen by action string, passing the email and the nickname as
	 * extras.
	 */
	private void openUserStats(String email, String nickname) {
		final String userEmail = email;
		final String userSupportedCountry = nickname;

		Intent intent = new Intent(
				"com.ralnovio.battleshipsworld.activity.USER_STATS");

		intent.putExtra("USER_EMAIL", userEmail);
		intent.putExtra("USER_NICKNAME", userSupportedCountry);
		startActivity(intent);
	}

	/**
	 * Fetches the games and statistics text, passing newLoad and the "allow_http" preference
	 * through. On success, on the main thread and unless finishing, it writes the raw response to
	 * the "gameList" file, renders it, stamps "gameupdate_time" and clears all notifications.
	 * Errors are ignored and the current list stays.
	 */
	private void reloadGameList(boolean newLoad) {
		ServerRequests.getGamesAndStatistics(this,
				PreferenceManager.getDefaultSharedPreferences(this).getString(
						"email", ""), newLoad,
				PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getBoolean("allow_http",
						false), new ServerRequests.ResultCallback() {
					@Override
					public void onResult(final String result) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								if (!isFinishing()) {
									final FileHelper f = new FileHelper();
									f.writeTextFile(getApplicationContext(),
											"gameList", result, false);

									final String[] resp = result.split("\\n");

									if (resp.length > 0) {
										showGameList(resp);
									}

									SharedPreferences.Editor sd = PreferenceManager
											.getDefaultSharedPreferences(
													getApplicationContext())
											.edit();

									// The refresh timer compares against this stamp to decide
									// whether to redraw the cached file or ask the server again.
									sd.putLong("gameupdate_time",
											System.currentTimeMillis());
									sd.commit();

									NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

									notificationManager.cancelAll();
								}
							}
						});
					}

					@Override
					public void onError(final ServerException err) {
					}
				});
	}

	/**
	 * Parses the server text line by line and rebuilds all sections. Each non-empty line has a
	 * four-character header, one separator character, and then the body, so "GAME abc" yields
	 * header "GAME" and body "abc". A line shorter than four characters throws, and the outer
	 * catch then abandons the rest of the rendering.
	 */
	private void showGameList(String[] gameList) {
		// ysc is your turn, tsc is their turn, fsc is finished, blocklist is incoming invitations
		// and msg is sent invitations.
		final ArrayList<ScoreEntry> ysc = new ArrayList<ScoreEntry>(), tsc = new ArrayList<ScoreEntry>(), fsc = new ArrayList<ScoreEntry>(), blocklist = new ArrayList<ScoreEntry>(), msg = new ArrayList<ScoreEntry>();
		final ArrayList<View> invites = new ArrayList<View>();
		// Kept across lines: a line without a body reuses the previous one
		String body = null;

		try {
			for (int i = 0; i < gameList.length; i++) {
				if (!gameList[i].equals("")) {
					final String header = gameList[i].substring(0, 4);

					// A line of five characters or fewer keeps the body of the previous line.
					if (gameList[i].length() > 5) {
						body = gameList[i].substring(5);
					}

					if (header.equals("GAME")) {
						final ScoreEntry gameScore = new ScoreEntry(body);

						// Score 1 is a running game, split by whose turn it is by comparing
						// getPlayerEmail against the stored email. Score 2 is finished and 99 is
						// an incoming invitation. Other scores are dropped.
						if ((gameScore.getScore()) == 1) {
							if (gameScore.getPlayerEmail().equals(
									PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""))) {
								ysc.add(gameScore);
							} else {
								tsc.add(gameScore);
							}
						} else if ((gameScore.getScore()) == 2) {
							fsc.add(gameScore);
						} else if ((gameScore.getScore()) == 99) {
							blocklist.add(gameScore);
						}
					} else if (header.equals("STAT")) {
						showLevelProgress(body);
					} else if (header.equals("SENT")) {
						final ScoreEntry gameScore = new ScoreEntry(body);

						msg.add(gameScore);
					} else if (header.equals("RAND")) {
						// The RAND body is split on "|", and each entry starting with "1" adds one
						// placeholder row; for example "1|0|1" adds two rows.
						final String[] randomGameLobbyList = body.split("\\|");

						for (String randomGameLobbyList1 : randomGameLobbyList) {
							if ((randomGameLobbyList1.substring(0, 1)).equals("1")) {
								View gameRow = createRandomGameRow();

								invites.add(gameRow);
							}
						}
					}
				}
			}

			// Checked after parsing so that no views are touched once the activity is finishing.
			if (isFinishing()) {
				return;
			}

			activeGameCount = ysc.size() + tsc.size();
			// All five lists are ordered by the same ByDateComparator before their rows are built.
			Collections.sort(blocklist, new ByDateComparator());
			Collections.sort(ysc, new ByDateComparator());
			Collections.sort(tsc, new ByDateComparator());
			Collections.sort(msg, new ByDateComparator());
			Collections.sort(fsc, new ByDateComparator());

			boolean activeGamesPresent = false;

			final DisplayMetrics metrics = ViewLayoutHelper
					.getDisplayMetrics(this);
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			// Rows are forced to the full screen width in pixels rather than the parent width.
			lp.width = metrics.widthPixels;

			// All six sections are emptied before rows are re-added, so repeated timer ticks do
			// not duplicate rows.
			gameInvitationLayout.removeAllViews();
			yourTurnLayout.removeAllViews();
			theirTurnLayout.removeAllViews();
			finishedGamesLayout.removeAllViews();
			mySentInvitationLayout.removeAllViews();
			requestedRandomLayout.removeAllViews();

			// Each section and its header are hidden when the section is empty. Any visible
			// section except random requests sets activeGamesPresent, so a list holding only
			// random requests still shows the start-new-game hint.
			if (blocklist.isEmpty()) {
				gameInvitationLayout.setVisibility(View.GONE);
				gameInvitationsHeader.setVisibility(View.GONE);
			} else {
				gameInvitationLayout.setVisibility(View.VISIBLE);
				gameInvitationsHeader.setVisibility(View.VISIBLE);
				activeGamesPresent = true;

				for (int i = 0; i < blocklist.size(); i++) {
					View gameScoreRow = createGameRow(blocklist.get(i), false);

					// Invitation rows open the action dialog on click and have no context menu.
					gameScoreRow.setOnClickListener(invitationDialogListener);

					gameInvitationLayout.addView(gameScoreRow, lp);
					gameInvitationLayout.requestFocus();
				}
			}

			if (ysc.isEmpty()) {
				yourTurnLayout.setVisibility(View.GONE);
				yourTurnHeader.setVisibility(View.GONE);
			} else {
				yourTurnLayout.setVisibility(View.VISIBLE);
				yourTurnHeader.setVisibility(View.VISIBLE);
				activeGamesPresent = true;

				for (int i = 0; i < ysc.size(); i++) {
					View gameScoreRow = createGameRow(ysc.get(i), false);

					gameScoreRow.setOnClickListener(openGameListener);
					gameScoreRow
							.setOnCreateContextMenuListener(myTurnMenuListener);
					yourTurnLayout.addView(gameScoreRow, lp);
					yourTurnLayout.requestFocus();
				}

				// The alert plays when the your-turn count differs from the last count that played
				// it. For example, going from 2 to 3 plays the sound and stores 3, and a following
				// tick with 3 stays silent. When the section is empty this block is skipped, so
				// the stored count keeps its old value.
				if (lastYourTurnCount != ysc.size() && ysc.size() > 0) {
					lastYourTurnCount = ysc.size();
					playElevatorSound();
				}
			}

			if (tsc.isEmpty()) {
				theirTurnLayout.setVisibility(View.GONE);
				theirTurnHeader.setVisibility(View.GONE);
			} else {
				theirTurnLayout.setVisibility(View.VISIBLE);
				theirTurnHeader.setVisibility(View.VISIBLE);
				activeGamesPresent = true;

				for (int i = 0; i < tsc.size(); i++) {
					View gameScoreRow = createGameRow(tsc.get(i), false);

					gameScoreRow.setOnClickListener(openGameListener);
					gameScoreRow
							.setOnCreateContextMenuListener(activeGameMenuListener);
					theirTurnLayout.addView(gameScoreRow, lp);
					theirTurnLayout.requestFocus();
				}
			}

			if (fsc.isEmpty()) {
				finishedGamesLayout.setVisibility(View.GONE);
				finishedGamesHeader.setVisibility(View.GONE);
			} else {
				finishedGamesLayout.setVisibility(View.VISIBLE);
				finishedGamesHeader.setVisibility(View.VISIBLE);
				activeGamesPresent = true;

				for (int i = 0; i < fsc.size(); i++) {
					View gameScoreRow = createGameRow(fsc.get(i), false);

					gameScoreRow.setOnClickListener(openGameListener);
					gameScoreRow
							.setOnCreateContextMenuListener(finishedGameMenuListener);

					finishedGamesLayout.addView(gameScoreRow, lp);
					finishedGamesLayout.requestFocus();
				}
			}

			if (invites.isEmpty()) {
				requestedRandomLayout.setVisibility(View.GONE);
				requestedRandomHeader.setVisibility(View.GONE);
			} else {
				requestedRandomLayout.setVisibility(View.VISIBLE);
				requestedRandomHeader.setVisibility(View.VISIBLE);

				for (int i = 0; i < invites.size(); i++) {
					requestedRandomLayout.addView(invites.get(i), lp);
					requestedRandomLayout.requestFocus();
				}
			}

			if (msg.isEmpty()) {
				mySentInvitationLayout.setVisibility(View.GONE);
				mySentInvitationHeader.setVisibility(View.GONE);
			} else {
				mySentInvitationLayout.setVisibility(View.VISIBLE);
				mySentInvitationHeader.setVisibility(View.VISIBLE);
				activeGamesPresent = true;

				for (int i = 0; i < msg.size(); i++) {
					View gameScoreRow = createGameRow(msg.get(i), true);

					// Sent-invitation rows get neither a click listener nor a context menu.
					mySentInvitationLayout.addView(gameScoreRow, lp);
					mySentInvitationLayout.requestFocus();
				}
			}

			if (!activeGamesPresent) {
				startNewGameText.setVisibility(View.VISIBLE);
				startNewGameText
						.setText(getString(R.string.start_new_game));
			} else {
				startNewGameText.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			if (AppConstants.DEBUG_ENABLED) {
				e.printStackTrace();
			}
		}

		tsc.clear();
		ysc.clear();
		fsc.clear();
		blocklist.clear();
		invites.clear();
	}

	/**
	 * Pauses the bottom promo banner and hides its container; it is called when a top banner has
	 * loaded.
	 */
	private void pauseBanner() {
		if (wbgBanner != null) {
			if (AppConstants.DEBUG_ENABLED) {
				Log.d(TAG, "Pause wbgBanner");
			}

			wbgBanner.pause();
			bottomBannerContainer.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Rejects the invitation with the given id, sent as a decimal string, and reloads the list on
	 * success. Errors are ignored.
	 */
	private void rejectGame(int gameId) {
		final String opponentCode = String.valueOf(gameId);

		ServerRequests.rejectInvitation(this,
				PreferenceManager.getDefaultSharedPreferences(this).getString(
						"email", ""),
				PreferenceManager.getDefaultSharedPreferences(this).getString(
						"password", ""), opponentCode, new ServerRequests.ResultCallback() {
					@Override
					public void onResult(final String result) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								reloadGameList(true);
							}
						});
					}

					@Override
					public void onError(final ServerException err) {
					}
				});
	}

	/**
	 * Sends the friend request with no callback, so the user sees no result.
	 */
	private void addFriend(String friendId) {
		ServerRequests.addFriendByEmail(this,
				PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getString("password", ""),
				friendId);
	}

	/**
	 * Asks for confirmation, and only OK goes on to blockUser with the same nickname and email.
	 */
	private void confirmBlockUser(String nickName, String userEmail) {
		final String mUserNickName = nickName;
		final String mUserEmail = userEmail;
		String message = String.format(
				getString(R.string.are_you_sure_you_want_to_block_player),
				mUserNickName);

		new AlertDialog.Builder(this)
				.setTitle(R.string.blocking_user)
				.setIcon(R.mipmap.ic_launcher)
				.setMessage(message)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								blockUser(mUserNickName, mUserEmail);
							}
						}).show();
	}

	/**
	 * One instance of each listener serves every row; each reads its game from the clicked view's
	 * tag.
	 */
	private final MyTurnMenuListener myTurnMenuListener = new MyTurnMenuListener();
	private final ActiveGameMenuListener activeGameMenuListener = new ActiveGameMenuListener();
	private final FinishedGameMenuListener finishedGameMenuListener = new FinishedGameMenuListener();
	private final InvitationDialogListener invitationDialogListener = new InvitationDialogListener();
	private final OpenGameListener openGameListener = new OpenGameListener();

	/**
	 * Context menu for your-turn rows. It records the game for onContextItemSelected before
	 * inflating the your-turn menu.
	 */
	private class MyTurnMenuListener implements View.OnCreateContextMenuListener {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			MenuInflater inflater = getMenuInflater();
			ScoreEntry gameScore = (ScoreEntry) v.getTag();

			contextGameId = gameScore.getRank();
			selectedGame = gameScore;
			menu.setHeaderTitle(String.format(
					getString(R.string.active_game_against_player),
					gameScore.getOpponent()));
			inflater.inflate(R.menu.gameoverview_myturn_context, menu);
		}
	}

	/**
	 * Opens the game screen, passing the game's rank as the "gameID" extra.
	 */
	private class OpenGameListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			final ScoreEntry gameScore = (ScoreEntry) v.getTag();
			Intent intent = new Intent(
					"com.ralnovio.battleshipsworld.activity.BATTLESHIPGAME");

			intent.putExtra("gameID", gameScore.getRank());
			startActivity(intent);
		}
	}

	/**
	 * Context menu for their-turn rows. It records the game the same way but inflates the
	 * their-turn menu.
	 */
	private class ActiveGameMenuListener implements View.OnCreateContextMenuListener {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			MenuInflater inflater = getMenuInflater();
			ScoreEntry gameScore = (ScoreEntry) v.getTag();

			contextGameId = gameScore.getRank();
			selectedGame = gameScore;
			menu.setHeaderTitle(String.format(
					getString(R.string.active_game_against_player),
					gameScore.getOpponent()));
			inflater.inflate(R.menu.gameoverview_theirturn_context, menu);
		}
	}

	/**
	 * Context menu for finished rows. Besides the rank and the game, it also records getLevel in
	 * contextGameStatus.
	 */
	private class FinishedGameMenuListener implements
			View.OnCreateContextMenuListener {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			MenuInflater inflater = getMenuInflater();
			ScoreEntry gameScore = (ScoreEntry) v.getTag();

			contextGameId = gameScore.getRank();
			contextGameStatus = gameScore.getLevel();
			selectedGame = gameScore;
			menu.setHeaderTitle(String.format(
					getString(R.string.finished_game_against_player),
					gameScore.getOpponent()));
			inflater.inflate(R.menu.gameoverview_finished_context, menu);
		}
	}

	/**
	 * Checks the game limit first; at the limit canStartNewGame shows its message and nothing is
	 * sent. On success the list is reloaded, and errors are ignored.
	 */
	private void acceptGame(int gameId) {
		if (canStartNewGame()) {
			final String opponentCode = String.valueOf(gameId);

			ServerRequests.acceptInvitation(this,
					PreferenceManager.getDefaultSharedPreferences(this)
							.getString("email", ""),
					PreferenceManager.getDefaultSharedPreferences(this)
							.getString("password", ""), opponentCode,
					new ServerRequests.ResultCallback() {
						@Override
						public void onResult(final String result) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									reloadGameList(true);
								}
							});
						}

						@Override
						public void onError(ServerException err) {
						}
					});
		}
	}

	/**
	 * Fills the title and progress widgets from one STAT body, and does nothing once the activity
	 * is finishing.
	 */
	private void showLevelProgress(String statistics) {
		if (!isFinishing()) {
			levelInfo = new UserStats(statistics);

			int currentLevel = levelInfo.getCurrentLevel();
			float totalPoints = levelInfo.getTotalPoints();
			// Point span of the current level and the points reached within it
			float scale_m = 0, ldec_m = 0;

			// The levels span 0-299, 300-999, 1000-1999, 2000-4999 and 5000-9999 points. For
			// example level 3 with 1500 points gives scale_m 999 and ldec_m 500, so the bar has
			// max 999 and progress 500 and the text shows "50%". Level 6 keeps both values at 0
			// and is handled below.
			switch (currentLevel) {

			case 1:
				scale_m = (299 - 0) - 0 * 20;
				ldec_m = totalPoints - 0;
				break;
			case 2:
				scale_m = (999 - 300) - 0 * 20;
				ldec_m = totalPoints - 300;
				break;
			case 3:
				scale_m = (1999 - 1000) - 0 * 20;
				ldec_m = totalPoints - 1000;
				break;
			case 4:
				scale_m = (4999 - 2000) - 0 * 20;
				ldec_m = totalPoints - 2000;
				break;
			case 5:
				scale_m = (9999 - 5000) - 0 * 20;
				ldec_m = totalPoints - 5000;
				break;
			case 6:
				break;
			}

			// When "android_new_app" equals 1, a 30 dp badge is placed next to the back button.
			// Its margins are taken from the back button's current bounds, which are only non-zero
			// after that button has been laid out.
			if (PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext().getApplicationContext()).getInt(
					"android_new_app", 0) == UNIT_VALUE) {

				messageCounterIcon.setImageDrawable(DrawableCache.getInstance()
						.getDrawable2(getApplicationContext(),
								"notification_one"));

				DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(this);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageCounterIcon
						.getLayoutParams();

				layoutParams.setMargins((int) (backButton.getRight() - 10
						* metrics.density),
						(int) (backButton.getTop() - 5 * metrics.density),
						(int) (backButton.getRight() + 30 * metrics.density),
						(int) (backButton.getTop() + 30 * metrics.density));
				layoutParams.width = (int) (30 * metrics.density);
				layoutParams.height = (int) (30 * metrics.density);

				messageCounterIcon.setLayoutParams(layoutParams);
				messageCounterIcon.requestLayout();
				messageCounterIcon.setVisibility(View.VISIBLE);
			} else {
				messageCounterIcon.setVisibility(View.INVISIBLE);
			}

			currentTitleText.setText(String.format(
					getString((R.string.current_title_format)), currentLevel,
					levelInfo.getTitle()));

			levelProgressBar.setMax((int) (scale_m));

			float progress = (float) ((ldec_m) / (float) (scale_m));

			levelProgressBar.setProgress((int) ldec_m);
			levelProgressLabel.setText(String.format(
					getString((R.string.level_progress_label_format)),
					currentLevel));

			// At level 6 the label says there are no more levels, the text shows total points, and
			// the bar is filled and then hidden, overriding the values set above.
			if (currentLevel == 6) {
				levelProgressLabel.setText(getString((R.string.no_more_levels)));
				levelProgressText.setText(String.format(getString(R.string.points),((int) totalPoints)));
				levelProgressBar.setMax(100);
				levelProgressBar.setProgress(100);
				levelProgressBar.setVisibility(View.INVISIBLE);
			} else {
				levelProgressText.setText((String.format("%.0f%%",
						(float) (progress * 100))));
			}
		}
	}

	/**
	 * Asks the server to block the email. Result "3" reports the player is not registered, "1" or
	 * "2" report success and reload the list, and "4" reports that active games prevent blocking.
	 * Other results and errors are silent.
	 */
	private void blockUser(final String nickName, final String userEmail) {
		final String mUserNickName = nickName;
		final String mUserEmail = userEmail;

		ServerRequests.blockUser(this,
				PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getString("password", ""),
				mUserEmail, new ServerRequests.ResultCallback() {
					@Override
					public void onResult(final String result) {
						if (!isFinishing()) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									if (!isFinishing()) {
										if (result.equals("3")) {
											UiUtils.showMessage(
													GamesActivity.this,
													getString(R.string.no_such_player),
													String.format(
															getString(R.string.player_is_not_register),
															mUserNickName));
										} else if (result.equals("2")
												|| result.equals("1")) {
											UiUtils.showMessage(
													GamesActivity.this,
													getString(R.string.succeeded),
													String.format(
															getString(R.string.player_has_been_added_to_your_blocklist),
															mUserNickName));
											reloadGameList(true);
										} else if (result.equals("4")) {
											UiUtils.showMessage(
													GamesActivity.this,
													getString(R.string.active_games_present),
													getString(R.string.you_cannot_block_active_games));
										}
									}
								}
							});
						}
					}

					@Override
					public void onError(final ServerException err) {
					}
				});
	}

	/**
	 * Attaches a new promo banner to the bottom container but keeps the container invisible until
	 * resumeBanner is called again. The container is only looked up in onCreate for non-premium
	 * users.
	 */
	private void createBanner() {
		wbgBanner = new PromoBannerView(this);
		wbgBanner.setAdViewToRoot(bottomBannerContainer);
		bottomBannerContainer.setVisibility(View.INVISIBLE);
	}

	/**
	 * Slides the top banner down and hides it when the animation ends. Premium users are skipped
	 * because their banner containers are never looked up.
	 */
	private void hideBanner() {
		boolean premiumVersion = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("premiumApp", false);

		if (!premiumVersion) {
			Animation a = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.banner_move_down);

			a.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					topBannerContainer.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			topBannerContainer.startAnimation(a);
		}
	}

	/**
	 * Returns false and finishes when the email or password is missing. Otherwise it logs in again
	 * at most once per "account_verification_min" minutes, 15 by default, and returns true without
	 * waiting for the result.
	 */
	private boolean validateAccount() {
		boolean verificationComplete = true;

		if (PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.getString("email", "").equals("")
				|| PreferenceManager.getDefaultSharedPreferences(
						getBaseContext()).getString("password", "").equals("")) {
			finish();
			verificationComplete = false;
		} else {
			int verification_min = PreferenceManager
					.getDefaultSharedPreferences(this).getInt(
							"account_verification_min", 15);
			long lastAccountVerification = PreferenceManager
					.getDefaultSharedPreferences(this).getLong(
							"last_account_verification", 0);

			if (DateHandler.hasMinutesElapsed(lastAccountVerification,
					verification_min)) {
				SharedPreferences l = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());

				if (AppConstants.DEBUG_ENABLED) {
					Log.d(TAG, "checkAppValidation");
					Log.d(TAG, "account_verification_min: "
							+ verification_min);
					Log.d(TAG, "last_account_verification: "
							+ lastAccountVerification);
				}

				// The timestamp is written before the request, so a failed login is not retried
				// until the next interval.
				SharedPreferences.Editor e = l.edit();

				e.putLong("last_account_verification",
						System.currentTimeMillis());
				e.commit();

				ServerRequests.loginWithEmail(
						this,
						PreferenceManager.getDefaultSharedPreferences(
								getBaseContext()).getString("email", ""),
						PreferenceManager.getDefaultSharedPreferences(
								getBaseContext()).getString("password", ""),
						new ServerRequests.ResultCallback() {
							@Override
							public void onResult(final String response) {
								if (uiHandler == null) {
									finish();
								} else {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											String[] accountData = response
													.split("\\|");

											// The login response must be "email|nickname". The
											// email is stored lower-cased and the nickname as
											// sent, and any other shape finishes the activity.
											if (accountData.length == 2) {
												SharedPreferences l = PreferenceManager
														.getDefaultSharedPreferences(GamesActivity.this
																.getBaseContext());
												SharedPreferences.Editor e = l
														.edit();

												e.putString("email",
														accountData[0]
																.toLowerCase());
												e.putString("nickname",
														accountData[1]);
												e.commit();
											} else {
												finish();
											}
										}
									});
								}
							}

							@Override
							public void onError(final ServerException err) {
							}
						});
			}
		}

		return verificationComplete;
	}

	/**
	 * While banner media is playing, the first back press refreshes the ad and clears the flag
	 * instead of leaving, so a second press is needed to go back.
	 */
	@Override
	public void onBackPressed() {
		if (bannerLoading) {
			if (wbgBanner != null) {
				wbgBanner.refreshAd();
			}

			bannerLoading = false;
		} else {
			hideBanner();
			super.onBackPressed();
		}
	}

	/**
	 * Resumes the bottom banner and slides it up; when there is no banner yet, it only creates
	 * one, which stays hidden.
	 */
	private void resumeBanner() {
		if (wbgBanner != null) {
			if (AppConstants.DEBUG_ENABLED) {
				Log.d(TAG, "Resume wbgBanner");
			}

			wbgBanner.resume();
			Animation a = AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.banner_move_up);

			bottomBannerContainer.startAnimation(a);
			bottomBannerContainer.setVisibility(View.VISIBLE);
		} else {
			createBanner();
		}
	}

	/**
	 * Runs at most once per "config_refresh_min" minutes, 60 by default, measured from
	 * "latestConfigurationDownload". A network error finishes the activity.
	 */
	private void fetchConfiguration() {
		int configRefreshMinutes = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).getInt(
						"config_refresh_min", 60);
		long lastConfigUpdateTime = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).getLong(
						"latestConfigurationDownload", 0);

		if (DateHandler.hasMinutesElapsed(lastConfigUpdateTime,
				configRefreshMinutes)) {
			ServerRequests.loadGameConfiguration(this,
					PreferenceManager.getDefaultSharedPreferences(
							getApplicationContext()).getString("email", ""),
					new ServerRequests.ResultCallback() {
						@Override
						public void onResult(final String response) {
							if (uiHandler == null) {
								finish();
							} else {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										if (!isFinishing()) {
											GameConfigParser.parseConfiguration(
													getApplicationContext(),
													response);

											SharedPreferences l = PreferenceManager
													.getDefaultSharedPreferences(getApplicationContext());
											SharedPreferences.Editor e = l
													.edit();

											// A "blocked" flag set by the parsed configuration
											// wipes every preference and sends the user to the
											// login screen.
											if (l.getBoolean("blocked", false)) {
												e.clear();
												e.commit();

												startActivity(new Intent(
														"com.ralnovio.battleshipsworld.activity.LOGIN"));
												finish();
											} else {
												e.putBoolean("is_banned_version",
														false);

												// Entries in "banned_version_list" are separated by
												// "|" and compared as floats for exact equality with
												// the installed version name; for example version
												// "2.5" with list "2.4|2.5" marks this version as
												// banned.
												String[] versionList = l
														.getString(
																"banned_version_list",
																"").split("\\|");

												if (versionList.length > 0) {
													try {
														float currentVersion = Float.parseFloat(getPackageManager()
																.getPackageInfo(
																		getPackageName(),
																		0).versionName);

														for (String versionLis1 : versionList) {
															if (!versionLis1.equals("")
																	&& Float.compare(
																			currentVersion,
																			Float.parseFloat(versionLis1)) == 0) {
																e.putBoolean(
																		"is_banned_version",
																		true);
																break;
															}
														}

													} catch (PackageManager.NameNotFoundException nameNotFoundException) {
														if (AppConstants.DEBUG_ENABLED) {
															nameNotFoundException
																	.printStackTrace();
														}

														UiUtils.showMessage(
																GamesActivity.this,
																getString(R.string.battleships_world),
																"An error have occurded while loading data. Please try later.");
														// Returning here skips the commit, so the reset of
														// "is_banned_version" is not saved.
														return;
													}

												}

												e.commit();

												if (l.getBoolean(
														"is_banned_version",
														false)) {
													UiUtils.showMessage(
															GamesActivity.this,
															getString(R.string.you_need_to_download_an_update));
												}
											}
										}
									}
								});
							}
						}

						@Override
						public void onError(final ServerException err) {
							finish();
						}
					});
		}
	}

	/**
	 * Cancels any previous task and timer, then schedules a new task that fires at once and then
	 * every 20000 ms. The tick itself runs on the timer thread and only posts work to a handler.
	 */
	private void startRefreshTimer() {
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}

		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
		}

		refreshTimer = null;
		refreshTimer = new Timer();

		// A Handler built without a looper binds to the calling thread's looper; onResume calls
		// this method on the main thread, so ticks do their work on the UI thread.
		final Handler handler = new Handler();

		refreshTask = new TimerTask() {
			@Override
			public void run() {
				if (!paused) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// paused is checked again on the main thread because onPause may
								// run between the timer firing and this runnable running.
								if (!paused) {
									if (isFinishing()) {
										refreshTask.cancel();
									} else {
										boolean premiumVersion = PreferenceManager
												.getDefaultSharedPreferences(
														getApplicationContext())
												.getBoolean("premiumApp", false);

										// For non-premium users a list updated less than 5 seconds
										// ago is redrawn from the cached file, and an empty cache
										// triggers a full fetch including configuration. Premium
										// users always fetch configuration, messages and the list.
										if (!premiumVersion) {
											long l = PreferenceManager
													.getDefaultSharedPreferences(
															getApplicationContext())
													.getLong("gameupdate_time",
															0);

											if (DateHandler.hasSecondsElapsed(l,
													5)) {
												if (AppConstants.DEBUG_ENABLED) {
													System.out
															.println("Load new gamelist.");
												}

												fetchMessagesAndVersion();
												reloadGameList(firstLoad);
											} else {
												if (AppConstants.DEBUG_ENABLED) {
													System.out
															.println("Reuse old gamelist.");
												}

												FileHelper fileHelper = new FileHelper();
												String lastestList = fileHelper
														.readTextFile(
																getApplicationContext(),
																"gameList");

												if (!lastestList.equals("")) {
													String[] resp = lastestList
															.split("\\n");

													if (resp.length > 0) {
														showGameList(resp);
													}
												} else {
													if (AppConstants.DEBUG_ENABLED) {
														System.out
																.println("Did not have any old list.");
													}

													fetchConfiguration();
													fetchMessagesAndVersion();
													reloadGameList(firstLoad);
												}
											}
										} else {
											fetchConfiguration();
											fetchMessagesAndVersion();
											reloadGameList(firstLoad);
										}

										firstLoad = false;
									}
								}
							} catch (Exception e) {
							}
						}
					});
				}
			}
		};

		// scheduleAtFixedRate cannot be called again on a cancelled timer, which is why a fresh
		// Timer is created above on every start.
		refreshTimer.scheduleAtFixedRate(refreshTask, 0, 20000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AppConstants.DEBUG_ENABLED) {
			System.out.println("onCreate");
		}

		// The handlers are created before anything else because every server callback posts to
		// them.
		uiHandler = new Handler(Looper.getMainLooper());
		listHandler = new Handler(Looper.getMainLooper());

		setContentView(R.layout.games);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		userStatsIcon = (ImageView) findViewById(R.id.userStatbg);
		userStatsIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideBanner();
				openUserStats(PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getString("email", ""),
						PreferenceManager.getDefaultSharedPreferences(
								getApplicationContext()).getString("nickname",
								""));
			}
		});

		statisticsIcon = (ImageView) findViewById(R.id.statistics);
		statisticsIcon.setImageDrawable(DrawableCache.getInstance()
				.getDrawable2(getApplicationContext(), "table_more_arrow"));
		ViewLayoutHelper.setImageViewSize(statisticsIcon,
				(int) (20 * ViewLayoutHelper.getDisplayMetrics(this).density),
				(int) (20 * ViewLayoutHelper.getDisplayMetrics(this).density));

		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.bindActivity(this);

		newGameButton = (BackButton) findViewById(R.id.newgame);
		newGameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (canStartNewGame()) {
					hideBanner();
					startActivity(new Intent(
							"com.ralnovio.battleshipsworld.activity.NEW_GAME"));
				}
			}
		});

		messageCounterIcon = (ImageView) findViewById(R.id.messageCounter);
		currentTitleText = (TextView) findViewById(R.id.current_title);
		levelProgressLabel = (TextView) findViewById(R.id.level_progress_label);
		levelProgressText = (TextView) findViewById(R.id.level_progress);
		levelProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
		startNewGameText = (TextView) findViewById(R.id.start_new_game);
		startNewGameText.setVisibility(View.GONE);
		gameInvitationsHeader = (TextView) findViewById(R.id.gameInvitationsHeader);
		yourTurnHeader = (TextView) findViewById(R.id.yourTurnHeader);
		gameInvitationLayout = (LinearLayout) findViewById(R.id.gameInvitation);
		yourTurnLayout = (LinearLayout) findViewById(R.id.gameYourTurn);
		theirTurnLayout = (LinearLayout) findViewById(R.id.gameTheirTurn);
		finishedGamesLayout = (LinearLayout) findViewById(R.id.gameFinished);
		requestedRandomLayout = (LinearLayout) findViewById(R.id.gameRequestedRandom);
		mySentInvitationLayout = (LinearLayout) findViewById(R.id.gameMySentInvitation);
		theirTurnHeader = (TextView) findViewById(R.id.theirTurnHeader);
		finishedGamesHeader = (TextView) findViewById(R.id.finishedGamesHeader);
		mySentInvitationHeader = (TextView) findViewById(R.id.mySentInvitationHeader);
		requestedRandomHeader = (TextView) findViewById(R.id.requestedRandomHeader);

		avatarLoader = new ImageLoader(this, avatarListener);

		final ScrollView scrollView = (ScrollView) findViewById(R.id.scrolllist);

		// Posted so the scroll to the bottom runs after the first layout pass has measured the
		// list.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
			}
		});

		boolean premiumVersion = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("premiumApp", false);

		// Banner containers are only found for non-premium users and stay null otherwise, which is
		// why the banner helpers check for premium or null first.
		if (!premiumVersion) {
			topBannerContainer = (FrameLayout) findViewById(R.id.banner);
			bottomBannerContainer = (FrameLayout) findViewById(R.id.wbgbanner);
			runInitialLoad();
		}

		// The alert sound is loaded once here under id 1; playElevatorSound rebuilds the player
		// only if this field is null.
		soundPlayer = new SoundPlayer();
		soundPlayer.init(getBaseContext());
		soundPlayer.load(UNIT_VALUE, R.raw.elevator);

		firstLoad = true;
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled before caches and views are released, so no tick can run against
		// released views. The layouts are nulled, which refreshAvatars checks for.
		if (topBannerContainer != null) {
			topBannerContainer.removeAllViews();
			topBannerContainer = null;
		}

		if (bottomBannerContainer != null) {
			bottomBannerContainer.removeAllViews();
		}

		if (wbgBanner != null) {
			wbgBanner.destroy();
			wbgBanner = null;
		}

		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;
		}

		if (AppConstants.DEBUG_ENABLED) {
			System.out.println("onDestroy");
		}

		BitmapCache.getInstance().clearCache();
		DrawableCache.getInstance().clearCache();
		UiUtils.unbindDrawables(findViewById(R.id.root));

		finishedGamesLayout.removeAllViews();
		finishedGamesLayout = null;
		gameInvitationLayout.removeAllViews();
		gameInvitationLayout = null;
		theirTurnLayout.removeAllViews();
		theirTurnLayout = null;
		yourTurnLayout.removeAllViews();
		yourTurnLayout = null;

		backButton = null;
		newGameButton = null;
		statisticsIcon = null;
		startNewGameText = null;
		gameInvitationsHeader = null;
		yourTurnHeader = null;
		theirTurnHeader = null;
		finishedGamesHeader = null;
		mySentInvitationHeader = null;
		currentTitleText = null;
		levelProgressLabel = null;
		levelProgressText = null;
		levelProgressBar = null;
		gameInvitationLayout = null;
		yourTurnLayout = null;
		theirTurnLayout = null;
		finishedGamesLayout = null;
		messageCounterIcon = null;

		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Setting paused first stops any tick already queued on the main thread. The timer is
		// cancelled here and rebuilt by onResume.
		paused = true;

		if (wbgBanner != null) {
			wbgBanner.pause();
		}

		Log.d(TAG, "onPause");

		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}

		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
		}

		refreshTimer = null;

		super.onPause();
	}

	/**
	 * The limit is 20 active games for free users and 50 for premium users, raised to 100 when the
	 * email has an extended limit or "hundredgames" is set. For example a free user with 20 active
	 * games gets false and a message formatted with 20 plus the free-version note. The note is
	 * added only when neither premium nor "hundredgames" applies.
	 */
	private boolean canStartNewGame() {
		final int maxFreeGames = 20, maxGamesOnAds = 50, hundredGames = 100;
		final boolean premiumVersion = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("premiumApp", false);

		int maxGames = premiumVersion ? maxGamesOnAds : maxFreeGames;
		boolean isFriendRequest = UiUtils.hasExtendedGameLimit(PreferenceManager
				.getDefaultSharedPreferences(this).getString("email", ""));

		if (isFriendRequest) {
			maxGames = hundredGames;
		}

		boolean hundred_games = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("hundredgames", false);

		if (hundred_games) {
			maxGames = 100;
		}

		if (activeGameCount < maxGames) {
			return true;
		}

		StringBuilder messageBuilder = new StringBuilder();
		boolean ads = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("premiumApp", false);

		messageBuilder.append(String.format(
				getString(R.string.we_are_sorry), maxGames));

		if (!ads && !hundred_games) {
			messageBuilder.append(" ");
			messageBuilder
					.append(getString(R.string._in_the_free_version));
		}

		UiUtils.showMessage(this, getString(R.string.battleships_world),
				messageBuilder.toString());
		return false;
	}

	@Override
	public void onResume() {
		// Cleared before validation so that timer ticks may run again.
		paused = false;

		Log.d(TAG, "onResume");

		// When validation fails the activity is already finishing, so its window is only hidden
		// here.
		if (validateAccount()) {
			if (!isFinishing()) {
				boolean hasPurchasedAd = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getBoolean("premiumApp", false);

				if (!hasPurchasedAd) {
					// The listener is created once and reused, while a banner is requested again
					// on every resume.
					if (bannerListener == null) {
						Log.d(TAG, "New WBGBannerListener");

						bannerListener = new BannerListener() {
							private boolean loaded = false;

							@Override
							public void onMediaStarted() {
								bannerLoading = true;

								if (AppConstants.DEBUG_ENABLED) {
									System.out
											.println("loadBanner onMediaStarted");
								}
							}

							@Override
							public void onLoading() {
								Log.d(TAG, "loadBanner onLoading");

							}

							// A loaded banner pauses the bottom promo, is attached to the top
							// container and slides up. Any error during this marks it as not
							// loaded.
							@Override
							public void onLoaded(BannerAdView wbgBannerAdView) {
								loaded = true;

								try {
									Log.d(TAG, "onLoaded");
									pauseBanner();
									bannerLoading = false;
									wbgBannerAdView
											.setAdViewToRoot(topBannerContainer);
									topBannerContainer
											.setVisibility(View.VISIBLE);

									Animation b = AnimationUtils.loadAnimation(
											getApplicationContext(),
											R.anim.banner_move_up);

									topBannerContainer.startAnimation(b);
									topBannerContainer.bringToFront();
								} catch (Exception e) {
									if (AppConstants.DEBUG_ENABLED) {
										System.out
												.println("loadBanner onLoaded krash");
										e.printStackTrace();
									}

									loaded = false;
								}
							}

							// Closing the top banner hides it, brings back the bottom promo,
							// releases all banners and prepares new ones.
							@Override
							public void onClosed() {
								loaded = false;
								Log.d(TAG, "loadBanner onClose");
								hideBanner();
								resumeBanner();
								AdBannerManager.getInstance().releaseAll();
								AdBannerManager.getInstance().prepareBanners(
										GamesActivity.this, false);
								bannerLoading = false;
							}

							// A failed load prepares new banners without releasing the old ones,
							// then hides the top banner and shows the bottom one.
							@Override
							public void onFailedLoad(String error) {
								if (AppConstants.DEBUG_ENABLED) {
									System.out.println("loadBanner onFailedLoad");
								}

								AdBannerManager.getInstance().prepareBanners(
										GamesActivity.this, false);
								bannerLoading = false;
								hideBanner();
								resumeBanner();
							}
						};

					}

					AdBannerManager.getInstance().requestBanner(this,
							bannerListener);
				}

				startRefreshTimer();
			}
		} else {
			setVisible(false);
		}

		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Set after super so that ticks stop even if onPause has not run.
		paused = true;
	}

	/**
	 * Each response line has a seven-character header, one separator character, and then the body.
	 * A MESSAGE body "email|count" stores the unread count when chat is enabled. A VERSION body
	 * with two "|" parts shows an update message when the installed version is lower than the
	 * second part; for example 2.4 against 2.5 shows it. A line too short for these offsets
	 * throws, and the catch stops processing the remaining lines.
	 */
	private void fetchMessagesAndVersion() {
		ServerRequests.getMessageCountAndAppVersion(this,
				PreferenceManager.getDefaultSharedPreferences(this).getString(
						"email", ""),
				PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getBoolean("allow_http",
						false), new ServerRequests.ResultCallback() {
					@Override
					public void onResult(final String result) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								try {
									final String[] resp = result.split("\\n");

									for (int i = 0; i < resp.length; i++) {
										String header = resp[i].substring(0, 7);
										String response = resp[i].substring(8);

										if (header.equals("MESSAGE")) {
											String[] userInfo = response
													.split("\\|");

											if (userInfo.length == 2) {
												final String userEmail = userInfo[0];
												final int messageCount = Integer
														.parseInt(userInfo[1]);

												if (PreferenceManager
														.getDefaultSharedPreferences(
																getApplicationContext())
														.getBoolean("chat",
																false)) {
													CounterRegistry.getInstance().setMessageCount(
															userEmail,
															messageCount);
												}
											}
										} else if (header.equals("VERSION")) {
											final String[] versionInfo = response
													.split("\\|");

											if (AppConstants.DEBUG_ENABLED) {
												System.out
														.println("response: "
																+ response);
											}

											if (versionInfo.length == 2) {
												float appVersion = Float
														.parseFloat(getPackageManager()
																.getPackageInfo(
																		getPackageName(),
																		0).versionName);
												float latestVersion = Float
														.parseFloat(versionInfo[1]);

												if (Float.compare(appVersion,
														latestVersion) < 0) {
													UiUtils.showMessage(
															GamesActivity.this,
															getString(R.string.you_need_to_download_an_update));
												}
											}
										}
									}
								} catch (StringIndexOutOfBoundsException e) {
									if (AppConstants.DEBUG_ENABLED) {
										e.printStackTrace();
									}
								} catch (Exception e) {
									if (AppConstants.DEBUG_ENABLED) {
										e.printStackTrace();
									}
								}
							}
						});
					}

					@Override
					public void onError(final ServerException err) {
					}
				});
	}

	/**
	 * Builds an untagged random-request row with the same avatar sizing as createGameRow; it gets
	 * no listeners, and refreshAvatars skips it.
	 */
	private View createRandomGameRow() {
		View gameRow = inflater.inflate(
				R.layout.request_randomgame_layout, null);
		ImageView playerImage = (ImageView) gameRow
				.findViewById(R.id.playerimage);
		ViewGroup.LayoutParams imgl = playerImage.getLayoutParams();
		DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(this);
		double ds = 1;

		if (UiUtils.isExtraLargeScreen(getApplicationContext())) {
			ds = 1.2;
		} else if (UiUtils.isLargeScreen(getApplicationContext())) {
			ds = 1.1;
		}

		imgl.height = (int) (60 * metrics.density * ds);
		imgl.width = (int) (60 * metrics.density * ds);

		playerImage.setLayoutParams(imgl);

		return gameRow;
	}

	/**
	 * Plays only when the "sound" preference is on. It recreates the player if it is missing, and
	 * any failure, including running out of memory, is ignored.
	 */
	private void playElevatorSound() {
		if (PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("sound", false)) {
			try {
				if (soundPlayer == null) {
					soundPlayer = new SoundPlayer();
					soundPlayer.init(getBaseContext());
					soundPlayer.load(UNIT_VALUE, R.raw.elevator);
				}

				soundPlayer.play(UNIT_VALUE);
			} catch (OutOfMemoryError ooe) {
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items that act on the opponent use selectedGame, and items that act on a game id use
		// contextGameId, which must be positive. Each item clears its field after use. Unknown ids
		// return false so default handling continues.
		switch (item.getItemId()) {
		case R.id.add_friend:
			if (selectedGame != null) {
				addFriend(selectedGame.getOpponentEmail());
				selectedGame = null;
			}
			return true;
		case R.id.invite_to_rematch:
			if (selectedGame != null) {
				sendGameInvitation(selectedGame.getOpponentEmail());
				selectedGame = null;
			}
			return true;
		case R.id.reject_game_invitation:
			if (contextGameId > 0) {
				rejectGame(contextGameId);
				contextGameId = -1;
			}
			return true;
		case R.id.accept_game_invitation:
			if (contextGameId > 0) {
				acceptGame(contextGameId);
				contextGameId = -1;
			}
			return true;
		case R.id.delete_game:
			if (contextGameId > 0) {
				deleteGame(contextGameId);
				contextGameId = -1;
			}
			return true;
		case R.id.block_user:
			if (selectedGame != null) {
				confirmBlockUser(selectedGame.getOpponent(),
						selectedGame.getOpponentEmail());
				selectedGame = null;
			}
			return true;
		case R.id.pair_statistics:
			// With "pair_statistics" unlocked, both players' details are passed to the statistics
			// screen; otherwise a dialog offers the store page for that purchase item.
			if (selectedGame != null) {
				if (PreferenceManager.getDefaultSharedPreferences(
						getBaseContext()).getBoolean("pair_statistics", false)) {
					Intent intent = new Intent(
							"com.ralnovio.battleshipsworld.activity.PAIR_STATISTICS");
					intent.putExtra("USER_EMAIL",
							PreferenceManager.getDefaultSharedPreferences(
									getApplicationContext()).getString("email",
									""));
					intent.putExtra("USER_NICKNAME",
							PreferenceManager.getDefaultSharedPreferences(
									getApplicationContext()).getString(
									"nickname", ""));
					intent.putExtra("opponentEmail",
							selectedGame.getOpponentEmail());
					intent.putExtra("opponentName",
							selectedGame.getOpponent());
					startActivity(intent);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					builder.setIcon(R.mipmap.ic_launcher);
					builder.setTitle(getString(R.string.pair_statistics));
					builder.setMessage(getString(R.string.to_enable_this_feature_must_purchase));
					builder.setNegativeButton(R.string.cancel, null);
					builder.setPositiveButton(
							getString(R.string.visit_store),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											"com.ralnovio.battleshipsworld.activity.MAINSTORE");
									intent.putExtra("FROM_ACTIVITY",
											"GamesActivity");
									intent.putExtra("purchaseitem",
											"com.ralnovio.battleshipsworld.android.pairstats");
									startActivity(intent);
								}
							});
					builder.show();
				}

				selectedGame = null;
			}

			return true;
		case R.id.user_achievements:
			if (selectedGame != null) {
				openUserStats(selectedGame.getOpponentEmail(),
						selectedGame.getOpponent());
				selectedGame = null;
			}
			return true;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		boolean premiumVersion = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getBoolean("premiumApp", false);

		if (!premiumVersion) {
			AdSpace.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
	}
}
