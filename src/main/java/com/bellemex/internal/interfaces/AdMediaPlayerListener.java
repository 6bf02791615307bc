package com.bellemex.internal.interfaces;

/**
 * Told by the ad's audio and video players how playback goes.
 */
public interface AdMediaPlayerListener {

    void onStart(boolean fromCache);

    void onStop();

    void onPause();

    void onComplete();

    void onError(int what, int extra);
}
