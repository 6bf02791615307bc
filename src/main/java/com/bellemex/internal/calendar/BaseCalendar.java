/*
 * Holds the id of the device calendar to write to, plus the abstract insert and delete operations
 * that a calendar backend provides. storeCalendarEvents walks a parsed iCalendar and inserts each
 * event into that calendar. It then rebuilds the event's reminders from its alarms. A null
 * calendarId means no usable calendar was found, and hasCalendar reports false.
 */
package com.bellemex.internal.calendar;

import android.content.Context;
import android.net.Uri;

import com.bellemex.internal.calendar.ICalParser.ICal;
import com.bellemex.internal.calendar.ICalParser.ICalAlarm;
import com.bellemex.internal.calendar.ICalParser.ICalEvent;

import java.util.List;

public abstract class BaseCalendar {
	private static final int MILLISECOND_MINUTE_CONVERTION_UNIT = 60000;
	protected Context context;
	protected Long calendarId;
	protected EventInfo eventInfo;
	
	public boolean hasCalendar() {
		return null == calendarId ?  false  :  true;
	}

	public boolean isDeviceHasCalendar() {
		return null == calendarId ?  false  :  true;
	}
	

	
	/**
	 * Subclasses return the new row id from addEvent and addReminder, and callers in this package
	 * treat 0 as a failed insert.
	 */
	protected abstract Long  getCalendarId(Uri calendarUri);
	protected abstract Uri getCalendarBaseUri();
	protected abstract long addEvent(Long calendarId, EventInfo event);
	protected abstract long addReminder(Long eventId, long reminderMinutes);
	protected abstract void deleteReminders(Long eventId);
	
	protected long addEvent(ICalEvent event){
		return addEvent(calendarId,new ICSEventInfo(event));
	}
	
	protected void storeCalendarEvents(ICal calendar) throws WSCalendarException {
		List<ICalEvent> events = calendar.getEvents();
		for(ICalEvent e : events){
			long eventId = addEvent(calendarId,new ICSEventInfo(e));
			if(e.getStartDate()!=null){
				
				// Alarm offsets are measured from the start date, so reminders are only rebuilt
				// for events that have one. Reminders already on the id are removed first, so only
				// the event's own alarms remain.
				deleteReminders(eventId);
				List<ICalAlarm> alarms = e.getAlarms();
				for (ICalAlarm alarm : alarms){
					long minutes = alarm.getTriggerDurationInMinutes(e.getStartDate());
					addReminder(eventId,minutes);
				}
			}
		}
	}
	
}
