package in.renroza.base.utils;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers. Stored and server date-times are UTC text in androidFormat / serverFilterFormat,
 * so they compare as text; "local" values are in the device's time zone. A text that cannot be
 * parsed gives a ParseException, or an IllegalArgumentException from the helpers declared
 * without one.
 */
public class OEDate {
	public static final String androidFormat = "yyyy-MM-dd HH:mm:ss";
	public static final String androidDayFormat = "yyyy-MM-dd";
	public static final String serverFilterFormat = "yyyy-MM-dd HH:mm:ss";
	public static final String serverFilterDayFormat = "yyyy-MM-dd";
	public static final String androidDisplayFormat = "dd MMM yyyy hh:mm a";
	public static final String androidDisplayDayFormat = "dd MMM yyyy";
	public static final String androidDisplayDayWithDayOfWeekFormat = "EEE, dd MMM yyyy";
	public static final String androidMonthDisplayFormat = "MMMM yyyy";
	private static final String displayTimeFormat = "hh:mm a";
	/** The sync time of a table never synced. */
	public static final String androidStartingDate = "2015-01-01 00:00:00";
	public static final String androidStartingDay = "2015-01-01";

	private static final long DAY = 24 * 60 * 60 * 1000L;

	private static SimpleDateFormat format(String pattern, boolean utc) {
		SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.ENGLISH);
		if (utc) {
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		return df;
	}

	/**
	 * Reads a date-time in androidFormat, or a day in androidDayFormat.
	 */
	private static Date parse(String value, boolean utc) throws ParseException {
		try {
			return format(androidFormat, utc).parse(value);
		} catch (ParseException e) {
			return format(androidDayFormat, utc).parse(value);
		}
	}

	private interface Parsing<T> {
		T run() throws ParseException;
	}

	/** For the helpers whose callers handle no ParseException: a bad text throws IllegalArgumentException. */
	private static <T> T unchecked(Parsing<T> parsing) {
		try {
			return parsing.run();
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	private static String shift(int field, int amount, String pattern) {
		Calendar cal = Calendar.getInstance();
		cal.add(field, amount);
		return format(pattern, false).format(cal.getTime());
	}

	// ---------------------------------------------------------------- now

	/** UTC now, androidFormat. */
	public static String getDate() {
		return format(androidFormat, true).format(new Date());
	}

	public static String getUTCDate() {
		return getDate();
	}

	/** The given instant as UTC text, androidFormat. */
	public static String getUTCDate(Date date) {
		return format(androidFormat, true).format(date);
	}

	/** UTC today, androidDayFormat. */
	public static String getDay() {
		return format(androidDayFormat, true).format(new Date());
	}

	public static String getDay(Date date) {
		return format(androidDayFormat, false).format(date);
	}

	public static String getDateString(Date date) {
		return getDay(date);
	}

	/** Device today, androidDayFormat. */
	public static String getLocalDay() {
		return format(androidDayFormat, false).format(new Date());
	}

	/** Device now, androidFormat. */
	public static String getLocalDateTime() {
		return format(androidFormat, false).format(new Date());
	}

	/** UTC date-time the given number of days ago, for comparing with stored times. */
	public static String getDateBefore(int days) {
		return format(androidFormat, true).format(new Date(System.currentTimeMillis() - days * DAY));
	}

	public static String getDayBefore(int days) {
		return shift(Calendar.DATE, -days, androidDayFormat);
	}

	public static String getDayAfter(int days) {
		return shift(Calendar.DATE, days, androidDayFormat);
	}

	public static String getDayAfterFromDate(String day, int days) throws ParseException {
		Calendar cal = Calendar.getInstance();
		cal.setTime(parse(day.substring(0, 10), false));
		cal.add(Calendar.DATE, days);
		return getDay(cal.getTime());
	}

	public static String getDayBeforeFromDate(String day, int days) throws ParseException {
		return getDayAfterFromDate(day, -days);
	}

	/** The first of this month at 00:00:00, androidFormat. */
	public static String getMonthStartDate() {
		return getStartOfMonth(androidDayFormat) + " 00:00:00";
	}

	/** The first of next month at 00:00:00, androidFormat: an exclusive end, read with {@code <}. */
	public static String getMonthEndDate() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
		cal.add(Calendar.DATE, 1);
		return getDay(cal.getTime()) + " 00:00:00";
	}

	public static String getStartOfMonth(String pattern) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DATE, 1);
		return format(pattern, false).format(cal.getTime());
	}

	/** The UTC time at which the given device day begins, androidFormat. */
	public static String getTodayServerStartDate(String localDay) throws ParseException {
		return getUTCDate(parse(localDay.substring(0, 10) + " 00:00:00", false));
	}

	/** The UTC time at which the given device day ends, androidFormat. */
	public static String getTodayServerEndDate(String localDay) throws ParseException {
		return getUTCDate(parse(localDay.substring(0, 10) + " 23:59:59", false));
	}

	// ---------------------------------------------------------------- conversion

	/** A device-time date-time or day, as a Date. */
	public static Date convertToDate(String value) {
		return unchecked(() -> parse(value, false));
	}

	public static Date convertToDate(String value, String pattern) throws ParseException {
		return format(pattern, false).parse(value);
	}

	public static Date parseDateNew(String value) {
		return convertToDate(value);
	}

	/** A stored UTC date-time or day, as a Date. */
	public static Date convertToUTCDate(String value) {
		return unchecked(() -> parse(value, true));
	}

	/** The device day (androidDayFormat) of a stored UTC date-time; a day is kept as it is. */
	public static String convertToLocalDate(String value) {
		String local = convertToLocalDateTime(value);
		return (local != null && local.length() > 10) ? local.substring(0, 10) : local;
	}

	/**
	 * A stored UTC date-time as device time, androidFormat. Null stays null, and a text that is
	 * not a date-time is returned as it is.
	 */
	public static String convertToLocalDateTime(String value) {
		try {
			return format(androidFormat, false).format(format(androidFormat, true).parse(value));
		} catch (Exception e) {
			return value;
		}
	}

	/** A UTC "HH:mm" of today as device time, e.g. "09:30" gives "03:00 PM" at UTC+05:30. */
	public static String convertToLocalTime(String time) throws ParseException {
		return FormatDate(parse(getDay() + " " + time.substring(0, 5) + ":00", true), displayTimeFormat);
	}

	public static String convertToDisplayDate(String value, String from, String to) {
		return unchecked(() -> FormatDate(convertToDate(value, from), to));
	}

	public static String FormatDateString(String value, String from, String to) throws ParseException {
		return FormatDate(convertToDate(value, from), to);
	}

	public static String FormatDate(Date date, String pattern) {
		return format(pattern, false).format(date);
	}

	/** No value ("") gives "". */
	public static String getDisplayDay(String value) {
		return value.isEmpty() ? "" : FormatDate(convertToDate(value), androidDisplayDayFormat);
	}

	public static String getDisplayDateTime(String value) {
		return FormatDate(convertToDate(value), androidDisplayFormat);
	}

	public static String getDisplayTime(String value) throws ParseException {
		return FormatDate(parse(value, false), displayTimeFormat);
	}

	/** "HH:mm" to "hh:mm a", e.g. "14:05" gives "02:05 PM". */
	public static String getAndroidDisplayTime(String time) throws ParseException {
		return FormatDate(parse("2000-01-01 " + time.substring(0, 5) + ":00", false), displayTimeFormat);
	}

	public static String getMonthFullName(int month) {
		return new DateFormatSymbols(Locale.ENGLISH).getMonths()[month];
	}

	public static String getDayName(String day) throws ParseException {
		return FormatDate(parse(day, false), "EEEE");
	}

	// ---------------------------------------------------------------- milliseconds

	/** Device-time text as milliseconds. */
	public static long getDateTimeInMilis(String value) {
		return convertToDate(value).getTime();
	}

	public static long getDateTimeInMilis(Date date) {
		return date.getTime();
	}

	/** Milliseconds as UTC text, androidFormat. */
	public static String getDateFromMilis(long millis) {
		return getDateFromMilis(millis, androidFormat);
	}

	public static String getDateFromMilis(long millis, String pattern) {
		return format(pattern, true).format(new Date(millis));
	}

	// ---------------------------------------------------------------- intervals

	/** The largest whole unit of a span, e.g. "3 days", "2 hours", "5 mins" or "40 secs". */
	private static String spanText(long millis) {
		long secs = Math.abs(millis) / 1000;
		if (secs >= 86400) return secs / 86400 + " days";
		if (secs >= 3600) return secs / 3600 + " hours";
		if (secs >= 60) return secs / 60 + " mins";
		return secs + " secs";
	}

	/** Time since a device-time date-time, e.g. "2 hours". */
	public static String getInterval(String value) throws ParseException {
		return spanText(System.currentTimeMillis() - parse(value, false).getTime());
	}

	/** Time since the given milliseconds. */
	public static String getInterval(long start) throws ParseException {
		return getInterval(start, System.currentTimeMillis());
	}

	public static String getInterval(long start, long end) {
		return spanText(end - start);
	}

	public static String getInterval(String start, String end, String pattern) throws ParseException {
		return spanText(convertToDate(end, pattern).getTime() - convertToDate(start, pattern).getTime());
	}

	public static int getIntervalinSecs(long start, long end) {
		return (int) ((end - start) / 1000);
	}

	public static long getIntervalInSecs(long start, long end) {
		return (end - start) / 1000;
	}

	public static long getIntervalInMinutes(String start, String end) throws ParseException {
		return (parse(end, false).getTime() - parse(start, false).getTime()) / 60000;
	}

	/** Hours since a device-time date-time. */
	public static long getIntervalInHours(String value) throws ParseException {
		return (System.currentTimeMillis() - parse(value, false).getTime()) / 3600000;
	}

	/** Minutes since a stored UTC date-time. */
	public static long getDifferenceInMins(String value) throws ParseException {
		return (System.currentTimeMillis() - parse(value, true).getTime()) / 60000;
	}

	/** Whole days since a stored UTC date-time. */
	public static int getIntervalFromDateTime(String value) throws ParseException {
		return (int) ((System.currentTimeMillis() - parse(value, true).getTime()) / DAY);
	}

	/** Days from the given day to UTC today: positive for a past day, 0 for today. */
	public static int getIntervalFromDays(String day) throws ParseException {
		return getCountOfDays(day, getDay());
	}

	/** Days from the given day to the device's today. */
	public static int getIntervalFromLocalDays(String day) throws ParseException {
		return getCountOfDays(day, getLocalDay());
	}

	/** Days from the first day to the second: negative when the second is earlier. */
	public static int getCountOfDays(String from, String to) throws ParseException {
		return (int) Math.round(daysBetween(from, to));
	}

	public static int getDifferenceInDays(String from, String to) throws ParseException {
		return getCountOfDays(from, to);
	}

	public static double getDiffernceDays(String from, String to) {
		return unchecked(() -> daysBetween(from, to));
	}

	private static double daysBetween(String from, String to) throws ParseException {
		long start = parse(from.substring(0, 10), true).getTime();
		long end = parse(to.substring(0, 10), true).getTime();
		return (end - start) / (double) DAY;
	}

	/** Sundays from the first day to the second, both included. */
	public static long countSundaysBetweenDates(String from, String to) throws ParseException {
		Calendar cal = Calendar.getInstance();
		cal.setTime(parse(from, false));
		Date end = parse(to, false);
		long count = 0;
		while (!cal.getTime().after(end)) {
			if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) count++;
			cal.add(Calendar.DATE, 1);
		}
		return count;
	}

	/**
	 * How many days of the month (0-based) up to the given date fall on dayOfWeek (Calendar's
	 * numbering, 1 = Sunday).
	 */
	public static int countDayOccurence(int year, int month, int dayOfWeek, int upToDate) {
		Calendar cal = Calendar.getInstance();
		int count = 0;
		for (int day = 1; day <= upToDate; day++) {
			cal.set(year, month, day);
			if (cal.get(Calendar.DAY_OF_WEEK) == dayOfWeek) count++;
		}
		return count;
	}

	/** Seconds as "HH:mm:ss", e.g. 3725 gives "01:02:05". */
	public static String convertSecsIntoDisplayTime(int secs) {
		return String.format(Locale.ENGLISH, "%02d:%02d:%02d", secs / 3600, (secs % 3600) / 60, secs % 60);
	}

	public static String convertSecsToDisplayTime(int secs) {
		return convertSecsIntoDisplayTime(secs);
	}

	/** True when the first "HH:mm" time is earlier than the second. */
	public static boolean compareTime(String first, String second) {
		return first.compareTo(second) < 0;
	}
}
