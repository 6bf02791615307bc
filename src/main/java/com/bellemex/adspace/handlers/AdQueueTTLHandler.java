/*
 * Hands out the next ad from the queue, skipping any ad whose time to live has run out. Expired
 * ads are polled and dropped along the way.
 */
package com.bellemex.adspace.handlers;

import com.bellemex.AdInfo;

public class AdQueueTTLHandler {

    private AdQueueHandler adQueueHandler;

    public AdQueueTTLHandler(AdQueueHandler adQueueHandler) {
        this.adQueueHandler = adQueueHandler;
    }

    private boolean isAdInfoWithinTTL(AdInfo adInfo) {
        long currentTime = System.currentTimeMillis();
        // The TTL is held in seconds and the receive time in milliseconds. For example, a TTL of
        // 30 gives 30000 ms, so an ad received 20 s ago is valid and one received 31 s ago is not.
        long ttlMilliseconds = adInfo.getAdTTL() * 1000L;
        return ((currentTime - adInfo.getAdReceiveTime()) <= ttlMilliseconds);
    }

    private boolean isAdInfoWithoutTTL(AdInfo adInfo) {
        // A negative receive time or a negative TTL means the ad never expires.
        return (adInfo.getAdReceiveTime() < 0L) || (adInfo.getAdTTL() < 0L);
    }

    private boolean isValidAdInfo(AdInfo adInfo) {
        return isAdInfoWithoutTTL(adInfo) || isAdInfoWithinTTL(adInfo);
    }

    public AdInfo getAdInfo() {
        AdInfo adInfo = adQueueHandler.poll();
        // Expired ads are removed for good as the loop passes them. The result is null when the
        // queue runs out.
        while ((adInfo != null) && !isValidAdInfo(adInfo)) {
            adInfo = adQueueHandler.poll();
        }
        return adInfo;
    }

}
