package com.bellemex.internal.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bellemex.internal.animation.AdAnimationController;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.interfaces.AdMediaPlayerListener;
import com.bellemex.internal.interfaces.ScreenLockListener;
import com.bellemex.internal.managers.ModalWindowManager;
import com.bellemex.internal.managers.WSNotificationManager;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.ImageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Video view that is used for playing video ads
 */
public final class AdVideoView extends RelativeLayout
{
	// Default values
	private static final int DEFAUL_MARGIN_0 = 0;
	private static final int DEFAUL_MARGIN_20 = 20;
	private static final int DEFAULT_BUTTON_WIDTH = 60;
	private static final int DEFAULT_CONTROL_BAR_HEIGHT = 44;
	/**
	 * Initial height of this layout, set in initVideoView, so the player takes no vertical space
	 * until start gives it a real size through setViewSize.
	 */
	private static final int DEFAULT_VEDIO_HEIGHT = 0;
	private static final int DEFAULT_TEXT_SIZE = 16;
	private static final int DEFAULT_PROGRESS = 10;
	/**
	 * The three message codes below are the what values handled by the switch in initVideoHandler.
	 */
	private static final int SHOW_TIME_PROGRESS = 2;
	private static final int SHOW_CLOSE = 3;
	private static final int FADE_OUT = 1;
	private static final int SECOND_TO_MILISECOND_CONVERSION_UNIT = 1000;
	private static final int MESSAGE_DELAY_1000 = 1000;
	private static final int MESSAGE_DELAY_3000 = 3000;
	/**
	 * Used in updateRemainingTimeTask as the milliseconds of playback a closable ad must reach
	 * before its close button appears.
	 */
	private static final int MESSAGE_DELAY_4000 = 4000;
	/**
	 * Delay before the first fade after the video is prepared, longer than the 3000 ms used after
	 * a resume or a failed hide.
	 */
	private static final int MESSAGE_DELAY_7000 = 7000;

	// Variables
	private boolean isClosable = false;
	private boolean isMaximized = false;
	private int videoWidth;
	private int videoHeight;
	/**
	 * Playback position saved when pausing and passed to seekTo on resume; resetPlayButton sets it
	 * back to 0 after completion or error.
	 */
	private int currentPosition;
	/**
	 * Recorded by onMeasure only while maximized; hideControlBar compares it with the VideoView
	 * height.
	 */
	private int fullScreenHeight;
	/**
	 * Read once in initVideoView and not updated afterwards in this class.
	 */
	private int videoOrientation = Configuration.ORIENTATION_PORTRAIT;
	private boolean isBuffering = false;
	/**
	 * Captured in onPrepared and reported by the completion listener, so it stays 0 if playback
	 * ends without being prepared.
	 */
	private int videoDuration = 0;

	private Context videoContext;
	private ScreenLockListener screenLockObject = null;
	private DeviceInfo deviceInfo;

	private AdMediaPlayerListener adMediaHandler;
	private Handler uiHandler;
	private WSNotificationManager notificationManager;

	private VideoView videoView;

	private RelativeLayout rlVideoHeader;
	private RelativeLayout rlVideoFooter;

	private ProgressBar progressBar;
	private ImageButton playButton;
	private ImageButton maximizeButton;
	private ImageButton closeButton;
	private TextView txtRemainingTime;
	private ImageButton logoButton;

	/**
	 * Creating a VideoView in Ad
	 *
	 * @param mContext
	 * @param deviceInfo
	 */
	public AdVideoView(Context mContext, DeviceInfo deviceInfo)
	{
		super(mContext, null);
		videoContext = mContext;
		this.deviceInfo = deviceInfo;
		initVideoView();
	}

	/**
	 * Task to be performed each time videourl(to be played) is received.
	 *
	 * @param videoUrl
	 *            : url of video
	 * @param extraUrl
	 *            : not used
	 * @param isClosable
	 *            : if video can be closed or not
	 * @param isMaximized
	 *            : if video playing is maximized or minimized
	 *
	 * @param w
	 *            : initial Width of video player
	 *
	 * @param h
	 *            : initial Height of video player
	 */
	public void start(String videoUrl, String extraUrl, boolean isClosable,
			boolean isMaximized, int w, int h)
	{
		this.isClosable = isClosable;
		this.isMaximized = isMaximized;
		videoWidth = w;
		videoHeight = h;
		// Stays true until the video is prepared or buffering ends, playback completes or fails, or stop runs.
		isBuffering = true;

		txtRemainingTime.setText("");
		// Gives this layout the caller's width and height and makes the VideoView fill it; the
		// bars are then shown in case a previous fade left them hidden.
		setViewSize(videoWidth, videoHeight);
		showControlBar();

		// Everything below is skipped when the VideoView is null, so no listener call happens in
		// that case.
		VideoView vidControl = videoView;
		boolean isCachedVideo = false;
		if (vidControl != null)
		{
			try
			{
				txtRemainingTime.setVisibility(View.VISIBLE);
				closeButton.setVisibility(View.INVISIBLE);
				// A cached copy of the URL is preferred; the flag passed to onStart tells the
				// listener which source was used.
				File videoFile = IOUtils.getCachedFile(videoContext, videoUrl);
				if (videoFile != null && videoFile.exists()) {
					isCachedVideo = true;
					vidControl.setVideoPath(videoFile.getAbsolutePath());
				} else {
					vidControl.setVideoURI(Uri.parse(videoUrl));
				}
				vidControl.setVisibility(View.VISIBLE);
				vidControl.requestFocus();
				showProgressBar();
				// Called before the player is prepared; the prepared listener later switches the
				// button icon, hides the spinner and starts the timers.
				vidControl.start();
				// Starting maximized counts as presenting a modal; stop and publishVideoCompleted
				// send the matching dismissal.
				if (isMaximized) {
					ModalWindowManager.getInstance().onModalPresenting();
				}
				if (adMediaHandler != null) {
					adMediaHandler.onStart(isCachedVideo);
				}
			}
			catch (Exception e)
			{
				// Any failure while setting up playback goes through stop, which also resets the
				// maximized and buffering flags and calls onStop on the listener.
				stop();
				publishError();
			}
		}
	}

	/**
	 * Task to be performed if some error occurred in playing.
	 */
	private void publishError()
	{
	}

	/**
	 * The arguments go to WSNotificationManager unchanged; until this is called the notify methods
	 * below do nothing because of their null checks.
	 */
	public void initNotificationManager(String imp, String vs, String vp, String vst,String vc,
			boolean mute) {
		notificationManager = new WSNotificationManager(imp, vs, vp, vst,vc,
				mute);
	}

	private void notifyVideoStart() {
		if (notificationManager != null) {
			notificationManager.notifyVideoStarted();
		}
	}

	private void notifyVideoStoppedByUser(int position) {
		if (notificationManager != null) {
			notificationManager.notifyVideoStoped(position);
		}
	}
	private void notifyVideoCompletion(int duration) {
		if (notificationManager != null) {
			notificationManager.notifyVideoPlayedToEnd(duration);
		}
	}
	/**
	 * Task to be performed each time video is closed.
	 */
	public void stop()
	{
		// VideoView calls are made on the main thread; from any other thread the same work is
		// posted to uiHandler instead.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			videoView.stopPlayback();
			videoView.setVisibility(View.INVISIBLE);
			if (adMediaHandler != null)
			{
				adMediaHandler.onStop();
			}
		}
		else
		{
			uiHandler.post(new Runnable()
			{
				public void run()
				{
					videoView.stopPlayback();
					videoView.setVisibility(View.INVISIBLE);
					if (adMediaHandler != null)
					{
						adMediaHandler.onStop();
					}
				}
			});
		}

		// Unlike the block above, these flag resets run at once on the calling thread, even when
		// the playback stop itself was posted.
		if (isMaximized)
		{
			isMaximized = false;
			ModalWindowManager.getInstance().onModalDismissed();
		}
		isBuffering = false;
	}

	/**
	 * Register listener to listen to playing state changes.
	 *
	 * @param adMediaHandler
	 */
	public void setAdMediaHandler(AdMediaPlayerListener adMediaHandler)
	{
		this.adMediaHandler = adMediaHandler;
	}

	/**
	 * Check if ad is currently in buffering state
	 *
	 * @return {@code true} if ad is in buffering state
	 */
	public boolean isBuffering()
	{
		return isBuffering;
	}

	/**
	 * @return {@code true} if video view is playing a video.
	 */
	public boolean isPlaying()
	{
		return videoView.isPlaying();
	}

	public void pause()
	{
		// pause and resume each toggle only when the state differs, so repeated calls are no-ops.
		if (isPlaying())
		{
			doPauseResume();
		}
	}

	public void resume()
	{
		if (isPlaying() == false)
		{
			doPauseResume();
		}
	}

	/**
	 * Set the object to listen the lock event of the of device while playing ad
	 * video.
	 *
	 * @param screenObj
	 *            : object to listen about screen lock/unlock event
	 */
	public void setScreenLockObject(ScreenLockListener screenObj)
	{
		this.screenLockObject = screenObj;
	}

	public void cleanUp() {
		// Listeners are detached before videoView and uiHandler are nulled so that a late player
		// callback cannot reach them; pending messages and runnables are dropped for the same
		// reason.
		videoView.setOnCompletionListener(null);
		videoView.setOnErrorListener(null);
		videoView.setOnPreparedListener(null);
		videoView.getHolder().getSurface().release();
		removeAllViews();
		videoView = null;
		uiHandler.removeCallbacksAndMessages(null);
		uiHandler = null;
		videoContext = null;
		playButton.setBackgroundDrawable(null);
		maximizeButton.setBackgroundDrawable(null);
		logoButton.setBackgroundDrawable(null);
		closeButton.setBackgroundDrawable(null);
		rlVideoFooter.setBackgroundDrawable(null);
		rlVideoHeader.setBackgroundDrawable(null);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		super.onWindowFocusChanged(hasWindowFocus);
		// On each focus change the listener gets PowerManager.isScreenOn(), which is true while
		// the screen is on.
		@SuppressWarnings("static-access")
		PowerManager mPowerManager = (PowerManager) videoContext
				.getSystemService(videoContext.POWER_SERVICE);
		if (screenLockObject != null)
		{
			screenLockObject.onLocked(mPowerManager.isScreenOn());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (isMaximized)
		{
			// Only the maximized size matters to hideControlBar, so the measured height is kept
			// just in that mode.
			fullScreenHeight = MeasureSpec.getSize(heightMeasureSpec);
		}
	}

	/**
	 *
	 * @param isEnable
	 *            : if maximize button is to be disabled
	 */
	public void disableMaximizedButton(Boolean isEnable)
	{
		// The flag is inverted: true disables the button and false enables it.
		maximizeButton.setEnabled(!isEnable);
	}

	/**
	 * Animating handler change duration etc ...
	 */
	private void initVideoHandler()
	{
		uiHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case FADE_OUT:
					hideControlBar();
					break;
				case SHOW_TIME_PROGRESS:
					// The time update reschedules itself every 1000 ms only while playing, so
					// pausing ends the chain and doPauseResume or onPrepared restarts it.
					if(videoView.isPlaying()) {
						updateRemainingTime();
						Message showTimeProgress = obtainMessage(SHOW_TIME_PROGRESS);
						sendMessageDelayed(showTimeProgress, MESSAGE_DELAY_1000);
					}
					break;
				case SHOW_CLOSE:
					showCloseButton();
				default:
					break;
				}
			}
		};
	}

	/**
	 * Initialize the VideoView,its layout and layout parameters;
	 */
	private void initVideoView() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				DEFAULT_VEDIO_HEIGHT);
		params.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
		params.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
		setLayoutParams(params);
		setBackgroundColor(Color.BLACK);
		// The handler is created first, and registerEvents runs last because it needs every button
		// built by the create methods.
		initVideoHandler();
		createVideoView();
		createHeaderLayout();
		createFooterLayout();
		// Orientation is captured once here and used later to decide whether the bars may hide
		// while maximized.
		videoOrientation = videoContext.getResources().getConfiguration().orientation;
		registerEvents();
	}

	/**
	 * Creating a new VideoView to layoyt;
	 */
	private void createVideoView()
	{
		videoView = new VideoView(videoContext);
		RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		videoParams.addRule(CENTER_IN_PARENT);
		videoView.setLayoutParams(videoParams);
		videoView.setClickable(true);
		// These listeners connect the player lifecycle to the inner classes at the end of this
		// class.
		videoView.setOnPreparedListener(new AdVideoViewOnPreparedListener());
		videoView.setOnCompletionListener(new AdVideoViewOnCompletionListener());
		videoView.setOnErrorListener(new AdVideoViewOnErrorListener());
		videoView.setOnTouchListener(new AdVideoViewOnTouchListener());
		// The push-buffers surface type is set only on API levels below 10.
		if (Build.VERSION.SDK_INT < 10) {
			videoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// The video stays hidden until start makes it visible; stop and publishVideoCompleted hide
		// it again.
		videoView.setVisibility(View.INVISIBLE);
		addView(videoView);
	}

	/**
	 * Creating header layout;
	 */
	private void createHeaderLayout()
	{
		rlVideoHeader = new RelativeLayout(videoContext);
		RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, IOUtils.getDpToPix(
						videoContext, DEFAULT_CONTROL_BAR_HEIGHT)
				);
		headerParams.addRule(ALIGN_PARENT_TOP);
		rlVideoHeader.setLayoutParams(headerParams);

		// The bar background is looked up by name through ImageUtils, and the footer uses the same
		// lookup.
		Bitmap videoViewControlbarBackground = ImageUtils.getImageBitMapData("videoViewControlbarBackground");
		BitmapDrawable d = new BitmapDrawable(videoContext.getResources(),videoViewControlbarBackground);
		rlVideoHeader.setBackgroundDrawable(d);

		createCloseButton();
		createTxtRemainingTime();
		// The close button sits at the right and the time label at the left of the header.
		rlVideoHeader.addView(closeButton);
		rlVideoHeader.addView(txtRemainingTime);
		// The spinner holder is added to this layout rather than the header, after the VideoView
		// and before the header itself.
		creatProgressBarHolder();
		addView(rlVideoHeader);
	}

	/**
	 * Creating the holder view of progress bar;
	 */
	private void creatProgressBarHolder()
	{
		RelativeLayout progressBarHolder = new RelativeLayout(videoContext);
		RelativeLayout.LayoutParams progressBarHolderParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBarHolderParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBarHolder.setLayoutParams(progressBarHolderParams);
		progressBarHolder.setBackgroundColor(Color.TRANSPARENT);
		progressBarHolder.addView(createProgressBar());
		addView(progressBarHolder);
	}

	/**
	 * Creating Close button;
	 */
	private void createCloseButton()
	{
		closeButton = new ImageButton(videoContext);
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(videoContext, DEFAULT_BUTTON_WIDTH),
				IOUtils.getDpToPix(videoContext,
						DEFAULT_CONTROL_BAR_HEIGHT));
		closeButtonParams.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		closeButtonParams.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
		closeButton.setLayoutParams(closeButtonParams);
		closeButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext,
				"activeClose", "pressedClose", "inactiveClose"));
		closeButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Creating Time progress label;
	 */
	private void createTxtRemainingTime()
	{
		txtRemainingTime = new TextView(videoContext);
		RelativeLayout.LayoutParams txtRemainingTimeParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		txtRemainingTimeParams.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		txtRemainingTimeParams.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
		txtRemainingTimeParams.setMargins(DEFAUL_MARGIN_20, DEFAUL_MARGIN_0,
				DEFAUL_MARGIN_0, DEFAUL_MARGIN_0);
		txtRemainingTime.setLayoutParams(txtRemainingTimeParams);
		txtRemainingTime.setTextSize(DEFAULT_TEXT_SIZE);
		txtRemainingTime.setTextColor(Color.WHITE);
		txtRemainingTime.setTypeface(null, Typeface.BOLD);
		txtRemainingTime.setText("");
		// Relies on createCloseButton having run first, which createHeaderLayout guarantees.
		closeButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Creating Progress bar;
	 */
	private ProgressBar createProgressBar()
	{
		progressBar = new ProgressBar(videoContext, null,
				android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressBarParams);
		progressBar.setVisibility(View.INVISIBLE);
		return progressBar;

	}

	/**
	 * Creating foot layout;
	 */
	private void createFooterLayout()
	{
		rlVideoFooter = new RelativeLayout(videoContext);
		RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				IOUtils.getDpToPix(videoContext,DEFAULT_CONTROL_BAR_HEIGHT));
		footerParams.addRule(ALIGN_PARENT_BOTTOM);
		rlVideoFooter.setLayoutParams(footerParams);
		Bitmap videoViewControlbarBackground = ImageUtils.getImageBitMapData("videoViewControlbarBackground");
		BitmapDrawable d = new BitmapDrawable(videoContext.getResources(),videoViewControlbarBackground);
		rlVideoFooter.setBackgroundDrawable(d);
		createLogoButton();
		createPlayButton();
		createMaximizeButton();
		// In the footer, play is centred, the logo is at the left and maximize is at the right.
		rlVideoFooter.addView(playButton);
		rlVideoFooter.addView(logoButton);
		rlVideoFooter.addView(maximizeButton);
		addView(rlVideoFooter);
	}

	/**
	 * Creating logo button;
	 */
	private void createLogoButton()
	{
		logoButton = new ImageButton(videoContext);
		RelativeLayout.LayoutParams logoButtonParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(videoContext, DEFAULT_BUTTON_WIDTH),
				IOUtils.getDpToPix(videoContext,
						DEFAULT_CONTROL_BAR_HEIGHT));
		logoButtonParams.setMargins(DEFAUL_MARGIN_0, DEFAUL_MARGIN_0, DEFAUL_MARGIN_20, DEFAUL_MARGIN_0);
		logoButtonParams.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		logoButtonParams.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
		logoButton.setLayoutParams(logoButtonParams);
		logoButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext,
				"activeWidespacelogo", "pressedWidespacelogo",
				"inactiveWidespacelogo"));
	}

	/**
	 * Creating play button;
	 */
	private void createPlayButton()
	{
		playButton = new ImageButton(videoContext);
		RelativeLayout.LayoutParams playButtonParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(videoContext, DEFAULT_BUTTON_WIDTH),
				IOUtils.getDpToPix(videoContext,
						DEFAULT_CONTROL_BAR_HEIGHT));
		playButtonParams.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
		playButton.setLayoutParams(playButtonParams);
		playButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext,
				"activePlay", "pressedPlay", "inactivePlay"));
	}

	/**
	 * Creating maximize button;
	 */
	private void createMaximizeButton()
	{
		maximizeButton = new ImageButton(videoContext);
		RelativeLayout.LayoutParams maximizeButtonParams = new RelativeLayout.LayoutParams(
				IOUtils.getDpToPix(videoContext, DEFAULT_BUTTON_WIDTH),
				IOUtils.getDpToPix(videoContext,
						DEFAULT_CONTROL_BAR_HEIGHT));
		maximizeButtonParams.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		maximizeButtonParams.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);
		maximizeButton.setLayoutParams(maximizeButtonParams);
		maximizeButton.setBackgroundDrawable(ImageUtils.getSelector(
				videoContext, "activeMaximize", "pressedMaximize",
				"inactiveMaximize"));
	}

	/**
	 * Show the pause state on the play button once playback starts by itself.
	 */
	private void initializeAutoPlayMode()
	{
		// Runs from onPrepared, so the button shows the pause icon as soon as playback begins by
		// itself.
		playButton.setBackgroundDrawable(ImageUtils.getSelector(videoContext,
				"activePause", "pressedPause", "inactivePause"));
	}

	/**
	 * Register on click listeners for all the buttons;
	 */
	private void registerEvents()
	{
		// Each click handler posts its task to uiHandler, so the work runs after the current click
		// dispatch ends.
		playButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				playVideoTask();
			}
		});
		closeButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				closeVideoTask();
			}
		});
		maximizeButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				maximizeVideoTask();
			}
		});
		logoButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				redirectToBelleMex();
			}
		});

	}

	/**
	 * Touching the video toggles between pause and resume.
	 */
	class AdVideoViewOnTouchListener implements View.OnTouchListener
	{
		public boolean onTouch(View view, MotionEvent motionEvent)
		{
			// Only the finger lift toggles playback, and returning false lets the VideoView still
			// handle the touch itself.
			if (motionEvent.getAction() == MotionEvent.ACTION_UP)
			{
				doPauseResume();
			}
			return false;
		}
	}

	/**
	 * Task to be performed each time playbutton is clicked.
	 */
	private void playVideoTask()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{

				doPauseResume();
			}
		});
	}

	/**
	 * Pause -> resume and vice versa.
	 */
	private void doPauseResume()
	{
		// Pausing cancels the timer and fade, saves the position, shows the bars, reports the
		// position to the notification manager and hides the spinner; resuming seeks back,
		// restarts the timer and schedules a fade in 3000 ms. Example: paused at 12345 ms, the
		// next resume calls seekTo(12345).
		if (videoView.isPlaying()) {
			uiHandler.removeMessages(SHOW_TIME_PROGRESS);
			uiHandler.removeMessages(FADE_OUT);
			currentPosition = videoView.getCurrentPosition();
			showControlBar();
			videoView.pause();
			notifyVideoStoppedByUser(currentPosition);
			hideProgressBar();
		} else {
			videoView.seekTo(currentPosition);
			videoView.start();
			uiHandler.removeMessages(FADE_OUT);
			uiHandler.sendEmptyMessageDelayed(FADE_OUT, MESSAGE_DELAY_3000);
			uiHandler.sendEmptyMessage(SHOW_TIME_PROGRESS);
		}
		// Reads isPlaying after the toggle, so the icon matches the new state.
		updatePlayPauseButtonState();
	}

	/**
	 * Task to be performed each time close button is clicked.
	 */
	private void closeVideoTask()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				stop();
			}
		});
	}

	/**
	 * Task to be performed each time maximize button is clicked.
	 */
	private void maximizeVideoTask()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				doMaximizeMinimize();
			}
		});
	}

	/**
	 * Reset state of play button;
	 * reset the playback position to 0;
	 */
	private void resetPlayButton()
	{
		// Clearing the position makes the next play start from the beginning instead of the
		// completed end.
		currentPosition = 0;
		updatePlayPauseButtonState();
	}

	/**
	 * Check if resize of ad view is required.
	 */
	private void doMaximizeMinimize()
	{
		if (!isMaximized)
		{
			// Maximized size is the device's content display area; minimizing restores the width
			// and height given to start.
			isMaximized = true;
			setLayoutParams(new LayoutParams(deviceInfo.getContentDisplayWidth(),
					deviceInfo.getContentDisplayHeight()));
			requestLayout();
			ModalWindowManager.getInstance().onModalPresenting();
		}
		else
		{
			isMaximized = false;
			LayoutParams videoViewParams = new RelativeLayout.LayoutParams(
					videoWidth, videoHeight
					);
			videoViewParams.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
			videoViewParams.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
			setLayoutParams(videoViewParams);
			requestLayout();
			ModalWindowManager.getInstance().onModalDismissed();
		}
		// Switches the icon between minimize and maximize to match the new isMaximized value.
		updateMaximizeMinimizeButtonState();
	}

	/**
	 * Give a slide effect to the bar's as they appear and disappear.
	 *
	 * @param bar
	 *            : whether header or footer
	 * @param state
	 *            : if to be made visible or invisible
	 * @param from
	 *            : fromYDelta of animation at start
	 * @param to
	 *            : toYDelta of animation at end
	 */
	private void slideBar(View bar, int state, int from, int to)
	{
		// The slide offsets are handed to AdAnimationController as strings under the fromYDelta
		// and toYDelta keys; visibility is set right after the animation starts, so the animation
		// plays even when the bar is hidden.
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("fromYDelta", String.valueOf(from));
		data.put("toYDelta", String.valueOf(to));
		Animation animation = new AdAnimationController().getAnimation(
				"verticalSlide", data);
		bar.startAnimation(animation);
		bar.setVisibility(state);
	}



	/**
	 * Hide control bar.
	 */
	private void hideControlBar()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				// Bars hide only while playing, and not when maximized in portrait with
				// full-screen height larger than the video height. Example: maximized portrait
				// with fullScreenHeight 1920 and a video 1080 high keeps the bars, so FADE_OUT is
				// re-armed every 3000 ms instead.
				if (rlVideoFooter != null && isPlaying()
						&& !(isMaximized
								&& videoOrientation == android.content.res.Configuration.ORIENTATION_PORTRAIT && fullScreenHeight > videoView.getHeight()))
				{
					setButtonState(false);
					// Both bars are built with the same dp height, so the footer height is used as
					// the slide distance for each: the footer moves down by it and the header
					// moves up by it.
					slideBar(rlVideoFooter, View.INVISIBLE, 0,
							rlVideoFooter.getHeight());
					slideBar(rlVideoHeader, View.INVISIBLE, 0,
							-rlVideoFooter.getHeight());
				}
				else
				{

					uiHandler.removeMessages(FADE_OUT);
					uiHandler.sendEmptyMessageDelayed(FADE_OUT,
							MESSAGE_DELAY_3000);
				}
			}
		});
	}

	/**
	 * Show control bar.
	 */
	private void showControlBar()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				// The check on INVISIBLE keeps repeated calls from replaying the slide-in while
				// the bars are already shown.
				if ((rlVideoFooter!= null) && rlVideoFooter.getVisibility() == View.INVISIBLE)
				{
					setButtonState(true);
					slideBar(rlVideoFooter, View.VISIBLE,
							rlVideoFooter.getHeight(), 0);
					slideBar(rlVideoHeader, View.VISIBLE,
							-rlVideoHeader.getHeight(), 0);
				}
			}
		});
	}

	/**
	 * Show close button;
	 */
	private void showCloseButton()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				// Setting visibility again is harmless, which matters because SHOW_CLOSE is sent
				// on every tick once the close delay has passed.
				closeButton.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Update play button state.
	 */
	private void updatePlayPauseButtonState()
	{
		// The icon follows the player state: pause while playing and play otherwise.
		if (videoView.isPlaying())
		{
			playButton.setBackgroundDrawable(ImageUtils.getSelector(
					videoContext, "activePause", "pressedPause",
					"inactivePause"));
		}
		else
		{
			playButton.setBackgroundDrawable(ImageUtils.getSelector(
					videoContext, "activePlay", "pressedPlay",
					"inactivePlay"));
		}
	}

	/**
	 * Update maximize/minimize button state.
	 */
	private void updateMaximizeMinimizeButtonState()
	{
		if (isMaximized)
		{
			maximizeButton.setBackgroundDrawable(ImageUtils.getSelector(
					videoContext, "activeMinimize", "pressedMinimize",
					"inactiveMinimize"));
		}
		else
		{
			maximizeButton.setBackgroundDrawable(ImageUtils.getSelector(
					videoContext, "activeMaximize", "pressedMaximize",
					"inactiveMaximize"));
		}
	}

	/**
	 * Set the button state of all the buttons.
	 * All the buttons will be either enabled or disabled.
	 * @param state
	 * 			: {@code true} if buttons should be enabled
	 * 
	 */
	private void setButtonState(boolean state)
	{
		// Bars are disabled while hidden so that taps on invisible buttons do nothing, and enabled
		// again when they slide back in.
		playButton.setEnabled(state);
		maximizeButton.setEnabled(state);
		closeButton.setEnabled(state);
		logoButton.setEnabled(state);
	}

	/**
	 * Set progress bar visible.
	 */
	private void showProgressBar()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				progressBar.setVisibility(View.VISIBLE);
				progressBar.bringToFront();
				// Runs posted, so the spinner can be shown from a player callback thread as well.
				progressBar.setProgress(DEFAULT_PROGRESS);
			}
		});
	}

	/**
	 * Set progress bar invisible.
	 */
	private void hideProgressBar()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				// The null check lets a queued hide run without failing.
				if (progressBar != null)
				{
					progressBar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Open the vendor website in a browser.
	 */
	private void redirectToBelleMex()
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				// Started from the context passed to the constructor, which cleanUp clears.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.ad-vendor.example"));
				videoContext.startActivity(i);
			}
		});
	}

	/**
	 * Post an update of the remaining time label.
	 */
	private void updateRemainingTime()
	{

		uiHandler.post(new Runnable()
		{
			public void run()
			{
				// Posting keeps the text update on the handler's thread even though it is already
				// called from handleMessage.
				updateRemainingTimeTask();
			}
		});
	}

	/**
	 * Update remaining time.
	 */
	private void updateRemainingTimeTask()
	{
		// The remaining time is a duration, so format it without a time zone offset
		SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss");
		// The remaining time is treated as milliseconds since the epoch, so formatting in UTC
		// yields plain minutes and seconds.
		durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (isClosable)
		{
			Date date = null;
			// Integer division gives whole seconds left. Example: position 1500 gives (4000 -
			// 1500) / 1000 = 2, so "Video can be closed in 2 sec"; position 3500 gives 500 / 1000
			// = 0, so the label switches to the remaining time and the close button is shown.
			int progress = MESSAGE_DELAY_4000
					- videoView.getCurrentPosition();
			progress = progress / SECOND_TO_MILISECOND_CONVERSION_UNIT;
			txtRemainingTime.setText("Video can be closed in " + progress
					+ " sec");
			if (progress < 1)
			{
				// Dividing and then multiplying by 1000 drops the partial second. Example:
				// duration 95700 and position 30200 give 65500, truncated to 65000, formatted as
				// 01:05.
				date = new Date((videoView.getDuration() - videoView.getCurrentPosition())
						/ SECOND_TO_MILISECOND_CONVERSION_UNIT
						* SECOND_TO_MILISECOND_CONVERSION_UNIT);
				txtRemainingTime.setText("" + durationFormat.format(date));
				uiHandler.sendEmptyMessage(SHOW_CLOSE);
			}
		}
		else
		{
			Date date = new Date(
					(videoView.getDuration() - videoView.getCurrentPosition())
					/ SECOND_TO_MILISECOND_CONVERSION_UNIT
					* SECOND_TO_MILISECOND_CONVERSION_UNIT);
			txtRemainingTime.setText("" + durationFormat.format(date));
		}
	}

	/**
	 * Track buffering state changes of the media player.
	 */
	class AdVideoViewOnInfoListener implements MediaPlayer.OnInfoListener 
	{

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {

			// Buffering start and end toggle the flag and the spinner; returning false leaves the
			// info event unhandled.
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				isBuffering =  true;
				showProgressBar();
			}else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				isBuffering = false;
				hideProgressBar();
			}
			return false;
		}
	}
	class AdVideoViewOnCompletionListener implements MediaPlayer.OnCompletionListener
	{
		public void onCompletion(MediaPlayer mediaplayer)
		{
			// Reports the duration captured in onPrepared, then runs the shared reset path.
			notifyVideoCompletion(videoDuration);
			publishVideoCompleted();
		}
	}

	/**
	 * Reset the player state once playback has completed or failed.
	 */
	private void publishVideoCompleted()
	{
		// Only the button reset is posted; the flag changes, hiding and listener call below run at
		// once on the callback's thread, with onComplete last.
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				resetPlayButton();
			}
		});
		if (isMaximized)
		{
			isMaximized = false;
			ModalWindowManager.getInstance().onModalDismissed();
		}
		videoView.setVisibility(View.INVISIBLE);
		isBuffering = false;
		if (adMediaHandler != null)
		{
			adMediaHandler.onComplete();
		}
	}

	class AdVideoViewOnErrorListener implements MediaPlayer.OnErrorListener
	{
		public boolean onError(MediaPlayer mediaplayer, int i, int i1)
		{
			// Errors share the completion reset, and returning true marks the error handled, so
			// VideoView shows no error dialog and the completion listener is not also called.
			publishVideoCompleted();
			return true;
		}
	}

	class AdVideoViewOnPreparedListener implements MediaPlayer.OnPreparedListener
	{
		public void onPrepared(MediaPlayer mediaplayer)
		{
			// The info listener can only be attached to the MediaPlayer, which is first available
			// here.
			mediaplayer.setOnInfoListener(new AdVideoViewOnInfoListener());
			notifyVideoStart();
			initializeAutoPlayMode();
			isBuffering = false;
			hideProgressBar();
			// Starts the one-second countdown and the first fade, which comes at 7000 ms instead
			// of the 3000 ms used after a resume.
			uiHandler.sendEmptyMessage(SHOW_TIME_PROGRESS);
			uiHandler.removeMessages(FADE_OUT);
			uiHandler.sendEmptyMessageDelayed(FADE_OUT, MESSAGE_DELAY_7000);
			videoDuration = mediaplayer.getDuration();
		}
	}

	private void setViewSize(int width, int height) {
		// This layout takes the given size, centred horizontally, and the VideoView is centred and
		// stretched to fill it.
		LayoutParams vidControlParams = new RelativeLayout.LayoutParams(
				width, height);
		vidControlParams.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
		vidControlParams.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
		setLayoutParams(vidControlParams);
		requestLayout();

		RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		videoViewParams.addRule(CENTER_IN_PARENT);
		videoView.setLayoutParams(videoViewParams);
		videoView.requestLayout();

	}
}
