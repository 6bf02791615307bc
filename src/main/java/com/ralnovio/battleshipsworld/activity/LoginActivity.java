/*
 * Login screen that checks an email-or-nickname and a password, sends a login request, and on an
 * "email|nickname" reply runs a fixed chain. The chain is: optional fine-location permission
 * request, storing credentials and default settings in shared preferences, reporting device info,
 * push registration, profile bitmap download, achievement sync, and finally a game-configuration
 * check for blocked or banned-version accounts. Server callbacks post their work through
 * mainHandler, which onCreate creates before any click can start a request. pendingEmail and
 * pendingNickname carry the login reply across the permission dialog.
 */
package com.ralnovio.battleshipsworld.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.profile.AchievementSync;
import com.ralnovio.battleshipsworld.gcm.PushManager;
import com.ralnovio.battleshipsworld.server.ServerApi;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.BitmapCache;
import com.ralnovio.battleshipsworld.utils.GameConfigParser;
import com.ralnovio.battleshipsworld.utils.ImageLoader;
import com.ralnovio.battleshipsworld.utils.LocationHelper;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

import java.io.IOException;
import java.util.Locale;

/**
 * Most paths through the login chain end in finish(), either alone or after starting the ROOTMENU
 * activity; the banned-version branch of checkAccount only shows a message and leaves the screen
 * open.
 */
public class LoginActivity extends Activity {
    private static final String TAG = "LoginActivity";
    /**
     * Matched in onRequestPermissionsResult; results carrying any other request code are ignored
     * there.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;

    /**
     * One instance serves both the email and the nickname login requests, since both replies are
     * handled the same way.
     */
    private final LoginCallback loginCallback = new LoginCallback();
    private RelativeLayout rootLayout;
    private BackButton backButton;
    private EditText emailField;
    private EditText passwordField;
    private Button loginButton;
    private Button resetPasswordButton;
    /**
     * Created on the main looper in onCreate; LoginCallback and checkAccount post their parsing
     * and UI work through it so it runs on the main thread.
     */
    private Handler mainHandler;
    /**
     * Holds the lowercased email from the login reply while the permission dialog is open; it
     * stays null unless a reply arrived without the location permission granted.
     */
    private String pendingEmail;
    private String pendingNickname;

    /**
     * Widths follow the screen width. For example, on a 1080 px wide display the text fields
     * become (int) 972.0 = 972 px and the buttons (int) 982.8 = 982 px.
     */
    private void initViews() {
        setContentView(R.layout.login);
        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

        backButton = (BackButton) findViewById(R.id.backButton);
        backButton.bindActivityWithTitle(this, "com.ralnovio.battleshipsworld.activity.ROOTMENU");

        emailField = (EditText) findViewById(R.id.email_address);
        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        loginButton = (Button) findViewById(R.id.login);
        loginButton.setOnClickListener(new LoginClickListener());
        resetPasswordButton = (Button) findViewById(R.id.resetpassword);
        resetPasswordButton.setOnClickListener(new ResetPasswordListener());

        DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(this);

        ViewLayoutHelper.setEditTextWidth(emailField, (int) (metrics.widthPixels * 0.9));
        ViewLayoutHelper.setEditTextWidth(passwordField, (int) (metrics.widthPixels * 0.9));
        ViewLayoutHelper.setButtonWidth(loginButton, (int) (metrics.widthPixels * 0.91));
        ViewLayoutHelper.setButtonWidth(resetPasswordButton, (int) (metrics.widthPixels * 0.91));

        TextView createAccountTv = (TextView) findViewById(R.id.create_account_tv);
        ViewLayoutHelper.setTextViewRelativeWidth(createAccountTv, (int) (metrics.widthPixels * 0.91));
        createAccountTv.setOnClickListener(new CreateAccountListener());
    }

    /**
     * Every profile field is overwritten with an empty string and every setting with a default, so
     * values left by an earlier account are replaced. The method then commits, reports device info
     * to the server, registers for push and starts loadProfile, in that order.
     */
    private void saveLoginPreferences(String email, String nickName, String password) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
                .edit();
        editor.putString("email", email);
        editor.putString("nickname", nickName);
        editor.putString("password", password);
        editor.putString("birthYear", "");
        editor.putString("city", "");
        editor.putString("postalCode", "");
        editor.putString("gender", "");
        editor.putBoolean("chat", false);
        editor.putBoolean("chat_check", false);
        editor.putBoolean("sound", true);
        editor.putBoolean("push_sound", true);
        editor.putBoolean("selectSafeMode", true);
        editor.putBoolean("push_notification", true);
        editor.putBoolean("push_notification_check", true);
        editor.putBoolean("set_auto_transition_on_startup", true);
        editor.putLong("latestConfigurationDownload", 0);

        // send information about device and application
        try {
            // If the package lookup fails, appVersion is not written at all, so whatever value was
            // already stored under that key is kept.
            editor.putString("appVersion", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (NameNotFoundException e) {
        }
        String osVersion;
        String deviceName;
        // Produces strings such as "8.0.0 (API 26)" for the OS and "brand model" for the device.
        osVersion = Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
        deviceName = Build.BRAND + " " + Build.MODEL;

        editor.putString("osVersion", osVersion);
        editor.putString("deviceName", deviceName);

        // get country code
        try {
            // A null country code, "XX", or any exception from the location lookup all fall back
            // to the device's own country code, so "locale" is always written.
            LocationHelper.getInstance().requestLocation(this, 0);
            String countryCode = LocationHelper.getInstance().getCountryCode2();
            if (countryCode != null && !countryCode.equals("XX")) {
                editor.putString("locale", countryCode);
            } else {
                editor.putString("locale", UiUtils.getDeviceCountryCode());
            }
        } catch (IOException e) {
            editor.putString("locale", UiUtils.getDeviceCountryCode());
        }catch (Exception e) {

            editor.putString("locale", UiUtils.getDeviceCountryCode());
        }
        // commit() is synchronous, so the getString calls below read the values just written and
        // not older ones.
        editor.commit();
        // A field without "@" means the user logged in by nickname; the field is then replaced
        // with the nickname returned by the server.
        String s = emailField.getText().toString();
        if (!s.contains("@"))
            emailField.setText(nickName);

        // The "XX" default for locale matters only if the key is absent, which the branches above
        // do not allow after a successful commit.
        sendDeviceInfo(
                PreferenceManager.getDefaultSharedPreferences(this).getString("email", ""),
                PreferenceManager.getDefaultSharedPreferences(this).getString("password", ""),
                PreferenceManager.getDefaultSharedPreferences(this).getString("locale", "XX"),
                PreferenceManager.getDefaultSharedPreferences(this).getString("appVersion", ""),
                PreferenceManager.getDefaultSharedPreferences(this).getString("deviceName", ""),
                PreferenceManager.getDefaultSharedPreferences(this).getString("osVersion", ""));

        PushManager.getInstance().register(getApplicationContext());

        // Uses the email from the server reply, already lowercased by the caller, not the text in
        // the email field.
        this.loadProfile(email);
    }

    private void sendDeviceInfo(String email, String password, String countryCode, String appVersion, String deviceName, String osVersion) {
        ServerRequests.updateUser(this, email, password, countryCode, appVersion, deviceName, osVersion);
    }

    /**
     * Last step of the chain. It downloads the game configuration for the stored email, then
     * decides on the main thread whether to clear the account, report a banned version or finish
     * normally.
     */
    private void checkAccount() {
        ServerRequests.loadGameConfiguration(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""), new ServerRequests.ResultCallback() {

            @Override
            public void onResult(final String result) {
                // Without a handler the result cannot be moved to the main thread, so the screen
                // just closes.
                if (mainHandler == null) {
                    finish();
                } else {
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Skips all work if the activity is already closing, since the result
                            // can arrive after the user has left.
                            if (!isFinishing()) {
                                GameConfigParser.parseConfiguration(getApplicationContext(), result);
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                SharedPreferences.Editor editor = sp.edit();
                                // Read only after parseConfiguration has run on the downloaded
                                // result.
                                boolean blocked = sp.getBoolean("blocked", false);
                                if (blocked) {
                                    // A blocked account has every preference cleared, stored email
                                    // and password included, before the root menu opens.
                                    editor.clear();
                                    editor.commit();
                                    startActivity(new Intent("com.ralnovio.battleshipsworld.activity.ROOTMENU"));
                                    finish();
                                } else {
                                    // Reset to false first so a true value stored by an earlier
                                    // run does not survive when the current version is no longer
                                    // listed.
                                    editor.putBoolean("is_banned_version", false);
                                    String bannedVersionsString = sp.getString("banned_version_list", "");
                                    // The list is pipe separated. For example, "1.2|1.3" with a
                                    // versionName of "1.3" compares equal as floats and sets the
                                    // flag. An empty list splits to a single "" entry, which the
                                    // empty check skips.
                                    String[] bannedVersions = bannedVersionsString.split("\\|");
                                    if (bannedVersions.length > 0) {
                                        try {
                                            float currentVersion = Float.parseFloat(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                                            for (String v : bannedVersions) {
                                                if (!v.equals("")) {
                                                    if (Float.compare(currentVersion, Float.parseFloat(v)) == 0) {
                                                        editor.putBoolean("is_banned_version", true);
                                                        break;
                                                    }
                                                }
                                            }
                                        } catch (NameNotFoundException e) {
                                            if (AppConstants.DEBUG_ENABLED) {
                                                e.printStackTrace();
                                            }
                                            UiUtils.showMessage(LoginActivity.this,
                                                    getString(R.string.battleships_world),
                                                    "An error have occurded while loading data. Please try later.");
                                            return;
                                        }
                                    }
                                    // The banned check below reads the flag back from preferences
                                    // instead of a local variable, so this commit must come first.
                                    editor.commit();
                                    boolean isBanned = sp.getBoolean("is_banned_version", false);

                                    if (isBanned) {
                                        UiUtils.showMessage(LoginActivity.this, getString(R.string.you_need_to_download_an_update));
                                    } else {
                                        // Copies the server's android_* flags into the unprefixed
                                        // keys; a missing flag becomes false.
                                        editor.putBoolean("hundredgames", sp.getBoolean("android_hundredgames", false));
                                        editor.putBoolean("removedelay", sp.getBoolean("android_removedelay", false));
                                        editor.putBoolean("pair_statistics", sp.getBoolean("android_pairstats", false));
                                        editor.putBoolean("premiumApp", sp.getBoolean("android_premium", false));
                                        editor.commit();
                                        // Fetches the bitmap for the stored email and then closes
                                        // the screen. The banned branch above does not finish, so
                                        // the update message stays visible.
                                        ImageLoader loader = new ImageLoader(getApplicationContext());
                                        loader.getBitmap(PreferenceManager.getDefaultSharedPreferences(
                                                getApplicationContext()).getString("email", ""));
                                        finish();
                                    }
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(ServerException ex) {
                // Any configuration error is logged and the screen closes without further checks.
                Log.d(TAG, ex.getMessage());
                finish();
            }
        });
    }

    /**
     * Shows a progress dialog, fetches the profile bitmap for the email in the background, then
     * caches it and syncs achievements on the main thread. Sync success leads to checkAccount;
     * sync failure opens the root menu and finishes.
     */
    public void loadProfile(final String email) {
        // The cache key is derived from the email so the disk and memory caches use the same name.
        final String cacheKey = UiUtils.fileNameFromUrl(email);
        final ProgressDialog dialog = new ProgressDialog(this);

        AsyncTask<String, String, Bitmap> asyncTask = new AsyncTask<String, String, Bitmap>() {

            protected Bitmap downloadImage(String... params) {
                // Returns null without a network call when the activity is closing; onBitmapLoaded
                // handles null by skipping the cache.
                if (isFinishing())
                    return null;
                return ServerApi.getInstance().getBitmap(email);
            }

            // Calls the superclass directly; onProgressUpdate delegates here, so the two do not
            // recurse into each other.
            protected void publishProgressUpdate(String... values) {
                super.onProgressUpdate(values);
            }

            protected void onBitmapLoaded(Bitmap result) {
                // The dialog is dismissed before the isFinishing check so it never outlives the
                // task, even when the rest is skipped.
                dialog.dismiss();
                if (isFinishing())
                    return;
                if (result != null) {
                    // The bitmap goes into the memory cache only if saving it to disk succeeded. A
                    // null or unsaved bitmap does not stop the achievement sync below.
                    if (BitmapCache.getInstance().saveBitmap(LoginActivity.this, cacheKey, result)) {
                        BitmapCache.getInstance().putBitmap(cacheKey, result);
                    }
                }
                AchievementSync achievementSync = new AchievementSync();
                // Stored achievements are cleared first so the sync starts from an empty set for
                // the newly logged-in account.
                achievementSync.clearAchievements(getApplicationContext());
                achievementSync.syncAchievements(LoginActivity.this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""), new AchievementSync.SyncCallback() {

                    @Override
                    public void onSuccess() {
                        checkAccount();
                    }

                    @Override
                    public void onError() {
                        startActivity(new Intent("com.ralnovio.battleshipsworld.activity.ROOTMENU"));
                        finish();
                    }
                });
            }

            @Override
            protected Bitmap doInBackground(String... params) {
                return downloadImage(params);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                onBitmapLoaded(result);
            }

            @Override
            protected void onPreExecute() {
                dialog.setMessage(getString(R.string.downloading_profile_data));
                dialog.show();
            }

            @Override
            protected void onProgressUpdate(String... values) {
                publishProgressUpdate(values);
            }
        };
        // Started without parameters; doInBackground ignores its params and uses the captured
        // email.
        asyncTask.execute();
    }

//----------------------------------------------------------------------------------------------
// INTERNAL CLASSES
//----------------------------------------------------------------------------------------------
    private class LoginClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Hides the keyboard before any message dialog so it does not cover the dialog.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);


            // An empty field is rejected before the email-or-nickname decision.
            if (emailField.getText().toString().equals(""))
                UiUtils.showMessage(LoginActivity.this, getString(
                        R.string.illegal_email), getString(
                        R.string.please_enter_a_valid_email_address));
            else {
                boolean isEmail = false;
                // Input containing "@" is treated as an email: it is lowercased in the field
                // itself and must pass isValidEmail. Anything else is sent as a nickname without
                // format checks.
                if (emailField.getText().toString().contains("@")) {
                    emailField.setText(emailField.getText().toString().toLowerCase(Locale.ROOT));
                    isEmail = true;
                    if (!UiUtils.isValidEmail(emailField.getText().toString())) {
                        UiUtils.showMessage(LoginActivity.this,
                                getString(R.string.illegal_email), getString(
                                R.string.please_enter_a_valid_email_address));
                        return;
                    }
                }
                // The password must be non-empty and then pass isValidPassword; each failure shows
                // its own message and sends nothing.
                if (passwordField.getText().toString().equals(""))
                    UiUtils.showMessage(LoginActivity.this, getString(
                            R.string.illegal_password), getString(
                            R.string.you_must_enter_a_password_for_your_account));
                else if (!UiUtils.isValidPassword(passwordField.getText().toString()))
                    UiUtils.showMessage(LoginActivity.this, getString(
                            R.string.illegal_password),
                            getString(R.string.your_password_must_be_between_));
                else {
                    if (isEmail) {
                        ServerRequests.loginWithEmail(LoginActivity.this,emailField
                                .getText().toString().toLowerCase(Locale.ROOT), passwordField
                                .getText().toString(), loginCallback);
                    } else {
                        // The nickname is lowercased too before it is sent, matching the email
                        // path.
                        ServerRequests.loginWithNickname(LoginActivity.this,emailField
                                .getText().toString().toLowerCase(Locale.ROOT),
                                passwordField.getText().toString(),
                                loginCallback);
                    }
                }
            }
        }

    }

    private class CreateAccountListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            startActivity(new Intent("com.ralnovio.battleshipsworld.activity.CREATE_ACCOUNT"));
            LoginActivity.this.finish();
        }
    }

    private class ResetPasswordListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            startActivity(new Intent(getApplicationContext(), PasswordResetActivity.class));
        }
    }

    private class LoginCallback implements ServerRequests.ResultCallback {

        /**
         * Login errors reach this empty method, so a failed request leaves the screen as it is
         * with no message.
         */
        public void onError(ServerException ex) {

        }

        public void onResult(final String result) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (!isFinishing()) {
                        if (AppConstants.DEBUG_ENABLED) {
                            System.out.println(result);
                        }
                        String[] split = result.split("\\|");
                        if (split.length == 2) {
                            // Without the location permission, the reply is stashed and saving
                            // waits for onRequestPermissionsResult; otherwise it is saved
                            // immediately.
                            if (ActivityCompat.checkSelfPermission(LoginActivity.this,
                                                                   Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                                pendingEmail = split[0].toLowerCase(Locale.ROOT);
                                pendingNickname = split[1];
                                ActivityCompat.requestPermissions(LoginActivity.this,
                                                                  new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                                  PERMISSION_REQUEST_CODE);
                            } else {
                                // The password is taken from the field at this moment, not from
                                // the server reply.
                                saveLoginPreferences(split[0].toLowerCase(), split[1], passwordField.getText().toString());
                            }
                        } else {
                            UiUtils.showMessage(LoginActivity.this,
                                    getString(R.string.battleships_world), getString(R.string.could_not_connect_try_later));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before initViews wires the login button, because LoginCallback posts through
        // it without a null check.
        mainHandler = new Handler(getMainLooper());
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drawables are released and view references dropped after super.onDestroy.
        UiUtils.unbindDrawables(rootLayout);
        rootLayout = null;
        emailField = null;
        resetPasswordButton = null;
        loginButton = null;
        passwordField = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Both outcomes call saveLoginPreferences with the stashed values, so denying the
            // permission does not stop the login chain.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveLoginPreferences(pendingEmail, pendingNickname, passwordField.getText().toString());
            } else {
                saveLoginPreferences(pendingEmail, pendingNickname, passwordField.getText().toString());
            }
        }
    }
}
