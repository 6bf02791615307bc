/*
 * Shows one tappable row per country that has rankings. The list comes from a server request as
 * newline-separated country codes. Each code is mapped to a display name, codes without a known
 * name are dropped, and the remaining entries are sorted by name and inflated as rows with a flag
 * and a title. Tapping a row opens the rankings submenu for that code. onStart closes the screen
 * when no email or password is stored, and the server result is posted to the main thread.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Activity which shows the country rankings menu. Each button in the menu contains an
 * image and the country name.
 */
public class CountryRankingsMenuActivity extends Activity {

	private LinearLayout rankingsContainer;
	private RelativeLayout rootLayout;
	private BackButton backButton;
	private Handler mainHandler;
	/**
	 * One listener instance serves every row, because each row carries its own code in its view
	 * tag.
	 */
	private CountryClickListener countryClickListener  = new CountryClickListener();

	private static final String logTag = "CountryRankingsMenu";

	private class CountryClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			/* Go to the ranking screen. */
			final String countryCode = (String) view.getTag();
			Intent intent = new Intent("com.ralnovio.battleshipsworld.activity.RANKINGSSUBMENU");
			intent.putExtra("COUNTRY_CODE", countryCode);
			intent.putExtra("RANKING_TYPE", "RANKING_TYPE_COUNTRY");
			startActivity(intent);
		}
	}

	/**
	 * Orders entries with String.compareTo on the name, which is case-sensitive, so uppercase
	 * letters sort before lowercase.
	 */
	private class CountryNameComparator implements Comparator<CountryEntry> {

		public int compareByName(final CountryEntry object1, final CountryEntry object2) {
			return  object1.getCountryName().compareTo(object2.getCountryName());
		}

		@Override
		public int compare(final CountryEntry arg0, final CountryEntry arg1) {
			return compareByName(arg0, arg1);
		}
	}

	private class CountryEntry {
		private final String code;
		private final String countryName;

		public CountryEntry(final String code, final String countryName) {
			this.code = code;
			// A null name becomes "Unknown Country"; loadCountries already drops such names before
			// building entries.
			this.countryName = countryName == null ? "Unknown Country" : countryName;
		}

		public String getCode() {
			return code;
		}

		public String getCountryName() {
			return countryName;
		}
	}

	private void setupViews() {
		setContentView(R.layout.countryrankingsmenu);

		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

		rankingsContainer = (LinearLayout) findViewById(R.id.countryRankings);

		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.bindActivity(this);
	}

	@SuppressWarnings("deprecation")
	private void addCountryView(final CountryEntry entry) {
		// An entry with a null code gets no row.
		if (entry.getCode() != null) {
			final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final View layout = inflater.inflate(R.layout.countrymenulayout, null);

			final ImageView bannerImage = (ImageView) layout.findViewById(R.id.countryImage);

			final ViewGroup.LayoutParams layoutParams = bannerImage.getLayoutParams();

			// The flag is 45 dp square, scaled by 1.2 on tablets or large screens; at density 2.0
			// that is 90 pixels, or 108.
			final double factor = (UiUtils.isTablet(this) || UiUtils.isLargeScreen(getApplicationContext())) ? 1.2 : 1.0;

			layoutParams.height = (int) (ViewLayoutHelper.getDisplayMetrics(this).density * 45.0f * factor);
			layoutParams.width = (int) (factor * (ViewLayoutHelper.getDisplayMetrics(this).density * 45.0f));

			bannerImage.setLayoutParams(layoutParams);
			bannerImage.requestLayout();

			Drawable countryFlagDrawable = DrawableCache.getInstance().getDrawable2(
					CountryRankingsMenuActivity.this,
					entry.getCode().toLowerCase(Locale.US));

			// The lookup uses the lower-cased code, so "DE" becomes "de"; a missing flag falls
			// back to the "xx" drawable.
			if (countryFlagDrawable == null) {
				/*
				 * Fall back to the "xx" flag if no drawable was found for the country code.
				 */
				countryFlagDrawable = DrawableCache.getInstance().getDrawable2(CountryRankingsMenuActivity.this, "xx");
			}

			bannerImage.setImageDrawable(countryFlagDrawable);

			layout.setOnClickListener(countryClickListener);

			final TextView titleField = (TextView) layout.findViewById(R.id.countryTitle);
			titleField.setText(entry.getCountryName());

			// CountryClickListener reads this tag to choose the country.
			layout.setTag(entry.getCode());

			rankingsContainer.addView(layout);
		}
	}

	/**
	 * Finishes when either the stored email or the stored password is empty.
	 */
	private void finishIfNotLoggedIn() {
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("email", "")
				.equals("")
				|| PreferenceManager.getDefaultSharedPreferences(this).getString(
						"password", "").equals("")) {
			finish();
		}
	}

	private void loadCountries() {
		// The "allow_http" preference is passed along and defaults to false.
		ServerRequests.getUserCountries(
				this,
				PreferenceManager
						.getDefaultSharedPreferences(this.getApplicationContext())
						.getBoolean("allow_http", false),
				new ServerRequests.ResultCallback() {
					@Override
					public void onResult(final String body) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// The container is null after onDestroy, so a late response is
								// ignored.
								if (rankingsContainer == null) {
									return;
								}
								// Clearing first means a repeated result replaces the rows instead
								// of appending to them.
								rankingsContainer.removeAllViews();

								// Each line is treated as a code; for example "US\nFR" yields two
								// codes.
								final String tempCountries[] = body.split("\\n");

								final ArrayList<CountryEntry> countries = new ArrayList<CountryEntry>();

								/* Build array list with country codes and names. */
								for (int i = 0; i < tempCountries.length; i++) {
									if (AppConstants.DEBUG_ENABLED) {
										Log.d(logTag, tempCountries[i]);
									}

									final String countryName = UiUtils.getCountryName(tempCountries[i]);
									if ((countryName != null) && !countryName.equals("Unknown Country")) {
										countries.add(new CountryEntry(tempCountries[i], countryName));
									}
								}

								// With no named countries the container is left empty.
								if (!countries.isEmpty()) {

									Collections.sort(countries, new CountryNameComparator());

									for (CountryEntry country : countries) {

										if (AppConstants.DEBUG_ENABLED) {
											Log.d(logTag, country.countryName);
										}

										addCountryView(country);
									}
								}

								countries.clear();
							}
						});
					}

					@Override
					public void onError(final ServerException x) {
					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mainHandler = new Handler(Looper.getMainLooper());

		setupViews();

		// The request starts after setupViews, so rankingsContainer is set before the posted
		// result uses it.
		loadCountries();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Tears down the views and drops the references that the posted result and the rows use.
		if (backButton != null) {
			backButton.clear();
		}

		UiUtils.unbindDrawables(rootLayout);

		backButton = null;

		if (rankingsContainer != null) {
			rankingsContainer.removeAllViews();
		}
		rankingsContainer = null;

		rootLayout = null;

		countryClickListener = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The login check is skipped when the activity is already finishing.
		if (!isFinishing()) {
			finishIfNotLoggedIn();
		}
	}
}
