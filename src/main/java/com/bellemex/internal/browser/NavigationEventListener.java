package com.bellemex.internal.browser;

/**
 * Told how page loads in the in-app browser go.
 */
public interface NavigationEventListener {

    void onPageLoadStarted();

    void onPageLoadFinished();

    void onPageLoadFailed();

    void onPageLoadAborted();
}
