package com.jaldafen.weather.live.forecast.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.Precipitation;
import com.jaldafen.weather.live.forecast.models.Pressure;
import com.jaldafen.weather.live.forecast.models.WindSpeed;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.news.NewsPreferences;
import com.jaldafen.weather.live.forecast.service.NotificationService;
import com.jaldafen.weather.live.forecast.widgets.KWidgetProvider;
import com.jaldafen.weather.live.forecast.widgets.NewWidgetProviderTrans;
import com.jaldafen.weather.live.forecast.widgets.WidgetProvider;
import com.jaldafen.weather.live.forecast.widgets.WidgetProviderTrans;
import com.utility.UtilsLib;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Weather helpers: the proxy's encoding, parsing, units (the forecast comes in °F, mph, in/h and
 * hPa), texts, icons by the forecast's icon name, checks, and telling the app the data changed.
 */
public class WeatherUtils {

    private static final String[] ICON_NAMES = {"clear-day", "clear-night", "rain", "snow", "sleet", "wind",
            "fog", "cloudy", "partly-cloudy-day", "partly-cloudy-night"};
    private static final int[] ICONS = {R.drawable.ic_weather_clear_day, R.drawable.ic_weather_clear_night,
            R.drawable.ic_weather_rain, R.drawable.ic_weather_snow, R.drawable.ic_weather_sleet,
            R.drawable.ic_weather_wind, R.drawable.ic_weather_fog, R.drawable.ic_weather_cloudy,
            R.drawable.ic_weather_partly_cloudy_day, R.drawable.ic_weather_partly_cloudy_night};
    private static final int[] BACKGROUNDS = {R.drawable.bg_weather_clear_day, R.drawable.bg_weather_clear_night,
            R.drawable.bg_weather_rain, R.drawable.bg_weather_snow, R.drawable.bg_weather_sleet,
            R.drawable.bg_weather_wind, R.drawable.bg_weather_fog, R.drawable.bg_weather_cloudy,
            R.drawable.bg_weather_partly_cloudy_day, R.drawable.bg_weather_partly_cloudy_night};
    private static final int[] WIND_SPEED_LABELS = {R.string.MPH, R.string.distance_km, R.string.distance_mpers,
            R.string.knot_str, R.string.fts_str};
    /** Request code of the overlay permission screen; MainActivity answers it. */
    public static final int REQUEST_OVERLAY_PERMISSION = 1102;

    private static ProgressDialog loadingDialog;

    // ---- proxy protocol

    /** The proxy's param: Base64 (URL-safe, no wrap) of the UTF-8 query. */
    public static String encodeParam(String query) {
        return Base64.encodeToString(query.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String encodeAddress(String address) {
        try {
            return URLEncoder.encode(address, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The proxy's reply body decoded (Base64, URL-safe alphabet), or null when it cannot be. */
    public static String parseResponse(String body) {
        try {
            return new String(Base64.decode(body.trim(), Base64.URL_SAFE), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A forecast reply read into its model, or null when it is not one. */
    public static WeatherEntity parseWeatherEntity(String json) {
        return JsonHelper.fromJson(json, WeatherEntity.class);
    }

    // ---- settings

    public static boolean is12HourFormat(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    public static boolean isFahrenheit(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /** True: places are named "region, country" rather than by their full address (false, the default). */
    public static boolean useShortAddress(Context context) {
        return new PreferenceHelper().getBooleanSPR("KEY_SHORT_ADDRESS", context, false);
    }

    // ---- units

    public static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double mphToKmh(double mph) {
        return mph * 1.609344;
    }

    public static double mphToMps(double mph) {
        return mph * 0.44704;
    }

    public static double inchToMm(double inch) {
        return inch * 25.4;
    }

    /** hPa, whole. */
    public static String convertPressure(double hpa) {
        return String.valueOf(Math.round(hpa));
    }

    public static String convertPressureToMmHg(double hpa) {
        return String.valueOf(Math.round(hpa * 0.750062));
    }

    public static String convertPressureToAtm(double hpa) {
        return String.format(Locale.getDefault(), "%.3f", hpa / 1013.25);
    }

    /** 1 hPa = 1 mbar. */
    public static String convertPressureToMbar(double hpa) {
        return String.valueOf(Math.round(hpa));
    }

    // ---- texts

    /** A temperature with two digits below 10, as the pages show it: 5 gives "05". */
    public static String formatTemperature(long temperature) {
        return (temperature > 0 && temperature < 10 ? "0" : "") + temperature;
    }

    /** The wind speed in the unit chosen (key_wind_speed_unit: 0 km/h, 1 mph, else m/s). */
    public static String formatWindSpeed(Context context, double mph) {
        int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
        if (unit == 0) {
            return Math.round(mphToKmh(mph)) + " " + context.getString(R.string.distance_km);
        } else if (unit == 1) {
            return Math.round(mph) + " " + context.getString(R.string.MPH);
        }
        return Math.round(mphToMps(mph)) + " " + context.getString(R.string.distance_mpers);
    }

    /** The compass point (of 16) the wind blows from, e.g. 230 gives "SW". */
    public static String getWindDirection(double bearing, Context context) {
        String[] directions = context.getResources().getStringArray(R.array.wind_directions);
        return directions[(int) Math.round(((bearing % 360) + 360) % 360 / 22.5) % 16];
    }

    /** The summary in the app's language: the app and the forecast both speak English, so as given. */
    public static String translateSummary(String summary, Context context) {
        return summary;
    }

    public static boolean isNoPrecipType(Context context, String precipType) {
        return precipType == null || precipType.isEmpty();
    }

    public static String getPrecipTypeName(Context context, String precipType) {
        switch (precipType.toLowerCase(Locale.US)) {
            case "rain":
                return context.getString(R.string.precip_type_rain);
            case "snow":
                return context.getString(R.string.precip_type_snow);
            case "sleet":
                return context.getString(R.string.precip_type_sleet);
            default:
                return precipType;
        }
    }

    /** The weekday of the instant (s) in the place's time zone, e.g. "Monday". */
    public static String formatDayOfWeek(long seconds, String timeZone, Context context) {
        SimpleDateFormat format = new SimpleDateFormat("EEEE", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(new Date(seconds * 1000L));
    }

    public static String getPrecipitationLabel(Context context, Precipitation precipitation) {
        return precipitation.getValue();
    }

    public static String getPressureLabel(Context context, Pressure pressure) {
        return pressure.getValue();
    }

    public static String getWindSpeedLabel(Context context, WindSpeed windSpeed) {
        return context.getString(WIND_SPEED_LABELS[windSpeed.ordinal()]);
    }

    // ---- icons by the forecast's icon name

    public static int getWeatherIconResource(String icon) {
        int i = Arrays.asList(ICON_NAMES).indexOf(icon);
        return i < 0 ? R.drawable.ic_weather_default : ICONS[i];
    }

    public static int getBackgroundResource(String icon) {
        int i = Arrays.asList(ICON_NAMES).indexOf(icon);
        return i < 0 ? R.drawable.bg1 : BACKGROUNDS[i];
    }

    // ---- checks

    public static boolean isNetworkAvailable(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** The lock screen is a window over other apps, so it needs that permission. */
    public static boolean canShowLockScreen(Context context) {
        return canDrawOverlays(context);
    }

    /** Whether the package has a task (the caller sees its own tasks). */
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningTaskInfo task : manager.getRunningTasks(Integer.MAX_VALUE)) {
            if (task.baseActivity != null && packageName.equals(task.baseActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    // ---- actions

    /** Opens the system's "draw over other apps" screen for the app; MainActivity gets 1102 back. */
    public static void requestOverlayPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
    }

    /** The permission the news card waited for was given: the card is switched on. */
    public static void onOverlayPermissionGranted(Context context) {
        NewsPreferences.setDailyNewsEnabled(context, true);
    }

    /** A lock screen that is on but lost the overlay permission is switched off. */
    public static void handleLockScreenSkipped(Context context) {
        PreferenceHelper preferences = new PreferenceHelper();
        if (!canShowLockScreen(context) && preferences.getBooleanSPR("KEY_LOCK_SCREEN", context, false)) {
            preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
        }
    }

    /** Shows the one loading dialog, replacing any shown. */
    public static void showLoading(Context context, String message) {
        hideLoading();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public static void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    /** Remembers whether a detail fragment covers the home pages. */
    public static void setFragmentShown(Context context, boolean shown) {
        new PreferenceHelper().saveBooleanSPR("KEY_FRAGMENT_SHOWN", shown, context);
    }

    /** Replaces the picture with a plain colour. */
    public static void setBackgroundColor(Context context, int colorRes, ImageView imageView) {
        imageView.setImageDrawable(null);
        imageView.setBackgroundColor(ContextCompat.getColor(context, colorRes));
    }

    /** Sizes a dialog's content: percent of the screen's width, and the height given. */
    public static void applyDialogLayout(Context context, View view, int widthPercent, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = context.getResources().getDisplayMetrics().widthPixels * widthPercent / 100;
        params.height = height;
        view.setLayoutParams(params);
    }

    /** Redraws every widget placed on the home screen. */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class<?> provider : new Class<?>[]{WidgetProvider.class, WidgetProviderTrans.class,
                NewWidgetProviderTrans.class, KWidgetProvider.class}) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            if (ids.length > 0) {
                context.sendBroadcast(new Intent(context, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
            }
        }
    }

    /** New weather was saved: the widgets and the ongoing notification show it. */
    public static void onWeatherDataUpdated(Context context) {
        updateAllWidgets(context);
        if (new PreferenceHelper().getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
            context.startService(new Intent(context, NotificationService.class));
        }
    }

    /** The places changed: the widgets show the places anew. */
    public static void onAddressListChanged(Context context) {
        updateAllWidgets(context);
    }

    // ---- places

    /** The cache key of a place: "lat,lng" in Java double text. */
    public static String buildAddressId(double lat, double lng) {
        return lat + "," + lng;
    }

    /** The shown place with this "lat,lng" id, or null. */
    public static Address getAddressById(Context context, String addressId) {
        for (Address address : ApplicationModules.getAddressList(context)) {
            if (address.getGeometry() != null && ApplicationModules.getAddressId(address).equals(addressId)) {
                return address;
            }
        }
        return null;
    }
}
