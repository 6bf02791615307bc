package com.bellemex.internal.interfaces;

import com.bellemex.adspace.models.MediaType;

/**
 * Told by the ad's Wisper audio and video players when a medium starts, stops or completes.
 */
public interface AvPlayerStateListener {

    void onMediaStarting(MediaType mediaType);

    void onMediaStopped(MediaType mediaType);

    void onMediaCompleted(MediaType mediaType);
}
