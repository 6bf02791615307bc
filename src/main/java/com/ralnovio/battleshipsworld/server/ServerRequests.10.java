package com.ralnovio.battleshipsworld.server;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.utils.UiUtils;

import java.util.Random;

/**
 * Static helpers that each run one server call on an AsyncTask. Each shows an optional progress
 * dialog, retries with growing waits, and maps the server's error strings to UI dialogs before
 * handing any other response to the caller.
 */
public final class ServerRequests {

	private static final int RETRY_DELAY_MS = 1000;
	private static final Random random = new Random();

	/**
	 * onResult runs on the UI thread and only gets the raw response text once none of the known
	 * error codes matched.
	 */
	public interface ResultCallback {
		void onResult(String result);
		void onError(ServerException e);
	}

	/**
	 * Loads the user's opponents. Must be called on the UI thread, because it creates the dialog
	 * and starts the AsyncTask. The callback may be null.
	 */
	public static void loadOpponents(final Activity activity, final String userId, final boolean includePasses, final ResultCallback callback) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		new AsyncTask<String, Integer, String>() {

			@Override
			protected void onPreExecute() {
				// Showing a dialog on a finishing activity can throw a window-token error, so the
				// check and the catch both guard show().
				if (!activity.isFinishing()) {
					try {
						dialog.setMessage(activity.getString(R.string.loading));
						dialog.show();
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
			}

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				if (!activity.isFinishing()) {
					// The server address is read from preferences on every request, so a changed
					// value applies to the next call without a restart. It is set on the shared
					// ServerApi instance before any request goes out.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					String ip = prefs.getString("android_server_ip", "");
					ServerApi.getInstance().setServerIp(ip);

					// Base wait is 1000 to 1999 ms and doubles after each failed call. A first
					// draw of 1400 gives waits of 1400 ms, then 2800 ms, then 5600 ms. The random
					// part spreads out retries from clients that failed at the same moment.
					long delay = 1000 + new Random().nextInt(1000);
					// Retry few times
					for (int i = 0; i < 3; i++) {
						try {
							result = ServerApi.getInstance().getMyOpponents(userId, includePasses);
							return result;
						} catch (ServerException e) {
							if (AppConstants.DEBUG_ENABLED) {
								e.printStackTrace();
							}
							if (i == 3) {
								return e.getMessage();
							}
							else {
								try {
									Thread.sleep(delay);
									delay *= 2;
								} catch (InterruptedException e1) {
									// Restore the interrupt flag so the cancel stays visible to
									// whoever interrupted this thread, then stop retrying. The
									// result is still null, so the user sees the no-response
									// error.
									Thread.currentThread().interrupt();
									break;
								}
							}
						}
					}
				}
				// Null here means no call succeeded, or the activity was already finishing.
				// onPostExecute treats both as "no response".
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					// Dismiss runs before the isFinishing check, so the dialog is closed even when
					// the activity is going away. The other loaders dismiss only while it is not
					// finishing.
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				} catch (Exception e) {
					if (AppConstants.DEBUG_ENABLED) {
						e.printStackTrace();
					}
				}
				if (!activity.isFinishing()) {
					// Null must be tested first, because the equals calls below would throw on it.
					// Each sentinel string from the server goes to its own error dialog. The
					// callback only sees responses that match none of them, so it never receives
					// "-1" or "0".
					if (result == null) {
						UiUtils.showNoResponseError(activity);
					}
					else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					}
					else if (result.equals("-1")) {
						UiUtils.showFailedResultError(activity);
					}
					else if (result.equals("0")) {
						UiUtils.showZeroResultError(activity);
					}
					else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDbConnectionError(activity);
					}
					else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDbSelectError(activity);
					}
					else if (callback != null) {
						callback.onResult(result);
					}
				}
			}
		}.execute("GetMyOpponents.php");
	}

	/**
	 * Loads rankings for a category. The callback must be non-null, because successful responses
	 * are passed to it unchecked.
	 */
	public static void loadRankings(final Activity activity, final String userId, final int category, final boolean includingBeginners, final ResultCallback callback) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		new AsyncTask<String, String, String>() {

			@Override
			protected void onPreExecute() {
				if (!activity.isFinishing()) {
					try {
						dialog.setMessage(activity.getString(R.string.loading_rankings));
						dialog.show();
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				if (!activity.isFinishing()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					String ip = prefs.getString("android_server_ip", "");
					ServerApi.getInstance().setServerIp(ip);

					// Same backoff as the other loaders: 1000 to 1999 ms to start, doubling after
					// each failure.
					long delay = 1000 + new Random().nextInt(1000);
					// Retry few times
					for (int i = 0; i < 3; i++) {
						try {
							result = ServerApi.getInstance().getRankings(userId, category, includingBeginners);
							return result;
						} catch (ServerException e) {
							if (AppConstants.DEBUG_ENABLED) {
								e.printStackTrace();
							}
							if (i == 3) {
								return e.getMessage();
							}
							else {
								try {
									Thread.sleep(delay);
									delay *= 2;
								} catch (InterruptedException e1) {
									Thread.currentThread().interrupt();
									break;
								}
							}
						}
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// Both the dismiss and the result handling are skipped when the activity is
				// finishing, so no dialog or callback touches a dying activity.
				if (!activity.isFinishing()) {
					try {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
					}
					if (result == null) {
						UiUtils.showNoResponseError(activity);
					}
					else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					}
					else if (result.equals("-1")) {
						UiUtils.showFailedResultError(activity);
					}
					else if (result.equals("0")) {
						UiUtils.showZeroResultError(activity);
					}
					else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDbConnectionError(activity);
					}
					else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDbSelectError(activity);
					}
					else {
						callback.onResult(result);
					}
				}
			}
		}.execute("GetFriendRankings.php");
	}

	/**
	 * Same flow as loadRankings, but fetches friend rankings. The callback must be non-null.
	 */
	public static void loadFriendRankings4(final Activity activity, final String userId, final int category, final boolean includingBeginners, final ResultCallback callback) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		new AsyncTask<String, String, String>() {

			@Override
			protected void onPreExecute() {
				if (!activity.isFinishing()) {
					try {
						dialog.setMessage(activity.getString(R.string.loading_rankings));
						dialog.show();
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				if (!activity.isFinishing()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					String ip = prefs.getString("android_server_ip", "");
					ServerApi.getInstance().setServerIp(ip);

					long delay = 1000 + new Random().nextInt(1000);
					// Retry few times
					for (int i = 0; i < 3; i++) {
						try {
							result = ServerApi.getInstance().getFriendRankings(userId, category, includingBeginners);
							return result;
						} catch (ServerException e) {
							if (AppConstants.DEBUG_ENABLED) {
								e.printStackTrace();
							}
							if (i == 3) {
								return e.getMessage();
							}
							else {
								try {
									Thread.sleep(delay);
									delay *= 2;
								} catch (InterruptedException e1) {
									Thread.currentThread().interrupt();
									break;
								}
							}
						}
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (!activity.isFinishing()) {
					try {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
					}
					if (result == null) {
						UiUtils.showNoResponseError(activity);
					}
					else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					}
					else if (result.equals("-1")) {
						UiUtils.showFailedResultError(activity);
					}
					else if (result.equals("0")) {
						UiUtils.showZeroResultError(activity);
					}
					else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDbConnectionError(activity);
					}
					else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDbSelectError(activity);
					}
					else {
						callback.onResult(result);
					}
				}
			}
		}.execute("GetFriendRankings.php");
	}

	/**
	 * Same flow as loadRankings, but fetches sorted rankings through getSortedRankings. The
	 * callback must be non-null.
	 */
	public static void loadSortedRankings(final Activity activity, final String userId, final int category, final boolean includingBeginners, final ResultCallback callback) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		new AsyncTask<String, String, String>() {

			@Override
			protected void onPreExecute() {
				if (!activity.isFinishing()) {
					try {
						dialog.setMessage(activity.getString(R.string.loading_rankings));
						dialog.show();
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				if (!activity.isFinishing()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					String ip = prefs.getString("android_server_ip", "");
					ServerApi.getInstance().setServerIp(ip);

					long delay = 1000 + new Random().nextInt(1000);
					// Retry few times
					for (int i = 0; i < 3; i++) {
						try {
							result = ServerApi.getInstance().getSortedRankings(userId, category, includingBeginners);
							return result;
						} catch (ServerException e) {
							if (AppConstants.DEBUG_ENABLED) {
								e.printStackTrace();
							}
							if (i == 3) {
								return e.getMessage();
							}
							else {
								try {
									Thread.sleep(delay);
									delay *= 2;
								} catch (InterruptedException e1) {
									Thread.currentThread().interrupt();
									break;
								}
							}
						}
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (!activity.isFinishing()) {
					try {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
					}
					if (result == null) {
						UiUtils.showNoResponseError(activity);
					}
					else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					}
					else if (result.equals("-1")) {
						UiUtils.showFailedResultError(activity);
					}
					else if (result.equals("0")) {
						UiUtils.showZeroResultError(activity);
					}
					else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDbConnectionError(activity);
					}
					else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDbSelectError(activity);
					}
					else {
						callback.onResult(result);
					}
				}
			}
		}.execute("GetFriendRankings.php");
	}

	/**
	 * Loads previous opponents with the "loading friends" message. The callback must be non-null.
	 */
	public static void loadPreviousOpponents(final Activity activity, final String userId, final boolean includingPasses, final ResultCallback callback) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		new AsyncTask<String, String, String>() {

			@Override
			protected void onPreExecute() {
				if (!activity.isFinishing()) {
					try {
						dialog.setMessage(activity.getString(R.string.loading_friends));
						dialog.show();
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				if (!activity.isFinishing()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					String ip = prefs.getString("android_server_ip", "");
					ServerApi.getInstance().setServerIp(ip);

					long delay = 1000 + new Random().nextInt(1000);
					// Retry few times
					for (int i = 0; i < 3; i++) {
						try {
							result = ServerApi.getInstance().getPreviousOpponents(userId, includingPasses);
							return result;
						} catch (ServerException e) {
							if (AppConstants.DEBUG_ENABLED) {
								e.printStackTrace();
							}
							if (i == 3) {
								return e.getMessage();
							}
							else {
								try {
									Thread.sleep(delay);
									delay *= 2;
								} catch (InterruptedException e1) {
									Thread.currentThread().interrupt();
									break;
								}
							}
						}
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (!activity.isFinishing()) {
					try {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
					}
					if (result == null) {
						UiUtils.showNoResponseError(activity);
					}
					else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					}
					else if (result.equals("-1")) {
						UiUtils.showFailedResultError(activity);
					}
					else if (result.equals("0")) {
						UiUtils.showZeroResultError(activity);
					}
					else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDbConnectionError(activity);
					}
					else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDbSelectError(activity);
					}
					else {
						callback.onResult(result);
					}
				}
			}
		}.execute("GetPreviousOpponents.php");
	}

	/**
	 * Runs without a progress dialog, so the user gets no feedback until a result or error dialog
	 * appears. The callback must be non-null.
	 */
	public static void updateUser(final Activity activity, final String oldEmail, final String newEmail, final String password, final ResultCallback callback) {
		new AsyncTask<String, String, String>() {

			// Left empty on purpose: there is no dialog to show for this request.
			@Override
			protected void onPreExecute() {
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				if (!activity.isFinishing()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					String ip = prefs.getString("android_server_ip", "");
					ServerApi.getInstance().setServerIp(ip);

					long delay = 1000 + new Random().nextInt(1000);
					// Retry few times
					for (int i = 0; i < 3; i++) {
						try {
							result = ServerApi.getInstance().updateUser(oldEmail, newEmail, "");
							return result;
						} catch (ServerException e) {
							if (AppConstants.DEBUG_ENABLED) {
								e.printStackTrace();
							}
							if (i == 3) {
								return e.getMessage();
							}
							else {
								try {
									Thread.sleep(delay);
									delay *= 2;
								} catch (InterruptedException e1) {
									Thread.currentThread().interrupt();
									break;
								}
							}
						}
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				// With no dialog to dismiss, only the finishing check guards the error dialogs and
				// the callback.
				if (!activity.isFinishing()) {
					if (result == null) {
						UiUtils.showNoResponseError(activity);
					}
					else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					}
					else if (result.equals("-1")) {
						UiUtils.showFailedResultError(activity);
					}
					else if (result.equals("0")) {
						UiUtils.showZeroResultError(activity);
					}
					else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDbConnectionError(activity);
					}
					else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDbSelectError(activity);
					}
					else {
						callback.onResult(result);
					}
				}
			}
		}.execute("UpdateUser.php");
	}

	/**
	 * Sends the nick and encoded image for the account identified by email. The callback must be
	 * non-null.
	 */
	public static void updateNick(final Activity activity, final String email, final String nick, final String imgEncoded, final ResultCallback callback) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		new AsyncTask<String, String, String>() {

			@Override
			protected void onPreExecute() {
				if (!activity.isFinishing()) {
					try {
						dialog.setMessage(activity.getString(R.string.connecting_to_bw));
						dialog.show();
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				if (!activity.isFinishing()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					String ip = prefs.getString("android_server_ip", "");
					ServerApi.getInstance().setServerIp(ip);

					// The whole upload is repeated on every retry, so each failed attempt re-sends
					// imgEncoded in full.
					long delay = 1000 + new Random().nextInt(1000);
					// Retry few times
					for (int i = 0; i < 3; i++) {
						try {
							result = ServerApi.getInstance().updateNick(email, nick, imgEncoded);
							return result;
						} catch (ServerException e) {
							if (AppConstants.DEBUG_ENABLED) {
								e.printStackTrace();
							}
							if (i == 3) {
								return e.getMessage();
							}
							else {
								try {
									Thread.sleep(delay);
									delay *= 2;
								} catch (InterruptedException e1) {
									Thread.currentThread().interrupt();
									break;
								}
							}
						}
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (!activity.isFinishing()) {
					try {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
					}
					if (result == null) {
						UiUtils.showNoResponseError(activity);
					}
					else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					}
					else if (result.equals("-1")) {
						UiUtils.showFailedResultError(activity);
					}
					else if (result.equals("0")) {
						UiUtils.showZeroResultError(activity);
					}
					else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDbConnectionError(activity);
					}
					else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDbSelectError(activity);
					}
					else {
						callback.onResult(result);
					}
				}
			}
		}.execute("UpdateNick.php");
	}

	/**
	 * Links a secondary email to the primary one using the given code. The callback must be
	 * non-null.
	 */
	public static void setSecondaryEmail(final Activity activity, final String primaryEmail, final String secondaryEmail, final String code, final ResultCallback callback) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		new AsyncTask<String, String, String>() {

			@Override
			protected void onPreExecute() {
				if (!activity.isFinishing()) {
					try {
						dialog.setMessage(activity.getString(R.string.connecting_to_bw));
						dialog.show();
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				if (!activity.isFinishing()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					String ip = prefs.getString("android_server_ip", "");
					ServerApi.getInstance().setServerIp(ip);

					// Same backoff as the other requests. The same code is re-sent on each retry.
					long delay = 1000 + new Random().nextInt(1000);
					// Retry few times
					for (int i = 0; i < 3; i++) {
						try {
							result = ServerApi.getInstance().setSecondaryEmail(primaryEmail, secondaryEmail, code);
							return result;
						} catch (ServerException e) {
							if (AppConstants.DEBUG_ENABLED) {
								e.printStackTrace();
							}
							if (i == 3) {
								return e.getMessage();
							}
							else {
								try {
									Thread.sleep(delay);
									delay *= 2;
								} catch (InterruptedException e1) {
									Thread.currentThread().interrupt();
									break;
								}
							}
						}
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				if (!activity.isFinishing()) {
					try {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
					}
					if (result == null) {
						UiUtils.showNoResponseError(activity);
					}
					else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					}
					else if (result.equals("-1")) {
						UiUtils.showFailedResultError(activity);
					}
					else if (result.equals("0")) {
						UiUtils.showZeroResultError(activity);
					}
					else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDbConnectionError(activity);
					}
					else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDbSelectError(activity);
					}
					else {
						callback.onResult(result);
					}
				}
			}
		}.execute("SetSecondaryEmail.php");
	}
}
