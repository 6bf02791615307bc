/*
 * Date helpers that mostly work in UTC. Formatting and parsing use a SimpleDateFormat built fresh
 * on each call with the patterns below, and the current time comes from a UTC GregorianCalendar.
 * The elapsed-text helpers format the current instant through nowUtcDateTime, parse it back, and
 * subtract a parsed server timestamp from it. The has...Elapsed checks instead compare epoch
 * milliseconds against System.currentTimeMillis.
 */
package com.ralnovio.battleshipsworld.utils;

import android.util.Log;

import com.ralnovio.battleshipsworld.AppConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateHandler {

	/**
	 * The index is zero-based, as in Calendar.MONTH (0 is January). February always gives 28
	 * because no year is known, and an index outside 0 to 11 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int daysInMonth(int month) {
		int[] lengths = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		return lengths[month];
	}

	/**
	 * Divides the millisecond gap by 86,400,000 and truncates toward zero. A gap of 47 hours gives
	 * 1, and an end before the start gives a negative count.
	 */
	public static int daysBetween(Date startDate, Date endDate) {
		long from = startDate.getTime();
		long to = endDate.getTime();
		return (int)((to - from) / (1000 * 60 * 60 * 24));
	}
	
	public static int daysInMonth(GregorianCalendar month) {
		int[] lengths = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		// The array is built fresh on each call, so the leap-day increment never carries into a
		// later call. February in a leap year gives 29.
		lengths[1] += month.isLeapYear(month.get(Calendar.YEAR)) ? 1 : 0;
		return lengths[month.get(Calendar.MONTH)];
	}

	private static final String UTC_ZONE_ID = "UTC";
	private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_TIME_MINUTE_PATTERN = "yyyy-MM-dd HH:mm";
	private static final String DATE_PATTERN = "yyyy-MM-dd";
	private static final String TIME_PATTERN = "HH:mm";
	private static final String MINUTES_FORMAT = "%d m";
	private static final String HOURS_FORMAT = "%.1f h";
	private static final CharSequence DOT_SEPARATOR = ".";
	private static final CharSequence COMMA_SEPARATOR = ",";

	public static Calendar  utcCalendar() {
		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone(UTC_ZONE_ID));
		return calendar;
	}

	public static String formatDateTime(Date date) {
		// A new formatter on each call means no instance is shared between threads. The UTC zone
		// makes the output the same whatever zone the device is set to.
		SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_PATTERN);
		format.setTimeZone(TimeZone.getTimeZone(UTC_ZONE_ID));
		return format.format(date);
	}

	public static String formatDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
		format.setTimeZone(TimeZone.getTimeZone(UTC_ZONE_ID));
		return format.format(date);
	}

	public static String formatTime(Date time) {
		SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN);
		format.setTimeZone(TimeZone.getTimeZone(UTC_ZONE_ID));
		return format.format(time);
	}
	
	public static Date parseDateTime(String dateTimeString) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_PATTERN);
		format.setTimeZone(TimeZone.getTimeZone(UTC_ZONE_ID));
		// Reads the text as UTC and throws ParseException when its start does not match the
		// pattern. DateFormat.parse(String) ignores any text left after the match.
		return format.parse(dateTimeString);
	}

	public static Date parseDate(String dateString) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
		format.setTimeZone(TimeZone.getTimeZone(UTC_ZONE_ID));
		return format.parse(dateString);
	}

	public static void readUtcDate(int yearFromServer, int monthFromServer, int dayFromServer) {
		Calendar utcCal = DateHandler.utcCalendar();
		int utpYear = utcCal.get(Calendar.YEAR);
		int utpMonth = utcCal.get(Calendar.MONTH);
		int utpDay = utcCal.get(Calendar.DAY_OF_MONTH);
	}
	
	public static void readUtcDateTime(int yearFromServer, int monthFromServer, int dayFromServer, int hoursFromServer, int minutesFromServer) {
		Calendar utcCal = DateHandler.utcCalendar();
		int utpYear = utcCal.get(Calendar.YEAR);
		int utpMonth = utcCal.get(Calendar.MONTH);
		int utpDay = utcCal.get(Calendar.DAY_OF_MONTH);
		int utpHours = utcCal.get(Calendar.HOUR_OF_DAY);
		int utpMinutes = utcCal.get(Calendar.MINUTE);
	}
	
	public static boolean hasSecondsElapsed(long millis,int secondsElapsed){
		boolean result = true;
		// A stamp of 0 or less counts as elapsed, so a check against a stamp that was never stored
		// always passes.
		if(millis > 0){

			Date lastTime = new Date(millis);

			long time = System.currentTimeMillis() - lastTime.getTime() ;
			// time / 1000 is integer division, so the seconds are rounded down before the widening
			// to double: 2,999 ms counts as 2 seconds.
			double seconds = time / 1000;

			if(AppConstants.DEBUG_ENABLED) System.out.println("Seconds: " + seconds + " >= "+secondsElapsed);

			if(seconds < secondsElapsed){
				result = false;
			}
		}
		return result;
	}
	
	public static boolean hasMinutesElapsed(long millis,int minutesElapsed){
		boolean result = true;
		if(millis > 0){

			Date lastTime = new Date(millis);
			

			long time = System.currentTimeMillis() - lastTime.getTime() ;
			// Keeps the fraction: 90,000 ms gives 1.5 minutes, so hasMinutesElapsed(now - 90,000,
			// 2) returns false.
			double minutes = time / 60000.0;

			if(AppConstants.DEBUG_ENABLED) System.out.println("Minutes: " + minutes + " >= "+minutesElapsed);

			if(minutes < minutesElapsed){
				result = false;
			}
		}
		return result;
	}
	
	public static boolean hasHoursElapsed(long millis,int hoursElapsed){
		boolean result = true;
		if(millis > 0){
			
			Date lastTime = new Date(millis);
			
			long time = System.currentTimeMillis() - lastTime.getTime() ;
			double hours = (double)time / (double)(1000 * 60 * 60);
			if(AppConstants.DEBUG_ENABLED) Log.d("DateHandler","hours: " + hours + " >= "+hoursElapsed);
			
			if(hours < hoursElapsed){
				result = false;
			}
		}
		return result;
	}
	
	public static String formatElapsedSince(String utcDateTimeString){
		String result = "";
		try {
			// Going through nowUtcDateTime and parsing the result back drops the milliseconds of
			// the current instant, so both sides of the subtraction are whole seconds.
			long elapsedTime = parseDateTime(nowUtcDateTime()).getTime() - parseDateTime(utcDateTimeString).getTime();
			float hours = elapsedTime / (3600000f);
			int minutes = (int) (elapsedTime / (60000));
			// A stamp in the future gives a negative gap, which is clamped so the text reads "0
			// m".
			if(minutes < 0){ 
				minutes = 0;
			}
			// Below an hour the text shows whole minutes, otherwise hours to one decimal place. 45
			// minutes gives "45 m", and 90 minutes (5,400,000 ms) gives "1.5 h".
			if(minutes < 60){
				result = String.format(MINUTES_FORMAT, minutes);
			}else {
				result = String.format(HOURS_FORMAT, hours);
			}
			// String.format uses the default locale, which may write a decimal comma. Swapping it
			// for a dot keeps the hours text the same in every locale.
			result = result.replace(COMMA_SEPARATOR, DOT_SEPARATOR);
		}catch (ParseException e) {
			e.printStackTrace();
		}
		// The result is empty when either timestamp fails to parse.
		return result;
	}

	public static int minutesSince(String utcDateTimeString) {
		int minutes = 0;
		try {
			long elapsedTime = parseDateTime(nowUtcDateTime()).getTime() - parseDateTime(utcDateTimeString).getTime();
			float hours = elapsedTime / (3600000f);
			minutes = (int) (elapsedTime / (60000));
			if(minutes < 0){ 
				minutes = 0;
			}
		}catch (ParseException e) {
			e.printStackTrace();
		}
		// Returns 0 both for a stamp in the future and for text that does not parse.
		return minutes;
	}

	public static int currentYear() {
		return utcCalendar().get(Calendar.YEAR);
	}
	
	public static int currentMonth() {
		return utcCalendar().get(Calendar.MONTH);
	}
	
	public static int currentDay() {
		return utcCalendar().get(Calendar.DAY_OF_MONTH);
	}
	
	public static int currentHour() {
		return utcCalendar().get(Calendar.HOUR_OF_DAY);
	}
	
	public static int currentMinute() {
		return utcCalendar().get(Calendar.MINUTE);
	}
	
	public static String todayUtcDate() {
		return formatDate(utcCalendar().getTime());
	}
	
	public static String nowUtcDateTime() {
		return formatDateTime(utcCalendar().getTime());
	}

	public static String convertUtcToLocal(String since)  {
		// Reads the stamp as UTC and prints the same instant in the device's default zone, without
		// seconds. Returns null when the text does not parse.
		SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_PATTERN);
		format.setTimeZone(TimeZone.getTimeZone(UTC_ZONE_ID));
		String result = null;
		try {
			Date form = format.parse(since);
			SimpleDateFormat formatToLocal = new SimpleDateFormat(DATE_TIME_MINUTE_PATTERN);
			formatToLocal.setTimeZone(TimeZone.getDefault());
			result = formatToLocal.format(form);
		} catch (ParseException e) {
		}
		return result;
	}
}
