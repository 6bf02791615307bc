/*
 * Second step of a password reset: it shows the email passed in the extras and takes the
 * confirmation code the user enters. Confirm sends the email and code through
 * requestPasswordReset, and Resend calls the overload that takes only the email. Either success
 * shows a dialog whose OK button finishes the activity, and errors show nothing here.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

public class ConfirmPasswordResetActivity extends Activity {

	private TextView headerView;
	private EditText codeField;
	private TextView emailView;
	private Button confirmButton;
	private RelativeLayout rootLayout;
	private BackButton backButton;
	
	/**
	 * An empty code shows a dialog and sends no request. Otherwise the displayed email and the
	 * typed code go to the server together.
	 */
	private class ConfirmClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (codeField.getText().toString().equals("")) {
				UiUtils.showMessage(ConfirmPasswordResetActivity.this, getString(R.string.illegal_code), 
						getString(R.string.you_must_enter_your_code));
			} else {

                ServerRequests.requestPasswordReset(ConfirmPasswordResetActivity.this, 
                        emailView.getText().toString(), codeField.getText().toString(), new ServerRequests.ResultCallback() {
					@Override
					public void onError(ServerException t) {
						
					}

					@Override
					public void onResult(String result) {
						// setCancelable(false) means the back key cannot dismiss the dialog; only
						// OK closes it and then finishes the activity.
						new AlertDialog.Builder(ConfirmPasswordResetActivity.this)
						.setTitle(R.string.password_changed)
						.setIcon(R.mipmap.ic_launcher)
						.setMessage(R.string.password_changed_info)
						.setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					            finish();
				            }
						}).show();
					}
				});
			}
		}
	}

    /**
     * The email is read from the view filled in onCreate, so it is empty when the extra was
     * absent, and no request is sent in that case.
     */
    private class ResendClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (emailView.getText().toString().equals("")) {
                UiUtils.showMessage(ConfirmPasswordResetActivity.this, getString(R.string.illegal_email),
                        getString(R.string.your_email_was_lost));
            } else {
                ServerRequests.requestPasswordReset(ConfirmPasswordResetActivity.this,
                        emailView.getText().toString(), new ServerRequests.ResultCallback() {
                            @Override
                            public void onError(ServerException t) {

                            }

                            @Override
                            public void onResult(String result) {
                                new AlertDialog.Builder(ConfirmPasswordResetActivity.this)
                                        .setTitle(R.string.resend_confirmation_code)
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setMessage(R.string.password_changed_info)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                finish();
                                            }
                                        }).show();
                            }
                        });
            }
        }
    }
	
	/**
	 * Widths scale with the screen: 90% for the header and code field and 91% for the button. For
	 * example, on a 1080 px wide screen they get 972 px and 982 px.
	 */
	private void setupViews() {
		setContentView(R.layout.confirmpasswordreset);
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		headerView = (TextView) findViewById(R.id.header);
		codeField = (EditText) findViewById(R.id.confirmation_code);
		emailView = (TextView) findViewById(R.id.email);
		confirmButton = (Button) findViewById(R.id.confirm);
		confirmButton.setOnClickListener(new ConfirmClickListener());
		findViewById(R.id.resend_code).setOnClickListener(new ResendClickListener());
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.bindActivity(this);
		DisplayMetrics displayMetrics = ViewLayoutHelper.getDisplayMetrics(this);
		ViewLayoutHelper.setTextViewRelativeWidth(headerView, (int) (0.9 * displayMetrics.widthPixels));
		ViewLayoutHelper.setEditTextWidth(codeField, (int) (0.9 * displayMetrics.widthPixels));
		ViewLayoutHelper.setButtonWidth(confirmButton, (int) (0.91 * displayMetrics.widthPixels));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are built before the extras are read, so emailView exists when setText runs at the
		// end of onCreate.
		setupViews();
		
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}
		String email = extras.getString("USER_EMAIL");
		if (email == null) {
			finish();
		}
		emailView.setText(email);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the back button's binding and the layout's drawables, then nulls the view
		// fields.
		if (backButton != null) backButton.clear();
		UiUtils.unbindDrawables(rootLayout);
		headerView = null;
		codeField = null;
		emailView = null;
		confirmButton = null;
		rootLayout = null;
		backButton = null;
	}
}
