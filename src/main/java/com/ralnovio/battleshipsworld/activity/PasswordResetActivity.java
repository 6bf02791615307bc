/*
 * Starts a password reset for an email address the user types in, and both buttons first check it
 * with UiUtils.isValidEmail and show an error message when it fails. Continue sends a reset
 * request to the server and, once a result arrives, opens ConfirmPasswordResetActivity with the
 * email and finishes. The got-code button opens the same screen directly without a request.
 * onDestroy nulls the view fields, and the posted result checks emailField so that nothing runs
 * after the activity is gone.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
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

public class PasswordResetActivity extends Activity {

	private Button continueButton;
	private Button gotCodeButton;
	private BackButton backButton;
	private RelativeLayout rootLayout;
	private TextView headerText;
	private EditText emailField;
	private Handler handler;

	private void initViews() {
		setContentView(R.layout.passwordreset);
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

		headerText = (TextView) findViewById(R.id.header);

		emailField = (EditText) findViewById(R.id.email_address);
		continueButton = (Button) findViewById(R.id.continues);
		continueButton.setOnClickListener(new ContinueClickListener());

		gotCodeButton = (Button) findViewById(R.id.got_code);
		gotCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The email is checked here too because this path skips the server request but
				// still passes the address on.
				if (UiUtils.isValidEmail(emailField.getText().toString()) == false) {
		    			UiUtils.showMessage(PasswordResetActivity.this, getString(R.string.illegal_email), getString(R.string.please_enter_a_valid_email_address));
		    			return;
		    		}

				Intent intent = new Intent(getApplicationContext(), ConfirmPasswordResetActivity.class);
		    		intent.putExtra("USER_EMAIL", emailField.getText().toString());
		    		startActivity(intent);
				// Finishing removes this screen, so going back from the confirmation screen does
				// not return here.
				finish();
			}
		});
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.bindActivity(this);

		DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(this);

		// The header and field take 90% and the buttons 91% of the screen width; on a 1080 px
		// screen that is 972 px and 982 px.
		ViewLayoutHelper.setTextViewRelativeWidth(headerText, (int)(metrics.widthPixels * 0.9) );
		ViewLayoutHelper.setEditTextWidth(emailField, (int)(metrics.widthPixels * 0.9) );
		ViewLayoutHelper.setButtonWidth(continueButton, (int)(metrics.widthPixels * 0.91) );
		ViewLayoutHelper.setButtonWidth(gotCodeButton, (int)(metrics.widthPixels * 0.91) );
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before initViews so the continue listener can post server results through it.
		handler = new Handler(Looper.getMainLooper());

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backButton != null) {
			backButton.clear();
		}
		UiUtils.unbindDrawables(rootLayout);
		headerText = null;
		rootLayout = null;
		emailField = null;
		continueButton = null;
		gotCodeButton = null;
		backButton = null;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private class ContinueClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {

			if (UiUtils.isValidEmail(emailField.getText().toString()) == false) {
	    			UiUtils.showMessage(PasswordResetActivity.this, getString(R.string.illegal_email), getString(R.string.please_enter_a_valid_email_address));
	    			return;
	    		}

			ServerRequests.requestPasswordReset(PasswordResetActivity.this, emailField.getText().toString(), new ServerRequests.ResultCallback() {

				@Override
				public void onResult(String response) {
					// The server callback is posted to the main thread before it starts an
					// activity or reads the field.
					handler.post(new Runnable() {

						@Override
						public void run() {
							// emailField is null once onDestroy has run, so a late response does
							// not open the next screen.
							if (emailField == null) {
								return;
							}
					    		Intent intent = new Intent(getApplicationContext(), ConfirmPasswordResetActivity.class);
					    		intent.putExtra("USER_EMAIL", emailField.getText().toString());
					    		startActivity(intent);
							finish();
						}
					});
				}

				@Override
				public void onError(ServerException e) {
				}
			});
		}
	}
}
