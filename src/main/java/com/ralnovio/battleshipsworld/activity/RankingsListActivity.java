/*
 * Shows one ranking list chosen by the RANKING_TITLE, RANKING_TYPE, RANKINGS_PERIOD and
 * COUNTRY_CODE string extras of the launching intent. onCreate reads the extras, fills the title
 * and info texts, wires the "you" button for world rankings, and then loadRankings picks a single
 * ServerRequests call that reports to the shared RankingsCallback. That callback posts to a
 * main-looper handler, rebuilds the rows from the newline-separated reply and records where the
 * player's own row appears. Avatars are requested through ImageLoader, and RefreshListener posts
 * each finished image back into the list. onDestroy nulls the list and the refresh handler, so
 * late callbacks stop building rows and stop posting image refreshes.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.PlayerSummary;
import com.ralnovio.battleshipsworld.PlayerSummaryParser;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.RankingEntry;
import com.ralnovio.battleshipsworld.RankingEntryParser;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.BitmapCache;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.ImageLoader;
import com.ralnovio.battleshipsworld.utils.RankingViews;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.widget.BackButton;

public class RankingsListActivity extends Activity
{

    private LinearLayout rankingList;
    /**
     * Row cap for world and country lists: 50 when the stored premiumApp flag is set, otherwise
     * 20. It is set in onCreate before any request is sent.
     */
    private int maxEntries;
    private String rankingType;
    private String rankingsPeriod;
    private String countryCode;
    private String rankingTitle;
    private TextView rankingsTitle;
    private TextView rankingsInfo;
    private BackButton backButton;
    /**
     * Handed to the ImageLoader so that each finished image triggers a list refresh; set to null
     * in onDestroy.
     */
    private RefreshListener refreshListener = new RefreshListener();
    private ImageLoader loader = null;
    /**
     * Main-looper handler for image refreshes. It is set to null in onDestroy, and RefreshListener
     * checks for that before posting.
     */
    private Handler refreshHandler;
    /**
     * Main-looper handler through which RankingsCallback applies server replies, so the list views
     * are only changed on the UI thread.
     */
    private Handler updateHandler;
    /**
     * Holds getRank() of the last row parsed in a non-ratio list. The "you" button compares the
     * player's own server rank against it.
     */
    private int myScore;
    private Button youButton;
    private RelativeLayout rootLayout;
    /**
     * One-based row of the player's own entry in the current list, or -1 until a row with the
     * stored email is seen.
     */
    private int myPosition = -1;
    /**
     * Set when the first matching row is found. Nothing in this class clears it again, so later
     * replies keep the position recorded first.
     */
    private boolean positionFound = false;

    /**
     * One instance serves every list request made by loadRankings.
     */
    private final RankingsCallback rankingsCallback = new RankingsCallback();

    /**
     * Initializes the views for this activity.
     */
    private void initViews()
    {
        setContentView(R.layout.rankingslist);

        this.rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        this.rankingList = (LinearLayout) findViewById(R.id.rankingList);
        this.rankingsTitle = (TextView) findViewById(R.id.rankingsTitle);
        this.rankingsInfo = (TextView) findViewById(R.id.rankingsInfo);
        this.youButton = (Button) findViewById(R.id.you);
        this.backButton = (BackButton) findViewById(R.id.backButton);
        // The binding is undone through backButton.clear() in onDestroy.
        this.backButton.bindActivity(this);
    }

    /**
     * Sends exactly one request, chosen from rankingTitle and rankingType. Every branch reads the
     * stored email and the allow_http flag and passes rankingsCallback. A title or type that
     * matches none of the strings sends nothing, and the list stays empty.
     */
    private void loadRankings()
    {

        // The top-score check stands on its own, and the if/else chain below handles the other
        // titles. Because a title can equal only one string, at most one request is made.
        if (rankingTitle.equals("RANKING_TITLE_TOP_SCORE"))
        {
            if (rankingType.equals("RANKING_TYPE_FRIEND"))
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String myEmail = prefs.getString("email", "");

                ServerRequests.loadFriendTopScores(this, myEmail, maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("allow_http", false), rankingsCallback);
            }
            else if (rankingType.equals("RANKING_TYPE_COUNTRY"))
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String myEmail = prefs.getString("email", "");

                // The country top-score request works out its cap from premiumApp inline (50 or
                // 20), the same values that maxEntries holds.
                ServerRequests.loadCountryScores(this, myEmail, countryCode, PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("premiumApp", false) ? 50 : 20, PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("allow_http", false), rankingsCallback);
            }
            else if (rankingType.equals("RANKING_TYPE_WORLD"))
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String myEmail = prefs.getString("email", "");

                ServerRequests.loadTopScores(this, myEmail, maxEntries,  PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("allow_http", false), rankingsCallback);
            }
        }

        if (rankingTitle.equals("RANKING_TITLE_TOP_RANKINGS_MONTH"))
        {
            if (rankingType.equals("RANKING_TYPE_FRIEND"))
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String myEmail = prefs.getString("email", "");

                ServerRequests.loadFriendMonthRankings(this, myEmail, maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("allow_http", false), rankingsCallback);
            }
            else if (rankingType.equals("RANKING_TYPE_COUNTRY"))
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String myEmail = prefs.getString("email", "");

                ServerRequests.loadCountryMonthRankings(this, myEmail, countryCode, maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("allow_http", false), rankingsCallback);
            }
            else if (rankingType.equals("RANKING_TYPE_WORLD"))
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String myEmail = prefs.getString("email", "");

                ServerRequests.loadWorldMonthRankings(this, myEmail, maxEntries,  PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("allow_http", false), rankingsCallback);
            }
        }
        else if (rankingTitle.equals("RANKING_TITLE_TOP_RANKINGS_ALL"))
        {
            if (rankingType.equals("RANKING_TYPE_FRIEND"))
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String myEmail = prefs.getString("email", "");

                ServerRequests.loadFriendRankings(this, myEmail, maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("allow_http", false), rankingsCallback);
            }
            else if (rankingType.equals("RANKING_TYPE_COUNTRY"))
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String myEmail = prefs.getString("email", "");

                ServerRequests.loadCountryRankings(this, myEmail, countryCode, maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("allow_http", false), rankingsCallback);
            }
            else if (rankingType.equals("RANKING_TYPE_WORLD"))
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String myEmail = prefs.getString("email", "");

                ServerRequests.getWorldRankings(this, myEmail, maxEntries,  PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("allow_http", false), rankingsCallback);
            }
        }
         else if (rankingTitle.equals("RANKING_TITLE_RATIO_RANKINGS_MONTH"))
        {
            if (rankingType.equals("RANKING_TYPE_FRIEND"))
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String myEmail = prefs.getString("email", "");

                ServerRequests.loadFriendMonthWinRatio(this, myEmail, maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("allow_http", false), rankingsCallback);
            }
            else if (rankingType.equals("RANKING_TYPE_COUNTRY"))
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String myEmail = prefs.getString("email", "");

                ServerRequests.loadCountryMonthWinRatio(this, myEmail, countryCode, maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("allow_http", false), rankingsCallback);
            }
            else if (rankingType.equals("RANKING_TYPE_WORLD"))
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String myEmail = prefs.getString("email", "");

                ServerRequests.loadWorldMonthWinRatio(this, myEmail, maxEntries,  PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("allow_http", false), rankingsCallback);
            }
        }
        else if (rankingTitle.equals("RANKING_TITLE_RATIO_RANKINGS_ALL"))
        {
            if (rankingType.equals("RANKING_TYPE_FRIEND"))
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String myEmail = prefs.getString("email", "");

                ServerRequests.loadFriendWinRatio(this, myEmail, maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("allow_http", false), rankingsCallback);
            }
            else if (rankingType.equals("RANKING_TYPE_COUNTRY"))
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String myEmail = prefs.getString("email", "");

                ServerRequests.loadCountryWinRatio(this, myEmail, countryCode, maxEntries, PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("allow_http", false), rankingsCallback);
            }
            else if (rankingType.equals("RANKING_TYPE_WORLD"))
            {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String myEmail = prefs.getString("email", "");

                ServerRequests.loadWorldWinRatio(this, myEmail, maxEntries,  PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("allow_http", false), rankingsCallback);
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to show, so the activity closes before any view is set
        // up. onDestroy null-checks the back button and the list for this case.
        if (extras == null)
        {
            finish();
            return;
        }

        initViews();

        // Premium users get 50 rows, everyone else 20. The cap is applied to world and country
        // lists in RankingsCallback.
        maxEntries = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("premiumApp", false) ? 50 : 20;

        rankingType = extras.getString("RANKING_TYPE");
        rankingsPeriod = extras.getString("RANKINGS_PERIOD");
        rankingTitle = extras.getString("RANKING_TITLE");
        countryCode = extras.getString("COUNTRY_CODE");

        // Friend lists and non-ratio lists show the refresh interval taken from
        // ranking_refresh_min (default 5 minutes). Ratio lists show a minimum-games notice chosen
        // by period, and the interval is still passed as a format argument, which String.format
        // ignores when there is no placeholder.
        if (rankingType.equals("RANKING_TYPE_FRIEND"))
        {
            rankingsInfo.setText(String.format(getString(R.string.list_is_updated_every_x_minutes), PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getInt("ranking_refresh_min", 5)));
        }
        else if (rankingTitle.equals("RANKING_TITLE_RATIO_RANKINGS_ALL") || rankingTitle.equals("RANKING_TITLE_RATIO_RANKINGS_MONTH"))
        {
            // Any period string other than RANKINGS_PERIOD_ALL gets the 20-games text.
            if (rankingsPeriod.equals("RANKINGS_PERIOD_ALL"))
            {
                rankingsInfo.setText(String.format(getString(R.string.you_need_at_least_100_played_games), PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getInt("ranking_refresh_min", 5)));
            }
            else
            {
                rankingsInfo.setText(String.format(getString(R.string.you_need_at_least_20_played_games), PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getInt("ranking_refresh_min", 5)));
            }
        }
        else
        {
            rankingsInfo.setText(String.format(getString(R.string.list_is_updated_every_x_minutes), PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getInt("ranking_refresh_min", 5)));
        }

        // The "you" button is enabled only for world month and all-time rankings, the two lists
        // that have a matching own-rank request below.
        if (rankingType.equals("RANKING_TYPE_WORLD")
                && (rankingTitle.equals("RANKING_TITLE_TOP_RANKINGS_MONTH") || rankingTitle.equals("RANKING_TITLE_TOP_RANKINGS_ALL")))
        {
            this.youButton.setVisibility(View.VISIBLE);
            this.youButton.setEnabled(true);
            this.youButton.setClickable(true);

            this.youButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // If the rendered list already contained the player's row, its one-based
                    // position is shown directly, with no request.
                    if (myPosition > -1)
                    {
                        UiUtils.showMessage(RankingsListActivity.this, RankingsListActivity.this.getString(R.string.battleships_world), String.format(RankingsListActivity.this
                                .getString(R.string.your_position_in_list), myPosition));
                    }
                    else
                    {
                        // Otherwise the player's rank is fetched: the month rank for the month
                        // list, and the overall world rank for the all-time list.
                        if (rankingTitle.equals("RANKING_TITLE_TOP_RANKINGS_MONTH"))
                        {
                            ServerRequests.loadMyMonthRank(RankingsListActivity.this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                    .getString("email", ""), PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                    .getBoolean("allow_http", false), new ServerRequests.ResultCallback()
                            {
                                @Override
                                public void onResult(String result)
                                {
                                    // When the reply cannot be parsed into an entry, the parser
                                    // returns null and no message is shown.
                                    RankingEntry rankingEntry = RankingEntryParser.parse(result);
                                    if (rankingEntry != null)
                                    {
                                        // Distance between the last listed entry and the player's own entry
                                        int rank = myScore - rankingEntry.getRank() + 1;
                                        String title = RankingsListActivity.this.getString(R.string.battleships_world);
                                        String message = String.format(RankingsListActivity.this.getString(R.string.unfortunately_you_have_not_made_it_all_the_way), rankingEntry.getRank(), rank);
                                        UiUtils.showMessage(RankingsListActivity.this, title, message);
                                    }
                                }

                                // A failed request shows nothing.
                                @Override
                                public void onError(ServerException error)
                                {
                                }
                            });
                        }
                        else
                        {
                            ServerRequests.getMyRankInWorld(RankingsListActivity.this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                    .getString("email", ""), PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                    .getBoolean("allow_http", false), new ServerRequests.ResultCallback()
                            {
                                @Override
                                public void onResult(String result)
                                {
                                    RankingEntry rankingEntry = RankingEntryParser.parse(result);
                                    if (rankingEntry != null)
                                    {
                                        // Same calculation as in the month branch, using myScore
                                        // as left by the most recently rendered list.
                                        int rank = myScore - rankingEntry.getRank() + 1;
                                        String title = RankingsListActivity.this.getString(R.string.battleships_world);
                                        String message = String.format(RankingsListActivity.this.getString(R.string.unfortunately_you_have_not_made_it_all_the_way), rankingEntry.getRank(), rank);
                                        UiUtils.showMessage(RankingsListActivity.this, title, message);
                                    }
                                }

                                @Override
                                public void onError(ServerException error)
                                {
                                }
                            });
                        }
                    }
                }
            });
        }

        // If the title matches none of these strings, the title text from the layout stays as it
        // is.
        if (rankingTitle.equals("RANKING_TITLE_TOP_SCORE"))
        {
            rankingsTitle.setText(getString(R.string.battleship_scores));
        }
        else if (rankingTitle.equals("RANKING_TITLE_TOP_RANKINGS_MONTH"))
        {
            rankingsTitle.setText(getString(R.string.month_rankings));
        }
        else if (rankingTitle.equals("RANKING_TITLE_TOP_RANKINGS_ALL"))
        {
            rankingsTitle.setText(getString(R.string.rankings));
        }
        else if (rankingTitle.equals("RANKING_TITLE_RATIO_RANKINGS_MONTH"))
        {
            rankingsTitle.setText(getString(R.string.month_win_ratios));
        }
        else if (rankingTitle.equals("RANKING_TITLE_RATIO_RANKINGS_ALL"))
        {
            rankingsTitle.setText(getString(R.string.win_ratios));
        }

        // Both handlers are bound to the main looper, so work posted to them runs on the UI
        // thread.
        updateHandler = new Handler(Looper.getMainLooper());
        refreshHandler = new Handler(Looper.getMainLooper());
        // The loader has to exist before loadRankings runs, because the result callback asks it
        // for each row's bitmap.
        loader = new ImageLoader(this, refreshListener);

        // The request is asynchronous; rows appear only when RankingsCallback runs.
        loadRankings();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (backButton != null)
        {
            backButton.clear();
        }

        // Empties the shared drawable cache before the view tree's drawables are unbound.
        DrawableCache.getInstance().clearCache();

        UiUtils.unbindDrawables(findViewById(R.id.relativeLayout));

        backButton = null;
        // With refreshHandler null, RefreshListener stops posting image refreshes.
        refreshHandler = null;
        if (rankingList != null)
        {
            rankingList.removeAllViews();
        }
        // With rankingList null, a RankingsCallback post that runs after destruction returns
        // without building rows.
        rankingList = null;
        refreshListener = null;
        loader = null;
        rootLayout = null;
    }

    /**
     * Renders the reply of every list request. All work is posted to updateHandler, so rows are
     * built on the main thread whatever thread delivers the reply.
     */
    private class RankingsCallback implements ServerRequests.ResultCallback
    {
        @Override
        public void onResult(final String result)
        {

            updateHandler.post(new Runnable()
            {
                public void run()
                {
                    if (rankingList == null)
                    {
                        return;
                    }
                    rankingList.removeAllViews();
                    // One entry per line. For example, a three-line reply gives three candidate
                    // rows, and an empty reply gives one empty string to the parser.
                    String[] splitResult = result.split("\\n");

                    // Ratio titles parse each line as a PlayerSummary and use player ranking
                    // views. All other titles parse RankingEntry rows and track the player's own
                    // position.
                    if (rankingTitle.equals("RANKING_TITLE_RATIO_RANKINGS_MONTH") || rankingTitle.equals("RANKING_TITLE_RATIO_RANKINGS_ALL"))
                    {
                        int arrayLength = splitResult.length;
                        for (int i = 0; i < arrayLength; i++)
                        {
                            // Friend lists are never cut. Other lists stop at maxEntries lines,
                            // for example at the 21st line when maxEntries is 20. The cap counts
                            // lines, including lines that fail to parse.
                            if (!rankingType.equals("RANKING_TYPE_FRIEND") && i >= maxEntries)
                            {
                                break;
                            }
                            PlayerSummary playerSummary = PlayerSummaryParser.parse(splitResult[i]);
                            if (playerSummary != null)
                            {
                                // The index passed is the line index, so a line that fails to
                                // parse leaves a gap in the indices. Avatars that finish loading
                                // later reach the list through RefreshListener.
                                RankingViews.addPlayerRankingView(RankingsListActivity.this, rankingList, i, playerSummary, loader.getBitmap(playerSummary.getEmail()));
                            }
                        }
                    }
                    else
                    {
                        int arrayLength = splitResult.length;
                        for (int i = 0; i < arrayLength; i++)
                        {
                            if (!rankingType.equals("RANKING_TYPE_FRIEND") && i >= maxEntries)
                            {
                                break;
                            }
                            RankingEntry rankingEntry = RankingEntryParser.parse(splitResult[i]);
                            if (rankingEntry != null)
                            {
                                // Overwritten for each parsed row, so after the loop it holds the
                                // rank of the last row shown.
                                myScore = rankingEntry.getRank();
                                // Compares each row against the stored login email. For example, a
                                // match at line index 4 sets myPosition to 5.
                                if (!positionFound && rankingEntry.getEmail().equals(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                        .getString("email", "")))
                                {
                                    positionFound = true;
                                    myPosition = i + 1;
                                }
                                RankingViews.addScoreRankingView(RankingsListActivity.this, rankingList, i, rankingEntry, loader.getBitmap(rankingEntry.getEmail()));
                            }
                        }
                    }
                }
            });
        }

        /**
         * Errors are dropped, and whatever list was shown before stays on screen.
         */
        @Override
        public void onError(final ServerException error)
        {

        }
    }

    /**
     * When the loader reports a finished image URL, posts a refresh of the list for that URL,
     * unless the activity is finishing or has been destroyed.
     */
    private class RefreshListener implements ImageLoader.Callback
    {
        @Override
        public void onResult(final String imageUrl)
        {
            if (!RankingsListActivity.this.isFinishing() && refreshHandler != null)
            {
                refreshHandler.post(new Runnable()
                {
                    public void run()
                    {
                        BitmapCache.getInstance().loadImageIntoLayout(RankingsListActivity.this, rankingList, imageUrl);
                    }
                });
            }
        }

        @Override
        public void onImageFailed(final String url)
        {

        }
    }

}
