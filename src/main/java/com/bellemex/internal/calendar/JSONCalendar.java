/*
 * Stores one event described by a HashMap, plus an optional reminder, through adCalendar inherited
 * from WSCalendar, and returns the new event id.
 */
package com.bellemex.internal.calendar;

import java.util.HashMap;

public class JSONCalendar extends WSCalendar {

	EventInfo eventInfo;
	long eventId;
	HashMap eventMap;


	/**
	 * Throws CALENDAR_EVENT_ADD_FAIL when the insert returns 0, so createCalendar never returns 0.
	 */
	private long addEvent() throws WSCalendarException{
		long eventId= adCalendar.addEvent(adCalendar.calendarId, eventInfo);
		if(eventId==0){
			throw new WSCalendarException(WSCalendarException.ErrorCode.CALENDAR_EVENT_ADD_FAIL);
		}
		return eventId;
	}

	// The reminder value is given in milliseconds
	private long addReminder() throws WSCalendarException{
		
		// Integer division truncates, so 900000 ms gives 15 minutes and 90000 ms gives 1.
		Long minutes = getEventReminderValueInLong()/60000;
		long reminderAddResult = adCalendar.addReminder(eventId, minutes);
		
		if(reminderAddResult == 0){
			throw new WSCalendarException(WSCalendarException.ErrorCode.CALENDAR_REMINDER_ADD_FAIL);
		}
		return reminderAddResult;
	}

	private HashMap convertCalendarSourceToHashMap(Object calendarSource) throws WSCalendarException {
		
		HashMap jsonMap;

		try {
			jsonMap = (HashMap)calendarSource;
		} catch (ClassCastException ex){
			throw new WSCalendarException(WSCalendarException.ErrorCode.INVALID_CALENDAR_DATATYPE,"JSON");
		}
		return jsonMap;
	}

	private long getEventReminderValueInLong() throws WSCalendarException {
		long reminderValue;
		try {
			// The value is read through toString, so a number or a numeric string such as "600000"
			// is accepted, and anything else gives INVALID_LONG.
			reminderValue = Long.parseLong(eventMap.get("reminder").toString());
		} catch(NumberFormatException ex){
			throw new WSCalendarException(WSCalendarException.ErrorCode.INVALID_LONG, "reminder");
		}
		return reminderValue;
	}

	private boolean hasAnyReminder(){
		return (eventMap.containsKey("reminder") && eventMap.get("reminder")!=null);
	}

	public long createCalendar(Object calendarInput) throws WSCalendarException{
		
		eventMap = convertCalendarSourceToHashMap(calendarInput);
		eventInfo = new JSONEventInfo(eventMap);
		
		eventId = addEvent(); // add event

		// A reminder is added only when the "reminder" key is present with a non-null value, and
		// otherwise the event is stored without one.
		if(hasAnyReminder()){
			addReminder();
		}
		return eventId;
	}
}
