/*
 * Implements BaseCalendar on the Android CalendarContract provider. The constructor looks up the
 * first visible calendar once. Events and reminders are then inserted and deleted through the
 * ContentResolver, with new row ids taken from the returned URIs.
 */
package com.bellemex.internal.calendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.util.TimeZone;

public class ModernCalendar extends BaseCalendar {
	/**
	 * Column 0 of this projection is the calendar _ID, which PROJECTION_ID_INDEX reads.
	 */
	private final String[] CALENDAR_PROJECTION = new String[] { Calendars._ID, Calendars.VISIBLE }; 
	private static final int PROJECTION_ID_INDEX = 0;
	private static final String  CALENDAR_SELECTION = Calendars.VISIBLE + "=1";

	public ModernCalendar(Context context){
		this.context = context;
		Uri uri = getCalendarBaseUri();
		// The id stays null when no visible calendar exists, which makes hasCalendar false.
		calendarId = getCalendarId(uri);
	}

	@Override
	protected long addEvent(Long calendarId, EventInfo info) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(Events.TITLE, info.title);
		contentValues.put(Events.DESCRIPTION, info.description);
		contentValues.put(Events.EVENT_LOCATION, info.location);
		contentValues.put(Events.CALENDAR_ID, calendarId);
		contentValues.put(Events.RRULE, info.rRule);
		contentValues.put(Events.STATUS, info.status.getStatus());
		// Events are stored with the device's default time zone id, and DTSTART and DTEND are only
		// set when those dates exist.
		contentValues.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

		if(info.startDate!=null){
			contentValues.put(Events.DTSTART, info.startDate.getTime());
		}
		if(info.endDate!=null){
			contentValues.put(Events.DTEND, info.endDate.getTime());
		}

		ContentResolver cr = context.getContentResolver();
		Uri uri = cr.insert(Events.CONTENT_URI, contentValues);
		if(uri == null){
			return 0;
		}
		// The provider returns the new row's URI, whose last segment is the id, so ".../events/42"
		// gives 42. A null URI gives 0, the failure value callers check.
		return Long.parseLong(uri.getLastPathSegment());
	}

	@Override
	protected long addReminder(Long eventId, long reminderMinutes) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Reminders.EVENT_ID, eventId);
		// Each reminder is an alert that fires the given number of minutes before the event
		// starts.
		values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
		values.put(Reminders.MINUTES, reminderMinutes);
		Uri uri = resolver.insert(Reminders.CONTENT_URI, values);
		return Long.parseLong(uri.getLastPathSegment());
	}

	@Override
	protected void deleteReminders(Long eventId) {
		ContentResolver resolver = context.getContentResolver();
		// Deletes every reminder row whose event id matches, with the id passed as a bound
		// argument.
		String[] whereArgs = new String[] {String.valueOf(eventId)};
		Uri uri = Reminders.CONTENT_URI;
		String whereClause = Reminders.EVENT_ID + " = ?";
		resolver.delete(uri, whereClause, whereArgs);
	}

	@Override
	protected Uri getCalendarBaseUri() {
		return Calendars.CONTENT_URI;
	}

	@Override
	protected Long getCalendarId(Uri calendarUri) {
		Long calId = null;
		ContentResolver contentResolver = context.getContentResolver();
		
        // Only rows with VISIBLE = 1 are returned. When there are several, the first row's id is
        // used, and the cursor is closed once read.
        Cursor cursor = contentResolver.query(calendarUri, CALENDAR_PROJECTION, CALENDAR_SELECTION, null, null);
        
        if(null != cursor){
			if(cursor.moveToFirst()){
				calId = cursor.getLong(PROJECTION_ID_INDEX);
			}
			cursor.close();
        }
		return calId;
	}
}
