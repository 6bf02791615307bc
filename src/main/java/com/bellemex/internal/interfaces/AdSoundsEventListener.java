package com.bellemex.internal.interfaces;

import com.bellemex.AdSpace;

/**
 * Asked by the ad space for the AdSounds host to pick the end action of an ad.
 */
public interface AdSoundsEventListener {

    void onPerformAdEndAction(AdSpace adSpace);
}
