package com.ralnovio.battleshipsworld.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A full-screen ad of one provider, as AdTakeoverManager hands it to the game screen. The manager
 * loads it and asks whether it has an ad; the screen places it with setAdViewToRoot, starts it with
 * showAd and lets go of it with unRegisterAd.
 */
public abstract class AdController {

	/**
	 * @param context the activity the ad is shown in; each provider keeps what it needs of it
	 */
	public AdController(Context context) {
	}

	/**
	 * Starts loading a new ad.
	 */
	public abstract void refreshAd();

	/**
	 * Places the ad in the given layout of the activity.
	 */
	public abstract void setAdViewToRoot(RelativeLayout root, Activity activity);

	/**
	 * Lets go of the ad. A new provider must be made to show more ads.
	 */
	public abstract void unRegisterAd();

	/**
	 * Called before the ad is placed.
	 */
	public abstract void onPrepare();

	/**
	 * Whether an ad has been loaded and can be shown.
	 */
	public abstract boolean isAdLoaded();

	/**
	 * Starts showing the placed ad.
	 */
	public abstract void showAd();

	public abstract void pause();

	public abstract void resume();

	public abstract void destroy();

	public abstract void setAdListener(TakeoverListener listener);
}
