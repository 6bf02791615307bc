/*
 * Builds the settings screen as a vertical list of five tappable rows, each made by
 * ViewLayoutHelper and opening another screen. Four rows use an intent action string and the last
 * opens the Preferences class directly. onCreate adds the rows in a fixed order. onResume checks
 * that an email and password are stored, finishing and hiding the screen when they are not. When
 * the premiumApp flag is set, onResume clears and rebuilds the rows. onDestroy releases the back
 * button, the drawables and the child views.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.utils.Preferences;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

public class SettingsActivity extends Activity {
    private static final String TAG = "SettingsActivity";

    private LinearLayout settingsList;
    private BackButton backButton;
    private RelativeLayout rootLayout;

    /**
     * True only when both stored values are non-empty, with a missing key read as "". Otherwise it
     * calls finish() itself, so callers only need to react to the return value.
     */
    private boolean isAccountValid() {
        String email, password;
        email = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("email", "");
        password = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("password", "");

        if (!email.equals("") && !password.equals("")) {
            return true;
        } else {
            finish();
            return false;
        }
    }

    /**
     * settingsList must be looked up here before any add*Row call, since each row is appended to
     * it.
     */
    private void initViews() {
        setContentView(R.layout.settings);
        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

        settingsList = (LinearLayout) findViewById(R.id.settingsList);

        backButton = (BackButton) findViewById(R.id.backButton);
        backButton.bindActivity(this);
    }

    private void addAccountRow() {
        // The row height is 45 dp converted to pixels; for example, density 3.0 gives 135 px. The
        // MIDDLE background is shared by every row except the last.
        View viewToAdd = ViewLayoutHelper.createRankingMenuView(this.getApplicationContext(), ViewLayoutHelper.BackgroundPosition.MIDDLE, (LayoutInflater) this.getSystemService(String.valueOf(LAYOUT_INFLATER_SERVICE)), "settings_account", (int) (45.0f * ViewLayoutHelper.getDisplayMetrics(this).density), this.getString(R.string.account), this.getString(R.string.manage_your_rw_account), new AccountClickListener());
        settingsList.addView(viewToAdd);
    }

    private void addAboutYouRow() {
        View viewToAdd = ViewLayoutHelper.createRankingMenuView(this.getApplicationContext(), ViewLayoutHelper.BackgroundPosition.MIDDLE, (LayoutInflater) this.getSystemService(String.valueOf(LAYOUT_INFLATER_SERVICE)), "user_info", (int) (45.0f * ViewLayoutHelper.getDisplayMetrics(this).density), this.getString(R.string.about_you), this.getString(R.string.information_about_yourself), new AboutYouClickListener());
        settingsList.addView(viewToAdd);
    }

    private void addBlockedUsersRow() {
        View viewToAdd = ViewLayoutHelper.createRankingMenuView(this.getApplicationContext(), ViewLayoutHelper.BackgroundPosition.MIDDLE, (LayoutInflater) this.getSystemService(String.valueOf(LAYOUT_INFLATER_SERVICE)), "blocked_user", (int) (45.0f * ViewLayoutHelper.getDisplayMetrics(this).density), this.getString(R.string.block_list), this.getString(R.string.manage_blocklist), new BlockedUsersClickListener());
        settingsList.addView(viewToAdd);
    }

    private void addFriendsRow() {
        View viewToAdd = ViewLayoutHelper.createRankingMenuView(this.getApplicationContext(), ViewLayoutHelper.BackgroundPosition.MIDDLE, (LayoutInflater) this.getSystemService(String.valueOf(LAYOUT_INFLATER_SERVICE)), "settings_friends", (int) (45.0f * ViewLayoutHelper.getDisplayMetrics(this).density), this.getString(R.string.friends), this.getString(R.string.manage_your_friends), new FriendsClickListener());
        settingsList.addView(viewToAdd);
    }

    private void addOtherRow() {
        // Uses the BOTTOM background because this row is always added last, in both onCreate and
        // onResume.
        View viewToAdd = ViewLayoutHelper.createRankingMenuView(this.getApplicationContext(), ViewLayoutHelper.BackgroundPosition.BOTTOM, (LayoutInflater) this.getSystemService(String.valueOf(LAYOUT_INFLATER_SERVICE)), "settings_other", (int) (45.0f * ViewLayoutHelper.getDisplayMetrics(this).density), this.getString(R.string.other), this.getString(R.string.manage_miscellaneous_settings), new OpenPreferencesListener());
        settingsList.addView(viewToAdd);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The order of the add calls is the on-screen order; onResume repeats the same order when it
     * rebuilds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        addAccountRow();
        addAboutYouRow();
        addFriendsRow();
        addBlockedUsersRow();
        addOtherRow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.backButton != null)
            this.backButton.clear();
        // Drawables are unbound from the whole layout before the rows are removed and all
        // references are dropped.
        UiUtils.unbindDrawables(rootLayout);
        if (settingsList != null)
            settingsList.removeAllViews();
        backButton = null;
        settingsList = null;
        rootLayout = null;
    }

    private class AccountClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The target screen depends on whether UiUtils.isGuestAccount accepts the stored
            // email; a missing email is passed as "".
            if (UiUtils.isGuestAccount(PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this.getBaseContext()).getString("email", ""))) {
                Intent accountSettingsIntent = new Intent("com.ralnovio.battleshipsworld.activity.GUESTACCOUNTSETTINGS");
                startActivity(accountSettingsIntent);
            } else {
                Intent accountSettingsIntent = new Intent("com.ralnovio.battleshipsworld.activity.ACCOUNTSETTINGS");
                startActivity(accountSettingsIntent);
            }
        }
    }

    private class AboutYouClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent aboutYouIntent = new Intent("com.ralnovio.battleshipsworld.activity.ABOUT_YOU");
            startActivity(aboutYouIntent);
        }
    }

    private class BlockedUsersClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent blockedUsersIntent = new Intent("com.ralnovio.battleshipsworld.activity.BLOCKED_USERS");
            startActivity(blockedUsersIntent);
        }
    }

    private class FriendsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent friendsIntent = new Intent("com.ralnovio.battleshipsworld.activity.FRIENDS");
            // Tells the friends screen that it was opened from settings.
            friendsIntent.putExtra("FROM_ACTIVITY", "settings");
            startActivity(friendsIntent);
        }
    }

    private class OpenPreferencesListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            final Intent i = new Intent(SettingsActivity.this, Preferences.class);
            startActivity(i);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppConstants.DEBUG_ENABLED)
            Log.d(TAG, "onResume");

        // A screen that is already finishing skips the account check and any rebuild.
        if (isFinishing())
            return;

        if (isAccountValid()) {
            // Clearing first matters because the rows from onCreate are still present; without it,
            // every resume would append a second set.
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false)) {
                // Rebuild all rows of the list when the premium flag is set
                settingsList.removeAllViews();
                addAccountRow();
                addAboutYouRow();
                addFriendsRow();
                addBlockedUsersRow();
                addOtherRow();
            }
        } else {
            if (AppConstants.DEBUG_ENABLED)
                Log.d(TAG, "checkAppValidation false");
            // Hides the window while the finish() started by isAccountValid completes.
            setVisible(false);
        }
    }
}
