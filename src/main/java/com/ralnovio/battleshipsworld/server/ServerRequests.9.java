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
 * Static helpers that each run one server call on an AsyncTask while a progress dialog is shown.
 * Each call gets up to three attempts with growing delays, and a shared set of sentinel replies is
 * mapped to error dialogs. Call these on the UI thread, because AsyncTask.execute and
 * ProgressDialog need it.
 */
public final class ServerRequests {
    private static final Random random = new Random();

    /**
     * Receives the raw reply only when it matched none of the error sentinels. The methods in this
     * class report failures through UiUtils themselves and do not call onError.
     */
    public interface ResultCallback {
        void onResult(String s);
        void onError(ServerException e);
    }

    /**
     * Base delay and jitter bound. The first backoff is 1000 plus 0 to 999, so it falls between
     * 1000 and 1999 ms.
     */
    private static final int RETRY_DELAY_MS = 1000;



    /**
     * Loads one page of the world month rankings for countryCode. The reply string goes to the
     * callback without parsing.
     */
    public static void loadWorldRankings2(final Activity activity, final String countryCode, final int pageNumber, final boolean lowestScroe,
                                          final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);

        final AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                String response = null;
                if (!activity.isFinishing()) {
                    // The server address is reread from the default preferences on every request
                    // and pushed into the ServerApi instance, so a changed "android_server_ip"
                    // applies from the next call.
                    ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                            .getString("android_server_ip", ""));
                    // randomised start delay, doubled after each failed attempt
                    long backoff = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    // The counter advances only after a completed sleep. An interrupt leaves the
                    // loop without advancing it.
                    int i = 0;
                    while (i < 3) {
                        try {
                            // Only a ServerException leads to another attempt. A successful reply
                            // leaves the loop at once.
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
                                // With a starting backoff of 1500 ms, three failures wait 1500,
                                // 3000 and 6000 ms, about 10.5 s in total.
                                Thread.sleep(backoff);
                                backoff *= 2;
                                ++i;
                            } catch (InterruptedException e1) {
                                // Restore the interrupt flag on the worker thread and stop
                                // retrying. Response is still null at this point.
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
                // A finishing activity gets neither an error dialog nor the callback.
                if (activity.isFinishing()) {
                    return;
                }

                try {
                    // dismiss() can throw once the window is detached. The exception is swallowed
                    // so that result handling still runs.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (final Exception ex) {
                    if (AppConstants.DEBUG_ENABLED) {
                        ex.printStackTrace();
                    }
                }

                // Sentinels are matched exactly and case-sensitively. Any other reply is treated
                // as a successful payload.
                boolean hasError = false;
                // Null means no reply was obtained. Either every attempt threw, the worker was
                // interrupted, or the activity was already finishing when doInBackground began.
                if (response == null) {
                    hasError = true;
                    UiUtils.showNoResponseError(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    hasError = true;
                    UiUtils.showBadConnectionError(activity);
                } else if (response.equals("-1")) {
                    hasError = true;
                    UiUtils.showRequestFailedError(activity);
                } else if (response.equals("0")) {
                    hasError = true;
                    UiUtils.showEmptyResultError(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    hasError = true;
                    UiUtils.showDbConnectionError(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    hasError = true;
                    UiUtils.showDbSelectError(activity);
                }

                if (hasError) {
                    return;
                }

                // onPostExecute runs on the UI thread, so the callback may update views directly.
                callback.onResult(response);
            }

            @Override
            protected void onPreExecute() {
                // Showing a dialog on a finishing activity throws. The check avoids that case, and
                // the catch covers a window that goes away in between.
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
     * Fetches opponentId's stats using accessKey. Unlike the other methods, onPreExecute here
     * shows the dialog without checking isFinishing.
     */
    public static void loadOpponentStats(final Activity activity, final String accessKey, final String opponentId,
                                         final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);

        final AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                String response = null;
                if (!activity.isFinishing()) {
                    ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                            .getString("android_server_ip", ""));
                    // Same schedule as above: three attempts, each failure followed by a doubling
                    // sleep, e.g. 1200, 2400 and 4800 ms.
                    long backoff = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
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

                // Here the dialog is dismissed before the isFinishing check, so it closes even
                // when the activity is finishing and the result is dropped.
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
                    UiUtils.showNoResponseError(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    hasError = true;
                    UiUtils.showBadConnectionError(activity);
                } else if (response.equals("-1")) {
                    hasError = true;
                    UiUtils.showRequestFailedError(activity);
                } else if (response.equals("0")) {
                    hasError = true;
                    UiUtils.showEmptyResultError(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    hasError = true;
                    UiUtils.showDbConnectionError(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    hasError = true;
                    UiUtils.showDbSelectError(activity);
                }

                if (hasError) {
                    return;
                }

                callback.onResult(response);
            }

            @Override
            protected void onPreExecute() {
                // If show() throws, the request still runs. Only the dialog is lost.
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
     * Sends an invitation to friendEmail for gameType through sendInvitationWithLimit, with the
     * same retry and error handling as the other requests.
     */
    public static void sendInvitation(final Activity activity, final String accessKey, final String friendEmail,
                                      final String gameType, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);

        final AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                String response = null;
                if (!activity.isFinishing()) {
                    ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                            .getString("android_server_ip", ""));
                    long backoff = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    for (int i = 0; i < 3; i++) {
                        try {
                            response = ServerApi.getInstance().sendInvitationWithLimit(accessKey, friendEmail, gameType);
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
                // The dialog stays open if the activity is finishing, because of the early return
                // above.
                try {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (final Exception ex) {
                    if (AppConstants.DEBUG_ENABLED){
                        ex.printStackTrace();
                    }
                }

                boolean hasError = false;
                if (response == null) {
                    hasError = true;
                    UiUtils.showNoResponseError(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    hasError = true;
                    UiUtils.showBadConnectionError(activity);
                } else if (response.equals("-1")) {
                    hasError = true;
                    UiUtils.showRequestFailedError(activity);
                } else if (response.equals("0")) {
                    hasError = true;
                    UiUtils.showEmptyResultError(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    hasError = true;
                    UiUtils.showDbConnectionError(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    hasError = true;
                    UiUtils.showDbSelectError(activity);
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

        task.execute("SendInvitationWithLimit.php");
    }

    /**
     * Fetches the caller's month rank in the world for countryCode, honouring lowestScroe.
     */
    public static void loadMyMonthRank(final Activity activity, final String countryCode, final boolean lowestScroe,
                                       final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);

        final AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... params) {
                String response = null;
                if (!activity.isFinishing()) {
                    ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                            .getString("android_server_ip", ""));
                    long backoff = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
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
                boolean hasError = false;
                if (response == null) {
                    hasError = true;
                    UiUtils.showNoResponseError(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    hasError = true;
                    UiUtils.showBadConnectionError(activity);
                } else if (response.equals("-1")) {
                    hasError = true;
                    UiUtils.showRequestFailedError(activity);
                } else if (response.equals("0")) {
                    hasError = true;
                    UiUtils.showEmptyResultError(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    hasError = true;
                    UiUtils.showDbConnectionError(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    hasError = true;
                    UiUtils.showDbSelectError(activity);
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
     * Loads one page of friend rankings for the user identified by accessKey.
     */
    public static void loadFriendRankings3(final Activity activity, final String accessKey, final int pageNumber,
                                           final boolean lowestScroe, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);

        final AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                String response = null;
                if (!activity.isFinishing()) {
                    ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                            .getString("android_server_ip", ""));
                    long backoff = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    for (int i = 0; i < 3; i++) {
                        try {
                            response = ServerApi.getInstance().getFriendRankings(accessKey, pageNumber,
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

                boolean hasError = false;
                if (response == null) {
                    hasError = true;
                    UiUtils.showNoResponseError(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    hasError = true;
                    UiUtils.showBadConnectionError(activity);
                } else if (response.equals("-1")) {
                    hasError = true;
                    UiUtils.showRequestFailedError(activity);
                } else if (response.equals("0")) {
                    hasError = true;
                    UiUtils.showEmptyResultError(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    hasError = true;
                    UiUtils.showDbConnectionError(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    hasError = true;
                    UiUtils.showDbSelectError(activity);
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
     * Blocks receiverEmail for the user identified by accessKey, sending reason along with the
     * request.
     */
    public static void blockUser(final Activity activity, final String accessKey, final String receiverEmail,
                                 final String reason, final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);

        final AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                String response = null;
                if (!activity.isFinishing()) {
                    ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                            .getString("android_server_ip", ""));
                    long backoff = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    for (int i = 0; i < 3; i++) {
                        try {
                            response = ServerApi.getInstance().blockEmail(accessKey, receiverEmail, reason);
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

                boolean hasError = false;
                if (response == null) {
                    hasError = true;
                    UiUtils.showNoResponseError(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    hasError = true;
                    UiUtils.showBadConnectionError(activity);
                } else if (response.equals("-1")) {
                    hasError = true;
                    UiUtils.showRequestFailedError(activity);
                } else if (response.equals("0")) {
                    hasError = true;
                    UiUtils.showEmptyResultError(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    hasError = true;
                    UiUtils.showDbConnectionError(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    hasError = true;
                    UiUtils.showDbSelectError(activity);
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

        task.execute("blockEmail");

    }

    /**
     * Loads the achievements for accessKey. userDialogOnError is only forwarded to
     * getMyAchievementsInternal and does not affect the dialogs shown here.
     */
    public static void loadMyAchievements(final Activity activity, final String accessKey, final boolean userDialogOnError,
                                          final ResultCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);

        final AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(final String... params) {
                String response = null;
                if (!activity.isFinishing()) {
                    ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                            .getString("android_server_ip", ""));
                    // Starts between 1000 and 1999 ms and doubles after each failed attempt.
                    long backoff = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                    for (int i = 0; i < 3; i++) {
                        try {
                            response = ServerApi.getInstance().getMyAchievementsInternal(accessKey,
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

                // Unlike the other methods, "0" is not treated as an error here, so a reply of "0"
                // is passed to the callback.
                boolean hasError = false;
                if (response == null) {
                    hasError = true;
                    UiUtils.showNoResponseError(activity);
                } else if (response.equals("SERVER_BAD_CONNECTION")) {
                    hasError = true;
                    UiUtils.showBadConnectionError(activity);
                } else if (response.equals("-1")) {
                    hasError = true;
                    UiUtils.showRequestFailedError(activity);
                } else if (response.equals("DB_CON_ERROR")) {
                    hasError = true;
                    UiUtils.showDbConnectionError(activity);
                } else if (response.equals("DB_SELECT_DB_ERROR")) {
                    hasError = true;
                    UiUtils.showDbSelectError(activity);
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

}
