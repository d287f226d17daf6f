package com.jaldafen.weather.live.forecast.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.jaldafen.weather.live.forecast.R;

/**
 * Whether the user lets the app post notifications, and the temperature status-bar icons. An
 * icon index is the rounded temperature for 0 and up, and 2 x top - temperature below zero (see
 * NotificationService). The icons are one per band: below freezing, cool, warm; an index outside
 * the table gets the plain one.
 */
public class NotificationHelper {
    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** 0..140 are 0..140 °F, 141..270 are -1..-130 °F. */
    public static int getFahrenheitIcon(int index) {
        if (index < 0 || index > 270) {
            return R.drawable.ic_temperature_status;
        }
        return bandIcon(index <= 140 ? (index - 32) * 5 / 9f : (140 - index - 32) * 5 / 9f);
    }

    /** 0..60 are 0..60 °C, 61..120 are -1..-60 °C. */
    public static int getCelsiusIcon(int index) {
        if (index < 0 || index > 120) {
            return R.drawable.ic_temperature_status;
        }
        return bandIcon(index <= 60 ? index : 60 - index);
    }

    private static int bandIcon(float celsius) {
        if (celsius < 0) {
            return R.drawable.ic_temperature_freezing;
        }
        return celsius < 20 ? R.drawable.ic_temperature_cool : R.drawable.ic_temperature_warm;
    }
}
