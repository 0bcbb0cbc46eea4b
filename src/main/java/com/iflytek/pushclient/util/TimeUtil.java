/*
 * Helpers for validating, converting and formatting times of day and days of the week.
 */
package com.iflytek.pushclient.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Times of day are "HH:mm" strings or milliseconds since midnight; days are 0 (Sunday) to 6
 * (Saturday), as in PushTimeSet.
 */
public class TimeUtil {

	/**
	 * Two-digit hours 00 to 23 and minutes 00 to 59, so "8:30" and "24:00" are rejected.
	 */
	private static final String TIME_PATTERN = "([01]\\d|2[0-3]):[0-5]\\d";

	public static boolean isValidTime(String time) {
		return time != null && time.matches(TIME_PATTERN);
	}

	/**
	 * "08:30" gives 30600000. An invalid time gives -1.
	 */
	public static long timeToLong(String time) {
		if (!isValidTime(time)) {
			return -1;
		}
		String[] parts = time.split(":");
		// For example, "23:59" gives (23 * 60 + 59) * 60000 = 86340000.
		return (Integer.parseInt(parts[0]) * 60L + Integer.parseInt(parts[1])) * 60 * 1000;
	}

	public static Date parseTime(String time) {
		try {
			// Looser than isValidTime: "8:30" parses here, and the Date falls on the epoch day.
			return new SimpleDateFormat("HH:mm", Locale.US).parse(time);
		} catch (Exception e) {
			PushLog.warnWithThrowable("TimeUtil", "parseTime | " + time, e);
			return null;
		}
	}

	public static long getTimeOfDayMillis(Calendar calendar) {
		return calendar.getTimeInMillis() - getDayStartMillis(calendar);
	}

	public static int getDayOfWeek(Calendar calendar) {
		// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so subtracting SUNDAY gives 0 to 6.
		return calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	public static long getDayStartMillis(Calendar calendar) {
		// A clone, so the caller's calendar keeps its time.
		Calendar dayStart = (Calendar) calendar.clone();
		dayStart.set(Calendar.HOUR_OF_DAY, 0);
		dayStart.set(Calendar.MINUTE, 0);
		dayStart.set(Calendar.SECOND, 0);
		dayStart.set(Calendar.MILLISECOND, 0);
		return dayStart.getTimeInMillis();
	}

	public static String formatTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
	}
}
