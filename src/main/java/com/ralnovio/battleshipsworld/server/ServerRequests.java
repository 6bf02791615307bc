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
 * Static helpers that each run one server call on an AsyncTask, retry failed attempts with growing
 * delays, and turn the server's status strings into error dialogs. Every method must be called on
 * the main thread, because it builds a ProgressDialog and starts the task there.
 */
public final class ServerRequests {

    /**
     * Results arrive through onPostExecute, so both methods run on the main thread, and only while
     * the activity is not finishing.
     */
    public interface ResultCallback {
        public void onResult(String result);
        /**
         * Only makeFinalDraw calls this, and it always passes null, so implementations must accept
         * a null exception.
         */
        public void onError(final ServerException ex);
    }

    private static final Random random = new Random();

    /**
     * Base wait before a retry and also the width of the random jitter added to it, so the first
     * wait falls between 1000 and 1999 ms.
     */
    private static final int RETRY_DELAY_MS = 1000;
    /**
     * The loop counter starts at 0 and the loop runs while it is below this value, so a request is
     * tried at most 3 times.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Only static methods; no instances.
     */
    private ServerRequests() {
    }

    /**
     * Asks the server for the front-end address. A null result shows the connection error dialog,
     * and "BAD_CONNECTION" shows the bad-connection dialog. Any other string goes to
     * callback.onResult, so callback must not be null.
     */
    public static void checkServerConnection(final Activity activity, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                // Showing a dialog on a finishing activity can throw a window token exception, so
                // the dialog is skipped, and any other show failure is caught so the task still
                // runs.
                if (!activity.isFinishing()) {
                    try {
                        dialog.setMessage(activity.getString(R.string.connecting_to_bw));
                        dialog.show();
                    } catch (Exception ex) {
                        if (AppConstants.DEBUG_ENABLED) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected String doInBackground(String... params) {
                String result = null;
                // If the activity is already finishing, no request is sent and null is returned;
                // onPostExecute does nothing in that case.
                if (!activity.isFinishing()) {
                    int retries = 0;
                    // The random part spreads out clients that fail at the same moment so they do
                    // not retry together. The delay then doubles after each failure, for example
                    // 1500, 3000, 6000 ms.
                    long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    while (retries < MAX_RETRIES) {
                        try {
                            result = ServerApi.getInstance().getFrontEndServerIp();
                            // The first successful call ends the loop. Only a ServerException
                            // leads to a retry; any other exception ends the task.
                            break;
                        } catch (ServerException ex) {
                            if (AppConstants.DEBUG_ENABLED) {
                                ex.printStackTrace();
                            }

                            if (retries == MAX_RETRIES) {
                                if (AppConstants.DEBUG_ENABLED) {
                                    ex.printStackTrace();
                                }
                                return result;
                            }
                            try {
                                Thread.sleep(delay);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                            delay *= 2;
                            retries++;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Both the dismiss and the result dialogs are skipped once the activity is
                // finishing, so the callback is not called in that case.
                if (!activity.isFinishing()) {
                    try {
                        // The dialog may never have been shown, or its window may already be gone.
                        // The try block keeps a dismiss failure from blocking the result handling
                        // below.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception ex) {
                        if (AppConstants.DEBUG_ENABLED) {
                            ex.printStackTrace();
                        }
                    }

                    // Order matters: null and the status string are checked before the value is
                    // treated as an address.
                    if (result == null) {
                        UiUtils.showConnectionErrorDialog(activity);
                    } else if (result.equals("BAD_CONNECTION")) {
                        UiUtils.showBadConnectionDialog(activity);
                    } else {
                        callback.onResult(result);
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

        };
        task.execute("AndroidFrontEndServerIP.php");
    }

    /**
     * Loads world rankings. Known status strings are turned into error dialogs, and anything else
     * goes to callback.onResult, so callback must not be null.
     */
    public static void loadTopScores(final Activity activity, final String username, final int gameType, final boolean callMobileService, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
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

            @Override
            protected String doInBackground(String... params) {
                String result = null;
                if (!activity.isFinishing()) {
                    SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    // The stored server address is applied before every request, so a change saved
                    // in preferences takes effect on the next call.
                    ServerApi.getInstance().setServerIp(pm.getString("android_server_ip", ""));

                    int retries = 0;
                    long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    while (retries < MAX_RETRIES) {
                        try {
                            result = ServerApi.getInstance().getTopScoresWorld(username, gameType, callMobileService);
                            break;
                        } catch (ServerException ex) {
                            if (AppConstants.DEBUG_ENABLED) {
                                ex.printStackTrace();
                            }

                            if (retries == MAX_RETRIES) {
                                result = ex.getMessage();
                                break;
                            }
                            try {
                                Thread.sleep(delay);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                            delay *= 2;
                            retries++;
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
                    } catch (Exception ex) {
                        if (AppConstants.DEBUG_ENABLED) {
                            ex.printStackTrace();
                        }
                    }

                    // A real ranking payload equal to one of these status strings would be shown
                    // as an error, because these checks run before onResult.
                    if (result == null) {
                        UiUtils.showConnectionErrorDialog(activity);
                    } else if (result.equals("SERVER_BAD_CONNECTION")) {
                        UiUtils.showBadConnectionDialog(activity);
                    } else if (result.equals("-1")) {
                        UiUtils.showServerErrorDialog(activity);
                    } else if (result.equals("0")) {
                        UiUtils.showRequestRejectedDialog(activity);
                    } else if (result.equals("DB_CON_ERROR")) {
                        UiUtils.showDatabaseConnectionErrorDialog(activity);
                    } else if (result.equals("DB_SELECT_DB_ERROR")) {
                        UiUtils.showDatabaseSelectErrorDialog(activity);
                    } else {
                        callback.onResult(result);
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

        };
        task.execute("GetTopScoresWorld.php");

    }

    /**
     * Same flow as loadTopScores, with two differences: callback may be null here, in which case a
     * successful result is dropped, and the request is sent even when the activity is already
     * finishing.
     */
    public static void loadGameConfiguration(final Activity activity, final String username, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

            @Override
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

            @Override
            protected String doInBackground(String... params) {
                String result = null;
                SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                ServerApi.getInstance().setServerIp(pm.getString("android_server_ip", ""));

                int retries = 0;
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                while (retries < MAX_RETRIES) {
                    try {
                        result = ServerApi.getInstance().getGameConfiguration(username);
                        break;
                    } catch (ServerException ex) {
                        if (AppConstants.DEBUG_ENABLED) {
                            ex.printStackTrace();
                        }

                        if (retries == MAX_RETRIES) {
                            result = ex.getMessage();
                            break;
                        }
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2;
                        retries++;
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Unlike the other methods, the dialog is dismissed even when the activity is
                // finishing. Only the result handling is guarded.
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception ex) {
                    if (AppConstants.DEBUG_ENABLED) {
                        ex.printStackTrace();
                    }

                }
                if (!activity.isFinishing()) {
                    if (result == null) {
                        UiUtils.showConnectionErrorDialog(activity);
                    } else if (result.equals("SERVER_BAD_CONNECTION")) {
                        UiUtils.showBadConnectionDialog(activity);
                    } else if (result.equals("-1")) {
                        UiUtils.showServerErrorDialog(activity);
                    } else if (result.equals("0")) {
                        UiUtils.showRequestRejectedDialog(activity);
                    } else if (result.equals("DB_CON_ERROR")) {
                        UiUtils.showDatabaseConnectionErrorDialog(activity);
                    } else if (result.equals("DB_SELECT_DB_ERROR")) {
                        UiUtils.showDatabaseSelectErrorDialog(activity);
                    } else {
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                }

            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

        };
        task.execute("GameConfiguration.php");
    }

    /**
     * Runs with no dialog and no callback. The server reply is not passed on, so callers learn
     * nothing about the outcome.
     */
    public static void upgradeToPremium(final Activity activity, final String username, final String password) {
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(String... params) {
                String result = null;
                SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                ServerApi.getInstance().setServerIp(pm.getString("android_server_ip", ""));

                int retries = 0;
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                while (retries < MAX_RETRIES) {
                    try {
                        result = ServerApi.getInstance().upgradeToPremium(username, password);
                        break;
                    } catch (ServerException ex) {
                        if (AppConstants.DEBUG_ENABLED) {
                            ex.printStackTrace();
                        }

                        if (retries == MAX_RETRIES) {
                            result = ex.getMessage();
                            break;
                        }
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2;
                        retries++;
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

        };
        task.execute("UpgradeToPremium.php");
    }

    /**
     * Sends a purchase update. Here "-1" is checked before "SERVER_BAD_CONNECTION", and
     * "DB_SELECT_DB_ERROR" has no dialog of its own, so it reaches callback.onResult. The callback
     * must not be null.
     */
    public static void updatePurchases(final Activity activity, final String username, final String password, final int type, final int posirionSelected, final int shipsSelected, final int id, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                if (!activity.isFinishing()) {
                    try {
                        dialog.setMessage(activity.getString(R.string.upgrade));
                        dialog.show();
                    } catch (Exception ex) {
                        if (AppConstants.DEBUG_ENABLED) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected String doInBackground(String... params) {
                String result = null;
                SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                ServerApi.getInstance().setServerIp(pm.getString("android_server_ip", ""));

                int retries = 0;
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                while (retries < MAX_RETRIES) {
                    try {
                        result = ServerApi.getInstance().updatePurchases(username, password, type, posirionSelected, shipsSelected, id);
                        break;
                    } catch (ServerException ex) {
                        if (AppConstants.DEBUG_ENABLED) {
                            ex.printStackTrace();
                        }

                        if (retries == MAX_RETRIES) {
                            result = ex.getMessage();
                            break;
                        }
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2;
                        retries++;
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // This dismiss has no try block and no isFinishing guard, so an exception here
                // would skip the result handling.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (!activity.isFinishing()) {
                    if (result == null) {
                        UiUtils.showConnectionErrorDialog(activity);
                    } else if (result.equals("-1")) {
                        UiUtils.showServerErrorDialog(activity);
                    } else if (result.equals("SERVER_BAD_CONNECTION")) {
                        UiUtils.showBadConnectionDialog(activity);
                    } else if (result.equals("0")) {
                        UiUtils.showRequestRejectedDialog(activity);
                    } else if (result.equals("DB_CON_ERROR")) {
                        UiUtils.showDatabaseConnectionErrorDialog(activity);
                    } else {
                        callback.onResult(result);
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

        };
        task.execute("UpdatePurchases.php");
    }

    /**
     * Submits a finished match as a draw. "2" goes to callback.onError(null), any other
     * unrecognised string goes to callback.onResult, and the callback must not be null.
     */
    public static void makeFinalDraw(final Activity activity, final String username, final String password, final int gameType, final int shooted, final String player1Username, final int player1Score, final String player2Username, final int player2Score, final String fleetStatus, final int matchType, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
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

            @Override
            protected String doInBackground(String... params) {
                String result = null;

                // A finishing activity skips the request entirely, so no draw is submitted in that
                // case.
                if (!activity.isFinishing()) {
                    SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    ServerApi.getInstance().setServerIp(pm.getString("android_server_ip", ""));

                    int retries = 0;
                    long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    while (retries < MAX_RETRIES) {
                        try {
                            result = ServerApi.getInstance().makeFinalDraw(username, password, gameType, shooted, player1Username, player1Score, player2Username, player2Score, fleetStatus, matchType);
                            break;
                        } catch (ServerException ex) {
                            if (AppConstants.DEBUG_ENABLED) {
                                ex.printStackTrace();
                            }

                            if (retries == MAX_RETRIES) {
                                if (AppConstants.DEBUG_ENABLED) {
                                    ex.printStackTrace();
                                }
                                result = ex.getMessage();
                                break;
                            }
                            try {
                                Thread.sleep(delay);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                            delay *= 2;
                            retries++;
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
                    } catch (Exception ex) {
                        if (AppConstants.DEBUG_ENABLED) {
                            ex.printStackTrace();
                        }
                    }

                    if (result == null) {
                        UiUtils.showConnectionErrorDialog(activity);
                    } else if (result.equals("SERVER_BAD_CONNECTION")) {
                        UiUtils.showBadConnectionDialog(activity);
                    } else if (result.equals("-1")) {
                        UiUtils.showServerErrorDialog(activity);
                    } else if (result.equals("0")) {
                        UiUtils.showRequestRejectedDialog(activity);
                    } else if (result.equals("DB_CON_ERROR")) {
                        UiUtils.showDatabaseConnectionErrorDialog(activity);
                    } else if (result.equals("DB_SELECT_DB_ERROR")) {
                        UiUtils.showDatabaseSelectErrorDialog(activity);
                    } else if (result.equals("2")) {
                        // The server reports status "2" separately from errors that get a dialog.
                        // The caller receives no exception object and decides what to do.
                        callback.onError(null);
                    } else {
                        callback.onResult(result);
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

        };
        task.execute("MakeFinalDraw.php");
    }

    /**
     * Saves the fleet position. Only "1" counts as success, and then callback.onResult receives
     * null rather than the server string. Any unrecognised reply is shown as a connection error,
     * not passed on.
     */
    public static void saveFleetPosition(final Activity activity, final String username, final String password, final int gameType, final int positionSelected, final String player1Username, final int player1Score, final String player2Username, final int player2Score, final String fleetStatus, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {
                if (!activity.isFinishing()) {
                    try {
                        dialog.setMessage(activity.getString(R.string.submitting_data));
                        dialog.show();
                    } catch (Exception ex) {
                        if (AppConstants.DEBUG_ENABLED) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected String doInBackground(String... params) {
                String result = null;
                // A finishing activity skips the request, so the fleet position is not saved.
                if (!activity.isFinishing()) {
                    SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    ServerApi.getInstance().setServerIp(pm.getString("android_server_ip", ""));

                    int retries = 0;
                    long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    while (retries < MAX_RETRIES) {
                        try {
                            result = ServerApi.getInstance().saveFleetPosition(username, password, gameType, positionSelected, player1Username, player1Score, player2Username, player2Score, fleetStatus);
                            break;
                        } catch (ServerException ex) {
                            if (AppConstants.DEBUG_ENABLED) {
                                ex.printStackTrace();
                            }

                            if (retries == MAX_RETRIES) {
                                if (AppConstants.DEBUG_ENABLED) {
                                    ex.printStackTrace();
                                }
                                result = ex.getMessage();
                                break;
                            }
                            try {
                                Thread.sleep(delay);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                            delay *= 2;
                            retries++;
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
                    } catch (Exception ex) {
                        if (AppConstants.DEBUG_ENABLED) {
                            ex.printStackTrace();
                        }
                    }
                    System.out.println(result);
                    if (result == null) {
                        UiUtils.showConnectionErrorDialog(activity);
                    } else if (result.equals("SERVER_BAD_CONNECTION")) {
                        UiUtils.showBadConnectionDialog(activity);
                    } else if (result.equals("-1")) {
                        UiUtils.showServerErrorDialog(activity);
                    } else if (result.equals("0")) {
                        UiUtils.showRequestRejectedDialog(activity);
                    } else if (result.equals("DB_CON_ERROR")) {
                        UiUtils.showDatabaseConnectionErrorDialog(activity);
                    } else if (result.equals("DB_SELECT_DB_ERROR")) {
                        UiUtils.showDatabaseSelectErrorDialog(activity);
                    } else if (result.equals("1")) {
                        callback.onResult(null);
                    } else {
                        // Unknown replies are treated as failures, unlike the other methods, which
                        // forward them to onResult.
                        UiUtils.showConnectionErrorDialog(activity);
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

        };
        task.execute("SaveFleetPosition.php");
    }

}
