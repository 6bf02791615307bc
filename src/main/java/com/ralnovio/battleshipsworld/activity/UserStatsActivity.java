/*
 * An activity showing a player's statistics as a column of title/value rows, each inflated by
 * addStatRow and appended to statsContainer. Without a USER_EMAIL extra the values come straight
 * from intent extras through showStats. Otherwise loadUser asks the server and builds the rows on
 * the main thread through handler, then adds an achievements row and, only for the logged-in
 * player's own email, a pair-statistics row. setupViews must run before any row is added because
 * it binds statsContainer. onResume closes the activity when the stored email or password is
 * empty, and onDestroy clears the views and nulls the fields that the posted runnable checks.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.UserStats;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.widget.BackButton;

import java.text.NumberFormat;

public class UserStatsActivity extends Activity {
	private RelativeLayout rootLayout;
	private LinearLayout statsContainer;
	private TextView userNameView;
	/**
	 * nickname and email are set only on the server path; showStats leaves them null.
	 */
	private String nickname;
	private String email;
	/**
	 * Main-looper handler that carries the server result onto the UI thread; onCreate creates it
	 * before any request starts.
	 */
	private Handler handler;
	private BackButton backButton;

	private void setupViews() {
		setContentView(R.layout.userstats);

		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		statsContainer = (LinearLayout) findViewById(R.id.generalStatistics);
		userNameView = (TextView) findViewById(R.id.userName);

		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.bindActivity(this);
	}

	private void showStats(Bundle extras) {
		// Missing extras read as 0, so an intent without them shows zeros and level 0.
		final int userPoints = extras.getInt("USER_TOTAL_POINTS", 0);
		addStat(getString(R.string.bw_points), userPoints);
		final int userLevel = extras.getInt("USER_CURR_LEVEL", 0);
		addStat(getString(R.string.current_level_stats), userLevel);
		addStatRow(getString(R.string.current_title), extras.getString("USER_CURR_TITLE"));

		final String nextTitle;
		final int neededPoints;
		// Levels 1 to 5 map to the next title and the points needed for it, for example level 2
		// gives Specialist at 1000 points. Level 0 and level 6 both mean there is no further
		// title.
		switch (userLevel) {
		case 0:
			nextTitle = getString(R.string.no_more_levels);
			neededPoints = 0;
			break;
		case 1:
			nextTitle = "Expert";
			neededPoints = 300;
			break;
		case 2:
			nextTitle = "Specialist";
			neededPoints = 1000;
			break;
		case 3:
			nextTitle = "Professional";
			neededPoints = 2000;
			break;
		case 4:
			nextTitle = "Master";
			neededPoints = 5000;
			break;
		case 5:
			nextTitle = "God";
			neededPoints = 10000;
			break;
		// default falls through into case 6, so any level outside 0 to 5, negative ones included,
		// shows no further title and a zero threshold.
		default:
		case 6:
			nextTitle = getString(R.string.no_more_levels);
			neededPoints = 0;
			break;
		}

		final int playedGames = extras.getInt("USER_PLAYED_GAMES", 0);
		final int wonGames = extras.getInt("USER_WON_GAMES", 0);

		addStatRow(getString(R.string.next_title), nextTitle);
		// Remaining points are the threshold minus current points: level 1 with 120 points shows
		// 300 - 120 = 180. A zero threshold prints "0". The result goes negative when points
		// already exceed the threshold.
		addStatRow(
				getString(R.string.points_left_to_reach_next_level),
				neededPoints == 0 ? "0" : String.format("%d", neededPoints
						- userPoints));
		addStat(getString(R.string.played_games), playedGames);
		addStat(getString(R.string.won_games), wonGames);

		// A zero played count is handled before dividing; 7 wins out of 20 games gives 100.0 * 7 /
		// 20 = 35.0, printed as "35.0%".
		addStatRow(
				getString(R.string.win_ratio),
				playedGames == 0 ? "0%" : String.format("%.1f%%",
						100.0 * wonGames / playedGames));
		addStat(getString(R.string.tie_games),
				extras.getInt("USER_TIE_GAMES", 0));
		addStat(getString(R.string.lost_games),
				extras.getInt("USER_LOST_GAMES", 0));
		addStat(getString(R.string.highest_battleship_score),
				extras.getInt("USER_HIGHEST_SCORE", 0));
	}

	/**
	 * Integer stats are formatted with %d and then added as an ordinary text row.
	 */
	private void addStat(final String title, final int stats) {
		addStatRow(title, String.format("%d", stats));
	}

	private void loadUser(final String email, final String nickname) {
		// The literal true and the allow_http preference go to the request as given. The result is
		// posted to handler so that views are touched only on the main thread.
		ServerRequests.loadUserStatistics(this, email, true,
				PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getBoolean("allow_http", false),
				new ServerRequests.ResultCallback() {
					@Override
					public void onError(ServerException exception) {
					}

					@Override
					public void onResult(final String result) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								// The activity may finish, or onDestroy may null the views, before
								// this runnable runs; in either case it adds nothing.
								if (isFinishing() || userNameView == null) {
									return;
								}
								final UserStats stats = new UserStats(result);
								userNameView.setText(nickname);
								addStatRow(getString(R.string.user_nickname),
										nickname);

								addStatRow(getString(R.string.user_country),
										UiUtils.getCountryName(stats.getNickname()));

								final int userPoints = stats.getTotalScore();
								addStat(getString(R.string.bw_points),
										userPoints);
								final int userLevel = stats.getTotalPoints();
								addStat(getString(R.string.current_level_stats),
										userLevel);

								addStatRow(getString(R.string.current_title),
										stats.getTitle());
								final String nextTitle;
								final int neededPoints;
								switch (userLevel) {
								case 0:
									nextTitle = getString(R.string.no_more_levels);
									neededPoints = 0;
									break;
								case 1:
									// Titles and thresholds come from the preference keys l2 to l6
									// and l2_low to l6_low. The fallbacks used when a key is
									// absent equal the values in showStats' table.
									nextTitle = PreferenceManager
											.getDefaultSharedPreferences(
													getApplicationContext())
											.getString("l2", "Expert");
									neededPoints = PreferenceManager
											.getDefaultSharedPreferences(
													getApplicationContext())
											.getInt("l2_low", 300);
									break;
								case 2:
									nextTitle = PreferenceManager
											.getDefaultSharedPreferences(
													getApplicationContext())
											.getString("l3", "Specialist");
									neededPoints = PreferenceManager
											.getDefaultSharedPreferences(
													getApplicationContext())
											.getInt("l3_low", 1000);
									break;
								case 3:
									nextTitle = PreferenceManager
											.getDefaultSharedPreferences(
													getApplicationContext())
											.getString("l4", "Professional");
									neededPoints = PreferenceManager
											.getDefaultSharedPreferences(
													getApplicationContext())
											.getInt("l4_low", 2000);
									break;
								case 4:
									nextTitle = PreferenceManager
											.getDefaultSharedPreferences(
													getApplicationContext())
											.getString("l5", "Master");
									neededPoints = PreferenceManager
											.getDefaultSharedPreferences(
													getApplicationContext())
											.getInt("l5_low", 5000);
									break;
								case 5:
									nextTitle = PreferenceManager
											.getDefaultSharedPreferences(
													getApplicationContext())
											.getString("l6", "God");
									neededPoints = PreferenceManager
											.getDefaultSharedPreferences(
													getApplicationContext())
											.getInt("l6_low", 10000);
									break;
								default:
								case 6:
									nextTitle = getString(R.string.no_more_levels);
									neededPoints = 0;
									break;
								}

								addStatRow(getString(R.string.next_title),
										nextTitle);
								// The points-left row shows a subtraction only when a next title
								// exists. The test compares the chosen title against the
								// no_more_levels string.
								if (!nextTitle.equals(getString(R.string.no_more_levels))) {
									addStatRow(
											getString(R.string.points_left_to_reach_next_level),
											String.format("%d", neededPoints
													- userPoints));
								} else {
									addStatRow(
											getString(R.string.points_left_to_reach_next_level),
											"0");
								}

								addStat(getString(R.string.played_games),
										stats.getHighestScore());
								addStat(getString(R.string.won_games),
										stats.getLostGames());
								// Both counts must be positive before dividing. The percent
								// formatter multiplies by 100 and keeps at least one fraction
								// digit, so 3 over 8 shows as 37.5% in an English locale.
								if (stats.getLostGames() > 0
										&& stats.getHighestScore() > 0) {
									NumberFormat percentFormat = NumberFormat
											.getPercentInstance();
									percentFormat.setMinimumFractionDigits(1);
									String ratio = percentFormat
											.format(((double) stats
													.getLostGames() / stats
													.getHighestScore()));
									addStatRow(
											getString(R.string.win_ratio),
											ratio);
								} else {
									addStatRow(getString(R.string.win_ratio),
											"0%");
								}
								addStat(getString(R.string.tie_games),
										stats.getPlayedGames());
								addStat(getString(R.string.lost_games),
										stats.getTieGames());
								// An empty TextView is added as a spacer before the achievements
								// row.
								TextView v = new TextView(UserStatsActivity.this);
								v.setText("");
								statsContainer.addView(v);
								addAchievementsRow();
								// email is non-null here because loadUser runs only when
								// USER_EMAIL was present. The comparison ignores case and falls
								// back to the empty string when no login email is stored.
								if (email.equalsIgnoreCase(PreferenceManager
										.getDefaultSharedPreferences(
												getBaseContext()).getString(
												"email", ""))) {
									v = new TextView(UserStatsActivity.this);
									v.setText("");
									statsContainer.addView(v);
									addPairStatsRow();
								}
							}
						});
					}
				});
	}

	/**
	 * The activity closes when either stored credential is absent or empty. Because onResume calls
	 * this, the check repeats each time the activity returns to the foreground.
	 */
	private void checkLogin() {
		if ((PreferenceManager.getDefaultSharedPreferences(this).getString(
				"email", "").equals(""))
				|| (PreferenceManager.getDefaultSharedPreferences(this)
						.getString("password", "").equals(""))) {
			finish();
		}
	}

	/**
	 * Each row is inflated without a parent. Both text views then share one LayoutParams object,
	 * sized to 45 dp converted through the display density: density 2.0 gives 90 px.
	 */
	private void addStatRow(final String title, final String stats) {
		final LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = (View) inflater.inflate(R.layout.generalstatisticlayout,
				null);
		TextView titleTV = (TextView) view.findViewById(R.id.title);
		titleTV.setText(title);

		RelativeLayout.LayoutParams textLp = (RelativeLayout.LayoutParams) titleTV
				.getLayoutParams();
		textLp.height = (int) (45 * ViewLayoutHelper.getDisplayMetrics(this).density);
		titleTV.setLayoutParams(textLp);
		titleTV.requestLayout();

		TextView scoreTV = (TextView) view.findViewById(R.id.points);
		scoreTV.setText(stats);

		scoreTV.setLayoutParams(textLp);
		scoreTV.requestLayout();
		statsContainer.addView(view);
	}

	/**
	 * Tapping the row starts the achievements screen through an implicit action, passing the
	 * current email and nickname.
	 */
	private void addAchievementsRow() {
		View view = ViewLayoutHelper.createRankingNoImageView(
				getApplicationContext(),
				ViewLayoutHelper.BackgroundPosition.SINGLE,
				(LayoutInflater) this
						.getSystemService(LAYOUT_INFLATER_SERVICE),
				getString(R.string.achievements),
				getString(R.string.achievements_earned_by, nickname),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(
								"com.ralnovio.battleshipsworld.activity.ACHIEVEMENTS");
						i.putExtra("USER_EMAIL", email);
						i.putExtra("USER_NICKNAME", nickname);
						startActivity(i);
					}
				});
		statsContainer.addView(view);
	}
	
	private void addPairStatsRow() {
		View view = ViewLayoutHelper.createRankingNoImageView(
				getApplicationContext(),
				ViewLayoutHelper.BackgroundPosition.SINGLE,
				(LayoutInflater) this
						.getSystemService(LAYOUT_INFLATER_SERVICE),
				getString(R.string.pair_statistics),
				getString(R.string.view_per_opponent_stats_friends),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The pair_statistics preference gates the feature. When it is true, the
						// friends screen opens with a pair-stats marker. Otherwise a dialog offers
						// the store, naming the pair-stats purchase item.
						if (PreferenceManager
								.getDefaultSharedPreferences(
										getBaseContext()).getBoolean("pair_statistics", false)) {
							// FRIENDS 
							Intent i = new Intent(
									"com.ralnovio.battleshipsworld.activity.FRIENDS");
							i.putExtra("FROM_ACTIVITY", "pair_stats_friends");
							startActivity(i);
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									UserStatsActivity.this);
							builder.setIcon(R.mipmap.ic_launcher);
							builder.setTitle(getString(R.string.pair_statistics));
							builder.setMessage(getString(R.string.to_enable_this_feature_must_purchase));
							// Set up the buttons
							builder.setNegativeButton(R.string.cancel,
									null);
							builder.setPositiveButton(
									getString(R.string.visit_store),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent i = new Intent(
													"com.ralnovio.battleshipsworld.activity.MAINSTORE");
											i.putExtra("FROM_ACTIVITY", "UserStatsActivity");
											i.putExtra("purchaseitem", "com.ralnovio.battleshipsworld.android.pairstats");
											startActivity(i);
										}
									});
							builder.show();
						}
					}
				});
		statsContainer.addView(view);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();
		handler = new Handler(Looper.getMainLooper());
		// setupViews and the handler come before this check, so rows and posted callbacks have
		// their targets. A missing extras bundle ends the activity before any key is read.
		final Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}
		// The presence of USER_EMAIL picks the data source: absent means local extras, present
		// means a server load.
		if (extras.getString("USER_EMAIL") == null) {
			showStats(extras);
		} else {
			nickname = extras.getString("USER_NICKNAME");
			email = extras.getString("USER_EMAIL");
			loadUser(email, nickname);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backButton != null) {
			backButton.clear();
		}
		// Views are unbound and removed before the fields are nulled. Once userNameView is null, a
		// still-pending server runnable stops early.
		UiUtils.unbindDrawables(rootLayout);
		if (statsContainer != null) {
			statsContainer.removeAllViews();
		}
		statsContainer = null;
		rootLayout = null;
		userNameView = null;
		backButton = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The login check is skipped while already finishing, so finish is not requested twice.
		if (!isFinishing()) {
			checkLogin();
		}
	}

}
