/*
 * Shows a rankings submenu for one scope (friends, world or a country) and opens a list screen for
 * the chosen period and ranking kind. onCreate reads the RANKING_TYPE and COUNTRY_CODE extras from
 * the launching intent and sets the title and header from them. It then appends four menu items in
 * two groups with a spacer between. Each item's listener forwards those two values, plus a period
 * and a title key, to RankingsListActivity. onStart closes the screen when no stored credentials
 * exist, and onDestroy releases views and cached drawables.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

public class RankingsSubMenuActivity extends Activity {

	private RelativeLayout rootLayout;
	private LinearLayout rankingsContainer;
	/**
	 * Set once in onCreate from the intent extras; every listener reads it when its item is
	 * clicked.
	 */
	private String rankingType;
	private String countryCode;
	private BackButton backButton;
	private TextView titleView;
	private TextView headerView;

	/**
	 * The listener classes differ only in the RANKINGS_PERIOD and RANKING_TITLE extras; the title
	 * is passed as a constant key string, not as resolved display text.
	 */
	private class MonthTopListener implements View.OnClickListener
	{
		public void onClick(final View v)
		{
			Intent i = new Intent(RankingsSubMenuActivity.this, RankingsListActivity.class);
			i.putExtra("RANKINGS_PERIOD", "RANKINGS_PERIOD_MONTH");
			i.putExtra("RANKING_TYPE", rankingType);
			i.putExtra("COUNTRY_CODE", countryCode);
			i.putExtra("RANKING_TITLE", "RANKING_TITLE_TOP_RANKINGS_MONTH");
			startActivity(i);
		}
	}
	private class AllTimeTopListener implements View.OnClickListener
	{
		public void onClick(final View v)
		{
			Intent i = new Intent(RankingsSubMenuActivity.this, RankingsListActivity.class);
			i.putExtra("RANKINGS_PERIOD", "RANKINGS_PERIOD_ALL");
			i.putExtra("RANKING_TYPE", rankingType);
			i.putExtra("COUNTRY_CODE", countryCode);
			i.putExtra("RANKING_TITLE", "RANKING_TITLE_TOP_RANKINGS_ALL");
			startActivity(i);
		}
	}
	private class TopScoreListener implements View.OnClickListener
	{
		public void onClick(final View v)
		{
			Intent i = new Intent(RankingsSubMenuActivity.this, RankingsListActivity.class);
			i.putExtra("RANKINGS_PERIOD", "RANKINGS_PERIOD_ALL");
			i.putExtra("RANKING_TYPE", rankingType);
			i.putExtra("COUNTRY_CODE", countryCode);
			i.putExtra("RANKING_TITLE", "RANKING_TITLE_TOP_SCORE");
			startActivity(i);
		}
	}
	private class MaxiScoreListener implements View.OnClickListener
	{
		public void onClick(final View v)
		{
			Intent i = new Intent(RankingsSubMenuActivity.this, RankingsListActivity.class);
			i.putExtra("RANKINGS_PERIOD", "RANKINGS_PERIOD_ALL");
			i.putExtra("RANKING_TYPE", rankingType);
			i.putExtra("COUNTRY_CODE", countryCode);
			i.putExtra("RANKING_TITLE", "RANKING_TITLE_TOP_MAXI_SCORE");
			startActivity(i);
		}
	}
	private class MonthRatioListener implements View.OnClickListener
	{
		public void onClick(final View v)
		{
			Intent i = new Intent(RankingsSubMenuActivity.this, RankingsListActivity.class);
			i.putExtra("RANKINGS_PERIOD", "RANKINGS_PERIOD_MONTH");
			i.putExtra("RANKING_TYPE", rankingType);
			i.putExtra("COUNTRY_CODE", countryCode);
			i.putExtra("RANKING_TITLE", "RANKING_TITLE_RATIO_RANKINGS_MONTH");
			startActivity(i);
		}
	}
	private class AllTimeRatioListener implements View.OnClickListener
	{
		public void onClick(final View v)
		{
			Intent i = new Intent(RankingsSubMenuActivity.this, RankingsListActivity.class);
			i.putExtra("RANKINGS_PERIOD", "RANKINGS_PERIOD_ALL");
			i.putExtra("RANKING_TYPE", rankingType);
			i.putExtra("COUNTRY_CODE", countryCode);
			i.putExtra("RANKING_TITLE", "RANKING_TITLE_RATIO_RANKINGS_ALL");
			startActivity(i);
		}
	}

	
/**
 * An empty TextView whose only effect is a blank line of vertical space between the top-rankings
 * group and the win-ratio group.
 */
private void addSpacerView()
{
	TextView spacerView = new TextView(this);
	spacerView.setText("");
	rankingsContainer.addView(spacerView);
}
	
	/**
	 * A missing key falls back to "" and counts the same as an empty stored value, so the screen
	 * stays open only when both email and password are non-empty.
	 */
	private void finishIfNotLoggedIn()
	{
		if(PreferenceManager.getDefaultSharedPreferences(this).getString("email", "")
				.equals("") ||
				PreferenceManager.getDefaultSharedPreferences(this).getString("password", "")
				.equals(""))
		{
			this.finish();
		}
	}
	
	/**
	 * Must run before onCreate touches titleView, headerView or rankingsContainer, since those
	 * stay null until setContentView has inflated the layout they are found in.
	 */
	private void initViews() {
		this.setContentView(R.layout.rankingssubmenu);
		rootLayout = (RelativeLayout)findViewById(R.id.relativeLayout);
		rankingsContainer = (LinearLayout)this.findViewById(R.id.topRankings);
		titleView = (TextView)this.findViewById(R.id.rankingsSubMenuTitle);
		headerView = (TextView)this.findViewById(R.id.rankingsHeader);
		backButton = (BackButton)this.findViewById(R.id.backButton);
		backButton.bindActivity(this);
	}

	private void addCurrentMonthTopRankings() {		
		// The icon size is 45 density-independent pixels converted to pixels: at density 2.0 that
		// is (int)(45.0 * 2.0) = 90. The BackgroundPosition values follow the order onCreate adds
		// items in: MIDDLE here, then BOTTOM for the all-time item.
		rankingsContainer.addView(ViewLayoutHelper.createMenuItemView(getApplicationContext(), ViewLayoutHelper.BackgroundPosition.MIDDLE, (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE), "trophy", ((int)(45.0F * ViewLayoutHelper.getDisplayMetrics(this).density)), getString(R.string.top_rankings_current_month), ViewLayoutHelper.getDisplayMetrics(this).density, new MonthTopListener()));
	}

	private void addAllTimeTopRankings() {		
		rankingsContainer.addView(ViewLayoutHelper.createMenuItemView(getApplicationContext(), ViewLayoutHelper.BackgroundPosition.BOTTOM, (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE), "trophy", ((int)(45.0F * ViewLayoutHelper.getDisplayMetrics(this).density)), getString(R.string.top_rankings_all_time), ViewLayoutHelper.getDisplayMetrics(this).density, new AllTimeTopListener()));
	}
	
	private void addCurrentMonthWinRatios() {		
		// Opens the second group with TOP; addAllTimeWinRatios closes it with BOTTOM.
		rankingsContainer.addView(ViewLayoutHelper.createMenuItemView(getApplicationContext(), ViewLayoutHelper.BackgroundPosition.TOP, (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE), "trophy", ((int)(45.0F * ViewLayoutHelper.getDisplayMetrics(this).density)), getString(R.string.win_ratios_current_month), ViewLayoutHelper.getDisplayMetrics(this).density, new MonthRatioListener()));
	}

	private void addAllTimeWinRatios() {		
		rankingsContainer.addView(ViewLayoutHelper.createMenuItemView(getApplicationContext(), ViewLayoutHelper.BackgroundPosition.BOTTOM, (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE), "trophy", ((int)(45.0F * ViewLayoutHelper.getDisplayMetrics(this).density)), getString(R.string.win_ratios_all_time), ViewLayoutHelper.getDisplayMetrics(this).density, new AllTimeRatioListener()));
	}

	/**
	 * initViews runs before the extras check, so the layout exists even when the activity finishes
	 * at once for lack of extras.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		Bundle extras = getIntent().getExtras();
		if(extras == null)
		{
			this.finish();
			return;
		}
		rankingType = extras.getString("RANKING_TYPE");
		countryCode = extras.getString("COUNTRY_CODE");
		// Any other rankingType leaves the title and header as the layout defines them, but the
		// menu items are still added.
		if(rankingType.equals("RANKING_TYPE_FRIEND"))
		{
			titleView.setText(this.getString(R.string.friends));
			headerView.setText(this.getString(R.string.friends_top_rankings));
		}
		else if(rankingType.equals("RANKING_TYPE_WORLD"))
		{
			titleView.setText(this.getString(R.string.world));
			headerView.setText(this.getString(R.string.world_top_ranking));
		}
		else if(rankingType.equals("RANKING_TYPE_COUNTRY"))
		{
			titleView.setText(UiUtils.getCountryName(countryCode));
			// The header resource is a format pattern whose placeholder receives the country name
			// looked up from countryCode.
			headerView.setText(String.format(this.getString(R.string._top_rankings),UiUtils.getCountryName(countryCode)));
		}
		// These calls fix the on-screen order: month top, all-time top, spacer, month ratios,
		// all-time ratios.
		addCurrentMonthTopRankings();
		addAllTimeTopRankings();
		addSpacerView();
		addCurrentMonthWinRatios();
		addAllTimeWinRatios();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(backButton != null)
		{
			backButton.clear();
		}
		// Clears the whole cache reached through DrawableCache.getInstance(), not only the images
		// this screen used.
		DrawableCache.getInstance().clearCache();
		UiUtils.unbindDrawables(rootLayout);
		backButton = null;
		if(rankingsContainer != null)
		{
			rankingsContainer.removeAllViews();
		}
		rankingsContainer = null;
		rootLayout = null;
	}

	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Skips the credential check when onCreate has already called finish because the intent
		// had no extras.
		if(!isFinishing())
		{
			finishIfNotLoggedIn();
		}
	}
}
