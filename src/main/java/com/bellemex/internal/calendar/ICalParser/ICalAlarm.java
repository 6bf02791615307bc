/*
 * Holds an alarm's action, description and trigger properties along with a reminder offset in
 * whole minutes. The offset is given directly, derived from two dates, or worked out from the
 * trigger on first request.
 */
package com.bellemex.internal.calendar.ICalParser;

import java.util.Date;

public class ICalAlarm {

    public static final int MILLISECOND_MINUTE_CONVERTION_UNIT = 1000 * 60;
    ICalProperty action;
    ICalProperty description;
    ICalProperty trigger;
    private int duration;

    public ICalAlarm() {
        this(0);
    }

    public ICalAlarm(int duration) {
        this.duration = duration;
    }

    public ICalAlarm(Date start, Date end) {
        this();
        // Whole minutes between the dates with the sign dropped: a start of 10:00 and an end of
        // 09:30 give -30, stored as 30, and a 90-second gap truncates to 1.
        long duration = (end.getTime() - start.getTime()) / MILLISECOND_MINUTE_CONVERTION_UNIT;
        this.duration = (int) (duration < 0 ? -duration : duration);
    }

    /**
     * Names match case-sensitively; any other name is ignored, and a repeated name overwrites the
     * earlier property.
     */
    public void add(String name, ICalProperty property) {
        if (name.equals("trigger")) {
            this.trigger = property;
        } else if (name.equals("action")) {
            this.action = property;
        } else if (name.equals("description")) {
            this.description = property;
        }
    }

    public long getTriggerDurationInMinutes(Date starDate) {
        // Computed from the trigger when no offset was given and a trigger is set. The result is
        // cached unless it comes out as 0.
        if (this.duration == 0 && this.trigger != null) {
            String trigger = this.trigger.getValue();
            ICalDuration ic = new ICalDuration(trigger);
            Date endDuration = ic.getTime(starDate);
            long duration = (endDuration.getTime() - starDate.getTime()) / MILLISECOND_MINUTE_CONVERTION_UNIT;
            this.duration = (int) (duration < 0 ? -duration : duration);
        }
        return this.duration;
    }

}
