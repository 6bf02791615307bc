package com.bellemex.internal.calendar.ICalParser;

/**
 * The text is not an iCalendar (it has no VCALENDAR block).
 */
public class ICalParseException extends Exception {

    public ICalParseException() {
        super("No VCALENDAR found in the calendar data.");
    }
}
