package ie.dalmetix.ie.spin1038.android.helpers;

import android.text.format.DateUtils;

import com.zendenia.internal.tools.DateFormatter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time helpers. Days are Calendar.DAY_OF_WEEK values, show times are "HH:mm" strings
 * whose hours may run past 24, and everything uses the device's default time zone.
 */
public class DateHelper {

    private static final long DAY_MS = 86400000L;

    public static String formattedMediumDate(long epochMs) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(epochMs));
    }

    public static String formatTime(long epochMs) {
        return getDateFormat().format(new Date(epochMs));
    }

    /**
     * "MM:SS", or "H:MM:SS" from one hour.
     */
    public static String formatElapsedTime(long ms) {
        return DateUtils.formatElapsedTime(ms / 1000);
    }

    public static String getRelativeDateString(long epochMs) {
        return DateFormatter.getRelativeDateString(epochMs);
    }

    /**
     * Parses Twitter's created_at; 0 when it cannot be read.
     */
    public static long formatTwitterDate(String createdAt) {
        try {
            return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).parse(createdAt).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static int getDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }

    /**
     * The server numbers days ISO style, 1 = Monday to 7 = Sunday.
     */
    public static int dayToJavaDay(int day) {
        return day % 7 + 1;
    }

    /**
     * A new "HH:mm" format on each call, so threads do not share one.
     */
    public static DateFormat getDateFormat() {
        return new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    }

    public static long epochMillisAtMidnight() {
        return midnight().getTimeInMillis();
    }

    /**
     * Midnight of that weekday in the Monday-to-Sunday week holding today, the week that
     * ViewTXCalendar opens on, in any locale; today's weekday gives today.
     */
    public static long getMidnightDay(int dayOfWeek) {
        Calendar calendar = midnight();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.add(Calendar.DAY_OF_MONTH, (dayOfWeek + 5) % 7);
        return calendar.getTimeInMillis();
    }

    /**
     * Midnight of the next date on that weekday; today counts.
     */
    public static long getMidnightNextDay(int dayOfWeek) {
        Calendar calendar = midnight();
        calendar.add(Calendar.DAY_OF_MONTH, (dayOfWeek - calendar.get(Calendar.DAY_OF_WEEK) + 7) % 7);
        return calendar.getTimeInMillis();
    }

    /**
     * "HH:mm" as an offset from midnight; hours of 24 and more fall on the next day.
     */
    public static long getShowTimeAsMilliseconds(String time) {
        String[] parts = time.split(":");
        return (Integer.parseInt(parts[0]) * 60L + Integer.parseInt(parts[1])) * 60000L;
    }

    /**
     * As getShowTimeAsMilliseconds, but an end hour before 07 is 24 later, as SpinDatabase stores it.
     */
    public static long getShowEndTimeAsMilliseconds(String time) {
        long offset = getShowTimeAsMilliseconds(time);
        return offset < hoursToMillis(7) ? offset + DAY_MS : offset;
    }

    public static long epochAddShowTime(String time) {
        return showDayMidnight() + getShowTimeAsMilliseconds(time);
    }

    public static long epochShowEndTime(String time) {
        return showDayMidnight() + getShowEndTimeAsMilliseconds(time);
    }

    public static long hoursToMillis(int hours) {
        return hours * 3600000L;
    }

    private static Calendar midnight() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Before 07:00 the clock counts past 24:00 of the day before (SpinDatabase.getCurrentShow), so
     * show times are then taken from yesterday's midnight.
     */
    private static long showDayMidnight() {
        Calendar calendar = midnight();
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 7) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        return calendar.getTimeInMillis();
    }
}
