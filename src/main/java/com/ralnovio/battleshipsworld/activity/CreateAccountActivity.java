/*
 * Runs a sign-up screen that checks an email, a nickname and a password locally, shows a notice
 * and asks for fine location access before registering the account with the server. The sign-up
 * listener checks the fields in a fixed order, and only after the user confirms does it either
 * request the permission or call createAccount directly. onRequestPermissionsResult also ends in
 * createAccount. createAccount writes default settings, device details and a country code to the
 * default shared preferences, then reads them back as arguments for ServerRequests.registerUser.
 * The success callback moves to the main thread through mainHandler, and it first checks the view
 * fields that onDestroy sets to null.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.profile.AchievementSync;
import com.ralnovio.battleshipsworld.gcm.PushManager;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.LocationHelper;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

import java.io.IOException;
import java.util.Locale;

public class CreateAccountActivity extends Activity {
    /**
     * Request code passed to requestPermissions for fine location; onRequestPermissionsResult acts
     * only when it gets this code back and ignores any other.
     */
    private static final int permissionRequestCode = 100;
    private RelativeLayout relativeLayout;
    private BackButton backButton;
    private EditText emailField, nicknameField, passwordField, passwordAgainField;
    private Button signUpButton;
    private TextView signupInfoText;
    /**
     * Bound to the main looper, so server results handled through it run on the UI thread
     * whichever thread calls onResult.
     */
    private Handler mainHandler;

    /**
     * Field widths are 90% of the screen width and the button is 91%; for example, a 1080 px wide
     * display gives 972 px fields and a 982 px button, because the int cast truncates 982.8.
     */
    private void initViews() {
        setContentView(R.layout.createaccount);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        backButton = (BackButton) findViewById(R.id.backButton);
        backButton.bindActivity(this);

        emailField = (EditText) findViewById(R.id.email_address);
        nicknameField = (EditText) findViewById(R.id.nickname);
        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        passwordAgainField = (EditText) findViewById(R.id.password_again);
        passwordAgainField.setTypeface(Typeface.DEFAULT);
        passwordAgainField.setTransformationMethod(new PasswordTransformationMethod());
        signUpButton = (Button) findViewById(R.id.sign_up);
        signUpButton.setOnClickListener(new SignUpClickListener());
        signupInfoText = (TextView) findViewById(R.id.signup_info_tv);
        signupInfoText.setOnClickListener(new LoginClickListener());

        DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(this);
        ViewLayoutHelper.setEditTextWidth(emailField, (int) (metrics.widthPixels * 0.9));
        ViewLayoutHelper.setEditTextWidth(nicknameField, (int) (metrics.widthPixels * 0.9));
        ViewLayoutHelper.setEditTextWidth(passwordField, (int) (metrics.widthPixels * 0.9));
        ViewLayoutHelper.setEditTextWidth(passwordAgainField, (int) (metrics.widthPixels * 0.9));
        ViewLayoutHelper.setButtonWidth(signUpButton, (int) (metrics.widthPixels * 0.91));
        ViewLayoutHelper.setTextViewRelativeWidth(signupInfoText, (int) (metrics.widthPixels * 0.9));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initViews so it exists by the time any sign-up action can lead to a
        // server callback.
        mainHandler = new Handler(Looper.getMainLooper());
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the view fields here is what the posted success handler tests (nicknameField ==
        // null) to skip its work once the screen is gone.
        UiUtils.unbindDrawables(relativeLayout);
        emailField = null;
        nicknameField = null;
        passwordField = null;
        passwordAgainField = null;
        signUpButton = null;
        relativeLayout = null;
        signupInfoText = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Whether the permission is granted or denied, the flow is the same: createAccount runs.
        // An empty grantResults array, as on a cancelled request, also takes the else branch.
        switch (requestCode) {
            case permissionRequestCode: {
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createAccount();
                } else {
                    // the account is created even without the location permission
                    createAccount();
                }
            }
        }
    }

    private class LoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens the login screen through an action string instead of a class, then finishes
            // this activity so it is no longer on the back stack.
            CreateAccountActivity.this.startActivity(new Intent("com.ralnovio.battleshipsworld.activity.LOGIN"));
            CreateAccountActivity.this.finish();
        }
    }

    private class SignUpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Checks run in order (email, empty nickname, nickname length and characters, empty
            // password, password length and characters, confirmation match); the first one that
            // fails shows its message and stops, so no dialog or request follows.
            if (!UiUtils.isValidEmail(emailField.getText().toString())) {
                UiUtils.showMessage(CreateAccountActivity.this, getString(R.string.illegal_email),
                        getString(R.string.please_enter_a_valid_email_address));
            } else {
                String nick = nicknameField.getText().toString();
                if (nick.equals("")) {
                    UiUtils.showMessage(CreateAccountActivity.this, getString(R.string.illegal_nickname),
                            getString(R.string.you_must_enter_a_nickname));
                } else if ((nick.length() < 1) || (nick.length() > 16)
                        || !UiUtils.hasOnlyValidCharacters(nick)) {
                    UiUtils.showMessage(CreateAccountActivity.this, getString(R.string.illegal_nickname),
                            getString(R.string.your_nickname_must_be_between));
                } else {
                    String password = passwordField.getText().toString();
                    if (password.equals("")) {
                        UiUtils.showMessage(CreateAccountActivity.this, getString(R.string.illegal_password),
                                getString(R.string.you_must_enter_a_password_for_your_account));
                    } else if ((password.length() < 5) || (password.length() > 32)
                            || !UiUtils.hasOnlyValidCharacters(password)) {
                        UiUtils.showMessage(CreateAccountActivity.this, getString(R.string.illegal_password),
                                getString(R.string.your_password_must_be_between_));
                    } else if (!passwordField.getText().toString()
                            .equals(passwordAgainField.getText().toString())) {
                        UiUtils.showMessage(CreateAccountActivity.this, getString(R.string.illegal_password),
                                getString(R.string.entered_passward_no_match));
                    } else {
                        // The notice text is formatted with nick_change_days from preferences, or
                        // 1 if that key was never stored; Cancel only closes the dialog and
                        // nothing is saved.
                        new AlertDialog.Builder(CreateAccountActivity.this)
                                .setTitle(getString(R.string.important_information))
                                .setIcon(R.mipmap.ic_launcher)
                                .setMessage(getString(R.string.nickname_eula_information, PreferenceManager
                                    .getDefaultSharedPreferences(CreateAccountActivity.this.getBaseContext())
                                    .getInt("nick_change_days", 1)))
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                // request permission to access location
                                                if (ActivityCompat
                                                        .checkSelfPermission(
                                                                CreateAccountActivity.this,
                                                                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                                    // Without the permission, createAccount is deferred
                                                    // until onRequestPermissionsResult; with it already
                                                    // granted, the account is created at once.
                                                    ActivityCompat.requestPermissions(
                                                            CreateAccountActivity.this,
                                                            new String[]{
                                                                    android.Manifest.permission.ACCESS_FINE_LOCATION},
                                                            permissionRequestCode);
                                                } else {
                                                    createAccount();
                                                }
                                            }
                                        }).setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                }
            }
        }
    }

    private void createAccount() {
        // Hides the soft keyboard through the password field's window token before any dialog
        // appears.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(
                CreateAccountActivity.this.passwordField.getWindowToken(), 0);

        // These defaults are written and committed before the server is contacted, so they persist
        // even if registration later fails.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefs.putBoolean("chat", false);
        prefs.putBoolean("chat_check", false);
        prefs.putBoolean("sound", true);
        prefs.putBoolean("push_sound", true);
        prefs.putBoolean("selectSafeMode", true);
        // enable push notifications
        prefs.putBoolean("push_notification", true);
        prefs.putBoolean("push_notification_check", true);
        // appVersion is stored only when the package lookup succeeds; otherwise the registration
        // call reads whatever was stored before, or "" if nothing was.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            prefs.putString("appVersion", pi.versionName);
        } catch (PackageManager.NameNotFoundException ex) {
        }
        // For example, release "8.0.0" on SDK 26 gives "8.0.0 (API 26)", and deviceName joins
        // brand and model with one space.
        String osVersion =
                Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
        String deviceName = Build.BRAND + " " + Build.MODEL;
        prefs.putString("osVersion", osVersion);
        prefs.putString("deviceName", deviceName);

        // take the country code from the location lookup, else the device locale
        try {
            // The country code is read right after requestLocation. A null value, the literal "XX"
            // or an IOException all store the device country code instead.
            LocationHelper.getInstance().requestLocation(
                    CreateAccountActivity.this, 0);
            String locale = LocationHelper.getInstance().getCountryCode2();
            if (locale != null && !locale.equals("XX")) {
                prefs.putString("locale", locale);
            } else {
                //Default
                prefs.putString("locale", UiUtils.getDeviceCountryCode());
            }
        } catch (IOException ex) {
            //Default
            prefs.putString("locale", UiUtils.getDeviceCountryCode());
        }

        // Committed synchronously because the registration call below reads these same keys back.
        // It sends the email lowercased with Locale.ROOT, "0" when no registration_id is stored,
        // and the locale uppercased.
        prefs.commit();

        // register on server
        ServerRequests.registerUser(CreateAccountActivity.this,
                emailField.getText().toString().toLowerCase(Locale.ROOT),
                passwordField.getText().toString(),
                nicknameField.getText().toString(), PreferenceManager
                        .getDefaultSharedPreferences(
                                CreateAccountActivity.this).getString(
                        "registration_id", "0"), PreferenceManager
                        .getDefaultSharedPreferences(
                                CreateAccountActivity.this).getString(
                        "appVersion", ""), PreferenceManager
                        .getDefaultSharedPreferences(
                                CreateAccountActivity.this).getString(
                        "osVersion", ""), PreferenceManager
                        .getDefaultSharedPreferences(
                                CreateAccountActivity.this).getString(
                        "deviceName", ""), PreferenceManager
                        .getDefaultSharedPreferences(
                                CreateAccountActivity.this).getString(
                        "locale", UiUtils.getDeviceCountryCode()).toUpperCase(),
                new ServerRequests.ResultCallback() {

                    @Override
                    public void onResult(String result) {
                        // The result is posted to the main handler because the handler reads the
                        // EditTexts and shows a dialog, which must happen on the UI thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The activity has been destroyed (see onDestroy), so nothing is
                                // saved and no dialog is shown.
                                if (nicknameField == null) {
                                    return;
                                }
                                // Credentials are taken from the fields at callback time: nickname
                                // as typed, email lowercased with Locale.ROOT, password as typed;
                                // set_auto_transition_on_startup is set to false.
                                SharedPreferences.Editor prefs = PreferenceManager
                                        .getDefaultSharedPreferences(
                                                CreateAccountActivity.this).edit();
                                prefs.putString(
                                        "nickname", nicknameField
                                                .getText().toString());
                                prefs.putString(
                                        "email", emailField
                                                .getText().toString()
                                                .toLowerCase(Locale.ROOT));
                                prefs.putString(
                                        "password", passwordField
                                                .getText().toString());
                                prefs.putBoolean(
                                        "set_auto_transition_on_startup",
                                        false
                                );
                                // Credentials are committed before push registration and the
                                // achievement reset run, both with the application context.
                                prefs.commit();

                                // register push notifications
                                PushManager.getInstance().register(
                                        getApplicationContext());

                                // reset achievements
                                new AchievementSync()
                                        .clearAchievements(getApplicationContext());

                                // show info dialog
                                new AlertDialog.Builder(CreateAccountActivity.this)
                                        .setTitle(R.string.registration_succeeded)
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setCancelable(false)
                                        .setMessage(R.string.your_account_was_created_succesfully)
                                        .setPositiveButton(R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The dialog is not cancelable, so this OK button is
                                                        // the only way it closes, and pressing it finishes
                                                        // the sign-up screen.
                                                        CreateAccountActivity.this.finish();
                                                    }
                                                })
                                        .show();
                            }
                        });
                    }

                    @Override
                    public void onError(ServerException ex) {
                    }
                });
    }
}
