package com.bellemex.internal.interfaces;

/**
 * Told when the screen turns on or off during a video.
 */
public interface ScreenLockListener {

    void onLocked(boolean screenOn);
}
