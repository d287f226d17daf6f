/*
 * Keeps an ongoing weather notification current for one address, handling each start request on
 * the IntentService worker thread. fetchLocationWeather picks the address, either the saved
 * current-location address or the first saved address. CachedWeatherTask then loads stored weather
 * for its "lat,lng" key into the shared weatherEntity field. When stored data exists, the
 * notification is drawn from it; when that data is missing or at least 15 minutes old, a network
 * request follows. onSuccess hands the response to WeatherFetchTask, which parses it into
 * weatherEntity, redraws the notification and stores the result. updateNotification reads the
 * weatherEntity and formattedAddress fields set by these earlier steps.
 */
package com.jaldafen.weather.live.forecast.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.jaldafen.weather.live.forecast.MainActivity;
import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.util.NotificationHelper;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.Preference;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.weather.Currently;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.network.WeatherListener;
import com.jaldafen.weather.live.forecast.network.RequestType;
import com.jaldafen.weather.live.forecast.network.WeatherRequester;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class NotificationService extends IntentService implements Response.ErrorListener, WeatherListener {
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private Address address = new Address();
    /**
     * Shared by both tasks and updateNotification; holds the latest cached or parsed weather.
     */
    private WeatherEntity weatherEntity;
    /**
     * The running parse task, kept so that a newer response can cancel it.
     */
    private WeatherFetchTask weatherTask;
    /**
     * Set in fetchLocationWeather and used as the notification text and the channel name.
     */
    private String formattedAddress;

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("NotificationService", "onCreate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("NotificationService", "onHandleIntent");
        // Runs on the IntentService worker thread once per start intent.
        fetchLocationWeather();
    }

    public void fetchLocationWeather() {
        boolean isLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {
        }.getType();
        // Cleared first so an address from an earlier intent is never reused.
        address = null;
        if (isLocation) {
            // With KEY_CURRENT_LOCATION set, the address stored as an object is used; otherwise
            // the first entry of the saved list, if any.
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else {
            List<Address> listInput = Preference.getAddressList(this);
            if (listInput != null && listInput.size() > 0) {
                address = listInput.get(0);
            }
        }

        if (address == null) {
            // Without an address, notification 1122, the id updateNotification posts under, is
            // removed.
            NotificationManagerCompat.from(this).cancel(1122);
        }
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            synchronized (this) {
                String location = latitude + "," + longitude;
                // Key format "lat,lng", e.g. 10.5 and 20.25 give "10.5,20.25", the same format
                // used when saving.
                new CachedWeatherTask(this, location, latitude, longitude).execute(new String[]{""});
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void updateNotification() {
        boolean fix = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        // When KEY_NOTIFICATION_ONGOING is false, the notification is removed instead of drawn.
        if (!fix) {
            NotificationManagerCompat.from(this).cancel(1122);
        } else {
            // Nothing is drawn until a cached or parsed entity exists.
            if (weatherEntity == null) return;
            int i;
            Currently currently = weatherEntity.getCurrently();
            String notification;
            String fahrenheitSetting = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this);
            // Boolean.parseBoolean gives false for null or any value other than "true" in any
            // case, so Celsius is the default.
            boolean isFahrenheit = Boolean.parseBoolean(fahrenheitSetting);
            if (isFahrenheit) {
                // The temperature is taken as Fahrenheit and rounded, e.g. 71.6 becomes 72.
                i = (int) Math.round(currently.getTemperature());
                notification = i + "\u00B0F" +
                        " (" + WeatherUtils.translateSummary(currently.getSummary(), this) +
                        ")";
                // negative temperatures use the icons after the positive range
                if (-130 <= i && i <= -1) {
                    // e.g. -5 maps to 145 and -130 to 270; 0 and above stay as they are.
                    i = 70 * 2 - i;
                }
            } else {
                // Converted to Celsius before rounding.
                i = (int) Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));
                notification = i + "\u00B0C" +
                        " (" + WeatherUtils.translateSummary(currently.getSummary(), this) +
                        ")";
                if (-60 <= i && i <= -1) {
                    // e.g. -5 maps to 65 and -60 to 120.
                    i = 30 * 2 - i;
                }
            }
            RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.custom_layout_notification);
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Tapping the notification opens MainActivity in a new task, clearing activities above
            // it.
            PendingIntent intent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder mBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = null;
                String Channel_name = formattedAddress;
                String channelId = "com.jaldafen.weather.live.forecast_Notification_weather_1.61.195";
                Log.d("ChannelID", channelId);
                try {
                    // Every channel except channelId is deleted, so only one channel stays; a
                    // failure here is printed and the channel is still created.
                    List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                    for (NotificationChannel channel : channels) {
                        if (!channelId.equals(channel.getId()))
                            notificationManager.deleteNotificationChannel(channel.getId());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Low importance, with the channel named after the address.
                notificationChannel = new NotificationChannel(channelId, Channel_name, NotificationManager.IMPORTANCE_LOW);

                mBuilder = new Notification.Builder(this, channelId);
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                mBuilder = new Notification.Builder(this);
            }

            // The icon index i, shifted above for negatives, picks from the Fahrenheit or the
            // Celsius icon set.
            if (isFahrenheit) {
                mBuilder.setSmallIcon(NotificationHelper.getFahrenheitIcon(i));
            } else {
                mBuilder.setSmallIcon(NotificationHelper.getCelsiusIcon(i));
            }

            // 24-hour time by default, e.g. 14:05, or 02:05 PM with the 12-hour setting.
            String timeText = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
            if (isTwelveHourFormat()) {
                timeText =  UtilsLib.getDateTime(Long.valueOf(System.currentTimeMillis()), "hh:mm a");
            }

            mRemoteViews.setTextViewText(R.id.tv_temperature_second, notification);
            mRemoteViews.setTextViewText(R.id.tv_address_second, formattedAddress);
            mRemoteViews.setImageViewResource(R.id.iv_large_weather,
                    WeatherUtils.getWeatherIconResource(currently.getIcon()));
            mRemoteViews.setImageViewResource(R.id.iv_small_weather,
                    WeatherUtils.getWeatherIconResource(currently.getIcon()));
            mRemoteViews.setTextViewText(R.id.tv_time_system, timeText);
            mBuilder.setAutoCancel(true);
            mBuilder.setContentIntent(intent);
            mBuilder.setContent(mRemoteViews);
            mBuilder.setOngoing(true);
            Notification ongoingNotification = mBuilder.build();
            ongoingNotification.flags = Notification.FLAG_NO_CLEAR;
            // Posting under id 1122 replaces the previous weather notification instead of adding
            // another.
            notificationManager.notify(1122, ongoingNotification);
        }
    }

    public boolean isTwelveHourFormat() {
        // Parsed the same way as the temperature setting: only "true" turns on 12-hour time.
        String value = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this);
        return Boolean.parseBoolean(value);
    }


    @Override
    public void onSuccess(RequestType requestType, String resultData, final String url) {
        // Only NOTIFI_TEMP_WEATHER responses are handled, and any earlier parse task is asked to
        // cancel before a new one starts.
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(this, resultData);
            weatherTask.execute(new String[]{""});
        }
    }

    @Override
    public void onError(RequestType requestType, int error, String url) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    /**
     * Parses a raw response off the main thread into weatherEntity, refreshes the notification,
     * and saves the parsed weather under the "lat,lng" key.
     */
    private class WeatherFetchTask extends AsyncTask<String, Boolean, Boolean> {
        private String response;
        private Context context;

        WeatherFetchTask(Context context, String response) {
            this.response = response;
            this.context = context;
        }

        protected Boolean doInBackground(String... args) {
            // Sets both the task's own result and the shared field, so updateNotification below
            // sees the new data.
            weather = weatherEntity = WeatherUtils.parseWeatherEntity(response);
            Log.d("NotificationService", "doInBackground " + weather);
            try {
                // The notification is redrawn before the update time and address are stamped; a
                // failure here does not stop the save.
                updateNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    try {
                        String location = address.getGeometry().getLocation().getLat() + ","
                                + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants()
                                .saveWeatherData(context, location, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {

        }

        private WeatherEntity weather = null;
    }
    /**
     * Loads stored weather off the main thread, then decides in onPostExecute whether to draw it,
     * request fresh data, or both.
     */
    private class CachedWeatherTask extends AsyncTask<String, WeatherEntity, WeatherEntity>{

        private Context context;
        private String cacheKey;
        /**
         * Used only for the network request made when no fresh cached data exists.
         */
        double latitude;
        double longitude;

        public CachedWeatherTask(Context context, String cacheKey, double latitude, double longitude) {
            this.context = context;
            this.cacheKey = cacheKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // Writes the shared field as well as returning it, which updateNotification relies on
            // in onPostExecute.
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, cacheKey);
            return weatherEntity;
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherDailyEntity) {
            Log.d("NotificationService", "onPostExecute ");
            // With no stored weather, it skips straight to the network request below.
            if (weatherDailyEntity != null) {
                Log.d("NotificationService", "onPostExecute2");
                try {
                    updateNotification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 900000 ms is 15 minutes. The flag is true when the cached data is younger than
                // that, e.g. saved 10 minutes ago, and then only the two timestamps are logged;
                // otherwise, as with no cache, fresh weather is requested.
                boolean isNeedUpdate = System.currentTimeMillis() - weatherDailyEntity.getUpdatedTime() < 900000L;
                if (isNeedUpdate) {
                    String current = UtilsLib.getDateTime(Long.valueOf(System.currentTimeMillis()), "dd-MM-yyyy HH:mm:ss");
                    String oldTime = UtilsLib.getDateTime(Long.valueOf(weatherDailyEntity.getUpdatedTime()), "dd-MM-yyyy HH:mm:ss");
                    DebugLog.loge("\n" + current + " Use data in DB - Data updated: " + oldTime);
                    return;
                }
            }
            new WeatherRequester(RequestType.NOTIFI_TEMP_WEATHER, NotificationService.this).fetchWeather(latitude, longitude, 0);
        }
    }
}
