package com.bellemex.interfaces;

import com.bellemex.AdInfo;
import com.bellemex.AdSpace;
import com.bellemex.adspace.models.PrefetchStatus;

/**
 * Receives the life cycle of the ads an {@link AdSpace} fetches and shows: loading, loaded or
 * none, prefetched, presenting and presented, dismissing and dismissed, closing and closed.
 */
public interface AdEventListener {

    void onAdLoading(AdSpace adSpace);

    void onAdLoaded(AdSpace adSpace, AdInfo.AdType adType);

    void onNoAdRecieved(AdSpace adSpace);

    void onPrefetchAd(AdSpace adSpace, PrefetchStatus prefetchStatus);

    void onAdPresenting(AdSpace adSpace, boolean animationEnabled, AdInfo.AdType adType);

    void onAdPresented(AdSpace adSpace, boolean animationEnabled, AdInfo.AdType adType);

    void onAdDismissing(AdSpace adSpace, boolean animationEnabled, AdInfo.AdType adType);

    void onAdDismissed(AdSpace adSpace, boolean animationEnabled, AdInfo.AdType adType);

    void onAdClosing(AdSpace adSpace, AdInfo.AdType adType);

    void onAdClosed(AdSpace adSpace, AdInfo.AdType adType);
}
