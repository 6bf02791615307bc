/*
 * Wraps an Android MediaPlayer for one URL at a time and reports readiness, state changes,
 * progress, metadata, buffering and errors to a WsVideoPlayerCallback. Callers begin with
 * initiatePlayerAudioOnly or initiatePlayerWithTextureSurface, which store the callback and then
 * either rebuild the player through createMediaPlayer or reuse the current one. Preparation is
 * asynchronous and finishes in WSMediaListener.onPrepared, which runs a start requested before the
 * player was ready. start requests transient audio focus when the media has an audio track and
 * launches a MediaObserver that posts the position to the main thread every 250 ms. doCleanUp is
 * the shared teardown used by stop, onDestroy, errors and each rebuild.
 */
package com.bellemex.internal.views.avrpc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.TrackInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;

import com.bellemex.internal.interfaces.MediaMetadataListener;
import com.bellemex.internal.media.MetadataExtractor;

import java.util.EnumSet;
import java.util.HashMap;

@SuppressLint("NewApi")
public class AvMediaPlayer {

	/**
	 * Sentinel meaning no focus is held or no request was made; abandonAudioFocus acts only when
	 * the stored result is AUDIOFOCUS_REQUEST_GRANTED.
	 */
	private static int AUDIOFOCUS_REQUEST_UNKNOWN = -1;
	private MediaObserver observer;
	private WsVideoPlayerCallback serviceCallback;
	private MediaPlayer mMediaPlayer;
	private WSMediaListener mediaListener;
	private String url;
	/**
	 * Set when start is called before a player is ready; onPrepared calls start once and then
	 * clears it.
	 */
	private boolean shouldPlayOnPrepared;
	private Surface surface;
	private boolean inForeground = false;
	private Context context;
	
	
	private AudioManager audioManager;
	private OnAudioFocusChangeListener afChangeListener;

	private int audioFocusRequestResult;

	private PlayerState playerState;

	/**
	 * States from which start may call MediaPlayer.start directly; STOPPED is left out because
	 * start handles it on its own branch by preparing again.
	 */
	EnumSet<PlayerState> playableState = EnumSet.of(PlayerState.PREPARED,PlayerState.PAUSED, PlayerState.FINISHED,PlayerState.CLOSED);

	public AvMediaPlayer(Context context) {
		this.audioFocusRequestResult = AUDIOFOCUS_REQUEST_UNKNOWN;
		this.shouldPlayOnPrepared = false;
		this.context = context;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	private void abandonAudioFocus() {
		if (audioFocusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			audioManager.abandonAudioFocus(afChangeListener);
			afChangeListener = null;
			audioFocusRequestResult = AUDIOFOCUS_REQUEST_UNKNOWN;
		}
	}

	/**
	 * All state changes pass through here so the callback sees each transition; the field is
	 * updated even when no callback is set.
	 */
	private void changeState(PlayerState state) {
		playerState = state;
		if (serviceCallback != null)
			serviceCallback.onPlayerStateChanged(state);
	}

	@SuppressLint("NewApi")
	private void createMediaPlayer() {
		// serviceCallback is used without a null check here, so a callback must be stored first,
		// as both initiate methods do; the old player is torn down before the new one is built.
		serviceCallback.onReadyStateChanged(ReadyState.NOTHING);

		doCleanUp();

		try {

			mMediaPlayer = new MediaPlayer();
			mediaListener = new WSMediaListener();
			Uri uri = Uri.parse(url);
			mMediaPlayer.setDataSource(context, uri);
			// A missing or invalid surface is skipped, leaving a player with no video output until
			// setSurface attaches one.
			if (surface != null) {
				if (surface.isValid()) {
					mMediaPlayer.setSurface(surface);
				}
			}
			mMediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
			// IMPORTANT: need to set listeners to media player
			mMediaPlayer.setOnErrorListener(mediaListener);
			mMediaPlayer.setOnBufferingUpdateListener(mediaListener);
			mMediaPlayer.setOnCompletionListener(mediaListener);
			mMediaPlayer.setOnPreparedListener(mediaListener);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Preparation is asynchronous; readiness arrives through WSMediaListener.onPrepared.
			// Any exception above releases the player and is reported as an error.
			mMediaPlayer.prepareAsync();

		} catch (Exception e) {
			e.printStackTrace();
			doCleanUp();
			changeState(PlayerState.ERROR);
			serviceCallback.onMediaError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}

	}
	
	//TODO: Check audio focus state
	private void doCleanUp() {
		// Focus is abandoned first so no focus listener stays registered for a player that is
		// about to be released.
		if (mMediaPlayer != null) {
			abandonAudioFocus();
			try {
				mMediaPlayer.stop();
			} catch (IllegalStateException e) {
				// stop() is not allowed in the idle or error state; reset and release still follow.
			}
			mMediaPlayer.reset();
			mMediaPlayer.release();
			
			// After release the field is set to null, which the rest of the class treats as the
			// sign that no player exists.
			mMediaPlayer.setOnErrorListener(null);
			mMediaPlayer.setOnBufferingUpdateListener(null);
			mMediaPlayer.setOnCompletionListener(null);
			mMediaPlayer.setOnPreparedListener(null);
			mMediaPlayer.setOnVideoSizeChangedListener(null);
			mMediaPlayer.setOnInfoListener(null);
			mMediaPlayer = null;

		}
	}

	/**
	 * Reached only from start after the playable-state check; returns true as soon as one audio
	 * track is found.
	 */
	private boolean hasAudioTrack() {
		boolean hasAudio = false;
		TrackInfo[] trackInfos = mMediaPlayer.getTrackInfo();
		for (TrackInfo info : trackInfos) {
			if (info.getTrackType() == TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
				hasAudio = true;
				break;
			}
		}
		return hasAudio;
	}

	/**
	 * Media with no audio track skips the request and returns the sentinel, so start takes its
	 * not-granted branch and still plays.
	 */
	private int requestAudioFocus() {
		int result;

		if (!hasAudioTrack()) {
			result = AUDIOFOCUS_REQUEST_UNKNOWN;
		} else {
			setAudioFocusChangeListener();
			result = audioManager.requestAudioFocus(afChangeListener,
					// Use the music stream.
					AudioManager.STREAM_MUSIC,
					// Request transient focus.
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
		return result;
	}

	/**
	 * Each call extracts metadata on a new thread; the result goes to updateMetadata, which moves
	 * delivery to the main thread.
	 */
	private void sendMediaMetaData(String url) {
		new Thread(new MetadataExtractor(url, new MediaMetadataListener() {

			@Override
			public void onMetadataAvailable(HashMap<String, Object> data) {
				updateMetadata(data);
			}
		})).start();
	}

	/**
	 * The listener is built once and reused; abandonAudioFocus clears it, so the next request
	 * builds a fresh one.
	 */
	private void setAudioFocusChangeListener() {
		if (afChangeListener == null) {
			afChangeListener = new OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) {
					// Regaining transient focus resumes playback the same way start does; a
					// transient loss calls pause, which also gives up focus.
					if (focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
						mMediaPlayer.start();
						changeState(PlayerState.PLAYING);
						startThread();
						if (serviceCallback != null)
							serviceCallback.onMediaStarting();
					} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
						pause();
					}
				}

			};
		}
	}

	/**
	 * Cancelling the previous observer makes its loop exit at its next check before a new one
	 * begins posting progress.
	 */
	private void startThread() {
		if (observer != null)
			observer.cancel();

		observer = new MediaObserver();
		new Thread(observer).start();
	}

	private void updateMetadata(final HashMap<String, Object> data) {
		// A Handler on the main looper lets the extractor thread deliver metadata on the UI
		// thread.
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				if (serviceCallback != null) {
					serviceCallback.onMetaDataAvailable(data);

				}
			}
		});

	}

	/**
	 * Detaches display and surface from the player, then releases the stored surface; onDestroy
	 * calls this before doCleanUp.
	 */
	void clearDisplay() {
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(null);
			mMediaPlayer.setSurface(null);
		}

		if (surface != null) {
			surface.release();
		}
	}

	/**
	 * Integer division turns milliseconds into whole seconds: 90500 ms gives 90.
	 */
	public int getDuration() {
		return mMediaPlayer.getDuration() / 1000;
	}

	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	@SuppressLint("NewApi")
	public void initiatePlayerAudioOnly(String url,	WsVideoPlayerCallback callback) {
		this.serviceCallback = callback;
		// The prior state is saved so that reusing the current player can restore it after the
		// temporary WAITING state.
		PlayerState previousState = playerState;
		changeState(PlayerState.WAITING);
		sendMediaMetaData(url);

		
		// TextUtils.equals compares contents, so the same URL with an existing player skips
		// preparation and calls onPrepared at once.
		if (!TextUtils.equals(url, this.url)) {
			this.url = url;
			createMediaPlayer();
		} else {
			this.url = url;
			if (mMediaPlayer != null) {
				changeState(previousState);
				callback.onPrepared(mMediaPlayer);

			} else {
				createMediaPlayer();
			}
		}
	}

	@SuppressLint("NewApi")
	public void initiatePlayerWithTextureSurface(Surface surface, String url,
			WsVideoPlayerCallback callback) {
		this.serviceCallback = callback;
		this.surface = surface;

		// A new player is built when url is not the same String reference as the stored one or
		// none is stored; otherwise the existing player gets the new surface.
		if (url != this.url || this.url == null) {
			this.url = url;
			createMediaPlayer();

		} else {
			this.url = url;
			if (mMediaPlayer != null) {
				mMediaPlayer.setSurface(this.surface);
				callback.onPrepared(mMediaPlayer);
			} else {
				createMediaPlayer();
			}
		}
	}

	

	public void onDestroy() {
		clearDisplay();
		doCleanUp();
	}

	public void pause() {
		if(mMediaPlayer !=null){
			mMediaPlayer.pause();
			changeState(PlayerState.PAUSED);
			abandonAudioFocus();
		}

		if (observer != null)
			observer.cancel();
	}

	/**
	 * Takes seconds and seeks in milliseconds: 12 becomes 12000.
	 */
	public void setCurrentTime(int time) {
		if (mMediaPlayer != null)
			mMediaPlayer.seekTo(time * 1000);
	}

	public void setState(PlayerState playerState) {
		changeState(playerState);
	}

	/**
	 * Needs an existing player; onPrepared is skipped in WAITING so that preparation reports
	 * readiness itself through WSMediaListener.onPrepared.
	 */
	public void setSurface(Surface surface) {

		this.surface = surface;
		mMediaPlayer.setSurface(this.surface);

		if (playerState != PlayerState.WAITING) {
			serviceCallback.onPrepared(mMediaPlayer);
		}
	}

	/**
	 * 
	 * @param value
	 *            between 0-1
	 */
	public void setVolume(float value) {
		// Values outside 0 to 1 are ignored; the value scales the system music stream's maximum
		// and is truncated, so 0.5 of 15 gives 7.
		if (value >= 0 && value <= 1) {
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					(int) (maxVolume * value), 0);
		}

	}

	/**
	 * Three cases: STOPPED with a player prepares again and plays on onPrepared; a playable state
	 * starts now; no player builds one and plays once prepared. Other states with a player, such
	 * as PLAYING or WAITING, do nothing.
	 */
	public void start() {
		if (playerState == PlayerState.STOPPED && mMediaPlayer != null) {
			changeState(PlayerState.BUFFERING);
			mMediaPlayer.prepareAsync();
			shouldPlayOnPrepared = true;
		} else if (mMediaPlayer != null && playableState.contains(playerState)) {
			// The info listener is attached here, so buffering events are reported only once start
			// has run.
			mMediaPlayer.setOnInfoListener(mediaListener);
			audioFocusRequestResult = requestAudioFocus();
			// Playback starts whether or not focus was granted; only a granted request leaves
			// focus held for abandonAudioFocus to release later.
			if (audioFocusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				mMediaPlayer.start();
				changeState(PlayerState.PLAYING);
				startThread();
				if (serviceCallback != null)
					serviceCallback.onMediaStarting();
			} else {
				abandonAudioFocus();
				mMediaPlayer.start();
				changeState(PlayerState.PLAYING);
				startThread();
				if (serviceCallback != null)
					serviceCallback.onMediaStarting();
			}
		} else if (mMediaPlayer == null) {
			shouldPlayOnPrepared = true;
			createMediaPlayer();
		}
	}

	void stop() {
		// The STOPPED check keeps a repeated stop from releasing twice or reporting onMediaStopped
		// again.
		if (mMediaPlayer != null && playerState != PlayerState.STOPPED) {
			if (observer != null) {
				observer.cancel();
			}
			doCleanUp();
			changeState(PlayerState.STOPPED);
			if (serviceCallback != null)
				serviceCallback.onMediaStopped();
		}
	}

	/**
	 * Called from the observer thread; posting moves onProgressChanged onto the main thread.
	 */
	public void updateProgress(final double progress) {
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				if (serviceCallback != null)
					serviceCallback.onProgressChanged(progress);
			}
		});

	}

	/**
	 * Though it extends Thread, startThread runs it wrapped in a new Thread; cancel only sets a
	 * flag read at the top of each loop.
	 */
	private class MediaObserver extends Thread {
		boolean shouldStop = false;

		public void cancel() {
			shouldStop = true;
		}

		@Override
		public void run() {

			// Runs until cancelled, the player is gone, or the state is STOPPED, FINISHED or
			// ERROR, posting the position in seconds: 1500 ms is sent as 1.5.
			while (!inForeground && mMediaPlayer != null && !shouldStop&& playerState != PlayerState.STOPPED 
					&& playerState != PlayerState.FINISHED	&& playerState != PlayerState.ERROR) {
				// Copying the field to a local means a doCleanUp on another thread between the
				// loop check and this read is caught by the null test.
				MediaPlayer player = mMediaPlayer;
				if (player == null) {
					break;
				}
				try {
					updateProgress(player.getCurrentPosition() / 1000.0);
				} catch (IllegalStateException e) {
					// A player released mid-loop throws here; setting the flag ends the loop at
					// its next check.
					shouldStop = true;
					e.printStackTrace();
				}
				try {
					sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	private class WSMediaListener implements OnBufferingUpdateListener,
			OnCompletionListener, OnErrorListener, OnPreparedListener,
			OnInfoListener {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {

		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			changeState(PlayerState.FINISHED);
			abandonAudioFocus();
			serviceCallback.onMediaCompleted();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Marks ERROR, tears down display and player, then reports; returning true tells
			// MediaPlayer the error was handled, so onCompletion is not also called.
			changeState(PlayerState.ERROR);
			onDestroy();
			serviceCallback.onMediaError(what, extra);
			return true;
		}

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				changeState(PlayerState.BUFFERING);
				serviceCallback.onBufferingStarted();
			} else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				serviceCallback.onBufferingEnded();
				changeState(PlayerState.PLAYING);
			}
			return false;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Readiness is reported before any deferred start, so the callback sees PREPARED
			// before PLAYING.
			changeState(PlayerState.PREPARED);
			serviceCallback.onReadyStateChanged(ReadyState.SOMETHING);
			serviceCallback.onPrepared(mMediaPlayer);
			if (shouldPlayOnPrepared == true) {
				start();
				shouldPlayOnPrepared = false;
			}
		}

	}

	public interface WsVideoPlayerCallback {
		void onReadyStateChanged(ReadyState readyState);

		void onPlayerStateChanged(PlayerState playerState);

		void onPrepared(final MediaPlayer mediaPlayer);

		void onProgressChanged(double currentTime);

		void onMetaDataAvailable(HashMap<String, Object> data);

		void onInitiated(MediaPlayer mediaPlayer);

		void onMediaCompleted();

		void onMediaStarting();
		
		void onMediaStopped();
		
		void onBufferingStarted();
		
		void onBufferingEnded();

		void onMediaError(int what, int extra);

		
	}
}
