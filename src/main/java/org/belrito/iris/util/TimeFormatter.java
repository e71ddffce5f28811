package org.belrito.iris.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrito.ucaas.beta.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.log.Logger2;

/**
 * Dates and times as the app shows them (chat times and day headers, notification times) and as presence
 * expiry times travel to the server (ISO 8601, e.g. 2024-05-02T17:00:00+0200).
 */
public class TimeFormatter {

	private static final String TAG = "TimeFormatter";
	/**
	 * Z writes the offset without a colon (+0200), as in the example above.
	 */
	private static final String SERVER_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	/** A presence expiry time in the server format. */
	public static String formatDate(Date date) {
		// A new formatter on every call, since SimpleDateFormat is not thread-safe. Locale.US
		// keeps the digits and fields fixed whatever the device language.
		return new SimpleDateFormat(SERVER_FORMAT, Locale.US).format(date);
	}

	public static Date parseTime(String serverTime) throws ParseException {
		return new SimpleDateFormat(SERVER_FORMAT, Locale.US).parse(serverTime);
	}

	/** A server-format time as the user reads it; other text (e.g. "Until I change it") is kept. */
	public static String formatForDisplay(Context context, String serverTime) {
		try {
			Date date = parseTime(serverTime);
			return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
					| DateUtils.FORMAT_ABBREV_MONTH);
		} catch (ParseException | NullPointerException e) {
			// A null serverTime throws NullPointerException in parse; like unparseable text, it
			// comes back unchanged.
			return serverTime;
		}
	}

	public static String getDisplayTime(Context context, String serverTime) {
		return formatForDisplay(context, serverTime);
	}

	/** "Until ..." text of a presence that expires; empty when it does not. */
	public static String formatExpiryTime(Context context, String serverTime) {
		// Null or empty means the presence does not expire.
		if (TextUtils.isEmpty(serverTime)) {
			return "";
		}
		try {
			Date date = parseTime(serverTime);
			// An expiry today shows only the time; a later one adds the abbreviated date.
			int flags = DateUtils.isToday(date.getTime()) ? DateUtils.FORMAT_SHOW_TIME
					: DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH;
			return DateUtils.formatDateTime(context, date.getTime(), flags);
		} catch (ParseException e) {
			Logger2.errorWithCause(TAG, "expiry time " + serverTime, e);
			return serverTime;
		}
	}

	/** A chosen expiry must lie in the future. */
	public static boolean isValidDate(Date date) {
		return date != null && date.after(new Date());
	}

	public static Date addMinutes(int minutes, Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MINUTE, minutes);
		return calendar.getTime();
	}

	/** "Until tomorrow" for a status that lasts the working day (business trip, gone for the day, training): 8:00 tomorrow. */
	public static Date getPriorityEndDate() {
		Calendar calendar = startOfTomorrow();
		// Starts from midnight and only moves the hour, so minutes and below stay zero.
		calendar.set(Calendar.HOUR_OF_DAY, 8);
		return calendar.getTime();
	}

	/** "Until tomorrow" for other statuses: midnight. */
	public static Date getDefaultEndDate() {
		return startOfTomorrow().getTime();
	}

	private static Calendar startOfTomorrow() {
		Calendar calendar = Calendar.getInstance();
		// The day is added before the fields are zeroed, so Calendar handles month and year
		// rollover: 31 Dec 15:40 gives 1 Jan 00:00:00.000.
		calendar.add(Calendar.DATE, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	public static String formatTime(Date date) {
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
	}

	/** A part of a time (pattern such as "mm" or "d"), to compare two times. */
	public static String formatTime(long time, String pattern) {
		// Default locale, unlike the server format, because only comparisons on this device use
		// the result.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	/** Time of day for today, else the date. */
	public static String formatTime(Context context, long time) {
		return DateUtils.isToday(time) ? formatTimeOfDay(context, time) : DateUtils.formatDateTime(context, time,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
	}

	public static String formatTimeOfDay(Context context, long time) {
		return android.text.format.DateFormat.getTimeFormat(context).format(new Date(time));
	}

	/** Day header of a chat: Today, Yesterday, the weekday within a week, else the date (with the time if asked). */
	public static String formatDayHeader(Context context, long time, boolean withTime) {
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		String day;
		if (DateUtils.isToday(time)) {
			day = context.getString(R.string.today);
		} else if (then.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
			day = context.getString(R.string.yesterday);
		} else if (System.currentTimeMillis() - time < 7 * DateUtils.DAY_IN_MILLIS) {
			day = new SimpleDateFormat("EEEE", Locale.getDefault()).format(new Date(time));
		} else {
			day = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
		}
		return withTime ? day + " " + formatTimeOfDay(context, time) : day;
	}

	public static String format(Context context, long time) {
		return formatDayHeader(context, time, true);
	}

	/** The current time in another time zone (a contact's location), with the zone's offset. */
	public static String formatTimeInZone(String timeZoneId, Context context) {
		TimeZone zone = TimeZone.getTimeZone(timeZoneId);
		DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
		format.setTimeZone(zone);
		// The short zone name follows whether the zone is in daylight time now. An unknown id
		// falls back to GMT.
		return format.format(new Date()) + " (" + zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.SHORT) + ")";
	}

	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}
}
