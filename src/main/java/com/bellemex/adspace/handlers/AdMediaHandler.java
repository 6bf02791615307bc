/*
 * Forms the common base for the ad media handlers. It holds the current media source and the play,
 * pause, resume, stop and state queries that each subclass supplies, and it handles player errors
 * in one place. onError turns the player's extra code into a readable reason and publishes it as a
 * MediaException. A splash ad then has the error passed to its dialog; any other ad has ad updates
 * resumed.
 */
package com.bellemex.adspace.handlers;

import android.media.MediaPlayer;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.exception.MediaException;
import com.bellemex.internal.interfaces.AdMediaPlayerListener;

public abstract class AdMediaHandler implements AdMediaPlayerListener {

    /**
     * Set by subclasses when playback starts, and read back through getMediaSrc.
     */
    protected String mediaSrc;
    private AdSpaceController adSpaceController;

    public AdMediaHandler(AdSpaceController adSpaceController) {
        this.adSpaceController = adSpaceController;
    }

    public abstract void cleanUp();

    public String getMediaSrc() {
        return mediaSrc;
    }

    public abstract boolean isBuffering();

    public abstract boolean isPlaying();

    @Override
    public void onError(int what, int extra) {
        String failureReason = "";
        switch (extra) {
        case MediaPlayer.MEDIA_ERROR_IO:
            failureReason = "File or network related operation error.";
            break;
        case MediaPlayer.MEDIA_ERROR_MALFORMED:
            failureReason = "Bitstream is malformed.";
            break;
        case -110:
            failureReason = "Operation timed out.";
            break;
        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
            failureReason = "Bitstream is not supported.";
            break;
        }

        adSpaceController.publishErrorRaised(new MediaException(failureReason));
        // Only one of the two follow-ups runs for each error.
        if (adSpaceController.isSplashAd()) {
            adSpaceController.notifyMediaErrorToSplashDialog();
        } else {
            adSpaceController.resumeAdUpdate();
        }
    }

    public abstract void pause(String mediaSrc);

    public abstract void play(String mediaSrc);

    public abstract void resume(String mediaSrc);

    public abstract void stop();

}
