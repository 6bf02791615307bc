/*
 * Fills the EventInfo fields from a map as soon as it is constructed, so a badly typed value fails
 * the constructor with WSCalendarException.
 */
package com.bellemex.internal.calendar;

import com.bellemex.internal.util.CalendarUtils;

import java.util.Date;
import java.util.HashMap;

class JSONEventInfo extends EventInfo {

	HashMap eventMap;

	public JSONEventInfo(HashMap eventJSON) throws WSCalendarException {
		eventMap = eventJSON;
		parseCalendarEvent();
	}
	
	/**
	 * The value must already be a Long, so another type such as Integer fails the cast and is
	 * reported as INVALID_LONG for that key.
	 */
	private long getCurrentEventValueInLong(String key) throws WSCalendarException{
		long value;
		try {
			value = (Long) eventMap.get(key);
		} catch(ClassCastException ex){
			throw new WSCalendarException(WSCalendarException.ErrorCode.INVALID_LONG,key);
		}
		return value;
	}

	private String getCurrentEventValueInString(String key) throws WSCalendarException{
		String value;
		try {
			value = (String) eventMap.get(key);
		} catch(ClassCastException ex){
			throw new WSCalendarException(WSCalendarException.ErrorCode.INAVLID_STRING,key);
		}
		return value;
	}
	
	protected void parseCalendarEvent() throws WSCalendarException {

		this.title = getCurrentEventValueInString("title");
		this.description = getCurrentEventValueInString("description");
		this.location = getCurrentEventValueInString("location");
		// start and end are milliseconds since the epoch, passed directly to Date.
		this.startDate = new Date(getCurrentEventValueInLong("start"));
		this.endDate = new Date(getCurrentEventValueInLong("end"));
		// Status and transparency are fixed for every JSON event as confirmed and opaque.
		this.status = CalendarUtils.EventStatus.CONFIRMED;
		this.transparency = CalendarUtils.EventTransparency.OPAQUE;
	}
}
