/*
 * Turns an epoch time in milliseconds into a short label relative to now. Gaps up to four hours
 * give seconds, minutes or hours; beyond that the label is Today, Yesterday, a day and month, or a
 * day, month and year. The gap is taken as an absolute value, so future times get the same labels
 * as past ones. The static Calendar and SimpleDateFormat objects are reset and reused on each call
 * without locking.
 */
package com.zendenia.internal.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class DateFormatter
{
	private final static SimpleDateFormat relativeFormatMonth = new SimpleDateFormat(
		"dd MMM", Locale.getDefault());
	private final static SimpleDateFormat relativeFormatYear = new SimpleDateFormat(
		"dd MMM yyyy", Locale.getDefault());
	private final static SimpleDateFormat dateFormat = new SimpleDateFormat(
		"HH:mm dd MMM", Locale.getDefault());
	private final static SimpleDateFormat dateFormatYear = new SimpleDateFormat(
		"HH:mm dd MMM yyyy", Locale.getDefault());
	/**
	 * calendarNow is set to the current time before each use, so "today" and "this year" are
	 * judged against the clock, not the class load.
	 */
	private final static Calendar calendarNow = GregorianCalendar
		.getInstance(Locale.getDefault());
	private final static Calendar calendarDate = GregorianCalendar
		.getInstance(Locale.getDefault());

	static {
		calendarNow.setTimeInMillis(System.currentTimeMillis());
	}

	public static String getRelativeDateString(final long miliSeceonds)
	{
		String result;
		final long difference = Math.abs(System.currentTimeMillis() - miliSeceonds);
		// For example, a time 90 seconds ago gives a gap of 90000, which fails the 30000 and 60000
		// checks and becomes 90000/1000/60 = 1, so the label is "1m".
		if (difference < 30000)
			//LESS THAN 30 seconds
			result = "Just now";
		else if (difference < 60000)
			result = (difference / 1000) + "s";
		else if (difference < 3600000)
			result = ((difference / 1000) / 60) + "m";
		else if (difference <= 14400000)
			result = ((difference / 1000) / 60 / 60) + "h";
		else {
			// Past four hours, calendar rules decide; calendarNow is refreshed here because the
			// static block set it only once.
			calendarNow.setTimeInMillis(System.currentTimeMillis());
			calendarDate.setTimeInMillis(miliSeceonds);
			// Today needs the same day of month and a gap of at most 24 hours, so ten hours ago on
			// the same date counts, but the same date number a month ago does not.
			final boolean isToday = calendarNow.get(Calendar.DAY_OF_MONTH) == calendarDate
				.get(Calendar.DAY_OF_MONTH)
				&& Math.abs(System.currentTimeMillis() - miliSeceonds) <= 86400000;
			if (isToday) {
				result = "Today";
			} else {
				calendarDate.setTimeInMillis(miliSeceonds);
				final Calendar cal = GregorianCalendar.getInstance();
				// Steps a fresh calendar back one day and matches year and day of year, so 31
				// December still counts as yesterday on 1 January.
				cal.add(Calendar.DAY_OF_YEAR, -1);
				final boolean isYesterday = cal.get(Calendar.YEAR) == calendarDate.get(Calendar.YEAR)
					&& cal.get(Calendar.DAY_OF_YEAR) == calendarDate
					.get(Calendar.DAY_OF_YEAR);
				if (isYesterday) {
					result = "Yesterday";
				} else {
					calendarDate.setTimeInMillis(miliSeceonds);
					// Otherwise only the year decides between the "dd MMM" and "dd MMM yyyy"
					// formats.
					final boolean isInThisYear = (calendarNow.get(Calendar.YEAR) == calendarDate
						.get(Calendar.YEAR));
					if (isInThisYear) {
						result = relativeFormatMonth.format(new Date(miliSeceonds));
					} else {
						result = relativeFormatYear.format(new Date(miliSeceonds));
					}
				}

			}
		}
		return result;
	}
}
