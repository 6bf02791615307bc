/*
 * Shows a video on a TextureView, with header, footer, play-button and buffering layers stacked
 * over it, and forwards clicks and touches to a VideoViewCallbacks listener as play, pause, close,
 * expand, provider and touch events. The owner sets the VideoControlPanel before initiate(), which
 * builds the child views and applies the panel's visibility flags. The listener must be set before
 * the texture's surface becomes available, and the AvMediaPlayer before any resize. Progress ticks
 * through onProgressChanged drive the time label, progress bar, closable countdown and auto-hiding
 * of the controls. The flags controllersHidden, controlsVisible, isBuffering and animatingControls
 * decide whether the slide animations may run. The frame methods size the container as fractions
 * of the web view's size and fit the video inside it without changing its aspect ratio.
 */
package com.bellemex.internal.views.avrpc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellemex.internal.animation.AdAnimationController;
import com.bellemex.internal.util.ImageUtils;

import java.util.HashMap;
import java.util.Map;

public class WsVideoView extends FrameLayout {

	/**
	 * Id given to this container in initiate(), so ButtonHandler can tell a click on the container
	 * from clicks on its buttons.
	 */
	private static final int VIDEO_VIEW_ID = 234523;
	/**
	 * Used both as the play-to-hide delay and as the idle time after the last interaction before
	 * onProgressChanged hides the controls.
	 */
	private static final long HIDE_CONTROLLERS_MILLISEC = 3000;

	private AdAnimationController adAnimationController;
	private RelativeLayout bottomBar;
	private LinearLayout bottomBarMaster;
	private Context context;
	private CustomProgressBar customProgressBar;
	private CloseDialogListener dialogCloseListener;
	private ImageView expandButton;
	private AvMediaPlayer media;
	private PlayerState playerState;
	private TextView progressText;
	private ImageView providerIcon;
	private TextView providerText;
	private ProgressBar spinner;
	RelativeLayout topControlBar;
	private TextureView textureView;
	private Surface surface;
	private VideoViewCallbacks videoViewCallbacks;

	/**
	 * Size and position as fractions of the web view's height and width, which updateFrameSize()
	 * multiplies out.
	 */
	private double resizedHeight;
	private double resizedWidth;
	/**
	 * Size and layout params saved by setContainerFullscreen(); while both sizes are still 0,
	 * setVideoHeightMatchParent() stretches the view instead of restoring them.
	 */
	private int storedHeight = 0;
	private ViewGroup.LayoutParams storedLayoutParams;
	private int storedWidth = 0;
	private float storedTranslationX;
	private float storedTranslationY;
	private int webViewheight;
	private int webViewWidth;
	private double videoX;
	private double videoY;
	private String providerTextString;
	private String providerIconString;
	private VideoControlPanel videoControlPanel;
	private ImageView closeButton;
	private TextView closableTextView;
	/**
	 * True while the bottom bar has been slid away by animateHideControlls(); separate from
	 * controlsVisible, which toggleControlsVisiblity() sets to allow or suppress the controls
	 * entirely.
	 */
	private boolean controllersHidden = false;
	/**
	 * Compared directly with the progress value in onProgressChanged, so it uses the same unit as
	 * that value.
	 */
	private int closeDelay = 0;
	private boolean controlsVisible = true;
	private ImageView playButton;
	/**
	 * Starts true, so the controls cannot be auto-hidden and the play button stays hidden until
	 * setBuffering(false) is called.
	 */
	private boolean isBuffering = true;
	private boolean animatingControls;
	/**
	 * Cleared by every hide, so a delayed hide queued by play() does nothing if the controls were
	 * already hidden in the meantime.
	 */
	private boolean shouldAnimateAfterPlay = true;
	private double videoWidth;
	private double videoHeight;
	/**
	 * Player position in milliseconds at the last tap on the container or the play button, as read
	 * from MediaPlayer.getCurrentPosition().
	 */
	private int userLastInteractionTime = 0;
	private VideoTouchListener touchListener;

	public interface CloseDialogListener {
		public void onDialogClosed();

		public void onTextureCreated();
	}

	public interface VideoViewCallbacks {
		public void closeClicked();

		public void expandButtonClicked();

		public void playClicked();

		public void pauseClicked();

		public void surfaceCreated(Surface surface);

		public void providerIconClicked();

		public void surfaceDestroyed(SurfaceTexture surface);

		public void videoTouched(float x, float y);
	}

	@SuppressLint("NewApi")
	private class TextureListener implements TextureView.SurfaceTextureListener {

		@SuppressLint("NewApi")
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface,
				int width, int height) {
			// Wraps the new SurfaceTexture in a Surface and hands it to the listener, which can
			// render video into it; a null videoViewCallbacks here would throw.
			WsVideoView.this.surface = new Surface(surface);
			videoViewCallbacks.surfaceCreated(WsVideoView.this.surface);

			if (dialogCloseListener != null) {
				dialogCloseListener.onTextureCreated();
			}
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			videoViewCallbacks.surfaceDestroyed(surface);
			// Returning false means the view does not release the SurfaceTexture itself, so
			// releasing it is left to the surfaceDestroyed handler.
			return false;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
				int width, int height) {
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {

		}
	}

	private class ButtonHandler implements OnClickListener {

		@Override
		public void onClick(View v) {
			// The cases match the ids of the children found in initiate(): the container, play
			// button, close button, provider icon, provider text and expand button.
			switch (v.getId()) {
			case VIDEO_VIEW_ID:
				updateUserInteractionTime();
				// Tapping the container toggles the sliding controls and records the tap time,
				// which restarts the idle countdown in onProgressChanged.
				if (controllersHidden) {
					animateShowControlls();
				} else {
					animateHideControlls();
				}
				break;
			case 2344651:
				updateUserInteractionTime();
				if (controllersHidden) {
					animateShowControlls();
				} else if (playerState != PlayerState.PLAYING) {
					animateHideControlls();
				}

				// Playback is toggled from the last state passed to updatePlayerState(); any other
				// state, including null, sends neither callback.
				if (playerState == PlayerState.PLAYING) {
					videoViewCallbacks.pauseClicked();
				} else if (playerState == PlayerState.PAUSED
						|| playerState == PlayerState.STOPPED
						|| playerState == PlayerState.PREPARED
						|| playerState == PlayerState.FINISHED) {
					videoViewCallbacks.playClicked();
				}

				break;
			case 2344652:
				videoViewCallbacks.closeClicked();
				playButton.setImageBitmap(ImageUtils
						.getImageBitMapData("newplayicon"));
				// Resets the time label to " 0:00", because "%2d" pads the minutes to two
				// characters with a space.
				progressText.setText(String.format("%2d:%02d", 0, 0));
				break;
			case 234465347:
				videoViewCallbacks.providerIconClicked();
				break;
			case 234465348:
				Log.e("TAG", "Provider text clicked");
				videoViewCallbacks.providerIconClicked();
				break;
			case 2344655:
				videoViewCallbacks.expandButtonClicked();
				break;
			default:
				break;
			}
		}
	}

	/*
	 * Reports the touch position relative to the view size.
	 */
	private class VideoTouchListener implements OnTouchListener {

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			// Coordinates are divided by the view's size, so the listener gets fractions, e.g. a
			// touch at (300, 100) on a 600x400 view reports (0.5, 0.25).
			videoViewCallbacks.videoTouched(x / v.getWidth(), y / v.getHeight());
			// Not consuming the event lets the touch still reach the container, so its click
			// handling can toggle the controls.
			return false;
		}
	}

	public WsVideoView(Context context, int webviewHeight, int webviewWidth) {
		super(context);
		this.context = context;
		webViewheight = webviewHeight;
		webViewWidth = webviewWidth;
		touchListener = new VideoTouchListener();
	}

	/**
	 * The three canShow checks all require the panel's controls container flag; the spinner and
	 * the play button exclude each other through isBuffering.
	 */
	private boolean canShowBufferIndicator() {
		return videoControlPanel.showBufferingIndicator
				&& videoControlPanel.showControlsContainer && isBuffering;
	}

	private boolean canShowPlayPauseButton() {
		return videoControlPanel.showPlayPauseButton
				&& videoControlPanel.showControlsContainer && !isBuffering;
	}

	private boolean canShowProgressBar() {
		return videoControlPanel.showProgressBar
				&& videoControlPanel.showControlsContainer;
	}

	public void animateHideControlls() {
		
		// Skips if already hidden, if the controls are suppressed, if an animation is running, or
		// while buffering, so a hide never overlaps a show.
		if(controllersHidden || !controlsVisible || animatingControls || isBuffering){
			return;
		}
		animatingControls = true;
		controllersHidden = true;
		shouldAnimateAfterPlay = false;
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("fromYDelta", String.valueOf(0));
		// Slides the bar down by its own height, from 0 to getHeight(), so it moves fully out of
		// the view.
		parameters.put("toYDelta", String.valueOf(bottomBar.getHeight()));
		Animation hideControllsAnimation = adAnimationController.getAnimation(
				"verticalSlide", parameters);

		Animation fadeAnimation = adAnimationController.getAnimation("fadeOut",
				null);

		bottomBarMaster.startAnimation(hideControllsAnimation);
		if(canShowPlayPauseButton()){
			playButton.startAnimation(fadeAnimation);
		}
		
		Handler handler = new Handler();

		// After 300 ms, when the fade should have run, removes the play button so it no longer
		// takes clicks, unless a show has reset the hidden flag since.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (controllersHidden) {
					playButton.setVisibility(View.GONE);
				}
			}
		}, 300);
		
		// animatingControls is cleared only once the slide's duration has passed, which blocks any
		// show or hide until then.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				animatingControls = false;
				if (controllersHidden) {
					playButton.setVisibility(View.GONE);
				}
			}
		}, hideControllsAnimation.getDuration());
	}

	public void animateShowControlls() {
		
		// Unlike hiding, showing is not blocked by buffering; the play button only fades in when
		// canShowPlayPauseButton() allows it.
		if(!controllersHidden || !controlsVisible || animatingControls  ){
			return;
		}
		
		controllersHidden = false;
		animatingControls = true;
		
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("fromYDelta", String.valueOf(bottomBar.getHeight()));
		parameters.put("toYDelta", String.valueOf(0));
		Animation showControllsAnimation = adAnimationController.getAnimation(
				"verticalSlide", parameters);

		Animation fadeAnimation = adAnimationController.getAnimation("fadeIn",
				null);

		bottomBarMaster.startAnimation(showControllsAnimation);
		if(canShowPlayPauseButton()){
			playButton.startAnimation(fadeAnimation);
			playButton.setVisibility(View.VISIBLE);
		}
		
		Handler handler = new Handler();

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				animatingControls = false;
			}
		}, showControllsAnimation.getDuration());

	}

	public void initiate() {
		// Clearing the children first lets initiate() run again without stacking duplicate layers.
		removeAllViews();
		setBackgroundColor(Color.BLACK);
		setFocusable(true);
		setClickable(true);
		setId(VIDEO_VIEW_ID);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		adAnimationController = new AdAnimationController();

		if (textureView != null) {
			textureView.destroyDrawingCache();
		}

		textureView = new TextureView(context);
		textureView.setLayoutParams(lp);
		textureView.setSurfaceTextureListener(new TextureListener());
		textureView.setOnTouchListener(touchListener);

		addView(textureView);

		VideoLayoutCreator videoLayoutCreator = new VideoLayoutCreator();
		RelativeLayout headerLayout = videoLayoutCreator
				.createHeaderLayout(context);
		addView(headerLayout);

		RelativeLayout footerLayout = videoLayoutCreator
				.createFooterLayout(context);
		addView(footerLayout);

		RelativeLayout playButtonLayout = videoLayoutCreator
				.createPlayButton(context);
		addView(playButtonLayout);

		RelativeLayout bufferLayout = videoLayoutCreator
				.createBufferLoading(context);
		addView(bufferLayout);

		// These lookups only find views because the header, footer, play and buffer layouts were
		// added above; moving them earlier would yield nulls.
		progressText = (TextView) findViewById(2344653);
		playButton = (ImageView) findViewById(2344651);
		playButton.setVisibility(View.GONE);
		
		ButtonHandler handler = new ButtonHandler();

		setOnClickListener(handler);
		playButton.setOnClickListener(handler);
	
		customProgressBar = (CustomProgressBar) findViewById(2344657);
		bottomBar = (RelativeLayout) findViewById(2344656);

		closableTextView = (TextView) findViewById(24344652);
		bottomBarMaster = (LinearLayout) findViewById(2344659);

		providerIcon = (ImageView) findViewById(234465347);
		providerIcon.setOnClickListener(handler);
		providerText = (TextView) findViewById(234465348);
		providerText.setOnClickListener(handler);
		providerText.setText(providerTextString);

		spinner = (ProgressBar) findViewById(234465349);

		if (providerTextString != null) {
			providerText.setText(providerTextString);
		}

		progressText.setOnClickListener(handler);
		closeButton = (ImageView) findViewById(2344652);
		closeButton.setOnClickListener(handler);
		expandButton = (ImageView) findViewById(2344655);
		expandButton.setOnClickListener(handler);

		bringToFront();

		if (providerIconString != null && !providerIconString.equalsIgnoreCase("")) {
			ProviderImageGetter.fetchAndSetImage(providerIcon,
					providerIconString);

		}

		topControlBar = (RelativeLayout) findViewById(2344658);
		
		// Reads videoControlPanel, so setVideoControlPanel() must have been called before
		// initiate(), or this throws.
		respectAllControlsVisibility();
	}

	public void manageBufferingIndicatorVisibility() {
		if (canShowBufferIndicator()) {
			spinner.setVisibility(View.VISIBLE);
		} else {
			spinner.setVisibility(View.GONE);
		}
	}

	public void manageCloseButtonVisibiliy() {
		if (videoControlPanel.showCloseButton) {
			closeButton.setVisibility(View.VISIBLE);
		} else {
			closeButton.setVisibility(View.GONE);
		}

	}

	public void manageControlsContainerVisibility() {
		if (videoControlPanel.showControlsContainer) {
			topControlBar.setVisibility(VISIBLE);
			bottomBarMaster.setVisibility(VISIBLE);
			bottomBar.setVisibility(VISIBLE);
			// When the container is shown, each control is re-checked so its own flag still
			// applies; when hidden, all controls are forced off regardless of their flags.
			managePlayPauseButtonVisibility();
			manageBufferingIndicatorVisibility();
			manageProgressBarVisibility();
		} else {
			topControlBar.setVisibility(GONE);
			bottomBarMaster.setVisibility(GONE);
			bottomBar.setVisibility(GONE);
			playButton.setVisibility(GONE);
			spinner.setVisibility(GONE);
			customProgressBar.setVisibility(GONE);
		}
	}

	public void manageFullscreenButtonVisibility() {
		if (videoControlPanel.showFullscreenButton) {
			expandButton.setVisibility(VISIBLE);
		} else {
			expandButton.setVisibility(GONE);
		}
	}

	public void managePlayPauseButtonVisibility() {
		if (canShowPlayPauseButton()) {
			playButton.setVisibility(View.VISIBLE);
		} else {
			playButton.setVisibility(View.GONE);
		}
	}

	public void manageProgressBarVisibility() {
		if (canShowProgressBar()) {
			customProgressBar.setVisibility(View.VISIBLE);
		} else {
			customProgressBar.setVisibility(View.GONE);
		}
	}

	public void manageVideoTimeLabelVisibility() {
		if (videoControlPanel.showVideoTimeLabel) {
			progressText.setVisibility(View.VISIBLE);
		} else {
			progressText.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

	}

	public void onProgressChanged(double msec) {

		// Before the delay has elapsed, shows a countdown instead of the close button, e.g. delay
		// 5 and progress 2.3 give "Closable in: 2", since (int) truncates 2.7.
		if ((closeDelay - msec) > 0) {

			if (closableTextView.getVisibility() != View.VISIBLE) {
				closableTextView.setVisibility(View.VISIBLE);
			}

			if (closeButton.getVisibility() == View.VISIBLE) {
				closeButton.setVisibility(View.GONE);
			}

			closableTextView.setText("Closable in: "
					+ (int) (closeDelay - msec));

		} else {
			if (closableTextView.getVisibility() == View.VISIBLE) {
				closableTextView.setVisibility(View.GONE);
			}

			// The close button only comes back if toggleControlsVisiblity() has not suppressed the
			// controls.
			if (closeButton.getVisibility() != View.VISIBLE && controlsVisible) {
				closeButton.setVisibility(View.VISIBLE);
				
			}
		}

		// Progress is multiplied by 1000 to compare with the millisecond interaction time, e.g.
		// last tap at 4000 ms hides the controls once progress reaches 7.
		if ((msec * 1000) >= userLastInteractionTime + HIDE_CONTROLLERS_MILLISEC) {
			animateHideControlls();
		}

		customProgressBar.setprogress(msec);
		// The cast applies to msec before the modulo, so 125.7 gives 125, which is 2 minutes and 5
		// seconds, shown as " 2:05".
		int min = (int) msec % 3600 / 60;
		int sec = (int) msec % 60;
		progressText.setText(String.format("%2d:%02d", min, sec));
	}

	public void onServiceInitiated(MediaPlayer mp) {
	}

	public void onServicePrepared(MediaPlayer mp) {
		// Fits the video into the current view size now that the player knows the video's
		// dimensions.
		updateVideoSize(getWidth(), getHeight());
		customProgressBar.setDuration(mp.getDuration());

		if (playerState == PlayerState.PLAYING) {
			playButton.setImageBitmap(ImageUtils
					.getImageBitMapData("newpauseicon"));
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public void pause() {
		playButton.setImageBitmap(ImageUtils.getImageBitMapData("newplayicon"));
	}

	public void play() {
		final Handler handler = new Handler();
		playButton
				.setImageBitmap(ImageUtils.getImageBitMapData("newpauseicon"));
		// Queues an auto-hide after 3 s, which animateHideControlls() itself still blocks while
		// buffering or while another animation is running.
		shouldAnimateAfterPlay = true;

		// checking if controllers should be hidden
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (shouldAnimateAfterPlay) {
					animateHideControlls();
				}
			}
		}, HIDE_CONTROLLERS_MILLISEC);

	}

	@Override
	public void requestLayout() {
		super.requestLayout();
	}

	public void setBuffering(boolean isBuffering) {
		this.isBuffering = isBuffering;

		// While buffering the play button is removed; afterwards it comes back only if the
		// controls are neither suppressed nor slid away.
		if (isBuffering) {
			manageBufferingIndicatorVisibility();
			playButton.setVisibility(View.GONE);
		} else {
			spinner.setVisibility(View.GONE);
			if (controlsVisible && !controllersHidden) {
				managePlayPauseButtonVisibility();
			}
		}
	}

	public void setClosableDelay(int delay) {
		closeDelay = delay;
	}

	/*
	 * Full screen - Section
	 */
	public void setContainerFullscreen() {

		// Saves size, params and translation so setContainerStandardSize() can restore them; that
		// method must not run before this one has stored storedLayoutParams.
		storedLayoutParams = getLayoutParams();
		storedHeight = getHeight();
		storedWidth = getWidth();
		storedTranslationX = getTranslationX();
		storedTranslationY = getTranslationY();

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
				setLayoutParams(lp);

		// Resetting translation
		setTranslationX(0);
		setTranslationY(0);
	}

	public void setContainerStandardSize() {

		ViewGroup.LayoutParams lp = getLayoutParams();

		// Copies only width and height back into the current params object, leaving its other
		// fields as they are.
		lp.height = storedLayoutParams.height;
		lp.width = storedLayoutParams.width;

		setLayoutParams(lp);
		setTranslationY(storedTranslationY);
		setTranslationX(storedTranslationX);

		// Fits the video into the restored size, since the texture view kept its fullscreen
		// dimensions.
		updateVideoSize(storedWidth, storedHeight);
	}

	public void setDialogCloseListener(CloseDialogListener listener) {
		dialogCloseListener = listener;
	}

	public void setFullscreenStatus(boolean isFullscreen) {
		if (isFullscreen) {
			expandButton.setImageBitmap(ImageUtils
					.getImageBitMapData("newminimizeicon"));
		} else {
			expandButton.setImageBitmap(ImageUtils
					.getImageBitMapData("newexpandicon"));
		}
	}

	public void setListener(VideoViewCallbacks video) {
		videoViewCallbacks = video;
	}

	public void setMediaPlayer(AvMediaPlayer videoWrapper) {
		media = videoWrapper;
	}

	public void setProvicerIcon(String imageUrl) {
		providerIconString = imageUrl;

		// An empty URL skips the fetch; before initiate() the URL is only stored and fetched
		// there.
		if (providerIcon != null && !providerIconString.equalsIgnoreCase("")) {
			ProviderImageGetter.fetchAndSetImage(providerIcon,
					providerIconString);

		}
	}

	public void setTitle(String text) {
		providerTextString = text;
		if (providerText != null) {
			providerText.setText(providerTextString);
		}
	}

	public void setVideoControlPanel(VideoControlPanel videoControlPanel) {
		this.videoControlPanel = videoControlPanel;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}
	
	public void setVideoHeightMatchParent(boolean isFullscreen){
		if ((storedWidth == 0 && storedHeight == 0) || isFullscreen) {

			// findViewById also checks the view itself, so with its own id this returns this
			// container.
			FrameLayout paretnFrameLayout = (FrameLayout) findViewById(VIDEO_VIEW_ID);
			android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);

			// A video height of 0 means none was set, and the view then matches its parent's
			// height.
			if(videoHeight != 0){
				lp.height = (int) videoHeight;
			}
			
			paretnFrameLayout.setLayoutParams(lp);

		} else {
			setContainerStandardSize();
		}
	}

	public void showProviderIcon(boolean show) {
		if (show) {
			providerIcon.setVisibility(View.VISIBLE);
		} else {
			providerIcon.setVisibility(View.GONE);
		}
	}

	public void showProviderText(boolean show) {
		if (show) {
			providerText.setVisibility(View.VISIBLE);
		} else {
			providerText.setVisibility(View.GONE);
		}
	}

	public void stop() {
		animateShowControlls();
		playButton
				.setImageBitmap(ImageUtils.getImageBitMapData("newplayicon"));
		invalidate();
	}

	public void toggleControlsVisiblity(boolean visible) {
		controlsVisible = visible;

		if (controlsVisible) {
			bottomBarMaster.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.VISIBLE);
			closableTextView.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.VISIBLE);
			// Re-applying the current buffering state restores whichever of the spinner or play
			// button fits, since both were set visible above.
			setBuffering(isBuffering);// to manage buffering visibility
		} else {
			bottomBarMaster.setVisibility(View.GONE);
			closeButton.setVisibility(View.GONE);
			closableTextView.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
		}

	}

	public void updateFrameSize() {

		// Assumes the parent is a RelativeLayout; other params types fail this cast.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();

		// Fractions become pixels, e.g. width 0.5 of an 800-pixel web view gives 400, and x 0.1
		// gives a translation of 80.
		int viewHeight = (int) (resizedHeight * webViewheight);
		int viewWidth = (int) (resizedWidth * webViewWidth);

		lp.height = viewHeight;
		lp.width = viewWidth;

		setLayoutParams(lp);

		int videoYTranslation = (int) (videoY * webViewheight);
		int videoXTranslation = (int) (videoX * webViewWidth);
		setTranslationY(videoYTranslation);
		setTranslationX(videoXTranslation);
		updateVideoSize(viewWidth, viewHeight);
		
	}

	public void updateFrameSize(Map<String, Number> videoFrame,
			boolean delayInitiation) {

		// Each of the keys width, height, x and y must be present, or the lookup returns null and
		// doubleValue() throws.
		resizedWidth = videoFrame.get("width").doubleValue();
		resizedHeight = videoFrame.get("height").doubleValue();
		videoX = videoFrame.get("x").doubleValue();
		videoY = videoFrame.get("y").doubleValue();

		// With delayInitiation the values are only stored, for a later updateFrameSize() call.
		if (!delayInitiation) {
			updateFrameSize();
		}
	}

	public void updatePlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	/*
	 * Fits the video into the given size, keeping its aspect ratio.
	 */
	public void updateVideoSize(int width, int height) {
		// Does nothing while the wrapper has no MediaPlayer; media itself must already be set.
		MediaPlayer mediaPlayer = media.getMediaPlayer();

		if (mediaPlayer != null) {
			float videoWidth = mediaPlayer.getVideoWidth();
			float videoHeight = mediaPlayer.getVideoHeight();

			ViewGroup.LayoutParams lp = textureView.getLayoutParams();

			int newWidth;
			int newHeight;
			float videoProportion = videoWidth / videoHeight;
			float screenProportion = (float) width / height;

			// Wider video fills the width, e.g. 1920x1080 in 1000x1000 scales by 0.52 to 1000x562;
			// otherwise the height fills, e.g. 640x480 in 1600x900 scales by 1.875 to 1200x900.
			if (videoProportion > screenProportion) {
				float scale = width / videoWidth;
				newWidth = (int) (videoWidth * scale);
				newHeight = (int) (videoHeight * scale);
			} else {
				float scale = height / videoHeight;
				newWidth = (int) (videoWidth * scale);
				newHeight = (int) (videoHeight * scale);
			}

			lp.height = newHeight;
			lp.width = newWidth;

			textureView.setLayoutParams(lp);
		}
	}

	public void updateVideoViewOnMediaCompleted() {
		playButton.setImageBitmap(ImageUtils.getImageBitMapData("newplayicon"));
	}

	public void userInitiatedPlay() {
		playButton
				.setImageBitmap(ImageUtils.getImageBitMapData("newpauseicon"));
	}

	private void updateUserInteractionTime() {
		// Keeps the previous time when there is no player yet, so the idle check keeps using it.
		if (media != null && media.getMediaPlayer() != null) {
			userLastInteractionTime = media.getMediaPlayer()
					.getCurrentPosition();
		}
	}

	private void respectAllControlsVisibility() {
		// Runs every manage method, so each control ends up matching its flag in the current
		// panel.
		manageBufferingIndicatorVisibility();
		manageCloseButtonVisibiliy();
		manageControlsContainerVisibility();
		manageFullscreenButtonVisibility();
		managePlayPauseButtonVisibility();
		manageProgressBarVisibility();
		manageVideoTimeLabelVisibility();
	}

}
