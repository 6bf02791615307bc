/*
 * Builds a fresh set of views for one layer of a video player on each call and returns the layer's
 * root; nothing is kept between calls, so one instance can serve several players. Every layer root
 * carries FrameLayout.LayoutParams, so it must be added to a FrameLayout, where its gravity places
 * it. Sizes are given in dp and turned into pixels by IOUtils.getDpToPix for the context's screen.
 * Child views get fixed ids so that findViewById on the player can reach them later; the twelve
 * ids listed here all differ from one another.
 */
package com.bellemex.internal.views.avrpc;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.ImageUtils;

/**
 * Builds the control layers of a Wisper video player (a FrameLayout): the top bar with the
 * provider and the close button, the bottom bar with the progress bar, time and fullscreen
 * button, the big play button and the buffering spinner. WsVideoView finds the views by these
 * ids.
 */
public class VideoLayoutCreator {

	/**
	 * Each id is set on exactly one view below. The values must stay distinct from each other and
	 * from any other id in the same view tree, or findViewById returns the wrong view.
	 */
	private static final int PLAY_BUTTON_ID = 2344651;
	private static final int CLOSE_BUTTON_ID = 2344652;
	private static final int CLOSABLE_TEXT_ID = 24344652;
	private static final int TIME_TEXT_ID = 2344653;
	private static final int EXPAND_BUTTON_ID = 2344655;
	private static final int BOTTOM_BAR_ID = 2344656;
	private static final int PROGRESS_BAR_ID = 2344657;
	private static final int TOP_BAR_ID = 2344658;
	private static final int BOTTOM_BAR_MASTER_ID = 2344659;
	private static final int PROVIDER_ICON_ID = 234465347;
	private static final int PROVIDER_TEXT_ID = 234465348;
	private static final int SPINNER_ID = 234465349;

	/**
	 * The bars and the small buttons are BAR_HEIGHT_DP square. The footer adds PROGRESS_HEIGHT_DP,
	 * giving 44 dp, and the play button is twice the bar height, 80 dp.
	 */
	private static final int BAR_HEIGHT_DP = 40;
	private static final int PROGRESS_HEIGHT_DP = 4;

	private static RelativeLayout createLayer(Context context, int gravity, int heightDp) {
		RelativeLayout layer = new RelativeLayout(context);
		// A height of 0 or less makes the layer fill the player, which the play and spinner layers
		// rely on; a positive height such as 40 is converted to pixels.
		int height = heightDp > 0 ? IOUtils.getDpToPix(context, heightDp) : ViewGroup.LayoutParams.MATCH_PARENT;
		layer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, gravity));
		return layer;
	}

	private static RelativeLayout.LayoutParams sized(Context context, int sizeDp, int... rules) {
		int size = IOUtils.getDpToPix(context, sizeDp);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
		// Only rules without an anchor view, such as ALIGN_PARENT_RIGHT or CENTER_IN_PARENT, can
		// be passed here, because addRule(int) sets no subject. RIGHT_OF needs its anchor id and
		// is added separately below.
		for (int rule : rules) {
			params.addRule(rule);
		}
		return params;
	}

	private static TextView createText(Context context, int id) {
		TextView text = new TextView(context);
		text.setId(id);
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER_VERTICAL);
		return text;
	}

	public RelativeLayout createHeaderLayout(Context context) {
		RelativeLayout topBar = createLayer(context, Gravity.TOP, BAR_HEIGHT_DP);
		topBar.setId(TOP_BAR_ID);
		topBar.setBackgroundColor(Color.parseColor("#80000000"));

		ImageView providerIcon = new ImageView(context);
		providerIcon.setId(PROVIDER_ICON_ID);
		topBar.addView(providerIcon, sized(context, BAR_HEIGHT_DP, RelativeLayout.ALIGN_PARENT_LEFT));

		TextView providerText = createText(context, PROVIDER_TEXT_ID);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Anchors the text to the icon's id. The icon must keep PROVIDER_ICON_ID, or the text sits
		// at the left edge instead of beside it.
		textParams.addRule(RelativeLayout.RIGHT_OF, PROVIDER_ICON_ID);
		topBar.addView(providerText, textParams);

		ImageView closeButton = new ImageView(context);
		closeButton.setId(CLOSE_BUTTON_ID);
		closeButton.setImageBitmap(ImageUtils.getImageBitMapData("modalClose"));
		topBar.addView(closeButton, sized(context, BAR_HEIGHT_DP, RelativeLayout.ALIGN_PARENT_RIGHT));

		// Shares the right edge with the close button and starts GONE, so the header shows only
		// the close button unless this text's visibility is changed.
		TextView closableText = createText(context, CLOSABLE_TEXT_ID);
		closableText.setVisibility(View.GONE);
		RelativeLayout.LayoutParams closableParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		closableParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		topBar.addView(closableText, closableParams);
		return topBar;
	}

	public RelativeLayout createFooterLayout(Context context) {
		// 44 dp tall, so the vertical LinearLayout below exactly fits the 4 dp progress bar above
		// the 40 dp control bar.
		RelativeLayout footer = createLayer(context, Gravity.BOTTOM, BAR_HEIGHT_DP + PROGRESS_HEIGHT_DP);

		LinearLayout bottomBarMaster = new LinearLayout(context);
		bottomBarMaster.setId(BOTTOM_BAR_MASTER_ID);
		bottomBarMaster.setOrientation(LinearLayout.VERTICAL);
		footer.addView(bottomBarMaster, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		CustomProgressBar progressBar = new CustomProgressBar(context);
		progressBar.setId(PROGRESS_BAR_ID);
		bottomBarMaster.addView(progressBar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, IOUtils.getDpToPix(context, PROGRESS_HEIGHT_DP)));

		RelativeLayout bottomBar = new RelativeLayout(context);
		bottomBar.setId(BOTTOM_BAR_ID);
		bottomBar.setBackgroundColor(Color.parseColor("#80000000"));
		bottomBarMaster.addView(bottomBar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, IOUtils.getDpToPix(context, BAR_HEIGHT_DP)));

		TextView timeText = createText(context, TIME_TEXT_ID);
		RelativeLayout.LayoutParams timeParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		timeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		bottomBar.addView(timeText, timeParams);

		ImageView expandButton = new ImageView(context);
		expandButton.setId(EXPAND_BUTTON_ID);
		expandButton.setImageBitmap(ImageUtils.getImageBitMapData("newexpandicon"));
		bottomBar.addView(expandButton, sized(context, BAR_HEIGHT_DP, RelativeLayout.ALIGN_PARENT_RIGHT));
		return footer;
	}

	public RelativeLayout createPlayButton(Context context) {
		RelativeLayout layer = createLayer(context, Gravity.CENTER, 0);
		ImageView playButton = new ImageView(context);
		playButton.setId(PLAY_BUTTON_ID);
		playButton.setImageBitmap(ImageUtils.getImageBitMapData("newplayicon"));
		layer.addView(playButton, sized(context, 2 * BAR_HEIGHT_DP, RelativeLayout.CENTER_IN_PARENT));
		return layer;
	}

	public RelativeLayout createBufferLoading(Context context) {
		RelativeLayout layer = createLayer(context, Gravity.CENTER, 0);
		ProgressBar spinner = new ProgressBar(context);
		spinner.setId(SPINNER_ID);
		// Hidden at first. Its layer fills the player, but nothing shows until the spinner itself
		// is made visible.
		spinner.setVisibility(View.GONE);
		layer.addView(spinner, sized(context, BAR_HEIGHT_DP, RelativeLayout.CENTER_IN_PARENT));
		return layer;
	}
}
