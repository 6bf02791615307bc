/*
 * Lets a signed-in user search for other players by text, list the matches, and act on one of
 * them: invite them, send a friend request or block them. Which action a row offers depends on the
 * FROM_ACTIVITY extra read in onCreate. A search runs from the search field or the search button
 * into searchPlayers. Its server reply is posted to the main thread, split into lines and parsed
 * into RankingEntry objects, and addPlayerRow turns each entry into a tagged row with the matching
 * click listener. Avatars go through ImageLoader, whose callback swaps the image in the row with
 * that email. The stored "email" and "password" preferences are the credentials for every request,
 * and onDestroy nulls the views and handlers so that late callbacks can detect teardown.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.RankingEntry;
import com.ralnovio.battleshipsworld.RankingEntryParser;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.server.ServerRequests.ResultCallback;
import com.ralnovio.battleshipsworld.utils.BitmapCache;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.ImageLoader;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

public class FindPlayerActivity extends Activity {

	private RelativeLayout rootLayout;
	private LinearLayout playerList;
	private TextView playerHeader;
	private EditText searchField;
	private Button searchButton;
	public int selectedIndex;
	/**
	 * Both handlers run on the main looper; server and avatar callbacks post their view work
	 * through them so that dialogs, toasts and row changes happen on the UI thread.
	 */
	private Handler uiHandler;
	private Handler imageHandler;

	private AvatarListener avatarListener = new AvatarListener();
	private ImageLoader imageDownloader = null;
	/**
	 * Taken from the FROM_ACTIVITY extra and used by addPlayerRow to choose each row's click
	 * listener; it stays null when the intent has no extras, and rows then get no click listener
	 * at all.
	 */
	private String sourceActivity = null;
	private BackButton backButton;

	/**
	 * Each of these three listeners is shared by every row and reads the clicked player from the
	 * view's tag, which addPlayerRow sets to the row's RankingEntry.
	 */
	private final AddFriendClickListener addFriendListener = new AddFriendClickListener();
	private final InviteClickListener inviteListener = new InviteClickListener();
	private final BlockClickListener blockListener = new BlockClickListener();

	/**
	 * Blocking asks for confirmation twice: onClick opens the first dialog, its positive button
	 * calls confirmBlock for the second, and only that dialog's OK calls blockUser.
	 */
	private class BlockClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			final RankingEntry entry = (RankingEntry) v.getTag();
			// Compares the row's email with the stored login email, defaulting to "", so the user
			// cannot block their own entry.
			if (entry.getEmail().equals(
					PreferenceManager.getDefaultSharedPreferences(FindPlayerActivity.this)
							.getString("email", ""))) {
				UiUtils.showMessage(FindPlayerActivity.this,
						FindPlayerActivity.this.getString(R.string.bw),
						FindPlayerActivity.this.getString(R.string.you_cannot_block_yourself));
			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(FindPlayerActivity.this);
				builder.setTitle(R.string.blocking_user);
				builder.setIcon(R.mipmap.ic_launcher);
				builder.setMessage(String.format(
						FindPlayerActivity.this.getString(R.string.block_user_player),
						entry.getName()));
				builder.setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						confirmBlock(entry);
					}
				});

				// A null listener means Cancel only dismisses the dialog.
				builder.setNegativeButton(R.string.cancel, null);

				builder.show();
			}
		}

		protected void confirmBlock(final RankingEntry entry) {
			String message = String.format(FindPlayerActivity.this
					.getString(R.string.are_you_sure_you_want_to_block_player), entry.getName());

			AlertDialog.Builder builder = new AlertDialog.Builder(FindPlayerActivity.this);
			builder.setTitle(R.string.block)
					.setIcon(R.mipmap.ic_launcher)
					.setMessage(message)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							blockUser(entry);
						}
					}).show();
		}

		@SuppressWarnings("boxing")
		private void blockUser(final RankingEntry entry) {
			// Sends the stored credentials together with the target's email; the reply arrives
			// through the ResultCallback below.
			ServerRequests.blockUser(FindPlayerActivity.this, PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""),
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
							.getString("password", ""), entry.getEmail(),
					new ResultCallback() {

						@Override
						public void onResult(final String result) {

							uiHandler.post(new Runnable() {

								public void run() {
									// Chooses a message by exact reply text: "3" shows the
									// not-registered message, "1" or "2" the added-to-blocklist
									// message, and "4" the active-games message. Any other reply
									// shows nothing.
									if (result.equals("3")) {
										UiUtils.showMessage(
												FindPlayerActivity.this,
												FindPlayerActivity.this
														.getString(R.string.no_such_player),
												String.format(
														FindPlayerActivity.this
																.getString(R.string.player_is_not_register),
														entry.getName()));
									} else if (result.equals("2") || result.equals("1")) {
										UiUtils.showMessage(
												FindPlayerActivity.this,
												FindPlayerActivity.this.getString(R.string.succeeded),
												String.format(
														FindPlayerActivity.this
																.getString(R.string.player_has_been_added_to_your_blocklist),
														entry.getName()));
									} else if (result.equals("4")) {
										UiUtils.showMessage(
												FindPlayerActivity.this,
												FindPlayerActivity.this
														.getString(R.string.active_games_present),
												FindPlayerActivity.this
														.getString(R.string.you_cannot_block_active_games));
									}
								}
							});
						}

						@Override
						public void onError(ServerException e) {}
					});

		}

	}

	/**
	 * Attached to rows only when opened from "settings"; after one confirmation dialog it calls
	 * sendFriendRequest with the row's entry.
	 */
	private class AddFriendClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			final RankingEntry entry = (RankingEntry) v.getTag();
			if (entry.getEmail().equals(
					PreferenceManager.getDefaultSharedPreferences(FindPlayerActivity.this)
							.getString("email", ""))) {
				UiUtils.showMessage(FindPlayerActivity.this,
						FindPlayerActivity.this.getString(R.string.bw),
						FindPlayerActivity.this
								.getString(R.string.you_cannot_add_yourself_as_a_friend));
			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(FindPlayerActivity.this);
				builder.setTitle(R.string.make_friend);
				builder.setIcon(R.mipmap.ic_launcher);
				builder.setMessage(String.format(
						FindPlayerActivity.this.getString(R.string.add_player_as_a_friend),
						entry.getName()));
				builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						sendFriendRequest(entry);
					}
				});

				builder.setNegativeButton(R.string.cancel, null);

				builder.show();
			}
		}
	}

	/**
	 * Attached to rows for "newgame_friend" and "newgame_findplayer". In "newgame_friend" mode it
	 * offers a friend request instead of a game invitation.
	 */
	private class InviteClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			final RankingEntry entry = (RankingEntry) v.getTag();
			if (entry.getEmail().equals(
					PreferenceManager.getDefaultSharedPreferences(FindPlayerActivity.this)
							.getString("email", ""))) {
				UiUtils.showMessage(FindPlayerActivity.this,
						FindPlayerActivity.this.getString(R.string.bw),
						FindPlayerActivity.this
								.getString(R.string.you_cannot_start_a_game_with_yourself));
			} else if (sourceActivity.equals("newgame_friend")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FindPlayerActivity.this);
				builder.setTitle(R.string.make_friend);
				builder.setIcon(R.mipmap.ic_launcher);
				builder.setMessage(String.format(
						FindPlayerActivity.this.getString(R.string.add_player_as_a_friend),
						entry.getName()));
				builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						sendFriendRequest(entry);
					}
				});

				builder.setNegativeButton(R.string.cancel, null);

				builder.show();
			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(FindPlayerActivity.this);
				builder.setTitle(FindPlayerActivity.this.getString(R.string.invite));
				builder.setIcon(R.mipmap.ic_launcher);
				builder.setMessage(String.format(
						FindPlayerActivity.this.getString(R.string.invite_player_to_a_game_of_battleship),
						entry.getName()));
				builder.setPositiveButton(FindPlayerActivity.this.getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								sendInvite(entry);
							}
						});
				builder.setNegativeButton(R.string.cancel, null);

				builder.show();
			}

		}
	}

	/**
	 * ImageLoader calls onResult with a player's email once that avatar is ready; the listener
	 * finds the row whose tagged entry has that email and replaces its image.
	 */
	private class AvatarListener implements ImageLoader.Callback {

		@Override
		@SuppressWarnings("boxing")
		public void onResult(final String email) {
			// Copies the field into a local so the null check and the post use the same reference,
			// even if onDestroy clears imageHandler in between.
			final Handler handler = imageHandler;
			if (handler == null) {
				return;
			}
			handler.post(new Runnable() {

				public void run() {
					DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(FindPlayerActivity.this);
					if (playerList != null) {
						for (int i = 0; i < playerList.getChildCount(); i++) {
							View child = playerList.getChildAt(i);
							RankingEntry entry = (RankingEntry) child.getTag();
							if (entry != null && entry.getEmail().equals(email)) {
								ImageView avatar = (ImageView) child.findViewById(R.id.image);
								if (avatar != null) {
									ViewGroup.LayoutParams layoutparams = avatar.getLayoutParams();

									// Avatars are 60 dp, scaled by 1.2 on tablets; for example,
									// density 2.0 on a tablet gives (int)(60 * 2.0 * 1.2) = 144
									// px, and density 3.0 on a phone gives 180 px.
									double multiplier = UiUtils.isTablet(FindPlayerActivity.this) ? 1.2d
											: 1;

									layoutparams.height = (int) (60 * metrics.density * multiplier);
									layoutparams.width = (int) (60 * metrics.density * multiplier);
									avatar.setLayoutParams(layoutparams);

									// Reads the bitmap from the shared BitmapCache under a file
									// name derived from the email; if none is cached it falls back
									// to the "user" drawable.
									Bitmap b = BitmapCache.getInstance().getBitmap(
											UiUtils.fileNameFromUrl(email));
									if (b != null) {
										avatar.setImageBitmap(b);
									} else {
										avatar.setImageDrawable(DrawableCache.getInstance()
												.getDrawable2(FindPlayerActivity.this, "user"));
									}

									avatar.requestFocus();
								}
								// Stops at the first matching row, so if the same email appears in
								// several rows only the first one is updated.
								break;
							}
						}

					}
				}
			});
		}

		@Override
		public void onImageFailed(String email) {
		}
	}

	/**
	 * The handlers and the ImageLoader are created before initViews, because addPlayerRow needs
	 * imageDownloader and the callbacks need the handlers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			sourceActivity = extras.getString("FROM_ACTIVITY");
		}
		uiHandler = new Handler(Looper.getMainLooper());
		imageHandler = new Handler(Looper.getMainLooper());
		imageDownloader = new ImageLoader(this, avatarListener);

		initViews();
	}

	/**
	 * Hides the keyboard, clears the shared bitmap and drawable caches, unbinds drawables from the
	 * view tree and nulls references. The search and avatar callbacks then see null fields and
	 * return.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		InputMethodManager imm = (InputMethodManager) FindPlayerActivity.this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

		if (backButton != null) {
			backButton.clear();
		}

		BitmapCache.getInstance().clearCache();
		DrawableCache.getInstance().clearCache();

		UiUtils.unbindDrawables(rootLayout);

		backButton = null;
		rootLayout = null;
		searchField = null;
		searchButton = null;
		if (playerList != null) {
			playerList.removeAllViews();
		}
		playerList = null;
		imageDownloader = null;
		avatarListener = null;
		imageHandler = null;
		uiHandler = null;
		playerHeader = null;

	}

	/**
	 * Credentials are checked each time the screen becomes visible, unless the activity is already
	 * finishing.
	 */
	@Override
	public void onStart() {

		super.onStart();
		if (!this.isFinishing()) {
			checkCredentials();

		}

	}

	private void initViews() {
		setContentView(R.layout.findplayer);
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		playerList = (LinearLayout) findViewById(R.id.playerList);
		playerHeader = (TextView) findViewById(R.id.playerHeader);
		searchField = (EditText) findViewById(R.id.searchPlayer);
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Reacts only to the key-down event of an Enter key press (IME_NULL), so one press
				// starts one search. Empty text returns false, leaving the event unconsumed; every
				// other event is reported as handled.
				if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (searchField.getText().toString().equals("")) {
						return false;
					}
					// The header is hidden and old rows are removed before the new request, so
					// results from different searches never mix; searchPlayers shows the header
					// again when a reply arrives.
					playerHeader.setVisibility(View.INVISIBLE);
					playerList.removeAllViews();

					InputMethodManager imm = (InputMethodManager) FindPlayerActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
					searchPlayers();
				}
				return true;
			}

		});

		searchButton = (Button) findViewById(R.id.search);
		searchButton.setOnClickListener(new SearchClickListener());
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.bindActivity(this);
	}

	/**
	 * Runs the same steps as the keyboard Enter path; a click with an empty search field does
	 * nothing.
	 */
	private class SearchClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (!searchField.getText().toString().equals("")) {
				playerHeader.setVisibility(View.INVISIBLE);
				playerList.removeAllViews();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
				searchPlayers();
			}
		}

	}

	/**
	 * A null entry adds no row, so lines the parser returns null for are skipped.
	 */
	private void addPlayerRow(RankingEntry entry) {
		if (entry != null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.friendlayout, null);

			ImageView avatar = (ImageView) row.findViewById(R.id.image);
			ViewGroup.LayoutParams layoutparams = avatar.getLayoutParams();

			double multiplier = UiUtils.isTablet(FindPlayerActivity.this) ? 1.2d : 1;
			layoutparams.height = (int) (60 * ViewLayoutHelper.getDisplayMetrics(this).density * multiplier);
			layoutparams.width = (int) (60 * ViewLayoutHelper.getDisplayMetrics(this).density * multiplier);
			avatar.setLayoutParams(layoutparams);
			avatar.requestLayout();

			// Uses the loader's bitmap when it has one; otherwise it shows the "user" placeholder,
			// which AvatarListener can replace later when the loader reports this email.
			Bitmap b = imageDownloader.getBitmap(entry.getEmail());
			if (b != null) {
				avatar.setImageBitmap(b);
			} else {
				avatar.setImageDrawable(DrawableCache.getInstance().getDrawable2(
						FindPlayerActivity.this, "user"));
			}

			TextView nickname = (TextView) row.findViewById(R.id.nickname);
			TextView title = (TextView) row.findViewById(R.id.title);
			nickname.setText(entry.getName());

			title.setText(entry.getCountry());

			// Maps the source screen to a listener: "newgame_friend" and "newgame_findplayer"
			// invite, "BlockedUser" blocks, "settings" adds a friend. Any other value leaves the
			// row without a click action.
			if (sourceActivity != null) {
				if (sourceActivity.equals("newgame_friend")
						|| sourceActivity.equals("newgame_findplayer")) {
					row.setOnClickListener(inviteListener);
				} else if (sourceActivity.equals("BlockedUser")) {
					row.setOnClickListener(blockListener);
				} else if (sourceActivity.equals("settings")) {
					row.setOnClickListener(addFriendListener);
				}
			}
			// The tag must be set, because all three click listeners and AvatarListener read the
			// entry back from it.
			row.setTag(entry);
			playerList.addView(row);
		}
	}

	/**
	 * Closes the screen when either the stored email or the stored password is empty, since every
	 * request here needs both.
	 */
	private void checkCredentials() {
		if (PreferenceManager.getDefaultSharedPreferences(FindPlayerActivity.this)
				.getString("email", "").equals("")
				|| PreferenceManager.getDefaultSharedPreferences(FindPlayerActivity.this)
						.getString("password", "").equals("")) {
			finish();
		}
	}

	/**
	 * On reply "4" shows the game-limit message; on "1" shows a toast and closes the screen. The
	 * isFinishing check keeps dialogs from opening on an activity that is closing.
	 */
	private void sendInvite(final RankingEntry entry) {
		ServerRequests.sendInvitation(FindPlayerActivity.this, PreferenceManager
				.getDefaultSharedPreferences(FindPlayerActivity.this).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(FindPlayerActivity.this).getString(
						"password", ""), entry.getEmail(), new ResultCallback() {

					@Override
					public void onResult(final String result) {
						uiHandler.post(new Runnable() {

							public void run() {
								if (!FindPlayerActivity.this.isFinishing()) {
									if (result.equals("4")) {
										UiUtils.showMessage(FindPlayerActivity.this,
												getString(R.string.invite),
												getString(R.string.you_cannot_start_anymore_games));
									} else if (result.equals("1")) {
										UiUtils.showToast(getApplicationContext(),
												getString(R.string.game_invitation_was_sent));
										FindPlayerActivity.this.finish();
									}
								}
							}
						});
					}

					@Override
					public void onError(ServerException e) {
					}
				});
	}

	/**
	 * Sends the stored email, the current search text and the "allow_http" preference (false when
	 * unset). The reply is read as one player per line.
	 */
	private void searchPlayers() {
		ServerRequests.searchUser(FindPlayerActivity.this, PreferenceManager
				.getDefaultSharedPreferences(FindPlayerActivity.this).getString("email", ""),
				searchField.getText().toString(),
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
						"allow_http", false), new ResultCallback() {

					@Override
					public void onResult(final String result) {
						// Copies the handler into a local and returns if onDestroy has already
						// nulled it; the playerHeader check below covers teardown that happens
						// after the post.
						final Handler handler = uiHandler;
						if (handler == null) {
							return;
						}
						handler.post(new Runnable() {

							public void run() {
								if (playerHeader == null) {
									return;
								}
								// split drops trailing empty strings, so a reply such as "a\nb\n"
								// produces two rows and no empty third one.
								String[] rows = result.split("\\n");

								if (rows.length > 0) {
									playerHeader.setVisibility(View.VISIBLE);
								} else {
									playerHeader.setVisibility(View.INVISIBLE);
								}

								for (int i = 0; i < rows.length; i++) {
									addPlayerRow(RankingEntryParser.parse(rows[i]));

								}
							}
						});
					}

					@Override
					public void onError(ServerException e) {}
				});
	}

	/**
	 * Identifies the target by its id rather than its email. Whatever reply arrives, it shows the
	 * added-to-list toast and closes the screen.
	 */
	private void sendFriendRequest(final RankingEntry entry) {
		ServerRequests.addFriend(FindPlayerActivity.this, PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
						"password", ""), entry.getId(), new ResultCallback() {

					@Override
					public void onResult(String result) {
						uiHandler.post(new Runnable() {

							public void run() {
								UiUtils.showToast(
										getApplicationContext(),
										FindPlayerActivity.this
												.getString(R.string.added_user_to_your_list)

								);
								FindPlayerActivity.this.finish();
							}
						});
					}

					@Override
					public void onError(ServerException e) {}
				});
	}

}
