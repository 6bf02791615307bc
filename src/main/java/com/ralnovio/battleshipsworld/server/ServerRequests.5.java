package com.ralnovio.battleshipsworld.server;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.utils.UiUtils;

import java.util.Random;

/**
 * Each method runs one ServerApi call in an AsyncTask and retries it up to three times on
 * ServerException. It then turns known reply strings into error dialogs on the main thread. Any
 * other non-null reply counts as success.
 */
public final class ServerRequests {
	
	/**
	 * onResult runs on the main thread from onPostExecute. It only receives non-null replies that
	 * matched none of the caller's error checks.
	 */
	public interface ResultCallback {
		void onResult(String result);
		void onError(ServerException exception);
	}

	/**
	 * Base wait before the first retry. The random jitter added to it is also below this value, so
	 * the first wait is 1000 to 1999 ms.
	 */
	private static final int RETRY_DELAY_MS = 1000;
	private static final Random random = new Random();
	
	/**
	 * Call from the main thread, because the progress dialog is built here and the task is started
	 * with execute. Nothing is shown or delivered if the activity is finishing when the reply
	 * arrives.
	 */
	public static void logIn(final Activity activity, final String userNick, final String userPass, final ResultCallback callback) {
		final ProgressDialog progressDlg = new ProgressDialog(activity);

		AsyncTask<String, String, String> queryTask = new AsyncTask<String, String, String>() {
	        @Override
	        protected String doInBackground(String... serverPhpFileToCallAsParams) {
	        	String result = null;

	        	if (!activity.isFinishing()) {
	        		// ServerApi is a shared instance that is pointed at the stored address on
	        		// every request. A changed preference therefore applies to the next call
	        		// without a restart.
	        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		        	ServerApi.getInstance().setServerIp(preferences.getString("android_server_ip", "")); // server address stored in the preferences

		        	// randomized delay, doubled after each failed attempt
		        	long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
					// Up to three attempts. A success returns at once, and result is only assigned
					// on that path, so it stays null after failures. Example with a starting delay
					// of 1500 ms: waits of 1500, 3000 and 6000 ms, about 10.5 s in all before null
					// is handed to onPostExecute.
					for (int i = 0; i < 3; i++)   {
						try {
							result = ServerApi.getInstance().loginWithEmail(userNick, userPass);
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
									// Keep the interrupt status set for the worker thread. result
									// is still null here, so the user sees a connection error and
									// no further attempt is made.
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
	        	// Skip all UI work once the activity is finishing, so no dialog is opened on a
	        	// window that is going away.
	        	if (!activity.isFinishing()) {
	        		// A failure to dismiss is only logged, so the reply below is still handled.
	        		try {
						if (progressDlg != null && progressDlg.isShowing())
							progressDlg.dismiss();
	        		} catch (Exception ex) {
	        			if (AppConstants.DEBUG_ENABLED)
	        				ex.printStackTrace();
	        		}

	        		// null means every attempt threw, or the wait between attempts was
	        		// interrupted.
	        		if (result == null)
	        			UiUtils.showConnectionError(activity);
	        		else {
	        			// The error strings are checked before the callback, so a reply equal to
	        			// one of them never reaches onResult. For this endpoint "0" means the
	        			// login was rejected and "2" means the account is locked.
	        			if (result.equals("SERVER_BAD_CONNECTION"))
	        				UiUtils.showBadConnection(activity);
	        			else if (result.equals("-1"))
	        				UiUtils.showServerError(activity);
	        			else if (result.equals("0"))
	        				UiUtils.showInvalidLogin(activity);
	        			else if (result.equals("2"))
	        				UiUtils.showAccountLocked(activity);
	        			else if (result.equals("DB_CON_ERROR"))
	        				UiUtils.showDbConnectionError(activity);
	        			else if (result.equals("DB_SELECT_DB_ERROR"))
	        				UiUtils.showDbSelectError(activity);
	        			else 
	        				callback.onResult(result);
	        		}
	        	}
	        }

	        @Override
	        protected void onPreExecute() {
	        	// The dialog stays hidden if the activity is already finishing. onPostExecute
	        	// checks isShowing before dismissing, so that case needs no extra handling.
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
		// Tasks started with execute share one serial background worker on current Android
		// versions. A request sitting in its retry waits therefore holds up the next one.
		queryTask.execute("LoginWithEmailCheckBlock.php");
	}
	
	/**
	 * There is no callback here, so success is reported only by the toast at the end of
	 * onPostExecute.
	 */
	public static void addFriendByEmail(final Activity activity, final String userNick, final String userPass, final String userEmail) {
		final ProgressDialog progressDlg = new ProgressDialog(activity);

		AsyncTask<String, String, String> queryTask = new AsyncTask<String, String, String>() {
	        @Override
	        protected String doInBackground(String... serverPhpFileToCallAsParams) {
	        	String result = null;

	        	if (!activity.isFinishing()) {
	        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		        	ServerApi.getInstance().setServerIp(preferences.getString("android_server_ip", "")); // server address stored in the preferences

		        	// randomized delay, doubled after each failed attempt
		        	long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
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
	    			UiUtils.showConnectionError(activity);
	        		else {
	        			// The codes differ from logIn: "2" means the user was not found rather
	        			// than a locked account, and "" means no registered player matches.
	        			// "10001" means the player is already in the list. Any other reply,
	        			// including unknown codes, is reported as a successful add.
	        			if (result.equals("SERVER_BAD_CONNECTION"))
	        				UiUtils.showBadConnection(activity);
	        			else if (result.equals("-1"))
	        				UiUtils.showServerError(activity);
	        			else if (result.equals("0"))
	        				UiUtils.showGenericError(activity);
	        			else if (result.equals("DB_CON_ERROR"))
	        				UiUtils.showDbConnectionError(activity);
	        			else if (result.equals("DB_SELECT_DB_ERROR"))
	        				UiUtils.showDbSelectError(activity);
	        			else if (result.equals(""))
	        				UiUtils.showMessageDialog(
	        						activity,
	        						activity.getString(R.string.no_such_player),
	        						activity.getString(R.string.user_is_not_reg));
	        			else if (result.equals("10001"))
	        				UiUtils.showMessageDialog(
	        						activity,
	        						activity.getString(R.string.bw),
	        						activity.getString(R.string.user_already_in_list));
	        			else if (result.equals("2"))
	        				UiUtils.showMessageDialog(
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
	 * messageID is passed unchanged to the server. Replies that are not error strings go to the
	 * callback.
	 */
	public static void rejectInvitation(final Activity activity, final String userNick, final String userPass, final String messageID, final ResultCallback callback) {
		final ProgressDialog progressDlg = new ProgressDialog(activity);

		AsyncTask<String, String, String> queryTask = new AsyncTask<String, String, String>() {
	        @Override
	        protected String doInBackground(String... serverPhpFileToCallAsParams) {
	        	String result = null;

	        	if (!activity.isFinishing()) {
	        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
	        		ServerApi.getInstance().setServerIp(preferences.getString("android_server_ip", "")); // server address stored in the preferences

		        	// randomized delay, doubled after each failed attempt
		        	long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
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
	        			UiUtils.showConnectionError(activity);
	        		else {
	        			if (result.equals("SERVER_BAD_CONNECTION"))
	        				UiUtils.showBadConnection(activity);
	        			else if (result.equals("-1"))
	        				UiUtils.showServerError(activity);
	        			else if (result.equals("0"))
	        				UiUtils.showGenericError(activity);
	        			else if (result.equals("DB_CON_ERROR"))
	        				UiUtils.showDbConnectionError(activity);
	        			else if (result.equals("DB_SELECT_DB_ERROR"))
	        				UiUtils.showDbSelectError(activity);        			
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
	 * No progress dialog is shown for this request, but failures still surface as dialogs.
	 */
	public static void getMessages(final Activity activity, final String userNick, final String userPass, final String lastCheck, final String androidID, final ResultCallback callback) {
		AsyncTask<String, String, String> queryTask = new AsyncTask<String, String, String>() {
	        @Override
	        protected String doInBackground(String... serverPhpFileToCallAsParams) {
	        	String result = null;	        	

	        	if (!activity.isFinishing()) {
	        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		        	ServerApi.getInstance().setServerIp(preferences.getString("android_server_ip", "")); // server address stored in the preferences
	        	
		        	// randomized delay, doubled after each failed attempt
		        	long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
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
	        		if (result == null)
	        			UiUtils.showConnectionError(activity);
	        		else {
	        			// Besides the shared error strings, an empty reply means there is nothing
	        			// to deliver. It is dropped without calling the callback.
	        			if (result.equals("SERVER_BAD_CONNECTION"))
	        				UiUtils.showBadConnection(activity);
	        			else if (result.equals("-1"))
	        				UiUtils.showServerError(activity);
	        			else if (result.equals("0"))
	        				UiUtils.showGenericError(activity);
	        			else if (result.equals("DB_CON_ERROR"))
	        				UiUtils.showDbConnectionError(activity);
	        			else if (result.equals("DB_SELECT_DB_ERROR"))
	        				UiUtils.showDbSelectError(activity);
	        			else if (result.equals(""))
	        				return;
	        			else
	        				callback.onResult(result);
	        		}
	        	}
	        }

	        @Override
	        protected void onPreExecute() {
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
	 * The six identifiers are passed to regGuestUser in the same order as these parameters.
	 */
	public static void registerGuestUser(final Activity activity, final String fbName, final String androidDeviceIdorFacebookId,	final String androidDeviceID, final String fbEmail, final String androidID, final String fbPass, final ResultCallback callback) {
		final ProgressDialog progressDlg = new ProgressDialog(activity);

		AsyncTask<String, String, String> queryTask = new AsyncTask<String, String, String>() {
	        @Override
	        protected String doInBackground(String... serverPhpFileToCallAsParams) {
	        	String result = null;

	        	if (!activity.isFinishing()) {
	        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		        	ServerApi.getInstance().setServerIp(preferences.getString("android_server_ip", "")); // server address stored in the preferences

		        	// randomized delay, doubled after each failed attempt
		        	long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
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

					if (result == null)
	    				UiUtils.showConnectionError(activity);
					else {
						if (result.equals("SERVER_BAD_CONNECTION"))
							UiUtils.showBadConnection(activity);
						else if (result.equals("-1"))
							UiUtils.showServerError(activity);
						else if (result.equals("0"))
							UiUtils.showGenericError(activity);
						else if (result.equals("DB_CON_ERROR"))
							UiUtils.showDbConnectionError(activity);
						else if (result.equals("DB_SELECT_DB_ERROR"))
							UiUtils.showDbSelectError(activity);
						else
							callback.onResult(result);
					}
				}
	        }

	        @Override
	        protected void onPreExecute() {
	        	if (!activity.isFinishing()) {
	        		try {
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

	
	public static void searchUser(final Activity activity, final String userNick, final String searchedNick, final boolean isAddFriendSearch, final ResultCallback callback) {
		final ProgressDialog progressDlg = new ProgressDialog(activity);

		AsyncTask<String, String, String> queryTask = new AsyncTask<String, String, String>() {
	        @Override
	        protected String doInBackground(String... serverPhpFileToCallAsParams) {
	        	String result = null;

	        	if (!activity.isFinishing()) {
	        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		        	ServerApi.getInstance().setServerIp(preferences.getString("android_server_ip", "")); // server address stored in the preferences

		        	// randomized delay, doubled after each failed attempt
		        	long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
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
	        		// resources instead of showConnectionError.
	        		if (result == null)
	        			UiUtils.showMessageDialog(
	        					activity,
	        					activity.getString(R.string.communication_error),
	        					activity.getString(R.string.could_not_connect_try_later));
	        		else {
	        			// An empty reply means the searched nick is not registered, and that nick
	        			// is formatted into the message.
	        			if (result.equals("SERVER_BAD_CONNECTION"))
	        				UiUtils.showBadConnection(activity);
	        			else if (result.equals("-1"))
	        				UiUtils.showServerError(activity);
	        			else if (result.equals("0"))
	        				UiUtils.showGenericError(activity);
	        			else if (result.equals("DB_CON_ERROR"))
	        				UiUtils.showDbConnectionError(activity);
	        			else if (result.equals("DB_SELECT_DB_ERROR"))
	        				UiUtils.showDbSelectError(activity);
	        			else if (result.equals(""))
	        				UiUtils.showMessageDialog(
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
	 * No progress dialog is shown for this request. showMessageDialog is only forwarded to the
	 * server call, and non-error replies go to the callback.
	 */
	public static void getMessageCountAndAppVersion(final Activity activity, final String userNick, final boolean showMessageDialog, final ResultCallback callback) {
		AsyncTask<String, String, String> queryTask = new AsyncTask<String, String, String>() {
	        @Override
	        protected String doInBackground(String... serverPhpFileToCallAsParams) {
	        	String result = null;	        	

	        	if (!activity.isFinishing()) {
	        		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		        	ServerApi.getInstance().setServerIp(preferences.getString("android_server_ip", "")); // server address stored in the preferences

		        	// randomized delay, doubled after each failed attempt
		        	long delay = RETRY_DELAY_MS + new Random().nextInt(RETRY_DELAY_MS);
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
	        		if (result == null)
	        			UiUtils.showConnectionError(activity);
	        		else {
	        			if (result.equals("SERVER_BAD_CONNECTION"))
	        				UiUtils.showBadConnection(activity);
	        			else if (result.equals("-1"))
	        				UiUtils.showServerError(activity);
	        			else if (result.equals("0"))
	        				UiUtils.showGenericError(activity);
	        			else if (result.equals("DB_CON_ERROR"))
	        				UiUtils.showDbConnectionError(activity);
	        			else if (result.equals("DB_SELECT_DB_ERROR"))
	        				UiUtils.showDbSelectError(activity);
	        			else
	        				callback.onResult(result);
	        		}
	        	}
	        }

	        @Override
	        protected void onPreExecute() {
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

}
