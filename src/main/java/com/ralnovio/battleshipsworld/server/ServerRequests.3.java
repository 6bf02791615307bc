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
 * Static entry points for the game server. Each method starts its own AsyncTask, so it must be
 * called on the UI thread. The request runs in the background and the result is handled back on
 * the UI thread, and only while the activity is not finishing.
 */
public final class ServerRequests {

    /** Response callback for async server operations. */
    public interface ResultCallback {
        /**
         * Receives the raw response string. Which value counts as success differs per method: "0"
         * for registration and guest conversion, "1" for the profile updates, and any non-error
         * string for getGame.
         */
        void onResult(String result);
        void onError(ServerException error);
    }

    private static final Random random = new Random();
    /**
     * Serves as both the floor and the width of the first retry delay. nextInt(1000) + 1000 gives
     * 1000 to 1999 ms.
     */
    private static final int RETRY_DELAY_MS = 1000;

    // ================================================================
    //  Account Management
    // ================================================================

    public static void convertGuestAccount(final Activity cntxt,
                                           final String randomId, final String nick,
                                           final String password, String email,
                                           String language, final ResultCallback callback) {
        // Built on the calling thread before the task starts, because a dialog needs the
        // activity's UI thread.
        final ProgressDialog pd = new ProgressDialog(cntxt);
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                if (!cntxt.isFinishing()) {
                    // Showing a dialog can throw if the activity's window is already gone. The
                    // error is only logged, and the request still runs.
                    try {
                        pd.setMessage("Converting Account");
                        pd.show();
                    } catch (Exception e) {
                        if (AppConstants.DEBUG_ENABLED) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected String doInBackground(String... params) {
                if (!cntxt.isFinishing()) {
                    // The server address is read from preferences on every call, so a changed
                    // value applies to the next request without a restart.
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt.getApplicationContext());
                    ServerApi.getInstance().setServerIp(prefs.getString("android_server_ip", ""));
                    // At most three attempts. The first response the server returns, whatever its
                    // code, is returned at once and not retried. Only a ServerException leads to
                    // another attempt.
                    int maxRetries = 3, currentRetry = 0;
                    // A random start spreads out retries from many devices. For example, a start
                    // of 1500 ms waits 1500 ms after the first failure and 3000 ms after the
                    // second.
                    long incrementalTimeBetweenRetries = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                    while (currentRetry < maxRetries) {
                        try {
                            // A null language selects the variant that sends no language.
                            return (language != null)
                                    ? ServerApi.getInstance().convertGuestUser(randomId, nick, password, email, language)
                                    : ServerApi.getInstance().convertGuestUserPassword(randomId, nick, password, email);
                        } catch (final ServerException e) {
                            if (AppConstants.DEBUG_ENABLED) {
                                e.printStackTrace();
                            }
                            if (currentRetry == maxRetries) {
                                return e.getMessage();
                            }
                            try {
                                Thread.sleep(incrementalTimeBetweenRetries);
                                currentRetry++;
                                incrementalTimeBetweenRetries *= 2;
                            } catch (final InterruptedException ie) {
                                // Restores the interrupt flag so the executor still sees it. The
                                // null result then shows the no-response error.
                                Thread.currentThread().interrupt();
                                return null;
                            }
                        }
                    }
                }
                // Also reached when the activity was already finishing, so no request was sent.
                // onPostExecute treats null as no response.
                return null;
            }

            @Override
            protected void onPostExecute(String o) {
                // When the activity is finishing, nothing below runs: the dialog is not dismissed
                // and the callback is never called.
                if (!cntxt.isFinishing()) {
                    try {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                    } catch (Exception e) {
                        if (AppConstants.DEBUG_ENABLED) {
                            e.printStackTrace();
                        }
                    }
                    // Null is checked first, since the equals calls below would throw on it.
                    if (o == null) {
                        UiUtils.showNoResponseError(cntxt);
                    } else if (o.equals("SERVER_BAD_CONNECTION")) {
                        UiUtils.showServerConnectionError(cntxt);
                    } else if (o.equals("-1")) {
                        UiUtils.showBadRequestError(cntxt);
                    } else if (o.equals("DB_CON_ERROR")) {
                        UiUtils.showDatabaseConnectionError(cntxt);
                    } else if (o.equals("DB_SELECT_DB_ERROR")) {
                        UiUtils.showDatabaseSelectError(cntxt);
                    } else if (o.equals("3")) {
                        // Code "3" means the server refuses this device.
                        UiUtils.showMessageDialog(cntxt, "Device Blocked", "This device has been misusing Acme Play and may no longer connect.");
                    } else if (o.equals("1")) {
                        UiUtils.showError(cntxt, cntxt.getString(R.string.registration_failed),
                                cntxt.getString(R.string.this_email_address_already_reg));
                    } else if (o.equals("2")) {
                        UiUtils.showError(cntxt, cntxt.getString(R.string.registration_failed),
                                cntxt.getString(R.string.nickname_occupied_info));
                    } else if (o.equals("0")) {
                        // Only "0" reaches the callback. Any other unlisted response shows nothing
                        // and calls nothing, so the caller never hears back. callback must be
                        // non-null or this line throws.
                        callback.onResult(o);
                    }
                }
            }
        }.execute("ConvertGuestUser.php");
    }

    /**
     * Fire-and-forget update with no dialog. The response, including any error code, is discarded.
     */
    public static void updateUser(final Activity cntxt,
                                  final String randomId, final String nick,
                                  final String password, String deviceRegistrationKey,
                                  String country, String language) {
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                if (cntxt.isFinishing()) return;
            }

            @Override
            protected String doInBackground(String... params) {
                if (!cntxt.isFinishing()) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt.getApplicationContext());
                    ServerApi.getInstance().setServerIp(prefs.getString("android_server_ip", ""));
                    int maxRetries = 3, currentRetry = 0;
                    long incrementalTimeBetweenRetries = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                    while (currentRetry < maxRetries) {
                        try {
                            return ServerApi.getInstance().updateUserDeviceInfo(randomId, nick, password, deviceRegistrationKey, country, language);
                        } catch (final ServerException e) {
                            if (AppConstants.DEBUG_ENABLED) {
                                e.printStackTrace();
                            }
                            if (currentRetry == maxRetries) {
                                return e.getMessage();
                            }
                            try {
                                Thread.sleep(incrementalTimeBetweenRetries);
                                currentRetry++;
                                incrementalTimeBetweenRetries *= 2;
                            } catch (final InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                return null;
                            }
                        }
                    }
                }
                return null;
            }

            // Intentionally empty. The caller gets no result or error.
            @Override
            protected void onPostExecute(String o) {
            }
        }.execute("UpdateUser.php");
    }

    /**
     * Same request flow as updateUser, but with a dialog and a callback. Here "1" is success and
     * "0" is a failure.
     */
    public static void updateUserWithCallback(final Activity cntxt,
                                              final String randomId, final String nick,
                                              final String password, String deviceRegistrationKey,
                                              String country, String language, final ResultCallback callback) {
        final ProgressDialog pd = new ProgressDialog(cntxt);
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                if (cntxt.isFinishing()) return;
                try {
                    pd.setMessage(cntxt.getString(R.string.connecting_to_bw));
                    pd.show();
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected String doInBackground(String... params) {
                if (!cntxt.isFinishing()) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt.getApplicationContext());
                    ServerApi.getInstance().setServerIp(prefs.getString("android_server_ip", ""));
                    int maxRetries = 3, currentRetry = 0;
                    long incrementalTimeBetweenRetries = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                    while (currentRetry < maxRetries) {
                        try {
                            return ServerApi.getInstance().updateUserProfile(randomId, nick, password, deviceRegistrationKey, country, language);
                        } catch (final ServerException e) {
                            if (AppConstants.DEBUG_ENABLED) {
                                e.printStackTrace();
                            }
                            if (currentRetry == maxRetries) {
                                return e.getMessage();
                            }
                            try {
                                Thread.sleep(incrementalTimeBetweenRetries);
                                currentRetry++;
                                incrementalTimeBetweenRetries *= 2;
                            } catch (final InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                return null;
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String o) {
                if (cntxt.isFinishing()) return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) {
                        e.printStackTrace();
                    }
                }
                if (o == null) {
                    UiUtils.showNoResponseError(cntxt);
                } else if (o.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showServerConnectionError(cntxt);
                } else if (o.equals("-1")) {
                    UiUtils.showBadRequestError(cntxt);
                } else if (o.equals("0")) {
                    // "0" is an error for this endpoint, unlike registration, where it means
                    // success.
                    UiUtils.showErrorResuming(cntxt);
                } else if (o.equals("DB_CON_ERROR")) {
                    UiUtils.showDatabaseConnectionError(cntxt);
                } else if (o.equals("DB_SELECT_DB_ERROR")) {
                    UiUtils.showDatabaseSelectError(cntxt);
                } else if (o.equals("1")) {
                    // Only "1" reaches the callback. Other unlisted codes show nothing and call
                    // nothing.
                    callback.onResult(o);
                }
            }
        }.execute("UpdateUser.php");
    }

    /**
     * Sends both password values alongside the device details. This is fire-and-forget like
     * updateUser, so the response is discarded.
     */
    public static void updateUserFields(final Activity cntxt,
                                        final String randomId, final String nick,
                                        final String password, String password2,
                                        String deviceRegistrationKey, String country,
                                        String language) {
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                if (cntxt.isFinishing()) return;
            }

            @Override
            protected String doInBackground(String... params) {
                if (!cntxt.isFinishing()) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt.getApplicationContext());
                    ServerApi.getInstance().setServerIp(prefs.getString("android_server_ip", ""));
                    int maxRetries = 3, currentRetry = 0;
                    long incrementalTimeBetweenRetries = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                    while (currentRetry < maxRetries) {
                        try {
                            return ServerApi.getInstance().updateUserWithDeviceToken(randomId, nick, password, password2, deviceRegistrationKey, country, language);
                        } catch (final ServerException e) {
                            if (AppConstants.DEBUG_ENABLED) {
                                e.printStackTrace();
                            }
                            if (currentRetry == maxRetries) {
                                return e.getMessage();
                            }
                            try {
                                Thread.sleep(incrementalTimeBetweenRetries);
                                currentRetry++;
                                incrementalTimeBetweenRetries *= 2;
                            } catch (final InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                return null;
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String o) {
            }
        }.execute("UpdateUser.php");
    }

    /**
     * Callback form of updateUserFields. It uses the same response codes as
     * updateUserWithCallback, where "1" is success and "0" is a failure.
     */
    public static void updateUserFieldsWithCallback(final Activity cntxt,
                                                    final String randomId, final String nick,
                                                    final String password, String password2,
                                                    String deviceRegistrationKey, String country,
                                                    String language, final ResultCallback callback) {
        final ProgressDialog pd = new ProgressDialog(cntxt);
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                if (cntxt.isFinishing()) return;
                try {
                    pd.setMessage(cntxt.getString(R.string.connecting_to_bw));
                    pd.show();
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected String doInBackground(String... params) {
                if (!cntxt.isFinishing()) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt.getApplicationContext());
                    ServerApi.getInstance().setServerIp(prefs.getString("android_server_ip", ""));
                    int maxRetries = 3, currentRetry = 0;
                    long incrementalTimeBetweenRetries = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                    while (currentRetry < maxRetries) {
                        try {
                            return ServerApi.getInstance().updateUserPasswordDevice(randomId, nick, password, password2, deviceRegistrationKey, country, language);
                        } catch (final ServerException e) {
                            if (AppConstants.DEBUG_ENABLED) {
                                e.printStackTrace();
                            }
                            if (currentRetry == maxRetries) {
                                return e.getMessage();
                            }
                            try {
                                Thread.sleep(incrementalTimeBetweenRetries);
                                currentRetry++;
                                incrementalTimeBetweenRetries *= 2;
                            } catch (final InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                return null;
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String o) {
                if (cntxt.isFinishing()) return;
                try {
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) {
                        e.printStackTrace();
                    }
                }
                if (o == null) {
                    UiUtils.showNoResponseError(cntxt);
                } else if (o.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showServerConnectionError(cntxt);
                } else if (o.equals("-1")) {
                    UiUtils.showBadRequestError(cntxt);
                } else if (o.equals("0")) {
                    UiUtils.showErrorResuming(cntxt);
                } else if (o.equals("DB_CON_ERROR")) {
                    UiUtils.showDatabaseConnectionError(cntxt);
                } else if (o.equals("DB_SELECT_DB_ERROR")) {
                    UiUtils.showDatabaseSelectError(cntxt);
                } else if (o.equals("1")) {
                    callback.onResult(o);
                }
            }
        }.execute("UpdateUser.php");
    }

    /**
     * Registers a new account. The callback runs only when the server answers "0". "1" (e-mail
     * taken) and "2" (nickname taken) are shown as registration errors.
     */
    public static void registerUser(final Activity cntxt,
                                    final String nick, final String email,
                                    final String password, String language,
                                    final String regId, String country,
                                    final String gameId, final String field1, final ResultCallback callback) {
        final ProgressDialog pd = new ProgressDialog(cntxt);
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                if (!cntxt.isFinishing()) {
                    try {
                        pd.setMessage(cntxt.getString(R.string.connecting_to_bw));
                        pd.show();
                    } catch (Exception e) {
                        if (AppConstants.DEBUG_ENABLED) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected String doInBackground(String... params) {
                if (!cntxt.isFinishing()) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt.getApplicationContext());
                    ServerApi.getInstance().setServerIp(prefs.getString("android_server_ip", ""));
                    int maxRetries = 3, currentRetry = 0;
                    long incrementalTimeBetweenRetries = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                    while (currentRetry < maxRetries) {
                        try {
                            // Returns the server's code string. Any response ends the loop,
                            // including the "1" and "2" rejections.
                            return ServerApi.getInstance().registerUser(nick, email, password, language, regId, country, gameId, field1);
                        } catch (final ServerException e) {
                            if (currentRetry == maxRetries) {
                                if (AppConstants.DEBUG_ENABLED) {
                                    e.printStackTrace();
                                }
                                return e.getMessage();
                            }
                            try {
                                Thread.sleep(incrementalTimeBetweenRetries);
                                currentRetry++;
                                incrementalTimeBetweenRetries *= 2;
                            } catch (final InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                return null;
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String i) {
                if (!cntxt.isFinishing()) {
                    try {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                    } catch (Exception e) {
                        if (AppConstants.DEBUG_ENABLED) {
                            e.printStackTrace();
                        }
                    }
                    if (i == null) {
                        UiUtils.showNoResponseError(cntxt);
                    } else if (i.equals("SERVER_BAD_CONNECTION")) {
                        UiUtils.showServerConnectionError(cntxt);
                    } else if (i.equals("1")) {
                        UiUtils.showError(cntxt, cntxt.getString(R.string.registration_failed),
                                cntxt.getString(R.string.this_email_address_already_reg));
                    } else if (i.equals("2")) {
                        UiUtils.showError(cntxt, cntxt.getString(R.string.registration_failed), cntxt.getString(R.string.nickname_occupied_info));
                    } else if (i.equals("-1")) {
                        UiUtils.showBadRequestError(cntxt);
                    } else if (i.equals("DB_CON_ERROR")) {
                        UiUtils.showDatabaseConnectionError(cntxt);
                    } else if (i.equals("DB_SELECT_DB_ERROR")) {
                        UiUtils.showDatabaseSelectError(cntxt);
                    } else if (i.equals("0")) {
                        // callback must be non-null, or success throws here.
                        callback.onResult(i);
                    }
                }
            }
        }.execute("RegUser.php");
    }

    // ================================================================
    //  Game Operations
    // ================================================================

    public static void getGame(final Activity cntxt,
                               final String liveId, final String id,
                               boolean toShow,
                               final ResultCallback callback) {
        // Loads a game. toShow decides only whether a loading dialog appears. The response is
        // handled the same way in both cases.
        final ProgressDialog pd = new ProgressDialog(cntxt);
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                // With toShow false the dialog is never shown, and the isShowing check below skips
                // dismissing it.
                if (!cntxt.isFinishing() && toShow) {
                    try {
                        pd.setMessage(cntxt.getString(R.string.loading_game));
                        pd.show();
                    } catch (Exception e) {
                        if (AppConstants.DEBUG_ENABLED) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected String doInBackground(String... params) {
                if (!cntxt.isFinishing()) {
                    final SharedPreferences st = PreferenceManager.getDefaultSharedPreferences(cntxt.getApplicationContext());
                    ServerApi.getInstance().setServerIp(st.getString("android_server_ip", ""));
                    int maxRetries = 3, currentRetry = 0;
                    long incrementalTimeBetweenRetries = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                    while (currentRetry < maxRetries) {
                        try {
                            // id is already a String. String.valueOf passes it through, but a null
                            // id becomes the text "null".
                            return ServerApi.getInstance().getGame(liveId, String.valueOf(id));
                        } catch (final ServerException e) {
                            if (AppConstants.DEBUG_ENABLED) {
                                e.printStackTrace();
                            }
                            if (currentRetry == maxRetries) {
                                if (AppConstants.DEBUG_ENABLED) {
                                    e.printStackTrace();
                                }
                                return e.getMessage();
                            }
                            try {
                                Thread.sleep(incrementalTimeBetweenRetries);
                                // Doubling before the increment has the same effect as the reverse
                                // order in the other methods.
                                incrementalTimeBetweenRetries *= 2;
                                currentRetry++;
                            } catch (final InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                return null;
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String i) {
                if (!cntxt.isFinishing()) {
                    try {
                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                        }
                    } catch (Exception e) {
                        if (AppConstants.DEBUG_ENABLED) {
                            e.printStackTrace();
                        }
                    }
                    if (i == null) {
                        UiUtils.showNoResponseError(cntxt);
                    } else if (i.equals("SERVER_BAD_CONNECTION")) {
                        UiUtils.showServerConnectionError(cntxt);
                    } else if (i.equals("-1")) {
                        UiUtils.showBadRequestError(cntxt);
                    } else if (i.equals("0")) {
                        UiUtils.showErrorResuming(cntxt);
                    } else if (i.equals("DB_CON_ERROR")) {
                        UiUtils.showDatabaseConnectionError(cntxt);
                    } else if (i.equals("DB_SELECT_DB_ERROR")) {
                        UiUtils.showDatabaseSelectError(cntxt);
                    } else {
                        // Every string not matched above is treated as game data. A new server
                        // error code must be added above this branch, or it reaches the callback
                        // as a game. A game payload equal to "0" or "-1" would be shown as an
                        // error.
                        callback.onResult(i);
                    }
                }
            }
        }.execute("GetGame.php");
    }

    /**
     * Uploads the account picture in the background with no dialog and no callback. Only error
     * codes are surfaced to the user.
     */
    public static void setAccountPicture(final Activity cntxt,
                                         final String liveId, final String clientToken,
                                         final byte[] src) {
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                if (cntxt.isFinishing()) return;
            }

            @Override
            protected String doInBackground(String... params) {
                if (!cntxt.isFinishing()) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt.getApplicationContext());
                    ServerApi.getInstance().setServerIp(prefs.getString("android_server_ip", ""));
                    int maxRetries = 3, currentRetry = 0;
                    long incrementalTimeBetweenRetries = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                    while (currentRetry < maxRetries) {
                        try {
                            return ServerApi.getInstance().setAccountPicture(liveId, clientToken, src);
                        } catch (final ServerException e) {
                            if (AppConstants.DEBUG_ENABLED) {
                                e.printStackTrace();
                            }
                            if (currentRetry == maxRetries) {
                                return e.getMessage();
                            }
                            try {
                                Thread.sleep(incrementalTimeBetweenRetries);
                                incrementalTimeBetweenRetries *= 2;
                                currentRetry++;
                            } catch (final InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                return null;
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String i) {
                if (!cntxt.isFinishing()) {
                    if (i == null) {
                        // Unlike the other methods, a null result shows no message here. An
                        // interrupted task or a run of failed attempts therefore goes unreported.
                        return;
                    } else if (i.equals("SERVER_BAD_CONNECTION")) {
                        UiUtils.showServerConnectionError(cntxt);
                    } else if (i.equals("-1")) {
                        UiUtils.showBadRequestError(cntxt);
                    } else if (i.equals("0")) {
                        UiUtils.showErrorResuming(cntxt);
                    } else if (i.equals("DB_CON_ERROR")) {
                        UiUtils.showDatabaseConnectionError(cntxt);
                    } else if (i.equals("DB_SELECT_DB_ERROR")) {
                        UiUtils.showDatabaseSelectError(cntxt);
                    }
                }
            }
        }.execute("SetAccountPicture.php");
    }

}
