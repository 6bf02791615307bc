package com.bellemex.internal.calendar.ICalParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An alarm trigger of an iCalendar event: an RFC 5545 duration such as "-PT15M" or "P1DT2H",
 * relative to the event start, or an absolute date-time ("20240101T090000Z").
 */
public class ICalDuration {

    private static final Pattern DURATION = Pattern.compile(
            "([+-]?)P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    private final String trigger;

    public ICalDuration(String trigger) {
        this.trigger = trigger == null ? "" : trigger.trim();
    }

    /**
     * The moment the trigger names, for an event starting at start. A trigger that is neither a
     * duration nor a date-time gives the start itself.
     */
    public Date getTime(Date start) {
        Matcher matcher = DURATION.matcher(trigger);
        if (matcher.matches()) {
            int sign = "-".equals(matcher.group(1)) ? -1 : 1;
            long seconds = value(matcher.group(2)) * 7 * 24 * 3600 + value(matcher.group(3)) * 24 * 3600
                    + value(matcher.group(4)) * 3600 + value(matcher.group(5)) * 60 + value(matcher.group(6));
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(start);
            calendar.add(Calendar.SECOND, (int) (sign * seconds));
            return calendar.getTime();
        }
        boolean utc = trigger.endsWith("Z");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        if (utc) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            return dateFormat.parse(trigger);
        } catch (ParseException e) {
            return start;
        }
    }

    private static long value(String group) {
        return group == null ? 0 : Long.parseLong(group);
    }
}
