package com.nordeto.simplecast.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateTimeUtils {

	/**
	 * Date pattern - {@value}.
	 */
	private static final String DATE_TIME_PATTERN = "yyyy-MM-dd  HH:mm:ss";

	/**
	 * SimpleDateFormat :: Pattern = {@value DATE_TIME_PATTERN}.
	 */
	private static SimpleDateFormat dateTimeSdf = new SimpleDateFormat(DATE_TIME_PATTERN);

	/**
	 * Returns Duration to String representation.
	 * In format 'h:mm:ss', or 'm:ss' when the hours part is zero.
	 *
	 * @param duration In milliseconds. Must be zero or greater.
	 * @return String representation of specified duration.
	 */
	public static String toDurationString(final long duration) {
		// Zero is accepted and formats as "0:00".
		if (duration < 0) {
			throw new IllegalArgumentException("Duration must be greater than zero!");
		}

		final long hours = TimeUnit.MILLISECONDS.toHours(duration);
		final long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) % 60;
		final long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) % 60;

		// Worked examples: 65,000 ms gives "1:05", 605,000 ms gives "10:05", 3,905,000 ms gives
		// "1:05:05", and 4,505,000 ms gives "1:15:05". When hours are zero, "%s" receives an empty
		// string, so nothing is printed before the minutes.
		return String.format(Locale.getDefault(),
				(hours == 0 ? "%s" : "%d:") + (hours == 0 ? "%d:" : "%02d:") + "%02d",
				hours == 0 ? "" : hours, minutes, seconds);
	}

	/**
	 * The input is in seconds, not milliseconds. It is scaled by 1000 before formatting in the
	 * default time zone.
	 */
	public static String toDateTimeString(final long dateTimeSeconds) {
		return dateTimeSdf.format(new Date(dateTimeSeconds * 1000));
	}
}
