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
 * Each method sends one server request on an AsyncTask and shows a progress dialog meanwhile. The
 * call is tried up to three times, with a longer wait after each failure. The outcome is handled
 * on the main thread: known error strings become error dialogs, and any other string goes to the
 * callback unchanged.
 */
public final class ServerRequests {
    /**
     * Both the base of the first retry wait and the width of its random extra, so the first wait
     * lies between 1000 and 1999 ms.
     */
    private static final int RETRY_DELAY_MS = 1000;
    private static final Random random = new Random();

    /**
     * onResult gets the raw server string on the main thread, but only after it matched none of
     * the error codes checked by the caller.
     */
    public interface ResultCallback {
        void onResult(String resultValue);

        void onError(ServerException e);
    }

    /**
     * The user ids and flag are passed straight to ServerApi.getChatEnabled. The dialog shows the
     * generic loading text.
     */
    public static void fetchChatEnabled(final Activity activity, final String userId, final String otherUserId, final boolean flag, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            protected String loadInBackground(String... uri) {
                String result = null;
                // Skips the network call when the activity is closing. handleResult runs the same
                // check later and ignores the result.
                if (activity.isFinishing())
                    return null;
                // ServerApi is one shared instance, so the address is read again from preferences
                // before every request. A changed setting therefore applies from the next request
                // on.
                ServerApi.getInstance().setServerAddress(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
                // The random part spreads out retries from clients that failed at the same moment.
                // The wait doubles after every failed attempt, so a first wait of 1500 ms becomes
                // 3000 ms.
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                for (int i = 0; i < 3; i++) {
                    try {
                        result = ServerApi.getInstance().getChatEnabled(userId, otherUserId, flag);
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                        if (i == 3) {
                            result = e.getMessage();
                            break;
                        }
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e1) {
                            // Sets the interrupt flag again, because sleep cleared it, then stops
                            // retrying. The result is whatever it held, normally null.
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2L;
                    }
                }
                return result;
            }

            protected void handleResult(String result) {
                // Returns before the dialog, error messages or callback are touched, so nothing is
                // shown over an activity that is going away.
                if (activity.isFinishing())
                    return;
                try {
                    // Dismissing can throw once the activity's window is gone, so the failure is
                    // only logged and result handling continues.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                }
                // Null means no value came back: either the activity was finishing before the
                // first attempt, or the wait between attempts was interrupted.
                if (result == null) {
                    UiUtils.showNoResponseError(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnection(activity);
                } else if (result.equals("-1")) {
                    UiUtils.showServerError(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    UiUtils.showDatabaseConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    UiUtils.showDatabaseSelectError(activity);
                } else {
                    // Runs on the main thread, and callback must not be null for this request.
                    callback.onResult(result);
                }
            }

            protected void reportProgress(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected String doInBackground(String... strings) {
                return this.loadInBackground(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                // show() can throw if the activity window is already detached. The request still
                // runs, just without a dialog.
                try {
                    dialog.setMessage(activity.getString(R.string.loading));
                    dialog.show();
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                }
            }

            @Override
            protected void onProgressUpdate(String[] values) {
                reportProgress(values);
            }
        }.execute("ChatEnabled.php");
    }


    /**
     * The code and flag go to ServerApi.getCountryRankingsByCode. For this request the server
     * answer "0" is treated as "nothing found".
     */
    public static void fetchFriendRankings(final Activity activity, final String code, final boolean flag, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            protected String loadInBackground(String... uri) {
                String result = null;
                if (activity.isFinishing())
                    return null;
                ServerApi.getInstance().setServerAddress(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                for (int i = 0; i < 3; i++) {
                    try {
                        result = ServerApi.getInstance().getCountryRankingsByCode(code, flag);
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                        if (i == 3) {
                            result = e.getMessage();
                            break;
                        }
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e1) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2L;
                    }
                }
                return result;
            }

            protected void handleResult(String result) {
                if (activity.isFinishing())
                    return;
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                }
                if (result == null) {
                    UiUtils.showNoResponseError(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnection(activity);
                } else if (result.equals("-1")) {
                    UiUtils.showServerError(activity);
                } else if (result.equals("0")) {
                    UiUtils.showNoResultError(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    UiUtils.showDatabaseConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    UiUtils.showDatabaseSelectError(activity);
                } else {
                    callback.onResult(result);
                }
            }

            protected void reportProgress(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected String doInBackground(String... strings) {
                return this.loadInBackground(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // The ranking requests show their own loading text instead of the generic one.
                    dialog.setMessage(activity.getString(R.string.loading_rankings));
                    dialog.show();
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                }
            }

            @Override
            protected void onProgressUpdate(String[] values) {
                reportProgress(values);
            }
        }.execute("GetFriendRankings.php");
    }

    /**
     * There is no activity check before the request, and the callback may be null.
     */
    public static void fetchRecommendedApps(final Activity activity, final boolean flag, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        new AsyncTask<String, Integer, String>() {
            protected String loadInBackground(String... params) {
                String result = null;
                // Unlike most requests here, no finishing check is made, so the call goes out even
                // while the activity is closing.
                ServerApi.getInstance().setServerAddress(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                for (int i = 0; i < 3; i++) {
                    try {
                        result = ServerApi.getInstance().getRecommendedApps(flag);
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                        if (i == 3) {
                            result = e.getMessage();
                            break;
                        }
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e1) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2L;
                    }
                }
                return result;
            }

            protected void handleResult(String result) {
                // The dialog is dismissed before the finishing check, so it is closed even when
                // the activity is going away.
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                }
                // Only the error dialogs and the callback are skipped for a finishing activity;
                // the dialog above is already gone.
                if (activity.isFinishing())
                    return;
                if (result == null) {
                    UiUtils.showNoResponseError(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnection(activity);
                } else if (result.equals("-1")) {
                    UiUtils.showServerError(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    UiUtils.showDatabaseConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    UiUtils.showDatabaseSelectError(activity);
                } else {
                    // A null callback is allowed here; the result is then dropped after the error
                    // checks.
                    if (callback != null)
                        callback.onResult(result);
                }
            }

            protected void handleProgress(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected String doInBackground(String... strings) {
                return this.loadInBackground(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    dialog.setMessage(activity.getString(R.string.loading));
                    dialog.show();
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                }
            }

            @Override
            protected void onProgressUpdate(Integer[] values) {
                handleProgress(values);
            }
        }.execute("AndroidRecommendedApps.php");
    }

    /**
     * The page number and flag go to ServerApi.getFriendRankings. Results and error codes are
     * handled exactly as in fetchFriendRankings.
     */
    public static void fetchFriendRankingsPage(final Activity activity, final String userId, final int page, final boolean flag, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            protected String loadInBackground(String... uri) {
                String result = null;
                if (activity.isFinishing())
                    return null;
                ServerApi.getInstance().setServerAddress(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                for (int i = 0; i < 3; i++) {
                    try {
                        // A failed page request is retried with the same page number, so a retry
                        // never skips or repeats a page.
                        result = ServerApi.getInstance().getFriendRankings(userId, page, flag);
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                        if (i == 3) {
                            result = e.getMessage();
                            break;
                        }
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e1) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2L;
                    }
                }
                return result;
            }

            protected void handleResult(String result) {
                if (activity.isFinishing())
                    return;
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                }
                if (result == null) {
                    UiUtils.showNoResponseError(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnection(activity);
                } else if (result.equals("-1")) {
                    UiUtils.showServerError(activity);
                } else if (result.equals("0")) {
                    UiUtils.showNoResultError(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    UiUtils.showDatabaseConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    UiUtils.showDatabaseSelectError(activity);
                } else {
                    callback.onResult(result);
                }
            }

            protected void reportProgress(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected String doInBackground(String... strings) {
                return this.loadInBackground(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    dialog.setMessage(activity.getString(R.string.loading_rankings));
                    dialog.show();
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                }
            }

            @Override
            protected void onProgressUpdate(String[] values) {
                reportProgress(values);
            }
        }.execute("GetFriendRankings.php");
    }

    /**
     * friendIds is sent as one string in a single request. Like fetchRecommendedApps, this request
     * makes no activity check before sending and accepts a null callback.
     */
    public static void importFriends(final Activity activity, final String friendIds, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        new AsyncTask<String, Integer, String>() {
            protected String loadInBackground(String... params) {
                String result = null;
                // No finishing check, so the import is sent even while the activity is closing.
                ServerApi.getInstance().setServerAddress(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                for (int i = 0; i < 3; i++) {
                    try {
                        result = ServerApi.getInstance().importFriends(friendIds);
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                        if (i == 3) {
                            result = e.getMessage();
                            break;
                        }
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e1) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2L;
                    }
                }
                return result;
            }

            protected void handleResult(String result) {
                // The dialog is closed first, so it is removed even if the activity is finishing
                // and no message follows.
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                }
                if (activity.isFinishing())
                    return;
                if (result == null) {
                    UiUtils.showNoResponseError(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnection(activity);
                } else if (result.equals("-1")) {
                    UiUtils.showServerError(activity);
                } else if (result.equals("0")) {
                    UiUtils.showNoResultError(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    UiUtils.showDatabaseConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    UiUtils.showDatabaseSelectError(activity);
                } else {
                    // The callback is optional here; without one, a successful result is dropped.
                    if (callback != null)
                        callback.onResult(result);
                }
            }

            protected void handleProgress(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected String doInBackground(String... strings) {
                return this.loadInBackground(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    dialog.setMessage(activity.getString(R.string.loading));
                    dialog.show();
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                }
            }

            @Override
            protected void onProgressUpdate(Integer[] values) {
                handleProgress(values);
            }
        }.execute("ImportFriends.php");
    }

    /**
     * userId, countryCode, month and flag go to ServerApi.getCountryMonthWinRatio. month is passed
     * through unchecked.
     */
    public static void fetchFriendRankingsDetailed(final Activity activity, final String userId, final String countryCode, final int month, final boolean flag, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            protected String loadInBackground(String... uri) {
                String result = null;
                if (activity.isFinishing())
                    return null;
                ServerApi.getInstance().setServerAddress(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                for (int i = 0; i < 3; i++) {
                    try {
                        // Every retry repeats the same query with the same arguments.
                        result = ServerApi.getInstance().getCountryMonthWinRatio(userId, countryCode, month, flag);
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                        if (i == 3) {
                            result = e.getMessage();
                            break;
                        }
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e1) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2L;
                    }
                }
                return result;
            }

            protected void handleResult(String result) {
                if (activity.isFinishing())
                    return;
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                }
                if (result == null) {
                    UiUtils.showNoResponseError(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnection(activity);
                } else if (result.equals("-1")) {
                    UiUtils.showServerError(activity);
                } else if (result.equals("0")) {
                    UiUtils.showNoResultError(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    UiUtils.showDatabaseConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    UiUtils.showDatabaseSelectError(activity);
                } else {
                    callback.onResult(result);
                }
            }

            protected void reportProgress(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected String doInBackground(String... strings) {
                return this.loadInBackground(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    dialog.setMessage(activity.getString(R.string.loading_rankings));
                    dialog.show();
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                }
            }

            @Override
            protected void onProgressUpdate(String[] values) {
                reportProgress(values);
            }
        }.execute("GetFriendRankings.php");
    }

    /**
     * Sends account and input to ServerApi.passwordReset. Besides the shared error codes, this
     * request has two extra codes with their own messages.
     */
    public static void requestPasswordReset(final Activity activity, final String account, final String input, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            protected String loadInBackground(String... uri) {
                String result = null;
                if (activity.isFinishing())
                    return null;
                ServerApi.getInstance().setServerAddress(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                for (int i = 0; i < 3; i++) {
                    try {
                        result = ServerApi.getInstance().passwordReset(account, input);
                        break;
                    } catch (ServerException e) {
                        if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                        if (i == 3) {
                            result = e.getMessage();
                            break;
                        }
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e1) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2L;
                    }
                }
                return result;
            }

            protected void handleResult(String result) {
                if (activity.isFinishing())
                    return;
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                }
                if (result == null) {
                    UiUtils.showNoResponseError(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnection(activity);
                } else if (result.equals("-1")) {
                    UiUtils.showServerError(activity);
                } else if (result.equals("0")) {
                    UiUtils.showNoResultError(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    UiUtils.showDatabaseConnectionError(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    UiUtils.showDatabaseSelectError(activity);
                } else if (result.equals("2")) {
                    // The server could not send the reset email.
                    UiUtils.showMessage(activity, activity.getString(R.string.mail_error), activity.getString(R.string.could_not_send_email));
                } else if (result.equals("3")) {
                    // The server could not locate a matching reset request.
                    UiUtils.showMessage(activity, activity.getString(R.string.illegal_request), activity.getString(R.string.could_not_locate_your_password_reset));
                } else {
                    callback.onResult(result);
                }
            }

            protected void reportProgress(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected String doInBackground(String... strings) {
                return this.loadInBackground(strings);
            }

            @Override
            protected void onPostExecute(String s) {
                handleResult(s);
            }

            @Override
            protected void onPreExecute() {
                if (activity.isFinishing())
                    return;
                try {
                    // This request shows a connecting message instead of a loading message.
                    dialog.setMessage(activity.getString(R.string.connecting_to_bw));
                    dialog.show();
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                }
            }

            @Override
            protected void onProgressUpdate(String[] values) {
                reportProgress(values);
            }
        }.execute("PasswordReset.php");
    }
}
