/*
 * Downloads an iCalendar file from a URL, parses it and stores each event, with reminders from its
 * alarms, through adCalendar inherited from WSCalendar. createCalendar runs these steps in order
 * and turns download and parse failures into WSCalendarException codes. eventId and eventInfo hold
 * the event currently being stored, so the helper methods can share it.
 */
package com.bellemex.internal.calendar;

import com.bellemex.exception.NetworkException;
import com.bellemex.internal.calendar.ICalParser.ICal;
import com.bellemex.internal.calendar.ICalParser.ICalAlarm;
import com.bellemex.internal.calendar.ICalParser.ICalEvent;
import com.bellemex.internal.calendar.ICalParser.ICalParseException;
import com.bellemex.internal.calendar.ICalParser.ICalParser;
import com.bellemex.internal.managers.HttpManager;
import com.bellemex.internal.util.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ICSCalendar extends WSCalendar {

	private HttpManager httpManager;
	private Long eventId;
	private EventInfo eventInfo;
	private final String userAgent;
	private ICal calendar;

	public ICSCalendar(HttpManager httpManager, String userAgent) {
		this.httpManager = httpManager;
		this.userAgent = userAgent;
	}

	/**
	 * Inserts the current eventInfo into the calendar id held by adCalendar and returns the new
	 * row id.
	 */
	private Long adEvent(){
		return adCalendar.addEvent(adCalendar.calendarId, eventInfo);
	}

	/**
	 * Removes reminders already on eventId, then adds one per alarm, each offset from the event's
	 * start. A reminder insert returning 0 stops with CALENDAR_REMINDER_ADD_FAIL, and events
	 * already inserted stay in the calendar.
	 */
	private void adReminder(ICalEvent event) throws WSCalendarException{
		adCalendar.deleteReminders(eventId);
		for (ICalAlarm alarm : event.getAlarms()) {
			long minutes = alarm.getTriggerDurationInMinutes(event.getStartDate());

			if(adCalendar.addReminder(eventId, minutes)==0l){
				throw new WSCalendarException(WSCalendarException.ErrorCode.CALENDAR_REMINDER_ADD_FAIL);
			}
		}
	}

	/**
	 * The input must be a String URL, and any other type is reported as INVALID_CALENDAR_DATATYPE.
	 */
	private String convertCalendarSourceToString(Object calendarInput) throws WSCalendarException {
		String str;
		try{
			str = (String) calendarInput;
		} catch(ClassCastException ex){
			throw new WSCalendarException(WSCalendarException.ErrorCode.INVALID_CALENDAR_DATATYPE,"ICS url");
		}

		return str;
	}

	private InputStream fetchCalender(String url) throws NetworkException, IOException{
			return getDownloadStream(url);
	}

	/**
	 * An IOException while reading the stream becomes an ICalParseException, so createCalendar
	 * reports it as ICS_PARSING_EXP, not IO_EXCEPTION.
	 */
	private ICal getCalendar(final InputStream stream)
	throws ICalParseException {
		ICal calendarItem;

		try{
			final String calendarAsText = IOUtils.convertInputStreamToString(stream);
			calendarItem = new ICalParser().parseICal(calendarAsText);
		} catch (IOException e){
			throw new ICalParseException();
		}

		return calendarItem;
	}

	private InputStream getDownloadStream(final String url)
	throws NetworkException, IOException {
		InputStream stream = null;
			stream = this.httpManager.getResponseStream(url, this.userAgent) ;
		return stream;
	}

	private void storeCalendarEvent() throws WSCalendarException{
		List<ICalEvent> events = calendar.getEvents();

		for(ICalEvent event : events){
			eventInfo = new ICSEventInfo(event);
			eventId = adEvent();
			if(eventId!=null){
				// Reminders are skipped for events without a start date, because alarm offsets are
				// computed from it.
				if(eventInfo.startDate!=null){
					adReminder(event);
				}
			}
		}
	}

	public long createCalendar(Object calendarInput) throws WSCalendarException{
		
		String url = convertCalendarSourceToString(calendarInput);
		try {
			calendar = getCalendar(fetchCalender(url));
			storeCalendarEvent();
		}catch(FileNotFoundException ex){
			throw new WSCalendarException(WSCalendarException.ErrorCode.FILE_NOT_FOUND, url);
		} catch (IOException e) {
			throw new WSCalendarException(WSCalendarException.ErrorCode.IO_EXCEPTION);
		} catch (NetworkException e) {
			throw new WSCalendarException(WSCalendarException.ErrorCode.NETWORK_EXCEPTION);
		} catch (ICalParseException e) {
			throw new WSCalendarException(WSCalendarException.ErrorCode.ICS_PARSING_EXP);
		}
		// With no events, eventId keeps its earlier value; a null id is returned as zero.
		return eventId == null ? 0l : eventId;
	}

}
