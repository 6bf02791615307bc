/*
 * Lets a signed-in player choose a new nickname. It checks the name locally, asks the player to
 * agree to the nickname terms, and then sends it through ServerRequests.updateNick. onCreate
 * pre-fills the field with the stored "nickname". Guest accounts, as judged by
 * UiUtils.isGuestAccount on the stored email, also see an extra notice. The reply is handled on
 * the main thread via the handler: "2" reports the name as taken, and any other reply stores the
 * nickname and a timestamp, then shows a dialog whose OK closes the screen.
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

public class ChangeNickActivity extends Activity {
	private RelativeLayout layout;
	private TextView guestNickInfoView;
	private EditText nicknameInput;
	private Button saveButton;
	private BackButton backButton;
	/**
	 * Main-looper handler that runs the server reply handling on the UI thread.
	 */
	private Handler handler;

	/**
	 * The view lookups depend on the setContentView call at the top.
	 */
	private void initViews() {
		setContentView(R.layout.changenick);
		layout = (RelativeLayout) findViewById(R.id.relativeLayout);
		guestNickInfoView = (TextView) findViewById(R.id.guest_nick_info);
		nicknameInput = (EditText) findViewById(R.id.new_nickname);
		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(new SaveNickListener());

		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.bindActivity(this);

		DisplayMetrics display = ViewLayoutHelper.getDisplayMetrics(this);
		// The guest notice is visible only for guest accounts. Its width is 91% of the display,
		// truncated: 1080 px gives 982 px.
		if (UiUtils.isGuestAccount(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("email", ""))) {
			TextView guestNickInfo = (TextView) findViewById(R.id.guest_nick_info);
			guestNickInfo.setVisibility(View.VISIBLE);
			ViewLayoutHelper.setTextViewRelativeWidth(guestNickInfo,
					(int) (display.widthPixels * 0.91));
		}

		// The input field is 90% of the display width, e.g. 972 px on a 1080 px screen.
		ViewLayoutHelper.setEditTextWidth(nicknameInput,
				(int) (display.widthPixels * 0.90));
	}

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
		// The field is left empty when no nickname is stored.
		nicknameInput.setText(PreferenceManager
				.getDefaultSharedPreferences(this).getString("nickname", ""));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backButton != null)
			backButton.clear();
		UiUtils.unbindDrawables(layout);
		backButton = null;
		guestNickInfoView = null;
		nicknameInput = null;
		saveButton = null;
		layout = null;
	}

	public void onStart() {
		super.onStart();
		if (!isFinishing()) {
			requireCredentials();
		}
	}

	private class SaveNickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// The checks run in order, and the first one that fails shows its message and stops
			// the save.
			if (nicknameInput.getText().toString().equals("")) {

				UiUtils.showMessage(ChangeNickActivity.this,
						getString(R.string.illegal_nickname),
						getString(R.string.your_nickname_is_empty));
			} else if (nicknameInput.getText().toString().toLowerCase()
					.startsWith("guest")) {

				// The prefix test ignores case, so "Guest7" and "GUESTKING" are both rejected.
				UiUtils.showMessage(ChangeNickActivity.this,
						getString(R.string.illegal_nickname),
						getString(R.string.your_nickname_is_empty));
			} else {

				// getting the Nick Name from Edit Text
				final String nick = nicknameInput.getText().toString();
				if (nick.equals("")) {

					UiUtils.showMessage(ChangeNickActivity.this,
							getString(R.string.illegal_nickname),
							getString(R.string.you_must_enter_a_nickname));
				} else if (nick
						.equalsIgnoreCase(PreferenceManager
								.getDefaultSharedPreferences(getBaseContext())
								.getString("nickname", ""))) {

					// The comparison ignores case, so "Ship" against a stored "ship" counts as
					// unchanged and no request is made.
					UiUtils.showMessage(
							ChangeNickActivity.this,
							getString(R.string.illegal_nickname),
							"This is already your nickname, update is not needed.");
				} else if (nick.length() < 1 || nick.length() > 16
						|| !UiUtils.isValidNickname(nick)) {

					// The length must be 1 to 16 characters: a 17-character name is rejected here
					// even if UiUtils.isValidNickname would accept it.
					UiUtils.showMessage(
							ChangeNickActivity.this,
							getString(R.string.illegal_nickname),
							getString(R.string.your_nickname_must_be_between));
				} else {

					new AlertDialog.Builder(ChangeNickActivity.this)
							.setTitle(R.string.important_information)
							.setIcon(R.mipmap.ic_launcher)
							.setMessage(
									getString(
											R.string.nickname_eula_information,
											PreferenceManager
													.getDefaultSharedPreferences(getBaseContext())
													.getInt("nick_change_days",
															1)))
							.setPositiveButton(R.string.i_agree,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {

											// Sends the stored credentials together with the
											// captured, already validated nick.
											ServerRequests
													.updateNick(
															ChangeNickActivity.this,
															PreferenceManager
																	.getDefaultSharedPreferences(ChangeNickActivity.this)
																	.getString(
																			"email",
																			""),
															PreferenceManager
																	.getDefaultSharedPreferences(ChangeNickActivity.this)
																	.getString(
																			"password",
																			""),
															nick,
															new ServerRequests.ResultCallback() {
																@Override
																public void onError(
																		ServerException e) {

																}

																@Override
																public void onResult(
																		final String result) {
																	// The reply is moved to the main looper before prefs
																	// and dialogs are touched.
																	handler.post(new Runnable() {
																		@Override
																		public void run() {
																			// Only "2" counts as failure, so every other reply
																			// string takes the success path.
																			if (result
																					.equals("2")) {
																				UiUtils.showMessage(
																						ChangeNickActivity.this,
																						getString(R.string.nickname_occupied),
																						getString(R.string.nickname_occupied_info));
																			}

																			else {
																				SharedPreferences.Editor pref = PreferenceManager
																						.getDefaultSharedPreferences(ChangeNickActivity.this)
																						.edit();
																				pref.putString(
																						"nickname",
																						nick);
																				// The stored value is epoch milliseconds from
																				// System.currentTimeMillis, not a count of days.
																				pref.putLong(
																						"last_nick_change_days",
																						System.currentTimeMillis());
																				// A synchronous commit, so the new nickname is saved
																				// before the success dialog appears.
																				pref.commit();

																				new AlertDialog.Builder(
																						ChangeNickActivity.this)
																						.setTitle(
																								R.string.succeeded)
																						.setIcon(
																								R.mipmap.ic_launcher)
																						.setMessage(
																								R.string.your_nickname_was_changed)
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
																								})
																						.show();
																			}
																		}
																	});
																}
															});
										}
									}).setNegativeButton(R.string.cancel, null)
							.show();
				}
			}
		}
	}
}
