package com.bellemex.internal.util;

import android.provider.CalendarContract;

import com.bellemex.internal.calendar.ICalParser.ICalEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calendar helpers: event status and transparency, recurrence rules and events from MRAID JSON.
 */
public final class CalendarUtils {

    private static final String[] WEEK_DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /**
     * An event's status, with the value the device calendar stores for it.
     */
    public enum EventStatus {
        TENTATIVE(CalendarContract.Events.STATUS_TENTATIVE),
        CONFIRMED(CalendarContract.Events.STATUS_CONFIRMED),
        CANCELED(CalendarContract.Events.STATUS_CANCELED);

        private final int status;

        EventStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }
    }

    /**
     * Whether an event blocks its time (opaque) or not (transparent).
     */
    public enum EventTransparency {
        OPAQUE,
        TRANSPARENT
    }

    private CalendarUtils() {
    }

    /**
     * An event from the JSON an MRAID ad gives to createCalendarEvent.
     */
    public static ICalEvent buildCalendarEvent(JSONObject calendarObject) {
        return new ICalEvent(calendarObject);
    }

    /**
     * The RRULE value for a recurrence: an iCalendar rule is taken as it is (without an "RRULE:"
     * prefix); a W3C calendar repeat rule (JSON with frequency, interval, expires, daysInWeek,
     * daysInMonth, monthsInYear) is translated. Null when there is no recurrence or the JSON is
     * malformed.
     */
    public static String createEventRRule(String recurrence) {
        if (StringUtils.isBlank(recurrence)) {
            return null;
        }
        String rule = recurrence.trim();
        if (!rule.startsWith("{")) {
            return rule.regionMatches(true, 0, "RRULE:", 0, 6) ? rule.substring(6) : rule;
        }
        JSONObject repeatRule;
        try {
            repeatRule = new JSONObject(rule);
        } catch (JSONException e) {
            return null;
        }
        StringBuilder rRule = new StringBuilder("FREQ=").append(repeatRule.optString("frequency").toUpperCase(Locale.ENGLISH));
        if (repeatRule.optInt("interval", 0) > 1) {
            rRule.append(";INTERVAL=").append(repeatRule.optInt("interval"));
        }
        Date expires = DateParser.parse(repeatRule.optString("expires"));
        if (expires != null) {
            SimpleDateFormat untilFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
            untilFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            rRule.append(";UNTIL=").append(untilFormat.format(expires));
        }
        JSONArray daysInWeek = repeatRule.optJSONArray("daysInWeek");
        if (daysInWeek != null && daysInWeek.length() > 0) {
            rRule.append(";BYDAY=");
            for (int i = 0; i < daysInWeek.length(); i++) {
                rRule.append(i > 0 ? "," : "").append(WEEK_DAYS[daysInWeek.optInt(i) % 7]);
            }
        }
        appendList(rRule, "BYMONTHDAY", repeatRule.optJSONArray("daysInMonth"));
        appendList(rRule, "BYMONTH", repeatRule.optJSONArray("monthsInYear"));
        return rRule.toString();
    }

    private static void appendList(StringBuilder rRule, String name, JSONArray values) {
        if (values != null && values.length() > 0) {
            rRule.append(';').append(name).append('=');
            for (int i = 0; i < values.length(); i++) {
                rRule.append(i > 0 ? "," : "").append(values.optInt(i));
            }
        }
    }
}
