/*
 * Turns dates stored as year-month-day text into the user's long date format, and falls back to
 * the raw text on failure.
 */
package com.briravex.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtilities {
	private static final String STORED_DATE_FORMAT = "yyyy-MM-dd";
	
	/**
	 * Shows a stored date ("yyyy-MM-dd", anything after it ignored) in the user's long date format.
	 * A text that is not such a date is returned as it is.
	 */
	public static String formatDate(Context context, String date) {
		try {
			// A new instance per call, since SimpleDateFormat keeps state while parsing. Locale.US
			// fixes how the digits are read whatever the user's locale.
			SimpleDateFormat stored_date_format = new SimpleDateFormat(STORED_DATE_FORMAT, Locale.US);
			// Strict, so a day out of its month (2026-02-30) is no date either.
			stored_date_format.setLenient(false);
			return DateFormat.getLongDateFormat(context).format(stored_date_format.parse(date));
		} catch (ParseException e) {
			LogUtilities.show(DateUtilities.class, e);
			// Logged at error level and the input returned unchanged, so callers always get
			// something to show.
			return date;
		}
	}
}
