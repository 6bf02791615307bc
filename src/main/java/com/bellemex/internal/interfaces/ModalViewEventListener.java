package com.bellemex.internal.interfaces;

/**
 * Told when a modal view (browser, expanded ad) covers the ad and when it goes.
 */
public interface ModalViewEventListener {

    void onModalViewShown();

    void onModalViewDismissed();
}
