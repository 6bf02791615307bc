/*
 * Keeps a play request's arguments until it runs on the UI thread, then swaps the controller's
 * media handler. The old handler is reset, a new AdVideoMediaHandler bound to the controller is
 * stored, and only then is play called with the source, media id, closable and full-screen flags
 * and the size.
 */
package com.bellemex.adspace.runnables;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.handlers.AdVideoMediaHandler;

/**
 * Plays an ad's video on the UI thread, in place of whatever medium played before.
 */
public class VideoRunnable implements Runnable {

    private AdSpaceController adSpaceController;
    private String videoSrc;
    private String mediaId;
    private boolean closable;
    private boolean fullScreen;
    private int width;
    private int height;

    public VideoRunnable(AdSpaceController adSpaceController, String videoSrc, String mediaId, boolean closable,
            boolean fullScreen, int width, int height) {
        this.adSpaceController = adSpaceController;
        this.videoSrc = videoSrc;
        this.mediaId = mediaId;
        this.closable = closable;
        this.fullScreen = fullScreen;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        // The reset runs while the controller still holds the previous handler, before
        // setMediaHandler replaces it.
        adSpaceController.resetMediaHandler();
        AdVideoMediaHandler videoMediaHandler = new AdVideoMediaHandler(adSpaceController);
        adSpaceController.setMediaHandler(videoMediaHandler);
        videoMediaHandler.play(videoSrc, mediaId, closable, fullScreen, width, height);
    }
}
