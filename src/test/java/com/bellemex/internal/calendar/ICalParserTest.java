/*
 * Parses one in-memory iCalendar text holding two events and checks that a start with a Z suffix,
 * an end carrying a TZID parameter and an all-day VALUE=DATE start each come out as the instant
 * their own notation names.
 */
package com.bellemex.internal.calendar;

import static org.junit.Assert.assertEquals;

import com.bellemex.internal.calendar.ICalParser.ICal;
import com.bellemex.internal.calendar.ICalParser.ICalEvent;
import com.bellemex.internal.calendar.ICalParser.ICalParser;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The dates of a calendar ad's ICS file, as ICSCalendar reads them before they are stored.
 */
public class ICalParserTest {

	/**
	 * Renders a date to the minute as seen in the given zone; Locale.ROOT keeps the output
	 * independent of the machine's locale.
	 */
	private static String format(java.util.Date date, TimeZone zone) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
		format.setTimeZone(zone);
		return format.format(date);
	}

	@Test
	public void utcZonedAndAllDayTimesAreReadInTheirZones() throws Exception {
		ICal calendar = new ICalParser().parseICal("BEGIN:VCALENDAR\nVERSION:2.0\n"
				+ "BEGIN:VEVENT\nSUMMARY:Match\nDTSTART:20250601T180000Z\nDTEND;TZID=America/New_York:20250601T160000\nEND:VEVENT\n"
				+ "BEGIN:VEVENT\nSUMMARY:Cup day\nDTSTART;VALUE=DATE:20250602\nDTEND;VALUE=DATE:20250603\nEND:VEVENT\n"
				+ "END:VCALENDAR");
		List<ICalEvent> events = calendar.getEvents();
		assertEquals(2, events.size());
		TimeZone utc = TimeZone.getTimeZone("UTC");
		assertEquals("2025-06-01 18:00", format(events.get(0).getStartDate(), utc));
		// 16:00 in New York on 1 June falls in daylight saving time, UTC-4, so the end reads 20:00
		// in UTC.
		assertEquals("2025-06-01 20:00", format(events.get(0).getEndDate(), utc));
		// A bare date carries no zone, so the check expects midnight of that day in the JVM
		// default zone rather than in UTC.
		assertEquals("2025-06-02 00:00", format(events.get(1).getStartDate(), TimeZone.getDefault()));
	}
}
