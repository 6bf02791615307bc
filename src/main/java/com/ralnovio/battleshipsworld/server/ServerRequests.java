/*
 * Wraps each request to the game server in an android.os.AsyncTask, so a caller on the main thread
 * gets a non-blocking call whose outcome arrives later as a dialog or a ResultCallback. Most
 * methods follow one path. onPreExecute shows a ProgressDialog. doInBackground copies the
 * "android_server_ip" preference into the ServerApi singleton and calls one ServerApi method up to
 * three times, with a randomized wait that doubles. onPostExecute dismisses the dialog, turns
 * sentinel replies such as "-1", "0", "SERVER_BAD_CONNECTION", "DB_CON_ERROR" and
 * "DB_SELECT_DB_ERROR" into UiUtils dialogs, and passes anything else to the callback. The server
 * IP held by the ServerApi singleton is the state all tasks share, and every method except
 * checkServerConnection rewrites it just before its own call. The script name given to execute is
 * never read by doInBackground, so the ServerApi method alone decides what is requested.
 */
package com.ralnovio.battleshipsworld.server;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.utils.UiUtils;

import java.util.Random;

/**
 * All members are static and the constructor is private, so the class is used only through calls
 * such as ServerRequests.loginWithEmail(...). Each public method creates, configures and executes
 * a fresh task and returns at once, so the caller must not expect a result on return. AsyncTask
 * also requires creation and execute on the main thread, which makes these methods main-thread
 * only. No task object is returned, so a caller cannot cancel a request once it is started.
 */
public final class ServerRequests {

    /**
     * Receives the outcome of a request on the main thread, from onPostExecute. onResult gets the
     * raw reply only after that reply has been compared against the method's own error sentinels;
     * saveFleetPosition passes null to signal success. Most methods call the callback with no null
     * check, so passing null there throws on the main thread. loadGameConfiguration, loadAppInfo,
     * fetchRecommendedApps, importFriends, disableNewGameIndicator, setChatEnabled and
     * loadOpponents test for null first and accept a missing callback.
     */
    public interface ResultCallback {
        /**
         * Called after the method's sentinel tests, so implementations see either a payload or a
         * string that the method does not treat as an error. Parsing the string is left entirely
         * to the implementation, and it runs on the main thread, so it may touch views.
         */
        public void onResult(String result);
        /**
         * Only makeDraw and makeFinalDraw call this, for status "2", and they always pass null, so
         * implementations must accept a null exception.
         */
        public void onError(final ServerException ex);
    }

    /**
     * Shared generator that getGamesAndStatistics and loadUserStatistics use for the random part
     * of the first retry delay; every other method creates a new Random for each task.
     * java.util.Random is thread-safe, so tasks running at the same time may draw from it.
     */
    private static final Random random = new Random();

    /**
     * Base wait in milliseconds, and also the bound of the random addition, so a first wait is
     * RETRY_DELAY_MS plus 0 to RETRY_DELAY_MS-1, that is 1000 to 1999 ms. Several methods
     * (addFriend, resignGame, loadUserAchievements, loadOpponents and others) write 1000 directly,
     * so changing this constant does not change their timing.
     */
    private static final int RETRY_DELAY_MS = 1000;
    /**
     * Only the while loops in checkServerConnection, loadTopScores, loadGameConfiguration,
     * upgradeToPremium, updatePurchases, makeFinalDraw and saveFleetPosition read this bound; the
     * other retry loops write 3 or a local maxRetries = 3 directly.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Prevents instantiation; the class keeps no per-instance state, only the static generator and
     * constants.
     */
    private ServerRequests() {
    }

    /**
     * Asks the server for the front-end address through getFrontEndServerIp and, on success, hands
     * the reply to the callback. It is the one method that does not copy "android_server_ip" into
     * ServerApi first, and the only one that tests for "BAD_CONNECTION" rather than
     * "SERVER_BAD_CONNECTION". It has no branches for "-1", "0" or the database errors, so those
     * strings reach onResult.
     */
    public static void checkServerConnection(final Activity activity, final ResultCallback callback) {
        // Created on the caller's thread and captured by the task; onPreExecute and onPostExecute,
        // which both run on the main thread, are the only places that show or dismiss it.
        final ProgressDialog dialog = new ProgressDialog(activity);
        // Type parameters: String is the script name passed to execute, Integer is the progress
        // type (no code here publishes progress), and String is the reply carried from
        // doInBackground to onPostExecute.
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                // Showing a dialog for an activity that is finishing can fail, so the call is
                // skipped then. Any exception from setMessage or show is swallowed and printed
                // only when AppConstants.DEBUG_ENABLED is set, so a dialog failure never stops the
                // request.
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
                // The network call is skipped when the activity is already finishing. result stays
                // null, and onPostExecute normally drops it because the same test fails there too.
                if (!activity.isFinishing()) {
                    int retries = 0;
                    // First wait, 1000 to 1999 ms. A fresh Random is made for each task, so tasks
                    // started together pick different waits and do not retry in step.
                    long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    // A success breaks out with the reply. If all three attempts throw, each
                    // failure is followed by a wait until the counter reaches MAX_RETRIES, so the
                    // loop ends with result still null. With a first wait of 1400 ms the waits are
                    // 1400, 2800 and 5600 ms, about 9.8 s in all, before the connection error
                    // dialog appears.
                    while (retries < MAX_RETRIES) {
                        try {
                            // Blocks this background thread for the whole request; a
                            // ServerException moves control to the catch block below, and result
                            // keeps its previous value.
                            result = ServerApi.getInstance().getFrontEndServerIp();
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
                            // Doubles after each failure: 1400 becomes 2800, then 5600. A long
                            // starting below 2000 cannot overflow within three doublings.
                            delay *= 2;
                            retries++;
                        }
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // Everything below is skipped when the activity is finishing, including dismissing
                // the dialog and calling the callback, so in that case the caller hears nothing at
                // all.
                if (!activity.isFinishing()) {
                    try {
                        // dismiss is wrapped because it can throw once the dialog's window is
                        // gone; the failure is printed only in debug builds, and the reply is
                        // still handled.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } catch (Exception ex) {
                        if (AppConstants.DEBUG_ENABLED) {
                            ex.printStackTrace();
                        }
                    }

                    // null covers both a skipped call and exhausted retries. "BAD_CONNECTION" is
                    // matched exactly, and every other string, including "-1" or "0", is forwarded
                    // to onResult.
                    if (result == null) {
                        UiUtils.showConnectionErrorDialog(activity);
                    } else if (result.equals("BAD_CONNECTION")) {
                        UiUtils.showBadConnectionDialog(activity);
                    } else {
                        callback.onResult(result);
                    }
                }
            }

            // Only forwards to the base class. No publishProgress call exists in this task, so
            // nothing triggers it.
            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

        };
        // The string becomes params[0] in doInBackground, which does not read it;
        // getFrontEndServerIp alone determines the request.
        task.execute("AndroidFrontEndServerIP.php");
    }

    /**
     * Loads the world top scores for username, with gameType and callMobileService passed
     * unchanged to getTopScoresWorld. The reply goes to the callback only after six error strings
     * have been ruled out.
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
                // When the activity is already finishing, neither the preference read nor the
                // request happens, and null is returned.
                if (!activity.isFinishing()) {
                    // getDefaultSharedPreferences on the application context reads the same file
                    // from any activity. If the key is absent this yields "", which is passed to
                    // setServerIp unchanged.
                    SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    // The singleton is shared by all tasks, so the address is written again just
                    // before each request rather than once at start-up. A preference change
                    // between requests therefore takes effect on the next call.
                    ServerApi.getInstance().setServerIp(pm.getString("android_server_ip", ""));

                    int retries = 0;
                    // 1000 to 1999 ms, doubled after each failed attempt that is retried.
                    long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    while (retries < MAX_RETRIES) {
                        try {
                            result = ServerApi.getInstance().getTopScoresWorld(username, gameType, callMobileService);
                            break;
                        } catch (ServerException ex) {
                            if (AppConstants.DEBUG_ENABLED) {
                                ex.printStackTrace();
                            }

                            // This loop stops on the third failure (retries is 2) and hands on the
                            // exception message, so only two waits occur: a first wait of 1200 ms
                            // gives 1200 and 2400 ms before the message reaches onPostExecute.
                            if (retries == MAX_RETRIES - 1) {
                                // The message goes through the same sentinel tests as a real
                                // reply. If ServerApi puts one of those strings in the exception,
                                // the matching dialog appears; any other message reaches onResult
                                // as if the server had sent it.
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

                    // Tested in this order: null, "SERVER_BAD_CONNECTION", "-1", "0",
                    // "DB_CON_ERROR", "DB_SELECT_DB_ERROR". Each shows its own UiUtils dialog and
                    // stops, so the callback sees only other strings. Example: a reply of "0"
                    // shows the request-rejected dialog and onResult is not called.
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
        // doInBackground does not read this name; getTopScoresWorld decides the request.
        task.execute("GetTopScoresWorld.php");

    }

    /**
     * Fetches the game configuration for username. Unlike loadTopScores, the background step runs
     * even when the activity is finishing, and the callback may be null.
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
                // No isFinishing test here, so the preference read and the request happen even for
                // a finishing activity; only onPostExecute drops the reply then.
                SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                ServerApi.getInstance().setServerIp(pm.getString("android_server_ip", ""));

                int retries = 0;
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Three failed attempts leave result null after waits of d, 2d and 4d (for d =
                // 1500 ms: 1500, 3000 and 6000 ms), so the caller sees the connection error dialog
                // rather than a server message.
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
                // The dialog is dismissed before the isFinishing test, so it is closed even when
                // the reply itself is then dropped.
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception ex) {
                    if (AppConstants.DEBUG_ENABLED) {
                        ex.printStackTrace();
                    }

                }
                // From here on the tests match loadTopScores; a finishing activity skips them all.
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
                        // A null callback is accepted here; the reply is then consumed silently
                        // once the error tests have passed.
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
     * Sends the premium upgrade for username and password with no dialog and no callback. The
     * reply, error strings included, is discarded in onPostExecute, so the caller cannot learn
     * from this method whether it worked.
     */
    public static void upgradeToPremium(final Activity activity, final String username, final String password) {
        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

            // Empty: no dialog is shown for this request.
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected String doInBackground(String... params) {
                String result = null;
                // Read without an isFinishing test, so the request is sent even when the activity
                // is closing.
                SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                ServerApi.getInstance().setServerIp(pm.getString("android_server_ip", ""));

                int retries = 0;
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Same bounded loop as loadGameConfiguration: success breaks with the reply, and
                // three failures leave null after three waits.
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

            // Empty, so neither the reply nor a null from exhausted retries reaches the user.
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
     * Sends a purchase update carrying type, posirionSelected, shipsSelected and id for the given
     * account, showing the upgrade message while it runs, and passes the reply to the callback
     * after the error tests.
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
                // As in loadGameConfiguration, the background step runs without testing whether
                // the activity is finishing.
                SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                ServerApi.getInstance().setServerIp(pm.getString("android_server_ip", ""));

                int retries = 0;
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Success breaks with the reply; three failures leave result null after waits of
                // d, 2d and 4d, e.g. 1800, 3600 and 7200 ms.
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
                // Dismissed before the isFinishing test; this call has no surrounding try/catch.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (!activity.isFinishing()) {
                    // "-1" is tested before "SERVER_BAD_CONNECTION" here, but each test is an
                    // exact match, so the order does not change the outcome. There is no
                    // "DB_SELECT_DB_ERROR" branch, so that string reaches onResult.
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
     * Submits a final draw: username, password, gameType, shooted, both player names and scores,
     * fleetStatus and matchType are passed to makeFinalDraw in that order. The reply "2" goes to
     * onError, anything else that is not an error goes to onResult.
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

                // A finishing activity skips the preference read and the request, and null is
                // returned.
                if (!activity.isFinishing()) {
                    SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    ServerApi.getInstance().setServerIp(pm.getString("android_server_ip", ""));

                    int retries = 0;
                    long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    // Success breaks with the reply. Three failures end the loop with result null
                    // after three waits, so the connection error dialog is shown rather than the
                    // exception message.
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

                    // The six error tests run first; only after them is "2" routed to onError, and
                    // any other reply goes to onResult. Example: "1" reaches onResult, "-1" shows
                    // the server error dialog.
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
     * Saves the chosen fleet position with gameType, positionSelected, both players' names and
     * scores, and fleetStatus. Success is signalled as onResult(null), so the callback receives no
     * data, only the fact of success.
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
                // A finishing activity skips the request entirely, and null is returned.
                if (!activity.isFinishing()) {
                    SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
                    ServerApi.getInstance().setServerIp(pm.getString("android_server_ip", ""));

                    int retries = 0;
                    long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    // Success breaks with the reply; three failures leave result null after three
                    // doubling waits.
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
                    // Prints the raw reply to standard output on every completion while the
                    // activity is alive, regardless of AppConstants.DEBUG_ENABLED.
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
                        // Any reply outside the listed ones, for example "5" or a text payload,
                        // shows the connection error dialog rather than reaching the callback,
                        // which differs from most methods in this class.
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


	/**
	 * Adds friendUserId to the friend list of playerId, using hash for authentication. Besides the
	 * common errors it turns "", "10001" and "2" into messages from string resources before
	 * anything reaches the callback.
	 */
	public static void addFriend(
			final Activity activity,
			final String playerId,
			final String hash,
			final int friendUserId,
			final ResultCallback callback) {
		final ProgressDialog pDialog = new ProgressDialog(activity);

		new AsyncTask<String,String,String>(){
			protected String doInBackground(
					String... paramArr) {
				String result = null;
				// A finishing activity skips the request and null is returned, which onPostExecute
				// then drops.
				if (!activity.isFinishing()) {
					ServerApi.getInstance().setServerIp(
							PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					// Written with the literal 1000 instead of RETRY_DELAY_MS: same 1000 to 1999
					// ms range, but it does not follow changes to that constant.
					long delay = 1000 + new Random().nextInt(1000);
					// Three attempts. On the third failure (i is 2) the exception message becomes
					// the result, so there are two waits, e.g. 1300 and 2600 ms.
					for (int i = 0; i < 3; i++) {
						try {
							result = ServerApi.getInstance().addFriend(playerId, hash, friendUserId);
							break;
						} catch (ServerException e) {
							if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
							if (i == 2) {
								result = e.getMessage();
								break;
							}
							try {
								// The doubling sits after sleep inside the try, so an interrupted
								// wait leaves delay unchanged; the loop ends at that point anyway.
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
								activity.getString(R.string.adding_friend));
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
					// After the common error strings, "" shows R.string.no_such_player with
					// user_is_not_reg, "10001" shows user_already_in_list, and "2" shows
					// user_not_found. None of these call the callback.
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
						// Reached for any other reply, which the caller receives as the success
						// payload.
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
	 * Resigns gameId for playerId, with hash for authentication. shipId, left, top and rotation
	 * are forwarded to resignGame as given, and the reply "2" shows the game-not-found message.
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
				// A finishing activity skips the request; null is returned.
				if (!activity.isFinishing()) {
					ServerApi.getInstance().setServerIp(
							PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000 + new Random().nextInt(1000);
					// Success breaks with the reply. Three failures leave result null after waits
					// of d, 2d and 4d, so the connection error dialog appears rather than the
					// exception message.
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
				// Dismissed before the isFinishing test, so the dialog closes even when the reply
				// is then ignored.
				try {
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
				} catch (Exception e) {
					if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
				}
				if (!activity.isFinishing()) {
					// The common error strings and "2" each show a dialog; "2" uses the
					// game_not_found title and your_game_could_not_be_located text. Anything else
					// goes to onResult.
					if (result == null) {
						UiUtils.showConnectionErrorDialog(
								activity);
					} else if (result.equals("-1")) {
						UiUtils.showServerErrorDialog(
								activity);
					} else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionDialog(
								activity);
					} else if (result.equals("0")) {
						UiUtils.showRequestRejectedDialog(
								activity);
					} else if (result.equals("2")) {
						UiUtils.showMessage(
								activity,
								activity.getString(R.string.game_not_found),
								activity.getString(R.string.your_game_could_not_be_located));
					} else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDatabaseConnectionErrorDialog(
								activity);
					} else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDatabaseSelectErrorDialog(
								activity);
					} else {
						callback.onResult(result);
					}
					// Printed to standard output after the branch, whatever the reply, as long as
					// the activity is not finishing.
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
	 * Loads score rows through getCountryScores, passing playerId, hash, iterationValue and
	 * isFriend. callback is not declared final but is never reassigned, so the anonymous task can
	 * capture it as effectively final.
	 */
	public static void loadCountryScores(final Activity activity,
			final String playerId, final String hash, final int iterationValue,
			final boolean isFriend, ResultCallback callback) {
		final ProgressDialog pDialog = new ProgressDialog(activity);

		new AsyncTask<String,String,String>() {
			protected String doInBackground(
					String... paramArr) {
				String result = null;
				// A finishing activity skips the request; null is returned.
				if (!activity.isFinishing()) {
					ServerApi.getInstance().setServerIp(
							PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000 + new Random().nextInt(1000);
					// Success breaks with the reply; three failures end with result null after
					// three doubling waits.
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
				// The dialog is dismissed and the reply handled only while the activity is alive.
				if (!activity.isFinishing()) {
					try {
						if (pDialog != null && pDialog.isShowing()) {
							pDialog.dismiss();
						}
					} catch (Exception e) {
						if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
					}
					// Same six error tests as loadTopScores; any other reply reaches onResult.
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

			protected void onProgressUpdate(
					String... progress) {
				super.onProgressUpdate(progress);
			}
		}.execute("GetFriendRankings.php");
	}

	/**
	 * Logs in playerId with nickName through loginWithNickname and passes the reply to the
	 * callback. "0" is shown as an invalid login rather than as a rejected request.
	 */
	public static void loginWithNickname(final Activity activity, final String playerId,
			final String nickName, ResultCallback callback) {
		final ProgressDialog pDialog = new ProgressDialog(activity);

		new AsyncTask<String,String,String>() {
			protected String doInBackground(
					String... paramArr) {
				String result = null;
				// A finishing activity skips the login request and null is returned.
				if (!activity.isFinishing()) {
					ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000 + new Random().nextInt(1000);
					// Success breaks with the reply; three failures end with result null after
					// three waits, so the user sees the connection error dialog.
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
				// Dismissed before the isFinishing test, so the dialog closes even if the activity
				// is going away.
				try {
					if (pDialog != null && pDialog.isShowing()) {
						pDialog.dismiss();
					}
				} catch (Exception e) {
					if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
				}
				if (!activity.isFinishing()) {
					if (result == null) {
						UiUtils.showConnectionErrorDialog(activity);
					} else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionDialog(activity);
					} else if (result.equals("-1")) {
						UiUtils.showServerErrorDialog(activity);
					} else if (result.equals("0")) {
						// For this request "0" is a login failure, shown with
						// UiUtils.showInvalidLogin.
						UiUtils.showInvalidLogin(activity);
					} else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDatabaseConnectionErrorDialog(activity);
					} else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDatabaseSelectErrorDialog(activity);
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
	 * Records the achievement text msg for playerId, using hash for authentication. No progress
	 * dialog is shown and no callback is taken; failures still surface as dialogs while the
	 * activity is alive.
	 */
	public static void saveAchievement(final Activity activity,
			final String playerId, final String hash, final String msg) {

		new AsyncTask<String,String,String>() {
			protected String doInBackground(
					String... paramArr) {
				String result = null;
				// A finishing activity skips the request entirely.
				if (!activity.isFinishing()) {
					ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000 + new Random().nextInt(1000);
					// Success breaks with the reply; three failures end with result null after
					// three doubling waits.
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
				// The body is empty, so this test has no effect and no dialog is prepared.
				if (activity.isFinishing()) {

				}
			}

			@Override
			protected void onPostExecute(String result) {
				// Error strings and null still produce dialogs here, even though no progress
				// dialog was shown.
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
	 * Accepts invitationId for playerId, using hash for authentication, and shows the
	 * accepting-invitation message while it runs; replies other than the common errors go to
	 * onResult.
	 */
	public static void acceptInvitation(final Activity activity,
			final String playerId, final String hash, final String invitationId,
			ResultCallback callback) {
		final ProgressDialog pDialog = new ProgressDialog(activity);

		new AsyncTask<String,String,String>() {
			protected String doInBackground(
					String... paramArr) {
				String result = null;
				// A finishing activity skips the request; null is returned.
				if (!activity.isFinishing()) {
					ServerApi.getInstance().setServerIp(
							PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000 + new Random().nextInt(1000);
					// Success breaks with the reply; three failures leave result null after three
					// waits.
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
					// Same six error tests as loadTopScores; anything else reaches the callback.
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

			protected void onProgressUpdate(
					String... progress) {
				super.onProgressUpdate(progress);
			}
		}.execute("AcceptInvitation.php");
	}

	/**
	 * Sends message from playerId to userId, using hash for authentication, and shows the
	 * sending-messages text while it runs.
	 */
	public static void sendMessage(final Activity activity,
			final String playerId, final String hash, final String userId,
			final String message, ResultCallback callback) {
		final ProgressDialog pDialog = new ProgressDialog(activity);

		new AsyncTask<String,String,String>() {
			protected String doInBackground(
					String... paramArr) {
				String result = null;
				// A finishing activity skips the send; null is returned.
				if (!activity.isFinishing()) {
					ServerApi.getInstance().setServerIp(
							PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000 + new Random().nextInt(1000);
					// Success breaks with the reply; three failures leave result null after three
					// waits, e.g. 1600, 3200 and 6400 ms.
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
					// Same six error tests as loadTopScores; anything else reaches the callback.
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

			protected void onProgressUpdate(
					String... progress) {
				super.onProgressUpdate(progress);
			}
		}.execute("SendMessage.php");
	}

    // ================================================================
    //  Account Management
    // ================================================================

    public static void convertGuestAccount(final Activity cntxt,
                                           final String randomId, final String nick,
                                           final String password, String email,
                                           String language, final ResultCallback callback) {
        // Converts the guest account identified by randomId into a registered one with nick,
        // password and email. The progress text set below is a literal rather than a string
        // resource.
        final ProgressDialog pd = new ProgressDialog(cntxt);
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                if (!cntxt.isFinishing()) {
                    try {
                        // Literal English text, so it is not translated with the app's string
                        // resources.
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
                // A finishing activity skips the request and falls through to the final return
                // null.
                if (!cntxt.isFinishing()) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt.getApplicationContext());
                    ServerApi.getInstance().setServerIp(prefs.getString("android_server_ip", ""));
                    int maxRetries = 3, currentRetry = 0;
                    // Same 1000 to 1999 ms range as elsewhere, written with the two addends in the
                    // other order.
                    long incrementalTimeBetweenRetries = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                    while (currentRetry < maxRetries) {
                        try {
                            // language selects the endpoint: non-null calls convertGuestUser with
                            // language, null calls convertGuestUserPassword without it. Either
                            // reply is returned straight out of doInBackground.
                            return (language != null)
                                    ? ServerApi.getInstance().convertGuestUser(randomId, nick, password, email, language)
                                    : ServerApi.getInstance().convertGuestUserPassword(randomId, nick, password, email);
                        } catch (final ServerException e) {
                            if (AppConstants.DEBUG_ENABLED) {
                                e.printStackTrace();
                            }
                            // The third failure (currentRetry is 2) returns the exception message,
                            // so two waits occur, e.g. 1100 and 2200 ms.
                            if (currentRetry == maxRetries - 1) {
                                return e.getMessage();
                            }
                            try {
                                Thread.sleep(incrementalTimeBetweenRetries);
                                // The counter advances only after a completed sleep; an
                                // interrupted wait returns null at once.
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
                    // "0" is the success reply here and the only one passed to the callback. "1"
                    // and "2" show registration-failed messages, "3" shows the blocked dialog, and
                    // any other reply is dropped without a dialog.
                    if (o == null) {
                        UiUtils.showConnectionErrorDialog(cntxt);
                    } else if (o.equals("SERVER_BAD_CONNECTION")) {
                        UiUtils.showBadConnectionDialog(cntxt);
                    } else if (o.equals("-1")) {
                        UiUtils.showServerErrorDialog(cntxt);
                    } else if (o.equals("DB_CON_ERROR")) {
                        UiUtils.showDatabaseConnectionErrorDialog(cntxt);
                    } else if (o.equals("DB_SELECT_DB_ERROR")) {
                        UiUtils.showDatabaseSelectErrorDialog(cntxt);
                    } else if (o.equals("3")) {
                        // Shows the blocked dialog with a fixed English title and text instead of
                        // string resources.
                        UiUtils.showBlockedDialog(cntxt, "Device Blocked", "This device has been misusing Acme Play and may no longer connect.");
                    } else if (o.equals("1")) {
                        UiUtils.showMessage(cntxt, cntxt.getString(R.string.registration_failed),
                                cntxt.getString(R.string.this_email_address_already_reg));
                    } else if (o.equals("2")) {
                        UiUtils.showMessage(cntxt, cntxt.getString(R.string.registration_failed),
                                cntxt.getString(R.string.nickname_occupied_info));
                    } else if (o.equals("0")) {
                        callback.onResult(o);
                    }
                }
            }
        }.execute("ConvertGuestUser.php");
    }

    /**
     * Sends device information (deviceRegistrationKey, country, language) for the account through
     * updateUserDeviceInfo, with no dialog and no callback; the reply is discarded.
     */
    public static void updateUser(final Activity cntxt,
                                  final String randomId, final String nick,
                                  final String password, String deviceRegistrationKey,
                                  String country, String language) {
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                // Nothing follows the early return, so this method has no effect.
                if (cntxt.isFinishing()) return;
            }

            @Override
            protected String doInBackground(String... params) {
                if (!cntxt.isFinishing()) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt.getApplicationContext());
                    ServerApi.getInstance().setServerIp(prefs.getString("android_server_ip", ""));
                    int maxRetries = 3, currentRetry = 0;
                    long incrementalTimeBetweenRetries = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                    // Each success returns the reply at once. Three failures cause three waits,
                    // each followed by an increment, then the loop ends and the final return null
                    // runs.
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

            // Empty: the reply is dropped, so errors produce no dialog for this request.
            @Override
            protected void onPostExecute(String o) {
            }
        }.execute("UpdateUser.php");
    }

    /**
     * Sends profile fields through updateUserProfile while showing the connecting message, and,
     * unlike updateUser, reports success to the callback.
     */
    public static void updateUserWithCallback(final Activity cntxt,
                                              final String randomId, final String nick,
                                              final String password, String deviceRegistrationKey,
                                              String country, String language, final ResultCallback callback) {
        final ProgressDialog pd = new ProgressDialog(cntxt);
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                // Returns before showing, so no dialog is created for a finishing activity.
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
                    // Success returns the reply at once; three failures end in the final return
                    // null after three doubling waits.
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
                // When the activity is finishing it returns before the dismiss below, so this code
                // does not dismiss the dialog in that case.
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
                // Success here is exactly "1", the only reply passed to onResult. "0" shows
                // request rejected, and any other unlisted string is dropped without a dialog.
                if (o == null) {
                    UiUtils.showConnectionErrorDialog(cntxt);
                } else if (o.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnectionDialog(cntxt);
                } else if (o.equals("-1")) {
                    UiUtils.showServerErrorDialog(cntxt);
                } else if (o.equals("0")) {
                    UiUtils.showRequestRejectedDialog(cntxt);
                } else if (o.equals("DB_CON_ERROR")) {
                    UiUtils.showDatabaseConnectionErrorDialog(cntxt);
                } else if (o.equals("DB_SELECT_DB_ERROR")) {
                    UiUtils.showDatabaseSelectErrorDialog(cntxt);
                } else if (o.equals("1")) {
                    callback.onResult(o);
                }
            }
        }.execute("UpdateUser.php");
    }

    /**
     * Like updateUser, with a second password argument, sent through updateUserWithDeviceToken; no
     * dialog is shown and no reply is handled.
     */
    public static void updateUserFields(final Activity cntxt,
                                        final String randomId, final String nick,
                                        final String password, String password2,
                                        String deviceRegistrationKey, String country,
                                        String language) {
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                // Nothing follows the early return, so this method has no effect.
                if (cntxt.isFinishing()) return;
            }

            @Override
            protected String doInBackground(String... params) {
                if (!cntxt.isFinishing()) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt.getApplicationContext());
                    ServerApi.getInstance().setServerIp(prefs.getString("android_server_ip", ""));
                    int maxRetries = 3, currentRetry = 0;
                    long incrementalTimeBetweenRetries = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                    // Success returns the reply; three failures end in the final return null after
                    // three waits.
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

            // Empty: the reply and any error are discarded.
            @Override
            protected void onPostExecute(String o) {
            }
        }.execute("UpdateUser.php");
    }

    /**
     * Sends the same fields as updateUserFields through updateUserPasswordDevice, but shows the
     * connecting message and reports the reply "1" to the callback.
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
                // A finishing activity gets no dialog.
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
                    // Success returns the reply; three failures end in the final return null after
                    // three doubling waits.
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
                // When finishing it returns before the dismiss below.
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
                // Only "1" reaches onResult; "0" shows request rejected, and other unlisted
                // replies are dropped silently.
                if (o == null) {
                    UiUtils.showConnectionErrorDialog(cntxt);
                } else if (o.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnectionDialog(cntxt);
                } else if (o.equals("-1")) {
                    UiUtils.showServerErrorDialog(cntxt);
                } else if (o.equals("0")) {
                    UiUtils.showRequestRejectedDialog(cntxt);
                } else if (o.equals("DB_CON_ERROR")) {
                    UiUtils.showDatabaseConnectionErrorDialog(cntxt);
                } else if (o.equals("DB_SELECT_DB_ERROR")) {
                    UiUtils.showDatabaseSelectErrorDialog(cntxt);
                } else if (o.equals("1")) {
                    callback.onResult(o);
                }
            }
        }.execute("UpdateUser.php");
    }

    /**
     * Registers a new account: nick, email, password, language, regId, country, gameId and field1
     * are passed to registerUser in that order, and only the success reply "0" reaches the
     * callback.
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
                // A finishing activity skips registration and falls through to return null.
                if (!cntxt.isFinishing()) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt.getApplicationContext());
                    ServerApi.getInstance().setServerIp(prefs.getString("android_server_ip", ""));
                    int maxRetries = 3, currentRetry = 0;
                    long incrementalTimeBetweenRetries = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                    // Success returns the reply. Three failures lead to three waits and then the
                    // final return null, so the exception text is not seen by onPostExecute.
                    while (currentRetry < maxRetries) {
                        try {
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
                    // "1" and "2" show registration-failed messages (email already registered,
                    // nickname occupied), "0" goes to the callback, and any reply not listed is
                    // dropped without a dialog.
                    if (i == null) {
                        UiUtils.showConnectionErrorDialog(cntxt);
                    } else if (i.equals("SERVER_BAD_CONNECTION")) {
                        UiUtils.showBadConnectionDialog(cntxt);
                    } else if (i.equals("1")) {
                        UiUtils.showMessage(cntxt, cntxt.getString(R.string.registration_failed),
                                cntxt.getString(R.string.this_email_address_already_reg));
                    } else if (i.equals("2")) {
                        UiUtils.showMessage(cntxt, cntxt.getString(R.string.registration_failed), cntxt.getString(R.string.nickname_occupied_info));
                    } else if (i.equals("-1")) {
                        UiUtils.showServerErrorDialog(cntxt);
                    } else if (i.equals("DB_CON_ERROR")) {
                        UiUtils.showDatabaseConnectionErrorDialog(cntxt);
                    } else if (i.equals("DB_SELECT_DB_ERROR")) {
                        UiUtils.showDatabaseSelectErrorDialog(cntxt);
                    } else if (i.equals("0")) {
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
        // Loads one game identified by liveId and id. toShow false runs the request with no
        // loading dialog; the reply handling is the same either way.
        final ProgressDialog pd = new ProgressDialog(cntxt);
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                // With toShow false the dialog is never shown, so the dismiss in onPostExecute
                // finds isShowing false and does nothing.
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
                // A finishing activity skips the request; null is returned.
                if (!cntxt.isFinishing()) {
                    final SharedPreferences st = PreferenceManager.getDefaultSharedPreferences(cntxt.getApplicationContext());
                    ServerApi.getInstance().setServerIp(st.getString("android_server_ip", ""));
                    int maxRetries = 3, currentRetry = 0;
                    long incrementalTimeBetweenRetries = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                    // Success returns the reply at once; three failures end in return null after
                    // waits of d, 2d and 4d.
                    while (currentRetry < maxRetries) {
                        try {
                            // id is already a String, so String.valueOf returns it unchanged; for
                            // a null id it passes the four-letter string "null".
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
                    // Same six error tests as loadTopScores; any other reply reaches onResult.
                    if (i == null) {
                        UiUtils.showConnectionErrorDialog(cntxt);
                    } else if (i.equals("SERVER_BAD_CONNECTION")) {
                        UiUtils.showBadConnectionDialog(cntxt);
                    } else if (i.equals("-1")) {
                        UiUtils.showServerErrorDialog(cntxt);
                    } else if (i.equals("0")) {
                        UiUtils.showRequestRejectedDialog(cntxt);
                    } else if (i.equals("DB_CON_ERROR")) {
                        UiUtils.showDatabaseConnectionErrorDialog(cntxt);
                    } else if (i.equals("DB_SELECT_DB_ERROR")) {
                        UiUtils.showDatabaseSelectErrorDialog(cntxt);
                    } else {
                        callback.onResult(i);
                    }
                }
            }
        }.execute("GetGame.php");
    }

    /**
     * Uploads the picture bytes src for liveId with clientToken. No dialog and no callback are
     * used: a null result is ignored, and success produces no visible effect.
     */
    public static void setAccountPicture(final Activity cntxt,
                                         final String liveId, final String clientToken,
                                         final byte[] src) {
        new AsyncTask<String, Integer, String>() {

            @Override
            protected void onPreExecute() {
                // Nothing follows the early return, so this method has no effect.
                if (cntxt.isFinishing()) return;
            }

            @Override
            protected String doInBackground(String... params) {
                if (!cntxt.isFinishing()) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntxt.getApplicationContext());
                    ServerApi.getInstance().setServerIp(prefs.getString("android_server_ip", ""));
                    int maxRetries = 3, currentRetry = 0;
                    long incrementalTimeBetweenRetries = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
                    // Success returns the reply; three failures end in return null after three
                    // waits.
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
                    // Unlike most methods, a null result (skipped request, exhausted retries or
                    // interrupted wait) returns without any dialog.
                    if (i == null) {
                        return;
                    } else if (i.equals("SERVER_BAD_CONNECTION")) {
                        UiUtils.showBadConnectionDialog(cntxt);
                    } else if (i.equals("-1")) {
                        UiUtils.showServerErrorDialog(cntxt);
                    } else if (i.equals("0")) {
                        UiUtils.showRequestRejectedDialog(cntxt);
                    } else if (i.equals("DB_CON_ERROR")) {
                        UiUtils.showDatabaseConnectionErrorDialog(cntxt);
                    } else if (i.equals("DB_SELECT_DB_ERROR")) {
                        UiUtils.showDatabaseSelectErrorDialog(cntxt);
                    }
                }
            }
        }.execute("SetAccountPicture.php");
    }

	/**
	 * Shows a loading dialog, then fetches the achievements of userId. If the activity is finishing
	 * when the task completes, neither callback method is called.
	 */
	public static void loadUserAchievements(Activity activity, String userId, boolean flag, ServerRequests.ResultCallback callback) {
		// Created before the task so the same instance can be shown in onPreExecute and dismissed
		// in onPostExecute.
		ProgressDialog dialog = new ProgressDialog(activity);
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
			protected String doInBackground(String... params) {
				// A finishing activity gets null without any network call.
				if (activity.isFinishing()) {
					return null;
				} else {
					ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					// 1000L plus 0 to 999: the usual 1000 to 1999 ms, computed as a long from the
					// start.
					long delay = 1000L + (long)(new Random()).nextInt(1000);

					int attempt;
					// A success returns straight out of the loop. Three failures give three waits,
					// e.g. 1200, 2400 and 4800 ms, and then the return null below.
					for(attempt = 0; attempt < 3; ++attempt) {
						try {
							// userId and flag go to getUserAchievements unchanged.
							return ServerApi.getInstance().getUserAchievements(userId, flag);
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

					// Reached after three failures or an interrupted wait; onPostExecute turns
					// this null into the connection error dialog.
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

					// Same six error tests as loadTopScores; anything else is the payload for
					// onResult.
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

			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
		};
		// The name differs from the ServerApi method called, but doInBackground does not read it.
		task.execute("GetUserStatistics.php");
	}

	/**
	 * Loads the games and statistics of userId, with flag forwarded; showProgress false runs the
	 * request without a loading dialog.
	 */
	public static void getGamesAndStatistics(Activity activity, String userId, boolean showProgress, boolean flag, ServerRequests.ResultCallback callback) {
		ProgressDialog dialog = new ProgressDialog(activity);
		AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
			protected String doInBackground(String... params) {
				// A finishing activity gets null without a network call.
				if (activity.isFinishing()) {
					return null;
				} else {
					ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					// Uses the shared static generator instead of a new Random; the range is still
					// 1000 to 1999 ms.
					long delay = 1000L + (long)ServerRequests.random.nextInt(1000);

					int attempt;
					// Success returns the reply; three failures end in return null after three
					// doubling waits.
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
				// showProgress false skips the dialog; the later dismiss then finds nothing
				// showing.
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

					// Same six error tests as loadTopScores; anything else reaches onResult.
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
		};
		task.execute("GetGamesAndStatistics.php");
	}

	/**
	 * Requests the country list through getUserCountries with only flag; no user id is sent.
	 */
	public static void getUserCountries(Activity activity, boolean flag, ServerRequests.ResultCallback callback) {
		ProgressDialog dialog = new ProgressDialog(activity);
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
			protected String doInBackground(String... params) {
				// A finishing activity gets null without a network call.
				if (activity.isFinishing()) {
					return null;
				} else {
					ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000L + (long)(new Random()).nextInt(1000);

					int attempt;
					// Success returns the reply; three failures end in the return null below after
					// three waits.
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

					// Same six error tests as loadTopScores; anything else reaches onResult.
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

			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
		};
		task.execute("GetUserCountries.php");
	}

	/**
	 * Loads one page of world rankings for userId; page and flag are forwarded to
	 * getWorldRankings.
	 */
	public static void getWorldRankings(Activity activity, String userId, int page, boolean flag, ServerRequests.ResultCallback callback) {
		ProgressDialog dialog = new ProgressDialog(activity);
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
			protected String doInBackground(String... params) {
				// A finishing activity gets null without a network call.
				if (activity.isFinishing()) {
					return null;
				} else {
					ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000L + (long)(new Random()).nextInt(1000);

					int attempt;
					// Success returns the reply; three failures end in return null after waits of
					// d, 2d and 4d.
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

					// Same six error tests as loadTopScores; anything else reaches onResult.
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

			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
		};
		task.execute("GetWorldRankings.php");
	}

	/**
	 * Loads the list of users blocked by userId and passes it to the callback.
	 */
	public static void getBlockedUsers(Activity activity, String userId, ServerRequests.ResultCallback callback) {
		ProgressDialog dialog = new ProgressDialog(activity);
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
			protected String doInBackground(String... params) {
				// A finishing activity gets null without a network call.
				if (activity.isFinishing()) {
					return null;
				} else {
					ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000L + (long)(new Random()).nextInt(1000);

					int attempt;
					// Success returns the reply; three failures end in return null after three
					// doubling waits.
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

					// Same six error tests as loadTopScores; anything else reaches onResult.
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

			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
		};
		task.execute("GetBlockedUsers.php");
	}

	/**
	 * Submits a draw for gameId. The ten arguments are passed to ServerApi.makeDraw in this exact
	 * order, and, as in makeFinalDraw, status "2" reaches onError.
	 */
	public static void makeDraw(Activity activity, String userId, String gameId, int value1, int value2, String data1, int value3, String data2, int value4, String data3, int value5, ServerRequests.ResultCallback callback) {
		// Created before the task so the submitting-draw message can be shown in onPreExecute and
		// dismissed in onPostExecute.
		ProgressDialog dialog = new ProgressDialog(activity);
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
			protected String doInBackground(String... params) {
				// A finishing activity gets null without a network call.
				if (activity.isFinishing()) {
					return null;
				} else {
					ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000L + (long)(new Random()).nextInt(1000);

					int attempt;
					// Success returns the reply; three failures end in return null after three
					// waits, which onPostExecute shows as a connection error.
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
						// The cast only gives the null argument a type; implementations receive
						// null, as documented on onError.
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
	 * Loads one page of monthly country rankings for userId; friendList, page and flag are
	 * forwarded as given.
	 */
	public static void loadCountryMonthRankings(Activity activity, String userId, String friendList, int page, boolean flag, ServerRequests.ResultCallback callback) {
		ProgressDialog dialog = new ProgressDialog(activity);
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
			protected String doInBackground(String... params) {
				// A finishing activity gets null without a network call.
				if (activity.isFinishing()) {
					return null;
				} else {
					ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
					long delay = 1000L + (long)(new Random()).nextInt(1000);

					int attempt;
					// Success returns the reply; three failures end in return null after three
					// doubling waits.
					for(attempt = 0; attempt < 3; ++attempt) {
						try {
							return ServerApi.getInstance().getCountryMonthRankings(userId, friendList, page, flag);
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

					// Same six error tests as loadTopScores; anything else reaches onResult.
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

			protected void onProgressUpdate(String... values) {
				super.onProgressUpdate(values);
			}
		};
		task.execute("GetFriendRankings.php");
	}

	/**
	 * Validates userNick and userPass through loginWithEmail while showing the validating-user
	 * message. Besides the common errors, "0" is shown as an invalid login and "2" as a locked
	 * account.
	 */
	public static void loginWithEmail(final Activity activity, final String userNick, final String userPass, final ResultCallback callback) {
		final ProgressDialog progressDlg = new ProgressDialog(activity);

		AsyncTask<String, String, String> queryTask = new AsyncTask<String, String, String>() {
	        @Override
	        protected String doInBackground(String... serverPhpFileToCallAsParams) {
	        	String result = null;

	        	// A finishing activity skips the login and null is returned.
	        	if (!activity.isFinishing()) {
	        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		        	ServerApi.getInstance().setServerIp(preferences.getString("android_server_ip", "")); // server address stored in the preferences

		        	// randomized delay, doubled after each failed attempt
		        	long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
					// Up to three attempts. A success returns at once, and after the third failure
					// the exception message is returned. Example with a starting delay of 1500 ms:
					// waits of 1500 and 3000 ms, about 4.5 s in all before the message is handed
					// to onPostExecute.
					for (int i = 0; i < 3; i++)   {
						try {
							result = ServerApi.getInstance().loginWithEmail(userNick, userPass);
							// Returns at once on success, so the later return is used only when
							// the activity is finishing.
							return result;
						} catch (ServerException ex) {
							if (AppConstants.DEBUG_ENABLED)
								ex.printStackTrace();

							if (i == 2)
								return ex.getMessage();
							else {
								try	{
									Thread.sleep(delay);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
									// Returns null here, since no attempt has succeeded before the
									// interrupted wait.
									return result;
								}
								delay *= 2;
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
						if (progressDlg != null && progressDlg.isShowing())
							progressDlg.dismiss();
	        		} catch (Exception ex) {
	        			if (AppConstants.DEBUG_ENABLED)
	        				ex.printStackTrace();
	        		}

	        		// null means the wait between attempts was interrupted, or the last
	        		// failure carried no message.
	        		if (result == null)
	        			UiUtils.showConnectionErrorDialog(activity);
	        		else {
	        			// For logins "0" means invalid credentials to the UI and "2" uses
	        			// showAccountLocked; the other tests match loadTopScores.
	        			if (result.equals("SERVER_BAD_CONNECTION"))
	        				UiUtils.showBadConnectionDialog(activity);
	        			else if (result.equals("-1"))
	        				UiUtils.showServerErrorDialog(activity);
	        			else if (result.equals("0"))
	        				UiUtils.showInvalidLogin(activity);
	        			else if (result.equals("2"))
	        				UiUtils.showAccountLocked(activity);
	        			else if (result.equals("DB_CON_ERROR"))
	        				UiUtils.showDatabaseConnectionErrorDialog(activity);
	        			else if (result.equals("DB_SELECT_DB_ERROR"))
	        				UiUtils.showDatabaseSelectErrorDialog(activity);
	        			else 
	        				callback.onResult(result);
	        		}
	        	}
	        }

	        @Override
	        protected void onPreExecute() {
	        	if (!activity.isFinishing()) {
	        		try {
	        			progressDlg.setMessage(activity.getString(R.string.validating_user));
	        			progressDlg.show();
	        		} catch (Exception ex) {
	        			if (AppConstants.DEBUG_ENABLED)
	        				ex.printStackTrace();
	        		}
	        	}
	        }
	        
	        @Override
	        protected void onProgressUpdate(String... values) {
	        	super.onProgressUpdate(values);
	        }
		};
		queryTask.execute("LoginWithEmailCheckBlock.php");
	}
	
	/**
	 * Adds the friend with userEmail to the list of userNick. No callback is taken: a reply that
	 * passes all error tests is shown as a short toast instead.
	 */
	public static void addFriendByEmail(final Activity activity, final String userNick, final String userPass, final String userEmail) {
		final ProgressDialog progressDlg = new ProgressDialog(activity);

		AsyncTask<String, String, String> queryTask = new AsyncTask<String, String, String>() {
	        @Override
	        protected String doInBackground(String... serverPhpFileToCallAsParams) {
	        	String result = null;

	        	// A finishing activity skips the request and null is returned.
	        	if (!activity.isFinishing()) {
	        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		        	ServerApi.getInstance().setServerIp(preferences.getString("android_server_ip", "")); // server address stored in the preferences

		        	// randomized delay, doubled after each failed attempt
		        	long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
					// Success returns the reply; three failures end the loop after three waits and
					// return result, still null.
					for (int i = 0; i < 3; i++)   {
						try {
							result = ServerApi.getInstance().addFriendWithEmail(userNick, userPass, userEmail);
							return result;
						} catch (ServerException ex) {
							if (AppConstants.DEBUG_ENABLED)
								ex.printStackTrace();

							if (i == 3)
								return ex.getMessage();
							else {
								try	{
									Thread.sleep(delay);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
									return result;
								}
								delay *= 2;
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
						if (progressDlg != null && progressDlg.isShowing())
							progressDlg.dismiss();
	        		} catch (Exception ex) {
	        			if (AppConstants.DEBUG_ENABLED)
	        				ex.printStackTrace();
	        		}

	        		if (result == null)
	    			UiUtils.showConnectionErrorDialog(activity);
	        		else {
	        			// Same special replies as addFriend ("", "10001", "2"); any other reply
	        			// shows the added-user toast.
	        			if (result.equals("SERVER_BAD_CONNECTION"))
	        				UiUtils.showBadConnectionDialog(activity);
	        			else if (result.equals("-1"))
	        				UiUtils.showServerErrorDialog(activity);
	        			else if (result.equals("0"))
	        				UiUtils.showRequestRejectedDialog(activity);
	        			else if (result.equals("DB_CON_ERROR"))
	        				UiUtils.showDatabaseConnectionErrorDialog(activity);
	        			else if (result.equals("DB_SELECT_DB_ERROR"))
	        				UiUtils.showDatabaseSelectErrorDialog(activity);
	        			else if (result.equals(""))
	        				UiUtils.showMessage(
	        						activity,
	        						activity.getString(R.string.no_such_player),
	        						activity.getString(R.string.user_is_not_reg));
	        			else if (result.equals("10001"))
	        				UiUtils.showMessage(
	        						activity,
	        						activity.getString(R.string.bw),
	        						activity.getString(R.string.user_already_in_list));
	        			else if (result.equals("2"))
	        				UiUtils.showMessage(
	        						activity,
	        						activity.getString(R.string.bw),
	        						activity.getString(R.string.user_not_found));
	        			else
	        				Toast.makeText(activity, activity.getString(R.string.added_user_to_your_list), Toast.LENGTH_SHORT).show();

	        		}
	        	}
	        }

	        @Override
	        protected void onPreExecute() {
	        	if (!activity.isFinishing()) {
	        		try {
	        			progressDlg.setMessage(activity.getString(R.string.adding_friend));
	        			progressDlg.show();
	        		} catch (Exception ex) {
	        			if (AppConstants.DEBUG_ENABLED)
	        				ex.printStackTrace();
	        		}
	        	}
	        }
	        
	        @Override
	        protected void onProgressUpdate(String... values) {
	        	super.onProgressUpdate(values);
	        }
		};
		queryTask.execute("AddFriendWithEmail.php");
	}
	
	/**
	 * Rejects messageID for userNick and userPass, showing the rejecting-invitation message, and
	 * passes any reply that is not an error to the callback.
	 */
	public static void rejectInvitation(final Activity activity, final String userNick, final String userPass, final String messageID, final ResultCallback callback) {
		final ProgressDialog progressDlg = new ProgressDialog(activity);

		AsyncTask<String, String, String> queryTask = new AsyncTask<String, String, String>() {
	        @Override
	        protected String doInBackground(String... serverPhpFileToCallAsParams) {
	        	String result = null;

	        	// A finishing activity skips the request and null is returned.
	        	if (!activity.isFinishing()) {
	        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
	        		ServerApi.getInstance().setServerIp(preferences.getString("android_server_ip", "")); // server address stored in the preferences

		        	// randomized delay, doubled after each failed attempt
		        	long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
					// Success returns the reply; three failures end with null after three waits.
					for (int i = 0; i < 3; i++)   {
						try {
							result = ServerApi.getInstance().rejectInvitation(userNick, userPass, messageID);
							return result;
						} catch (ServerException ex) {
							if (AppConstants.DEBUG_ENABLED)
								ex.printStackTrace();

							if (i == 3)
								return ex.getMessage();
							else {
								try	{
									Thread.sleep(delay);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
									return result;
								}
								delay *= 2;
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
						if (progressDlg != null && progressDlg.isShowing())
							progressDlg.dismiss();
	        		} catch (Exception ex) {
	        			if (AppConstants.DEBUG_ENABLED)
	        				ex.printStackTrace();
	        		}

	        		if (result == null)
	        			UiUtils.showConnectionErrorDialog(activity);
	        		else {
	        			// Only the common error strings are handled; there are no request-specific
	        			// codes.
	        			if (result.equals("SERVER_BAD_CONNECTION"))
	        				UiUtils.showBadConnectionDialog(activity);
	        			else if (result.equals("-1"))
	        				UiUtils.showServerErrorDialog(activity);
	        			else if (result.equals("0"))
	        				UiUtils.showRequestRejectedDialog(activity);
	        			else if (result.equals("DB_CON_ERROR"))
	        				UiUtils.showDatabaseConnectionErrorDialog(activity);
	        			else if (result.equals("DB_SELECT_DB_ERROR"))
	        				UiUtils.showDatabaseSelectErrorDialog(activity);        			
	        			else
	        				callback.onResult(result);
	        		}
	        	}
	        }

	        @Override
	        protected void onPreExecute() {
	        	if (!activity.isFinishing()) {
	        		try {
	        			progressDlg.setMessage(activity.getString(R.string.rejecting_invitation));
	        			progressDlg.show();
	        		} catch (Exception ex) {
	        			if (AppConstants.DEBUG_ENABLED)
	        				ex.printStackTrace();
	        		}
	        	}
	        }
	        
	        @Override
	        protected void onProgressUpdate(String... values) {
	        	super.onProgressUpdate(values);
	        }
		};
		queryTask.execute("RejectInvitation.php");
	}

	/**
	 * Fetches messages for userNick newer than lastCheck, with androidID forwarded. No progress
	 * dialog is shown, but error replies still open dialogs.
	 */
	public static void getMessages(final Activity activity, final String userNick, final String userPass, final String lastCheck, final String androidID, final ResultCallback callback) {
		AsyncTask<String, String, String> queryTask = new AsyncTask<String, String, String>() {
	        @Override
	        protected String doInBackground(String... serverPhpFileToCallAsParams) {
	        	String result = null;	        	

	        	// A finishing activity skips the request and null is returned.
	        	if (!activity.isFinishing()) {
	        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		        	ServerApi.getInstance().setServerIp(preferences.getString("android_server_ip", "")); // server address stored in the preferences
	        	
		        	// randomized delay, doubled after each failed attempt
		        	long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
					// Success returns the reply; three failures return null after three waits.
					for (int i = 0; i < 3; i++)   {
						try {
							result = ServerApi.getInstance().getMessages(userNick, userPass, lastCheck, androidID);
							return result;
						} catch (ServerException ex) {
							if (AppConstants.DEBUG_ENABLED)
								ex.printStackTrace();

							if (i == 3)
								return ex.getMessage();
							else {
								try	{
									Thread.sleep(delay);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
									return result;
								}
								delay *= 2;
							}
						}
					}
	        	}
	        	return result;
		    }

	        @Override
	        protected void onPostExecute(String result) {      	  
	        	if (!activity.isFinishing()) {
	        		// A null result still opens the connection error dialog, even though this
	        		// request shows no progress dialog.
	        		if (result == null)
	        			UiUtils.showConnectionErrorDialog(activity);
	        		else {
	        			if (result.equals("SERVER_BAD_CONNECTION"))
	        				UiUtils.showBadConnectionDialog(activity);
	        			else if (result.equals("-1"))
	        				UiUtils.showServerErrorDialog(activity);
	        			else if (result.equals("0"))
	        				UiUtils.showRequestRejectedDialog(activity);
	        			else if (result.equals("DB_CON_ERROR"))
	        				UiUtils.showDatabaseConnectionErrorDialog(activity);
	        			else if (result.equals("DB_SELECT_DB_ERROR"))
	        				UiUtils.showDatabaseSelectErrorDialog(activity);
	        			else if (result.equals(""))
	        				return;
	        			else
	        				callback.onResult(result);
	        		}
	        	}
	        }

	        @Override
	        protected void onPreExecute() {
	        	// Nothing follows the early return, so no dialog is prepared.
	        	if (activity.isFinishing())
	        		return;
	        }
	        
	        @Override
	        protected void onProgressUpdate(String... values) {
	        	super.onProgressUpdate(values);
	        }
		};
		queryTask.execute("GetMessages.php");
	}

	/**
	 * Registers a guest account: fbName, androidDeviceIdorFacebookId, androidDeviceID, fbEmail,
	 * androidID and fbPass go to regGuestUser in that order.
	 */
	public static void registerGuestUser(final Activity activity, final String fbName, final String androidDeviceIdorFacebookId,	final String androidDeviceID, final String fbEmail, final String androidID, final String fbPass, final ResultCallback callback) {
		final ProgressDialog progressDlg = new ProgressDialog(activity);

		AsyncTask<String, String, String> queryTask = new AsyncTask<String, String, String>() {
	        @Override
	        protected String doInBackground(String... serverPhpFileToCallAsParams) {
	        	String result = null;

	        	// A finishing activity skips registration and null is returned.
	        	if (!activity.isFinishing()) {
	        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		        	ServerApi.getInstance().setServerIp(preferences.getString("android_server_ip", "")); // server address stored in the preferences

		        	// randomized delay, doubled after each failed attempt
		        	long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
					// Success returns the reply; three failures return null after three doubling
					// waits.
					for (int i = 0; i < 3; i++)   {
						try {
							result = ServerApi.getInstance().regGuestUser(fbName, androidDeviceIdorFacebookId, androidDeviceID, fbEmail, androidID, fbPass);
							return result;
						} catch (ServerException ex) {
							if (AppConstants.DEBUG_ENABLED)
								ex.printStackTrace();

							if (i == 3)
								return ex.getMessage();
							else {
								try	{
									Thread.sleep(delay);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
									return result;
								}
								delay *= 2;
							}
						}
					}
	        	}
	        	return result;
		    }

	        @Override
	        protected void onPostExecute(final String result) {      	  
	        	if (!activity.isFinishing()) {	        							
	        		try {
						if (progressDlg != null && progressDlg.isShowing())
							progressDlg.dismiss();
	        		} catch (Exception ex) {
	        			if (AppConstants.DEBUG_ENABLED)
	        				ex.printStackTrace();
	        		}

					// Same six error tests as loadTopScores; anything else reaches onResult.
					if (result == null)
	    				UiUtils.showConnectionErrorDialog(activity);
					else {
						if (result.equals("SERVER_BAD_CONNECTION"))
							UiUtils.showBadConnectionDialog(activity);
						else if (result.equals("-1"))
							UiUtils.showServerErrorDialog(activity);
						else if (result.equals("0"))
							UiUtils.showRequestRejectedDialog(activity);
						else if (result.equals("DB_CON_ERROR"))
							UiUtils.showDatabaseConnectionErrorDialog(activity);
						else if (result.equals("DB_SELECT_DB_ERROR"))
							UiUtils.showDatabaseSelectErrorDialog(activity);
						else
							callback.onResult(result);
					}
				}
	        }

	        @Override
	        protected void onPreExecute() {
	        	if (!activity.isFinishing()) {
	        		try {
	        			// Literal English text rather than a string resource.
	        			progressDlg.setMessage("Creating Account");
	        			progressDlg.show();
	        		} catch (Exception ex) {
	        			if (AppConstants.DEBUG_ENABLED)
	        				ex.printStackTrace();
	        		}
	        	}
	        }
	        
	        @Override
	        protected void onProgressUpdate(String... values) {
	        	super.onProgressUpdate(values);
	        }
		};
		queryTask.execute("RegGuestUser.php");
	}

	
	/**
	 * Searches for searchedNick on behalf of userNick; isAddFriendSearch is forwarded to
	 * searchUser. An empty reply names the searched nickname in its message.
	 */
	public static void searchUser(final Activity activity, final String userNick, final String searchedNick, final boolean isAddFriendSearch, final ResultCallback callback) {
		final ProgressDialog progressDlg = new ProgressDialog(activity);

		AsyncTask<String, String, String> queryTask = new AsyncTask<String, String, String>() {
	        @Override
	        protected String doInBackground(String... serverPhpFileToCallAsParams) {
	        	String result = null;

	        	// A finishing activity skips the search and null is returned.
	        	if (!activity.isFinishing()) {
	        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		        	ServerApi.getInstance().setServerIp(preferences.getString("android_server_ip", "")); // server address stored in the preferences

		        	// randomized delay, doubled after each failed attempt
		        	long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
					// Success returns the reply; three failures return null after three waits,
					// which leads to the communication-error message.
					for (int i = 0; i < 3; i++)   {
						try {
							result = ServerApi.getInstance().searchUser(userNick, searchedNick, isAddFriendSearch);
							return result;
						} catch (ServerException ex) {
							if (AppConstants.DEBUG_ENABLED)
								ex.printStackTrace();

							if (i == 3)
								return ex.getMessage();
							else {
								try	{
									Thread.sleep(delay);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
									return result;
								}
								delay *= 2;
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
						if (progressDlg != null && progressDlg.isShowing())
							progressDlg.dismiss();
	        		} catch (Exception ex) {
	        			if (AppConstants.DEBUG_ENABLED)
	        				ex.printStackTrace();
	        		}

	        		// Unlike the other methods, a null reply here shows a dialog built from string
	        		// resources instead of showConnectionErrorDialog.
	        		if (result == null)
	        			UiUtils.showMessage(
	        					activity,
	        					activity.getString(R.string.communication_error),
	        					activity.getString(R.string.could_not_connect_try_later));
	        		else {
	        			// An empty reply formats searchedNick into R.string._is_not_register; the
	        			// other tests match loadTopScores.
	        			if (result.equals("SERVER_BAD_CONNECTION"))
	        				UiUtils.showBadConnectionDialog(activity);
	        			else if (result.equals("-1"))
	        				UiUtils.showServerErrorDialog(activity);
	        			else if (result.equals("0"))
	        				UiUtils.showRequestRejectedDialog(activity);
	        			else if (result.equals("DB_CON_ERROR"))
	        				UiUtils.showDatabaseConnectionErrorDialog(activity);
	        			else if (result.equals("DB_SELECT_DB_ERROR"))
	        				UiUtils.showDatabaseSelectErrorDialog(activity);
	        			else if (result.equals(""))
	        				UiUtils.showMessage(
	        						activity,
	        						activity.getString(R.string.no_such_player),
	        						activity.getString(R.string._is_not_register, searchedNick));
	        			else
	        				callback.onResult(result);
	        		}
	        	}
	        }

	        @Override
	        protected void onPreExecute() {
	        	if (!activity.isFinishing()) {
	        		try {
	        			progressDlg.setMessage(activity.getString(R.string.searching));
	        			progressDlg.show();
	        		} catch (Exception ex) {
	        			if (AppConstants.DEBUG_ENABLED)
	        				ex.printStackTrace();
	        		}
	        	}
	        }
	        
	        @Override
	        protected void onProgressUpdate(String... values) {
	        	super.onProgressUpdate(values);
	        }
		};
		queryTask.execute("SearchUser.php");
	}

	
	/**
	 * Asks getMessageCountAndReqAppVersion for userNick's message count, with showMessageDialog
	 * forwarded. No progress dialog is shown, but errors still open dialogs.
	 */
	public static void getMessageCountAndAppVersion(final Activity activity, final String userNick, final boolean showMessageDialog, final ResultCallback callback) {
		AsyncTask<String, String, String> queryTask = new AsyncTask<String, String, String>() {
	        @Override
	        protected String doInBackground(String... serverPhpFileToCallAsParams) {
	        	String result = null;	        	

	        	// A finishing activity skips the request and null is returned.
	        	if (!activity.isFinishing()) {
	        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		        	ServerApi.getInstance().setServerIp(preferences.getString("android_server_ip", "")); // server address stored in the preferences

		        	// randomized delay, doubled after each failed attempt
		        	long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
					// Success returns the reply; three failures return null after three doubling
					// waits.
					for (int i = 0; i < 3; i++)   {
						try {
							result = ServerApi.getInstance().getMessageCountAndReqAppVersion(userNick, showMessageDialog);
							return result;
						} catch (ServerException ex) {
							if (AppConstants.DEBUG_ENABLED)
								ex.printStackTrace();

							if (i == 3)
								return ex.getMessage();
							else {
								try	{
									Thread.sleep(delay);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
									return result;
								}
								delay *= 2;
							}
						}
					}
	        	}
	        	return result;
		    }

	        @Override
	        protected void onPostExecute(String result) {      	  
	        	if (!activity.isFinishing()) {
	        		// Same six error tests as loadTopScores; anything else reaches onResult.
	        		if (result == null)
	        			UiUtils.showConnectionErrorDialog(activity);
	        		else {
	        			if (result.equals("SERVER_BAD_CONNECTION"))
	        				UiUtils.showBadConnectionDialog(activity);
	        			else if (result.equals("-1"))
	        				UiUtils.showServerErrorDialog(activity);
	        			else if (result.equals("0"))
	        				UiUtils.showRequestRejectedDialog(activity);
	        			else if (result.equals("DB_CON_ERROR"))
	        				UiUtils.showDatabaseConnectionErrorDialog(activity);
	        			else if (result.equals("DB_SELECT_DB_ERROR"))
	        				UiUtils.showDatabaseSelectErrorDialog(activity);
	        			else
	        				callback.onResult(result);
	        		}
	        	}
	        }

	        @Override
	        protected void onPreExecute() {
	        	// Nothing follows the early return, so this override has no effect.
	        	if (activity.isFinishing())
	        		return;
	        }
	        
	        @Override
	        protected void onProgressUpdate(String... values) {
	        	super.onProgressUpdate(values);
	        }
		};
		queryTask.execute("AndroidGetMessageCountAndReqAppVersion.php");
	}

    /**
     * Loads the statistics of userID, with refreshCache forwarded; showProgress false runs without
     * a dialog. All main-thread handling lives in handleResult.
     */
    public static void loadUserStatistics(Activity activity, String userID, boolean showProgress, boolean refreshCache, ResultCallback callback) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String,Integer,String>(){
            @Override
            protected String doInBackground(String... params) {
                // Stays null unless the last attempt fails, in which case it carries the exception
                // message.
                String errorResult = null;
                // A finishing activity gets null without a network call.
                if(activity.isFinishing())
                    return errorResult;

                ServerApi.getInstance().setServerIp(
                        PreferenceManager
                                .getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                // The first wait is 1000 ms plus a random 0 to 999 ms, so clients that fail
                // together do not retry in step. Example: 1400 ms, then 2800 ms.
                long delayMillis = RETRY_DELAY_MS + random.nextInt(RETRY_DELAY_MS);
                // A success returns at once. The first two failures fall through to the wait
                // below; the third returns from the catch block.
                for (int retry = 0; retry < 3; retry++) {
                    try {
                        return ServerApi.getInstance().getUserStatistics(userID, refreshCache);
                    } catch (ServerException e) {
                        // On the third failure (retry is 2) the exception message is returned, so
                        // exactly two waits occur.
                        if (retry == 2) {
                            if (AppConstants.DEBUG_ENABLED)
                                e.printStackTrace();//log for debug
                            errorResult = e.getMessage();
                            return errorResult;
                        }
                    }

                    try {
                        // wait before the next attempt, doubling the delay each time
                        Thread.sleep(delayMillis);
                        // A long that starts below 2000 ms cannot overflow here. The two waits
                        // are at most 1999 and 3998 ms.
                        delayMillis *= 2;
                    } catch (InterruptedException e) {
                        // interruption occurred while calling `Thread.sleep`
                        Thread.currentThread().interrupt();
                        return errorResult;
                    }

                }
                // Not reached in practice, because the last failed attempt returns in the loop.
                return errorResult;
            }

            @Override
            protected void onPreExecute() {
                if(activity.isFinishing())
                    return;

                // showProgress false skips the dialog; handleResult then finds nothing showing.
                if(showProgress) {
                    try {
                        progressDialog.setMessage(activity.getString(R.string.loading_profile));
                        progressDialog.show();
                    } catch (Exception e) {
                        if (AppConstants.DEBUG_ENABLED)
                            e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Delegates to handleResult, which holds all main-thread handling for this task.
                handleResult(result);
            }

            protected void handleResult(String result) {
                // Returns before dismissing when the activity is finishing.
                if(activity.isFinishing())
                    return;

                try {
                    if(progressDialog!=null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }catch(Exception e){
                    if(AppConstants.DEBUG_ENABLED)
                        e.printStackTrace();
                }

                // Same six error tests as loadTopScores; anything else reaches onResult.
                if(result==null){
                    UiUtils.showConnectionErrorDialog(activity);
                }else if(result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnectionDialog(activity);
                }else if(result.equals("-1")){
                    UiUtils.showServerErrorDialog(activity);
                }else if(result.equals("0")) {
                    UiUtils.showRequestRejectedDialog(activity);
                }else if(result.equals("DB_CON_ERROR")){
                    UiUtils.showDatabaseConnectionErrorDialog(activity);
                }else if(result.equals("DB_SELECT_DB_ERROR")){
                    UiUtils.showDatabaseSelectErrorDialog(activity);
                }else {
                    callback.onResult(result);
                }
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);
            }

        }.execute("GetUserStatistics.php");
    }

    /**
     * Fetches the app list through fetchAppList with ServerConstants.wbgAppsScript and
     * refreshCache. The reply goes to the callback if one was given.
     */
    public static void loadAppInfo(Activity activity, boolean refreshCache, ResultCallback callback) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String,Integer,String>(){
            @Override
            protected String doInBackground(String... params) {
                String errorResult = null;
                // No isFinishing test here, so the request runs even for a finishing activity.
                ServerApi.getInstance().setServerIp(
                        PreferenceManager
                                .getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                long delayMillis = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Success returns the reply. After each failure, including the third, there is a
                // wait, so three failures take waits of d, 2d and 4d and end with errorResult
                // still null.
                for (int retry = 0; retry < 3; retry++) {
                    try {
                        return ServerApi.getInstance().fetchAppList(ServerConstants.wbgAppsScript, refreshCache);
                    } catch (ServerException e) {
                        if (AppConstants.DEBUG_ENABLED)
                            e.printStackTrace();//log for debug
                        if (retry == 3) {
                            errorResult = e.getMessage();
                            break;
                        }
                    }

                    try {
                        // wait before the next attempt, doubling the delay each time
                        Thread.sleep(delayMillis);
                        delayMillis *= 2;
                    } catch (InterruptedException e) {
                        // interruption occurred while calling `Thread.sleep`
                        Thread.currentThread().interrupt();
                        return errorResult;
                    }
                }
                return errorResult;
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected void handleResult(String result) {
                // The dialog is dismissed before the isFinishing test, so it closes even when the
                // reply is then dropped.
                try {
                    if(progressDialog!=null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }catch(Exception e){
                    if(AppConstants.DEBUG_ENABLED)
                        e.printStackTrace();
                }

                if(activity.isFinishing())
                    return;

                // There is no "0" branch here, so "0" reaches the callback along with any other
                // unlisted reply.
                if(result==null){
                    UiUtils.showConnectionErrorDialog(activity);
                }else if(result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnectionDialog(activity);
                }else if(result.equals("-1")) {
                    UiUtils.showServerErrorDialog(activity);
                }else if(result.equals("DB_CON_ERROR")){
                    UiUtils.showDatabaseConnectionErrorDialog(activity);
                }else if(result.equals("DB_SELECT_DB_ERROR")){
                    UiUtils.showDatabaseSelectErrorDialog(activity);
                }else
                if(callback!=null){
                    callback.onResult(result);
                }
            }

            @Override
            protected void onPreExecute() {
                if(activity.isFinishing())
                    return;
                try {
                    progressDialog.setMessage(activity.getString(R.string.loading));
                    progressDialog.show();
                }catch(Exception e){
                    if(AppConstants.DEBUG_ENABLED)
                        e.printStackTrace();
                }
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);
            }

        }.execute("AndroidWBGApps.php");
    }

    /**
     * Loads friend top scores for userID, with limit and refreshCache forwarded to
     * getTopScoresFriend.
     */
    public static void loadFriendTopScores(Activity activity, String userID, int limit, boolean refreshCache, ResultCallback callback) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String,String,String>(){
            @Override
            protected String doInBackground(String... params) {
                String errorResult = null;

                // A finishing activity gets null without a network call.
                if(activity.isFinishing())
                    return errorResult;

                ServerApi.getInstance().setServerIp(
                        PreferenceManager
                                .getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                long delayMillis = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Success returns the reply. Three failures each wait once and end with
                // errorResult null, which is shown as a connection error.
                for (int retry = 0; retry < 3; retry++) {
                    try {
                        return ServerApi.getInstance().getTopScoresFriend(userID, limit, refreshCache);
                    } catch (ServerException e) {
                        if(AppConstants.DEBUG_ENABLED)
                            e.printStackTrace();
                        //log for debug
                        if (retry == 3) {
                            errorResult = e.getMessage();
                            return errorResult;
                        }
                    }

                    try {
                        // wait before the next attempt, doubling the delay each time
                        Thread.sleep(delayMillis);
                        delayMillis *= 2;
                    } catch (InterruptedException e) {
                        // interruption occurred while calling `Thread.sleep`
                        Thread.currentThread().interrupt();
                        return errorResult;
                    }
                }
                return errorResult;
            }

            @Override
            protected void onPreExecute() {
                if(activity.isFinishing())
                    return;

                try {
                    progressDialog.setMessage(activity.getString(R.string.loading_rankings));
                    progressDialog.show();
                }catch(Exception e){
                    if(AppConstants.DEBUG_ENABLED)
                        e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected void handleResult(String result) {
                // Returns before dismissing when the activity is finishing.
                if(activity.isFinishing())
                    return;

                try {
                    if(progressDialog!=null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }catch(Exception e){
                    if(AppConstants.DEBUG_ENABLED)
                        e.printStackTrace();
                }
                // Same six error tests as loadTopScores; anything else reaches onResult.
                if(result==null){
                    UiUtils.showConnectionErrorDialog(activity);
                }else if(result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnectionDialog(activity);
                }else if(result.equals("-1")) {
                    UiUtils.showServerErrorDialog(activity);
                }else if(result.equals("0")) {
                    UiUtils.showRequestRejectedDialog(activity);
                }else if(result.equals("DB_CON_ERROR")){
                    UiUtils.showDatabaseConnectionErrorDialog(activity);
                }else if(result.equals("DB_SELECT_DB_ERROR")){
                    UiUtils.showDatabaseSelectErrorDialog(activity);
                }else {
                    callback.onResult(result);
                }
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

        }.execute("GetFriendRankings.php");
    }

    /**
     * One of two requestPasswordReset overloads. This one sends only email to
     * ServerApi.requestPasswordReset and handles only the common error strings.
     */
    public static void requestPasswordReset(Activity activity, String email, ResultCallback callback) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String,String,String>(){
            @Override
            protected String doInBackground(String... params) {
                String errorResult = null;

                // A finishing activity gets null without a network call.
                if(activity.isFinishing())
                    return errorResult;

                ServerApi.getInstance().setServerIp(
                        PreferenceManager
                                .getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                long delayMillis = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Success returns the reply; three failures wait three times and end with
                // errorResult null.
                for (int retry = 0; retry < 3; retry++) {
                    try {
                        return ServerApi.getInstance().requestPasswordReset(email);
                    } catch (ServerException e) {
                        if(AppConstants.DEBUG_ENABLED)
                            e.printStackTrace();
                        //log for debug
                        if (retry == 3) {
                            errorResult = e.getMessage();
                            return errorResult;
                        }
                    }

                    try {
                        // wait before the next attempt, doubling the delay each time
                        Thread.sleep(delayMillis);
                        delayMillis *= 2;
                    } catch (InterruptedException e) {
                        // interruption occurred while calling `Thread.sleep`
                        Thread.currentThread().interrupt();
                        return errorResult;
                    }
                }
                return errorResult;
            }

            @Override
            protected void onPreExecute() {
                if(activity.isFinishing())
                    return;

                try {
                    progressDialog.setMessage(activity.getString(R.string.connecting_to_bw));
                    progressDialog.show();
                }catch(Exception e){
                    if(AppConstants.DEBUG_ENABLED)
                        e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected void handleResult(String result) {
                // Returns before dismissing when the activity is finishing.
                if(activity.isFinishing())
                    return;

                try {
                    if(progressDialog!=null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }catch(Exception e){
                    if(AppConstants.DEBUG_ENABLED)
                        e.printStackTrace();
                }
                // Same six error tests as loadTopScores; anything else reaches onResult.
                if(result==null){
                    UiUtils.showConnectionErrorDialog(activity);
                }else if(result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnectionDialog(activity);
                }else if(result.equals("-1")) {
                    UiUtils.showServerErrorDialog(activity);
                }else if(result.equals("0")) {
                    UiUtils.showRequestRejectedDialog(activity);
                }else if (result.equals("DB_CON_ERROR")) {
                    UiUtils.showDatabaseConnectionErrorDialog(activity);
                }else if (result.equals("DB_SELECT_DB_ERROR")) {
                    UiUtils.showDatabaseSelectErrorDialog(activity);
                }else {
                    callback.onResult(result);
                }
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

        }.execute("RequestPasswordReset.php");
    }

    /**
     * One page of rankings for countryCode, with userID, page and refreshCache passed through to
     * the server. Dialog, retry and result handling match loadFriendTopScores.
     */
    public static void loadCountryRankings(Activity activity, String countryCode, String userID, int page, boolean refreshCache, ResultCallback callback) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String,String,String>(){
            @Override
            protected String doInBackground(String... params) {
                String errorResult = null;

                // A finishing activity gets null without a network call.
                if(activity.isFinishing())
                    return errorResult;

                ServerApi.getInstance().setServerIp(
                        PreferenceManager
                                .getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                long delayMillis = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Success returns the reply; three failures each wait once and end with
                // errorResult null.
                for (int retry = 0; retry < 3; retry++) {
                    try {
                        // Argument order: countryCode, then userID, page and refreshCache.
                        return ServerApi.getInstance().getCountryRankings(countryCode, userID, page, refreshCache);
                    } catch (ServerException e) {
                        if(AppConstants.DEBUG_ENABLED)
                            e.printStackTrace();
                        //log for debug
                        if (retry == 3) {
                            errorResult = e.getMessage();
                            return errorResult;
                        }
                    }

                    try {
                        // wait before the next attempt, doubling the delay each time
                        Thread.sleep(delayMillis);
                        delayMillis *= 2;
                    } catch (InterruptedException e) {
                        // interruption occurred while calling `Thread.sleep`
                        Thread.currentThread().interrupt();
                        return errorResult;
                    }
                }
                return errorResult;
            }

            @Override
            protected void onPreExecute() {
                if(activity.isFinishing())
                    return;

                try {
                    progressDialog.setMessage(activity.getString(R.string.loading_rankings));
                    progressDialog.show();
                }catch(Exception e){
                    if(AppConstants.DEBUG_ENABLED)
                        e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected void handleResult(String result) {
                if(activity.isFinishing())
                    return;

                try {
                    if(progressDialog!=null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }catch(Exception e){
                    if(AppConstants.DEBUG_ENABLED)
                        e.printStackTrace();
                }
                if(result==null){
                    UiUtils.showConnectionErrorDialog(activity);
                }else if(result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnectionDialog(activity);
                }else if(result.equals("-1")) {
                    UiUtils.showServerErrorDialog(activity);
                }else if(result.equals("0")) {
                    UiUtils.showRequestRejectedDialog(activity);
                }else if(result.equals("DB_CON_ERROR")){
                    UiUtils.showDatabaseConnectionErrorDialog(activity);
                }else if(result.equals("DB_SELECT_DB_ERROR")){
                    UiUtils.showDatabaseSelectErrorDialog(activity);
                }else {
                    callback.onResult(result);
                }
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                super.onProgressUpdate(progress);
            }

        }.execute("GetFriendRankings.php");
    }

    /**
     * Sends openForRandomGame for userID through setOpenForRandomGame while showing the pairing
     * message, and passes the reply to the callback.
     */
    public static void setOpenForRandomGame(Activity activity, String userID, String openForRandomGame, ResultCallback callback) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String,String,String>(){
            @Override
            protected String doInBackground(String... params) {
                String errorResult = null;
                // A finishing activity gets null without a network call.
                if(activity.isFinishing())
                    return errorResult;

                ServerApi.getInstance().setServerIp(
                        PreferenceManager
                                .getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                long delayMillis = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Success returns the reply; three failures wait three times and end with
                // errorResult null.
                for (int retry = 0; retry < 3; retry++) {

                    try {
                        return ServerApi.getInstance().setOpenForRandomGame(userID, openForRandomGame);
                    } catch (ServerException e) {
                        if(AppConstants.DEBUG_ENABLED)
                            e.printStackTrace();//log for debug
                        if (retry == 3) {
                            errorResult = e.getMessage();
                            return errorResult;
                        }
                    }

                    try {
                        // wait before the next attempt, doubling the delay each time
                        Thread.sleep(delayMillis);
                        delayMillis *= 2;
                    } catch (InterruptedException e) {
                        // interruption occurred while calling `Thread.sleep`
                        Thread.currentThread().interrupt();
                        return errorResult;
                    }
                }
                return errorResult;
            }

            @Override
            protected void onPreExecute() {
                if(activity.isFinishing())
                    return;

                try {
                    progressDialog.setMessage(activity.getString(R.string.pairing_in_progress));
                    progressDialog.show();
                }catch(Exception e){
                    if(AppConstants.DEBUG_ENABLED)
                        e.printStackTrace();
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected void handleResult(String result) {
                if(activity.isFinishing())
                    return;

                // This dismiss has no surrounding try/catch, unlike the other handleResult
                // methods.
                if(progressDialog!=null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Same six error tests as loadTopScores; anything else reaches onResult.
                if(result==null){
                    UiUtils.showConnectionErrorDialog(activity);
                }else if(result.equals("SERVER_BAD_CONNECTION")){
                    UiUtils.showBadConnectionDialog(activity);
                }else if(result.equals("-1")){
                    UiUtils.showServerErrorDialog(activity);
                }else if(result.equals("0")) {
                    UiUtils.showRequestRejectedDialog(activity);
                }else if(result.equals("DB_CON_ERROR")){
                    UiUtils.showDatabaseConnectionErrorDialog(activity);
                }else if(result.equals("DB_SELECT_DB_ERROR")){
                    UiUtils.showDatabaseSelectErrorDialog(activity);
                }else {
                    callback.onResult(result);
                }
            }
        }.execute("UpdateUser.php");
    }

    /**
     * Removes finished game gameId for user_id; mOpponentPlayerNumber is passed first to
     * removeFinishedGame.
     */
    public static void removeFinishedGame(Activity activity, String mOpponentPlayerNumber, String gameId, String user_id, ResultCallback callback) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String,String,String>(){
            @Override
            protected String doInBackground(String... params) {
                String errorResult = null;

                // A finishing activity gets null without a network call.
                if(activity.isFinishing())
                    return errorResult;

                ServerApi.getInstance().setServerIp(
                        PreferenceManager
                                .getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                long delayMillis = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Success returns the reply; three failures wait three times and end with
                // errorResult null.
                for (int retry = 0; retry < 3; retry++) {
                    try {
                        return ServerApi.getInstance().removeFinishedGame(mOpponentPlayerNumber, gameId, user_id);
                    } catch (ServerException e) {
                        if(AppConstants.DEBUG_ENABLED)
                            e.printStackTrace();//log for debug
                        if (retry == 3) {
                            errorResult = e.getMessage();
                            return errorResult;
                        }
                    }

                    try {
                        // wait before the next attempt, doubling the delay each time
                        Thread.sleep(delayMillis);
                        delayMillis *= 2;
                    } catch (InterruptedException e) {
                        // interruption occurred while calling `Thread.sleep`
                        Thread.currentThread().interrupt();
                        return errorResult;
                    }
                }
                return errorResult;
            }

            @Override
            protected void onPreExecute() {
                if(activity.isFinishing())
                    return;

                try {
                    progressDialog.setMessage(activity.getString(R.string.removing_game));
                    progressDialog.show();
                }catch(Exception e){
                    if(AppConstants.DEBUG_ENABLED)
                        e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                handleResult(result);
            }

            protected void handleResult(String result) {
                if(activity.isFinishing())
                    return;

                try {
                    if(progressDialog!=null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }catch(Exception e){
                    if(AppConstants.DEBUG_ENABLED)
                        e.printStackTrace();
                }

                // Same six error tests as loadTopScores; anything else reaches onResult.
                if(result==null){
                    UiUtils.showConnectionErrorDialog(activity);
                }else if(result.equals("SERVER_BAD_CONNECTION")){
                    UiUtils.showBadConnectionDialog(activity);
                }else if(result.equals("-1")){
                    UiUtils.showServerErrorDialog(activity);
                }else if(result.equals("0")) {
                    UiUtils.showRequestRejectedDialog(activity);
                }else if(result.equals("DB_CON_ERROR")){
                    UiUtils.showDatabaseConnectionErrorDialog(activity);
                }else if(result.equals("DB_SELECT_DB_ERROR")){
                    UiUtils.showDatabaseSelectErrorDialog(activity);
                }else {
                    callback.onResult(result);
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }
        }.execute("RemoveFinishedGame.php");
    }

    /**
     * Asks getChatEnabled about userId and otherUserId, with flag forwarded. The work is split
     * into helper methods that the AsyncTask overrides below call.
     */
    public static void fetchChatEnabled(final Activity activity, final String userId, final String otherUserId, final boolean flag, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            // A plain method of the anonymous class; doInBackground calls it, so it runs on the
            // background thread.
            protected String loadInBackground(String... uri) {
                String result = null;
                if (activity.isFinishing())
                    return null;
                ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Success breaks with the reply; three failures end with result null after three
                // doubling waits.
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
                            Thread.currentThread().interrupt();
                            break;
                        }
                        delay *= 2L;
                    }
                }
                return result;
            }

            // Called from onPostExecute, so it runs on the main thread; a finishing activity
            // returns before the dismiss.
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
                // There is no "0" branch here, so "0" reaches the callback.
                if (result == null) {
                    UiUtils.showConnectionErrorDialog(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnectionDialog(activity);
                } else if (result.equals("-1")) {
                    UiUtils.showServerErrorDialog(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    UiUtils.showDatabaseConnectionErrorDialog(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    UiUtils.showDatabaseSelectErrorDialog(activity);
                } else {
                    callback.onResult(result);
                }
            }

            // Passes straight to the base method; nothing in this task publishes progress.
            protected void reportProgress(String... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected String doInBackground(String... strings) {
                // Delegates so that the request logic lives in loadInBackground.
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
            protected void onProgressUpdate(String[] values) {
                reportProgress(values);
            }
        }.execute("ChatEnabled.php");
    }


    /**
     * Loads rankings for the country code, with flag forwarded to getCountryRankingsByCode.
     */
    public static void loadCountryRankingsByCode(final Activity activity, final String code, final boolean flag, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            protected String loadInBackground(String... uri) {
                String result = null;
                // A finishing activity gets null without a network call.
                if (activity.isFinishing())
                    return null;
                ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Success breaks with the reply; three failures end with result null after three
                // waits.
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
                // Same six error tests as loadTopScores; anything else reaches onResult.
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
     * Fetches recommended apps with flag. The background step has no isFinishing test, and the
     * callback may be null.
     */
    public static void fetchRecommendedApps(final Activity activity, final boolean flag, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        new AsyncTask<String, Integer, String>() {
            protected String loadInBackground(String... params) {
                String result = null;
                // Runs even when the activity is finishing, since this method has no guard here.
                ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Success breaks with the reply; three failures end with result null after three
                // doubling waits.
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
                // Dismisses before the isFinishing test, so the dialog closes even when the reply
                // is dropped.
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                }
                if (activity.isFinishing())
                    return;
                // No "0" branch, so "0" reaches the callback if one was given.
                if (result == null) {
                    UiUtils.showConnectionErrorDialog(activity);
                } else if (result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnectionDialog(activity);
                } else if (result.equals("-1")) {
                    UiUtils.showServerErrorDialog(activity);
                } else if (result.equals("DB_CON_ERROR")) {
                    UiUtils.showDatabaseConnectionErrorDialog(activity);
                } else if (result.equals("DB_SELECT_DB_ERROR")) {
                    UiUtils.showDatabaseSelectErrorDialog(activity);
                } else {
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
     * handled exactly as in loadCountryRankingsByCode.
     */
    public static void loadFriendRankings(final Activity activity, final String userId, final int page, final boolean flag, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            protected String loadInBackground(String... uri) {
                String result = null;
                if (activity.isFinishing())
                    return null;
                // The address is refreshed from preferences before each request, as in the other
                // methods.
                ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Success breaks with the reply; three failures end with result null after three
                // waits.
                for (int i = 0; i < 3; i++) {
                    try {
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
                // Same six error tests as loadTopScores; anything else reaches onResult.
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
     * Sends friendIds as a single string to importFriends. The background step has no isFinishing
     * test, and the callback may be null.
     */
    public static void importFriends(final Activity activity, final String friendIds, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        new AsyncTask<String, Integer, String>() {
            protected String loadInBackground(String... params) {
                String result = null;
                // No finishing test, so the import runs even when the activity is closing.
                ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Success breaks with the reply; three failures end with result null after three
                // doubling waits.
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
                // Dismisses before the isFinishing test.
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
                }
                if (activity.isFinishing())
                    return;
                // Same six error tests as loadTopScores; anything else reaches the callback if
                // there is one.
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
     * Loads win ratios for userId in countryCode for month, with flag forwarded to
     * getCountryMonthWinRatio.
     */
    public static void loadCountryMonthWinRatio(final Activity activity, final String userId, final String countryCode, final int month, final boolean flag, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            protected String loadInBackground(String... uri) {
                String result = null;
                // A finishing activity gets null without a network call.
                if (activity.isFinishing())
                    return null;
                ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Success breaks with the reply; three failures end with result null after three
                // waits.
                for (int i = 0; i < 3; i++) {
                    try {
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
                // Same six error tests as loadTopScores; anything else reaches onResult.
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
     * Overload of requestPasswordReset that sends account and input to passwordReset. Besides the
     * common errors, "2" and "3" show mail and illegal-request messages.
     */
    public static void requestPasswordReset(final Activity activity, final String account, final String input, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        new AsyncTask<String, String, String>() {
            protected String loadInBackground(String... uri) {
                String result = null;
                // A finishing activity gets null without a network call.
                if (activity.isFinishing())
                    return null;
                ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", ""));
                long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                // Success breaks with the reply; three failures end with result null after three
                // doubling waits.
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
                    UiUtils.showMessage(activity, activity.getString(R.string.mail_error), activity.getString(R.string.could_not_send_email));
                } else if (result.equals("3")) {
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

	/**
	 * Removes removeFriendName from userId's friends, using userHash. Any reply that is not an
	 * error shows the user-removed message and then calls the callback.
	 */
	public static void removeFriend(final Activity activity, final String userId,
			final String userHash, final String removeFriendName,
			final ResultCallback callback) {
		final ProgressDialog pd = new ProgressDialog(activity);
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				// A finishing activity gets null without a network call.
				if (activity.isFinishing()) {
					return null;
				}
				String userIp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", "");
				ServerApi.getInstance().setServerIp(userIp);
				// Example: a first delay of 1500 ms gives waits of 1500 and 3000 ms, so three
				// failed attempts take about 4.5 s plus request time before the error is
				// returned.
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
				int retries = 0;
				// At most three attempts. After the third failure the exception message is
				// returned, so the user sees the dialog that matches the server's error
				// code.
				while (retries < 3) {
					try {
						return ServerApi.getInstance().removeFriend(userId, userHash, removeFriendName);
					} catch (ServerException e) {
						if (AppConstants.DEBUG_ENABLED) {
							e.printStackTrace();
						}
						if (retries == 2) {
							return e.getMessage();
						} else {
							try {
								Thread.sleep(delay);
							} catch (InterruptedException e2) {
								Thread.currentThread().interrupt();
								// Returns null at once; onPostExecute turns it into the connection
								// error dialog.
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
					UiUtils.showConnectionErrorDialog(activity);
				} else if (result
						.equals("SERVER_BAD_CONNECTION")) {
					UiUtils.showBadConnectionDialog(activity);
				} else if (result.equals("-1")) {
					UiUtils.showServerErrorDialog(activity);
				} else if (result
						.equals("0")) {
					UiUtils.showRequestRejectedDialog(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					UiUtils.showDatabaseConnectionErrorDialog(activity);
				} else if (result
						.equals("DB_SELECT_DB_ERROR")) {
					UiUtils.showDatabaseSelectErrorDialog(activity);
				} else {
					// The removal message is shown before the callback runs, for every reply that
					// passes the error tests.
					UiUtils.showMessage((Context) activity, activity.getString(R.string.user_removed));
					callback.onResult(result);
				}
			}
		}.execute("RemoveFriend.php");
	}

	/**
	 * Loads userId's friends; isLoadFriendRequest is forwarded to getFriends and selects what list
	 * is requested.
	 */
	public static void loadFriends(final Activity activity, final String userId,
			final boolean isLoadFriendRequest, final ResultCallback callback) {
		final ProgressDialog pd = new ProgressDialog(activity);
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				// A finishing activity gets null without a network call.
				if (activity.isFinishing()) {
					return null;
				}
				String userIp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", "");
				ServerApi.getInstance().setServerIp(userIp);
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
				int retries = 0;
				// Success returns the reply. Three failures cause three waits, e.g. 1500, 3000 and
				// 6000 ms, and then the final return null.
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
				// Same six error tests as loadTopScores; anything else reaches onResult.
				if (result == null) {
					UiUtils.showConnectionErrorDialog(activity);
				} else if (result
						.equals("SERVER_BAD_CONNECTION")) {
					UiUtils.showBadConnectionDialog(activity);
				} else if (result.equals("-1")) {
					UiUtils.showServerErrorDialog(activity);
				} else if (result
						.equals("0")) {
					UiUtils.showRequestRejectedDialog(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					UiUtils.showDatabaseConnectionErrorDialog(activity);
				} else if (result
						.equals("DB_SELECT_DB_ERROR")) {
					UiUtils.showDatabaseSelectErrorDialog(activity);
				} else {
					callback.onResult(result);
				}
			}
		}.execute("GetFriends.php");
	}

	/**
	 * Loads friend rankings for userId over monthsPast, with gemsRank forwarded to
	 * getFriendMonthRankings.
	 */
	public static void loadFriendMonthRankings(final Activity activity,
			final String userId, final int monthsPast, final boolean gemsRank,
			final ResultCallback callback) {
		final ProgressDialog pd = new ProgressDialog(activity);
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				// A finishing activity gets null without a network call.
				if (activity.isFinishing()) {
					return null;
				}
				String userIp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", "");
				ServerApi.getInstance().setServerIp(userIp);
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
				int retries = 0;
				// Success returns the reply; three failures wait three times and then return null.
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
				// Same six error tests as loadTopScores; anything else reaches onResult.
				if (result == null) {
					UiUtils.showConnectionErrorDialog(activity);
				} else if (result
						.equals("SERVER_BAD_CONNECTION")) {
					UiUtils.showBadConnectionDialog(activity);
				} else if (result.equals("-1")) {
					UiUtils.showServerErrorDialog(activity);
				} else if (result
						.equals("0")) {
					UiUtils.showRequestRejectedDialog(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					UiUtils.showDatabaseConnectionErrorDialog(activity);
				} else if (result
						.equals("DB_SELECT_DB_ERROR")) {
					UiUtils.showDatabaseSelectErrorDialog(activity);
				} else {
					callback.onResult(result);
				}
			}
		}.execute("GetFriendRankings.php");
	}

	/**
	 * Clears the new-game indicator for userId. No dialog is shown, the request runs even for a
	 * finishing activity, and the callback may be null.
	 */
	public static void disableNewGameIndicator(final Activity activity,
			final String userId, final ResultCallback callback) {
		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				// No isFinishing test before this read, so the request always runs.
				String userIp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", "");
				ServerApi.getInstance().setServerIp(userIp);
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
				int retries = 0;
				// Success returns the reply; three failures wait three times and then return null.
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
				// Error dialogs still appear, even though no progress dialog is shown for this
				// request.
				if (result == null) {
					UiUtils.showConnectionErrorDialog(activity);
				} else if (result
						.equals("SERVER_BAD_CONNECTION")) {
					UiUtils.showBadConnectionDialog(activity);
				} else if (result.equals("-1")) {
					UiUtils.showServerErrorDialog(activity);
				} else if (result
						.equals("0")) {
					UiUtils.showRequestRejectedDialog(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					UiUtils.showDatabaseConnectionErrorDialog(activity);
				} else if (result
						.equals("DB_SELECT_DB_ERROR")) {
					UiUtils.showDatabaseSelectErrorDialog(activity);
				} else {
					if (callback != null) {
						callback.onResult(result);
					}
				}
			}
		}.execute("AndroidDisableNewGameIndicator.php");
	}

	/**
	 * Same handling as loadFriendMonthRankings, but the request goes through getCountryWinRatio with
	 * userCountry added. The callback must not be null.
	 */
	public static void loadCountryWinRatio(final Activity activity,
			final String userId, final String userCountry,
			final int monthsPast, final boolean gemsRank,
			final ResultCallback callback) {
		final ProgressDialog pd = new ProgressDialog(activity);
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				// A finishing activity gets null without a network call.
				if (activity.isFinishing()) {
					return null;
				}
				String userIp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", "");
				ServerApi.getInstance().setServerIp(userIp);
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
				int retries = 0;
				// Success returns the reply; three failures wait three times and then return null.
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
				// Same six error tests as loadTopScores; anything else reaches onResult.
				if (result == null) {
					UiUtils.showConnectionErrorDialog(activity);
				} else if (result
						.equals("SERVER_BAD_CONNECTION")) {
					UiUtils.showBadConnectionDialog(activity);
				} else if (result.equals("-1")) {
					UiUtils.showServerErrorDialog(activity);
				} else if (result
						.equals("0")) {
					UiUtils.showRequestRejectedDialog(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					UiUtils.showDatabaseConnectionErrorDialog(activity);
				} else if (result
						.equals("DB_SELECT_DB_ERROR")) {
					UiUtils.showDatabaseSelectErrorDialog(activity);
				} else {
					callback.onResult(result);
				}
			}
		}.execute("GetFriendRankings.php");
	}

	/**
	 * Sends chatEnabled for userId through setChatEnabled, showing the save message; the callback
	 * may be null.
	 */
	public static void setChatEnabled(final Activity activity, final String userId,
			final String chatEnabled, final ResultCallback callback) {
		final ProgressDialog pd = new ProgressDialog(activity);
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				// A finishing activity gets null without a network call.
				if (activity.isFinishing()) {
					return null;
				}
				String userIp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", "");
				ServerApi.getInstance().setServerIp(userIp);
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
				int retries = 0;
				// Success returns the reply; three failures wait three times and then return null.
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
				// Same six error tests as loadTopScores; anything else reaches the callback if one
				// was given.
				if (result == null) {
					UiUtils.showConnectionErrorDialog(activity);
				} else if (result
						.equals("SERVER_BAD_CONNECTION")) {
					UiUtils.showBadConnectionDialog(activity);
				} else if (result.equals("-1")) {
					UiUtils.showServerErrorDialog(activity);
				} else if (result
						.equals("0")) {
					UiUtils.showRequestRejectedDialog(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					UiUtils.showDatabaseConnectionErrorDialog(activity);
				} else if (result
						.equals("DB_SELECT_DB_ERROR")) {
					UiUtils.showDatabaseSelectErrorDialog(activity);
				} else {
					if (callback != null) {
						callback.onResult(result);
					}
				}
			}
		}.execute("SetChatEnabled.php");
	}

	/**
	 * Unblocks opponentName for userId, using userHash, and passes the reply to the callback.
	 */
	public static void unblockUser(final Activity activity, final String userId,
			final String userHash, final String opponentName,
			final ResultCallback callback) {
		final ProgressDialog pd = new ProgressDialog(activity);
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				// A finishing activity gets null without a network call.
				if (activity.isFinishing()) {
					return null;
				}
				String userIp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", "");
				ServerApi.getInstance().setServerIp(userIp);
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
				int retries = 0;
				// Success returns the reply; three failures wait three times and then return null.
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
				// Same six error tests as loadTopScores; anything else reaches onResult.
				if (result == null) {
					UiUtils.showConnectionErrorDialog(activity);
				} else if (result
						.equals("SERVER_BAD_CONNECTION")) {
					UiUtils.showBadConnectionDialog(activity);
				} else if (result.equals("-1")) {
					UiUtils.showServerErrorDialog(activity);
				} else if (result
						.equals("0")) {
					UiUtils.showRequestRejectedDialog(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					UiUtils.showDatabaseConnectionErrorDialog(activity);
				} else if (result
						.equals("DB_SELECT_DB_ERROR")) {
					UiUtils.showDatabaseSelectErrorDialog(activity);
				} else {
					callback.onResult(result);
				}
			}
		}.execute("UnblockUser.php");
	}

    /**
     * Asks getMyRankInWorld for userId's rank, with monthly forwarded, while showing the
     * connecting message.
     */
    public static void getMyRankInWorld(final Activity activity, final String userId,
                                        final boolean monthly, final ResultCallback callback) {
		final ProgressDialog pd = new ProgressDialog(activity);
		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				// A finishing activity gets null without a network call.
				if (activity.isFinishing()) {
					return null;
				}
				String userIp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("android_server_ip", "");
				ServerApi.getInstance().setServerIp(userIp);
				long delay = new Random().nextInt(RETRY_DELAY_MS) + RETRY_DELAY_MS;
				int retries = 0;
				// A do-while, but since retries starts at 0 it behaves like the while loops
				// elsewhere: three failures give three waits and then the final return null.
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
				// Same six error tests as loadTopScores; anything else reaches onResult.
				if (result == null) {
					UiUtils.showConnectionErrorDialog(activity);
				} else if (result
						.equals("SERVER_BAD_CONNECTION")) {
					UiUtils.showBadConnectionDialog(activity);
				} else if (result.equals("-1")) {
					UiUtils.showServerErrorDialog(activity);
				} else if (result
						.equals("0")) {
					UiUtils.showRequestRejectedDialog(activity);
				} else if (result.equals("DB_CON_ERROR")) {
					UiUtils.showDatabaseConnectionErrorDialog(activity);
				} else if (result
						.equals("DB_SELECT_DB_ERROR")) {
					UiUtils.showDatabaseSelectErrorDialog(activity);
				} else {
					callback.onResult(result);
				}
			}
		}.execute("GetMyRankInWorld.php");
	}

    /**
     * Loads one page of monthly world rankings for countryCode, with pageNumber and lowestScroe
     * forwarded to getWorldMonthRankings.
     */
    public static void loadWorldMonthRankings(final Activity activity, final String countryCode, final int pageNumber, final boolean lowestScroe,
                                          final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);

        final AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                String response = null;
                // A finishing activity skips the request; response stays null.
                if (!activity.isFinishing()) {
                    ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                            .getString("android_server_ip", ""));
                    // randomised start delay, doubled after each failed attempt
                    long backoff = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    int i = 0;
                    // i advances only after a completed sleep. Three failures give three waits and
                    // end with response null; an interrupted wait breaks out with response null
                    // too.
                    while (i < 3) {
                        try {
                            response = ServerApi.getInstance().getWorldMonthRankings(countryCode, pageNumber,
                                    lowestScroe);
                            break;
                        } catch (ServerException e) {
                            if (AppConstants.DEBUG_ENABLED){
                                e.printStackTrace();
                            }
                            if (i == 3) {
                                response = e.getMessage();
                                break;
                            }
                            try {
                                Thread.sleep(backoff);
                                backoff *= 2;
                                ++i;
                            } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (final Exception ex) {
                    if (AppConstants.DEBUG_ENABLED) {
                        ex.printStackTrace();
                    }
                }

                // hasError records whether any error branch ran, so the single callback call below
                // is reached only when none of the six tests matched.
                boolean hasError = false;
                if (response == null) {
                    hasError = true;
                    UiUtils.showConnectionErrorDialog(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    hasError = true;
                    UiUtils.showBadConnectionDialog(activity);
                } else if (response.equals("-1")) {
                    hasError = true;
                    UiUtils.showServerErrorDialog(activity);
                } else if (response.equals("0")) {
                    hasError = true;
                    UiUtils.showRequestRejectedDialog(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    hasError = true;
                    UiUtils.showDatabaseConnectionErrorDialog(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    hasError = true;
                    UiUtils.showDatabaseSelectErrorDialog(activity);
                }

                if (hasError) {
                    return;
                }

                callback.onResult(response);
            }

            @Override
            protected void onPreExecute() {
                if (!activity.isFinishing()) {
                    try {
                        dialog.setMessage(activity.getString(R.string.loading_rankings));
                        dialog.show();
                    } catch (final Exception ex) {
                        if (AppConstants.DEBUG_ENABLED) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }
        };

        task.execute("GetWorldMonthRankings.php");

    }

    /**
     * Loads the statistics of opponentId for the user identified by accessKey, then passes them to
     * the callback.
     */
    public static void loadOpponentStats(final Activity activity, final String accessKey, final String opponentId,
                                         final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);

        final AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                String response = null;
                // A finishing activity skips the request; response stays null.
                if (!activity.isFinishing()) {
                    ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                            .getString("android_server_ip", ""));
                    long backoff = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    // Success breaks with the reply; three failures end with response null after
                    // three doubling waits.
                    for (int i = 0; i < 3; i++) {
                        try {
                            response = ServerApi.getInstance().getOpponentStats(accessKey, opponentId);
                            break;
                        } catch (ServerException e) {
                            if (AppConstants.DEBUG_ENABLED){
                                e.printStackTrace();
                            }
                            if (i == 3) {
                                response = e.getMessage();
                                break;
                            }

                            try {
                                Thread.sleep(backoff);
                                backoff *= 2;
                            } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {

                // Dismisses before the isFinishing test, so the dialog closes even when the reply
                // is dropped.
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (final Exception ex) {
                    if (AppConstants.DEBUG_ENABLED){
                        ex.printStackTrace();
                    }
                }

                if (activity.isFinishing()) {
                    return;
                }

                boolean hasError = false;

                if (response == null) {
                    hasError = true;
                    UiUtils.showConnectionErrorDialog(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    hasError = true;
                    UiUtils.showBadConnectionDialog(activity);
                } else if (response.equals("-1")) {
                    hasError = true;
                    UiUtils.showServerErrorDialog(activity);
                } else if (response.equals("0")) {
                    hasError = true;
                    UiUtils.showRequestRejectedDialog(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    hasError = true;
                    UiUtils.showDatabaseConnectionErrorDialog(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    hasError = true;
                    UiUtils.showDatabaseSelectErrorDialog(activity);
                }

                if (hasError) {
                    return;
                }

                callback.onResult(response);
            }

            @Override
            protected void onPreExecute() {
                // No isFinishing test before show here; the try/catch absorbs a failure to show
                // the dialog.
                try {
                    dialog.setMessage(activity.getString(R.string.loading));
                    dialog.show();
                } catch (final Exception ex) {
                    if (AppConstants.DEBUG_ENABLED) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }
        };

        task.execute("GetOpponentStats.php");

    }

    /**
     * Sends an invitation to friendEmail for gameType through ServerApi.sendInvitation, with the
     * same retry and error handling as the other requests.
     */
    public static void sendInvitation(final Activity activity, final String accessKey, final String friendEmail,
                                      final String gameType, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);

        final AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                String response = null;
                // A finishing activity skips the request; response stays null.
                if (!activity.isFinishing()) {
                    ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                            .getString("android_server_ip", ""));
                    long backoff = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    // Success breaks with the reply; three failures end with response null after
                    // three waits.
                    for (int i = 0; i < 3; i++) {
                        try {
                            response = ServerApi.getInstance().sendInvitation(accessKey, friendEmail, gameType);
                            break;
                        } catch (ServerException e) {
                            if (AppConstants.DEBUG_ENABLED){
                                e.printStackTrace();
                            }
                            if (i == 3) {
                                response = e.getMessage();
                                break;
                            }
                            try {
                                Thread.sleep(backoff);
                                backoff *= 2;
                            } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (final Exception ex) {
                    if (AppConstants.DEBUG_ENABLED){
                        ex.printStackTrace();
                    }
                }

                // Same six error tests as loadTopScores; only when none match is onResult called.
                boolean hasError = false;
                if (response == null) {
                    hasError = true;
                    UiUtils.showConnectionErrorDialog(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    hasError = true;
                    UiUtils.showBadConnectionDialog(activity);
                } else if (response.equals("-1")) {
                    hasError = true;
                    UiUtils.showServerErrorDialog(activity);
                } else if (response.equals("0")) {
                    hasError = true;
                    UiUtils.showRequestRejectedDialog(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    hasError = true;
                    UiUtils.showDatabaseConnectionErrorDialog(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    hasError = true;
                    UiUtils.showDatabaseSelectErrorDialog(activity);
                }

                if (hasError) {
                    return;
                }

                callback.onResult(response);
            }

            @Override
            protected void onPreExecute() {
                if (!activity.isFinishing()) {
                    try {
                        dialog.setMessage(activity.getString(R.string.sending_invitation));
                        dialog.show();
                    } catch (final Exception ex) {
                        if (AppConstants.DEBUG_ENABLED) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }
        };

        // Not read by doInBackground; sendInvitation decides the request.
        task.execute("SendInvitationWithLimit.php");
    }

    /**
     * Asks getMyMonthRankInWorld for the monthly rank in countryCode, with lowestScroe forwarded,
     * while showing the connecting message.
     */
    public static void loadMyMonthRank(final Activity activity, final String countryCode, final boolean lowestScroe,
                                       final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);

        final AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... params) {
                String response = null;
                // A finishing activity skips the request; response stays null.
                if (!activity.isFinishing()) {
                    ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                            .getString("android_server_ip", ""));
                    long backoff = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    // Success breaks with the reply; three failures end with response null after
                    // three doubling waits.
                    for (int i = 0; i < 3; i++) {
                        try {
                            response = ServerApi.getInstance().getMyMonthRankInWorld(countryCode, lowestScroe);
                            break;
                        } catch (ServerException e) {
                            if (AppConstants.DEBUG_ENABLED){
                                e.printStackTrace();
                            }
                            if (i == 3) {
                                if (AppConstants.DEBUG_ENABLED) {
                                    e.printStackTrace();
                                }
                                response = e.getMessage();
                                break;
                            }
                            try {
                                Thread.sleep(backoff);
                                backoff *= 2;
                            } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (final Exception ex) {
                    if (AppConstants.DEBUG_ENABLED){
                        ex.printStackTrace();
                    }
                }
                // Same six error tests as loadTopScores; only when none match is onResult called.
                boolean hasError = false;
                if (response == null) {
                    hasError = true;
                    UiUtils.showConnectionErrorDialog(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    hasError = true;
                    UiUtils.showBadConnectionDialog(activity);
                } else if (response.equals("-1")) {
                    hasError = true;
                    UiUtils.showServerErrorDialog(activity);
                } else if (response.equals("0")) {
                    hasError = true;
                    UiUtils.showRequestRejectedDialog(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    hasError = true;
                    UiUtils.showDatabaseConnectionErrorDialog(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    hasError = true;
                    UiUtils.showDatabaseSelectErrorDialog(activity);
                }

                if (hasError) {
                    return;
                }

                callback.onResult(response);
            }

            @Override
            protected void onPreExecute() {
                if (!activity.isFinishing()) {
                    try {
                        dialog.setMessage(activity.getString(R.string.connecting_to_bw));
                        dialog.show();
                    } catch (final Exception ex) {
                        if (AppConstants.DEBUG_ENABLED) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }
        };

        task.execute("GetMyMonthRankInWorld.php");
    }

    /**
     * Loads one page of this month's friend win ratios for the user identified by accessKey.
     */
    public static void loadFriendMonthWinRatio(final Activity activity, final String accessKey, final int pageNumber,
                                           final boolean lowestScroe, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);

        final AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                String response = null;
                // A finishing activity skips the request; response stays null.
                if (!activity.isFinishing()) {
                    ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                            .getString("android_server_ip", ""));
                    long backoff = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    // Success breaks with the reply; three failures end with response null after
                    // three waits.
                    for (int i = 0; i < 3; i++) {
                        try {
                            response = ServerApi.getInstance().getFriendMonthWinRatio(accessKey, pageNumber,
                                    lowestScroe);
                            break;
                        } catch (ServerException e) {
                            if (AppConstants.DEBUG_ENABLED){
                                e.printStackTrace();
                            }
                            if (i == 3) {
                                response = e.getMessage();
                                break;
                            }

                            try {
                                Thread.sleep(backoff);
                                backoff *= 2;
                            } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (final Exception ex) {
                    if (AppConstants.DEBUG_ENABLED){
                        ex.printStackTrace();
                    }
                }

                // Same six error tests as loadTopScores; only when none match is onResult called.
                boolean hasError = false;
                if (response == null) {
                    hasError = true;
                    UiUtils.showConnectionErrorDialog(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    hasError = true;
                    UiUtils.showBadConnectionDialog(activity);
                } else if (response.equals("-1")) {
                    hasError = true;
                    UiUtils.showServerErrorDialog(activity);
                } else if (response.equals("0")) {
                    hasError = true;
                    UiUtils.showRequestRejectedDialog(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    hasError = true;
                    UiUtils.showDatabaseConnectionErrorDialog(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    hasError = true;
                    UiUtils.showDatabaseSelectErrorDialog(activity);
                }

                if (hasError) {
                    return;
                }

                callback.onResult(response);
            }

            @Override
            protected void onPreExecute() {
                if (!activity.isFinishing()) {
                    try {
                        dialog.setMessage(activity.getString(R.string.loading_rankings));
                        dialog.show();
                    } catch (final Exception ex) {
                        if (AppConstants.DEBUG_ENABLED) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

        };

        task.execute("GetFriendRankings.php");
    }

    /**
     * Sends a block of receiverEmail with reason for the user identified by accessKey, showing the
     * blocking-user message.
     */
    public static void blockUser(final Activity activity, final String accessKey, final String receiverEmail,
                                 final String reason, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);

        final AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                String response = null;
                // A finishing activity skips the request; response stays null.
                if (!activity.isFinishing()) {
                    ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                            .getString("android_server_ip", ""));
                    long backoff = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    // Success breaks with the reply; three failures end with response null after
                    // three doubling waits.
                    for (int i = 0; i < 3; i++) {
                        try {
                            response = ServerApi.getInstance().blockUser(accessKey, receiverEmail, reason);
                            break;
                        } catch (final ServerException e) {
                            if (AppConstants.DEBUG_ENABLED){
                                e.printStackTrace();
                            }
                            if (i == 3) {
                                response = e.getMessage();
                                break;
                            }
                            try {
                                Thread.sleep(backoff);
                                backoff *= 2;
                            } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (final Exception ex) {
                    if (AppConstants.DEBUG_ENABLED){
                        ex.printStackTrace();
                    }
                }

                // Same six error tests as loadTopScores; only when none match is onResult called.
                boolean hasError = false;
                if (response == null) {
                    hasError = true;
                    UiUtils.showConnectionErrorDialog(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    hasError = true;
                    UiUtils.showBadConnectionDialog(activity);
                } else if (response.equals("-1")) {
                    hasError = true;
                    UiUtils.showServerErrorDialog(activity);
                } else if (response.equals("0")) {
                    hasError = true;
                    UiUtils.showRequestRejectedDialog(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    hasError = true;
                    UiUtils.showDatabaseConnectionErrorDialog(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    hasError = true;
                    UiUtils.showDatabaseSelectErrorDialog(activity);
                }

                if (hasError) {
                    return;
                }

                callback.onResult(response);
            }

            @Override
            protected void onPreExecute() {
                if (!activity.isFinishing()) {
                    try {
                        dialog.setMessage(activity.getString(R.string.blocking_user));
                        dialog.show();
                    } catch (final Exception ex) {
                        if (AppConstants.DEBUG_ENABLED) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }
        };

        // Passed without a ".php" suffix, but doInBackground does not read it; blockUser decides
        // the request.
        task.execute("blockEmail");

    }

    /**
     * Loads the achievements for accessKey. userDialogOnError is only forwarded to
     * getMyAchievements and does not affect the dialogs shown here.
     */
    public static void loadMyAchievements(final Activity activity, final String accessKey, final boolean userDialogOnError,
                                          final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);

        final AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(final String... params) {
                String response = null;
                // A finishing activity skips the request; response stays null.
                if (!activity.isFinishing()) {
                    ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                            .getString("android_server_ip", ""));
                    long backoff = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    // Success breaks with the reply; three failures end with response null after
                    // three waits.
                    for (int i = 0; i < 3; i++) {
                        try {
                            response = ServerApi.getInstance().getMyAchievements(accessKey,
                                    userDialogOnError);
                            break;
                        } catch (ServerException e) {
                            if (AppConstants.DEBUG_ENABLED){
                                e.printStackTrace();
                            }
                            if (i == 3) {
                                response = e.getMessage();
                                break;
                            }
                            try {
                                Thread.sleep(backoff);
                                backoff *= 2;
                            } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                        }
                    }
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (final Exception ex) {
                    if (AppConstants.DEBUG_ENABLED){
                        ex.printStackTrace();
                    }
                }

                // No "0" branch here, so "0" reaches the callback.
                boolean hasError = false;
                if (response == null) {
                    hasError = true;
                    UiUtils.showConnectionErrorDialog(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    hasError = true;
                    UiUtils.showBadConnectionDialog(activity);
                } else if (response.equals("-1")) {
                    hasError = true;
                    UiUtils.showServerErrorDialog(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    hasError = true;
                    UiUtils.showDatabaseConnectionErrorDialog(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    hasError = true;
                    UiUtils.showDatabaseSelectErrorDialog(activity);
                }

                if (hasError) {
                    return;
                }

                callback.onResult(response);

            }

            @Override
            protected void onPreExecute() {
                if (!activity.isFinishing()) {
                    try {
                        dialog.setMessage(activity.getString(R.string.loading));
                        dialog.show();
                    } catch (final Exception ex) {
                        if (AppConstants.DEBUG_ENABLED) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }
        };

        task.execute("GetMyAchievementsInternal.php");

    }

	/**
	 * Loads userId's opponents, with includePasses forwarded to getMyOpponents; the callback may
	 * be null.
	 */
	public static void loadOpponents(final Activity activity, final String userId, final boolean includePasses, final ResultCallback callback) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		new AsyncTask<String, Integer, String>() {

			@Override
			protected void onPreExecute() {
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
				// A finishing activity skips the request and null is returned.
				if (!activity.isFinishing()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					String ip = prefs.getString("android_server_ip", "");
					ServerApi.getInstance().setServerIp(ip);

					// Literal 1000 rather than RETRY_DELAY_MS; same 1000 to 1999 ms range.
					long delay = 1000 + new Random().nextInt(1000);
					// Retry few times
					for (int i = 0; i < 3; i++) {
						try {
							// Returns at once on success. Three failures wait three times and
							// leave the loop with result still null.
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
				// Dismisses before the isFinishing test.
				try {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				} catch (Exception e) {
					if (AppConstants.DEBUG_ENABLED) {
						e.printStackTrace();
					}
				}
				if (!activity.isFinishing()) {
					// Same six error tests as loadTopScores; other replies reach the callback only
					// when one was given.
					if (result == null) {
						UiUtils.showConnectionErrorDialog(activity);
					}
					else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionDialog(activity);
					}
					else if (result.equals("-1")) {
						UiUtils.showServerErrorDialog(activity);
					}
					else if (result.equals("0")) {
						UiUtils.showRequestRejectedDialog(activity);
					}
					else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDatabaseConnectionErrorDialog(activity);
					}
					else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDatabaseSelectErrorDialog(activity);
					}
					else if (callback != null) {
						callback.onResult(result);
					}
				}
			}
		}.execute("GetMyOpponents.php");
	}

	/**
	 * Loads friend win ratios for userId in category, with includingBeginners forwarded to
	 * getFriendWinRatio.
	 */
	public static void loadFriendWinRatio(final Activity activity, final String userId, final int category, final boolean includingBeginners, final ResultCallback callback) {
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
				// A finishing activity skips the request and null is returned.
				if (!activity.isFinishing()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					String ip = prefs.getString("android_server_ip", "");
					ServerApi.getInstance().setServerIp(ip);

					long delay = 1000 + new Random().nextInt(1000);
					// Retry few times
					for (int i = 0; i < 3; i++) {
						try {
							// Returns at once on success; three failures wait three times and end
							// with result null.
							result = ServerApi.getInstance().getFriendWinRatio(userId, category, includingBeginners);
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
					// Same six error tests as loadTopScores; anything else reaches onResult.
					if (result == null) {
						UiUtils.showConnectionErrorDialog(activity);
					}
					else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionDialog(activity);
					}
					else if (result.equals("-1")) {
						UiUtils.showServerErrorDialog(activity);
					}
					else if (result.equals("0")) {
						UiUtils.showRequestRejectedDialog(activity);
					}
					else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDatabaseConnectionErrorDialog(activity);
					}
					else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDatabaseSelectErrorDialog(activity);
					}
					else {
						callback.onResult(result);
					}
				}
			}
		}.execute("GetFriendRankings.php");
	}

	/**
	 * Same flow as loadFriendWinRatio, but fetches this month's world win ratios. The callback must be
	 * non-null.
	 */
	public static void loadWorldMonthWinRatio(final Activity activity, final String userId, final int category, final boolean includingBeginners, final ResultCallback callback) {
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
				// A finishing activity skips the request and null is returned.
				if (!activity.isFinishing()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					String ip = prefs.getString("android_server_ip", "");
					ServerApi.getInstance().setServerIp(ip);

					long delay = 1000 + new Random().nextInt(1000);
					// Retry few times
					for (int i = 0; i < 3; i++) {
						try {
							// Returns at once on success; three failures wait three times and end
							// with result null.
							result = ServerApi.getInstance().getWorldMonthWinRatio(userId, category, includingBeginners);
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
					// Same six error tests as loadTopScores; anything else reaches onResult.
					if (result == null) {
						UiUtils.showConnectionErrorDialog(activity);
					}
					else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionDialog(activity);
					}
					else if (result.equals("-1")) {
						UiUtils.showServerErrorDialog(activity);
					}
					else if (result.equals("0")) {
						UiUtils.showRequestRejectedDialog(activity);
					}
					else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDatabaseConnectionErrorDialog(activity);
					}
					else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDatabaseSelectErrorDialog(activity);
					}
					else {
						callback.onResult(result);
					}
				}
			}
		}.execute("GetFriendRankings.php");
	}

	/**
	 * Same flow as loadFriendWinRatio, but fetches world win ratios through getWorldWinRatio. The
	 * callback must be non-null.
	 */
	public static void loadWorldWinRatio(final Activity activity, final String userId, final int category, final boolean includingBeginners, final ResultCallback callback) {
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
				// A finishing activity skips the request and null is returned.
				if (!activity.isFinishing()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					String ip = prefs.getString("android_server_ip", "");
					ServerApi.getInstance().setServerIp(ip);

					long delay = 1000 + new Random().nextInt(1000);
					// Retry few times
					for (int i = 0; i < 3; i++) {
						try {
							// Returns at once on success; three failures wait three times and end
							// with result null.
							result = ServerApi.getInstance().getWorldWinRatio(userId, category, includingBeginners);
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
					// Same six error tests as loadTopScores; anything else reaches onResult.
					if (result == null) {
						UiUtils.showConnectionErrorDialog(activity);
					}
					else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionDialog(activity);
					}
					else if (result.equals("-1")) {
						UiUtils.showServerErrorDialog(activity);
					}
					else if (result.equals("0")) {
						UiUtils.showRequestRejectedDialog(activity);
					}
					else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDatabaseConnectionErrorDialog(activity);
					}
					else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDatabaseSelectErrorDialog(activity);
					}
					else {
						callback.onResult(result);
					}
				}
			}
		}.execute("GetFriendRankings.php");
	}

	/**
	 * Loads userId's previous opponents, with includingPasses forwarded, while showing the
	 * loading-friends message.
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
				// A finishing activity skips the request and null is returned.
				if (!activity.isFinishing()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					String ip = prefs.getString("android_server_ip", "");
					ServerApi.getInstance().setServerIp(ip);

					long delay = 1000 + new Random().nextInt(1000);
					// Retry few times
					for (int i = 0; i < 3; i++) {
						try {
							// Returns at once on success; three failures wait three times and end
							// with result null.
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
					// Same six error tests as loadTopScores; anything else reaches onResult.
					if (result == null) {
						UiUtils.showConnectionErrorDialog(activity);
					}
					else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionDialog(activity);
					}
					else if (result.equals("-1")) {
						UiUtils.showServerErrorDialog(activity);
					}
					else if (result.equals("0")) {
						UiUtils.showRequestRejectedDialog(activity);
					}
					else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDatabaseConnectionErrorDialog(activity);
					}
					else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDatabaseSelectErrorDialog(activity);
					}
					else {
						callback.onResult(result);
					}
				}
			}
		}.execute("GetPreviousOpponents.php");
	}

	/**
	 * Overload of updateUser that sends oldEmail, newEmail and password to updateUserDeviceToken.
	 * It shows no progress dialog but does call the callback, which must not be null.
	 */
	public static void updateUser(final Activity activity, final String oldEmail, final String newEmail, final String password, final ResultCallback callback) {
		new AsyncTask<String, String, String>() {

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
				// A finishing activity skips the request and null is returned.
				if (!activity.isFinishing()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					String ip = prefs.getString("android_server_ip", "");
					ServerApi.getInstance().setServerIp(ip);

					long delay = 1000 + new Random().nextInt(1000);
					// Retry few times
					for (int i = 0; i < 3; i++) {
						try {
							// Returns at once on success; three failures wait three times and end
							// with result null.
							result = ServerApi.getInstance().updateUserDeviceToken(oldEmail, newEmail, password);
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
					// Error dialogs still appear even though no progress dialog was shown.
					if (result == null) {
						UiUtils.showConnectionErrorDialog(activity);
					}
					else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionDialog(activity);
					}
					else if (result.equals("-1")) {
						UiUtils.showServerErrorDialog(activity);
					}
					else if (result.equals("0")) {
						UiUtils.showRequestRejectedDialog(activity);
					}
					else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDatabaseConnectionErrorDialog(activity);
					}
					else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDatabaseSelectErrorDialog(activity);
					}
					else {
						callback.onResult(result);
					}
				}
			}
		}.execute("UpdateUser.php");
	}

	/**
	 * Sends nick and the encoded image imgEncoded for email to updateNick, showing the connecting
	 * message.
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
				// A finishing activity skips the request and null is returned.
				if (!activity.isFinishing()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					String ip = prefs.getString("android_server_ip", "");
					ServerApi.getInstance().setServerIp(ip);

					long delay = 1000 + new Random().nextInt(1000);
					// Retry few times
					for (int i = 0; i < 3; i++) {
						try {
							// Returns at once on success; three failures wait three times and end
							// with result null.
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
					// Same six error tests as loadTopScores; anything else reaches onResult.
					if (result == null) {
						UiUtils.showConnectionErrorDialog(activity);
					}
					else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionDialog(activity);
					}
					else if (result.equals("-1")) {
						UiUtils.showServerErrorDialog(activity);
					}
					else if (result.equals("0")) {
						UiUtils.showRequestRejectedDialog(activity);
					}
					else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDatabaseConnectionErrorDialog(activity);
					}
					else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDatabaseSelectErrorDialog(activity);
					}
					else {
						callback.onResult(result);
					}
				}
			}
		}.execute("UpdateNick.php");
	}

	/**
	 * Sets secondaryEmail on the account primaryEmail, with code forwarded to setSecondaryEmail,
	 * while showing the connecting message.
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
				// A finishing activity skips the request and null is returned.
				if (!activity.isFinishing()) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					String ip = prefs.getString("android_server_ip", "");
					ServerApi.getInstance().setServerIp(ip);

					long delay = 1000 + new Random().nextInt(1000);
					// Retry few times
					for (int i = 0; i < 3; i++) {
						try {
							// Returns at once on success; three failures wait three times and end
							// with result null.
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
					// Same six error tests as loadTopScores; anything else reaches onResult.
					if (result == null) {
						UiUtils.showConnectionErrorDialog(activity);
					}
					else if (result.equals("SERVER_BAD_CONNECTION")) {
						UiUtils.showBadConnectionDialog(activity);
					}
					else if (result.equals("-1")) {
						UiUtils.showServerErrorDialog(activity);
					}
					else if (result.equals("0")) {
						UiUtils.showRequestRejectedDialog(activity);
					}
					else if (result.equals("DB_CON_ERROR")) {
						UiUtils.showDatabaseConnectionErrorDialog(activity);
					}
					else if (result.equals("DB_SELECT_DB_ERROR")) {
						UiUtils.showDatabaseSelectErrorDialog(activity);
					}
					else {
						callback.onResult(result);
					}
				}
			}
		}.execute("SetSecondaryEmail.php");
	}

}
