package com.bellemex.internal.interfaces;

/**
 * The calls an ad's JavaScript makes through the "ad" object.
 */
public interface AdJavaScriptHandler {

    void closeJS();

    void collapseJS();

    void expandJS();

    void pauseAudioJS(String mediaId);

    void playAudioJS(String url, String mediaId);

    void playVideoJS(String url, String mediaId, String closable, String fullscreen, String width, String height);
}
