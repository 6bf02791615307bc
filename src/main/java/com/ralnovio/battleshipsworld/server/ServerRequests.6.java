package com.ralnovio.battleshipsworld.server;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.utils.UiUtils;

import java.util.Random;

// Starts background server requests with a progress dialog and retries with a growing delay.
public final class ServerRequests {

    private static final int RETRY_DELAY_MS = 1000;

    private static final Random random = new Random();

    /**
     * Results arrive on the UI thread. onResult gets the raw server string only when it matched
     * none of the error codes the handler recognises.
     */
    public interface ResultCallback {
        void onResult(String result);
        void onError(ServerException error);
    }

    /**
     * Fetches statistics for userID off the UI thread, optionally under a progress dialog.
     * callback must be non-null, because any reply that is not an error code goes straight to
     * callback.onResult.
     */
    public static void loadUserStatistics(Activity activity, String userID, boolean showProgress, boolean refreshCache, ResultCallback callback) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        // An AsyncTask has to be created and executed on the UI thread, so every method in this
        // class must be called from it.
        new AsyncTask<String,Integer,String>(){
            @Override
            protected String doInBackground(String... params) {
                String errorResult = null;
                // If the activity is already closing, the network call is skipped. handleResult
                // ignores the resulting null, because it returns early for a finishing activity.
                if(activity.isFinishing())
                    return errorResult;

                // The server address is read again from preferences for every request, so a
                // changed "android_server_ip" takes effect on the next call. An unset key gives an
                // empty address.
                ServerApi.getInstance().setServerIp(
                        PreferenceManager
                                .getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                // The first wait is 1000 ms plus a random 0 to 999 ms, so clients that fail
                // together do not retry in step. Example: 1400 ms, then 2800 ms, then 5600 ms.
                long delayMillis = RETRY_DELAY_MS + random.nextInt(RETRY_DELAY_MS);
                // At most three calls are made. The first call that returns without a
                // ServerException ends the task with its string.
                for (int retry = 0; retry < 3; retry++) {
                    try {
                        return ServerApi.getInstance().getUserStatistics(userID, refreshCache);
                    } catch (ServerException e) {
                        if (retry == 3) {
                            if (AppConstants.DEBUG_ENABLED)
                                e.printStackTrace();//log for debug
                            errorResult = e.getMessage();
                            return errorResult;
                        }
                    }

                    try {
                        // wait before the next attempt, doubling the delay each time
                        Thread.sleep(delayMillis);
                        // A long that starts below 2000 ms cannot overflow here. The three waits
                        // are at most 1999, 3998 and 7996 ms.
                        delayMillis *= 2;
                    } catch (InterruptedException e) {
                        // interruption occurred while calling `Thread.sleep`
                        Thread.currentThread().interrupt();
                        // Restoring the interrupt flag keeps the interruption visible to the
                        // thread's owner. The task then reports null, which handleResult shows as
                        // no response.
                        return errorResult;
                    }

                }
                // Reached only when every attempt threw a ServerException.
                return errorResult;
            }

            @Override
            protected void onPreExecute() {
                if(activity.isFinishing())
                    return;

                // The dialog is shown only on request. handleResult dismisses it only if it is
                // showing, so the false case needs no cleanup.
                if(showProgress) {
                    // Showing a dialog on a window that is no longer valid throws. Such a failure
                    // is only logged, and the request still runs.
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
                handleResult(result);
            }

            // Runs on the UI thread after doInBackground. For a finishing activity nothing is
            // done: the dialog is not dismissed and no error is shown.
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

                // null must be tested before any equals call. Each known code maps to its own
                // error message, and every other string is passed on as the payload.
                if(result==null){
                    UiUtils.showNoResponseError(activity);
                }else if(result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnectionError(activity);
                }else if(result.equals("-1")){
                    UiUtils.showRequestFailedError(activity);
                }else if(result.equals("0")) {
                    UiUtils.showNoResultError(activity);
                }else if(result.equals("DB_CON_ERROR")){
                    UiUtils.showDbConnectionError(activity);
                }else if(result.equals("DB_SELECT_DB_ERROR")){
                    UiUtils.showDbSelectError(activity);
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
     * Loads the app list. Unlike the other requests, it makes the network call even when the
     * activity is finishing and always shows the dialog. It also tolerates a null callback.
     */
    public static void loadAppInfo(Activity activity, boolean refreshCache, ResultCallback callback) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String,Integer,String>(){
            @Override
            protected String doInBackground(String... params) {
                String errorResult = null;
                ServerApi.getInstance().setServerIp(
                        PreferenceManager
                                .getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                // Same backoff as loadUserStatistics, starting between 1000 and 1999 ms and
                // doubling after each failed attempt.
                long delayMillis = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                for (int retry = 0; retry < 3; retry++) {
                    try {
                        return ServerApi.getInstance().getAndroidWbgApps(refreshCache);
                    } catch (ServerException e) {
                        // Every failed attempt is logged here, not just the last one.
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
                // Here the dialog is dismissed before the isFinishing check, so it is closed even
                // when the activity is going away.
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

                // There is no "0" case in this handler, so a "0" reply reaches the callback as
                // data.
                if(result==null){
                    UiUtils.showNoResponseError(activity);
                }else if(result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnectionError(activity);
                }else if(result.equals("-1")) {
                    UiUtils.showRequestFailedError(activity);
                }else if(result.equals("DB_CON_ERROR")){
                    UiUtils.showDbConnectionError(activity);
                }else if(result.equals("DB_SELECT_DB_ERROR")){
                    UiUtils.showDbSelectError(activity);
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
     * Friend rankings for userID, with limit passed through to the server. Retry, dialog and error
     * handling match loadUserStatistics, except that the dialog is always shown.
     */
    public static void loadFriendRankings(Activity activity, String userID, int limit, boolean refreshCache, ResultCallback callback) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String,String,String>(){
            @Override
            protected String doInBackground(String... params) {
                String errorResult = null;

                if(activity.isFinishing())
                    return errorResult;

                ServerApi.getInstance().setServerIp(
                        PreferenceManager
                                .getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                // Same backoff as the other requests, doubling from a jittered start of 1000 to
                // 1999 ms.
                long delayMillis = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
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
                // Checked before touching the dialog, so nothing is done for a closing activity.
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
                // The same error codes as loadUserStatistics, including "0". Anything else goes to
                // callback, which must be non-null.
                if(result==null){
                    UiUtils.showNoResponseError(activity);
                }else if(result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnectionError(activity);
                }else if(result.equals("-1")) {
                    UiUtils.showRequestFailedError(activity);
                }else if(result.equals("0")) {
                    UiUtils.showNoResultError(activity);
                }else if(result.equals("DB_CON_ERROR")){
                    UiUtils.showDbConnectionError(activity);
                }else if(result.equals("DB_SELECT_DB_ERROR")){
                    UiUtils.showDbSelectError(activity);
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
     * Asks the server to start a password reset for email. The dialog is always shown, and the
     * reply is handled like the other requests.
     */
    public static void requestPasswordReset(Activity activity, String email, ResultCallback callback) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String,String,String>(){
            @Override
            protected String doInBackground(String... params) {
                String errorResult = null;

                if(activity.isFinishing())
                    return errorResult;

                ServerApi.getInstance().setServerIp(
                        PreferenceManager
                                .getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                // Same jittered, doubling backoff over three attempts.
                long delayMillis = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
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
                // Nothing is done once the activity is finishing, including the dialog dismissal.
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
                // Known error codes show their messages. Any other reply goes to callback, which
                // must be non-null.
                if(result==null){
                    UiUtils.showNoResponseError(activity);
                }else if(result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnectionError(activity);
                }else if(result.equals("-1")) {
                    UiUtils.showRequestFailedError(activity);
                }else if(result.equals("0")) {
                    UiUtils.showNoResultError(activity);
                }else if (result.equals("DB_CON_ERROR")) {
                    UiUtils.showDbConnectionError(activity);
                }else if (result.equals("DB_SELECT_DB_ERROR")) {
                    UiUtils.showDbSelectError(activity);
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
     * the server. Dialog, retry and result handling match loadFriendRankings.
     */
    public static void loadRankingsPage(Activity activity, String countryCode, String userID, int page, boolean refreshCache, ResultCallback callback) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String,String,String>(){
            @Override
            protected String doInBackground(String... params) {
                String errorResult = null;

                if(activity.isFinishing())
                    return errorResult;

                ServerApi.getInstance().setServerIp(
                        PreferenceManager
                                .getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                // Same jittered, doubling backoff over three attempts.
                long delayMillis = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
                for (int retry = 0; retry < 3; retry++) {
                    try {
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
                // Known error codes show their messages. Any other reply goes to callback, which
                // must be non-null.
                if(result==null){
                    UiUtils.showNoResponseError(activity);
                }else if(result.equals("SERVER_BAD_CONNECTION")) {
                    UiUtils.showBadConnectionError(activity);
                }else if(result.equals("-1")) {
                    UiUtils.showRequestFailedError(activity);
                }else if(result.equals("0")) {
                    UiUtils.showNoResultError(activity);
                }else if(result.equals("DB_CON_ERROR")){
                    UiUtils.showDbConnectionError(activity);
                }else if(result.equals("DB_SELECT_DB_ERROR")){
                    UiUtils.showDbSelectError(activity);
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
     * Sends openForRandomGame for userID while the pairing dialog is shown. A reply that is not an
     * error code goes to callback, which must be non-null.
     */
    public static void setOpenForRandomGame(Activity activity, String userID, String openForRandomGame, ResultCallback callback) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String,String,String>(){
            @Override
            protected String doInBackground(String... params) {
                String errorResult = null;
                if(activity.isFinishing())
                    return errorResult;

                ServerApi.getInstance().setServerIp(
                        PreferenceManager
                                .getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                // Same jittered, doubling backoff over three attempts.
                long delayMillis = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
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
                // Nothing is done once the activity is finishing.
                if(activity.isFinishing())
                    return;

                if(progressDialog!=null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Same error code mapping as the other requests, including "0".
                if(result==null){
                    UiUtils.showNoResponseError(activity);
                }else if(result.equals("SERVER_BAD_CONNECTION")){
                    UiUtils.showBadConnectionError(activity);
                }else if(result.equals("-1")){
                    UiUtils.showRequestFailedError(activity);
                }else if(result.equals("0")) {
                    UiUtils.showNoResultError(activity);
                }else if(result.equals("DB_CON_ERROR")){
                    UiUtils.showDbConnectionError(activity);
                }else if(result.equals("DB_SELECT_DB_ERROR")){
                    UiUtils.showDbSelectError(activity);
                }else {
                    callback.onResult(result);
                }
            }
        }.execute("UpdateUser.php");
    }

    /**
     * Asks the server to remove gameId for user_id, passing mOpponentPlayerNumber through
     * unchanged. The removal dialog is always shown.
     */
    public static void removeFinishedGame(Activity activity, String mOpponentPlayerNumber, String gameId, String user_id, ResultCallback callback) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        new AsyncTask<String,String,String>(){
            @Override
            protected String doInBackground(String... params) {
                String errorResult = null;

                if(activity.isFinishing())
                    return errorResult;

                ServerApi.getInstance().setServerIp(
                        PreferenceManager
                                .getDefaultSharedPreferences(activity.getApplicationContext())
                                .getString("android_server_ip", ""));

                // Same jittered, doubling backoff over three attempts.
                long delayMillis = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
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
                // Nothing is done once the activity is finishing, so the dialog is left alone.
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

                // Known error codes show their messages. Any other reply goes to callback, which
                // must be non-null.
                if(result==null){
                    UiUtils.showNoResponseError(activity);
                }else if(result.equals("SERVER_BAD_CONNECTION")){
                    UiUtils.showBadConnectionError(activity);
                }else if(result.equals("-1")){
                    UiUtils.showRequestFailedError(activity);
                }else if(result.equals("0")) {
                    UiUtils.showNoResultError(activity);
                }else if(result.equals("DB_CON_ERROR")){
                    UiUtils.showDbConnectionError(activity);
                }else if(result.equals("DB_SELECT_DB_ERROR")){
                    UiUtils.showDbSelectError(activity);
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

}
