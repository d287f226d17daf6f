package com.jaldafen.weather.live.forecast.utils;

import android.content.Context;

import com.jaldafen.weather.live.forecast.util.DateHelper;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;

/** Time texts that follow the 12/24-hour setting. */
public class DateTimeUtils {

    /** The hour of the instant (ms) at the place (offset ms), e.g. "14:00" or "02:00 PM". */
    public static String formatHour(long millis, int offsetMillis, Context context) {
        return DateHelper.formatDate(millis, offsetMillis, WeatherUtils.is12HourFormat(context) ? "hh:mm a" : "HH:mm");
    }
}
