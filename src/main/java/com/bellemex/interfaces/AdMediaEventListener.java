package com.bellemex.interfaces;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.MediaType;

/**
 * Receives the audio and video an ad plays.
 */
public interface AdMediaEventListener {

    void onMediaStarting(AdSpace adSpace, MediaType mediaType);

    void onMediaStopped(AdSpace adSpace, MediaType mediaType);

    void onMediaCompleted(AdSpace adSpace, MediaType mediaType);
}
