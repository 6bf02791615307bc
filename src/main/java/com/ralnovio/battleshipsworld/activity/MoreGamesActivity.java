/*
 * Shows a screen listing games fetched from a server, in a general list and a recommended list.
 * onCreate inflates the layout, creates two main-thread handlers and an image loader, then starts
 * both server requests. Each reply is posted back to the main thread, split into lines, and every
 * parsed line becomes an entry view appended to its list. Each view is tagged with its icon URL,
 * so that when the loader reports an icon, AppIconListener finds the matching view in either list
 * and sets its rounded bitmap. The screen closes itself when the stored credentials are missing or
 * either request fails.
 */
package com.ralnovio.battleshipsworld.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.MatchInfo;
import com.ralnovio.battleshipsworld.MatchParser;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.server.ServerException;
import com.ralnovio.battleshipsworld.server.ServerRequests;
import com.ralnovio.battleshipsworld.utils.BitmapCache;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.ImageLoader;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;
import com.ralnovio.battleshipsworld.widget.BackButton;

public class MoreGamesActivity extends Activity {

	private static final String LOG_TAG = "MoreGamesActivity";
	
	/**
	 * Handed to the ImageLoader in onCreate, which reports finished icon URLs to it.
	 */
	private AppIconListener appIconListener = new AppIconListener();
	private ImageLoader imageLoader = null;
	/**
	 * Both handlers run on the main looper. Callbacks skip posting while a handler is null.
	 */
	private Handler appsHandler;
	private Handler imageHandler;
	private RelativeLayout rootLayout;
	private LinearLayout appsLayout;
	private LinearLayout recAppsLayout;
	private BackButton backButton;
	private LinearLayout recAppTable;

	/**
	 * A missing key counts as empty because of the default given to getString, so either
	 * credential being absent closes the screen.
	 */
	private void finishIfLoggedOut() {
		String email = PreferenceManager.getDefaultSharedPreferences(this).getString("email", "");
		String password = PreferenceManager.getDefaultSharedPreferences(this).getString("password", "");

		if (email.equals("") || password.equals("")) {
			finish();
		}
	}	

	/**
	 * Parses each line into a MatchInfo and appends one view per parsed line to the given layout.
	 * Lines that do not parse are skipped. An exception ends the loop but keeps the views already
	 * added.
	 */
	private void addAppViews(LinearLayout layout, String[] apps) {

		try {

			for (int i = 0; i < apps.length; i++) {

				MatchInfo app = null;

				app = MatchParser.parse(apps[i]);

				if (app == null) {
					if (AppConstants.DEBUG_ENABLED) {
						Log.d(LOG_TAG, "Not a valid WBGApp?");
					}
					continue;
				}

				// Only the last index gets the BOTTOM background. With three lines, indices 0 and
				// 1 get MIDDLE and index 2 gets BOTTOM. With one line, i + 1 >= 1 also gives
				// BOTTOM.
				ViewLayoutHelper.BackgroundPosition position = ViewLayoutHelper.BackgroundPosition.MIDDLE;
				if (apps.length == 1 || i + 1 >= apps.length) {
					position = ViewLayoutHelper.BackgroundPosition.BOTTOM;
				}

				// Copied into a final local so the click listener can capture it. A tap opens it
				// with ACTION_VIEW.
				final String url = app.getUrl();

				// The image set here is replaced later by AppIconListener when the loader reports
				// this icon URL.
				Bitmap img = imageLoader.getBitmap(app.getIconUrl());
				img = DrawableCache.roundBitmap(img, 20);

				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

				// Sizes are given in dp times density. At density 2.0 the icon is 60 * 2 = 120 px
				// and the next argument is 2 px.
				float dpi = ViewLayoutHelper.getDisplayMetrics(this).density;

				View view = ViewLayoutHelper.createMoreGameView(
						getApplicationContext(), position, inflater, img,
						(int) (60 * dpi), (int) (dpi), app.getName(), app.getDescription(),
						app.getUrl(), app.getCaption(), new View.OnClickListener(){
							@Override
							public void onClick(View arg0)
							{
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						    	startActivity(browserIntent);
							}
						});

				// the icon URL identifies the view when its image arrives
				view.setTag(app.getIconUrl());
				
				layout.addView(view);
				layout.forceLayout();

			}

		} catch (Exception e) {
			if (AppConstants.DEBUG_ENABLED)
				e.printStackTrace();
		}
	}
	
	private void initViews()
	{
		// The layout must be set before the findViewById calls below can find the views.
		setContentView(R.layout.moregames);
		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
		appsLayout = (LinearLayout) findViewById(R.id.apps);
		recAppsLayout = (LinearLayout) findViewById(R.id.rec_apps);
		recAppTable = (LinearLayout) findViewById(R.id.rec_app_table);
		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.bindActivity(this);
	}

	/**
	 * Starts two independent requests, both honouring the "allow_http" preference (default false).
	 * Replies may arrive in either order, and each fills only its own layout.
	 */
	private void loadAppLists() {
		ServerRequests.loadAppInfo(
				this,
				PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getBoolean(
						"allow_http", false),
				new ServerRequests.ResultCallback() {
					@Override
					public void onResult(final String result) {

						// The callback may arrive off the main thread, so views are touched only
						// in the posted runnable. Finishing is checked again there because it can
						// begin between post and run.
						if (!MoreGamesActivity.this.isFinishing()
								&& MoreGamesActivity.this.appsHandler != null) {
							MoreGamesActivity.this.appsHandler
									.post(new Runnable() {
										public void run() {

											if (MoreGamesActivity.this
													.isFinishing()) {
												return;
											}

											if (AppConstants.DEBUG_ENABLED) {
												Log.d(LOG_TAG, result);
											}

											// A reply without line breaks still yields one
											// element, so the length test below passes for any
											// reply.
											String[] apps = result.split("\\n");

											if (apps.length > 0)
												addAppViews(
														MoreGamesActivity.this.appsLayout,
														apps);

											// Once the list is built, the local "android_new_app"
											// value is reset to 0. The server is then told to drop
											// its new-game indicator for the stored email.
											SharedPreferences prefs = PreferenceManager
													.getDefaultSharedPreferences(getApplicationContext());
											SharedPreferences.Editor editor = prefs.edit();
											editor.putInt(
													"android_new_app",
													0);
											editor.commit();

											ServerRequests
													.disableNewGameIndicator(
															MoreGamesActivity.this,
															PreferenceManager
																	.getDefaultSharedPreferences(getApplicationContext())
																	.getString(
																			"email",
																			""),
															null);
										}
									});
						}
					}

					@Override
					public void onError(ServerException e) {
						// A failure of either request closes the whole screen.
						finish();

					}
				});

		ServerRequests.fetchRecommendedApps(
				this,
				PreferenceManager.getDefaultSharedPreferences(
						getApplicationContext()).getBoolean(
						"allow_http", false),
				new ServerRequests.ResultCallback() {
					@Override
					public void onResult(final String result) {

						if (!MoreGamesActivity.this.isFinishing()
								&& MoreGamesActivity.this.appsHandler != null) {
							MoreGamesActivity.this.appsHandler
									.post(new Runnable() {
										public void run() {

											if (MoreGamesActivity.this
													.isFinishing()) {
												return;
											}

											if (AppConstants.DEBUG_ENABLED) {
												Log.d(LOG_TAG, result);
											}

											String[] apps = result.split("\\n");

											// The recommended table is made visible only once its
											// reply arrives.
											if (apps.length > 0) {
												recAppTable
														.setVisibility(View.VISIBLE);
												addAppViews(
														recAppsLayout,
														apps);
											}
										}
									});
						}
					}

					@Override
					public void onError(ServerException e) {
						finish();

					}
				});
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();

		// Created before loadAppLists starts the requests, because the callbacks do nothing while
		// these handlers are null.
		appsHandler = new Handler(Looper.getMainLooper());
		imageHandler = new Handler(Looper.getMainLooper());

		// Must exist before loadAppLists, since addAppViews calls getBitmap on it for every entry.
		imageLoader = new ImageLoader(this, appIconListener);

		loadAppLists();
	}

	@Override
	protected void onDestroy() {
		// Clears the shared drawable cache and unbinds drawables under the root layout. It also
		// empties the lists and nulls fields, so the destroyed activity stops holding its views
		// and bitmaps.
		super.onDestroy();

		if(backButton != null)
			backButton.clear();
		
		DrawableCache.getInstance().clearCache();
		UiUtils.unbindDrawables(rootLayout);
		
		backButton = null;
		
		if(appsLayout != null)
			appsLayout.removeAllViews();
		
		recAppsLayout = null;
		
		if(recAppsLayout != null)
			recAppsLayout.removeAllViews();
		
		appsLayout = null;			
		rootLayout = null;		
		appIconListener = null;
		imageLoader = null;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start, so returning to this screen after the credentials were cleared
		// closes it.
		if (!this.isFinishing())
			finishIfLoggedOut();

	}

	private class AppIconListener implements ImageLoader.Callback {

		/**
		 * For the reported URL, finds the first child in each list whose tag equals it and resizes
		 * its ImageView. It then sets the rounded cached bitmap, falling back to the "world"
		 * drawable when the cache returns none.
		 */
		@Override
		public void onResult(final String url) {

			if (!MoreGamesActivity.this.isFinishing()
					&& MoreGamesActivity.this.imageHandler != null) {
				MoreGamesActivity.this.imageHandler.post(new Runnable() {
					public void run() {

						if (MoreGamesActivity.this.isFinishing()) {
							return;
						}

						DisplayMetrics metrics = ViewLayoutHelper
								.getDisplayMetrics(MoreGamesActivity.this);

						for (int i = 0; i < appsLayout.getChildCount(); i++) {
							View child = appsLayout.getChildAt(i);
							String s = (String) child.getTag();

							if (s == null || !s.equals(url))
								continue;

							ImageView img = (ImageView) child
									.findViewById(R.id.image);

							if (img == null)
								break;

							ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) img
									.getLayoutParams();

							// Tablets scale by 1.2, other large screens by 1.1, and all else by
							// 1.0. At density 2.0 on a tablet, 60 * 2.0 * 1.2 gives 144 px per
							// side.
							double scale = 1.0;

							if (UiUtils.isTablet(MoreGamesActivity.this)) {
								scale = 1.2;
							} else if (UiUtils
									.isLargeScreen(getApplicationContext())) {
								scale = 1.1;
							}

							params.height = (int) (60 * metrics.density * scale);
							params.width = (int) (60 * metrics.density * scale);
							img.setLayoutParams(params);

							// The cache lookup uses the file name derived from the URL rather than
							// the full URL.
							String cacheKey = UiUtils.fileNameFromUrl(url);

							Bitmap bm = BitmapCache.getInstance().getBitmap(
									cacheKey);
							bm = DrawableCache.roundBitmap(bm, 20);

							if (bm != null)
								img.setImageBitmap(bm);
							else
								img.setImageDrawable(DrawableCache
										.getInstance().getDrawable2(
												MoreGamesActivity.this, "world"));

							img.requestFocus();
							// Only the first matching view in this list is updated. A second entry
							// with the same icon URL keeps its original image.
							break;
						}

						// Same update for the recommended list, so one URL can refresh one view in
						// each list.
						for (int i = 0; i < recAppsLayout.getChildCount(); i++) {
							View child = recAppsLayout.getChildAt(i);
							String s = (String) child.getTag();

							if (s == null || !s.equals(url))
								continue;

							ImageView img = (ImageView) child
									.findViewById(R.id.image);

							if (img == null)
								break;

							ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) img
									.getLayoutParams();

							double scale = 1.0;

							if (UiUtils.isTablet(MoreGamesActivity.this)) {
								scale = 1.2;
							} else if (UiUtils
									.isLargeScreen(getApplicationContext())) {
								scale = 1.1;
							}

							params.height = (int) (60 * metrics.density * scale);
							params.width = (int) (60 * metrics.density * scale);
							img.setLayoutParams(params);

							String cacheKey = UiUtils.fileNameFromUrl(url);

							Bitmap bm = BitmapCache.getInstance().getBitmap(
									cacheKey);
							bm = DrawableCache.roundBitmap(bm, 20);

							if (bm != null)
								img.setImageBitmap(bm);
							else
								img.setImageDrawable(DrawableCache
										.getInstance().getDrawable2(
												MoreGamesActivity.this, "world"));

							img.requestFocus();
							break;
						}
					}
				});
			}
		}

		/**
		 * A failed download leaves the image that was set when the view was created.
		 */
		@Override
		public void onImageFailed(String url) {
		}
	}

}
