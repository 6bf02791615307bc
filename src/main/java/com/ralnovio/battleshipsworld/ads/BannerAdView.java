package com.ralnovio.battleshipsworld.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A banner ad of one provider, as AdBannerManager hands it to the screens. The screen places it with
 * setAdViewToRoot; the manager loads it, asks whether it has an ad and destroys it once it has been
 * shown enough.
 */
public abstract class BannerAdView extends View {

	/** The banner's height in pixels, as it is placed. */
	protected int bannerHeight;

	/** The ad's height in pixels. */
	protected int adHeight;

	/** The ad's rotation in degrees. */
	protected int adRotation;

	public BannerAdView(Context context) {
		super(context);
	}

	/**
	 * Whether an ad has been loaded and can be shown.
	 */
	public abstract boolean isAdLoaded();

	/**
	 * Called before the banner is shown.
	 */
	public abstract void onPrepare();

	/**
	 * Starts loading a new ad.
	 */
	public abstract void refreshAd();

	/**
	 * Lets go of the ad.
	 */
	public abstract void unRegisterAd();

	/**
	 * Releases the resources of the ad. A new banner must be made to show more ads.
	 */
	public abstract void destroy();

	public abstract void pause();

	public abstract void resume();

	/**
	 * Shows the banner in the given container.
	 */
	public abstract void setAdViewToRoot(FrameLayout root);

	public abstract void setWBGBannerListener(BannerListener listener);
}
