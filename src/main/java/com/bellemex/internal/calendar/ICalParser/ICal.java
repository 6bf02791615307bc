package com.bellemex.internal.calendar.ICalParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The iCalendar object.
 * Components and properties defined in the specification go here.
 */
@SuppressWarnings("unused")
public class ICal {
    /**
     * Both stay null until the parser sets them.
     */
    private ICalProperty version = null;
    private ICalProperty prodid = null;
    private List<ICalEvent> events;
    private List<ICalEvent> todos;
    private List<ICalEvent> journals;
    private List<ICalEvent> freebusys;

    public ICal() {
        this.events = new ArrayList<ICalEvent>();
        this.todos = new ArrayList<ICalEvent>();
        this.journals = new ArrayList<ICalEvent>();
        this.freebusys = new ArrayList<ICalEvent>();
    }

    /**
     * Add an event to the iCalendar.
     *
     * @param name    type of event, ex: EVENT, TODO
     * @param params  maps the properties to the iCal components
     * @param subNodes containing alarms
     */
    public void add(String name, Map<String, List<ICalProperty>> params, List<ICalAlarm> subNodes) {
        name = name.toLowerCase();
        try {
            // A ParseException, such as a missing or unparseable dtstart or dtend, drops only this
            // component. It is logged and the rest of the file still loads.
            ICalEvent event = new ICalEvent(params);

            // Read all events into local lists. This makes referencing later easier.
            if (name.equals("todo")) {
                todos.add(event);
            } else if (name.equals("journal")) {
                journals.add(event);
            } else if (name.equals("freebusy")) {
                freebusys.add(event);
            } else if (name.equals("event")) {
                events.add(event);
            }

            if (subNodes != null) {
                // Set after the event was listed. The list holds the same object, so the alarms
                // are still visible through getEvents.
                event.setAlarms(subNodes);
            }


        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ICalEvent> getEvents() {
        return events;
    }

    public ICalProperty getVersion() {
        return version;
    }

    /**
     * @param prodid the prodid to set
     */
    public void setProdid(ICalProperty prodid) {
        this.prodid = prodid;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(ICalProperty version) {
        this.version = version;
    }

}
