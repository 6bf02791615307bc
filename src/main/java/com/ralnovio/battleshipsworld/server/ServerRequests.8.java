package com.ralnovio.battleshipsworld.server;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.utils.UiUtils;

import java.util.Random;

// Helpers that send requests to the server in background tasks and report the results to callers.
public final class ServerRequests {

	private static final Random random = new Random();
	/**
	 * Base backoff in milliseconds. Each request starts from a random delay of 1000 to 1999 ms,
	 * which is then doubled after every failed attempt.
	 */
	private static final int RETRY_DELAY_MS = 1000;

	/**
	 * Receives the outcome of a request on the UI thread. Only onResult is called from this class.
	 */
	public interface ResultCallback {
		void onResult(String result);

		void onError(ServerException error);
	}

	/**
	 * Removes a friend in the background behind a progress dialog. Must be called on the UI
	 * thread, because the dialog is built and the task started here. On success a toast is shown
	 * before the callback, which must not be null.
	 */
	public static void removeFriend(final Activity activity, final String userId,
			final String userHash, final String removeFriendName,
			final ResultCallback callback) {
		final ProgressDialog pd = new ProgressDialog(activity);
		// The string passed to execute is not read by doInBackground. The ServerApi method alone
		// decides which request is sent.
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				// Returning null here skips the request. showResult also returns early while the
				// activity is finishing, so nothing is shown.
				if (activity.isFinishing()) {
					return null;
				}
				// The server address is re-read from the default preferences on every request and
				// pushed into the shared ServerApi instance, so a changed setting applies to the
				// next call. An unset key gives "".
				String userIp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", "");
				ServerApi.getInstance().setServerIp(userIp);
				// Example: a first delay of 1500 ms gives waits of 1500, 3000 and 6000 ms, so
				// three failed attempts take about 10.5 s plus request time before null is
				// returned.
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
				int retries = 0;
				// At most three attempts. After the third failure retries reaches 3 and the loop
				// ends, so the method falls through to return null and the user sees the
				// no-response error.
				while (retries < 3) {
					try {
						return ServerApi.getInstance().removeFriend(userId, userHash, removeFriendName);
					} catch (ServerException e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
						if (retries == 3) {
							return e.getMessage();
						} else {
							try {
								Thread.sleep(delay);
							} catch (InterruptedException e2) {
								// Restores the interrupt flag on the pool thread and abandons the
								// remaining attempts. The null result is reported as no response.
								Thread.currentThread().interrupt();
								return null;
							}
						}
						delay *= 2;
						retries++;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				showResult(result);
			}

			@Override
			protected void onPreExecute() {
				// Showing is skipped for a finishing activity, and any exception from show is
				// caught. showResult checks isShowing before it dismisses.
				if (activity.isFinishing()) {
					return;
				}
				try {
					pd.setMessage(activity.getString(R.string.removing_friend));
					pd.show();
				} catch (Exception ex) {
					if (AppConstants.DEBUG_ENABLED) ex.printStackTrace();
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}

			// Runs on the UI thread after the task. The dialog is dismissed first, and exceptions
			// from dismiss are swallowed so the result is still handled.
			void showResult(String result) {
				if (activity.isFinishing()) {
					return;
				}
				try {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
				} catch (Exception ex) {
					if (AppConstants.DEBUG_ENABLED) ex.printStackTrace();
				}
				// null must be tested first, since the branches below call equals on the result.
				// The other branches compare the body with fixed server codes. Any other string,
				// including an empty one, counts as success. A payload of exactly "-1" or "0"
				// never reaches the callback.
				if (result == null) {
					UiUtils.showNoResponseError(activity);
				} else if (result
						.equals("SERVER_BAD_CONNECTION")) {
					UiUtils.showBadConnectionError(activity);
				} else if (result.equals("-1")) {
					UiUtils.showWrongPasswordError(activity);
				} else if (result
						.equals("0")) {
					UiUtils.showInvalidInputError(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					UiUtils.showDbConnectionError(activity);
				} else if (result
						.equals("DB_SELECT_DB_ERROR")) {
					UiUtils.showDbSelectError(activity);
				} else {
					UiUtils.showMessage((Context) activity, activity.getString(R.string.user_removed));
					callback.onResult(result);
				}
			}
		}.execute("RemoveFriend.php");
	}

	/**
	 * Same retry, dialog and result handling as removeFriend. isLoadFriendRequest is passed
	 * unchanged to getFriends. The callback must not be null and receives the raw response body.
	 */
	public static void loadFriends(final Activity activity, final String userId,
			final boolean isLoadFriendRequest, final ResultCallback callback) {
		final ProgressDialog pd = new ProgressDialog(activity);
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				if (activity.isFinishing()) {
					return null;
				}
				String userIp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", "");
				ServerApi.getInstance().setServerIp(userIp);
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
				int retries = 0;
				while (retries < 3) {
					try {
						return ServerApi.getInstance().getFriends(userId,
								isLoadFriendRequest);
					} catch (ServerException e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
						if (retries == 3) {
							return e.getMessage();
						} else {
							try {
								Thread.sleep(delay);
							} catch (InterruptedException e2) {
								Thread.currentThread().interrupt();
								return null;
							}
						}
						delay *= 2;
						retries++;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				showResult(result);
			}

			@Override
			protected void onPreExecute() {
				if (activity.isFinishing()) {
					return;
				}
				try {
					pd.setMessage(activity.getString(R.string.loading_friends));
					pd.show();
				} catch (Exception ex) {
					if (AppConstants.DEBUG_ENABLED) ex.printStackTrace();
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}

			void showResult(String result) {
				if (activity.isFinishing()) {
					return;
				}
				try {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
				} catch (Exception ex) {
					if (AppConstants.DEBUG_ENABLED) ex.printStackTrace();
				}
				if (result == null) {
					UiUtils.showNoResponseError(activity);
				} else if (result
						.equals("SERVER_BAD_CONNECTION")) {
					UiUtils.showBadConnectionError(activity);
				} else if (result.equals("-1")) {
					UiUtils.showWrongPasswordError(activity);
				} else if (result
						.equals("0")) {
					UiUtils.showInvalidInputError(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					UiUtils.showDbConnectionError(activity);
				} else if (result
						.equals("DB_SELECT_DB_ERROR")) {
					UiUtils.showDbSelectError(activity);
				} else {
					callback.onResult(result);
				}
			}
		}.execute("GetFriends.php");
	}

	/**
	 * Same retry, dialog and result handling as removeFriend, without the toast. monthsPast and
	 * gemsRank are passed unchanged to getFriendMonthRankings, and the callback must not be null.
	 */
	public static void loadFriendRankings2(final Activity activity,
			final String userId, final int monthsPast, final boolean gemsRank,
			final ResultCallback callback) {
		final ProgressDialog pd = new ProgressDialog(activity);
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				if (activity.isFinishing()) {
					return null;
				}
				String userIp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", "");
				ServerApi.getInstance().setServerIp(userIp);
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
				int retries = 0;
				while (retries < 3) {
					try {
						return ServerApi.getInstance().getFriendMonthRankings(
								userId, monthsPast, gemsRank);
					} catch (ServerException e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
						if (retries == 3) {
							return e.getMessage();
						} else {
							try {
								Thread.sleep(delay);
							} catch (InterruptedException e2) {
								Thread.currentThread().interrupt();
								return null;
							}
						}
						delay *= 2;
						retries++;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				showResult(result);
			}

			@Override
			protected void onPreExecute() {
				if (activity.isFinishing()) {
					return;
				}
				try {
					pd.setMessage(activity.getString(R.string.loading_rankings));
					pd.show();
				} catch (Exception ex) {
					if (AppConstants.DEBUG_ENABLED) ex.printStackTrace();
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}

			void showResult(String result) {
				if (activity.isFinishing()) {
					return;
				}
				try {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
				} catch (Exception ex) {
					if (AppConstants.DEBUG_ENABLED) ex.printStackTrace();
				}
				if (result == null) {
					UiUtils.showNoResponseError(activity);
				} else if (result
						.equals("SERVER_BAD_CONNECTION")) {
					UiUtils.showBadConnectionError(activity);
				} else if (result.equals("-1")) {
					UiUtils.showWrongPasswordError(activity);
				} else if (result
						.equals("0")) {
					UiUtils.showInvalidInputError(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					UiUtils.showDbConnectionError(activity);
				} else if (result
						.equals("DB_SELECT_DB_ERROR")) {
					UiUtils.showDbSelectError(activity);
				} else {
					callback.onResult(result);
				}
			}
		}.execute("GetFriendRankings.php");
	}

	/**
	 * Runs without a progress dialog and without the finishing check before the request, so the
	 * request is sent even while the activity is closing. The result is still dropped if the
	 * activity is finishing by then.
	 */
	public static void disableNewGameIndicator(final Activity activity,
			final String userId, final ResultCallback callback) {
		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				// Unlike the other tasks, this one reads preferences even for a finishing
				// activity. The application context keeps that lookup valid.
				String userIp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", "");
				ServerApi.getInstance().setServerIp(userIp);
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
				int retries = 0;
				while (retries < 3) {
					try {
						return ServerApi.getInstance().disableNewGameIndicator(userId);
					} catch (ServerException e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
						if (retries == 3) {
							return e.getMessage();
						} else {
							try {
								Thread.sleep(delay);
							} catch (InterruptedException e2) {
								Thread.currentThread().interrupt();
								return null;
							}
						}
						delay *= 2;
						retries++;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				showResult(result);
			}

			@Override
			protected void onPreExecute() {
				if (activity.isFinishing()) {
					return;
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
			}

			void showResult(String result) {
				if (activity.isFinishing()) {
					return;
				}
				if (result == null) {
					UiUtils.showNoResponseError(activity);
				} else if (result
						.equals("SERVER_BAD_CONNECTION")) {
					UiUtils.showBadConnectionError(activity);
				} else if (result.equals("-1")) {
					UiUtils.showWrongPasswordError(activity);
				} else if (result
						.equals("0")) {
					UiUtils.showInvalidInputError(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					UiUtils.showDbConnectionError(activity);
				} else if (result
						.equals("DB_SELECT_DB_ERROR")) {
					UiUtils.showDbSelectError(activity);
				} else {
					// callback may be null here, so the request can be fired without waiting for
					// an answer.
					if (callback != null) {
						callback.onResult(result);
					}
				}
			}
		}.execute("AndroidDisableNewGameIndicator.php");
	}

	/**
	 * Same handling as loadFriendRankings2, but the request goes through getCountryWinRatio with
	 * userCountry added. The callback must not be null.
	 */
	public static void loadFilteredFriendRankings(final Activity activity,
			final String userId, final String userCountry,
			final int monthsPast, final boolean gemsRank,
			final ResultCallback callback) {
		final ProgressDialog pd = new ProgressDialog(activity);
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				if (activity.isFinishing()) {
					return null;
				}
				String userIp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", "");
				ServerApi.getInstance().setServerIp(userIp);
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
				int retries = 0;
				while (retries < 3) {
					try {
						return ServerApi.getInstance().getCountryWinRatio(
								userId, userCountry, monthsPast, gemsRank);
					} catch (ServerException e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
						if (retries == 3) {
							return e.getMessage();
						} else {
							try {
								Thread.sleep(delay);
							} catch (InterruptedException e2) {
								Thread.currentThread().interrupt();
								return null;
							}
						}
						delay *= 2;
						retries++;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				showResult(result);
			}

			@Override
			protected void onPreExecute() {
				if (activity.isFinishing()) {
					return;
				}
				try {
					pd.setMessage(activity.getString(R.string.loading_rankings));
					pd.show();
				} catch (Exception ex) {
					if (AppConstants.DEBUG_ENABLED) ex.printStackTrace();
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}

			void showResult(String result) {
				if (activity.isFinishing()) {
					return;
				}
				try {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
				} catch (Exception ex) {
					if (AppConstants.DEBUG_ENABLED) ex.printStackTrace();
				}
				if (result == null) {
					UiUtils.showNoResponseError(activity);
				} else if (result
						.equals("SERVER_BAD_CONNECTION")) {
					UiUtils.showBadConnectionError(activity);
				} else if (result.equals("-1")) {
					UiUtils.showWrongPasswordError(activity);
				} else if (result
						.equals("0")) {
					UiUtils.showInvalidInputError(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					UiUtils.showDbConnectionError(activity);
				} else if (result
						.equals("DB_SELECT_DB_ERROR")) {
					UiUtils.showDbSelectError(activity);
				} else {
					callback.onResult(result);
				}
			}
		}.execute("GetFriendRankings.php");
	}

	/**
	 * Saves the chat setting behind a dialog. chatEnabled is passed as a string exactly as given.
	 * callback may be null.
	 */
	public static void setChatEnabled(final Activity activity, final String userId,
			final String chatEnabled, final ResultCallback callback) {
		final ProgressDialog pd = new ProgressDialog(activity);
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				if (activity.isFinishing()) {
					return null;
				}
				String userIp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", "");
				ServerApi.getInstance().setServerIp(userIp);
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
				int retries = 0;
				while (retries < 3) {
					try {
						return ServerApi.getInstance().setChatEnabled(userId,
								chatEnabled);
					} catch (ServerException e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
						if (retries == 3) {
							return e.getMessage();
						} else {
							try {
								Thread.sleep(delay);
							} catch (InterruptedException e2) {
								Thread.currentThread().interrupt();
								return null;
							}
						}
						delay *= 2;
						retries++;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				showResult(result);
			}

			@Override
			protected void onPreExecute() {
				if (activity.isFinishing()) {
					return;
				}
				try {
					pd.setMessage(activity.getString(R.string.save));
					pd.show();
				} catch (Exception ex) {
					if (AppConstants.DEBUG_ENABLED) ex.printStackTrace();
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}

			void showResult(String result) {
				if (activity.isFinishing()) {
					return;
				}
				try {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
				} catch (Exception ex) {
					if (AppConstants.DEBUG_ENABLED) ex.printStackTrace();
				}
				if (result == null) {
					UiUtils.showNoResponseError(activity);
				} else if (result
						.equals("SERVER_BAD_CONNECTION")) {
					UiUtils.showBadConnectionError(activity);
				} else if (result.equals("-1")) {
					UiUtils.showWrongPasswordError(activity);
				} else if (result
						.equals("0")) {
					UiUtils.showInvalidInputError(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					UiUtils.showDbConnectionError(activity);
				} else if (result
						.equals("DB_SELECT_DB_ERROR")) {
					UiUtils.showDbSelectError(activity);
				} else {
					// A null callback still gets the success path, but only the dialog is
					// dismissed.
					if (callback != null) {
						callback.onResult(result);
					}
				}
			}
		}.execute("SetChatEnabled.php");
	}

	/**
	 * Same retry and result handling as removeFriend, with no toast on success. The callback must
	 * not be null.
	 */
	public static void unblockUser(final Activity activity, final String userId,
			final String userHash, final String opponentName,
			final ResultCallback callback) {
		final ProgressDialog pd = new ProgressDialog(activity);
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				if (activity.isFinishing()) {
					return null;
				}
				String userIp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", "");
				ServerApi.getInstance().setServerIp(userIp);
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
				int retries = 0;
				while (retries < 3) {
					try {
						return ServerApi.getInstance().unblockUser(userId,
								userHash, opponentName);
					} catch (ServerException e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
						if (retries == 3) {
							return e.getMessage();
						} else {
							try {
								Thread.sleep(delay);
							} catch (InterruptedException e2) {
								Thread.currentThread().interrupt();
								return null;
							}
						}
						delay *= 2;
						retries++;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				showResult(result);
			}

			@Override
			protected void onPreExecute() {
				if (activity.isFinishing()) {
					return;
				}
				try {
					pd.setMessage(activity.getString(R.string.connecting_to_bw));
					pd.show();
				} catch (Exception ex) {
					if (AppConstants.DEBUG_ENABLED) ex.printStackTrace();
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}

			void showResult(String result) {
				if (activity.isFinishing()) {
					return;
				}
				try {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
				} catch (Exception ex) {
					if (AppConstants.DEBUG_ENABLED) ex.printStackTrace();
				}
				if (result == null) {
					UiUtils.showNoResponseError(activity);
				} else if (result
						.equals("SERVER_BAD_CONNECTION")) {
					UiUtils.showBadConnectionError(activity);
				} else if (result.equals("-1")) {
					UiUtils.showWrongPasswordError(activity);
				} else if (result
						.equals("0")) {
					UiUtils.showInvalidInputError(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					UiUtils.showDbConnectionError(activity);
				} else if (result
						.equals("DB_SELECT_DB_ERROR")) {
					UiUtils.showDbSelectError(activity);
				} else {
					callback.onResult(result);
				}
			}
		}.execute("UnblockUser.php");
	}

    /**
     * Fetches the user's world rank, passing monthly unchanged. The callback must not be null.
     */
    public static void getMyRankInWorld(final Activity activity, final String userId,
                                        final boolean monthly, final ResultCallback callback) {
		final ProgressDialog pd = new ProgressDialog(activity);
		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				if (activity.isFinishing()) {
					return null;
				}
				String userIp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", "");
				ServerApi.getInstance().setServerIp(userIp);
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
				int retries = 0;
				// The do-while gives the same three attempts and the same null result as the while
				// loops above, because the first test happens after the first attempt.
				do {
					try {
						return ServerApi.getInstance().getMyRankInWorld(userId,
								monthly);
					} catch (ServerException e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
						if (retries == 3) {
							if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
							return e.getMessage();
						} else {
							try {
								Thread.sleep(delay);
							} catch (InterruptedException e2) {
								Thread.currentThread().interrupt();
								return null;
							}
						}
						delay *= 2;
						retries++;
					}
				} while (retries < 3);
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				showResult(result);
			}

			@Override
			protected void onPreExecute() {
				if (activity.isFinishing()) {
					return;
				}
				try {
					pd.setMessage(activity.getString(R.string.connecting_to_bw));
					pd.show();
				} catch (Exception ex) {
					if (AppConstants.DEBUG_ENABLED) ex.printStackTrace();
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
			}

			void showResult(String result) {
				if (activity.isFinishing()) {
					return;
				}
				try {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
				} catch (Exception ex) {
					if (AppConstants.DEBUG_ENABLED) ex.printStackTrace();
				}
				if (result == null) {
					UiUtils.showNoResponseError(activity);
				} else if (result
						.equals("SERVER_BAD_CONNECTION")) {
					UiUtils.showBadConnectionError(activity);
				} else if (result.equals("-1")) {
					UiUtils.showWrongPasswordError(activity);
				} else if (result
						.equals("0")) {
					UiUtils.showInvalidInputError(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					UiUtils.showDbConnectionError(activity);
				} else if (result
						.equals("DB_SELECT_DB_ERROR")) {
					UiUtils.showDbSelectError(activity);
				} else {
					callback.onResult(result);
				}
			}
		}.execute("GetMyRankInWorld.php");
	}

}
