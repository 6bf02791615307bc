/*
 * Lets a signed-in player change the account password. The listener checks the three masked fields
 * against the stored "password" and against each other. It then sends the stored email and old
 * password, the new password, and the stored "registration_id", "appVersion", "osVersion" and
 * "deviceName" through ServerRequests.updateUserFieldsWithCallback. Any reply is handled on the
 * main thread through the handler: the new password is written to preferences, and a dialog that
 * cannot be cancelled closes the screen when OK is tapped. onStart closes the screen when stored
 * credentials are missing.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.widget.BackButton;

public class ChangePasswordActivity extends Activity {
	private RelativeLayout layout;
	private EditText oldPasswordInput;
	private EditText newPasswordInput;
	private EditText newPasswordAgainInput;
	private Button saveButton;
	private BackButton backButton;
	/**
	 * Main-looper handler used to run the reply handling on the UI thread.
	 */
	private Handler handler;

	private void initViews() {
		setContentView(R.layout.changepassword);
		layout = (RelativeLayout) findViewById(R.id.relativeLayout);
		oldPasswordInput = (EditText) findViewById(R.id.old_password);
		// Each field keeps the default typeface while PasswordTransformationMethod masks the typed
		// characters.
		oldPasswordInput.setTypeface(Typeface.DEFAULT);
		oldPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
		newPasswordInput = (EditText) findViewById(R.id.new_password);
		newPasswordInput.setTypeface(Typeface.DEFAULT);
		newPasswordInput.setTransformationMethod(new PasswordTransformationMethod());
		newPasswordAgainInput = (EditText) findViewById(R.id.new_password_again);
		newPasswordAgainInput.setTypeface(Typeface.DEFAULT);
		newPasswordAgainInput.setTransformationMethod(new PasswordTransformationMethod());
		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(new SavePasswordListener());

		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.bindActivity(this);

		DisplayMetrics display = ViewLayoutHelper.getDisplayMetrics(this);

		// All three fields are 90% of the display width, e.g. 972 px on a 1080 px screen.
		ViewLayoutHelper.setEditTextWidth(oldPasswordInput, (int) (display.widthPixels * 0.90));
		ViewLayoutHelper.setEditTextWidth(newPasswordInput, (int) (display.widthPixels * 0.90));
		ViewLayoutHelper.setEditTextWidth(newPasswordAgainInput, (int) (display.widthPixels * 0.90));
	}

	/**
	 * Missing keys read as "", so an absent or empty email or password closes the screen before
	 * any request is possible.
	 */
	private void requireCredentials() {
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("email", "").equals("")
				|| PreferenceManager.getDefaultSharedPreferences(this).getString("password", "").equals("")) {
			finish();
		}
	}

	public void onCreate(Bundle b) {
		super.onCreate(b);

		handler = new Handler(Looper.getMainLooper());

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backButton != null)
			backButton.clear();
		UiUtils.unbindDrawables(layout);
		backButton = null;
		layout = null;
		oldPasswordInput = null;
		newPasswordInput = null;
		newPasswordAgainInput = null;
		saveButton = null;
	}

	public void onStart() {
		super.onStart();
		if (!isFinishing()) {
			requireCredentials();
		}
	}

	private class SavePasswordListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// The checks run in order, and the first one that fails shows its message and sends
			// nothing.
			if (oldPasswordInput.getText().toString().equals("")) {

				UiUtils.showMessage(
						ChangePasswordActivity.this,
						getString(R.string.illegal_password),
						getString(R.string.you_must_enter_a_password_for_your_account));

			} else if (!oldPasswordInput
					.getText()
					.toString()
					.equals(PreferenceManager.getDefaultSharedPreferences(
							ChangePasswordActivity.this).getString("password",
							""))) {

				// The old password must equal the stored one exactly; a difference only in letter
				// case fails.
				UiUtils.showMessage(ChangePasswordActivity.this,
						getString(R.string.illegal_password),
						getString(R.string.the_password_you_have_entered));

			} else if (UiUtils.isValidPassword(newPasswordInput
					.getText().toString()) != true){

				// Whether the new password is acceptable is decided entirely by
				// UiUtils.isValidPassword.
				UiUtils.showMessage(ChangePasswordActivity.this,
						getString(R.string.illegal_password), 
						getString(R.string.your_password_must_be_between_));
				
			} else if (oldPasswordInput
					.getText()
					.toString()
					.equals(newPasswordInput.getText().toString())) {

				// A new password identical to the old one is refused without contacting the
				// server.
				UiUtils.showMessage(
						ChangePasswordActivity.this,
						getString(R.string.illegal_password),
						getString(R.string.the_old_and_new_password_is_the_same));

			} else if (!newPasswordInput
					.getText()
					.toString()
					.equals(newPasswordAgainInput.getText().toString())) {

				// The repeat field must match the new password character for character.
				UiUtils.showMessage(ChangePasswordActivity.this,
						getString(R.string.illegal_password),
						getString(R.string.entered_passward_no_match));

			} else {

				// Captured as final so the reply handler stores the same password that was sent.
				final String newPassword = newPasswordInput.getText().toString();
				// The registration id defaults to "0" when none is stored, and the version and
				// device fields default to "".
				ServerRequests
						.updateUserFieldsWithCallback(
								ChangePasswordActivity.this,
								PreferenceManager.getDefaultSharedPreferences(
										ChangePasswordActivity.this).getString(
										"email", ""),
								PreferenceManager.getDefaultSharedPreferences(
										ChangePasswordActivity.this).getString(
										"password", ""),
								newPasswordInput.getText().toString(),
								PreferenceManager.getDefaultSharedPreferences(
										ChangePasswordActivity.this).getString(
										"registration_id", "0"),
								PreferenceManager.getDefaultSharedPreferences(
										ChangePasswordActivity.this).getString(
										"appVersion", ""),
								PreferenceManager.getDefaultSharedPreferences(
										ChangePasswordActivity.this).getString(
										"osVersion", ""),
								PreferenceManager.getDefaultSharedPreferences(
										ChangePasswordActivity.this).getString(
										"deviceName", ""),
								new ServerRequests.ResultCallback() {

									@Override
									public void onError(ServerException e) {
									}

									@Override
									public void onResult(String result) {

										// The reply is posted to the main looper before prefs and
										// dialogs are touched.
										handler.post(new Runnable() {
											@Override
											public void run() {
												// The password is stored before the saveButton test,
												// so it is saved even when the screen was destroyed
												// while the request was in flight.
												SharedPreferences.Editor pref = PreferenceManager
														.getDefaultSharedPreferences(
																ChangePasswordActivity.this)
														.edit();
												pref.putString(
														"password",
														newPassword);
												pref.commit();
												// saveButton is null only after onDestroy has run,
												// and in that case no dialog is opened on the dead
												// activity.
												if (saveButton == null)
													return;

												// Because the dialog cannot be cancelled, the back
												// key cannot dismiss it: OK, which finishes the
												// activity, is the only way out.
												new AlertDialog.Builder(
														ChangePasswordActivity.this)
														.setCancelable(false)
														.setTitle(
																R.string.succeeded)
														.setIcon(
																R.mipmap.ic_launcher)
														.setMessage(
																R.string.your_account_password_was_changed)
														.setPositiveButton(
																R.string.ok,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface arg0,
																			int arg1) {
																		finish();
																	}
																}).show();
											}

										});
									}
								});
			}
		}
	}
}
