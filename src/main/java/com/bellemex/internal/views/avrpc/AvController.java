/*
 * Connects a media player (AvMediaPlayer) to an optional video view (WsVideoView) shown inside an
 * ad-space RelativeLayout or moved into a full-screen dialog. Callers configure it through
 * setters. Values given before the player or view exists (volume, seek position, closable delay,
 * frame) are parked in fields and applied once the player or view is there. MediaPlayerCallbacks
 * turns player events into named InstanceEventCallback events and updates the state field.
 * VideoViewListener turns taps and surface lifecycle into player calls. initialize builds the
 * player and view, and the state reported by the player gates play, seek and fullscreen switches.
 */
package com.bellemex.internal.views.avrpc;

import android.app.Dialog;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bellemex.adspace.models.MediaType;
import com.bellemex.internal.managers.ModalWindowManager;

import java.util.EnumSet;
import java.util.HashMap;

public class AvController {

	// Objects
	private Context context;
	/**
	 * Kept so they can be pushed into a view created later by createVideoView, or handed to the
	 * player in initialize.
	 */
	private String source, title, providerIconSource;
	private WsVideoView videoView;
	private Surface surface;
	/**
	 * Created once in the constructor and passed to every new view, so visibility setters called
	 * before initialize still reach the view.
	 */
	VideoControlPanel videoControlPanel;
	private VideoViewListener videoViewListener;
	private AvMediaPlayer avMediaPlayer;
	private MediaPlayerCallbacks serviceCallback;
	private InstanceEventCallback eventCallback;
	private Dialog dialog;
	/**
	 * Only set from onPlayerStateChanged, so it is null until the player first reports a state.
	 */
	private PlayerState state;
	private AvPlayerStateHandler avPlayerStateHandler;

	// Flags
	private boolean showProviderTitle = true;
	private boolean showProviderIcon = true;
	/**
	 * Deferred request to enter fullscreen; consumed by onPrepared or play(), and re-set by
	 * showFullscreen while the state does not allow the switch.
	 */
	private boolean fullscreenWhenReady;
	private boolean inFullscreen;
	/**
	 * Records whether playback was running when the view was moved between layout and dialog,
	 * since the move pauses the player; onPrepared resumes and clears it.
	 */
	private boolean playAfterFullscreenSwitch;
	private boolean wasPlayingWhenGoingToBackground;
	/**
	 * Autoplay request consumed by onPrepared; surfaceCreated also uses it to decide whether to
	 * attach and show the view.
	 */
	private boolean playWhenPrepared;
	private boolean adspacePaused;
	private boolean showControls = true;
	/**
	 * Tells onDialogClose that the dialog closed because of close(), so the view is not put back
	 * into the ad-space layout.
	 */
	private boolean closeCalledInFullscreenMode;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onPause and adSpaceResumed only touch
	 * surface-dependent work while it holds.
	 */
	private boolean surfaceActive;

	/**
	 * Frame waiting for a view; applied and cleared in createVideoView.
	 */
	HashMap<String, Number> frameMap;
	private RelativeLayout adspaceLayout;

	// Values
	private int closableDelay = -1;
	private float volume = -1;
	private float shouldSeekTo = -1;
	private float currentTime;
	private int videoWidth;
	private int videoHeight;

	private static final String TAG = "AVPlayer";

	/**
	 * Receives events from AvMediaPlayer, keeps the cached state and time current, mirrors them to
	 * the view if one exists, and reports them to the event callback.
	 */
	private class MediaPlayerCallbacks implements AvMediaPlayer.WsVideoPlayerCallback {

		@Override
		public void onInitiated(MediaPlayer player) {
			if (videoView != null) {
				videoView.onServiceInitiated(player);
			}
		}

		@Override
		public void onBufferingStarted() {
			if (videoView != null) {
				videoView.setBuffering(true);
			}
		}

		@Override
		public void onBufferingEnded() {
			if (videoView != null) {
				videoView.setBuffering(false);
			}
		}

		@Override
		public void onProgressChanged(double time) {
			// Cached so getCurrentTime can answer without asking the player.
			currentTime = (float) time;
			eventCallback.onEvent("currentTime", (float) time);
			if (videoView != null) {
				videoView.onProgressChanged(time);
			}
		}

		@Override
		public void onPrepared(MediaPlayer player) {
			if (videoView != null) {
				videoView.onServicePrepared(player);
				videoView.setBuffering(false);
			}

			// Pending values are applied once and reset, so a later prepare does not reapply an
			// old volume or seek.
			if (volume != -1) {
				avMediaPlayer.setVolume(volume);
				volume = -1;
			}

			if (shouldSeekTo != -1) {
				avMediaPlayer.setCurrentTime((int) shouldSeekTo);
				shouldSeekTo = -1;
			}

			// The three resume reasons are merged so play() runs at most once, and each flag is
			// cleared whether or not others were set.
			boolean play = false;

			if (playAfterFullscreenSwitch) {
				play = true;
				playAfterFullscreenSwitch = false;
			}

			if (playWhenPrepared) {
				play = true;
				playWhenPrepared = false;
			}

			if (wasPlayingWhenGoingToBackground) {
				play = true;
				wasPlayingWhenGoingToBackground = false;
			}

			if (play) {
				play();
			}

			// If the state is not yet PLAYING, PAUSED or FINISHED, showFullscreen just sets this
			// flag again, so the switch is retried on the next play().
			if (fullscreenWhenReady) {
				fullscreenWhenReady = false;
				setFullscreen(true);
			}

			eventCallback.onEvent("duration", avMediaPlayer
					.getDuration());
		}

		@Override
		public void onMetaDataAvailable(HashMap<String, Object> metadata) {
			eventCallback.onEvent("metadata", metadata);
			serviceCallback.onReadyStateChanged(ReadyState.METADATA);

		}

		@Override
		public void onPlayerStateChanged(PlayerState playerState) {
			// PREPARED is not sent as a "state" event, but it is still stored and passed to the
			// view.
			if (playerState != PlayerState.PREPARED) {
				eventCallback.onEvent("state", playerState.toString());
			}
			state = playerState;
			if (videoView != null) {
				videoView.updatePlayerState(playerState);
			}
		}

		@Override
		public void onMediaError(int what, int extra) {
			// Leaves fullscreen first, then reports an error map with a fixed domain, the player's
			// what code as code and the extra code inside the message.
			setVideoModeDefault();
			HashMap<String, Object> error = new HashMap<String, Object>();
			error.put("domain", 20);
			error.put("code", what);
			error.put("name", "Media error");
			error.put("message", "Extra code: " + extra);
			eventCallback.onEvent("error", error);
		}

		@Override
		public void onReadyStateChanged(ReadyState readyState) {
			eventCallback.onEvent("readyState", readyState.toString());
		}
		
		@Override
		public void onMediaCompleted() {
			// The media type is VIDEO whenever a view exists, otherwise AUDIO.
			if (avPlayerStateHandler!=null) {
				avPlayerStateHandler.onMediaCompleted(getMediaType());
			}
			if (videoView != null) {
				videoView.updatePlayerState(PlayerState.FINISHED);
				videoView.updateVideoViewOnMediaCompleted();
			}
		}
		
		@Override
		public void onMediaStarting() {
			if (avPlayerStateHandler!=null) {
				avPlayerStateHandler.onMediaStarting(getMediaType());
			}
		}
		
		@Override
		public void onMediaStopped() {
			if (avPlayerStateHandler!=null) {
				avPlayerStateHandler.onMediaStopped(getMediaType());
			}
		}

	}

	// Listens for all user interactions and reacts to them
	private class VideoViewListener implements WsVideoView.VideoViewCallbacks {

		/**
		 * Starts the player directly rather than through play(), so none of play()'s state checks
		 * or deferrals apply to a user tap.
		 */
		@Override
		public void playClicked() {
			if (avMediaPlayer != null) {
				avMediaPlayer.start();
			}
			if (videoView != null) {
				videoView.userInitiatedPlay();
			}
		}

		@Override
		public void pauseClicked() {
			pause();
		}

		@Override
		public void closeClicked() {
			// The "state" event is sent here because close() itself only tells the player.
			close();
			eventCallback.onEvent("state", PlayerState.CLOSED);
		}

		@Override
		public void expandButtonClicked() {
			// UNDEFINDED toggles: enters fullscreen when allowed, otherwise leaves it.
			showFullscreen(FullscreenState.UNDEFINDED);
		}

		@Override
		public void videoTouched(float x, float y) {

			HashMap<String, Object> touch = new HashMap<String, Object>();

			touch.put("x", x);
			touch.put("y", y);

			eventCallback.onEvent("videoTap", touch);
		}

		@Override
		public void providerIconClicked() {
			eventCallback.onEvent("iconTap", null);
		}

		@Override
		public void surfaceCreated(Surface surface) {
			// The flag is set even while paused, but the surface is not stored or handed to the
			// player until the ad space is resumed.
			surfaceActive = true;
			if(!adspacePaused){
				// Passing false to toggleVideoViewVisibility does nothing, so the view is only
				// attached and shown when autoplay is pending.
				if (!playWhenPrepared) {
					toggleVideoViewVisibility(false);
				}else{
					toggleVideoViewVisibility(true);
				}
				AvController.this.surface = surface;
				// When a surface is recreated while the player is already playing, the view is
				// refreshed to the playing look and its controls hidden.
				if (state == PlayerState.PLAYING && videoView != null) {
					videoView.updatePlayerState(state);
					videoView.play();
					videoView.animateHideControlls();
				}
				if (avMediaPlayer != null && !adspacePaused) {
					avMediaPlayer.setSurface(surface);
				}
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceTexture surfaceTexture) {
			if (avMediaPlayer != null) {
				avMediaPlayer.clearDisplay();
			}
			surfaceActive = false;
		}
	}

	// Constructor for this class
	public AvController(InstanceEventCallback callback) {
		// Initialize objects
		eventCallback = callback;
		// Player callbacks are created here but only reach a player when initialize hands them
		// over.
		serviceCallback = new MediaPlayerCallbacks();
		videoControlPanel = new VideoControlPanel();
	}

	/**
	 * In fullscreen, the closing flag tells onDialogClose not to re-add the view; otherwise the
	 * view is removed from the ad-space layout if it is a child there.
	 */
	private void closeVideoView() {
		if (videoView != null) {
			videoView.stop();
			if (dialog != null) {
				closeCalledInFullscreenMode = true;
				setVideoModeDefault();
			} else {
				// not in fullscreen mode
				try {
					if (adspaceLayout != null && videoView != null
							&& adspaceLayout.indexOfChild(videoView) != -1) {
						adspaceLayout.removeViewAt(adspaceLayout
								.indexOfChild(videoView));
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Replaces any existing view. If fullscreen was active, closeVideoView ends it, so
	 * fullscreenWhenReady is set to re-enter it later. Pending delay and frame are pushed in and
	 * cleared: setClosableDelay(5) before initialize stores 5, and here it goes to the view and
	 * closableDelay returns to -1.
	 */
	private WsVideoView createVideoView(int videoHeight, int videoWidth) {
		if (inFullscreen) {
			fullscreenWhenReady = true;
		}

		AvController.this.closeVideoView();
		// Initialize video instance

		videoView = new WsVideoView(context, videoHeight, videoWidth);

		videoView.setVideoControlPanel(videoControlPanel);

		if (title != null) {
			videoView.setTitle(title);
		}

		videoViewListener = new VideoViewListener();

		videoView.setListener(videoViewListener);

		// a closable delay of -1 means none was set before the view existed

		if (closableDelay != -1) {
			videoView.setClosableDelay(closableDelay);
			closableDelay = -1;
		}

		if (providerIconSource != null) {
			videoView.setProvicerIcon(providerIconSource);
		}

		videoView.setMediaPlayer(avMediaPlayer);

		videoView.setVideoHeight(videoHeight);

		videoView.initiate();
		videoView.setBuffering(true);

		// Set layout

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The MATCH_PARENT values from the constructor are overwritten with the given pixel sizes.
		layoutParams.height = videoHeight;
		layoutParams.width = videoWidth;
		videoView.setLayoutParams(layoutParams);

		if (frameMap != null) {
			videoView.updateFrameSize(frameMap, inFullscreen);
			frameMap = null;
		}

		return videoView;
	}

	private MediaType getMediaType() {
		if(videoView!=null) {
			return MediaType.VIDEO;
		} else {
			return MediaType.AUDIO;
		}
	}
	
	/**
	 * Sets the layout's height param to its current measured height, fixing its size instead of
	 * letting it follow the added view.
	 */
	private void lockAdspaceHeight() {
		ViewGroup.LayoutParams layoutParams = adspaceLayout.getLayoutParams();
		layoutParams.height = adspaceLayout.getHeight();
		adspaceLayout.setLayoutParams(layoutParams);
	}

	/**
	 * Clears the fullscreen flag even when there is no dialog, so calling it outside fullscreen is
	 * harmless.
	 */
	private void setVideoModeDefault() {
		inFullscreen = false;
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}
	}

	/**
	 * Moves the view from the ad-space layout into a new dialog. The player is paused and its
	 * display cleared during the move, and playAfterFullscreenSwitch records whether it was
	 * playing so a later onPrepared can resume.
	 */
	private void setVideoModeFullscreen() {
		inFullscreen = true;
		dialog = new FullScreenDialog(context, videoView, true,
				videoViewListener, AvController.this,
				new FullScreenDialog.DialogCallback() {
					// Informs if the dialog was closed

					@Override
					public void onDialogClose(boolean close) {

						// Reverse path: pause and clear the player, detach the view from the
						// dialog, then either return it to the ad-space layout or, after close(),
						// leave it detached.
						inFullscreen = false;
						ModalWindowManager.getInstance().onModalDismissed();

						// Parent is read before removal; a failed removal is swallowed so the rest
						// of the restore still runs.
						ViewGroup vg = (ViewGroup) videoView.getParent();

						if (avMediaPlayer != null) {
							avMediaPlayer.clearDisplay();
						}

						playAfterFullscreenSwitch = state == PlayerState.PLAYING;

						if (avMediaPlayer != null) {
							avMediaPlayer.pause();
						}

						try {
							vg.removeViewAt(vg.indexOfChild(videoView));
						} catch (Exception e) {
						}

						// if close video was clicked in fullscreen mode close
						// the player
						if (closeCalledInFullscreenMode) {
							// After close() in fullscreen the view is not re-added, and
							// fullscreenWhenReady makes the next playback open fullscreen again.
							closeCalledInFullscreenMode = false;
							fullscreenWhenReady = true;
						} else {
							adspaceLayout.addView(videoView);
							videoView.initiate();
							eventCallback.onEvent("fullscreen", false);
						}
						videoView.setFullscreenStatus(false);
						videoView.setContainerStandardSize();
					}

					// Informs when the dialog was created

					@Override
					public void onDialogCreated() {
						eventCallback.onEvent("fullscreen", true);
						videoView.setFullscreenStatus(true);
						videoView.setContainerFullscreen();
					}

				});

		if (avMediaPlayer != null) {
			avMediaPlayer.clearDisplay();
		}

		playAfterFullscreenSwitch = (state == PlayerState.PLAYING);

		if (avMediaPlayer != null) {
			avMediaPlayer.pause();
		}

		adspaceLayout.removeViewAt(adspaceLayout.indexOfChild(videoView));

		dialog.show();
		ModalWindowManager.getInstance().onModalPresenting();
	}

	/**
	 * Switches only in PLAYING, PAUSED or FINISHED. For example, FULLSCREEN while PREPARED only
	 * sets fullscreenWhenReady, DEFAULT outside fullscreen does nothing, and UNDEFINDED while
	 * PLAYING and not fullscreen opens the dialog.
	 */
	private void showFullscreen(FullscreenState fullscreenState) {
		switch (fullscreenState) {
		case FULLSCREEN:
			if ((!inFullscreen)
					&& (state == PlayerState.PLAYING
							|| state == PlayerState.PAUSED || state == PlayerState.FINISHED)) {
				setVideoModeFullscreen();
			} else {
				fullscreenWhenReady = true;
			}
			break;
		case DEFAULT:
			if (inFullscreen
					&& (state == PlayerState.PLAYING
							|| state == PlayerState.PAUSED || state == PlayerState.FINISHED)) {
				setVideoModeDefault();
			}
			break;
		case UNDEFINDED:
			if ((!inFullscreen)
					&& (state == PlayerState.PLAYING
							|| state == PlayerState.PAUSED || state == PlayerState.FINISHED)) {
				setVideoModeFullscreen();
			} else {
				setVideoModeDefault();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Attaches the view to the ad-space layout when it has no parent, then sizes it: full height
	 * in fullscreen, otherwise the width and height given to initialize.
	 */
	private void toggleVideoViewVisibility(boolean visible) {
		if (visible) {
			if ((ViewGroup) videoView.getParent() == null) {
				adspaceLayout.addView(videoView);
				lockAdspaceHeight();
			}
			videoView.setVisibility(View.VISIBLE);
			videoView.setVideoHeightMatchParent(inFullscreen);
			if (!inFullscreen) {
				videoView.updateVideoSize(videoWidth, videoHeight);
			}
			videoView.requestLayout();
		}
	}

	public interface InstanceEventCallback {
		void onEvent(String event, Object args);
	}

	/**
	 * Only sets the autoplay flag; playback starts when the player next reports prepared or when
	 * surfaceCreated shows the view.
	 */
	public void adSpaceActivityResumed() {
		playWhenPrepared = true;
	}

	/**
	 * Remembers whether playback was running so onPrepared can resume it, then pauses.
	 */
	public void adSpacePaused() {
		adspacePaused = true;
		if (state != null && state == PlayerState.PLAYING) {
			wasPlayingWhenGoingToBackground = true;
		}
		pause();
	}

	/**
	 * Resumes only a PAUSED player, and only if a surface is ready or there is no view (audio
	 * only).
	 */
	public void adSpaceResumed() {
		adspacePaused = false;
		if ((surfaceActive || videoView == null)
				&& state == PlayerState.PAUSED) {
			play();
		}
	}

	/**
	 * Rewinds to 0 and marks the player CLOSED; once CLOSED is reported, initialize discards the
	 * old view and builds a new one.
	 */
	public void close() {
		closeVideoView();
		if (avMediaPlayer != null) {
			avMediaPlayer.pause();
			avMediaPlayer.setCurrentTime(0);
		}
		shouldSeekTo = -1;
		if (avMediaPlayer != null) {
			avMediaPlayer.setState(PlayerState.CLOSED);
		}
	}

	// Changes the visibility of controls
	public void controlsVisibility(boolean visible) {
		showControls = visible;
		if (videoView != null) {
			videoView.toggleControlsVisiblity(visible);
		}
	}

	// Completely removes and releases the video/audio instance
	public void destruct() {
		if (avMediaPlayer != null) {
			avMediaPlayer.stop();
			avMediaPlayer.onDestroy();
			avMediaPlayer = null;
		}

		closeVideoView();
	}

	public int getClosableDelay() {
		return closableDelay;
	}

	public boolean getCloseButton() {
		return videoControlPanel.showCloseButton;
	}

	public boolean getControlsContainer() {
		return videoControlPanel.showControlsContainer;
	}

	public boolean getControlsVisibility() {
		return showControls;
	}

	/**
	 * Last value from onProgressChanged, boxed as a Float; 0 before any progress.
	 */
	public Number getCurrentTime() {
		return currentTime;
	}

	public boolean getFlagForAutoplay() {
		return this.playWhenPrepared;
	}

	public boolean getFullscreen() {
		return inFullscreen;
	}

	public boolean getFullscreenButton() {
		return videoControlPanel.showFullscreenButton;
	}

	/**
	 * Reads the pending field, which setMediaVolume only fills while no player exists; -1 when
	 * nothing is pending.
	 */
	public float getMediaVolume() {
		return volume;
	}

	public boolean getPlayPauseButton() {
		return videoControlPanel.showPlayPauseButton;
	}

	public boolean getPlayPauseButtonVisibility() {
		return videoControlPanel.showPlayPauseButton;
	}

	/**
	 * Asks the player rather than the cached state field; null before initialize or after
	 * destruct.
	 */
	public PlayerState getPlayerState() {
		if (avMediaPlayer != null) {
			return avMediaPlayer.getPlayerState();
		}
		return null;
	}

	public String getProvicerIcon() {
		return providerIconSource;
	}

	public String getSource() {
		return source;
	}

	public String getTitle() {
		return title;
	}

	public VideoControlPanel getVideoControlPanel() {
		return videoControlPanel;
	}

	public HashMap<String, Number> getVideoFrame() {
		return frameMap;
	}

	public boolean getVideoTimeLabel() {
		return videoControlPanel.showVideoTimeLabel;
	}

	public WsVideoView getVideoView() {
		return videoView;
	}

	/**
	 * source must be set before this call, since both branches hand it to the player right away.
	 * The player is created only once across calls.
	 */
	public void initialize(Context context, RelativeLayout layout,
			int videoHeight, int videoWidth) {
		if (state != null && state == PlayerState.CLOSED) {
			videoView = null;
		}

		this.context = context;
		this.videoHeight = videoHeight;
		this.videoWidth = videoWidth;

		if (avMediaPlayer == null) {
			avMediaPlayer = new AvMediaPlayer(context);
		}

		// A view is only built when a layout is given and no view is kept.
		if (layout != null && videoView == null) {
			adspaceLayout = layout;
			createVideoView(videoHeight,videoWidth);
			avMediaPlayer.initiatePlayerAudioOnly(source, serviceCallback);
		} else {
			// Initialize audio instance
			avMediaPlayer.initiatePlayerAudioOnly(source, serviceCallback);
		}
	}

	public boolean isBufferingIndicatorVisible() {
		return videoControlPanel.showBufferingIndicator;
	}

	public boolean isProgressBarVisible() {
		return videoControlPanel.showProgressBar;
	}

	public boolean isVideoTimeLabelVisible() {
		return videoControlPanel.showVideoTimeLabel;
	}

	public void onPause() {
		if (avMediaPlayer != null && surfaceActive) {
			avMediaPlayer.clearDisplay();
		}
	}

	// Pauses the stream
	public void pause() {
		if (avMediaPlayer != null && state == PlayerState.PLAYING) {
			avMediaPlayer.pause();
		}
		if (videoView != null) {
			videoView.pause();
		}
	}

	/**
	 * States from which start() is called directly; any other state, including null, defers to
	 * onPrepared.
	 */
	EnumSet<PlayerState> playableState = EnumSet.of(PlayerState.PREPARED,
			PlayerState.PAUSED, PlayerState.FINISHED, PlayerState.CLOSED);

	/**
	 * Ignored in ERROR. After STOPPED the view is re-parented into the ad-space layout. If the
	 * state is not playable, for example null before the first callback (EnumSet.contains(null) is
	 * false), it only sets playWhenPrepared.
	 */
	public void play() {
		if (state != PlayerState.ERROR) {
			if (state == PlayerState.STOPPED && adspaceLayout != null
					&& videoView != null) {

				ViewGroup viewParent = (ViewGroup) videoView.getParent();
				if (viewParent != null) {
					viewParent.removeView(videoView);
				}

				adspaceLayout.addView(videoView);
			}

			if (videoView != null) {
				toggleVideoViewVisibility(true);
			}

			if (avMediaPlayer != null && playableState.contains(state)) {
				avMediaPlayer.start();
				// The view's play is only called once a surface has been received.
				if (videoView != null && surface != null) {
					videoView.play();
				}
				if (fullscreenWhenReady) {
					setFullscreen(true);
					fullscreenWhenReady = false;
				}
			} else {
				playWhenPrepared = true;
			}
		}
	}

	public void setAvListener(AvPlayerStateHandler avPlayerStateHandler) {
		this.avPlayerStateHandler = avPlayerStateHandler;
	}

	public void setBufferingIndicator(boolean visibility) {
		videoControlPanel.showBufferingIndicator = visibility;
		if (videoView != null) {
			videoView.manageBufferingIndicatorVisibility();
		}
	}

	// Sets the delay seconds that the user has to wait until the close button
	// is enabled
	public void setClosableDelay(int seconds) {
		// Applied directly when a view exists; otherwise stored until createVideoView uses and
		// clears it.
		if (videoView != null) {
			videoView.setClosableDelay(seconds);
		} else {
			closableDelay = seconds;
		}
	}

	public void setControlsContainer(boolean visibility) {
		videoControlPanel.showControlsContainer = visibility;
		if (videoView != null) {
			videoView.manageControlsContainerVisibility();
		}
	}

	// Sets the currentTime
	public void setCurrentTime(float newSeekTime) {
		// Seeks at once only in PREPARED, PLAYING or PAUSED; otherwise the time waits for
		// onPrepared. Either way it is truncated to int, so 12.7 becomes 12.
		if (newSeekTime < 0) {
			throw new IllegalArgumentException(
					"Current time can't be less than zero");
		} else if (avMediaPlayer != null
				&& (state == PlayerState.PREPARED
						|| state == PlayerState.PLAYING || state == PlayerState.PAUSED)) {
			avMediaPlayer.setCurrentTime((int) newSeekTime);
		} else {
			shouldSeekTo = newSeekTime;
		}
	}

	// Changes the fullscreen mode
	public void setFullscreen(boolean flag) {
		if (flag) {
			showFullscreen(FullscreenState.FULLSCREEN);
		} else {
			showFullscreen(FullscreenState.DEFAULT);
		}
	}

	public void setFullscreenButton(boolean visibility) {
		videoControlPanel.showFullscreenButton = visibility;
		if (videoView != null) {
			videoView.manageFullscreenButtonVisibility();
		}
	}

	public void setMediaVolume(float volume) {
		// The range is 0 to 1 inclusive; 1.5 or -0.1 throw before any state changes.
		if (volume < 0 || volume > 1) {
			throw new IllegalArgumentException(
					"Volume value has to be between 0 and 1");
		}

		// The value is parked only when no player exists; onPrepared then applies it.
		if (avMediaPlayer != null) {
			avMediaPlayer.setVolume(volume);
		} else {
			this.volume = volume;
		}
	}

	public void setPlayPauseButton(boolean visibility) {
		videoControlPanel.showPlayPauseButton = visibility;
		if (videoView != null) {
			videoView.managePlayPauseButtonVisibility();
		}
	}

	public void setProgressBar(boolean visibility) {
		videoControlPanel.showProgressBar = visibility;
		if (videoView != null) {
			videoView.manageProgressBarVisibility();
		}
	}

	public void setProvicerIcon(String imageUrl) {
		if (imageUrl == null) {
			throw new IllegalArgumentException("Source cannot be null!");
		} else {
			providerIconSource = imageUrl;
			if (videoView != null) {
				videoView.setProvicerIcon(providerIconSource);
			}
		}
	}

	// Sets the media source
	public void setSource(String source) {
		if (source == null) {
			throw new IllegalArgumentException("Source cannot be null!");
		} else {
			// Switching source while playing sets autoplay so the new source starts once prepared;
			// the source itself is only loaded by initialize.
			if (state == PlayerState.PLAYING) {
				playWhenPrepared = true;
			}
			this.source = source;
		}
	}

	public void setTitle(String title) {
		if (title == null) {
			throw new IllegalArgumentException("Title cannot be null!");
		} else {
			this.title = title;
			if (videoView != null) {
				videoView.setTitle(title);
			}
		}
	}

	public void setVideoFrame(HashMap<String, Number> frame) {
		Log.e("Video frame updated", "Frame updated");
		// Without a view the frame waits in frameMap for createVideoView.
		if (videoView != null) {
			videoView.updateFrameSize(frame, inFullscreen);
		} else {
			frameMap = frame;
		}
	}

	public void setVideoTimeLabel(boolean visibility) {
		videoControlPanel.showVideoTimeLabel = visibility;
		if (videoView != null) {
			videoView.manageVideoTimeLabelVisibility();
		}
	}

	public void showCloseButton(boolean visibility) {
		videoControlPanel.showCloseButton = visibility;
		if (videoView != null) {
			videoView.manageCloseButtonVisibiliy();
		}
	}

	public void showProviderIcon(boolean visibility) {
		showProviderIcon = visibility;
		if (videoView != null) {
			videoView.showProviderIcon(visibility);
		}
	}

	public void showProviderTitle(boolean visibility) {
		showProviderTitle = visibility;
		if (videoView != null) {
			videoView.showProviderText(visibility);
		}
	}

	/**
	 * Pauses and rewinds to 0 but, unlike close(), leaves the view and the player's state as they
	 * are.
	 */
	public void stop() {
		if (avMediaPlayer != null) {
			avMediaPlayer.pause();
			avMediaPlayer.setCurrentTime(0);
		}
		shouldSeekTo = -1;
	}

	// Enumerations
	private enum FullscreenState {
		UNDEFINDED, FULLSCREEN, DEFAULT
	}
}
