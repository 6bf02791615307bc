/*
 * Turns a guest account into a registered one. It collects an email, a nickname and a password
 * typed twice, and checks them in a fixed order. Once every check passes, it asks the user to
 * confirm. Continue writes default settings, device details and a locale to the default shared
 * preferences, then sends the old stored guest credentials and the new ones to the server. A
 * successful reply is handled on the main thread: it stores the new credentials and shows a
 * success dialog that leads to the account settings screen.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.LocationHelper;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

import java.io.IOException;
import java.util.Locale;

/**
 * Activity which allows users to convert their guest account into a registered account.
 */
public class ConvertAccountActivity extends Activity {

	/**
	 * These view references are assigned in setupViews and set back to null in onDestroy; the
	 * success callback checks rootLayout to tell whether the screen still exists.
	 */
	private EditText emailField;
	private EditText nicknameField;
	private EditText passwordField;
	private EditText passwordAgainField;
	private Button convertButton;
	private RelativeLayout rootLayout;
	/**
	 * Runs on the main looper; it is created in onCreate before any request, and the server result
	 * is posted through it so preferences and dialogs are handled on the UI thread.
	 */
	private Handler mainHandler;
	private TextView signupInfoText;
	private BackButton backButton;

	private class ConvertClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			// The first failing check shows its message and stops; for example "GuestPlayer"
			// lowercases to "guestplayer", matches the prefix and is rejected before the length
			// checks run.
			if (!UiUtils.isValidEmail(emailField.getText().toString())) {
				UiUtils.showMessage(ConvertAccountActivity.this, ConvertAccountActivity.this.getString(R.string.illegal_email),
						ConvertAccountActivity.this.getString(R.string.please_enter_a_valid_email_address));
			} else if (nicknameField.getText().toString().toLowerCase().startsWith("guest")) {
				/* The generic guest nickname prefix is not allowed for registered accounts. */
				UiUtils.showMessage(ConvertAccountActivity.this, ConvertAccountActivity.this.getString(R.string.illegal_nickname),
						ConvertAccountActivity.this.getString(R.string.your_nickname_is_empty));
			} else {
				// A nickname must be 1 to 16 characters and pass hasOnlyValidCharacters, so a
				// 17-character name fails at the length test.
				final String nicknameText = nicknameField.getText().toString();
				if (nicknameText.equals("")) {
					UiUtils.showMessage(ConvertAccountActivity.this, ConvertAccountActivity.this.getString(R.string.illegal_nickname),
							ConvertAccountActivity.this.getString(R.string.you_must_enter_a_nickname));
				} else if ((nicknameText.length() < 1)
						|| (nicknameText.length() > 16)
						|| !UiUtils.hasOnlyValidCharacters(nicknameText)) {
					UiUtils.showMessage(ConvertAccountActivity.this, ConvertAccountActivity.this.getString(R.string.illegal_nickname),
							ConvertAccountActivity.this.getString(R.string.your_nickname_must_be_between));
				} else {
					// A password must be 5 to 32 characters, so "abcd" (4) is rejected with the
					// length message.
					final String passwordText = passwordField.getText().toString();
					if (passwordText.equals("")) {
						UiUtils.showMessage(ConvertAccountActivity.this, ConvertAccountActivity.this.getString(R.string.illegal_password),
								ConvertAccountActivity.this.getString(R.string.you_must_enter_a_password_for_your_account));
					} else if ((passwordText.length() < 5)
							|| (passwordText.length() > 32)
							|| !UiUtils.hasOnlyValidCharacters(passwordText)) {
						UiUtils.showMessage(ConvertAccountActivity.this, ConvertAccountActivity.this.getString(R.string.illegal_password),
								ConvertAccountActivity.this.getString(R.string.your_password_must_be_between_));
					} else {
						// Compares the raw text of both fields without trimming, so a trailing
						// space in only one of them counts as a mismatch.
						if (!passwordField.getText().toString().equals(passwordAgainField.getText().toString())) {
							UiUtils.showMessage(ConvertAccountActivity.this, ConvertAccountActivity.this.getString(R.string.illegal_password),
									ConvertAccountActivity.this.getString(R.string.entered_passward_no_match));
						} else {
							// The confirmation text is formatted with the stored
							// "nick_change_days" value, which is 1 when that key is unset.
							new AlertDialog.Builder(ConvertAccountActivity.this)
									.setTitle(ConvertAccountActivity.this.getString(R.string.important_information))
									.setIcon(R.mipmap.ic_launcher)
									.setMessage(
											ConvertAccountActivity.this.getString(R.string.nickname_eula_information, PreferenceManager.getDefaultSharedPreferences(ConvertAccountActivity.this).getInt("nick_change_days", 1)))
									.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// These defaults are written before the conversion
											// request starts, whether or not the server later
											// succeeds.
											final SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(ConvertAccountActivity.this).edit();

											preferencesEditor.putBoolean("chat", false);
											preferencesEditor.putBoolean("chat_check", false);
											preferencesEditor.putBoolean("sound", true);
											preferencesEditor.putBoolean("push_sound", true);
											preferencesEditor.putBoolean("selectSafeMode", true);
											preferencesEditor.putBoolean("push_notification", true);
											preferencesEditor.putBoolean("push_notification_check", true);

											// If the package lookup fails, "appVersion" is not
											// written in this edit and any earlier stored value
											// stays.
											try {
												preferencesEditor.putString("appVersion", ConvertAccountActivity.this.getPackageManager().getPackageInfo(ConvertAccountActivity.this.getPackageName(), 0).versionName);
											} catch (final PackageManager.NameNotFoundException e) {

											}

											// For example "13 (API 33)" and the brand followed by
											// the model name.
											final String osVersion = android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")";
											final String deviceName = android.os.Build.BRAND + " " + android.os.Build.MODEL;

											preferencesEditor.putString("osVersion", osVersion);
											preferencesEditor.putString("deviceName", deviceName);

											// The locale comes from LocationHelper unless its code
											// is null or "XX"; in those cases, and on IOException,
											// the device country code is used instead.
											try {
												LocationHelper.getInstance().requestLocation(ConvertAccountActivity.this, 0);
												final String countryCode = LocationHelper.getInstance().getCountryCode2();
												if ((countryCode != null) && !countryCode.equals("XX")) {
													preferencesEditor.putString("locale", countryCode);
												} else {
													preferencesEditor.putString("locale", UiUtils.getDeviceCountryCode());
												}
											} catch (final IOException e) {
												preferencesEditor.putString("locale", UiUtils.getDeviceCountryCode());
											}

											// commit writes synchronously, so these values are
											// stored before convertAccount runs.
											preferencesEditor.commit();

											convertAccount();
										}
									}).setNegativeButton(R.string.cancel, null).show();
						}
					}
				}
			}
		}
	}

	private class LoginClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			/* Go back to the main login screen. */
			startActivity(new Intent("com.ralnovio.battleshipsworld.activity.LOGIN"));
			// Finishing this activity removes it from the back stack once the login screen is
			// started.
			finish();
		}
	}

	/**
	 * Sets up the views/widgets and their listeners.
	 */
	private void setupViews() {
		setContentView(R.layout.convertaccount);

		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

		backButton = (BackButton) findViewById(R.id.backButton);
		// The back button returns to the guest account settings screen.
		backButton.bindActivityWithTitle(this, "com.ralnovio.battleshipsworld.activity.GUESTACCOUNTSETTINGS");

		emailField = (EditText) findViewById(R.id.email_address);
		nicknameField = (EditText) findViewById(R.id.nickname);
		passwordField = (EditText) findViewById(R.id.password);
		passwordField.setTypeface(Typeface.DEFAULT);
		// Both password fields are shown in the default typeface and masked.
		passwordField.setTransformationMethod(new PasswordTransformationMethod());
		passwordAgainField = (EditText) findViewById(R.id.password_again);
		passwordAgainField.setTypeface(Typeface.DEFAULT);
		passwordAgainField.setTransformationMethod(new PasswordTransformationMethod());
		convertButton = (Button) findViewById(R.id.convert_account);
		convertButton.setOnClickListener(new ConvertClickListener());

		signupInfoText = (TextView) findViewById(R.id.signup_info_tv);

		// Widths are fractions of the screen width; on a 1080-pixel screen the fields get 972
		// pixels and the button 982 (1080 × 0.91 = 982.8, truncated).
		final DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(this);
		ViewLayoutHelper.setEditTextWidth(emailField, (int) (metrics.widthPixels * 0.9));
		ViewLayoutHelper.setEditTextWidth(nicknameField, (int) (metrics.widthPixels * 0.9));
		ViewLayoutHelper.setEditTextWidth(passwordField, (int) (metrics.widthPixels * 0.9));
		ViewLayoutHelper.setEditTextWidth(passwordAgainField, (int) (metrics.widthPixels * 0.9));
		ViewLayoutHelper.setButtonWidth(convertButton, (int) (metrics.widthPixels * 0.91));
		ViewLayoutHelper.setTextViewRelativeWidth(signupInfoText, (int) (metrics.widthPixels * 0.9));

		// The nickname field is prefilled with the stored nickname unless that name starts with
		// "guest" in any letter case.
		String nickname = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getString("nickname", "");

		if (!nickname.toLowerCase().startsWith("guest")) {
			nicknameField.setText(nickname);
		}
	}

	/**
	 * Reads the fields at call time; label stays null unless the typed nickname differs from the
	 * stored one ignoring case, so stored "Captain" and typed "captain" send null. The old stored
	 * email and password identify the guest account, and the new email is lowercased with
	 * Locale.ROOT.
	 */
	private void convertAccount() {
		String label = null;
		final String newNickname = nicknameField.getText().toString();
		final String newEmail = emailField.getText().toString().toLowerCase(Locale.ROOT);
		final String newPassword = passwordField.getText().toString();

		/* Only send the nickname if it was changed. */
		if (!nicknameField.getText().toString()
				.equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(this.getBaseContext())
						.getString("nickname", ""))) {
			label = nicknameField.getText().toString();
		}

		ServerRequests.convertGuestAccount(this, PreferenceManager.getDefaultSharedPreferences(this.getBaseContext())
						.getString("email", ""),
				PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getString("password", ""),
				emailField.getText().toString().toLowerCase(Locale.ROOT),
				passwordField.getText().toString(),
				label,
				new ServerRequests.ResultCallback() {
					@Override
					public void onError(final ServerException x) {
					}

					@Override
					public void onResult(final String body) {
						// On success the new nickname, email and password replace the stored ones,
						// so later requests use the registered credentials.
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								final SharedPreferences.Editor preferencesEditor = PreferenceManager
										.getDefaultSharedPreferences(ConvertAccountActivity.this).edit();

								preferencesEditor.putString("nickname", newNickname);
								preferencesEditor.putString("email", newEmail);
								preferencesEditor.putString("password", newPassword);

								preferencesEditor.commit();

								// rootLayout is null once onDestroy has run; the credentials are
								// then still saved but no dialog is shown. Otherwise a
								// non-cancelable dialog appears, its message is centred after
								// show(), and OK opens account settings and finishes this screen.
								if (rootLayout == null) {
									return;
								}

								((TextView) new AlertDialog.Builder(ConvertAccountActivity.this)
										.setTitle("Conversion Succeeded")
										.setIcon(R.mipmap.ic_launcher)
										.setCancelable(false)
										.setMessage("Your guest account was successfully converted into a registered account. Thank you for registering!")
										.setPositiveButton(R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															final DialogInterface arg0,
															final int arg1) {
														/* User went to ok. */
														startActivity(new Intent(
																"com.ralnovio.battleshipsworld.activity.ACCOUNTSETTINGS"));
														finish();
													}
												})
										.show().findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
							}
						});
					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before setupViews so it exists before any request can post to it.
		mainHandler = new Handler(Looper.getMainLooper());

		setupViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Fields are nulled after unbinding; the null rootLayout is what makes a late server reply
		// skip its dialog.
		UiUtils.unbindDrawables(rootLayout);

		emailField = null;
		nicknameField = null;
		passwordField = null;
		passwordAgainField = null;
		convertButton = null;
		rootLayout = null;
		signupInfoText = null;
	}
}
