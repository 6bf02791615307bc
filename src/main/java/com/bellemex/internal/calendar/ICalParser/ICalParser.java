/*
 * Parses iCalendar text into ICal objects using regular expressions. parseICal finds each
 * VCALENDAR block and reads its VERSION and PRODID through getValue. It then finds every
 * BEGIN:V…/END:V… component, takes the component name with parseName, collects its allowed
 * properties with parseComponent and its VALARM blocks with getAlarms, and adds them to the ICal.
 * The constructor builds propertiesList once, and every later parse reads it without changing it.
 */
package com.bellemex.internal.calendar.ICalParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ICalParser {
    /**
     * Maps lower-case component names to a regex alternation of property names allowed in that
     * component. The keys must stay lower-case because parseComponent lowercases the name before
     * the lookup.
     */
    private HashMap<String, String> propertiesList; // container for valid

    // component property
    // names. This list will be
    // generated once and then
    // re-used

    private String xprops = "x-[^:;]+";

    /**
     * Matches a word character followed by at least one more non-':'/';' character. As the last
     * alternative it accepts any property name of two or more characters, such as "FOO" in
     * "FOO:bar".
     */
    private String ianaprops = "[\\w]+[^:;]+";

    public ICalParser() {
        createPropertiesList();
    }

    private void createPropertiesList() {
        propertiesList = new HashMap<String, String>();

        propertiesList.put("event", "dtstamp" + "|" + "uid" + "|" + "dtstart" + "|" + "class" + "|"
                + "created" + "|" + "description" + "|" + "geo" + "|" + "last-mod" + "|" + "location" + "|"
                + "organizer" + "|" + "priority" + "|" + "seq" + "|" + "status" + "|" + "summary" + "|" + "transp"
                + "|" + "url" + "|" + "recurid" + "|" + "rrule" + "|" + "dtend" + "|" + "duration" + "|" + "attach"
                + "|" + "attendee" + "|" + "categories" + "|" + "comment" + "|" + "contact" + "|" + "exdate" + "|"
                + "rstatus" + "|" + "related" + "|" + "resources" + "|" + "rdate" + "|" + xprops + "|" + ianaprops);

        propertiesList.put("freebusy", "dtstamp" + "|" + "uid" + "|" + "contact" + "|" + "dtstart" + "|" + "dtend" + "|"
                + "organizer" + "|" + "url" + "|" + "attendee" + "|" + "comment" + "|" + "freebusy" + "|" + "rstatus"
                + "|" + xprops + "|" + ianaprops);

        propertiesList.put("journal", "dtstamp" + "|" + "uid" + "|" + "class" + "|" + "created" + "|" + "dtstart" + "|"
                + "last-mod" + "|" + "organizer" + "|" + "recurid" + "|" + "seq" + "|" + "status" + "|" + "summary"
                + "|" + "url" + "|" + "rrule" + "|" + "attach" + "|" + "attendee" + "|" + "categories" + "|"
                + "comment" + "|" + "contact" + "|" + "description" + "|" + "exdate" + "|" + "related" + "|" + "rdate"
                + "|" + "rstatus" + "|" + xprops + "|" + ianaprops);

        propertiesList.put("todo", "dtstamp" + "|" + "uid" + "|" + "class" + "|" + "completed" + "|" + "created" + "|"
                + "description" + "|" + "dtstart" + "|" + "geo" + "|" + "last-mod" + "|" + "location" + "|" + "organizer"
                + "|" + "percent" + "|" + "priority" + "|" + "recurid" + "|" + "seq" + "|" + "status" + "|" + "summary"
                + "|" + "url" + "|" + "rrule" + "|" + "due" + "|" + "duration" + "|" + "attach" + "|" + "attendee" + "|"
                + "categories" + "|" + "comment" + "|" + "contact" + "|" + "exdate" + "|" + "rstatus" + "|" + "related"
                + "|" + "resources" + "|" + "rdate" + "|" + xprops + "|" + ianaprops);

        propertiesList.put("alarm", "trigger" + "|" + "action" + "|" + "description" + "|" + xprops + "|" + ianaprops);

    }

    private List<ICalAlarm> getAlarms(String src) {
        // The reluctant (.*\r?\n)+? makes each match end at the nearest END:VALARM, so two alarms
        // in a row give two entries instead of one.
        ArrayList<String> alarmsEntries = match(src, "BEGIN:VALARM\\r?\\n(.*\\r?\\n)+?END:VALARM", 0);
        List<ICalAlarm> alarms = new ArrayList<ICalAlarm>();

        for (String alarmString : alarmsEntries) {
            ICalAlarm alarm = new ICalAlarm();
            ArrayList<String> matches = match(alarmString, propertiesList.get("alarm") + "(:;).*", 0);
            for (String m : matches) {
                String property = m.replaceAll("(:;).*$/", "");
                ICalProperty property_value = getValue(property, alarmString);
                alarm.add(property.toLowerCase(), property_value);
            }
            alarms.add(alarm);
        }
        return alarms;
    }

    private Map<String, List<ICalProperty>> parseComponent(String component, String src) {
        Map<String, List<ICalProperty>> propertyEntries;
        // Unfolds continuation lines by deleting a line break together with the whitespace after
        // it. For example, "DESCRIPTION:Long\r\n text" becomes "DESCRIPTION:Longtext".
        src = src.replaceAll("\\r?\\n[\\s]+", "");
        // String.replaceAll has no MULTILINE flag, so ^ anchors only at the start of src. This
        // clears the text of the opening BEGIN line and leaves its line break in place.
        src = src.replaceAll("(^BEGIN|^END):.*", "");
        // match compiles with CASE_INSENSITIVE and MULTILINE, so ^ anchors at every line start and
        // lower-case names in the table still match upper-case input.
        ArrayList<String> matches = match(src, "^(?:" + propertiesList.get(component.toLowerCase()) + ")[:;].*", 0);

        // When no line qualifies, the method returns null and parseICal leaves the component out.
        if (null == matches || matches.isEmpty()) {
            return null;
        }

        propertyEntries = new HashMap<String, List<ICalProperty>>();
        List<ICalProperty> p;
        for (String m : matches) {
            // The name is the text before the first ':' or ';'. For example,
            // "SUMMARY;LANGUAGE=en:Meeting" gives "SUMMARY".
            String property = m.replaceAll("[:;].*$", "");
            p = propertyEntries.get(property.toLowerCase());
            if (null == p) {
                p = new ArrayList<ICalProperty>();
                propertyEntries.put(property.toLowerCase(), new ArrayList<ICalProperty>());
            }

            ICalProperty property_value = getValue(property, m);
            p.add(property_value);
            // Stores the list under the lower-cased name, so repeated properties collect their
            // values in order of appearance.
            propertyEntries.put(property.toLowerCase(), p);
        }
        return propertyEntries;
    }

    /**
     * Case-sensitive. It returns the text after "BEGIN:V" up to the first whitespace, for example
     * "EVENT" from "BEGIN:VEVENT\r\n".
     */
    private String parseName(String src) {
        Matcher match = mmatch(src, "BEGIN:V([^\\s]+)");
        String trimmed = match.group(1);
        return trimmed;
    }

    /**
     * type is inserted into the pattern as a regex, and find() takes its first occurrence in src.
     * Group 2 holds the ";key=value" parameters and group 3 holds the value up to the end of the
     * line. For example, "SUMMARY;LANGUAGE=en:Meeting" gives value "Meeting" and params
     * {LANGUAGE=en}. The method returns null when nothing matches.
     */
    public ICalProperty getValue(String type, String src) {
        String entry = src.trim();

        Pattern pattern = Pattern.compile("(" + type + ")((?:;[^=]*=[^;:\n]*)*):([^\n\r]*)");
        Matcher ret = pattern.matcher(entry);

        String val;
        Map<String, String> props;
        if (ret.find()) {
            val = ret.group(3);
            props = new HashMap<String, String>();

            String keyValuePairsText = ret.group(2);
            if (keyValuePairsText.length() > 0) {
                // substring(1) drops the leading ';' so that split does not produce an empty first
                // element.
                String[] pairs = keyValuePairsText.substring(1).split(";");

                for (String pair : pairs) {

                    String[] parts = pair.split("=");
                    // A part without '=' is stored with itself as both key and value.
                    if (parts.length > 1) {
                        props.put(parts[0], parts[1]);
                    } else {
                        props.put(parts[0], parts[0]);
                    }
                }
            }

        } else {
            return null;
        }

        ICalProperty iCalProperty = new ICalProperty(type, val, props);
        return iCalProperty;
    }

    /**
     * Returns the requested group of each non-overlapping match, matching case-insensitively with
     * per-line anchors. It returns an empty list when nothing matches.
     */
    public ArrayList<String> match(String src, String pattern, int group) {
        ArrayList<String> ret = new ArrayList<String>();
        Pattern pat = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher match = pat.matcher(src);
        while (match.find()) {
            ret.add(match.group(group));
        }
        return ret;
    }

    /**
     * Unlike match, this is case-sensitive. It returns the matcher already positioned on the first
     * match, or null.
     */
    public Matcher mmatch(String src, String pattern) {
        Pattern pat = Pattern.compile(pattern);
        Matcher matcher = pat.matcher(src);
        if (matcher.find()) {
            return matcher;
        } else {
            return null;
        }
    }

    public ICal parseICal(String content) throws ICalParseException {
        ICal ical = null;
        ArrayList<String> icalEntries;
        ICalProperty icalProperty = null;

        icalEntries = match(content, "BEGIN:VCALENDAR\\r?\\n(.*\\r?\\n)+?END:VCALENDAR", 0);
        if (null == icalEntries || icalEntries.isEmpty()) {
            // Thrown when the content has no complete VCALENDAR block.
            throw new ICalParseException();
        }

        for (String contentEntry : icalEntries) {
            ical = new ICal();
            icalProperty = getValue("VERSION", contentEntry);
            ical.setVersion(icalProperty);

            icalProperty = getValue("PRODID", contentEntry);
            ical.setProdid(icalProperty);

            // Without this removal, the component pattern's V.*? would also match the enclosing
            // VCALENDAR.
            contentEntry = contentEntry.replaceAll("BEGIN:VCALENDAR\\r?\\n", "");

            // The backreference \1 requires END to carry the same name as BEGIN. So a VEVENT that
            // contains a VALARM matches as one whole component, and the alarm is consumed inside
            // it.
            ArrayList<String> calendarComponents = match(contentEntry, "BEGIN:(V.*?)\\r?\\n(.*\\r?\\n)+?END:\\1", 0);

            for (String component : calendarComponents) {
                String componentName = parseName(component);
                Map<String, List<ICalProperty>> componentContent = parseComponent(componentName, component);
                List<ICalAlarm> alarms = getAlarms(component);
                if (componentContent != null) {
                    ical.add(componentName, componentContent, alarms);
                }
            }
        }

        return ical;
    }
}
