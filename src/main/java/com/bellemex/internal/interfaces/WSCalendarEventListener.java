package com.bellemex.internal.interfaces;

/**
 * Told whether calendar events of an ad were saved or the user cancelled.
 */
public interface WSCalendarEventListener {

    void onCalendarItemSaved();

    void onAddCalendarEventAttemptCancelled();
}
