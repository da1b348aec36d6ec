/*
 * Static date and time helpers, all working in the default time zone. They convert between Date,
 * the "yyyy-MM-ddTHH:mm:ss" text form and the listed SimpleDateFormat patterns, and turn XML
 * durations into milliseconds and back. A time of day is handled as a count of seconds after local
 * midnight. Several methods build on that form to place task windows on a day, test overlap, and
 * count days to the next weekly or monthly start. The SimpleDateFormat fields are single instances
 * shared by every method that uses them.
 */
package com.pelnenor.registrationutils.version4.util;

import com.pelnenor.registrationutils.version4.bo.Task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil {

	/**
	 * Formats in local time; Calendar months start at 0, hence the +1, so month index 2 prints as
	 * 03.
	 */
	public static String getDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return String.format("%04d-%02d-%02dT%02d:%02d:%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	}

	public static final String[] MONTH_ARRAY = {
			"JAN",
			"FEB",
			"MAR",
			"APR",
			"MAY",
			"JUN",
			"JUL",
			"AUG",
			"SEP",
			"OCT",
			"NOV",
			"DEC"
	};

	public static final Integer[] YEAR_ARRAY = {
			2000,
			2001,
			2002,
			2003,
			2004,
			2005,
			2006,
			2007,
			2008,
			2009,
			2010,
			2011,
			2012,
			2013,
			2014,
			2015,
			2016,
			2017,
			2018,
			2019,
			2020
	};

	/**
	 * Converts an XML duration to milliseconds from the first number before each of S, M, H and D,
	 * with absent units counting as zero. For "P1DT2H30M" this gives 26 hours, then 1590 minutes,
	 * then 95400 seconds, returning 95400000. Digits followed by M count as minutes wherever they
	 * stand.
	 */
	public static long getDatePattern(String xmlTimeSpan) {

		Pattern patternSeconds = Pattern.compile("([0-9]+S)");
		Pattern patternMinutes = Pattern.compile("([0-9]+M)");
		Pattern patternHours = Pattern.compile("([0-9]+H)");
		Pattern patternDays = Pattern.compile("([0-9]+D)");
		Pattern pattern = Pattern.compile("([0-9]+)");

		int seconds = 0;
		int minutes = 0;
		int hours = 0;
		int days = 0;

		Matcher matcher = patternSeconds.matcher(xmlTimeSpan);
		if (matcher.find()) {
			matcher = pattern.matcher(matcher.group());
			if (matcher.find()) {
				seconds = Integer.parseInt(matcher.group());
			}
		}
		matcher = patternMinutes.matcher(xmlTimeSpan);
		if (matcher.find()) {
			matcher = pattern.matcher(matcher.group());
			if (matcher.find()) {
				minutes = Integer.parseInt(matcher.group());
			}
		}
		matcher = patternHours.matcher(xmlTimeSpan);
		if (matcher.find()) {
			matcher = pattern.matcher(matcher.group());
			if (matcher.find()) {
				hours = Integer.parseInt(matcher.group());
			}
		}
		matcher = patternDays.matcher(xmlTimeSpan);
		if (matcher.find()) {
			matcher = pattern.matcher(matcher.group());
			if (matcher.find()) {
				days = Integer.parseInt(matcher.group());
			}
		}
		hours += 24 * days;
		minutes += 60 * (hours);
		seconds += 60 * minutes;

		return seconds * 1000L;
	}

	public static String getFormattedDate(String string) {

		// The input must be in the form getDate(String) reads, since that method returns null for
		// text it cannot split.
		Date date = getDate(string);
		return milliSecondFormat.format(date);
	}

	public static String getDatePattern(long span) {
		// Whole days are dropped by the % 24, so 93784000 ms gives "PT2H3M4S".
		long seconds = (int) (span / 1000) % 60;
		long minutes = (span / (1000 * 60)) % 60;
		long hours = (span / (1000 * 60 * 60)) % 24;
		// All three fields are always printed, so 0 gives "PT0H0M0S".
		return String.format("PT%dH%dM%dS", hours, minutes, seconds);

	}

	public static Date addDays(Date date, int num) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, num);
		return cal.getTime();
	}

	public static Date addMonths(Date date, int num) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MONTH, num);
		return cal.getTime();
	}

	public static Date addSeconds(Date date, long seconds) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The seconds are narrowed to int before adding.
		cal.add(Calendar.SECOND, (int) seconds);
		return cal.getTime();
	}

	/**
	 * Places both tasks on one shared day, midnight of the day holding epoch 0 in the default
	 * zone, and reports overlap when each starts strictly before the other ends. Touching windows
	 * do not overlap: a task at 3600 s lasting 1800 s ends at 5400, so one starting at 5400 gives
	 * false. A span running past midnight is not wrapped onto the early part of the day.
	 */
	public static boolean AreOverlapping(Task task1, Task task2) {

		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(0));

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(cal.getTime());
		cal2.add(Calendar.SECOND, (int) task2.getStartTimeSeconds());
		Date startDate2 = cal2.getTime();
		cal2.add(Calendar.SECOND, (int) task2.getSpanTimeSeconds());
		Date endDate2 = cal2.getTime();

		cal2.setTime(cal.getTime());
		cal2.add(Calendar.SECOND, (int) task1.getStartTimeSeconds());
		Date startDate1 = cal2.getTime();
		cal2.add(Calendar.SECOND, (int) task1.getSpanTimeSeconds());
		Date endDate1 = cal2.getTime();

		if (startDate1.before(endDate2) && startDate2.before(endDate1)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns [midnight of setAsSelectedDate + currentTaskSecondsOnTheDay, that instant +
	 * spanSeconds].
	 */
	public static Date[] GetAjustedDatesRangeForTask(Date setAsSelectedDate, Date selectedTime,
			long currentTaskSecondsOnTheDay, long spanSeconds) {
		Date dates[] = {
				null, null
		};

		Calendar cal = Calendar.getInstance();
		cal.setTime(setAsSelectedDate);

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		cal.add(Calendar.SECOND, (int) currentTaskSecondsOnTheDay);
		dates[0] = cal.getTime();

		cal.add(Calendar.SECOND, (int) spanSeconds);

		dates[1] = cal.getTime();
		return dates;
	}

	public static Date[] GetAjustedDatesRangeOnDayBegin(Date setAsSelectedDateFrom, Date setAsSelectedDateTo,
			long secondsOnTheDay) {

		// The end is one second before the same time of day on the day after setAsSelectedDateTo:
		// with secondsOnTheDay 28800 (08:00) it is 07:59:59 the next day.
		Date dates[] = {
				getDateFromDateAndTime(setAsSelectedDateFrom, secondsOnTheDay),
				addSeconds(getDateFromDateAndTime(setAsSelectedDateTo, secondsOnTheDay), 24 * 60 * 60 - 1)
		};
		return dates;
	}

	/**
	 * Moves the time of day of setAsSelectedDateFrom onto the calendar day of date and steps back
	 * a day if that lands after date, giving its latest occurrence not later than date: date at
	 * 06:00 with a from time of 08:00 yields 08:00 on the previous day.
	 */
	public static Date GetAjustedToDayBegin(Date date, Date setAsSelectedDateFrom) {

		Calendar nowCal = Calendar.getInstance();
		nowCal.setTime(date);

		Calendar selectedCal = Calendar.getInstance();
		selectedCal.setTime(setAsSelectedDateFrom);
		selectedCal.set(Calendar.YEAR, nowCal.get(Calendar.YEAR));
		selectedCal.set(Calendar.MONTH, nowCal.get(Calendar.MONTH));
		selectedCal.set(Calendar.DAY_OF_MONTH, nowCal.get(Calendar.DAY_OF_MONTH));

		if (nowCal.before(selectedCal)) {
			selectedCal.add(Calendar.DAY_OF_MONTH, -1);
			return selectedCal.getTime();
		}
		return selectedCal.getTime();
	}

	/**
	 * Counts days strictly after date until the day of month equals periodDayOfMonth, so starting
	 * on that day already counts a full cycle; from a 31st before a 28-day February, 31 yields 59.
	 * The loop ends only when such a day comes, so the value must be in 1..31.
	 */
	public static int GetDaysForNextStartOfMonth(int periodDayOfMonth, Date date) {

		Calendar nowCal = Calendar.getInstance();
		nowCal.setTime(date);
		int days = 0;
		do {
			nowCal.add(Calendar.DAY_OF_MONTH, 1);
			days++;
		} while (nowCal.get(Calendar.DAY_OF_MONTH) != periodDayOfMonth);

		return days;
	}

	/**
	 * periodDayOfWeek uses Calendar's DAY_OF_WEEK values; the result is 1 to 6, or 7 when date
	 * already falls on that weekday.
	 */
	public static int GetDaysForNextStartOfWeek(int periodDayOfWeek, Date date) {

		Calendar nowCal = Calendar.getInstance();
		nowCal.setTime(date);

		if (nowCal.get(Calendar.DAY_OF_WEEK) == periodDayOfWeek) {
			return 7;
		}

		int days = 0;
		while (nowCal.get(Calendar.DAY_OF_WEEK) != periodDayOfWeek) {
			nowCal.add(Calendar.DAY_OF_MONTH, 1);
			days++;
		}
		return days;
	}

	/**
	 * Walks backwards, the given day included, to the latest day with that day number, keeping the
	 * time of day; it stops only if that day number occurs.
	 */
	public static Date MoveToMonthBegin(int periodDayOfMonth, Date date) {
		Calendar nowCal = Calendar.getInstance();
		nowCal.setTime(date);
		while (nowCal.get(Calendar.DAY_OF_MONTH) != periodDayOfMonth) {
			nowCal.add(Calendar.DAY_OF_MONTH, -1);
		}
		return nowCal.getTime();
	}

	private static final String LOG_TAG = "DateUtil";

	public static final SimpleDateFormat date_only_format = new SimpleDateFormat("yyyy-MM-dd");

	public static final SimpleDateFormat time_only_format = new SimpleDateFormat("HH:mm:ss");

	public static final SimpleDateFormat milliSecondFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS");

	public static final SimpleDateFormat secondFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Tried in this order by parseDate and getUnFormattedDate, and the first that parses wins:
	 * "2015-03-07 14:05:09" fails the first pattern for lack of a fraction and matches the second.
	 */
	private static final List<SimpleDateFormat> knownFormats = Arrays.asList(milliSecondFormat, secondFormat, new SimpleDateFormat("yyyy-MM-dd"));

	public static final SimpleDateFormat YMDHMSS_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static final SimpleDateFormat YMDTHMSS_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	public static final SimpleDateFormat YMD_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	public static final SimpleDateFormat HMS_FORMAT = new SimpleDateFormat("HH:mm:ss");

	public static final java.util.Date MIN_DATE;

	static {
		try {
			// Parsed in the default time zone, so the instant is local midnight of the zone in
			// effect when the class loads.
			MIN_DATE = new SimpleDateFormat("yyyy-MM-dd").parse("2000-01-01");
		} catch (ParseException ex) {
			throw new UnsupportedOperationException("Invalid Date format");
		}
	}

	/**
	 * Splits on - T : . + and sets year, month minus one, day, hour, minute and second from the
	 * first six tokens. Later tokens such as a fraction or zone offset are ignored, so
	 * "2015-03-07T14:05:09.123+01:00" reads as 14:05:09 local time. Milliseconds keep the current
	 * clock's value. Any failure, including fewer than six tokens, prints the stack trace and
	 * returns null.
	 */
	public static Date getDate(String sdate) {
		try {

			Calendar calendar = Calendar.getInstance();
			String[] dateTokekns = sdate.split("[-T:.+]");
			Integer[] calendarElementNames = {
					Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND
			};
			for (int i = 0; i < calendarElementNames.length; i++) {
				if (calendarElementNames[i] == Calendar.MONTH) {
					calendar.set(calendarElementNames[i], Integer.parseInt(dateTokekns[i]) - 1);
				} else {
					calendar.set(calendarElementNames[i], (int) Double.parseDouble(dateTokekns[i]));
				}
			}
			return calendar.getTime();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The default zone's daylight-saving shift, in seconds.
	 */
	public static int getDSTSavings() {
		return TimeZone.getDefault().getDSTSavings() / 1000;
	}

	/**
	 * Local midnight of date plus seconds; values of 86400 or more run into later days.
	 */
	public static Date getDateFromDateAndTime(Date date, long seconds) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.SECOND, (int) seconds);
		return cal.getTime();
	}

	public static Date getDatePart(Date date) {
		return getDateFromDateAndTime(date, 0);
	}

	/**
	 * Adds the seconds to today's local midnight and reads back the clock, so 3725 gives [1, 2, 5]
	 * and 86400 or more wraps to the next day's clock.
	 */
	public static int[] getSecondsInTimeArrayformat(int seconds) {

		int[] timeArray = new int[3];
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		cal.add(Calendar.SECOND, seconds);

		timeArray[0] = cal.get(Calendar.HOUR_OF_DAY);
		timeArray[1] = cal.get(Calendar.MINUTE);
		timeArray[2] = cal.get(Calendar.SECOND);

		return timeArray;
	}

	/**
	 * Same midnight-based reading as the array form, printed with time_only_format, so 3725 gives
	 * "01:02:05".
	 */
	public static String getSecondsInTimeformat(int seconds) {

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		cal.add(Calendar.SECOND, seconds);
		return time_only_format.format(cal.getTime());
	}

	/**
	 * Whole seconds since local midnight of the same day; milliseconds are truncated.
	 */
	public static long getSecondsOnTheDay(Date date) {

		Calendar calDate = Calendar.getInstance();
		calDate.setTime(date);

		Calendar calMidnight = Calendar.getInstance();
		calMidnight.setTime(date);
		calMidnight.set(Calendar.HOUR_OF_DAY, 0);
		calMidnight.set(Calendar.MINUTE, 0);
		calMidnight.set(Calendar.SECOND, 0);
		calMidnight.set(Calendar.MILLISECOND, 0);

		long diff = calDate.getTimeInMillis() - calMidnight.getTimeInMillis();
		return (diff / 1000);

	}

	/**
	 * The default zone's raw offset in seconds, without any daylight-saving shift.
	 */
	public static int getTimeZone() {
		return TimeZone.getDefault().getRawOffset() / 1000;
	}

	/**
	 * Normalizes text in any known format to the "yyyy-MM-ddTHH:mm:ss" form of getDate(Date). Null
	 * input gives null, and text that no format parses raises AssertionError, which is an Error
	 * rather than an Exception.
	 */
	public static String getUnFormattedDate(String formaterdDate) {
		if (formaterdDate == null)
			return null;
		Date d = null;
		for (SimpleDateFormat df : knownFormats) {
			try {
				d = df.parse(formaterdDate);
				break;
			} catch (ParseException ex) {
				// ignore
			}
		}
		if (d == null) {
			throw new AssertionError("Invalid date format");
		}
		return getDate(d);
	}

	/**
	 * Compares year and day of year in the default zone, so times of day do not matter.
	 */
	public static boolean isSameDay(Date date1, Date date2) {

		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();

		cal1.setTime(date1);
		cal2.setTime(date2);
		return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}

	/**
	 * Same format lookup and failure rules as getUnFormattedDate, but returns the parsed Date
	 * itself.
	 */
	public static Date parseDate(String tradeTimeString) {

		if (tradeTimeString == null)
			return null;
		Date d = null;
		for (SimpleDateFormat df : knownFormats) {
			try {
				d = df.parse(tradeTimeString);
				break;
			} catch (ParseException ex) {
				// ignore
			}
		}
		if (d == null) {
			throw new AssertionError("Invalid date format");
		}
		return d;
	}

}
