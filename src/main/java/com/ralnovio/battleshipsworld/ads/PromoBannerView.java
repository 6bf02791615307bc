/*
 * Shows five bundled promo images in turn as a banner that always reports itself as loaded. The
 * constructor works out bannerHeight from screen density, size class and tablet status, then calls
 * refreshAd() to show the first image. setAdViewToRoot() starts a Timer whose task posts a
 * Runnable to a Handler, so every 18 seconds the image advances and this view is re-added to the
 * given root on the Handler's thread. pause() and unRegisterAd() only set a flag that makes each
 * tick skip its work, while destroy() stops the timer, drops pending posts and detaches the view.
 * Clicks open a destination chosen by the current image index.
 */
package com.ralnovio.battleshipsworld.ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.utils.DrawableCache;
import com.ralnovio.battleshipsworld.utils.UiUtils;
import com.ralnovio.battleshipsworld.utils.ViewLayoutHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A promotional (self promo) banner that switches promos in app runtime.
 *
 */
public class PromoBannerView extends BannerAdView implements View.OnClickListener {

	private static final String TAG = "WBGBanner";

	private static final int BANNER_HEIGHT_DP = 50;
	private static final int TABLET_HEIGHT_DP = 78;
	private static final int DEFAULT_HEIGHT_DP = 50;
	/**
	 * Must equal PROMO_URLS.length, because onClick() indexes that array with imageIndex and
	 * refreshAd() wraps the index at this count.
	 */
	private static final int IMAGE_COUNT = 5;
	private static final long INITIAL_DELAY_MS = 1;
	private static final String IMAGE_PREFIX = "games_view_ad_";
	/**
	 * Used for display metrics, screen-size checks and starting the store screen from onClick().
	 */
	private Activity activity;
	/**
	 * Links for promotional banner clicks
	 */
	private static final String[] PROMO_URLS = new String[] {
			"https://play.google.com/store/apps/details?id=com.ralnovio.battleshipsworld",
			"http://www.studio.example",
			"https://play.google.com/store/apps/details?id=com.ralnovio.battleshipsworld",
			"http://www.facebook.com/pages/Example-Studio/100000000000000",
			"https://twitter.com/ExampleStudio" };
	/**
	 * Ranges 0 to IMAGE_COUNT - 1 and also indexes PROMO_URLS. The constructor's refreshAd()
	 * advances it first, so the first image shown is 1, not 0.
	 */
	private int imageIndex = 0;

	/**
	 * The timer keeps firing while this is true, but each tick's Runnable does nothing.
	 */
	private boolean paused;
	private Timer refreshTimer;
	private TimerTask refreshTask;
	private Runnable refreshRunnable;
	private Handler handler;

	public PromoBannerView(final Activity a) {
		super(a);

		this.activity = a;
		setOnClickListener(this);

		float multiplier = 1;
		final DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(activity);

		// Large and extra-large screens get 20 percent more height. For example, at density 1.5 on
		// a large tablet that is not default density, 1.5 * 78 * 1.2 = 140.4, stored as 140
		// pixels.
		if (UiUtils.isLargeScreen(a) || UiUtils.isExtraLargeScreen(a)) {
			multiplier = 1.2f;
		}

		// At the default density the base is 50 dp even on tablets, so density 1.0 on a large
		// tablet gives 1.0 * 50 * 1.2 = 60 pixels.
		if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
			bannerHeight = (int)(ViewLayoutHelper.getDisplayMetrics(activity).density * BANNER_HEIGHT_DP * multiplier);
		}
		else {
			int height = DEFAULT_HEIGHT_DP;
			if ( UiUtils.isTablet(a)) {
				height = TABLET_HEIGHT_DP;
			}
			bannerHeight = (int) (ViewLayoutHelper.getDisplayMetrics(activity).density * height * multiplier);
		}

		refreshAd();
	}

	/**
	 * Repeats the constructor's sums but uses the 78 dp tablet base at every density, so a
	 * default-density large tablet gets 93 pixels here while bannerHeight holds 60.
	 */
	private int getAdHeight() {

		float multiplier = 1;
		final DisplayMetrics metrics = ViewLayoutHelper.getDisplayMetrics(activity);
		if ( UiUtils.isLargeScreen(activity) || UiUtils.isExtraLargeScreen(activity)) {
			multiplier = 1.2f;
		}

		int height = DEFAULT_HEIGHT_DP;
		if ( UiUtils.isTablet(activity)) {
			height = TABLET_HEIGHT_DP;
		}

		if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
			return (int) (ViewLayoutHelper.getDisplayMetrics(activity).density * height * multiplier);
		}

		return (int) (ViewLayoutHelper.getDisplayMetrics(activity).density * height * multiplier);

	}

	/**
	 * The promo banner is always ready to show.
	 */
	@Override
	public boolean isAdLoaded() {
		return true;
	}

	@Override
	public void onPrepare() {

	}

	/**
	 * Show the next promo image.
	 */
	@Override
	public void refreshAd() {
		try {
			// The index wraps after IMAGE_COUNT, so successive calls show 1, 2, 3, 4, 0, 1 and so
			// on.
			this.imageIndex++;
			if (imageIndex >= IMAGE_COUNT) {
				imageIndex = 0;
			}
			if (AppConstants.DEBUG_ENABLED) Log.d(TAG, "imageIndex " + imageIndex);
			// The image is looked up by name, the prefix followed by the index, through the shared
			// drawable cache.
			setBackgroundDrawable(DrawableCache.getInstance().getDrawable2(
					getContext(), IMAGE_PREFIX + imageIndex));
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.height = bannerHeight;

			setLayoutParams(params);
			requestFocus();

		} catch (OutOfMemoryError ooe) {
			// If the image runs out of memory, the previous background and layout stay as they
			// were and the error is printed only in debug builds.
			if (AppConstants.DEBUG_ENABLED) ooe.printStackTrace();
		}
	}

	/**
	 * Release the resources of the ad. A new one must be initialised in order
	 * to display more ads.
	 */
	@Override
	public void destroy() {
		if (handler != null) {
			// Removes a refresh that was posted but has not yet run, so no tick re-adds the view
			// after teardown.
			handler.removeCallbacks(refreshRunnable);
			handler = null;
		}
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if (this != null) {
			setBackgroundDrawable(null);

			// The parent must be a FrameLayout or absent, as it is once setAdViewToRoot() has
			// added this view to its root.
			final FrameLayout v = (FrameLayout) getParent();
			if (v != null) {
				v.removeView(this);
			}
		}
		refreshRunnable = null;
	}

	@Override
	public void pause() {
		paused = true;
	}

	@Override
	public void resume() {
		paused = false;
		// Moves to the next image at once instead of waiting for the next tick.
		refreshAd();
	}

	@Override
	public void unRegisterAd() {
		// Like pause(), this only stops the tick work; the timer keeps running, and a later
		// resume() turns the work back on.
		paused = true;
	}

	@Override
	public void onClick(final View v) {
		// Image 0 opens the in-app store screen by intent action, and every other index opens its
		// entry in PROMO_URLS with a view intent.
		if (imageIndex == 0) {
			if (activity != null) {
				activity.startActivity(new Intent("com.ralnovio.battleshipsworld.activity.MAINSTORE"));
			}
		}
		else {
			getContext().startActivity(
					new Intent(Intent.ACTION_VIEW, Uri
							.parse(PROMO_URLS[imageIndex])));
		}
	}

	@Override
	public void setAdViewToRoot(final FrameLayout root) {

		// Cancels any earlier schedule so that repeated calls leave one timer driving refreshes;
		// refreshTask is expected to be set whenever refreshTimer is.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer.purge();
			refreshTimer = null;

			refreshTask.cancel();
			refreshTask = null;
		}

		refreshTimer = new Timer();
		refreshRunnable = new Runnable() {
			@Override
			public void run() {
				// Any exception during a tick is swallowed, so the timer goes on to the next
				// refresh.
				try {
					// Each tick advances the image, empties root and re-adds this view with
					// bottom-aligned, centred layout rules.
					if (!paused) {
						if (AppConstants.DEBUG_ENABLED) Log.d(TAG, "Refreshing ");
						refreshAd();
						root.removeAllViews();
						final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT, bannerHeight);

						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
						params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

						root.setLayoutParams(params);
						// The same params object is set on root and then passed to addView, and
						// its height is replaced by getAdHeight() between the two calls.
						params.height = getAdHeight();
						root.addView(PromoBannerView.this, params);
						root.requestLayout();
						root.setVisibility(View.VISIBLE);
						root.requestFocus();
						root.bringToFront();
					}
				} catch (final Exception e) {
				}
			}
		};
		// The Handler binds to the calling thread's Looper, so this method must run on a thread
		// that has one, normally the UI thread. The TimerTask runs on the timer's own thread and
		// only posts.
		handler = new Handler();
		final Handler postHandler = handler;
		refreshTask = new TimerTask() {

			@Override
			public void run() {
				postHandler.post(refreshRunnable);
			}
		};
		// switch to the next promo every 18 seconds
		refreshTimer.scheduleAtFixedRate(refreshTask, 0L, 18000L);
	}

	/**
	 * The listener is not stored, so this banner reports no load, close or failure events.
	 */
	@Override
	public void setWBGBannerListener(BannerListener listener) {
	}
}
