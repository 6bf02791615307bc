/*
 * Connects the ad space to the controller's ad video player. play registers this handler with the
 * player, sets the size and full-screen mode and starts playback, and pause, resume and stop act
 * on controller.adVideoPlayer when it exists. The lifecycle callbacks pause ad updates when
 * playback starts and resume them when it stops or completes. They also show or hide the video
 * view and publish media events. For splash ads, a stop or a completion starts auto-closing of the
 * splash dialog. isVideoPausedFromAdSpace records a pause requested through pause(), so resume
 * only undoes that pause and buffering is not reported while it holds.
 */
package com.bellemex.adspace.handlers;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.models.MediaType;
import com.bellemex.internal.util.IOUtils;

public class AdVideoMediaHandler extends AdMediaHandler {

	private AdSpaceController controller;
    /**
     * Set by pause and cleared by play and resume; it gates resume and hides buffering while set.
     */
    private boolean isVideoPausedFromAdSpace = false;
    private boolean isVideoNotificationSent = false;

	public AdVideoMediaHandler(AdSpaceController controller) {
		super(controller);
        this.controller = controller;
	}

	@Override
	public void cleanUp() {
		try {
			// Stops the player and clears the controller's media handler only when a handler is
			// registered and a player exists; any exception is caught and dropped.
			if (controller.getMediaHandler() != null) {
				if ( controller.adVideoPlayer != null) {
					controller.adVideoPlayer.stop();
					controller.setMediaHandler(null);

				}
			}
		} catch (Exception e) {

		}

	}

	@Override
	public boolean isBuffering() {
		// Reports false while paused through pause(), even if the player itself reports buffering.
		return controller.adVideoPlayer != null && controller.adVideoPlayer.isBuffering() && !isVideoPausedFromAdSpace;
	}

	@Override
	public boolean isPlaying() {
		return controller.adVideoPlayer != null ? controller.adVideoPlayer.isPlaying() : false;
	}

	@Override
	public void onComplete() {
        // Undoes the pauseAdUpdate from onStart.
        controller.resumeAdUpdate();
		controller.showVideoView(false);
		controller.publishMediaCompleted(MediaType.VIDEO);

        /*Dismiss splash ad(if the ad is with media content) after video completes*/
        if(this.controller.getSplashDialog() != null && controller.isSplashAd())
        {
            this.controller.getSplashDialog().startAutoDialogClosing();

        }

	}


	@Override
	public void onError(int what, int extra) {
		super.onError(what, extra);
		controller.showVideoView(false);
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onStart(boolean trackingDisabled) {
        // Paired with resumeAdUpdate in onStop and onComplete.
        controller.pauseAdUpdate();

        this.isVideoNotificationSent = false;
		// Passes the inverse of trackingDisabled, so true here means tracking is enabled.
		controller.model().getAdManager().stopPrefetchCaching(!trackingDisabled);

		controller.showVideoView(true);

		controller.publishMediaStarting(MediaType.VIDEO);
	}

	@Override
	public void onStop() {
        controller.resumeAdUpdate();

		controller.showVideoView(false);
		controller.publishMediaStopped(MediaType.VIDEO);

        /*Dismiss splash ad(in case the ad is with media content) after video stops*/
		if(this.controller.getSplashDialog() != null && controller.isSplashAd())
		{
			this.controller.getSplashDialog().startAutoDialogClosing();

		}

	}

	@Override
	public void pause(String mediaId) {
		if ( controller.adVideoPlayer != null ) {
            controller.adVideoPlayer.pause();
            isVideoPausedFromAdSpace = true;
        }

	}

	@Override
	public void play(String mediaId) {
		// Plays at the default ad size, with no looping and no full screen.
		this.play(mediaId, this.mediaSrc, false, false, this.controller.model().getAdDimension().getDefaultAdWidth(), this.controller.model().getAdDimension().getDefaultAdHeight());

	}

	public void play(String mediaSrc, String mediaId, boolean loop, boolean fs, int width, int height) {
		// Kept even when there is no player, so a later play(mediaId) reuses it.
		this.mediaSrc = mediaSrc;
		if ( controller.adVideoPlayer != null )
		{
			// Registers this handler with the player before it starts.
			controller.adVideoPlayer.setAdMediaHandler(this);
			controller.adVideoPlayer.disableMaximizedButton(this.controller.isSplashAd());

			// A splash ad always plays full screen at the device size parsed by parsePixelString,
			// whatever fs, width and height say.
			boolean isFullScreen = this.controller.isSplashAd() || fs;
			int videoWidth = this.controller.isSplashAd() ? IOUtils.parsePixelString(this.controller.model().getDeviceInfo().getDeviceWidth()) : width;
			int videoHeight = this.controller.isSplashAd() ? IOUtils.parsePixelString(this.controller.model().getDeviceInfo().getDeviceHeight()) : height;

            controller.adVideoPlayer.initNotificationManager(controller.model().getDeviceInfo().getDeviceUUID(), controller.model().getSidHelper().getSid(),
                    controller.model().getCurrentAdInfo().getRequestId(), controller.model().getCurrentAdInfo().getAdId(), mediaId,
                    controller.model().getAdBehaviour().isRegulatedModeEnabled());

            // Playback starts only after the notification manager is set up with the device, sid,
            // request, ad and media ids.
            controller.adVideoPlayer.start(mediaSrc, mediaId, loop, isFullScreen, videoWidth, videoHeight);

            // A new start clears any earlier ad-space pause.
            isVideoPausedFromAdSpace = false;
		}

	}



	@Override
	public void resume(String mediaId) {
		// Resumes only a pause made through pause(); any other pause is left alone.
		if ( controller.adVideoPlayer != null && isVideoPausedFromAdSpace) {
            controller.adVideoPlayer.resume();
            isVideoPausedFromAdSpace = false;
        }

	}

	@Override
	public void stop() {
		try {
			if ( controller.adVideoPlayer != null ) {
				// Unlike cleanUp, this keeps the controller's media handler; exceptions are
				// dropped.
				controller.adVideoPlayer.stop();
			}

		} catch (Exception e) {

		}

	}
}
