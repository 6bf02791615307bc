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
 * Static helpers that each run one server request on an AsyncTask. Each shows a progress dialog,
 * retries failed calls, turns known reply codes into error dialogs and passes any other reply to
 * ResultCallback.onResult. This class never calls onError.
 */
public final class ServerRequests {
	private static final int RETRY_DELAY_MS = 1000;
	private static final Random random = new Random();

	public interface ResultCallback {
		void onResult(String result);
		void onError(ServerException e);
	}

	/**
	 * Adds friendUserId to the player's friend list. Besides the shared error codes, an empty
	 * reply, "10001" and "2" each get their own message.
	 */
	public static void addFriend(
			final Activity activity,
			final String playerId,
			final String hash,
			final int friendUserId,
			final ResultCallback callback) {
		final ProgressDialog pDialog = new ProgressDialog(activity);

		// The script name passed to execute() is never read by doInBackground. The endpoint comes
		// from the ServerApi method called inside.
		new AsyncTask<String,String,String>(){
			protected String doInBackground(
					String... paramArr) {
				String result = null;
				// The request is skipped when the activity is already finishing. onPostExecute
				// checks the same flag, so nothing is shown.
				if (!activity.isFinishing()) {
					// The shared ServerApi instance is pointed at the address stored in
					// preferences before every request. If no address is stored, the default is
					// "".
					ServerApi.getInstance().setServerIp(
							PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					// The first wait between attempts is a random value from 1000 to 1999 ms, and
					// it doubles after each wait. For example, a start of 1500 ms gives waits of
					// 1500 ms and then 3000 ms between the three attempts.
					long delay = 1000 + new Random().nextInt(1000);
					// The call is made at most three times. It stops at the first attempt that
					// does not throw.
					for (int i = 0; i < 3; i++) {
						try {
							result = ServerApi.getInstance().addFriend(playerId, hash, friendUserId);
							break;
						} catch (ServerException e) {
							if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
							if (i == 3) {
								result = e.getMessage();
								break;
							}
							try {
								Thread.sleep(delay);
								delay *= 2;
							} catch (InterruptedException ex) {
								// This restores the interrupt flag and stops retrying. result
								// keeps whatever value it had, which is null if no attempt
								// succeeded.
								Thread.currentThread().interrupt();
								break;
							}
						}
					}
				}
				return result;
			}
			@Override
			protected void onPreExecute() {
				if (!activity.isFinishing()) {
					// show() can throw if the activity's window is no longer valid. The failure is
					// only logged, and the request still runs.
					try {
						pDialog.setMessage(
								activity.getString(R.string.adding_friend));
						pDialog.show();
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
					}
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// When the activity is finishing, the dialog is not dismissed here and no reply is
				// shown.
				if (!activity.isFinishing()) {
					try {
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
					}
					// The null check comes first, so the equals() calls below never run on a null
					// reply.
					if (result == null) {
						UiUtils.showNoResponseError(activity);
					} else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					} else if (result.equals("-1")) {
						UiUtils.showServerError(activity);
					} else if (result.equals("0")) {
						UiUtils.showOperationFailedError(activity);
					} else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDatabaseConnectionError(activity);
					} else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDatabaseSelectError(activity);
					} else if (result.equals("")) {
						UiUtils.showMessage(
								activity,
								activity.getString(R.string.no_such_player),
								activity.getString(R.string.user_is_not_reg));
					} else if (result.equals("10001")) {
						UiUtils.showMessage(
								activity,
								activity.getString(R.string.bw),
								activity.getString(R.string.user_already_in_list));
					} else if (result.equals("2")) {
						UiUtils.showMessage(
								activity,
								activity.getString(R.string.bw),
								activity.getString(R.string.user_not_found));
					} else {
						// Any reply not matched above counts as success and is forwarded
						// unchanged.
						callback.onResult(result);
					}
				}
			}
			protected void onProgressUpdate(
					String... progress) {
				super.onProgressUpdate(progress);
			}
		}.execute("AddFriend.php");
	}

	/**
	 * Resigns gameId. Besides the shared error codes, "2" means the game could not be found.
	 */
	public static void resignGame(final Activity activity, final String playerId,
			final String hash, final int gameId, final String shipId,
			final int left, final String top, final int rotation,
			final ResultCallback callback) {
		final ProgressDialog pDialog = new ProgressDialog(activity);

		new AsyncTask<String,Integer,String>() {
			protected String doInBackground(
					String... paramArr) {
				String result = null;
				if (!activity.isFinishing()) {
					ServerApi.getInstance().setServerIp(
							PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000 + new Random().nextInt(1000);
					for (int i = 0; i < 3; i++) {
						try {
							result = ServerApi.getInstance().resignGame(playerId, hash, gameId, shipId, left, top, rotation);
							break;
						} catch (ServerException e) {
							if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
							if (i == 3) {
								result = e.getMessage();
								break;
							}
							try {
								Thread.sleep(delay);
								delay *= 2;
							} catch (InterruptedException ex) {
								Thread.currentThread().interrupt();
								break;
							}
						}
					}
				}
				return result;
			}
			@Override
			protected void onPreExecute() {
				if (!activity.isFinishing()) {
					try {
						pDialog.setMessage(
								activity.getString(R.string.resigning_game));
						pDialog.show();
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
					}
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// Here the dialog is dismissed before the finishing check, so it is closed even if
				// the activity is going away.
				try {
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
				} catch (Exception e) {
					if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
				}
				if (!activity.isFinishing()) {
					if (result == null) {
						UiUtils.showNoResponseError(
								activity);
					} else if (result.equals("-1")) {
						UiUtils.showServerError(
								activity);
					} else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(
								activity);
					} else if (result.equals("0")) {
						UiUtils.showOperationFailedError(
								activity);
					} else if (result.equals("2")) {
						UiUtils.showMessage(
								activity,
								activity.getString(R.string.game_not_found),
								activity.getString(R.string.your_game_could_not_be_located));
					} else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDatabaseConnectionError(
								activity);
					} else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDatabaseSelectError(
								activity);
					} else {
						callback.onResult(result);
					}
					System.out.println("Resign " + result);
				}
			}

			protected void onProgressUpdate(
					Integer... progress) {
				super.onProgressUpdate(progress);
			}
		}.execute("ResignGame.php");
	}

	/**
	 * Fetches rankings through getCountryScores, using the given iteration value and friend flag.
	 * Only the shared error codes are handled. Any other reply goes to the callback.
	 */
	public static void loadFriendRankings(final Activity activity,
			final String playerId, final String hash, final int iterationValue,
			final boolean isFriend, ResultCallback callback) {
		final ProgressDialog pDialog = new ProgressDialog(activity);

		new AsyncTask<String,String,String>() {
			protected String doInBackground(
					String... paramArr) {
				String result = null;
				if (!activity.isFinishing()) {
					ServerApi.getInstance().setServerIp(
							PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000 + new Random().nextInt(1000);
					for (int i = 0; i < 3; i++) {
						try {
							result = ServerApi.getInstance().getCountryScores(playerId, hash, iterationValue, isFriend);
							break;
						} catch (ServerException e) {
							if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
							if (i == 3) {
								result = e.getMessage();
								break;
							}
							try {
								Thread.sleep(delay);
								delay *= 2;
							} catch (InterruptedException ex) {
								Thread.currentThread().interrupt();
								break;
							}
						}
					}
				}

				return result;
			}
			@Override
			protected void onPreExecute() {
				if (!activity.isFinishing()) {
					try {
						pDialog.setMessage(
								activity.getString(R.string.loading_rankings));
						pDialog.show();
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
					}
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (!activity.isFinishing()) {
					try {
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
					}
					if (result == null) {
						UiUtils.showNoResponseError(activity);
					} else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					} else if (result.equals("-1")) {
						UiUtils.showServerError(activity);
					} else if (result.equals("0")) {
						UiUtils.showOperationFailedError(activity);
					} else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDatabaseConnectionError(activity);
					} else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDatabaseSelectError(activity);
					} else {
						callback.onResult(result);
					}
				}
			}

			protected void onProgressUpdate(
					String... progress) {
				super.onProgressUpdate(progress);
			}
		}.execute("GetFriendRankings.php");
	}

	/**
	 * Logs in with a player id and nickname. A "0" reply shows the login-failed message, not the
	 * generic operation-failed one.
	 */
	public static void login(final Activity activity, final String playerId,
			final String nickName, ResultCallback callback) {
		final ProgressDialog pDialog = new ProgressDialog(activity);

		new AsyncTask<String,String,String>() {
			protected String doInBackground(
					String... paramArr) {
				String result = null;
				if (!activity.isFinishing()) {
					ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000 + new Random().nextInt(1000);
					for (int i = 0; i < 3; i++) {
						try {
							result = ServerApi.getInstance().loginWithNickname(playerId, nickName);
							break;
						} catch (ServerException e) {
							if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
							if (i == 3) {
								result = e.getMessage();
								break;
							}
							try {
								Thread.sleep(delay);
								delay *= 2;
							} catch (InterruptedException ex) {
								Thread.currentThread().interrupt();
								break;
							}
						}
					}
				}
				return result;
			}
			@Override
			protected void onPreExecute() {
				if (!activity.isFinishing()) {
					try {
						pDialog.setMessage(activity.getString(R.string.connecting_to_bw));
						pDialog.show();
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
					}
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// The dialog is dismissed before the finishing check, as in resignGame.
				try {
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
				} catch (Exception e) {
					if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
				}
				if (!activity.isFinishing()) {
					if (result == null) {
						UiUtils.showNoResponseError(activity);
					} else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					} else if (result.equals("-1")) {
						UiUtils.showServerError(activity);
					} else if (result.equals("0")) {
						UiUtils.showLoginFailedError(activity);
					} else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDatabaseConnectionError(activity);
					} else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDatabaseSelectError(activity);
					} else {
						callback.onResult(result);
					}
				}
			}

			protected void onProgressUpdate(
					String... progress) {
				super.onProgressUpdate(progress);
			}
		}.execute("LoginWithNicknameCheckBlock.php");
	}

	/**
	 * Sends an achievement message without a progress dialog or callback. Only error replies
	 * produce anything the user sees.
	 */
	public static void saveAchievement(final Activity activity,
			final String playerId, final String hash, final String msg) {

		new AsyncTask<String,String,String>() {
			protected String doInBackground(
					String... paramArr) {
				String result = null;
				if (!activity.isFinishing()) {
					ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000 + new Random().nextInt(1000);
					for (int i = 0; i < 3; i++) {
						try {
							result = ServerApi.getInstance().saveAchievement(playerId, hash, msg);
							break;
						} catch (ServerException e) {
							if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
							if (i == 3) {
								result = e.getMessage();
								break;
							}
							try {
								Thread.sleep(delay);
								delay *= 2;
							} catch (InterruptedException ex) {
								Thread.currentThread().interrupt();
								break;
							}
						}
					}
				}
				return result;
			}
			@Override
			protected void onPreExecute() {
				if (activity.isFinishing()) {

				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (!activity.isFinishing()) {
					if (result == null) {
						UiUtils.showNoResponseError(activity);
					} else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					} else if (result.equals("-1")) {
						UiUtils.showServerError(activity);
					} else if (result.equals("0")) {
						UiUtils.showOperationFailedError(activity);
					} else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDatabaseConnectionError(activity);
					} else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDatabaseSelectError(activity);
					} else if (result.equals("1")) {
					}
				}
			}

			protected void onProgressUpdate(
					String... progress) {
				super.onProgressUpdate(progress);
			}
		}.execute("SaveAchievement.php");
	}

	/**
	 * Accepts invitationId. The shared error codes are handled here. Any other reply is forwarded
	 * to the callback.
	 */
	public static void acceptInvitation(final Activity activity,
			final String playerId, final String hash, final String invitationId,
			ResultCallback callback) {
		final ProgressDialog pDialog = new ProgressDialog(activity);

		new AsyncTask<String,String,String>() {
			protected String doInBackground(
					String... paramArr) {
				String result = null;
				if (!activity.isFinishing()) {
					ServerApi.getInstance().setServerIp(
							PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000 + new Random().nextInt(1000);
					for (int i = 0; i < 3; i++) {
						try {
							result = ServerApi.getInstance().acceptInvitation(playerId, hash, invitationId);
							break;
						} catch (ServerException e) {
							if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
							if (i == 3) {
								result = e.getMessage();
								break;
							}
							try {
								Thread.sleep(delay);
								delay *= 2;
							} catch (InterruptedException ex) {
								Thread.currentThread().interrupt();
								break;
							}
						}
					}
				}
				return result;
			}
			@Override
			protected void onPreExecute() {
				if (!activity.isFinishing()) {
					try {
						pDialog.setMessage(
								activity.getString(R.string.accepting_invitation));
						pDialog.show();
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
					}
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (!activity.isFinishing()) {
					try {
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
					}
					if (result == null) {
						UiUtils.showNoResponseError(activity);
					} else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					} else if (result.equals("-1")) {
						UiUtils.showServerError(activity);
					} else if (result.equals("0")) {
						UiUtils.showOperationFailedError(activity);
					} else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDatabaseConnectionError(activity);
					} else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDatabaseSelectError(activity);
					} else {
						callback.onResult(result);
					}
				}
			}

			protected void onProgressUpdate(
					String... progress) {
				super.onProgressUpdate(progress);
			}
		}.execute("AcceptInvitation.php");
	}

	/**
	 * Sends message to userId. The shared error codes are handled here. Any other reply is
	 * forwarded to the callback.
	 */
	public static void sendMessage(final Activity activity,
			final String playerId, final String hash, final String userId,
			final String message, ResultCallback callback) {
		final ProgressDialog pDialog = new ProgressDialog(activity);

		new AsyncTask<String,String,String>() {
			protected String doInBackground(
					String... paramArr) {
				String result = null;
				if (!activity.isFinishing()) {
					ServerApi.getInstance().setServerIp(
							PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000 + new Random().nextInt(1000);
					for (int i = 0; i < 3; i++) {
						try {
							result = ServerApi.getInstance().sendMessage(playerId, hash, userId, message);
							break;
						} catch (ServerException e) {
							if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
							if (i == 3) {
								result = e.getMessage();
								break;
							}
							try {
								Thread.sleep(delay);
								delay *= 2;
							} catch (InterruptedException ex) {
								Thread.currentThread().interrupt();
								break;
							}
						}
					}
				}
				return result;
			}
			@Override
			protected void onPreExecute() {
				if (!activity.isFinishing()) {
					try {
						pDialog.setMessage(
								activity.getString(R.string.sending_messages));
						pDialog.show();
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
					}
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (!activity.isFinishing()) {
					try {
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
					}
					if (result == null) {
						UiUtils.showNoResponseError(activity);
					} else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionError(activity);
					} else if (result.equals("-1")) {
						UiUtils.showServerError(activity);
					} else if (result.equals("0")) {
						UiUtils.showOperationFailedError(activity);
					} else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDatabaseConnectionError(activity);
					} else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDatabaseSelectError(activity);
					} else {
						callback.onResult(result);
					}
				}
			}

			protected void onProgressUpdate(
					String... progress) {
				super.onProgressUpdate(progress);
			}
		}.execute("SendMessage.php");
	}
}
