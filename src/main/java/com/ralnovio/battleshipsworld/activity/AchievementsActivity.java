/*
 * Shows a player's achievements. onCreate reads the player's email and nickname from the launching
 * intent, and loadAchievements fetches a newline-separated list from the server. Each line is
 * parsed into a Profile and turned into a row by addAchievementRow, which starts a new header
 * whenever the status value changes and keeps running earned and total counts and points. Once all
 * rows are added, those totals fill the summary texts and the progress bar. Server results are
 * posted to a main-looper Handler that onDestroy nulls, and the email and nickname survive
 * recreation through the saved-instance bundle.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.profile.Profile;
import com.ralnovio.battleshipsworld.profile.ProfileParser;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

public class AchievementsActivity extends Activity {

    private static final String TAG = "AchievementsActivity";

    /**
     * Descriptions have APP_STORE_NAME replaced by GOOGLE_PLAY_NAME before display, and rows whose
     * description contains FACEBOOK_MARK are left out unless AppConstants.TESTING_MODE is set.
     */
    private static final String APP_STORE_NAME = "App Store";
    private static final String GOOGLE_PLAY_NAME = "Google Play";
    private static final String FACEBOOK_MARK = "acebook";
    /**
     * A row whose title contains RATE_TEXT and is not yet earned becomes a link to the store page,
     * but only on the viewer's own list.
     */
    private static final String RATE_TEXT = "I like it";

    private BackButton backButton;
    private TextView titleView, earnedView, pointsView;
    private LinearLayout achievementList;
    private ProgressBar progressBar;
    private TableLayout infoTable;
    private Handler handler;
    private String userEmail, userNickname;
    private RelativeLayout rootLayout;
    /**
     * Base edge of the trophy and check icons in dp, converted to pixels with the screen density
     * each time a row is built.
     */
    private final int iconSizeDp = 40;
    /**
     * Running totals filled in by addAchievementRow; loadAchievements zeroes them before each
     * rebuild.
     */
    private int totalPoints = 0, earnedPoints = 0;
    private int totalCount = 0, earnedCount = 0;
    /**
     * Status of the last header added, or null so that the next row always starts a new group.
     */
    private String currentHeader = null;

    /**
     * Finishes the activity when no email or password is stored; called from onStart.
     */
    private void checkLogin() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getString("email", "").equals("") || prefs.getString("password", "").equals("")) {
            finish();
        }
    }

    /**
     * Appends one achievement row, plus a header row when its status differs from the previous
     * row's, and updates the counters; a null Profile is ignored. Example: statuses A, A, B give
     * header A, two rows, header B, one row, while A, B, A give three headers because only the
     * previous status is compared.
     */
    private void addAchievementRow(Profile p) {
        if (p != null && (AppConstants.TESTING_MODE || !p.getAvatar().contains(FACEBOOK_MARK))) {
            if (currentHeader != null && !p.getStatus().equals(currentHeader)) currentHeader = null;
            if (currentHeader == null) {
                currentHeader = p.getStatus();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View statusRow = inflater.inflate(R.layout.headerlayout, null);
                TextView header = (TextView) statusRow.findViewById(R.id.headerText);
                header.setText(currentHeader);
                achievementList.addView(statusRow);
            }

            String description = p.getAvatar().replace(APP_STORE_NAME, GOOGLE_PLAY_NAME);

            // getLevel is the row's point value: it goes into the earned figures only when
            // isActive is true, but always into the totals.
            if (p.isActive()) {
                earnedPoints += p.getLevel();
                earnedCount++;
            }

            totalCount++;
            totalPoints += p.getLevel();

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View achievementRow = inflater.inflate(R.layout.achievementlayout, null);

            ImageView image = (ImageView) achievementRow.findViewById(R.id.trophy);
            android.view.ViewGroup.LayoutParams params = image.getLayoutParams();

            // Trophy size in pixels is 40 dp times density times this factor: at density 2.0 that
            // is 96 px on a tablet, 88 px on a large screen, otherwise 80 px.
            double multiplier = 1.0;
            if (UiUtils.isTablet((Context) this)) multiplier = 1.2;
            else if (UiUtils.isLargeScreen(getApplicationContext())) multiplier = 1.1;

            params.height = (int) (iconSizeDp * ViewLayoutHelper.getDisplayMetrics(this).density * multiplier);
            params.width = (int) (iconSizeDp * ViewLayoutHelper.getDisplayMetrics(this).density * multiplier);
            image.setLayoutParams(params);
            image.requestLayout();

            image.setImageDrawable(DrawableCache.getInstance().getDrawable2(getApplicationContext(), "trophy"));

            TextView title = (TextView) achievementRow.findViewById(R.id.title);
            title.setText(p.getUsername());

            TextView points = (TextView) achievementRow.findViewById(R.id.points);
            // achievements_point is a format string filled with the row's point value.
            String pointsFormat = getString(R.string.achievements_point);
            points.setText(String.format(pointsFormat, p.getLevel()));

            TextView descText = (TextView) achievementRow.findViewById(R.id.description);
            descText.setText(description);

            // The image variable is reused for the check mark, which shows "check" when the
            // achievement is earned and "check_square" otherwise.
            image = (ImageView) achievementRow.findViewById(R.id.checkImage);

            image.setImageDrawable(DrawableCache.getInstance().getDrawable2(getApplicationContext(), p.isActive() ? "check" : "check_square"));

            // The check icon gets no screen multiplier, so at density 2.0 it stays 80 px.
            android.view.ViewGroup.LayoutParams params2 = image.getLayoutParams();
            params2.height = (int) (iconSizeDp * ViewLayoutHelper.getDisplayMetrics(this).density);
            params2.width = (int) (iconSizeDp * ViewLayoutHelper.getDisplayMetrics(this).density);

            // The store link is attached only when the list belongs to the logged-in user, found
            // by comparing the email passed in with the stored one. Clicking opens the Play Store
            // page and reports the "Rate" action to the server.
            if (p.getUsername().contains(RATE_TEXT) && !p.isActive()) {
                if (userEmail.equals(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""))) {
                    achievementRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ralnovio.battleshipsworld"));
                            startActivity(myIntent);
                            submitAction("Rate");
                        }
                    });
                }
            } else if (AppConstants.TESTING_MODE && p.isActive()) {
                // In testing mode, an earned achievement on the user's own list carries its
                // Profile as the view tag and gets the shared clickListener.
                if (userEmail.equals(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""))) {
                    achievementRow.setTag(p);
                    achievementRow.setOnClickListener(clickListener);
                }
            }
            achievementList.addView(achievementRow);
        }
    }

    private class EmptyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
        }
    }

    private final EmptyClickListener clickListener = new EmptyClickListener();

    /**
     * Requests the achievement list for the given email, passing the stored allow_http preference
     * (false when unset). The callback posts the rebuild onto the main looper because it touches
     * views. If onDestroy has already nulled the handler or the list, the result is discarded.
     */
    private void loadAchievements(String email) {
        ServerRequests.loadUserAchievements(this, email, PreferenceManager.getDefaultSharedPreferences(this).getBoolean("allow_http", false), new ServerRequests.ResultCallback() {
            @Override
            public void onError(ServerException error) {
            }

            @Override
            public void onResult(final String result) {
                final Handler h = handler;
                if (h == null) return;
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (achievementList == null) return;
                        // Clearing the rows and the counters first keeps a repeated load (after a
                        // recreation both onCreate and onRestoreInstanceState load) from stacking
                        // duplicate rows and figures.
                        achievementList.removeAllViews();
                        totalPoints = earnedPoints = totalCount = earnedCount = 0;
                        currentHeader = null;
                        if (AppConstants.DEBUG_ENABLED) Log.d(TAG, result);
                        // Each newline-separated line is handed to ProfileParser, and its result
                        // goes to addAchievementRow, which skips null.
                        String[] pattern = result.split("\\n");
                        for (int t = 0; t < pattern.length; t++)
                            addAchievementRow(ProfileParser.parse(pattern[t]));

                        // One two-number format serves both counts and points, for example 3 of 5
                        // achievements and 30 of 50 points. The progress bar then takes total
                        // points as its max and earned points as its progress, here 30/50.
                        String earnedFormat = getString(R.string.achievements_format);
                        earnedView.setText(String.format(earnedFormat, earnedCount, totalCount));
                        pointsView.setText(String.format(earnedFormat, earnedPoints, totalPoints));
                        progressBar.setMax(totalPoints);
                        progressBar.setProgress(earnedPoints);
                        rootLayout.setBackgroundColor(Color.TRANSPARENT);
                    }
                });
            }
        });
    }

    /**
     * Inflates the layout and caches the views, binding the back button to this activity; it has
     * to run before titleView or achievementList are used, so onCreate calls it before loading.
     */
    private void initViews() {
        setContentView(R.layout.achievements);

        rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        infoTable = (TableLayout) findViewById(R.id.informationTable);
        titleView = (TextView) findViewById(R.id.achievements_title);
        achievementList = (LinearLayout) findViewById(R.id.achievements);
        earnedView = (TextView) findViewById(R.id.achievements_earned);
        pointsView = (TextView) findViewById(R.id.achievements_points);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        backButton = (BackButton) findViewById(R.id.backButton);
        backButton.bindActivity(this);
    }

    /**
     * Reports a named user action to the server under the stored email and password; used for
     * "Rate".
     */
    private void submitAction(String action) {
        ServerRequests.saveAchievement(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("email", ""),
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("password", ""),
                action);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity expects USER_EMAIL and USER_NICKNAME extras; with no extras at all it
        // finishes at once, and onStart then skips the login check because isFinishing is true.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        // The handler must exist before loading starts so that the server callback has somewhere
        // to post.
        handler = new Handler(Looper.getMainLooper());
        initViews();
        userEmail = extras.getString("USER_EMAIL");
        userNickname = extras.getString("USER_NICKNAME");
        titleView.setText(userNickname);
        loadAchievements(userEmail);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the back button and drawables and clears the shared drawable cache, then nulls
        // the handler and views so that late server results stop at the null checks in
        // loadAchievements.
        if (backButton != null) backButton.clear();
        UiUtils.unbindDrawables(findViewById(R.id.relativeLayout));
        DrawableCache.getInstance().clearCache();

        backButton = null;
        if (achievementList != null) achievementList.removeAllViews();
        titleView = null;
        achievementList = null;
        earnedView = null;
        pointsView = null;
        progressBar = null;
        infoTable = null;
        handler = null;
        userNickname = null;
        userEmail = null;
        rootLayout = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        userEmail = savedInstanceState.getString("USER_EMAIL");
        userNickname = savedInstanceState.getString("USER_NICKNAME");
        titleView.setText(userNickname);
        loadAchievements(userEmail);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("USER_EMAIL", userEmail);
        outState.putString("USER_NICKNAME", userNickname);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isFinishing()) {
            checkLogin();
        }
    }
}
