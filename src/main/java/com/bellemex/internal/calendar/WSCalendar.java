package com.bellemex.internal.calendar;

/**
 * WSCalendar generic base for creating the calendar events
 */

public abstract class WSCalendar {

    /**
     * Unit conversion from milliseconds to minutes
     */
    protected static final int MILLISECOND_MINUTE_CONVERTION_UNIT = 1000 * 60;

    /**
     * Holds the calendar that stores the events, e.g. {@link ModernCalendar}
     */
    protected BaseCalendar adCalendar;

    /**
     * Returns eventId for the added event
     *
     * @param calendarData the event data
     * @return id of the added event
     * @throws WSCalendarException if the event can't be created
     */
    public abstract long createCalendar(Object calendarData) throws WSCalendarException;

    /**
     * Sets the calendar class, e.g. {@link ModernCalendar}
     *
     * @param adCalendar the calendar that stores the events
     */
    public void setCalendar(BaseCalendar adCalendar) {
        // Replaces any calendar set earlier. RPCCalendar sets a fresh ModernCalendar before every
        // createCalendar call.
        this.adCalendar = adCalendar;
    }

}
