/*
 * Formats a date in UTC with a SimpleDateFormat pattern and the US locale, so the result does not
 * depend on the device's zone or language.
 */
package com.melvovio.app.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimezoneHelper {

	/** The date written in UTC with the given SimpleDateFormat pattern. */
	public static String getUTCString(Date date, String pattern) {
		// A new formatter on each call, as SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}
}
