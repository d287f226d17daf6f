/*
 * Keeps home-screen weather widgets current. Queued work carrying a WIDGET_REFRESH extra resolves
 * an Address and hands it to refreshAddress, which either asks for the device location or starts
 * AddressWeatherTask to check stored weather for the coordinates. Missing or stale data triggers a
 * WeatherRequester fetch, whose result reaches onSuccess or onError. There LocationRefreshTask
 * saves parsed weather or turns an IP location into a new Address, and WeatherLoadTask falls back
 * to stored data. Separately, a Handler redraws all widgets every 30 minutes from creation until
 * the service is destroyed or its work is stopped.
 */
package com.jaldafen.weather.live.forecast.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.MyJobIntentService;
import android.text.TextUtils;

import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.network.LocationRequester;
import com.jaldafen.weather.live.forecast.network.RequestType;
import com.jaldafen.weather.live.forecast.network.WeatherListener;
import com.jaldafen.weather.live.forecast.network.WeatherRequester;
import com.jaldafen.weather.live.forecast.util.PermissionHelper;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.LocationNetwork;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.location.Geometry;
import com.jaldafen.weather.live.forecast.models.location.Location;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.widgets.WidgetRefreshTracker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

public class WidgetService extends MyJobIntentService implements Handler.Callback, WeatherListener {
    /**
     * Message code for the periodic redraw; scheduleRefresh and cancelRefresh touch only messages
     * with this code.
     */
    private final int refreshWhat = 22;

    /**
     * 30 × 60 × 1000 = 1,800,000 ms, i.e. 30 minutes. It is both the redraw interval and the age
     * below which stored weather counts as fresh.
     */
    protected static final long REFRESH_TIME_PERIOD = 30 * 60 * 1000;

    /**
     * Set only when a refresh intent names its address by id instead of carrying the Address
     * object itself.
     */
    String addressId;

    private Context context;

    private Handler handler;

    private WeatherRequester weatherNetwork;

    private LocationRefreshTask locationTask;

    private LocationRequester locationNetwork;

    /**
     * Queues the intent under a fixed job id. Any failure to enqueue is printed and swallowed, so
     * callers never see it.
     */
    public static void enqueue(Context context, Intent intent) {
        try {
            MyJobIntentService.enqueueWork(context, WidgetService.class, 103400, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public WidgetService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so inner tasks and callbacks can use the service as a Context; handleMessage
        // reschedules only while it is set.
        context = this;
        // Both requesters are given this service, which implements WeatherListener.
        locationNetwork = new LocationRequester(this);
        weatherNetwork = new WeatherRequester(this);
        // The first redraw comes one full period after creation.
        scheduleRefresh(REFRESH_TIME_PERIOD);
        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Intents without extras or without the WIDGET_REFRESH key are ignored. A serialized
        // Address in ADDRESS_ENTITY is used first; otherwise the id in ADDRESS_ENTITY_ID is looked
        // up, and an unknown id ends the work silently.
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle b = intent.getExtras();
                if (b.containsKey("WIDGET_REFRESH")) {
                    Address address = (Address) b.getSerializable("ADDRESS_ENTITY");
                    if (address == null) {
                        addressId = b.getString("ADDRESS_ENTITY_ID");
                        address = WeatherUtils.getAddressById(context, addressId);
                    }
                    if (address != null) {
                        DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                        refreshAddress(address);
                    }
                }

            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        // Stopping the work also drops the pending periodic redraw.
        cancelRefresh();
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            cancelRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Synchronized because both the work thread and LocationRefreshTask's background thread call
     * it.
     */
    public synchronized void refreshAddress(Address address) {
        if (!UtilsLib.isNetworkConnect(context) || address == null) {
            return;
        }
        DebugLog.logd("address_id: " + address.getFormatted_address());
        // Defaults to true, so a failing PowerManager lookup does not block the refresh. A screen
        // that is off does skip it.
        boolean isScreenOn = true;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // From Lollipop on, isInteractive is read; older releases use isScreenOn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isScreenOn = pm.isInteractive();
            } else {
                isScreenOn = pm.isScreenOn();
            }
        } catch (Exception e) {
        }
        if (!isScreenOn) {
            return;
        }

        // An address marked current but with no coordinates needs a location first. The network
        // requester is asked for one and, with location permission, LocationService is queued as
        // well. The answer arrives later through the callbacks, not here.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            // get current address
            locationNetwork.requestLocation(context);
            if (PermissionHelper.getInstance().hasLocationPermission(context)) {
                Intent intent = new Intent(context, LocationService.class);
                LocationService.enqueueLocationWork(context, intent);
            }
        } else {
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            // Only one coordinate check is kept per service; a new refresh cancels the previous
            // one even when it is for a different place.
            if (addressTask != null) {
                addressTask.cancel(true);
            }
            // Storage key built from the coordinates, e.g. 21.5 and 105.8 give "21.5,105.8". The
            // same string becomes the network tag in AddressWeatherTask.
            String address_id = latitude + "," + longitude;
            addressTask = new AddressWeatherTask(this, address_id, latitude, longitude);
            addressTask.execute("");
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String location, String addressId) {

        // A newer result replaces any task still handling an earlier one for the same place.
        if (locationTask != null && TextUtils.equals(locationTask.addressId, addressId)) {
            locationTask.cancel(true);
            locationTask = null;
        }
        locationTask = new LocationRefreshTask(requestType, this, location, addressId);
        locationTask.execute("");
        // Widgets are redrawn at once, before the task has parsed and saved the new data. The task
        // flags the widget itself when it finishes.
        WeatherUtils.updateAllWidgets(context);
    }

    /**
     * Parses in two steps, first to a JsonObject and then to LocationNetwork; any parse failure
     * returns null.
     */
    private LocationNetwork parseLocation(String json) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            Type listLocationType = new TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(jsonObject, listLocationType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onError(RequestType requestType, int code, String addressId) {
        // Only weather failures are handled: stored weather for the same key is loaded instead,
        // replacing an earlier load task for that key. Failures of other request types are
        // ignored.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null && TextUtils.equals(weatherTask.id, addressId)) {
                weatherTask.cancel(true);
            }
            weatherTask = new WeatherLoadTask(this, addressId);
            weatherTask.execute("");
        }
    }

    /**
     * Handles one network result off the main thread. Its addressId lets onSuccess find and cancel
     * a task for the same place.
     */
    private class LocationRefreshTask extends AsyncTask<String, Integer, Boolean> {
        private String location;
        private String addressId;
        private RequestType requestType;
        private Context context;
        private WeatherEntity weather = null;

        LocationRefreshTask(RequestType requestType, Context context, String location, String addressKey) {
            this.requestType = requestType;
            this.location = location;
            this.addressId = addressKey;
            this.context = context;
        }

        protected Boolean doInBackground(String... params) {
            // Parsed weather is stamped with the current time, which AddressWeatherTask later
            // compares with REFRESH_TIME_PERIOD. It is saved under the address key when there is
            // one, and the address is taken off the failed list.
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weather = WeatherUtils.parseWeatherEntity(location);
                if (weather != null) {
                    weather.setUpdatedTime(System.currentTimeMillis());
                    if (addressId != null) {
                        ApplicationModules.getInstants().saveWeatherData(WidgetService.this.context, addressId, weather);
                    }
                    WidgetRefreshTracker.updateWidget(addressId);
                    if (WidgetRefreshTracker.failedAddressIds.contains(addressId)) WidgetRefreshTracker.failedAddressIds.remove(addressId);
                }

            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // If the JSON cannot be parsed, data is null and the catch runs. The address then
                // gets only a name from resources and no geometry, so refreshAddress takes its
                // current-location branch again.
                LocationNetwork data = parseLocation(location);
                Address address = new Address();
                address.isCurrentAddress = true;
                try {
                    address.setFormatted_address(data.getCity() + "," + data.getCountry());
                    Geometry geometry = new Geometry(new Location(data.getLatitude(), data.getLongitude()));
                    address.setGeometry(geometry);
                    // The new current address is stored in preferences, and the current-weather
                    // flag is set to IS_NEED_UPDATE_CURRENT, before its weather is requested.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    address.setFormatted_address(context.getString(R.string.txt_advertisement));
                }
                refreshAddress(address);
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {

        }
    }


    /**
     * Keeps at most one pending redraw: an earlier one is removed before the new one is posted.
     * The Handler binds to the looper of the first thread that calls this, which is onCreate's.
     */
    public void scheduleRefresh(long delay) {
        if (handler == null) {
            handler = new Handler(this);
        }
        handler.removeMessages(refreshWhat);
        Message m = new Message();
        m.what = refreshWhat;
        handler.sendMessageDelayed(m, delay);
    }

    public void cancelRefresh() {
        if (handler != null) {
            handler.removeMessages(refreshWhat);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each redraw schedules the next, giving one redraw every 30 minutes. Returning false lets
        // the Handler's own empty handleMessage run too.
        if (msg.what == refreshWhat) {
            WeatherUtils.updateAllWidgets(context);
            if (context != null) scheduleRefresh(REFRESH_TIME_PERIOD);
        }
        return false;
    }


    /**
     * Latest fallback load started by onError; kept so a later error for the same id can cancel
     * it.
     */
    WeatherLoadTask weatherTask = null;

    private class WeatherLoadTask extends AsyncTask<String, Integer, WeatherEntity> {
        private Context context;
        private String id;

        public WeatherLoadTask(Context context, String id) {
            this.context = context;
            this.id = id;
        }

        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, id);
        }

        /**
         * A missing stored entry adds the id to the failed set. Either way the widget for that id
         * is flagged and all widgets are redrawn.
         */
        protected void onPostExecute(WeatherEntity result) {
            if (result == null) {
                WidgetRefreshTracker.failedAddressIds.add(id);
            }
            WidgetRefreshTracker.updateWidget(id);
            WeatherUtils.updateAllWidgets(WidgetService.this.context);
        }
    }

    /**
     * Latest coordinate check started by refreshAddress.
     */
    AddressWeatherTask addressTask = null;


    private class AddressWeatherTask extends AsyncTask<String, Integer, WeatherEntity> {
        private Context context;
        private String addressKey;
        double lat;
        double lng;

        public AddressWeatherTask(Context context, String addressKey, double lat, double lng) {
            this.context = context;
            this.addressKey = addressKey;
            this.lat = lat;
            this.lng = lng;
        }

        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, addressKey);
        }

        protected void onPostExecute(final WeatherEntity result) {
            // A zero latitude or longitude ends the task with no redraw and no fetch.
            if (lat == 0 || lng == 0) {
                return;
            }
            if (result != null) {
                // Stored weather younger than 30 minutes is reused. Saved 10 minutes ago, 600,000
                // < 1,800,000 ms, so only the widget is flagged and a redraw follows 1 second
                // later. At 45 minutes, or with nothing stored, the fetch below runs.
                if (System.currentTimeMillis() - result.getUpdatedTime() < REFRESH_TIME_PERIOD) {
                    // not refresh
                    WidgetRefreshTracker.updateWidget(WeatherUtils.buildAddressId(lat, lng));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WeatherUtils.updateAllWidgets(WidgetService.this.context);
                        }
                    }, 1000);
                    return;
                }
            }
            // The tag set before fetching is the same "lat,lng" string that was used as the
            // storage key.
            weatherNetwork.setTag(lat + "," + lng);
            weatherNetwork.fetchWeatherWithCache(lat, lng, 0);
        }
    }
}
