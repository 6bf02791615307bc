/*
 * Settings screen for a guest account, with a picture row that leads to converting to a registered
 * account, a blank spacer, and a nickname row. The nickname row opens the nickname change screen
 * only after a cooldown. onResume rebuilds all rows from preferences, so the nickname shown is
 * current after returning from the change screen. onStart closes the screen when the stored email
 * or password is empty.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.utils.DateHandler;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;
import com.ralnovio.battleshipsworld.widget.LogoutButton;

public class GuestAccountSettingsActivity extends Activity {

	private static final String TAG = "GuestAccountSettingsActivity";

	private RelativeLayout rootLayout;
	private BackButton backButton;
	private LayoutInflater layoutInflater;
	private LinearLayout accountSettings;
	private ImageView userImage;
	private LogoutButton logoutButton;

	/**
	 * The header height is fixed at 45dp; for example, density 3.0 gives 135 px. The text box
	 * shows the stored nickname, or an empty string when none is stored.
	 */
	private void addNicknameRow() {
		View view = layoutInflater.inflate(R.layout.account_change_textbox,
				null);
		RelativeLayout background = (RelativeLayout) view
				.findViewById(R.id.background);
		background.setBackgroundResource(R.drawable.hole_gradient_rounded);
		TextView textView = (TextView) view.findViewById(R.id.header);
		textView.setText(getString(R.string.nickname));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textView
				.getLayoutParams();
		int pixelsHeight = (int) (45f * ViewLayoutHelper.getDisplayMetrics(this).density);
		lp.height = pixelsHeight;
		textView.setLayoutParams(lp);
		textView.requestLayout();
		TextView textbox = (TextView) view.findViewById(R.id.accountText);
		textbox.setText(PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("nickname", ""));
		view.setOnClickListener(new NicknameClickListener());
		accountSettings.addView(view);
	}

	private void addPictureRow() {
		View view = layoutInflater.inflate(R.layout.change_picture, null);
		RelativeLayout background = (RelativeLayout) view
				.findViewById(R.id.background);
		background.setBackgroundResource(R.drawable.bottom_rounded);
		userImage = (ImageView) view.findViewById(R.id.userImage);
		userImage.setImageDrawable(DrawableCache.getInstance()
				.getDrawable2(this, "user"));
		// resize the user default image
		ViewGroup.LayoutParams lp = userImage.getLayoutParams();
		// The guest avatar starts at 1.2 times 60dp, rising to 1.3 on large screens and 1.4 on
		// extra-large ones. For example, density 2.0 on an extra-large screen gives 1.4 * 120 =
		// 168 px.
		double res = 1.2;
		if (UiUtils.isExtraLargeScreen(getApplicationContext()))
			res = 1.4;
		else if (UiUtils.isLargeScreen(getApplicationContext()))
			res = 1.3;
		int pixelsHeight = (int) (res * (ViewLayoutHelper.getDisplayMetrics(this).density * 60f));
		int pixelsWidth = (int) (res * (ViewLayoutHelper.getDisplayMetrics(this).density * 60f));
		lp.height = pixelsHeight;
		lp.width = pixelsWidth;
		userImage.setLayoutParams(lp);
		userImage.requestLayout();
		TextView textbox = (TextView) view.findViewById(R.id.title);
		textbox.setText("Convert to Registered Account");
		view.setOnClickListener(new ConvertAccountListener());
		view.setTag(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("email", ""));
		accountSettings.addView(view);
	}

	private void initViews() {
		setContentView(R.layout.guestaccountsettings);
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.bindActivity(GuestAccountSettingsActivity.this);
		accountSettings = (LinearLayout) findViewById(R.id.accountSettings);
		logoutButton = (LogoutButton) findViewById(R.id.logout);
		logoutButton.attach(this);
	}

	/**
	 * An empty TextView inserted between the picture row and the nickname row to separate them.
	 */
	private void addSpacer() {
		TextView textView = new TextView(this);
		textView.setText("");
		accountSettings.addView(textView);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void checkLoggedIn() {
		if (PreferenceManager.getDefaultSharedPreferences(this).getString(
				"email", "").equals("")
				|| PreferenceManager.getDefaultSharedPreferences(this)
						.getString("password", "").equals("")) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backButton != null)
			backButton.clear();
		DrawableCache.getInstance().clearCache();
		UiUtils.unbindDrawables(rootLayout);
		if (accountSettings != null)
			accountSettings.removeAllViews();
		accountSettings = null;
		backButton = null;
		logoutButton = null;
		rootLayout = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the rows first; without this, each resume would append a second set of rows.
		if (accountSettings != null)
			accountSettings.removeAllViews();
		addPictureRow();
		addSpacer();
		addNicknameRow();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!isFinishing()) {
			checkLoggedIn();
		}
	}

	private class NicknameClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// The cooldown is nick_change_days days, default 1, turned into minutes: 1 day gives 1
			// * 24 * 60 = 1440. Those minutes are checked against the stored last_nick_change_days
			// value, which is 0 when never set.
			int days = PreferenceManager
					.getDefaultSharedPreferences(GuestAccountSettingsActivity.this)
					.getInt("nick_change_days", 1);
			if (DateHandler
					.hasMinutesElapsed(
							PreferenceManager
									.getDefaultSharedPreferences(GuestAccountSettingsActivity.this)
									.getLong(
											"last_nick_change_days",
											0),
							days * 24 * 60))
				startActivity(new Intent(
						"com.ralnovio.battleshipsworld.activity.CHANGE_NICKNAME"));
			else
				UiUtils.showMessage(
						GuestAccountSettingsActivity.this,
						"Change Nick",
						"Sorry, but you may only change your nickname once every "
								+ days + " day period.");
		}
	}

	private class ConvertAccountListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// Finishes this screen after starting the conversion screen, so back does not return
			// to the guest settings.
			startActivity(new Intent(
					"com.ralnovio.battleshipsworld.activity.CONVERTACCOUNT"));
			finish();
		}
	}

}
