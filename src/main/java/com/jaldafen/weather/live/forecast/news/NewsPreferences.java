package com.jaldafen.weather.live.forecast.news;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The one "daily weather news" setting: the card over other apps when the screen turns on. On
 * until the user or a missing overlay permission switches it off.
 */
public class NewsPreferences {
    private static final String KEY_NEWS_ENABLE = "com.utilitySHOW_WEATHER_NEWS_ENABLE";

    public static boolean isDailyNewsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_NEWS_ENABLE, true);
    }

    public static void setDailyNewsEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_NEWS_ENABLE, enabled).apply();
    }

    /**
     * The card offers the way to switch it off only while it is switched on.
     */
    public static boolean shouldShowTurnOffFeature(Context context) {
        return isDailyNewsEnabled(context);
    }
}
