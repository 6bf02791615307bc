package com.bellemex.internal.interfaces;

/**
 * Told when a splash ad dialog starts closing and when it has closed.
 */
public interface WSSplashListener {

    void onSplashClosing();

    void onSplashClosed();
}
