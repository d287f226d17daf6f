/*
 * Refreshes weather shown in widgets. Queued work with a WIDGET_REFRESH extra yields an Address
 * for refreshAddress, which requests the device location for a current address without
 * coordinates, or else runs AddressWeatherTask to read stored weather. If that data is absent or
 * older than 30 minutes, WeatherRequester fetches fresh data and reports back through onSuccess or
 * onError. LocationRefreshTask stores parsed weather or builds a current Address from an IP
 * lookup, and WeatherLoadTask falls back to stored weather on errors. Independently, a Handler
 * redraws every widget every 30 minutes until the service is destroyed or its work is stopped.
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

public class WidgetTransService extends MyJobIntentService implements Handler.Callback, WeatherListener {
    /**
     * Identifies the redraw message so that only it is removed or rescheduled.
     */
    private final int refreshWhat = 22;

    /**
     * 1,800,000 ms (30 minutes). It serves as the redraw interval and as the freshness limit for
     * stored weather.
     */
    protected static final long REFRESH_TIME_PERIOD = 30 * 60 * 1000;
    private Context context;

    private Handler handler;

    private WeatherRequester weatherNetwork;

    private LocationRefreshTask locationTask;

    private LocationRequester locationNetwork;

    /**
     * Queues work under a fixed job id. Enqueue failures are printed and not rethrown.
     */
    public static void enqueue(Context context, Intent intent) {
        try {
            MyJobIntentService.enqueueWork(context, WidgetTransService.class, 103230, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public WidgetTransService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the inner tasks reach the service as a Context; handleMessage reschedules only
        // while this is set.
        context = this;
        locationNetwork = new LocationRequester(this);
        // The service passes itself as the WeatherListener, so fetch results come back to
        // onSuccess and onError.
        weatherNetwork = new WeatherRequester(this);
        // The first redraw comes 30 minutes after creation.
        scheduleRefresh(REFRESH_TIME_PERIOD);
        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String address_id = null;
        // Work runs only for intents whose extras contain WIDGET_REFRESH. A serialized Address is
        // preferred; failing that, ADDRESS_ENTITY_ID is resolved, and an id that matches nothing
        // leaves nothing to refresh.
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle b = intent.getExtras();
                if (b.containsKey("WIDGET_REFRESH")) {
                    Address address = (Address) b.getSerializable("ADDRESS_ENTITY");
                    if (address == null) {
                        address_id = b.getString("ADDRESS_ENTITY_ID");
                        address = WeatherUtils.getAddressById(context, address_id);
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
        // The periodic redraw is cancelled together with the current work.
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
     * Synchronized since it is entered from the work thread and from
     * LocationRefreshTask.doInBackground.
     */
    public synchronized void refreshAddress(Address address) {
        if (!UtilsLib.isNetworkConnect(context) || address == null) {
            return;
        }
        DebugLog.logd("address_id: " + address.getFormatted_address());
        // Assumed on, so a failed PowerManager query still lets the refresh run. A screen known to
        // be off stops it.
        boolean isScreenOn = true;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // isInteractive is used from Lollipop on, isScreenOn before.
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

        // A current address without geometry cannot be looked up yet. The location requester is
        // asked for it and, if location permission is held, LocationService work is queued too.
        // Results return asynchronously.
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
            // Each refresh cancels the previous coordinate check, whatever address it was for.
            if (addressTask != null) {
                addressTask.cancel(true);
            }
            // Coordinates joined with a comma, e.g. 48.1 and 11.6 give "48.1,11.6". The same key
            // is used to read stored weather and to tag the fetch.
            String address_id = latitude + "," + longitude;
            addressTask = new AddressWeatherTask(this, address_id, latitude, longitude);
            addressTask.execute("");
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String location, String addressId) {

        // Any task still processing a previous result for the same place is replaced.
        if (locationTask != null && TextUtils.equals(locationTask.addressId, addressId)) {
            locationTask.cancel(true);
            locationTask = null;
        }
        locationTask = new LocationRefreshTask(requestType, this, location, addressId);
        locationTask.execute("");
        // This redraw runs before the background task has saved the new data. The task flags the
        // widget when it finishes.
        WeatherUtils.updateAllWidgets(context);
    }

    /**
     * Goes through a JsonObject and then maps it onto LocationNetwork. Malformed input returns
     * null.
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
        // On a failed weather request, previously stored weather for the key is loaded instead,
        // superseding an older load for the same key. Errors for other request types are not
        // handled.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null && TextUtils.equals(weatherTask.id, addressId)) {
                weatherTask.cancel(true);
            }
            weatherTask = new WeatherLoadTask(this, addressId);
            weatherTask.execute("");
        }
    }

    /**
     * Processes one network result on a background thread. addressId is what onSuccess compares to
     * cancel a task for the same place.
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
            // Weather that parses is timestamped now, and AddressWeatherTask later measures its
            // age from that stamp. It is saved when an address key exists, and the address is
            // cleared from the failed list.
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weather = WeatherUtils.parseWeatherEntity(location);
                if (weather != null) {
                    weather.setUpdatedTime(System.currentTimeMillis());
                    if (addressId != null) {
                        ApplicationModules.getInstants().saveWeatherData(WidgetTransService.this.context, addressId, weather);
                    }
                    WidgetRefreshTracker.updateWidget(addressId);
                    if (WidgetRefreshTracker.failedAddressIds.contains(addressId)) WidgetRefreshTracker.failedAddressIds.remove(addressId);
                }

            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // Unparseable JSON leaves data null, so the catch runs. The address keeps only a
                // resource string as its name and has no geometry, which sends refreshAddress down
                // its current-location path again.
                LocationNetwork data = parseLocation(location);
                Address address = new Address();
                address.isCurrentAddress = true;
                try {
                    address.setFormatted_address(data.getCity() + "," + data.getCountry());
                    Geometry geometry = new Geometry(new Location(data.getLatitude(), data.getLongitude()));
                    address.setGeometry(geometry);
                    // The address is saved to preferences and the current-weather flag is set to
                    // IS_NEED_UPDATE_CURRENT before refreshAddress asks for its weather.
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
     * At most one redraw is pending, since the previous one is removed first. The Handler is
     * created on the first calling thread, onCreate's, and uses that looper.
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
        // Rescheduling after every redraw keeps the 30-minute cycle going. Returning false also
        // passes the message to the Handler's default empty handleMessage.
        if (msg.what == refreshWhat) {
            WeatherUtils.updateAllWidgets(context);
            if (context != null) scheduleRefresh(REFRESH_TIME_PERIOD);
        }
        return false;
    }


    /**
     * Most recent fallback load from onError, held so a repeat error for the same id can cancel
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
         * When nothing is stored for the id, it joins the failed set. In both cases its widget is
         * flagged and every widget is redrawn.
         */
        protected void onPostExecute(WeatherEntity result) {
            if (result == null) {
                WidgetRefreshTracker.failedAddressIds.add(id);
            }
            WidgetRefreshTracker.updateWidget(id);
            WeatherUtils.updateAllWidgets(WidgetTransService.this.context);
        }
    }

    /**
     * Most recent coordinate check started by refreshAddress.
     */
    AddressWeatherTask addressTask = null;


    private class AddressWeatherTask extends AsyncTask<String, Integer, WeatherEntity> {
        private Context context;
        private String addressKey;
        double lat;
        double lng;
        /**
         * Holds the same entity that doInBackground returns to onPostExecute.
         */
        WeatherEntity weather;

        public AddressWeatherTask(Context context, String addressKey, double lat, double lng) {
            this.context = context;
            this.addressKey = addressKey;
            this.lat = lat;
            this.lng = lng;
        }

        protected WeatherEntity doInBackground(String... params) {
            weather = ApplicationModules.getInstants().getWeatherData(context, addressKey);
            return weather;
        }

        protected void onPostExecute(final WeatherEntity result) {
            // Stops with no redraw and no fetch if either coordinate is exactly zero.
            if (lat == 0 || lng == 0) {
                return;
            }
            if (result != null) {
                // Fresh data is reused. A stamp 20 minutes old is 1,200,000 < 1,800,000 ms, so the
                // widget is flagged and the redraw happens 1 second later without a fetch. At 31
                // minutes, or with no stored entry, the fetch below runs.
                if (System.currentTimeMillis() - result.getUpdatedTime() < REFRESH_TIME_PERIOD) {
                    // not refresh
                    WidgetRefreshTracker.updateWidget(WeatherUtils.buildAddressId(lat, lng));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WeatherUtils.updateAllWidgets(WidgetTransService.this.context);
                        }
                    }, 1000);
                    return;
                }
            }
            // The fetch is tagged with the same "lat,lng" string used to read storage.
            weatherNetwork.setTag(lat + "," + lng);
            weatherNetwork.fetchWeatherWithCache(lat, lng, 0);
        }
    }
}
