package com.jaldafen.weather.live.forecast.utils.radar;

import android.content.Context;
import android.net.Uri;

import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.radar.RadarType;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Radar types: the saved type id, its title, the map overlay it shows (a JS identifier on the
 * page) and the unit that overlay is drawn in (from the app's unit settings).
 */
public class RadarUtils {
    public static final String DEFAULT_TYPE = "rain";

    private static final String[] TYPES = {"rain", "temperature", "wind", "clouds"};
    private static final String[] OVERLAYS = {"rain", "temp", "wind", "clouds"};
    private static final int[] TITLES = {R.string.radar_rain, R.string.radar_temperature,
            R.string.radar_wind, R.string.radar_clouds};
    private static final int[] ICONS = {R.drawable.ic_radar_rain, R.drawable.ic_radar_temperature,
            R.drawable.ic_radar_wind, R.drawable.ic_radar_clouds};
    private static final int[] ICONS_ACTIVE = {R.drawable.ic_radar_rain_active,
            R.drawable.ic_radar_temperature_active, R.drawable.ic_radar_wind_active,
            R.drawable.ic_radar_clouds_active};

    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types = new ArrayList<>();
        for (int i = 0; i < TYPES.length; i++) {
            types.add(new RadarType(context.getString(TITLES[i]), TYPES[i], ICONS[i], ICONS_ACTIVE[i]));
        }
        return types;
    }

    /** Unknown types count as DEFAULT_TYPE. */
    private static int indexOf(String type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equalsIgnoreCase(type)) {
                return i;
            }
        }
        return 0;
    }

    public static String getTypeTitle(Context context, String type) {
        return context.getString(TITLES[indexOf(type)]);
    }

    public static String getOverlay(String type) {
        return OVERLAYS[indexOf(type)];
    }

    /** The overlay's unit as the map names it, or "" when the overlay has none. */
    public static String getMetric(Context context, String type) {
        switch (OVERLAYS[indexOf(type)]) {
            case "rain":
                return PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 0 ? "mm" : "in";
            case "temp":
                return WeatherUtils.isFahrenheit(context) ? "°F" : "°C";
            case "wind":
                int wind = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
                return wind == 0 ? "km/h" : wind == 1 ? "mph" : "m/s";
            default:
                return "";
        }
    }

    /** The metric as a query parameter of the map address ("&metric=..."), or "". */
    public static String getMetricParam(Context context, String type) {
        String metric = getMetric(context, type);
        return metric.isEmpty() ? "" : "&metric=" + Uri.encode(metric);
    }
}
