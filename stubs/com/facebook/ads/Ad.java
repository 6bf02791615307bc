/*
 * Stand-in for Facebook Audience Network's ad type (com.facebook.ads.Ad): what the ad's listener
 * is told about. The app only passes it on.
 */
package com.facebook.ads;

public interface Ad {
}
