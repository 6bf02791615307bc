/*
 * Lets a signed-in player send a new secondary email address to the server, while showing the
 * account email already on file. onCreate builds the views and fills in the current email. onStart
 * closes the screen if no stored credentials are found. The save listener checks the typed address
 * and sends it with the stored "email" and "password" through ServerRequests.setSecondaryEmail.
 * The reply is handled on the main thread through the handler: "1" stores the address under
 * "secondary_email" and shows a success dialog that closes the screen, and "2" reports the address
 * as taken.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.widget.BackButton;

public class ChangeEmailActivity extends Activity {
	/**
	 * Root layout; onDestroy passes it to UiUtils.unbindDrawables.
	 */
	private RelativeLayout layout;
	private EditText newEmailInput;
	private TextView currentEmailView;
	private TextView emailInfoView;
	private Button saveButton;
	private BackButton backButton;
	/**
	 * Bound to the main looper so that reply handling, which writes preferences and opens dialogs,
	 * runs on the UI thread.
	 */
	private Handler handler;

	/**
	 * setContentView must come first, or every findViewById below returns null. Both widths are
	 * 90% of the display width, truncated: a 1080 px screen gives 972 px.
	 */
	private void initViews() {
		setContentView(R.layout.changeemail);
		layout = (RelativeLayout) findViewById(R.id.relativeLayout);
		newEmailInput = (EditText) findViewById(R.id.new_email);
		currentEmailView = (TextView) findViewById(R.id.current_email);
		emailInfoView = (TextView) findViewById(R.id.email_info);
		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(new SaveEmailListener());

		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.bindActivity(this);

		DisplayMetrics display = ViewLayoutHelper.getDisplayMetrics(this);

		ViewLayoutHelper.setEditTextWidth(newEmailInput,
				(int) (display.widthPixels * 0.90));
		ViewLayoutHelper.setTextViewRelativeWidth(emailInfoView,
				(int) (display.widthPixels * 0.90));
	}

	/**
	 * Missing keys read as "", so the screen finishes when either credential is absent or empty.
	 * This means no request is sent without an account.
	 */
	private void requireCredentials() {
		if (PreferenceManager.getDefaultSharedPreferences(this)
				.getString("email", "").equals("")
				|| PreferenceManager.getDefaultSharedPreferences(this)
						.getString("password", "").equals("")) {
			finish();
		}
	}

	public void onCreate(Bundle b) {
		super.onCreate(b);

		handler = new Handler(Looper.getMainLooper());

		initViews();

		currentEmailView.setText(UiUtils.getAccountEmail(getApplicationContext()));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backButton != null)
			backButton.clear();
		UiUtils.unbindDrawables(layout);
		backButton = null;
		newEmailInput = null;
		saveButton = null;
		layout = null;
	}

	public void onStart() {
		super.onStart();
		// If the activity is already finishing, the credential check is skipped so that finish is
		// not called a second time.
		if (!isFinishing()) {
			requireCredentials();
		}
	}

	private class SaveEmailListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// An address rejected by UiUtils.isValidEmail only produces a message, and no request
			// is sent.
			if (UiUtils.isValidEmail(newEmailInput.getText().toString()) != true) {
				UiUtils.showMessage(
						ChangeEmailActivity.this,
						getString(R.string.illegal_email),
						getString(R.string.please_enter_a_valid_email_address));
			} else {
				// Captured as final so the reply handler stores exactly the address that was sent,
				// even if the field is edited while the request is in flight.
				final String newEmail = newEmailInput.getText().toString();
				ServerRequests.setSecondaryEmail(
						ChangeEmailActivity.this,
						PreferenceManager
								.getDefaultSharedPreferences(
										ChangeEmailActivity
												.this)
								.getString("email",
										""),
						PreferenceManager
								.getDefaultSharedPreferences(
										ChangeEmailActivity
												.this)
								.getString("password",
										""),
						newEmail,
						new ServerRequests.ResultCallback() {
							@Override
							public void onError(
									ServerException e) {

							}

							@Override
							public void onResult(
									final String result) {
								// The result is re-posted to the main looper before any view or
								// dialog work.
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Only "2" and "1" are handled. Any other reply string
										// leaves the screen unchanged.
										if (result
												.equals("2")) {

											UiUtils.showMessage(
													ChangeEmailActivity.this,
													getString(R.string.email_occupied),
													getString(R.string.this_email_address_already_reg));

										} else if (result
												.equals("1")) {
											SharedPreferences.Editor pref = PreferenceManager
													.getDefaultSharedPreferences(
															ChangeEmailActivity.this)
													.edit();
											pref.putString(
													"secondary_email",
													newEmail);
											// commit writes synchronously, so the new address is
											// saved before the success dialog appears.
											pref.commit();
											
											// The dialog's message view exists only after show(),
											// which is why the lookup is chained after it to
											// center the text.
											TextView tv2 = (TextView) new AlertDialog.Builder(
													ChangeEmailActivity.this)
													.setTitle(
															R.string.operation_succeeded)
													.setIcon(
															R.mipmap.ic_launcher)
													.setMessage(
															R.string.your_new_email)
													.setPositiveButton(
															R.string.ok,
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface arg0,
																		int arg1) {
																	// Tapping OK closes this screen.
																	finish();
																}
															}).show()
													.findViewById(
															android.R.id.message);
											tv2.setGravity(Gravity.CENTER);
										}
									}

								});
							}

						});
			}
		}
	}
}
