package com.bellemex.internal.interfaces;

/**
 * Told when the ad's close button is tapped.
 */
public interface OnAdCloseListener {

    void onAdClose();
}
