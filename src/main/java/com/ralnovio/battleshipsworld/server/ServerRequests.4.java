package com.ralnovio.battleshipsworld.server;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.utils.UiUtils;

import java.util.Random;

/**
 * Static helpers that each run one server call on an AsyncTask, retry it up to three times, and
 * hand the outcome back on the UI thread. Every method must be called from the main thread,
 * because that is where AsyncTask.execute and the dialog constructor run.
 */
public final class ServerRequests {
	private static final int RETRY_DELAY_MS = 1000;
	private static final Random random = new Random();

	/**
	 * onResult receives the raw response only after it has matched none of the error strings
	 * checked in onPostExecute. onError is reached only from makeDraw, and always with a null
	 * argument, so implementations must not dereference it.
	 */
	public interface ResultCallback {
		void onResult(String result);

		void onError(ServerException e);
	}

	/**
	 * Shows a loading dialog, then fetches statistics for userId. If the activity is finishing
	 * when the task completes, neither callback method is called.
	 */
	public static void getUserStatistics(Activity activity, String userId, boolean flag, ServerRequests.ResultCallback callback) {
		ProgressDialog dialog = new ProgressDialog(activity);
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
			protected String doInBackground(String... params) {
				if (activity.isFinishing()) {
					return null;
				} else {
					// The server address is read from preferences and pushed into the shared
					// ServerApi before every request, so a changed preference applies to the next
					// call. A missing key yields an empty string.
					ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					// The first wait is 1000 to 1999 ms and doubles after each failed attempt. For
					// a start of 1500 the waits are 1500, 3000 and 6000 ms, about 10.5 s before
					// the task gives up.
					long delay = 1000L + (long)(new Random()).nextInt(1000);

					int attempt;
					// Each attempt returns as soon as ServerApi answers without throwing. Only
					// ServerException is caught, so any other exception ends the task.
					for(attempt = 0; attempt < 3; ++attempt) {
						try {
							return ServerApi.getInstance().getUserStatistics(userId, flag);
						} catch (ServerException ex) {
							if (AppConstants.DEBUG_ENABLED) {
								ex.printStackTrace();
							}

							if (attempt == 3) {
								return ex.getMessage();
							}

							try {
								Thread.sleep(delay);
								delay *= 2L;
							} catch (InterruptedException ie) {
								// Restore the interrupt flag so the worker thread still sees the
								// interruption. The break then leads to a null result, which the
								// UI reports as a connection error.
								Thread.currentThread().interrupt();
								break;
							}
						}
					}

					// Reached when all attempts failed or the wait was interrupted. A null result
					// is shown as a connection error, not passed to the callback.
					return null;
				}
			}

			protected void onPreExecute() {
				if (!activity.isFinishing()) {
					try {
						dialog.setMessage(activity.getString(R.string.loading_profile));
						dialog.show();
					} catch (Exception ex) {
						if (AppConstants.DEBUG_ENABLED) {
							ex.printStackTrace();
						}
					}

				}
			}

			protected void onPostExecute(String result) {
				// A finishing activity gets no dialog dismissal, no error message and no callback,
				// which avoids touching a window that is being torn down.
				if (!activity.isFinishing()) {
					try {
						// The dialog may never have been shown, because show() can be skipped or
						// can throw in onPreExecute. The isShowing check keeps dismiss from
						// running in that case.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception ex) {
						if (AppConstants.DEBUG_ENABLED) {
							ex.printStackTrace();
						}
					}

					// The error strings are checked before the callback runs. A genuine response
					// of exactly "-1" or "0" is therefore treated as an error and never reaches
					// onResult.
					if (result == null) {
						UiUtils.showConnectionError(activity);
					} else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					} else if (result.equals("-1")) {
						UiUtils.showNegativeResultError(activity);
					} else if (result.equals("0")) {
						UiUtils.showZeroResultError(activity);
					} else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDbConnectionError(activity);
					} else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDbSelectError(activity);
					} else {
						callback.onResult(result);
					}
				}

			}

			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
		};
		// The argument is only passed to doInBackground, and the ServerApi call there does not
		// take it.
		task.execute("GetUserStatistics.php");
	}

	/**
	 * Like getUserStatistics, but showProgress=false keeps the dialog hidden. This method uses the
	 * class-wide Random for its first delay and prints the stack trace only in the attempt == 3
	 * branch.
	 */
	public static void getGamesAndStatistics(Activity activity, String userId, boolean showProgress, boolean flag, ServerRequests.ResultCallback callback) {
		ProgressDialog dialog = new ProgressDialog(activity);
		AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
			protected String doInBackground(String... params) {
				if (activity.isFinishing()) {
					return null;
				} else {
					ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000L + (long)ServerRequests.random.nextInt(1000);

					int attempt;
					for(attempt = 0; attempt < 3; ++attempt) {
						try {
							return ServerApi.getInstance().getGamesAndStatistics(userId, flag);
						} catch (ServerException ex) {
							if (attempt == 3) {
								if (AppConstants.DEBUG_ENABLED) {
									ex.printStackTrace();
								}

								return ex.getMessage();
							}

							try {
								Thread.sleep(delay);
								delay *= 2L;
							} catch (InterruptedException ie) {
								Thread.currentThread().interrupt();
								break;
							}
						}
					}

					return null;
				}
			}

			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
			}

			protected void onPreExecute() {
				// When showProgress is false the dialog is never shown, so the isShowing check in
				// onPostExecute turns the dismiss into a no-op.
				if (!activity.isFinishing() && showProgress) {
					try {
						dialog.setMessage(activity.getString(R.string.loading_games));
						dialog.show();
					} catch (Exception ex) {
						if (AppConstants.DEBUG_ENABLED) {
							ex.printStackTrace();
						}
					}

				}
			}

			protected void onPostExecute(String result) {
				if (!activity.isFinishing()) {
					try {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception ex) {
						if (AppConstants.DEBUG_ENABLED) {
							ex.printStackTrace();
						}
					}

					if (result == null) {
						UiUtils.showConnectionError(activity);
					} else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					} else if (result.equals("-1")) {
						UiUtils.showNegativeResultError(activity);
					} else if (result.equals("0")) {
						UiUtils.showZeroResultError(activity);
					} else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDbConnectionError(activity);
					} else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDbSelectError(activity);
					} else {
						callback.onResult(result);
					}
				}

			}
		};
		task.execute("GetGamesAndStatistics.php");
	}

	/**
	 * Fetches the country list. It follows the same retry, dialog and error-routing rules as
	 * getUserStatistics.
	 */
	public static void getUserCountries(Activity activity, boolean flag, ServerRequests.ResultCallback callback) {
		ProgressDialog dialog = new ProgressDialog(activity);
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
			protected String doInBackground(String... params) {
				if (activity.isFinishing()) {
					return null;
				} else {
					ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000L + (long)(new Random()).nextInt(1000);

					int attempt;
					for(attempt = 0; attempt < 3; ++attempt) {
						try {
							return ServerApi.getInstance().getUserCountries(flag);
						} catch (ServerException ex) {
							if (AppConstants.DEBUG_ENABLED) {
								ex.printStackTrace();
							}

							if (attempt == 3) {
								return ex.getMessage();
							}

							try {
								Thread.sleep(delay);
								delay *= 2L;
							} catch (InterruptedException ie) {
								Thread.currentThread().interrupt();
								break;
							}
						}
					}

					return null;
				}
			}

			protected void onPreExecute() {
				if (!activity.isFinishing()) {
					try {
						dialog.setMessage(activity.getString(R.string.loading));
						dialog.show();
					} catch (Exception ex) {
						if (AppConstants.DEBUG_ENABLED) {
							ex.printStackTrace();
						}
					}

				}
			}

			protected void onPostExecute(String result) {
				if (!activity.isFinishing()) {
					try {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception ex) {
						if (AppConstants.DEBUG_ENABLED) {
							ex.printStackTrace();
						}
					}

					if (result == null) {
						UiUtils.showConnectionError(activity);
					} else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					} else if (result.equals("-1")) {
						UiUtils.showNegativeResultError(activity);
					} else if (result.equals("0")) {
						UiUtils.showZeroResultError(activity);
					} else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDbConnectionError(activity);
					} else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDbSelectError(activity);
					} else {
						callback.onResult(result);
					}
				}

			}

			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
		};
		task.execute("GetUserCountries.php");
	}

	/**
	 * Fetches one page of world rankings. page is passed through to ServerApi unchanged and is not
	 * checked here.
	 */
	public static void getWorldRankings(Activity activity, String userId, int page, boolean flag, ServerRequests.ResultCallback callback) {
		ProgressDialog dialog = new ProgressDialog(activity);
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
			protected String doInBackground(String... params) {
				if (activity.isFinishing()) {
					return null;
				} else {
					ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000L + (long)(new Random()).nextInt(1000);

					int attempt;
					for(attempt = 0; attempt < 3; ++attempt) {
						try {
							return ServerApi.getInstance().getWorldRankings(userId, page, flag);
						} catch (ServerException ex) {
							if (AppConstants.DEBUG_ENABLED) {
								ex.printStackTrace();
							}

							if (attempt == 3) {
								return ex.getMessage();
							}

							try {
								Thread.sleep(delay);
								delay *= 2L;
							} catch (InterruptedException ie) {
								Thread.currentThread().interrupt();
								break;
							}
						}
					}

					return null;
				}
			}

			protected void onPreExecute() {
				if (!activity.isFinishing()) {
					try {
						dialog.setMessage(activity.getString(R.string.loading_rankings));
						dialog.show();
					} catch (Exception ex) {
						if (AppConstants.DEBUG_ENABLED) {
							ex.printStackTrace();
						}
					}

				}
			}

			protected void onPostExecute(String result) {
				if (!activity.isFinishing()) {
					try {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception ex) {
						if (AppConstants.DEBUG_ENABLED) {
							ex.printStackTrace();
						}
					}

					if (result == null) {
						UiUtils.showConnectionError(activity);
					} else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					} else if (result.equals("-1")) {
						UiUtils.showNegativeResultError(activity);
					} else if (result.equals("0")) {
						UiUtils.showZeroResultError(activity);
					} else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDbConnectionError(activity);
					} else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDbSelectError(activity);
					} else {
						callback.onResult(result);
					}
				}

			}

			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
		};
		task.execute("GetWorldRankings.php");
	}

	/**
	 * Fetches the blocked-user list for userId. It follows the same retry and error routing as the
	 * other requests.
	 */
	public static void getBlockedUsers(Activity activity, String userId, ServerRequests.ResultCallback callback) {
		ProgressDialog dialog = new ProgressDialog(activity);
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
			protected String doInBackground(String... params) {
				if (activity.isFinishing()) {
					return null;
				} else {
					ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000L + (long)(new Random()).nextInt(1000);

					int attempt;
					for(attempt = 0; attempt < 3; ++attempt) {
						try {
							return ServerApi.getInstance().getBlockedUsers(userId);
						} catch (ServerException ex) {
							if (AppConstants.DEBUG_ENABLED) {
								ex.printStackTrace();
							}

							if (attempt == 3) {
								return ex.getMessage();
							}

							try {
								Thread.sleep(delay);
								delay *= 2L;
							} catch (InterruptedException ie) {
								Thread.currentThread().interrupt();
								break;
							}
						}
					}

					return null;
				}
			}

			protected void onPreExecute() {
				if (!activity.isFinishing()) {
					try {
						dialog.setMessage(activity.getString(R.string.loading));
						dialog.show();
					} catch (Exception ex) {
						if (AppConstants.DEBUG_ENABLED) {
							ex.printStackTrace();
						}
					}

				}
			}

			protected void onPostExecute(String result) {
				if (!activity.isFinishing()) {
					try {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception ex) {
						if (AppConstants.DEBUG_ENABLED) {
							ex.printStackTrace();
						}
					}

					if (result == null) {
						UiUtils.showConnectionError(activity);
					} else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					} else if (result.equals("-1")) {
						UiUtils.showNegativeResultError(activity);
					} else if (result.equals("0")) {
						UiUtils.showZeroResultError(activity);
					} else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDbConnectionError(activity);
					} else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDbSelectError(activity);
					} else {
						callback.onResult(result);
					}
				}

			}

			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
		};
		task.execute("GetBlockedUsers.php");
	}

	/**
	 * Submits a draw for gameId. The ten arguments are passed to ServerApi.makeDraw in this exact
	 * order, and this is the only request whose response can reach onError.
	 */
	public static void makeDraw(Activity activity, String userId, String gameId, int value1, int value2, String data1, int value3, String data2, int value4, String data3, int value5, ServerRequests.ResultCallback callback) {
		ProgressDialog dialog = new ProgressDialog(activity);
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
			protected String doInBackground(String... params) {
				if (activity.isFinishing()) {
					return null;
				} else {
					ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000L + (long)(new Random()).nextInt(1000);

					int attempt;
					for(attempt = 0; attempt < 3; ++attempt) {
						try {
							return ServerApi.getInstance().makeDraw(userId, gameId, value1, value2, data1, value3, data2, value4, data3, value5);
						} catch (ServerException ex) {
							if (AppConstants.DEBUG_ENABLED) {
								ex.printStackTrace();
							}

							if (attempt == 3) {
								if (AppConstants.DEBUG_ENABLED) {
									ex.printStackTrace();
								}

								return ex.getMessage();
							}

							try {
								Thread.sleep(delay);
								delay *= 2L;
							} catch (InterruptedException ie) {
								Thread.currentThread().interrupt();
								break;
							}
						}
					}

					return null;
				}
			}

			protected void onPreExecute() {
				if (!activity.isFinishing()) {
					try {
						dialog.setMessage(activity.getString(R.string.submitting_draw));
						dialog.show();
					} catch (Exception ex) {
						if (AppConstants.DEBUG_ENABLED) {
							ex.printStackTrace();
						}
					}

				}
			}

			protected void onPostExecute(String result) {
				if (!activity.isFinishing()) {
					try {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception ex) {
						if (AppConstants.DEBUG_ENABLED) {
							ex.printStackTrace();
						}
					}

					if (result == null) {
						UiUtils.showConnectionError(activity);
					} else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					} else if (result.equals("-1")) {
						UiUtils.showNegativeResultError(activity);
					} else if (result.equals("0")) {
						UiUtils.showZeroResultError(activity);
					} else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDbConnectionError(activity);
					} else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDbSelectError(activity);
					} else if (result.equals("2")) {
						callback.onError((ServerException)null);
					} else {
						callback.onResult(result);
					}
				}

			}

			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
		};
		task.execute("MakeDraw.php");
	}

	/**
	 * friendList is sent as given. Paging and retries behave as in getWorldRankings.
	 */
	public static void getFriendRankings(Activity activity, String userId, String friendList, int page, boolean flag, ServerRequests.ResultCallback callback) {
		ProgressDialog dialog = new ProgressDialog(activity);
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
			protected String doInBackground(String... params) {
				if (activity.isFinishing()) {
					return null;
				} else {
					ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000L + (long)(new Random()).nextInt(1000);

					int attempt;
					for(attempt = 0; attempt < 3; ++attempt) {
						try {
							return ServerApi.getInstance().getFriendRankings(userId, friendList, page, flag);
						} catch (ServerException ex) {
							if (AppConstants.DEBUG_ENABLED) {
								ex.printStackTrace();
							}

							if (attempt == 3) {
								return ex.getMessage();
							}

							try {
								Thread.sleep(delay);
								delay *= 2L;
							} catch (InterruptedException ie) {
								Thread.currentThread().interrupt();
								break;
							}
						}
					}

					return null;
				}
			}

			protected void onPreExecute() {
				if (!activity.isFinishing()) {
					try {
						dialog.setMessage(activity.getString(R.string.loading_rankings));
						dialog.show();
					} catch (Exception ex) {
						if (AppConstants.DEBUG_ENABLED) {
							ex.printStackTrace();
						}
					}

				}
			}

			protected void onPostExecute(String result) {
				if (!activity.isFinishing()) {
					try {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					} catch (Exception ex) {
						if (AppConstants.DEBUG_ENABLED) {
							ex.printStackTrace();
						}
					}

					if (result == null) {
						UiUtils.showConnectionError(activity);
					} else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					} else if (result.equals("-1")) {
						UiUtils.showNegativeResultError(activity);
					} else if (result.equals("0")) {
						UiUtils.showZeroResultError(activity);
					} else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDbConnectionError(activity);
					} else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDbSelectError(activity);
					} else {
						callback.onResult(result);
					}
				}

			}

			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
		};
		task.execute("GetFriendRankings.php");
	}

}
