package com.briravex.utilities;

import android.content.Context;

import java.util.Calendar;

public class TimeUtilities {
	private static final long SECOND = 1000, MINUTE = 60 * SECOND, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
	
	/**
	 * Formats a duration with the given string resource, whose arguments are days (%1$d), hours
	 * (%2$d), minutes (%3$d), seconds (%4$d) and the percent (%5$f), e.g. R.string.time or
	 * R.string.time_with_percent.
	 */
	public static String getTimeString(Context context, int string_resource, long milliseconds, float percent) {
		return context.getString(string_resource,
				milliseconds / DAY, (milliseconds % DAY) / HOUR, (milliseconds % HOUR) / MINUTE, (milliseconds % MINUTE) / SECOND, percent);
	}
	
	/**
	 * Local date and time of the instant, with the given separators between the date fields,
	 * between date and time, and between the time fields. E.g. "-", " ", ":" give
	 * "2024-03-05 14:07:09"; "_", "_", "_" give "2024_03_05_14_07_09" (for file names).
	 */
	public static String getTimeString(long milliseconds, String date_separator, String date_time_separator, String time_separator) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliseconds);
		return String.format("%04d%s%02d%s%02d%s%02d%s%02d%s%02d",
				calendar.get(Calendar.YEAR), date_separator, calendar.get(Calendar.MONTH) + 1, date_separator, calendar.get(Calendar.DAY_OF_MONTH),
				date_time_separator,
				calendar.get(Calendar.HOUR_OF_DAY), time_separator, calendar.get(Calendar.MINUTE), time_separator, calendar.get(Calendar.SECOND));
	}
	
	public static String getTimeString(long milliseconds) {
		return getTimeString(milliseconds, "-", " ", ":");
	}
	
	public static String getNowString() {
		return getTimeString(System.currentTimeMillis());
	}
}
