package com.bellemex.internal.calendar;

import com.bellemex.internal.util.CalendarUtils;

import java.util.Date;

/**
 * One event to write to the device calendar, whatever it was read from (ICS or JSON).
 */
abstract class EventInfo {

	protected String title;
	protected String description;
	protected String location;
	protected String rRule;
	protected Date startDate;
	protected Date endDate;
	protected CalendarUtils.EventStatus status;
	protected CalendarUtils.EventTransparency transparency;
}
