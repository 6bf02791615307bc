package com.bellemex.internal.interfaces;

import com.bellemex.AdInfo;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.ExceptionTypes;

/**
 * Receives what the ad manager does for an ad space: loading, loaded, no ad, errors, prefetches and the ad to run.
 */
public interface AdSpaceActionHandler {

    void onAdLoading();

    void onAdLoaded(AdInfo.AdType adType);

    void onNoAd();

    void onErrorRaised(Object sender, ExceptionTypes exceptionType, String message, Exception e);

    void onPrefetchAd(PrefetchStatus prefetchStatus);

    void onRunAd(AdInfo adInfo);
}
