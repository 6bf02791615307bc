/*
 * Declares thirteen calls with the mraid_ prefix for the script to invoke; every argument arrives
 * as a string, and only mraid_getCurrentPosition and mraid_getOrientation return a value to the
 * script, while the rest are one-way commands.
 */
package com.bellemex.internal.interfaces;

/**
 * The MRAID calls an ad's JavaScript makes through the "ws_ad" object.
 */
public interface MraidScriptHandler {

    void mraid_close();

    void mraid_createCalendarEntry(String calendarObject);

    void mraid_expand(String url);

    String mraid_getCurrentPosition();

    int mraid_getOrientation();

    void mraid_log(String message);

    void mraid_open(String url);

    void mraid_playVideo(String url);

    void mraid_resize();

    void mraid_setExpandProperties(String expandProperties);

    void mraid_setOrientationProperties(String orientationProperties);

    void mraid_setResizeProperties(String resizeProperties, String customClosePosition);

    void mraid_storePicture(String uri);
}
