package com.bellemex.internal.calendar.ICalParser;

import com.bellemex.internal.mraid.WSMraid;
import com.bellemex.internal.util.CalendarUtils;
import com.bellemex.internal.util.DateParser;
import com.bellemex.internal.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Calendar event class.
 */

@SuppressWarnings("unused")
public class ICalEvent {
    private String description, action, summary, location;
    private String recurrenceRule;
    private boolean status;
    private Date startDate, endDate;
    /**
     * Null unless ICal.add passes sub-nodes or the JSON carries a reminder.
     */
    List<ICalAlarm> alarms;

    /**
     * Create a new calendar event.
     *
     * @param params the mapped properties
     * @throws ParseException when the start or end date is missing or invalid
     */
    public ICalEvent(Map<String, List<ICalProperty>> params) throws ParseException {
        description = get(params, "description", "");
        action = get(params, "action", "");
        summary = get(params, "summary", "");
        location = get(params, "location", "");
        recurrenceRule = get(params, "rrule", "");
        // Always passed through CalendarUtils, even as an empty string when there is no rrule.
        recurrenceRule = CalendarUtils.createEventRRule(recurrenceRule);
        status = true;
        // getDate throws when either date is absent, so every ICS event built here has both dates.
        startDate = getDate(params, "dtstart");
        endDate = getDate(params, "dtend");
    }

    /**
     * Create a new calendar event from JSONObject.
     * Start and end are required; location, summary, description, recurrence
     * and reminder are optional. The reminder is either a number of milliseconds
     * or a date.
     *
     * @param JSONCalendar the event properties
     */

    public ICalEvent(JSONObject JSONCalendar) {
        if (JSONCalendar != null) {
            String start = JSONCalendar.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.START));
            String end = JSONCalendar.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.END));
            // With a blank start or end, every field stays null and status stays false.
            if (StringUtils.isBlank(start) || StringUtils.isBlank(end)) {
                return;
            }
            startDate = DateParser.parse(start);
            endDate = DateParser.parse(end);
            // optString returns an empty string for a missing key, so these are never null here.
            location = JSONCalendar.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.LOCATION));
            summary = JSONCalendar.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.SUMMARY));
            description = JSONCalendar.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.DESCRIPTION));
            status = true;
            recurrenceRule = CalendarUtils.createEventRRule(JSONCalendar.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.RECURRENCE)));
            String reminder = JSONCalendar.optString(WSMraid.getCalendarEventParametersName(WSMraid.CALENDAR_EVENT_PARAMETERS.REMINDER));
            if (!StringUtils.isBlank(reminder)) {
                alarms = new ArrayList<>();
                if (StringUtils.isInteger(reminder)) {
                    // The reminder is taken as milliseconds and divided with integer division. For
                    // example, 900000 gives 15, and anything below 60000 gives 0.
                    int minutes = Integer.parseInt(reminder) / ICalAlarm.MILLISECOND_MINUTE_CONVERTION_UNIT;
                    alarms.add(new ICalAlarm(minutes));
                } else if (DateParser.parse(reminder) != null && this.startDate != null) {
                    // A date reminder becomes its distance from the start in minutes. For example,
                    // 15 minutes before the start gives 15.
                    alarms.add(new ICalAlarm(DateParser.parse(reminder), this.startDate));
                }
            }
        }
    }

    /**
     * Retrieve a mapped property object.
     *
     * @param params      <code>Map</code> of properties
     * @param name        name of the property
     * @param default_val value used when the property is missing
     * @return the properties value, if the property is missing
     * return the default_val.
     */
    private String get(Map<String, List<ICalProperty>> params, String name, String default_val) {
        // When a property repeats, only its first value is used.
        List<ICalProperty> list = params.get(name);

        if (list == null || list.isEmpty()) {
            return default_val;
        }

        return params.get(name).get(0).getValue();
    }

    /**
     * Fetch a date from the <code>params</code> map.
     *
     * @param params <code>Map</code> of properties
     * @param type   type of date
     * @return a <code>Date</code> object
     * @throws ParseException if the date can't be parsed
     */
    private Date getDate(Map<String, List<ICalProperty>> params, String type) throws ParseException {
        // The form yyyyMMdd'T'HHmmss is read in UTC when it ends in Z, in the zone of a TZID
        // parameter, and otherwise in the default time zone. A date-only value is that day's start.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss");

        // Sentinel for a missing property. A property whose value is literally INVALID is rejected
        // the same way.
        String invalid = "INVALID";
        String date = get(params, type, invalid);

        if (date.equals(invalid))
            throw new ParseException("Invalid date on the ICS file", 0);

        Map<String, String> dateParams = params.get(type).get(0).getParams();
        if (date.endsWith("Z")) {
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else if (dateParams != null && dateParams.containsKey("TZID")) {
            df.setTimeZone(TimeZone.getTimeZone(dateParams.get("TZID")));
        }
        if (date.length() == 8) {
            df.applyPattern("yyyyMMdd");
        }
        return df.parse(date);
    }

    public String getAction() {
        return action;
    }

    public List<ICalAlarm> getAlarms() {
        return this.alarms;
    }

    public String getDescription() {
        return description;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getLocation() {
        return location;
    }

    public String getRecurrnceRule() {
        return recurrenceRule;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * True for any event built from ICS, and for JSON events with both dates present.
     */
    public boolean getStatus() {
        return status;
    }

    public String getSummary() {
        return summary;
    }

    public void setAlarms(List<ICalAlarm> alarms) {
        this.alarms = alarms;
    }

}
