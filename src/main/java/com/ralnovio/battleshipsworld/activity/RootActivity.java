/*
 * Runs the startup sequence: it shows the logo, checks the network, and then runs a chain of
 * asynchronous steps. The steps are a license check (skipped when DEBUG_ENABLED), a server address
 * lookup, a game configuration load, checks for a blocked account or banned version, and an
 * automatic login with stored credentials. Each server result is posted back through mainHandler;
 * when that handler is null the result only finishes the activity. The chain ends in one of two
 * ways. It may start the main menu or root menu through intent actions and finish. Otherwise it
 * leaves a message on screen. progressDialog is shown in connectToServer and dismissed by
 * whichever step ends the chain.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.ads.AdManagerConfig;
import com.ralnovio.battleshipsworld.server.ServerApi;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.GameConfigParser;
import com.ralnovio.battleshipsworld.utils.ImageLoader;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;

import java.util.Locale;

public class RootActivity extends Activity {
	private static final String TAG = "RootActivity";
	private ImageView logoView;
	private Button connectButton;
	/**
	 * Stays null when onCreate found no network, because the server chain is never started in that
	 * case.
	 */
	private Handler mainHandler;
	/**
	 * Created and shown in connectToServer, which runs before either of the other request methods,
	 * so later callbacks find it set.
	 */
	private ProgressDialog progressDialog;
	private LicenseCheckerCallback licenseCallback;
	private LicenseChecker licenseChecker;

	/**
	 * Logs into the server with the given credentials and opens the main menu
	 * on success, otherwise the root menu.
	 */

	private void loginWithCredentials(final String email, final String password) {
		ServerRequests.loginWithEmail(this, email, password, new ServerRequests.ResultCallback() {
			
			@Override
			public void onError(ServerException exception) {
				// A login failure only dismisses the dialog; the activity stays on the logo screen
				// without navigating anywhere.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			
			@Override
			public void onResult(final String response) {
				if (mainHandler == null) {
					RootActivity.this.finish();
				} else {
					mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if (AppConstants.DEBUG_ENABLED) {
								System.out.println(response);
							}
							// A successful reply has the form "X|Y", which splits into the email X
							// and the nickname Y. A reply with no bar splits to one part, and so
							// does any other shape that is not exactly two parts; such a reply
							// opens the root menu instead.
							String[] results = response.split("\\|");
							if (results.length == 2) {
								final Editor editor = PreferenceManager.getDefaultSharedPreferences(RootActivity.this).edit();
								// Lower-cased with Locale.ROOT, the same normalization onCreate
								// applies, so the stored email does not depend on the device
								// locale.
								editor.putString("email", results[0].toLowerCase(Locale.ROOT));
								editor.putString("nickname", results[1]);
								editor.commit();
								// fetch the user's image
								new ImageLoader(getApplicationContext()).getBitmap(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""));
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								// Finishing right after starting the next screen removes this
								// activity from the back stack, so Back does not return to the
								// logo.
								startActivity(new Intent("com.ralnovio.battleshipsworld.activity.MAINMENU"));
								RootActivity.this.finish();
							} else {
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								startActivity(new Intent("com.ralnovio.battleshipsworld.activity.ROOTMENU"));
								RootActivity.this.finish();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Shows a progress dialog, fetches the server address and stores it before
	 * loading the game configuration.
	 */
	private void connectToServer() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		// Not cancelable, so the user cannot dismiss it while the chain runs; only a step that
		// ends the chain dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
		ServerRequests.checkServerConnection(this, new ServerRequests.ResultCallback() {
			@Override
			public void onError(ServerException exception) {
				// On failure the screen stays on the logo with the connect button still disabled
				// from initLayout.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			
			@Override
			public void onResult(final String response) {
				if (mainHandler == null) {
					RootActivity.this.finish();
				} else {
					mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							if (AppConstants.DEBUG_ENABLED) {
								System.out.println("connectToServer::response " + response);
							}
							// The response is used as the server address without changes. It is
							// set on ServerApi and saved under two keys with the same value before
							// the configuration request starts.
							ServerApi.getInstance().setServerIp(response);
							Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
							editor.putString("fe_server_ip", response);
							editor.putString("android_server_ip", response);
							editor.commit();
							// load configuration and route
							checkServerAndRoute();
						}
					});
				}
			}
		});
	}

	/**
	 * Loads the game configuration, checks for a blocked account or a banned
	 * app version and then logs in or opens the root menu.
	 */

	private void checkServerAndRoute() {
		// load game cofiguration
		ServerRequests.loadGameConfiguration(RootActivity.this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""), new ServerRequests.ResultCallback() {
			
			@Override
			public void onError(ServerException exception) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Unlike the other steps, a configuration failure also finishes the activity.
				RootActivity.this.finish();
			}
			
			@Override
			public void onResult(final String response) {
				if (mainHandler == null) {
					RootActivity.this.finish();
				} else {
					mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// The posted runnable can run after finishing has begun; returning
							// early avoids starting screens from a finishing activity.
							if (isFinishing()) {
								return;
							}
							// The blocked flag, the banned version list and the android_* feature
							// flags are read from default preferences only after this parse.
							GameConfigParser.parseConfiguration(getApplicationContext(), response);
							// route
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							final Editor editor = prefs.edit();
							// check for account block flag
							if (prefs.getBoolean("blocked", false)) {
								// interrupt user
								editor.clear();
								editor.commit();
								if (progressDialog != null && progressDialog.isShowing()) {
									progressDialog.dismiss();
								}
								startActivity(new Intent("com.ralnovio.battleshipsworld.activity.ROOTMENU"));
								RootActivity.this.finish();
							} else {
								// check for banned version
								editor.putBoolean("is_banned_version", false);
								String bannedVersionListString = prefs.getString("banned_version_list", "");
								// The list is bar-separated: "1.2|1.3" gives ["1.2", "1.3"]. An
								// empty list gives [""], which the loop skips because it ignores
								// empty entries.
								String[] bannedVersionArray = bannedVersionListString.split("\\|");
								if (bannedVersionArray.length > 0) {
									try {
										PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
										// Versions are compared as floats, so "1.10" and "1.1"
										// both become 1.1f and match. A versionName that is not
										// numeric throws NumberFormatException, which this catch
										// does not intercept.
										float currentVersion = Float.parseFloat(pInfo.versionName);
										for (String bannedVersion : bannedVersionArray) {
											if (!bannedVersion.equals("")) {
												if (Float.compare(currentVersion, Float.parseFloat(bannedVersion)) == 0) {
													editor.putBoolean("is_banned_version", true);
													editor.commit();
													break;
												}
											}
										}
									} catch (NameNotFoundException exp) {
										if (AppConstants.DEBUG_ENABLED) {
											exp.printStackTrace();
										}
										// Without package info the dialog is dismissed and the
										// activity stays open, with no routing.
										UiUtils.showMessage(RootActivity.this, getString(R.string.battleships_world), "An error have occurded while loading data. Please try later.");
										if (progressDialog != null && progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
										return;
									}

								}
								// For a banned version a message is shown, the dialog is dismissed
								// and no next screen is started.
								if (prefs.getBoolean("is_banned_version", false)) {
									UiUtils.showMessage(RootActivity.this, getString(R.string.you_need_to_download_an_update));
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								} else {
									// setup special features
									editor.putBoolean("hundredgames", prefs.getBoolean("android_hundredgames", false));
									editor.putBoolean("removedelay", prefs.getBoolean("android_removedelay", false));
									editor.putBoolean("pair_statistics", prefs.getBoolean("android_pairstats", false));
									editor.putBoolean("premiumApp", prefs.getBoolean("android_premium", false));
									editor.commit();
									// check for login
									String email = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", "");
									String pass = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", "");
									// The dialog stays up when a login starts;
									// loginWithCredentials dismisses it once it has a result.
									if (!email.equals("") && !pass.equals("")) {
										loginWithCredentials(email, pass);
									} else {
										if (progressDialog != null && progressDialog.isShowing()) {
											progressDialog.dismiss();
										}
										startActivity(new Intent("com.ralnovio.battleshipsworld.activity.ROOTMENU"));
										RootActivity.this.finish();
									}
								}
							}
						}
					});
				}
			}
		});
	}

	
	/**
	 * The logo is sized from base dimensions of 640 by 302 dp, multiplied by density and a scale
	 * of 0.9 for small, 1.2 for large and 1.1 for other screens. At density 2.0 on a normal screen
	 * that gives (int)(640*2*1.1) = 1408 by (int)(302*2*1.1) = 664 pixels.
	 */
	public void initLayout()
	{
		this.setContentView(R.layout.root);
		float scale;
		if (UiUtils.isSmallScreen(getApplicationContext())) {
			scale = 0.9f;
		}
		else if(UiUtils.isLargeScreen(getApplicationContext()))
		{
			scale = 1.2f;
		}
		else {
			scale = 1.1f;
		}
		DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(RootActivity.this);
		logoView = (ImageView) this.findViewById(R.id.logo);
		logoView.setImageDrawable(DrawableCache.getInstance().getDrawable2(getApplicationContext(), "logo_new"));
		ViewLayoutHelper.setImageViewSize(logoView, (int) (640 * metrics.density * scale), (int) (302 * metrics.density * scale));
		connectButton = (Button) findViewById(R.id.connect);
		// The button is 91% of screen width: on a 1080-pixel-wide display (int)(0.910 * 1080) =
		// 982.
		ViewLayoutHelper.setButtonWidth(connectButton, (int) (0.910 * (metrics.widthPixels)));
		// Enabled only after the no-network dialog is acknowledged; a click then just finishes the
		// activity.
		connectButton.setEnabled(false);
		connectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				connectButton.setEnabled(false);
				RootActivity.this.finish();
			}
		});
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLayout();
		// Without network only the dialog is shown: mainHandler stays null, and no license check
		// or server request starts.
		if (!(UiUtils.isNetworkAvailable(this))) {
			new AlertDialog.Builder(this).setTitle(R.string.communication_error).setIcon(R.mipmap.ic_launcher).setMessage(R.string.no_internet_connection).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface arg0, int arg1) {
					connectButton.setEnabled(true);
					connectButton.setVisibility(View.VISIBLE);
				}
			}).show();

		} else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			Editor editor = prefs.edit();
			editor.putBoolean("systemUpgradeNeeded", false);
			editor.putBoolean("logout", false);
			AdManagerConfig.resetBannerCounter(getBaseContext());
			String oldemail = prefs.getString("email", "");
			oldemail = oldemail.toLowerCase(Locale.ROOT);
			if (oldemail != null) {
				editor.putString("email", oldemail);
			}
			editor.commit();
			// Created before any request starts, because every onResult checks it before posting.
			mainHandler = new Handler(Looper.getMainLooper());
			String deviceId = Secure.getString(RootActivity.this.getContentResolver(), Secure.ANDROID_ID);
			licenseCallback = new LicenseResultCallback();
			licenseChecker = new LicenseChecker(getApplicationContext(), new ServerManagedPolicy(RootActivity.this, new AESObfuscator(AppConstants.SALT_BYTES, RootActivity.this.getPackageName(), deviceId)), AppConstants.PUBLIC_KEY_BASE64);
			// When DEBUG_ENABLED, the license check is skipped and the server chain starts
			// directly. The checker is still built in both branches.
			if (AppConstants.DEBUG_ENABLED) {
				// DEv
				connectToServer();
			} else {
				// Prod
				licenseChecker.checkAccess(licenseCallback);
			}
			// clear all notifications
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Cancels all notifications this app has posted.
			manager.cancelAll();
		}
	}

	/**
	 * allow continues the chain with connectToServer. dontAllow and applicationError show a
	 * message and end the chain with the dialog not yet created.
	 */
	private class LicenseResultCallback implements LicenseCheckerCallback {
		public void allow(int reason) {
			if (isFinishing()) {
				return;
			}
			connectToServer();
		}

		public void dontAllow(int reason) {
			if (isFinishing()) {
				return;
			}
			// Policy.RETRY asks the user to retry later, and NOT_LICENSED shows the update
			// message. Any other reason shows the contact-support text.
			if (reason == Policy.RETRY) {
				UiUtils.showMessage(RootActivity.this, getString(R.string.retry_later));
			} else if (reason == Policy.NOT_LICENSED) {
				UiUtils.showMessage(RootActivity.this, getString(R.string.you_need_to_download_an_update));
			} else {
				UiUtils.showMessage(RootActivity.this, getString(R.string.contact_support_if_remains));
			}
		}

		public void applicationError(int errorCode) {
			if (AppConstants.DEBUG_ENABLED) {
				// The error code is logged only when DEBUG_ENABLED; every error code gets the same
				// update message.
				Log.d(RootActivity.TAG, "errorCode: " + errorCode);
			}
			UiUtils.showMessage(RootActivity.this, getString(R.string.you_need_to_download_an_update));
		}
	}
}
