package com.bellemex.interfaces;

import com.bellemex.AdSpace;

/**
 * Told when an ad's media session starts (the first medium claims it) and when it ends.
 */
public interface AdMediaSessionEventListener {

    void onMediaSessionStarting(AdSpace adSpace);

    void onMediaSessionFinished(AdSpace adSpace);
}
