/*
 * Shows head-to-head game statistics between the signed-in user and one opponent, both identified
 * by intent extras. onCreate reads the extras, builds the views, shows a cached avatar or a
 * default drawable for each player, sizes the avatars, and then asks the server for the
 * statistics. The response is parsed line by line on the main thread. Each parsed line adds a row
 * to reversiList and adds its counts to the running totals, and when more than one row was added,
 * a combined row built from those totals is shown. Avatars that were not ready arrive later
 * through AvatarLoadListener, and both posted callbacks check fields that onDestroy nulls before
 * they touch any view.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.OpponentUser;
import com.ralnovio.battleshipsworld.OpponentUserFactory;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.BitmapCache;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.ImageLoader;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;
import com.ralnovio.battleshipsworld.widget.PieChartView;

import java.text.NumberFormat;

public class PairStatisticsActivity extends Activity {


	private TextView reversiHeader;
	private LinearLayout overallList;
	private LinearLayout reversiList;
	private String userNickname;
	private BackButton backButton;
	private TextView overallHeader;
	private TextView headerExtra;
	private ImageView player1Image;
	private TextView player1Name;
	private ImageView player2Image;
	private TextView player2Name;
	private RelativeLayout relativeLayout;
	private String opponentEmail;
	private String opponentName;

	/**
	 * Both handlers post to the main looper. mainHandler is set to null in onDestroy, so later
	 * avatar callbacks stop posting.
	 */
	private Handler uiHandler;
	private Handler mainHandler;

	/**
	 * These running totals are summed over every row that addGameStatsRow adds and are never reset
	 * here, so addOverallRow is only correct after all rows are in, which is why loadStatistics
	 * calls it after its loop.
	 */
	private int totalGames = 0;
	private int totalWins = 0;
	private int totalDefaultWins = 0;
	private int totalLosses = 0;
	private String userEmail;
	private int totalTies = 0;
	/**
	 * Created when the field is initialised, so it already exists when onCreate passes it to the
	 * ImageLoader constructor.
	 */
	private AvatarLoadListener avatarListener = new AvatarLoadListener();

	private ImageLoader avatarLoader = null;

	/**
	 * Must run before any view field is used; onCreate calls it before setting the player names
	 * and avatars.
	 */
	private void initViews() {
		setContentView(R.layout.pair_statistics);
		relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

		headerExtra = (TextView) findViewById(R.id.headerextra);
		overallHeader = (TextView) findViewById(R.id.overallHeader);
		reversiHeader = (TextView) findViewById(R.id.reversiHeader);
		overallList = (LinearLayout) findViewById(R.id.overallList);
		reversiList = (LinearLayout) findViewById(R.id.reversiList);
		player1Name = (TextView) findViewById(R.id.player1);
		player1Image = (ImageView) findViewById(R.id.player1Image);
		player2Name = (TextView) findViewById(R.id.player2);
		player2Image = (ImageView) findViewById(R.id.player2Image);
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.bindActivity(this);
	}

	/**
	 * Inflates one statistics row for a single parsed record, fills it, and also adds the record's
	 * counts to the activity totals, so calling it twice for the same record counts that record
	 * twice in the overall row.
	 */
	private void addGameStatsRow(LinearLayout placeHolder,
			OpponentUser s) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View addView = layoutInflater.inflate(R.layout.pairstatisticslayout, null);

		PieChartView pieChartView = (PieChartView) addView.findViewById(R.id.pieChart);
		TextView games_played = (TextView) addView.findViewById(R.id.games_played);
		TextView games_won = (TextView) addView.findViewById(R.id.games_won);
		TextView games_lost = (TextView) addView.findViewById(R.id.games_lost);
		TextView tie_games = (TextView) addView.findViewById(R.id.tie_games);
		TextView win_ratio = (TextView) addView.findViewById(R.id.win_ratio);

		// Games played is wins plus losses plus draws; 3 wins, 1 loss and 2 draws gives 6.
		totalGames += s.getWins()+s.getLosses()+s.getDraws();
		totalWins += s.getWins();
		totalLosses += s.getLosses();
		totalTies += s.getDraws();

		games_played.setText(""+(s.getWins()+s.getLosses()+s.getDraws()));
		games_won.setText(""+s.getWins());
		games_lost.setText(""+s.getLosses());
		tie_games.setText(""+s.getDraws());

		// Ties are left out of the ratio. For example, 3 wins, 1 loss and 2 ties gives 3/4 = 0.75.
		// With no wins and no losses the ratio is taken as 0.
		float ratio = (s.getWins()+s.getLosses()) == 0 ? 0 : (s.getWins()) / ((float)(s.getWins()+s.getLosses()));
		// The pie chart takes a percentage, so a ratio of 0.75 is passed as 75.
		pieChartView.setPercentage(100*ratio);
		pieChartView.requestFocus();

		// A percent formatter multiplies by 100 and keeps at least two decimals, so 0.75 shows as
		// 75.00% under an English locale; the output follows the device locale.
		NumberFormat instance = NumberFormat.getPercentInstance();
		instance.setMinimumFractionDigits(2);
		win_ratio.setText(instance.format(ratio));

		placeHolder.addView(addView);
		placeHolder.requestFocus();
	}

	private void loadStatistics() {

		// The result callback is not assumed to run on the main thread, so view work is posted to
		// uiHandler.
		ServerRequests.loadOpponentStats(this, userEmail, opponentEmail, new ServerRequests.ResultCallback() {

			@Override
			public void onResult(final String response) {
				uiHandler.post(new Runnable() {

					@Override
					public void run() {

						// onDestroy sets overallList to null, so a response that arrives after the
						// activity is gone adds nothing.
						if (overallList == null) {
							return;
						}

						boolean found = false;
						int count = 0;
						// Each response line is parsed on its own, and lines for which the parser
						// returns null are skipped and not counted.
						String[] split = response.split("\n");
						for (String line : split) {
							OpponentUser s = OpponentUserFactory.parse(line);
							if (s != null) {
								addGameStatsRow(reversiList, s);
								count++;
								found = true;
							}
						}

				        	if (found == false) {
				        		reversiHeader.setVisibility(View.GONE);
				        	}else {
				        		reversiHeader.setVisibility(View.VISIBLE);
				        	}

						// With no rows a message is shown. With exactly one row the overall
						// section is hidden, since its totals would equal that single row. With
						// two or more rows the combined row is built.
						if (found == false) {
							UiUtils.showMessage(PairStatisticsActivity.this, getString(R.string.battleships_world), "We could not located any game statistics between you and " + PairStatisticsActivity.this.opponentName + ". Have you played any games recently?\n\nStatistics have been collected since 2014.");
						}else if (count > 1) {
				        		overallHeader.setVisibility(View.VISIBLE);
				        		overallList.setVisibility(View.VISIBLE);
				        		headerExtra.setVisibility(View.VISIBLE);
				        		addOverallRow();
				        	}else {
				        		overallHeader.setVisibility(View.GONE);
				        		overallList.setVisibility(View.GONE);
				        		headerExtra.setVisibility(View.GONE);
				        	}
				        }
				    });
			}

			@Override
			public void onError(ServerException e) {

			}
		});
	}

	/**
	 * Builds the combined row from the accumulated totals. The ratio again ignores ties and is 0
	 * when there are no wins and no losses.
	 */
	private void addOverallRow() {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout placeHolder = overallList;
		// The combined row uses its own layout but the same view ids as a single row.
		View addView = layoutInflater.inflate(R.layout.pairstatistics_overall_layout, null);

		PieChartView pieChartView = (PieChartView) addView.findViewById(R.id.pieChart);
		TextView games_played = (TextView) addView.findViewById(R.id.games_played);
		TextView games_won = (TextView) addView.findViewById(R.id.games_won);
		TextView games_lost = (TextView) addView.findViewById(R.id.games_lost);
		TextView tie_games = (TextView) addView.findViewById(R.id.tie_games);
		TextView win_ratio = (TextView) addView.findViewById(R.id.win_ratio);

		games_played.setText(""+(totalGames));
		games_won.setText(""+totalWins);
		games_lost.setText(""+totalLosses);
		tie_games.setText(""+totalTies);

		// With totals of 5 wins and 3 losses the ratio is 5/8 = 0.625, shown as 62.5 on the chart.
		float ratio = (totalWins+totalLosses) == 0 ? 0 : (totalWins) / ((float)(totalWins+totalLosses));
		pieChartView.setPercentage(100*ratio);
		pieChartView.requestFocus();

		NumberFormat instance = NumberFormat.getPercentInstance();
		instance.setMinimumFractionDigits(2);
		win_ratio.setText(instance.format(ratio));

		placeHolder.addView(addView);
		placeHolder.requestFocus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// Without extras there are no emails to query, so the activity finishes before any view is
		// created.
		if (extras == null) {
			finish();
			return;
		}

		userEmail = extras.getString("USER_EMAIL");
		userNickname = extras.getString("USER_NICKNAME");
		opponentEmail = extras.getString("opponentEmail");
		opponentName = extras.getString("opponentName");
		initViews();
		player1Name.setText(userNickname);
		player2Name.setText(opponentName);
		uiHandler = new Handler(Looper.getMainLooper());
		mainHandler = new Handler(Looper.getMainLooper());
		avatarLoader = new ImageLoader(this, avatarListener);

		// When no bitmap is available yet, the default "user" drawable is shown;
		// AvatarLoadListener may replace it later.
		Bitmap avatarBitmap = avatarLoader.getBitmap(userEmail);
		if (avatarBitmap != null) {
			player1Image.setImageBitmap(avatarBitmap);
		}else {
    			Drawable drawable = DrawableCache.getInstance().getDrawable2(this, "user");
    			player1Image.setImageDrawable(drawable);
		}

		avatarBitmap = avatarLoader.getBitmap(opponentEmail);
		if (avatarBitmap != null) {
			player2Image.setImageBitmap(avatarBitmap);
		}else {
    			Drawable drawable = DrawableCache.getInstance().getDrawable2(this, "user");
    			player2Image.setImageDrawable(drawable);
		}

		   DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(this);
			// Size in pixels is density × 60 × factor. For example, density 2 on a large screen
			// gives 2 × 60 × 1.3 = 156 px. The extra-large check comes first so that its 1.4 wins
			// over 1.3.
			float fixedSize = 60;
			// Avatars are drawn larger on bigger screens
			double factor = 1.2;
			if (UiUtils.isExtraLargeScreen((Context) this)) {
				factor = 1.4;
			} else if (UiUtils.isLargeScreen(getApplicationContext())) {
				factor = 1.3;
			}
			ViewGroup.LayoutParams layoutParams = player1Image.getLayoutParams();
			layoutParams.height = (int) (metrics.density * fixedSize * factor);
			layoutParams.width = (int) (metrics.density * fixedSize * factor);
			player1Image.setLayoutParams(layoutParams);
			// The same LayoutParams object read from player1Image is applied to both images, so
			// both avatars get the same size.
			player2Image.setLayoutParams(layoutParams);

			// Called last so that the views and uiHandler already exist when the result is posted.
			loadStatistics();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (backButton != null) {
			backButton.clear();
		}
		// Clears the shared drawable cache on every destroy, so the default avatar drawable is
		// fetched again the next time it is needed.
		DrawableCache.getInstance().clearCache();
		UiUtils.unbindDrawables(findViewById(R.id.relativeLayout));
		backButton = null;
		mainHandler = null;
		if (overallList != null) {
			overallList.removeAllViews();
		}
		// Nulling overallList is the signal that the posted statistics runnable checks.
		overallList = null;
		if (reversiList != null) {
			reversiList.removeAllViews();
		}
	}

	/**
	 * Receives avatar load results and applies them on the main thread to whichever player's image
	 * matches the returned key.
	 */
	private class AvatarLoadListener implements ImageLoader.Callback {

		@Override
		public void onImageFailed(String page) {

		}

		@Override
		public void onResult(final String url) {

			// Both early returns skip the update while the activity is finishing or after
			// onDestroy has cleared mainHandler.
			if (isFinishing()) {
				return;
			}

			if (mainHandler == null) {
				return;
			}

			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(PairStatisticsActivity.this);

					// The bitmap is read from the shared BitmapCache under a file name derived
					// from the key, and may still be null, in which case the default drawable is
					// used.
					Bitmap avatarBitmap = BitmapCache.getInstance().getBitmap(UiUtils.fileNameFromUrl(url));

					float fixedSize = 60;
					double factor = 1.2;
					if (UiUtils.isExtraLargeScreen((Context) PairStatisticsActivity.this)) {
						factor = 1.4;
					} else if (UiUtils.isLargeScreen(getApplicationContext())) {
						factor = 1.3;
					}

						// Only a key equal to userEmail or opponentEmail updates an image; any
						// other key is ignored. The size is recomputed the same way as in
						// onCreate.
						if (url.equals(userEmail)) {
							ViewGroup.LayoutParams layoutParams = player1Image.getLayoutParams();
				   			layoutParams.height = (int) (metrics.density * fixedSize * factor);
				   			layoutParams.width = (int) (metrics.density * fixedSize * factor);
				   			player1Image.setLayoutParams(layoutParams);

							if (avatarBitmap != null) {
								player1Image.setImageBitmap(avatarBitmap);
							}else {
							    	Drawable drawable = DrawableCache.getInstance().getDrawable2(PairStatisticsActivity.this, "user");
							    	player1Image.setImageDrawable(drawable);
							}

							player1Image.requestFocus();

						}else if (url.equals(opponentEmail)) {
							ViewGroup.LayoutParams layoutParams = player2Image.getLayoutParams();
				   			layoutParams.height = (int) (metrics.density * fixedSize * factor);
				   			layoutParams.width = (int) (metrics.density * fixedSize * factor);
				   			player2Image.setLayoutParams(layoutParams);

							if (avatarBitmap != null) {
								player2Image.setImageBitmap(avatarBitmap);
							}else {
							    	Drawable drawable = DrawableCache.getInstance().getDrawable2(PairStatisticsActivity.this, "user");
							    	player2Image.setImageDrawable(drawable);
							}

							player2Image.requestFocus();
						}
				}
			});
		}
	}
}
