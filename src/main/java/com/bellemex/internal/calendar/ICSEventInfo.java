package com.bellemex.internal.calendar;

import com.bellemex.internal.calendar.ICalParser.ICalEvent;
import com.bellemex.internal.util.CalendarUtils;

/**
 * An event read from an ICS file: summary, description, location, dates and recurrence rule.
 */
class ICSEventInfo extends EventInfo {

	public ICSEventInfo(ICalEvent event) {
		this.title = event.getSummary();
		this.description = event.getDescription();
		this.location = event.getLocation();
		this.startDate = event.getStartDate();
		this.endDate = event.getEndDate();
		this.rRule = event.getRecurrnceRule();
		this.status = CalendarUtils.EventStatus.CONFIRMED;
		this.transparency = CalendarUtils.EventTransparency.OPAQUE;
	}
}
