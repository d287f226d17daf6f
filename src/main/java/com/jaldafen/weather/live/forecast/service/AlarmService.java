/*
 * Posts a notification with the current temperature for the chosen address when started with an
 * HOUR_OF_DAY extra that matches the current hour, within its first five minutes.
 * fetchWeatherIfDue picks the address, either the stored current location or the first saved
 * address. It loads cached weather for that address's "lat,lon" key and shows it at once. If the
 * cache is missing or 15 minutes old and the network is up, it requests fresh data. The success
 * callback parses that data in a WeatherFetchTask, saves it under the same key and posts the
 * notification again. The fields address, formattedAddress and weatherEntity carry state between
 * these steps, so address must be set before the task runs.
 */
package com.jaldafen.weather.live.forecast.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.jaldafen.weather.live.forecast.MainActivity;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.Preference;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.weather.Currently;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.network.RequestType;
import com.jaldafen.weather.live.forecast.network.WeatherListener;
import com.jaldafen.weather.live.forecast.network.WeatherRequester;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class AlarmService extends IntentService implements Response.ErrorListener, WeatherListener {
    /**
     * Holds at most one parse in flight; onSuccess cancels and replaces it when a newer response
     * arrives.
     */
    private WeatherFetchTask weatherTask;
    /**
     * Serves as both the notification title and, on Android O and later, the channel name; it is
     * set in fetchWeatherIfDue before any notification is built.
     */
    private String formattedAddress;
    private Address address = new Address();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Holds the weather currently shown; while it is null, showWeatherNotification posts nothing.
     */
    private WeatherEntity weatherEntity;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents without the HOUR_OF_DAY extra are ignored entirely.
        if (intent == null || intent.getExtras() == null || !intent.getExtras().containsKey("HOUR_OF_DAY")) {
            return;
        }
        Bundle bundle = intent.getExtras();
        int hour = bundle.getInt("HOUR_OF_DAY");
        // "HH" gives the hour as 0 to 23 and "mm" the minutes. For example, with an extra of 7, a
        // run at 07:03 continues, while a run at 07:06 or 08:02 returns.
        int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
        int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
        DebugLog.loge("hour: " + hour);
        DebugLog.loge("currentHour: " + currentHour);
        DebugLog.loge("currentMinutes: " + currentMinutes);
        // Only act within the first five minutes of the scheduled hour
        if (hour != currentHour || currentMinutes > 5) {
            return;
        }
        fetchWeatherIfDue();
    }

    private void showWeatherNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The first call from fetchWeatherIfDue runs before any network fetch, so with an empty
        // cache it returns here and only the later WeatherFetchTask posts a notification.
        if (this.weatherEntity == null) {
            return;
        }
        Currently currently = this.weatherEntity.getCurrently();
        // The stored temperature is treated as Fahrenheit: the default text converts it and rounds
        // it, so a converted 20.6 shows as "21°C (summary)".
        String temperature = "" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "°C (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
        // The setting is stored as a string, so only "true", in any case, switches to the raw
        // Fahrenheit value; a missing value parses as false and keeps Celsius.
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
            temperature = "" + Math.round(currently.getTemperature()) + "°F (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
        }
        int iconId = WeatherUtils.getWeatherIconResource(currently.getIcon());
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later need a channel before posting, and this one fixed id is reused
            // on every call.
            String NOTIFICATION_CHANNEL_ID = "com.jaldafen.weather.live.forecast_Notification_weather_1.61.195";
            CharSequence NOTIFICATION_CHANNEL_NAME = this.formattedAddress;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);

            try {
                // Every other channel this app owns is deleted, so only the current one remains;
                // any failure is printed and the notification is still posted.
                List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                for (NotificationChannel channel : channels) {
                    if (!NOTIFICATION_CHANNEL_ID.equals(channel.getId())) {
                        notificationManager.deleteNotificationChannel(channel.getId());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(mChannel);
        } else {
            builder = new Notification.Builder(this);
        }
        // The fixed id 1100 makes each post replace the previous one, and fetchWeatherIfDue
        // cancels the same id. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for
        // MainActivity.
        notificationManager.notify(1100, builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE)).setContentTitle(this.formattedAddress).setContentText(temperature).setDefaults(Notification.DEFAULT_ALL).setSmallIcon(iconId).build());
    }

    private void fetchWeatherIfDue() {
        // This flag decides the source: the stored current-location object, or else the first
        // entry of the saved address list.
        boolean isCurrentLocation = this.preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type typeAddress = new TypeToken<Address>() {
        }.getType();
        // Cleared first so an address left over from an earlier intent is never reused when the
        // new lookup finds none.
        this.address = null;
        if (isCurrentLocation) {
            this.address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", typeAddress, this);
        } else {
            List<Address> addresses = Preference.getAddressList(this);
            if (addresses != null && addresses.size() != 0) {
                this.address = addresses.get(0);
            }
        }
        if (this.address == null) {
            // With no address, any notification already posted is removed.
            NotificationManagerCompat.from(this).cancel(1100);
        }
        // An address without coordinates ends the run without a notification, because no cache key
        // can be built.
        if (this.address == null || this.address.getGeometry() == null || this.address.getGeometry().getLocation() == null)
            return;

        this.formattedAddress = this.address.getFormatted_address();
        double lat = this.address.getGeometry().getLocation().getLat();
        double lon = this.address.getGeometry().getLocation().getLng();
        String latitudeTxt = "" + lat;
        String longitudeTxt = "" + lon;
        // The key joins the default double strings, such as "21.0,105.8"; WeatherFetchTask saves
        // with the same concatenation, so the keys match.
        weatherEntity = ApplicationModules.getInstants().getWeatherData(this, latitudeTxt + "," + longitudeTxt);
        showWeatherNotification();
        // 900000 ms is 15 minutes. Data younger than that is only shown, and the log below records
        // its age.
        if (weatherEntity == null || System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 900000) {
            if (WeatherUtils.isNetworkAvailable(this)) {
                // The response comes back to onSuccess tagged NOTIFI_WEATHER.
                new WeatherRequester(RequestType.NOTIFI_WEATHER, this).fetchWeather(lat, lon, 0);
                return;
            }
            // When offline, the notification built from stale cached data is left as it is.
            return;
        }
        DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
    }

    /**
     * Network errors are ignored, so the notification keeps whatever cached data it showed.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }

    @Override
    public void onSuccess(RequestType type, String content, String extras) {
        // Only responses to this service's notification request are parsed; other request types
        // are dropped.
        if (type.equals(RequestType.NOTIFI_WEATHER)) {
            if (this.weatherTask != null) {
                this.weatherTask.cancel(true);
                this.weatherTask = null;
            }
            this.weatherTask = new WeatherFetchTask(this, content);
            // The string parameter is not read by doInBackground.
            this.weatherTask.execute(new String[]{""});
        }
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String errorMessage) {

    }

    /**
     * Parses a weather response off the main thread, caches it and then refreshes the notification
     * on the main thread.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
        Context context;
        String response;
        WeatherEntity weatherEntity = null;

        WeatherFetchTask(Context context, String response) {
            this.response = response;
            this.context = context;
        }

        protected Boolean doInBackground(String... params) {
            // Stamping the update time makes the next run within 15 minutes use this cached copy
            // instead of the network.
            this.weatherEntity = WeatherUtils.parseWeatherEntity(this.response);
            if (this.weatherEntity != null) {
                this.weatherEntity.setUpdatedTime(System.currentTimeMillis());
                // The data is cached only while the outer address is still set; a missing geometry
                // throws inside the try and is only printed.
                if (AlarmService.this.address != null) {
                    this.weatherEntity.setAddressFormatted(AlarmService.this.address.getFormatted_address());
                    try {
                        double lat = AlarmService.this.address.getGeometry().getLocation().getLat();
                        double lon = AlarmService.this.address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(this.context, lat + "," + lon, this.weatherEntity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // This always returns true, and onFetchDone does not use the value.
            return Boolean.valueOf(true);
        }

        protected void onPostExecute(Boolean result) {
            onFetchDone(result);
        }

        protected void onFetchDone(Boolean result) {
            // A failed parse keeps the previous entity, so the notification is posted again with
            // the old data.
            if (this.weatherEntity != null) {
                AlarmService.this.weatherEntity = this.weatherEntity;
            }
            showWeatherNotification();
        }
    }
}
