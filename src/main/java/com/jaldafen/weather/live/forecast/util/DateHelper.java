package com.jaldafen.weather.live.forecast.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time texts of a place: the instant (ms) plus the place's offset from UTC (ms), shown as
 * UTC wall time.
 */
public class DateHelper {

    private static String format(DateFormat dateFormat, long millis, int offsetMillis) {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date(millis + offsetMillis));
    }

    public static String formatDate(long millis, int offsetMillis, String pattern) {
        return format(new SimpleDateFormat(pattern, Locale.getDefault()), millis, offsetMillis);
    }

    /** E.g. "December 17, 2026", in the user's date format. */
    public static String formatLongDate(long millis, int offsetMillis, Context context) {
        return format(android.text.format.DateFormat.getLongDateFormat(context), millis, offsetMillis);
    }

    /** The time now at the place. */
    public static String formatCurrentTime(int offsetMillis, String pattern) {
        return formatDate(System.currentTimeMillis(), offsetMillis, pattern);
    }

    /** Today at the place with its weekday, e.g. "Thursday, December 17, 2026". */
    public static String formatDateWithDay(Context context, int offsetMillis) {
        long now = System.currentTimeMillis();
        return formatDate(now, offsetMillis, "EEEE") + ", " + formatLongDate(now, offsetMillis, context);
    }

    /** Today on the device, month and day, e.g. "December 17". */
    public static String formatMonthDay(Context context) {
        return DateUtils.formatDateTime(context, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
    }
}
