/*
 * Confirms with the user and then signs the player out. A click shows either a guest-account
 * warning or a standard logout dialog, and a positive answer runs logout. Logout clears
 * achievements, sends a user update with the stored credentials and unregisters from the server. A
 * background task then wipes preferences, stored files, cached bitmaps and chat messages before
 * relaunching the app's launch activity in a new task. attach must be called with the host
 * activity before any click, because both the listener and logout read the activity field.
 */
package com.ralnovio.battleshipsworld.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.profile.AchievementSync;
import com.ralnovio.battleshipsworld.ads.DemographicsManager;
import com.ralnovio.battleshipsworld.database.ChatMessageStore;
import com.ralnovio.battleshipsworld.gcm.ServerRegistration;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.BitmapCache;
import com.ralnovio.battleshipsworld.utils.FileHelper;
import com.ralnovio.battleshipsworld.utils.UiUtils;

/**
 * Reset the game then return back to first activity.
 * 
 */
public class LogoutButton extends Button {

	/** The Constant TAG. */
	private static final String TAG = "LogoutButton";

	/**
	 * Host activity set by attach; used for dialogs, preferences, file paths and the final
	 * restart.
	 */
	private Activity activity;

	private Handler handler;

	/** Instantiates a new logout button. */
	public LogoutButton(Context context) {
		super(context);
	}

	/** Instantiates a new logout button. */
	public LogoutButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = new Handler(Looper.getMainLooper());
	}

	/** Instantiates a new logout button. */
	public LogoutButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		handler = new Handler(Looper.getMainLooper());
	}

	private void logout() {
		AchievementSync achievementSync = new AchievementSync();
		achievementSync.clearAchievements(activity.getApplicationContext());
		
		// The email and password are read here, before the background task below clears all
		// preferences, so the server update still carries the signed-in account's credentials.
		ServerRequests.updateUser(activity, PreferenceManager
				.getDefaultSharedPreferences(activity.getApplicationContext())
				.getString("email", ""), PreferenceManager
				.getDefaultSharedPreferences(activity.getApplicationContext())
				.getString("password", ""), "0", new ServerRequests.ResultCallback() {
			// Neither callback does anything, so the local wipe below goes ahead whatever the
			// server replies.
			@Override
			public void onResult(String result) {
			}

			@Override
			public void onError(ServerException e) {
			}
		});

		ServerRegistration.unregister(activity);

		// The wipe runs off the main thread; logout returns as soon as the task is queued.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				if (AppConstants.DEBUG_ENABLED) {
					Log.d(TAG, "logout");
				}

				if (AppConstants.DEBUG_ENABLED) {
					Log.d(TAG, "clear preferences");
				}
				// Clear all preferences
				SharedPreferences.Editor edit = PreferenceManager
						.getDefaultSharedPreferences(activity).edit();
				// The first commit writes the wipe, so every old key is gone before the default
				// values below are put back, including logout set to true.
				edit.clear();
				edit.commit();
				edit.putString("nickname", "");
				edit.putString("email", "");
				edit.putString("password", "");

				edit.putBoolean("push_notification", false);
				edit.putBoolean("push_notification_check", false);
				edit.putBoolean("logout", true);

				edit.putString("birthYear", "");
				edit.putString("city", "");
				edit.putString("gender", "");
				edit.putString("postalCode", "");
				edit.putLong("latestConfigurationDownload", 0L);
				edit.putBoolean("premiumApp", false);

				// The second commit stores the defaults on top of the emptied preferences.
				edit.commit();
				DemographicsManager.getInstance().reset();

				// Clear all files
				if (AppConstants.DEBUG_ENABLED) {
					Log.d(TAG, "clear files");
				}

				// Clear all data
				try {
					FileHelper.deleteStoredFile(
							activity.getApplicationContext(), "gameList");
				} catch (Exception ex) {
					if (AppConstants.DEBUG_ENABLED) {
						ex.printStackTrace();
					}
				}

				try {

					FileHelper.deleteRecursively(activity
							.getApplicationContext().getFilesDir());
				} catch (Exception ex) {
					if (AppConstants.DEBUG_ENABLED) {
						ex.printStackTrace();
					}
				}

				if (AppConstants.DEBUG_ENABLED) {
					Log.d(TAG, "clear profile images");
				}

				try {
					BitmapCache.getInstance().clearCache();
				} catch (Exception ex) {
					if (AppConstants.DEBUG_ENABLED) {
						ex.printStackTrace();
					}
				}
				if (AppConstants.DEBUG_ENABLED) {
					Log.d(TAG, "clear chat");
				}
				try {

					ChatMessageStore chatMessageStore = new ChatMessageStore(activity.getApplicationContext());
					chatMessageStore.deleteAllMessages();
              

				} catch (Exception ex) {
					if (AppConstants.DEBUG_ENABLED) {
						ex.printStackTrace();
					}
				}

				if (AppConstants.DEBUG_ENABLED) {
					Log.d(TAG, "return result");
				}
				// Restart.
				Intent restartActivity = activity.getBaseContext()
						.getPackageManager()
						.getLaunchIntentForPackage(
								activity.getBaseContext().getPackageName());

				// setFlags replaces any flags the launch intent already had. CLEAR_TASK together
				// with NEW_TASK starts the launch activity in a fresh task and drops the existing
				// activities.
				restartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				restartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				restartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(restartActivity);

				activity.finish();

				return null;
			}

		}.execute(null, null, null);

		// The toast is shown right after the task is queued, so it appears while the cleanup is
		// still running.
		UiUtils.showToast(activity.getApplicationContext(),
				activity.getString(R.string.logging_out));
	}

	/**
	 * Creates the main-thread handler again, because the one-argument constructor leaves it unset,
	 * and installs the confirming click listener.
	 */
	public void attach(Activity activity) {
		handler = new Handler(Looper.getMainLooper());
		this.activity = activity;
		setOnClickListener(new LogoutClickListener());
	}

	/**
	 * Asks the user to confirm before logging out.
	 */
	private final class LogoutClickListener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			final Activity hostActivity = activity;

			// Guest account - warn user
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(activity.getBaseContext());

			String email = sharedPreferences.getString("email", "");
			// Guest emails get a warning dialog about losing the account; other accounts get a
			// confirmation that cannot be cancelled by tapping outside it. Only the positive
			// button of either dialog calls logout.
			if (UiUtils.isGuestAccount(email)) {
				UiUtils.showConfirmDialog(hostActivity, "You are playing using a guest account. If you logout, this account will be deleted and all your points, progress and data will be lost. Are you sure you want to do this?", "Delete Account", "Stay in Game", new UiUtils.DialogCallback() {

					@Override
					public void onPositive() {
						logout();
					}

					@Override
					public void onNegative() {

					}

				});
			} else {
				new AlertDialog.Builder(activity)
						.setTitle(R.string.logout)
						.setIcon(R.mipmap.ic_launcher)
						.setCancelable(false)
						.setMessage(R.string.are_you_sure_you_want_to_log_out)
						.setPositiveButton(R.string.logout,
								new DialogInterface.OnClickListener() {
									@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
										logout();
									}
								}
						).setNegativeButton(R.string.cancel, null).show();
			}
		}
	}

}
