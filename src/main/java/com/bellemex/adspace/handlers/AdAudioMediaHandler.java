/*
 * Plays audio for an ad through an audio player that the controller owns, and reports the playback
 * lifecycle back to the controller. play creates the player on first use and registers this
 * handler as its listener. It resets the player, sets up its notification manager with device,
 * session and ad identifiers, and then starts playback. onStart pauses ad updates and publishes a
 * starting event; onComplete and onStop publish their events and resume ad updates. stop and
 * cleanUp stop the player, detach the listener and clear the controller's reference, so the next
 * play builds a new player.
 */
package com.bellemex.adspace.handlers;

import com.bellemex.AdInfo;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.models.MediaType;
import com.bellemex.internal.media.AudioPlayer;

public class AdAudioMediaHandler extends AdMediaHandler {
    /**
     * True only between a pause issued through this handler and the next play or resume. It gates
     * resume and hides buffering while paused.
     */
    private boolean isAudioPausedFromAdSpace = false;
    private boolean isAudioNotificationSent = false;
    private AdSpaceController controller;

    public AdAudioMediaHandler(AdSpaceController controller) {
        super(controller);
        this.controller = controller;
    }

    @Override
    public void cleanUp() {
        try {
            // cleanUp only tears down the player when the controller currently reports a media
            // handler. Otherwise the player is left in place.
            if (controller.getMediaHandler() != null) {
                if (controller.getAudioPlayer() != null) {
                    controller.getAudioPlayer().stop();
                    // Detaching the listener before dropping the player stops further callbacks
                    // reaching this handler after teardown.
                    controller.getAudioPlayer().setMediaPlayerListener(null);
                    controller.setAudioPlayer(null);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean isBuffering() {
        // A player that reports buffering while paused from the ad space is treated as not
        // buffering.
        return controller.getAudioPlayer() != null && controller.getAudioPlayer().isBuffering()
                && !isAudioPausedFromAdSpace;
    }

    @Override
    public boolean isPlaying() {
        return (controller.getAudioPlayer() != null ? controller.getAudioPlayer().isPlaying() : false);
    }

    @Override
    public void onComplete() {
        controller.publishMediaCompleted(MediaType.AUDIO);
        controller.resumeAdUpdate();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStart(boolean isAutoPlay) {
        controller.pauseAdUpdate();
        isAudioNotificationSent = false;
        // Prefetch caching is stopped with the inverse of the auto-play flag. A user-started play
        // passes true and an auto-play passes false.
        controller.model().getAdManager().stopPrefetchCaching(!isAutoPlay);
        controller.publishMediaStarting(MediaType.AUDIO);
    }

    @Override
    public void onStop() {
        controller.publishMediaStopped(MediaType.AUDIO);
        controller.resumeAdUpdate();
    }

    @Override
    public void pause(String mediaSrc) {
        if (controller.getAudioPlayer() != null) {
            controller.getAudioPlayer().pause(mediaSrc);
            isAudioPausedFromAdSpace = true;
        }
    }

    @Override
    public void play(String mediaSrc) {
        try {
            // Stored before the notification manager is set up, because that setup and the play
            // call read it back through getMediaSrc.
            this.mediaSrc = mediaSrc;
            if (controller.getAudioPlayer() == null) {
                controller.setAudioPlayer(new AudioPlayer(controller.getAdContext()));
                controller.getAudioPlayer().setMediaPlayerListener(this);
            }
            // The player is reset on every play, so a reused player starts each source from a
            // clean state.
            controller.getAudioPlayer().reset();

            AdInfo adInfo = controller.model().getCurrentAdInfo();
            controller.getAudioPlayer().initNotificationManager(controller.model().getDeviceInfo().getDeviceUUID(),
                    controller.model().getSidHelper().getSid(), adInfo.getRequestId(), adInfo.getAdId(),
                    getMediaSrc(), controller.model().getAdBehaviour().isRegulatedModeEnabled());
            controller.getAudioPlayer().play(mediaSrc, getMediaSrc());
            // A fresh play clears any earlier ad-space pause, so a later resume call does nothing
            // until pause is called again.
            isAudioPausedFromAdSpace = false;
        } catch (Exception e) {
        }
    }

    @Override
    public void resume(String mediaSrc) {
        // Resume only acts when the pause came through this handler. A resume with no earlier
        // pause, or after a new play, is ignored.
        if (controller.getAudioPlayer() != null && isAudioPausedFromAdSpace) {
            controller.getAudioPlayer().resume(mediaSrc);
            isAudioPausedFromAdSpace = false;
        }
    }

    @Override
    public void stop() {
        try {
            if (controller.getAudioPlayer() != null) {
                controller.getAudioPlayer().stop();
                controller.getAudioPlayer().setMediaPlayerListener(null);
                controller.setAudioPlayer(null);
            }
        } catch (Exception e) {
        }
    }
}
