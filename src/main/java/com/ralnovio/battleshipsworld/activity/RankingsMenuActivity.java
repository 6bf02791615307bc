/*
 * Builds the rankings menu with three rows, for friends, country and world, each made by
 * ViewLayoutHelper with its own click listener. The friend and world rows open the RANKINGSSUBMENU
 * action with a RANKING_TYPE extra, while the country row opens COUNTRYRANKINGSMENU with no extra.
 * onStart closes the menu whenever the stored email or password is empty. onDestroy clears the
 * shared bitmap and drawable caches and drops the view references.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.utils.BitmapCache;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

public class RankingsMenuActivity extends Activity
{

    private LinearLayout topRankingsLayout;
    private BackButton backButton;
    private RelativeLayout rootLayout;

    /**
     * Initializes the views for this activity.
     */
    private void initViews()
    {
        setContentView(R.layout.rankingsmenu);

        this.rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        this.topRankingsLayout = (LinearLayout) findViewById(R.id.topRankings);
        this.backButton = (BackButton) findViewById(R.id.backButton);
        this.backButton.bindActivity(this);
    }

    /**
     * Called from onStart, so the check runs each time the activity becomes visible, not only when
     * it is created.
     */
    private void checkLogin()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getString("email", "").equals("") || prefs.getString("password", "").equals(""))
        {
            finish();
        }
    }

    private void addFriendsItem()
    {
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Icon size is 45 dp converted to pixels and truncated: at density 1.5 this gives 67.
        int imageSize = (int) (45.0F * ViewLayoutHelper.getDisplayMetrics(this).density);
        this.topRankingsLayout.addView(ViewLayoutHelper.createRankingMenuView(this.getApplicationContext(), ViewLayoutHelper.BackgroundPosition.MIDDLE, vi, "settings_friends", imageSize,
                this.getString(R.string.friend_top_rankings), this
                        .getString(R.string.you_vs_your_friends), new FriendClickListener()));
    }

    private void addCountryItem()
    {
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int imageSize = (int) (45.0F * ViewLayoutHelper.getDisplayMetrics(this).density);
        // The country icon key is the device country code in lower case, for example "DE" becomes
        // "de".
        this.topRankingsLayout.addView(ViewLayoutHelper.createRankingMenuView(this.getApplicationContext(), ViewLayoutHelper.BackgroundPosition.MIDDLE, vi, UiUtils.getDeviceCountryCode()
                .toLowerCase(), imageSize,
                this.getString(R.string.country_top_rankings),
                this.getString(R.string.top_players_per_country), new CountryClickListener()));
    }

    private void addWorldItem()
    {
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int imageSize = (int) (45.0F * ViewLayoutHelper.getDisplayMetrics(this).density);
        // Rows appear in call order, so the world row, added last, gets the BOTTOM background and
        // the two before it get MIDDLE.
        this.topRankingsLayout.addView(ViewLayoutHelper.createRankingMenuView(this.getApplicationContext(), ViewLayoutHelper.BackgroundPosition.BOTTOM, vi, "world", imageSize,
                this.getString(R.string.world_top_rankings),
                this.getString(R.string.top_players_in_battleships_world), new WorldClickListener()));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        initViews();

        addFriendsItem();

        addCountryItem();

        addWorldItem();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (backButton != null)
        {
            backButton.clear();
        }

        // Clears both shared image caches.
        BitmapCache.getInstance().clearCache();
        DrawableCache.getInstance().clearCache();

        UiUtils.unbindDrawables(rootLayout);

        backButton = null;
        if (topRankingsLayout != null)
        {
            topRankingsLayout.removeAllViews();
        }
        topRankingsLayout = null;
        rootLayout = null;
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // An activity that is already finishing skips the login check, so finish() is not
        // requested a second time.
        if (this.isFinishing())
        {
            return;
        }

        checkLogin();
    }

    private class WorldClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            Intent rankingsSubmenu = new Intent("com.ralnovio.battleshipsworld.activity.RANKINGSSUBMENU");
            // The submenu learns which list family to show only from this extra.
            rankingsSubmenu.putExtra("RANKING_TYPE", "RANKING_TYPE_WORLD");
            RankingsMenuActivity.this.startActivity(rankingsSubmenu);
        }
    }

    private class FriendClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            Intent rankingsSubmenu = new Intent("com.ralnovio.battleshipsworld.activity.RANKINGSSUBMENU");
            rankingsSubmenu.putExtra("RANKING_TYPE", "RANKING_TYPE_FRIEND");
            RankingsMenuActivity.this.startActivity(rankingsSubmenu);
        }
    }

    private class CountryClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // No extra is added; the country menu receives nothing from this screen.
            Intent countryRankingsSubMenu = new Intent("com.ralnovio.battleshipsworld.activity.COUNTRYRANKINGSMENU");
            RankingsMenuActivity.this.startActivity(countryRankingsSubMenu);
        }
    }

}
