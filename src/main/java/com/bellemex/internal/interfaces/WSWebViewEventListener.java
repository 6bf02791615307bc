package com.bellemex.internal.interfaces;

/**
 * Told by an ad web view when its page has loaded and when a calendar ad is tapped.
 */
public interface WSWebViewEventListener {

    void onUrlFullyLoaded();

    void onCalendarAdClicked(String calendarUrl, String calendarClickUrl);
}
