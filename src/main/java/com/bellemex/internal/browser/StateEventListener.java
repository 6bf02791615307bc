package com.bellemex.internal.browser;

/**
 * Told when the in-app browser is ready, shown or dismissed, or could not start.
 */
public interface StateEventListener {

    void onReady();

    void onShown();

    void onDismissed();

    void onError(WSInternalBrowserException exception);
}
