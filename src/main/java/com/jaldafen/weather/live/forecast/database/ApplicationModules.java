package com.jaldafen.weather.live.forecast.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.location.Location;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The places shown (current place first, then the saved ones) and the weather cache: gson in the
 * preferences, one entry per place keyed by its "lat,lng", one per day detail keyed by the day's
 * time in seconds and its place ("time_lat,lng").
 */
public class ApplicationModules {

    /** Value for PreferenceHelper.saveKeyWeatherDataCurAllChange: the current place changed. */
    public static final int IS_NEED_UPDATE_CURRENT = 1;
    private static final String KEY_WEATHER_DATA = "KEY_WEATHER_DATA_";
    private static ApplicationModules instance;

    public static synchronized ApplicationModules getInstants() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * The current place while that setting is on (until it is found, an entry without name and
     * coordinates that the pages and widgets fill by the ip lookup), then the saved places.
     */
    public static List<Address> getAddressList(Context context) {
        List<Address> addresses = new ArrayList<>();
        if (new PreferenceHelper().getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getCurrentAddress(context);
            if (current == null) {
                current = new Address();
                current.isCurrentAddress = true;
            }
            addresses.add(current);
        }
        List<Address> saved = Preference.getAddressList(context);
        if (saved != null) {
            addresses.addAll(saved);
        }
        return addresses;
    }

    /** The device's place as last found, or null. */
    public static Address getCurrentAddress(Context context) {
        Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
        if (address != null) {
            address.isCurrentAddress = true;
        }
        return address;
    }

    public static String getAddressId(Address address) {
        Location location = address.getGeometry().getLocation();
        return WeatherUtils.buildAddressId(location.getLat(), location.getLng());
    }

    /** The cached weather under the key, or null. */
    public WeatherEntity getWeatherData(Context context, String key) {
        return (WeatherEntity) PreferenceHelper.getObjectSPR(KEY_WEATHER_DATA + key, WeatherEntity.class, context);
    }

    public void saveWeatherData(Context context, String key, WeatherEntity weatherEntity) {
        PreferenceHelper.saveObjectSPR(weatherEntity, KEY_WEATHER_DATA + key, context);
    }

    /** Drops the cached day details (keyed by the day's time in seconds first) of days that have ended. */
    public void clearOldDataOfHourlyWeather(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long dayEnded = System.currentTimeMillis() / 1000L - 24 * 60 * 60;
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            String id = key.substring(Math.min(key.length(), KEY_WEATHER_DATA.length())).split("_")[0];
            if (key.startsWith(KEY_WEATHER_DATA) && id.matches("\\d+") && Long.parseLong(id) < dayEnded) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
