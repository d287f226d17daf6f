package com.jaldafen.weather.live.forecast.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.jaldafen.weather.live.forecast.utils.radar.RadarUtils;

import java.lang.reflect.Type;

/**
 * The app's settings, all in the default SharedPreferences file. One key keeps one type: booleans
 * through get/saveBooleanSPR, "true"/"false" strings through getStringKey/saveStringSPR, ints through
 * get/saveIntSPR, objects as gson text through get/saveObjectSPR.
 */
public class PreferenceHelper {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Unset booleans read true: first run (KEY_FIRT_SETTINGS), current place on, and so on. */
    public boolean getBooleanSPR(String key, Context context) {
        return getBooleanSPR(key, context, true);
    }

    public boolean getBooleanSPR(String key, Context context, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public void saveBooleanSPR(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** Null when the key is unset. */
    public static String getStringKey(String key, Context context) {
        return prefs(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getIntSPR(String key, Context context) {
        return getIntSPR(key, context, 0);
    }

    public static int getIntSPR(String key, Context context, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /** The object saved under the key, read back as the given type; null when unset. */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getStringKey(key, context);
        return json == null ? null : new Gson().fromJson(json, type);
    }

    public static void saveObjectSPR(Object value, String key, Context context) {
        saveStringSPR(key, new Gson().toJson(value), context);
    }

    /** The ip lookup's key, "" until the proxy has given one. */
    public static String getApiKeyFindLocation(Context context) {
        return prefs(context).getString("KEY_API_FIND_LOCATION", "");
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        saveStringSPR("KEY_API_FIND_LOCATION", apiKey, context);
    }

    /** The radar layer picked last (saved under "KEY_RADAR_TYPE"). */
    public static String getRadarType(Context context) {
        return prefs(context).getString("KEY_RADAR_TYPE", RadarUtils.DEFAULT_TYPE);
    }

    /** Marks what of the current place's weather data must be refreshed. */
    public static void saveKeyWeatherDataCurAllChange(Context context, int value) {
        saveIntSPR("KEY_WEATHER_DATA_CUR_ALL_CHANGE", value, context);
    }
}
