/*
 * Shows the start menu, where the user chooses to create an account, log in, or play as a guest,
 * and skips straight to the main menu from onResume when an email is already stored. The
 * create-account and login buttons each start an activity by intent action. The guest path runs
 * from a confirm dialog through a location-permission check, whose answer arrives in
 * onRequestPermissionsResult, to registerGuestAccount. That method sends the device details to the
 * server and handles the reply on the main-thread handler made in onCreate. A good reply fills
 * default shared preferences, opens the main menu and finishes this activity.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.gcm.PushManager;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.LocationHelper;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;

import java.io.IOException;
import java.util.Locale;

public class RootMenuActivity extends Activity {

    private static final String TAG = "RootMenuActivity";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to pick
     * out the location-permission answer.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 100;

    private Button createAccountButton;
    private Button loginButton;
    private Button guestButton;
    private ImageView logoView;

    /**
     * Bound to the main looper in onCreate; the server result is posted through it so dialogs and
     * button changes run on the UI thread.
     */
    private Handler handler;
    /**
     * Set only while guest registration is in flight and nulled after each dismiss, so a later
     * callback or onDestroy does not dismiss it a second time.
     */
    private ProgressDialog progressDialog;

    private void initViews() {
        setContentView(R.layout.rootmenu);

        // Scales the logo's 640x302 base size by screen class. For example, a normal screen at
        // density 2.0 uses 1.1, giving 640*2*1.1 = 1408 px by 302*2*1.1 = 664.4, cast to 664 px.
        float scaleFactor;
        if (UiUtils.isSmallScreen(getApplicationContext())) {
            scaleFactor = 0.9f;
        } else if (UiUtils.isLargeScreen(getApplicationContext())) {
            scaleFactor = 1.2f;
        } else {
            scaleFactor = 1.1f;
        }
        DisplayMetrics dm = ViewLayoutHelper.getDisplayMetrics(this);
        logoView = (ImageView) findViewById(R.id.logo);

        logoView.setImageDrawable(DrawableCache.getInstance().getDrawable2(this.getApplicationContext(), "logo_new"));
        ViewLayoutHelper.setImageViewSize(logoView, (int) (640 * dm.density * scaleFactor), (int) (302 * dm.density * scaleFactor));

        createAccountButton = (Button) findViewById(R.id.create_account);
        // Buttons take 91% of the screen width, so a 1080 px screen gives 982 px (982.8
        // truncated); the warning text below uses 90%, which is 972 px.
        ViewLayoutHelper.setButtonWidth(createAccountButton, (int) (0.91 * dm.widthPixels));

        loginButton = (Button) findViewById(R.id.login);
        ViewLayoutHelper.setButtonWidth(loginButton, (int) (0.91 * dm.widthPixels));

        guestButton = (Button) findViewById(R.id.guest);
        ViewLayoutHelper.setButtonWidth(guestButton, (int) (0.91 * dm.widthPixels));

        TextView warning = (TextView) findViewById(R.id.create_account_tv);
        ViewLayoutHelper.setTextViewRelativeWidth(warning, (int) (0.90 * dm.widthPixels));

        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the activity starts so a fast second tap cannot open it twice.
                // It is re-enabled 3000 ms later unless the activity is finishing; the null check
                // covers onDestroy having cleared the field.
                createAccountButton.setEnabled(false);

                Intent createAccountIntent = new Intent("com.ralnovio.battleshipsworld.activity.CREATE_ACCOUNT");
                startActivity(createAccountIntent);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing())
                            if (createAccountButton != null)
                                createAccountButton.setEnabled(true);
                    }
                }, 3000);
            }
        });

        // Dims the button to 65% opacity while pressed and restores it on release or cancel;
        // returning false lets the click listener still receive the tap.
        createAccountButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.setAlpha(0.65f);
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    v.setAlpha(1.0f);
                return false;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing())
                            if (loginButton != null)
                                loginButton.setEnabled(true);
                    }
                }, 3000);

                Intent loginIntent = new Intent("com.ralnovio.battleshipsworld.activity.LOGIN");
                startActivity(loginIntent);
            }
        });

        loginButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.setAlpha(0.65f);
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    v.setAlpha(1.0f);
                return false;
            }
        });

        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three buttons stay disabled while the dialog is open; onNegative turns them
                // back on, and registerGuestAccount's reply handling does the same for refused or
                // unreadable replies.
                loginButton.setEnabled(false);
                createAccountButton.setEnabled(false);
                guestButton.setEnabled(false);

                UiUtils.showConfirmDialog(RootMenuActivity.this, "Playing as a guest means that you will not be able to use all features of the game, for example a personal profile picture or chat with other players. A guest account can however be converted into a registered account at any time.", "Play as Guest", "Cancel", new UiUtils.DialogCallback() {
                    @Override
                    public void onPositive() {
                        // When permission is missing, registration waits for
                        // onRequestPermissionsResult; otherwise it starts at once.
                        if (ActivityCompat.checkSelfPermission(RootMenuActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(RootMenuActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
                        } else {
                            registerGuestAccount();
                        }
                    }

                    @Override
                    public void onNegative() {
                        if (loginButton != null)
                            loginButton.setEnabled(true);
                        if (createAccountButton != null)
                            createAccountButton.setEnabled(true);
                        if (guestButton != null)
                            guestButton.setEnabled(true);
                    }
                });
            }
        });

        guestButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    v.setAlpha(0.65f);
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                    v.setAlpha(1.0f);
                return false;
            }
        });
    }

    private void registerGuestAccount() {
        progressDialog = new ProgressDialog(RootMenuActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // Stays null if the package lookup throws, and is sent to the server as null in that case.
        String appVersion = null;
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        final String osVersion = Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
        final String deviceName = Build.BRAND + " " + Build.MODEL;
        String locale;

        // Prefers the country code from the location lookup and falls back to the device's country
        // code when the lookup throws IOException.
        try {
        	LocationHelper.getInstance().requestLocation(this, 0);
        	locale = LocationHelper.getInstance().getCountryCode2();
        } catch (IOException e) {
        	locale = UiUtils.getDeviceCountryCode();
        }

        // The 10-character password exists only on the device until it is sent here, and it is
        // written to preferences only on a successful reply.
        final String password = UiUtils.generateRandomString(10);
        // A final copy is needed because locale is assigned in two branches, so the anonymous
        // callback cannot capture it directly.
        final String deviceLocale = locale;

        // The stored push registration_id is sent, or "0" when none has been saved.
        ServerRequests.registerGuestUser(RootMenuActivity.this, password, locale, PreferenceManager.getDefaultSharedPreferences(RootMenuActivity.this.getBaseContext()).getString("registration_id", "0"), appVersion, osVersion, deviceName, 
        		new ServerRequests.ResultCallback() {
					@Override
					public void onError(final ServerException error) {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
					
					@Override
					public void onResult(final String result) {
						// Runs on the main looper and returns early if the activity is already
						// finishing, so nothing is shown on a closing screen.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (isFinishing())
									return;
								
								if (AppConstants.DEBUG_ENABLED)
									Log.d(TAG, result);
								// "3" = device blocked, "4" = no further guest account allowed, else "email|nickname"
								if (progressDialog != null) {
									progressDialog.dismiss();
									progressDialog = null;
								}
								
								if (result.equals("3")) {
									UiUtils.showBlockedDialog(RootMenuActivity.this, "Device Blocked", "This device has been misusing Tidewater Play and may no longer connect.");
					            } else if (result.equals("4")) {
									UiUtils.showMessage(RootMenuActivity.this, "Guest Account", "This device may not register another guest account right now. Please try again later.");
									if (loginButton != null)
										loginButton.setEnabled(true);
									if (createAccountButton != null)
										createAccountButton.setEnabled(true);
									if (guestButton != null)
										guestButton.setEnabled(true);
								} else {
									String[] values = result.split("\\|");
									if (values.length == 2) {
										// Writes the credentials plus default profile and
										// notification settings. commit() is synchronous, so the
										// stored email is already present when the main menu
										// starts; that same email makes onResume skip this menu
										// later.
										SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RootMenuActivity.this).edit();
										editor.putString("email", values[0].toLowerCase(Locale.ROOT));
										editor.putString("nickname", values[1]);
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
										editor.putLong("latestConfigurationDownload", 0);
										editor.putString("osVersion", osVersion);
										editor.putString("deviceName", deviceName);
										editor.putString("locale", deviceLocale);
										editor.putBoolean("set_auto_transition_on_startup", false);
										editor.putBoolean("guest_account_created", true);
										editor.commit();

										// Push registration runs only after the account has been
										// saved to preferences.
										PushManager.getInstance().register(RootMenuActivity.this.getApplicationContext());
										Intent intent = new Intent("com.ralnovio.battleshipsworld.activity.MAINMENU");
										startActivity(intent);
										finish();
									} else {
										UiUtils.showMessage(RootMenuActivity.this, "Unknown Response", "An unknown response was received from Tidewater Play servers. Please try again later.");
										if (loginButton != null)
											loginButton.setEnabled(true);
										if (createAccountButton != null)
											createAccountButton.setEnabled(true);
										if (guestButton != null)
											guestButton.setEnabled(true);
									}
								}
							}
						});
					}
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before initViews wires up the guest button, because the registration reply is
        // posted through it.
        handler = new Handler(Looper.getMainLooper());

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the buttons makes the delayed re-enable runnables and the reply handler skip
        // them after destruction. The progress dialog is dismissed so its window does not outlive
        // the activity.
        createAccountButton = null;
        loginButton = null;
        guestButton = null;
        logoView = null;
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Registration goes ahead whether or not permission was granted; without a location,
        // registerGuestAccount relies on its IOException fallback to the device country.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                registerGuestAccount();
            } else {
                registerGuestAccount();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A missing key reads as "", so any stored email means an account, guest or registered,
        // already exists and this menu is skipped.
        String email = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getString("email", "");
        if (!email.equals("")) {
            Intent intent = new Intent("com.ralnovio.battleshipsworld.activity.MAINMENU");
            startActivity(intent);
            finish();
        }
    }
}
