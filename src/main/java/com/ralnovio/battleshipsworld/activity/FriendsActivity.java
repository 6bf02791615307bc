/*
 * Shows the signed-in user's friend list, fetched from the server on every start, and makes a
 * tapped friend an invite, delete or statistics target depending on the FROM_ACTIVITY extra.
 * Server replies arrive through ResultCallback and are posted to the main looper through
 * mainHandler, where rows are rebuilt from newline-separated lines parsed by RankingEntryParser.
 * Each row is tagged with its RankingEntry, and ImageUpdateListener later uses that tag to find
 * the row whose avatar ImageLoader has just loaded by email. onDestroy nulls the handlers and the
 * list, so callbacks that arrive afterwards return without touching views.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.ralnovio.battleshipsworld.utils.ImageLoader.Callback;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

public class FriendsActivity extends Activity {

	/**
	 * Value of the FROM_ACTIVITY extra, or null when none was sent. "newgame_friend", "settings"
	 * and "pair_stats_friends" each give a different tap action, and the value is passed on to the
	 * find-player screen.
	 */
	private String fromActivity = null;
	private BackButton backButton;
	private BackButton findButton;
	private LinearLayout friendsList;
	private ImageUpdateListener imageListener = new ImageUpdateListener();
	private ImageLoader imageLoader = null;
	/**
	 * Both handlers post to the main looper. Callbacks read them into a local and return when
	 * null, which is the case after onDestroy.
	 */
	private Handler mainHandler;
	private Handler imageHandler;
	private RelativeLayout relativeLayout;

	private void setupViews() {
		setContentView(R.layout.friends);
		
		relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		friendsList = (LinearLayout) findViewById(R.id.friendsList);
		backButton = (BackButton) findViewById(R.id.backButton);
		// Both branches bind the same way, so the origin screen does not change what the back
		// button does.
		if (fromActivity != null && fromActivity.equals("settings")) {
			backButton.bindActivity(this);
		} else {
			backButton.bindActivity(this);
		}
		findButton = (BackButton) findViewById(R.id.findButton);
		findButton.setOnClickListener(new FindButtonListener());
	}

	/**
	 * Sends the stored email and password with the friend id as a decimal string, then reloads the
	 * whole list on any result. onError is empty, so a failed delete leaves the list unchanged.
	 */
	private void removeFriend(int friendId) {
		ServerRequests.removeFriend(this, PreferenceManager
				.getDefaultSharedPreferences(this).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(this).getString(
						"password", ""), Integer.toString(friendId),
				new ResultCallback() {

					@Override
					public void onError(ServerException exception) {
					}

					@Override
					public void onResult(String result) {
						// Reads the field once into a local so that onDestroy nulling it between
						// the check and the post cannot cause a NullPointerException.
						Handler handler = mainHandler;
						if (handler == null)
							return;
						handler.post(new Runnable() {

							@Override
							public void run() {
								// friendsList is null only after onDestroy, so no reload is
								// started for a destroyed screen.
								if (friendsList != null)
									loadFriends();
							}
						});
					}
				});
	}

	private void addFriendView(RankingEntry rankingEntry) {
		// A null entry produces no row at all.
		if (rankingEntry != null) {
			View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.friendlayout, null);
			ImageView image = (ImageView) view.findViewById(R.id.image);

			// resize image bitmap
			ViewGroup.LayoutParams lp = image.getLayoutParams();
			// Scales a 60dp avatar by 1.2 on extra-large screens and 1.1 on large ones. For
			// example, density 2.0 on a large screen gives 1.1 * 2.0 * 60 = 132 px for both height
			// and width.
			double res = 1;
			if (UiUtils.isExtraLargeScreen((Context) this)) {
				res = 1.2;
			} else if (UiUtils.isLargeScreen(getApplicationContext()))
				res = 1.1;
			int pixelsHeight = (int) (res * (ViewLayoutHelper.getDisplayMetrics(this).density * 60f));
			int pixelsWidth = (int) (res * (ViewLayoutHelper.getDisplayMetrics(this).density * 60f));
			lp.height = pixelsHeight;
			lp.width = pixelsWidth;
			image.setLayoutParams(lp);
			image.requestLayout();

			// A bitmap is shown only if the loader already has one for this email; otherwise the
			// default "user" drawable is shown until ImageUpdateListener swaps in the loaded
			// image.
			Bitmap bitmap = imageLoader.getBitmap(rankingEntry.getEmail());
			if (bitmap != null)
				image.setImageBitmap(bitmap);
			else
				image.setImageDrawable(DrawableCache.getInstance()
						.getDrawable2(this, "user"));
			TextView nick = (TextView) view.findViewById(R.id.nickname);
			TextView rank = (TextView) view.findViewById(R.id.title);
			nick.setText(rankingEntry.getName());
			rank.setText(rankingEntry.getCountry());
			view.setOnClickListener(new FriendClickListener());
			// The tag is what FriendClickListener reads to find the clicked friend, and what
			// ImageUpdateListener matches by email.
			view.setTag(rankingEntry);
			friendsList.addView(view);
		}
	}

	/**
	 * Result "4" shows a dialog saying no more games can be started. Result "1" shows a toast and
	 * closes the screen. Any other result, or an error, shows nothing.
	 */
	private void sendGameInvite(String opponentEmail) {
		ServerRequests.sendInvitation(this, PreferenceManager
				.getDefaultSharedPreferences(this).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(this).getString(
						"password", ""), opponentEmail, new ResultCallback() {

					@Override
					public void onError(ServerException exception) {
					}

					@Override
					public void onResult(final String result) {
						Handler handler = mainHandler;
						if (handler == null)
							return;
						handler.post(new Runnable() {

							@Override
							public void run() {
								// Skips UI work when the activity is already closing, because a
								// dialog cannot be shown on a finishing activity.
								if (!isFinishing()) {
									if (result.equals("4"))
										UiUtils.showMessage(FriendsActivity.this,
												getString(R.string.invite),
												getString(R.string.you_cannot_start_anymore_games));
									else if (result.equals("1")) {
										UiUtils.showToast(getApplicationContext(),
												getString(R.string.game_invitation_was_sent));
										finish();
									}
								}
							}
						});
					}
				});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Finishes the screen when either the stored email or the stored password is empty.
	 */
	private void checkLoggedIn() {
		if (PreferenceManager.getDefaultSharedPreferences(this).getString(
				"email", "").equals("")
				|| PreferenceManager.getDefaultSharedPreferences(this)
						.getString("password", "").equals("")) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			fromActivity = extras.getString("FROM_ACTIVITY");
		}
		setupViews();
		// The handlers and image loader are created after setupViews but before onStart, which is
		// where the first server request goes out.
		mainHandler = new Handler(Looper.getMainLooper());
		imageHandler = new Handler(Looper.getMainLooper());
		imageLoader = new ImageLoader(this, imageListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backButton != null)
			backButton.clear();
		// Clears the app-wide BitmapCache and DrawableCache singletons, not only the images this
		// screen used.
		BitmapCache.getInstance().clearCache();
		DrawableCache.getInstance().clearCache();
		UiUtils.unbindDrawables(relativeLayout);
		backButton = null;
		findButton = null;
		if (friendsList != null)
			friendsList.removeAllViews();
		friendsList = null;
		imageLoader = null;
		imageListener = null;
		imageHandler = null;
		mainHandler = null;
		relativeLayout = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!isFinishing()) {
			checkLoggedIn();
		}
		// loadFriends still runs when checkLoggedIn has just called finish; the request goes out
		// with whatever email is stored.
		loadFriends();
	}

	/**
	 * Sends only the stored email and the allow_http preference, default false. Each line of the
	 * reply becomes one row, after the old rows are cleared.
	 */
	private void loadFriends() {
		ServerRequests.loadFriends(this, PreferenceManager
				.getDefaultSharedPreferences(this).getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getBoolean("allow_http",
						false), new ResultCallback() {

					@Override
					public void onError(ServerException e) {

					}

					@Override
					public void onResult(final String result) {
						Handler handler = mainHandler;
						if (handler == null)
							return;
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (friendsList == null)
									return;
								friendsList.removeAllViews();
								String[] split = result.split("\\n");
								for (int i = 0; i < split.length; i++) {
									addFriendView(RankingEntryParser
											.parse(split[i]));
								}
							}
						});
					}
				});
	}

	/**
	 * The server reply is taken as the complete list after import. The reported count is new lines
	 * minus previous rows: with 3 rows shown and 5 lines returned, the message reports 2. An empty
	 * reply adds no rows.
	 */
	private void importFriends() {
		ServerRequests.importFriends(this, PreferenceManager
				.getDefaultSharedPreferences(this).getString("email", ""),
				new ResultCallback() {

					@Override
					public void onError(ServerException e) {

					}

					@Override
					public void onResult(final String result) {
						Handler handler = mainHandler;
						if (handler == null)
							return;
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (friendsList == null)
									return;
								int previousFriends = friendsList
										.getChildCount();
								friendsList.removeAllViews();
								int numOfFriends = 0;
								if (!result.equals("")) {
									String[] split = result.split("\\n");
									for (int i = 0; i < split.length; i++) {
										addFriendView(RankingEntryParser
												.parse(split[i]));
										numOfFriends++;
									}
								}
								int importedFriends = numOfFriends
										- previousFriends;
								String txt = String
										.format(getString(R.string.num_of_friends_was_imported),
												importedFriends);
								UiUtils.showMessage(
										FriendsActivity.this,
										getString(R.string.friends_added), txt);
							}
						});
					}
				});

	}

	/**
	 * ImageLoader calls this with the email of an image that has just loaded. The first row whose
	 * tagged entry has that email gets the bitmap stored in BitmapCache under
	 * UiUtils.fileNameFromUrl(email).
	 */
	private class ImageUpdateListener implements Callback {

		/**
		 * Runs on ImageLoader's thread and posts to the main looper. It then scans the rows
		 * linearly and applies the same 60dp size scaling as addFriendView.
		 */
		@Override
		public void onResult(final String imageKey) {
			final Handler handler = imageHandler;
			if (handler != null && !isFinishing())
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Checked again inside the Runnable, because the activity may have started
						// finishing after the post.
						if (!isFinishing()) {
							RankingEntry rankingEntry = null;
							DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(FriendsActivity.this);
							if (friendsList != null) {
								for (int j = 0; j < friendsList.getChildCount(); j++) {
									View v = friendsList.getChildAt(j);
									rankingEntry = (RankingEntry) v.getTag();
									if (rankingEntry != null
											&& rankingEntry.getEmail().equals(
													imageKey)) {

										ImageView userImage = (ImageView) v
												.findViewById(R.id.image);

										if (userImage != null) {
											// resize image bitmap
											ViewGroup.LayoutParams lp = userImage
													.getLayoutParams();
											double res = 1;
											if (UiUtils
													.isExtraLargeScreen((Context) FriendsActivity.this))
												res = 1.2;
											else if (UiUtils
													.isLargeScreen(getApplicationContext()))
												res = 1.1;
											int pixelsHeight = (int) (res * (metrics.density * 60f));
											int pixelsWidth = (int) (res * (metrics.density * 60f));
											lp.height = pixelsHeight;
											lp.width = pixelsWidth;
											userImage.setLayoutParams(lp);

											Bitmap bitmap = BitmapCache
													.getInstance().getBitmap(
															UiUtils.fileNameFromUrl(imageKey));
											if (bitmap != null) {
												userImage
														.setImageBitmap(bitmap);
											} else {
												userImage
														.setImageDrawable(DrawableCache
																.getInstance()
																.getDrawable2(
																		FriendsActivity.this,
																		"user"));
											}
											userImage.requestFocus();
										}
										break;
									}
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
	 * Opens a dialog with three buttons: import (runs importFriends), find new friend (starts the
	 * FIND_PLAYER action and passes fromActivity on) and cancel.
	 */
	private class FindButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					FriendsActivity.this);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setTitle(getString(R.string.friends));
			builder.setMessage(getString(R.string.import_or_find_friends));
			builder.setPositiveButton(getString(R.string.import_friends),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							importFriends();
						}
					});
			builder.setNeutralButton(getString(R.string.find_new_friend),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Intent intent = new Intent(
									"com.ralnovio.battleshipsworld.activity.FIND_PLAYER");
							intent.putExtra("FROM_ACTIVITY", fromActivity);
							startActivity(intent);
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		}
	}

	/**
	 * Chooses the action by fromActivity. When it is null or any other value, the builder is
	 * created but no dialog is shown and nothing happens.
	 */
	private class FriendClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			final RankingEntry entry = (RankingEntry) view.getTag();
			AlertDialog.Builder builder = new AlertDialog.Builder(
					FriendsActivity.this);
			builder.setIcon(R.mipmap.ic_launcher);
			if (fromActivity != null) {
				if (fromActivity.equals("newgame_friend")) {
					String positive = getString(R.string.invite);
					String neutral = getString(R.string.ok);
					String message = String
							.format(getString(R.string.invite_player_to_a_game_of_battleship),
									entry.getName());
					builder.setTitle(positive);
					builder.setMessage(message);
					// The confirm button uses the ok label and the title uses the invite label.
					// Confirming sends an invitation to the friend's email.
					builder.setPositiveButton(neutral,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (fromActivity != null)
										sendGameInvite(entry.getEmail());
								}
							});
					builder.setNegativeButton(R.string.cancel, null);
					builder.show();
				} else if (fromActivity.equals("settings")) {
					String positive = getString(R.string.delete_friend);
					String message = String
							.format(getString(R.string.would_you_like_to_delete_player),
									entry.getName());
					builder.setTitle(positive);
					builder.setMessage(message);
					builder.setPositiveButton(positive,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (fromActivity != null)
										removeFriend(entry.getId());
								}
							});
					builder.setNegativeButton(R.string.cancel, null);
					builder.show();
				} else if (fromActivity.equals("pair_stats_friends")) {
					// Opens pair statistics with the user's stored email and nickname and the
					// tapped friend's email and name.
					Intent intent = new Intent(
							"com.ralnovio.battleshipsworld.activity.PAIR_STATISTICS");
					intent.putExtra("USER_EMAIL",
							PreferenceManager.getDefaultSharedPreferences(
									getApplicationContext()).getString(
									"email", ""));
					intent.putExtra("USER_NICKNAME",
							PreferenceManager.getDefaultSharedPreferences(
									getApplicationContext()).getString(
									"nickname", ""));
					intent.putExtra("opponentEmail", entry.getEmail());
					intent.putExtra("opponentName", entry.getName());
					startActivity(intent);
				}
			}
		}
	}
}
