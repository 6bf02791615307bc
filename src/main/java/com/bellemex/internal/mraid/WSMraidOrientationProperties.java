package com.bellemex.internal.mraid;

/**
 * An MRAID ad's orientation properties: whether the screen may rotate while the ad is expanded,
 * and the orientation it forces (NONE by default).
 */
public class WSMraidOrientationProperties {
   boolean allowOrientationChange = true;
   WSMraid.FORCE_ORIENTATION_PROPERTIES forceOrientation = WSMraid.FORCE_ORIENTATION_PROPERTIES.NONE;
}
