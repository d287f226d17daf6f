/*
 * Gets one location fix and turns it into the stored current-location address. onHandleWork
 * connects a Google Play services client and blocks on a latch for up to 30 seconds. onConnected
 * requests a single high-accuracy update, and onLocationChanged stores it in lastLocation and
 * starts FetchAddressIntentService, whose reply comes back through GeocodeResultReceiver. A usable
 * reply is saved directly; an empty or failed one leads to a network geocode request, whose JSON
 * is parsed in AddressResolveTask. Most finishing and failure paths broadcast the location action,
 * and the sendBroadcast override also releases the latch; otherwise the wait ends at its time
 * limit.
 */
package com.jaldafen.weather.live.forecast.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.MyJobIntentService;
import android.support.v4.content.ContextCompat;

import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.GeoPlace;
import com.jaldafen.weather.live.forecast.models.address.AddressLocation;
import com.jaldafen.weather.live.forecast.models.address.Components;
import com.jaldafen.weather.live.forecast.models.address.CurrentLocation;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.location.Geometry;
import com.jaldafen.weather.live.forecast.network.RequestType;
import com.jaldafen.weather.live.forecast.network.VolleyRequestHelper;
import com.jaldafen.weather.live.forecast.network.WeatherListener;
import com.jaldafen.weather.live.forecast.network.WeatherUrls;
import com.jaldafen.weather.live.forecast.util.GeoPlaceStore;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocationService extends MyJobIntentService implements Response.ErrorListener, WeatherListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener,
        LocationSource.OnLocationChangedListener {
    /**
     * Set by startAddressLookup and cleared when GeocodeTask handles the reply or the lookup
     * service fails to start; if it is still set when the client connects again, the lookup
     * restarts.
     */
    protected boolean fetchingAddress = false;
    /**
     * Holds the latest fix, which GeocodeTask and AddressResolveTask use as the stored geometry,
     * so the address text and coordinates may come from different sources.
     */
    protected Location lastLocation;
    private Context appContext;
    private GoogleApiClient apiClient;
    private AddressResolveTask addressTask;
    /**
     * Built in onCreate with a main-thread Handler, so onReceiveResult runs on the main thread.
     */
    private GeocodeResultReceiver resultReceiver;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 104654;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueLocationWork(Context context, Intent intent) {
        try {
            // A failure to enqueue is only printed, and the caller gets no signal.
            enqueueWork(context, LocationService.class, JOB_ID, intent);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private GeocodeTask geocodeTask;

    class GeocodeResultReceiver extends ResultReceiver {

        public GeocodeResultReceiver(Handler handler) {
            super(handler);
        }

        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A newer reply replaces any task still pending for an older one.
            if (geocodeTask != null) {
                geocodeTask.cancel(true);
                geocodeTask = null;
            }
            geocodeTask = new GeocodeTask(resultCode, resultData);
            geocodeTask.execute(new String[]{""});
        }
    }

    private class GeocodeTask extends AsyncTask<String, Void, Boolean> {
        Bundle resultData;
        int resultCode;

        protected Boolean doInBackground(String... params) {
            // Cleared before the reply is handled so that a reconnect does not start a second
            // lookup.
            fetchingAddress = false;
            String addressText = this.resultData.getString("com.jaldafen.weather.live.forecast.RESULT_DATA_KEY");
            // Without a fix, nothing is saved or broadcast here.
            if (LocationService.this.lastLocation != null) {
                // Code 0 means deliverResult sent text. Empty text, such as a short form built
                // from two or fewer lines, falls back to the network request.
                if (this.resultCode == 0) {
                    if (addressText == null || addressText.isEmpty()) {
                        requestAddress(LocationService.this.lastLocation.getLatitude(), LocationService.this.lastLocation.getLongitude());
                    } else {
                        Address address = new Address();
                        address.setFormatted_address(addressText);
                        // The coordinates come from the fix itself, not from the geocoder.
                        address.setGeometry(new Geometry(new com.jaldafen.weather.live.forecast.models.location.Location(LocationService.this.lastLocation.getLatitude(), LocationService.this.lastLocation.getLongitude())));
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", appContext);
                        PreferenceHelper.saveKeyWeatherDataCurAllChange(appContext, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                        Intent intent = new Intent("com.droidteam.weather.location.service");
                        // Broadcasting here also releases the latch in onHandleWork.
                        LocationService.this.sendBroadcast(intent);
                        onAddressUpdated();
                    }
                } else {
                    DebugLog.loge("ERROR: " + addressText);
                    // Code 1 ("No address found") also falls back to the network request.
                    requestAddress(LocationService.this.lastLocation.getLatitude(), LocationService.this.lastLocation.getLongitude());
                }
            }
            return true;
        }

        protected void onPostExecute(Boolean result) {
            onResultProcessed(result);
        }

        protected void onResultProcessed(Boolean result) {
        }

        GeocodeTask(int currentResultCode, Bundle data) {
            this.resultCode = currentResultCode;
            this.resultData = data;
        }
    }

    /**
     * The receiver is created before the client so that connection callbacks can pass it on. The
     * provider receiver registered here is unregistered in onDestroy.
     */
    public void onCreate() {
        super.onCreate();
        this.appContext = this;
        this.resultReceiver = new GeocodeResultReceiver(new Handler());
        initApiClient();
        registerReceiver(this.providerReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    protected synchronized void initApiClient() {
        try {
            // The client is built only when Play services report SUCCESS; otherwise apiClient
            // stays null, nothing connects, and onHandleWork waits out its 30 seconds.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.appContext) == ConnectionResult.SUCCESS) {
                this.apiClient = new GoogleApiClient.Builder(this.appContext).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
            }
        } catch (Exception e) {
            // A failure while building still broadcasts, which releases any waiting latch.
            sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        }
    }

    private void startLocating() {
        // Disconnecting first means repeated starts, for example on a provider change, begin from
        // a fresh connection.
        stopLocating();
        if (this.apiClient == null) {
            initApiClient();
        }
        if (this.apiClient != null) {
            // connect is asynchronous, and its outcome arrives in onConnected or
            // onConnectionFailed.
            this.apiClient.connect();
        }
    }

    private void stopLocating() {
        if (this.apiClient != null && this.apiClient.isConnected()) {
            this.apiClient.disconnect();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Each work item gets a fresh latch, which any later sendBroadcast counts down.
        located = new CountDownLatch(1);
        startLocating();
        // The service stops, and disconnects, when this returns: wait (30 s at most) until the fix
        // and its address have been announced.
        try {
            // A timeout or interrupt is ignored, and the work simply ends.
            located.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Initialised here as well, so a broadcast sent from onCreate before any work has started
     * still finds a latch.
     */
    private CountDownLatch located = new CountDownLatch(1);

    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(intent);
        // Every broadcast from this service, including those sent from its tasks, counts down the
        // latch; a latch already at zero is unaffected.
        located.countDown();
    }

    public void onDestroy() {
        unregisterReceiver(this.providerReceiver);
        stopLocating();
        super.onDestroy();
    }

    public void onConnected(Bundle bundle) {
        if (this.appContext == null) {
            return;
        }
        try {
            if (hasLocationPermission(this.appContext)) {
                LocationRequest locationRequest = LocationRequest.create();
                // 100 is LocationRequest.PRIORITY_HIGH_ACCURACY.
                locationRequest.setPriority(100);
                locationRequest.setInterval(10000);
                locationRequest.setFastestInterval(1000);
                // Only one fix is delivered, after which updates stop on their own.
                locationRequest.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, locationRequest, this);
            } else {
                // Without both permissions no fix arrives, so unless a lookup is pending the work
                // waits until the timeout.
                DebugLog.loge("Location permission not granted");
            }
            // A lookup interrupted by a disconnect is started again with the existing
            // lastLocation.
            if (this.fetchingAddress) {
                startAddressLookup();
            }
        } catch (Exception e) {
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        // Both fine and coarse permissions must be granted.
        return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    public void onConnectionSuspended(int i) {
        this.apiClient.connect();
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection broadcasts so that onHandleWork stops waiting.
        stopLocating();
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    public void onLocationChanged(Location location) {
        // Null fixes are ignored, and the previous lastLocation is kept.
        if (location != null) {
            this.lastLocation = location;
            startAddressLookup();
        }
    }

    private void requestAddressIfLocated() {
        if (this.lastLocation != null) {
            startAddressLookup();
        }
    }

    public boolean isGpsEnabled() {
        try {
            // Any failure reading the provider counts as GPS off.
            return ((LocationManager) this.appContext.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled("gps");
        } catch (Exception e) {
            return false;
        }
    }

    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // When GPS is turned on the client reconnects for a new fix; when it is turned off,
            // the last known fix is looked up again if there is one.
            if (LocationService.this.isGpsEnabled()) {
                LocationService.this.startLocating();
            } else {
                LocationService.this.requestAddressIfLocated();
            }
        }
    };

    private void requestAddress(double lat, double lon) {
        try {
            // When offline no request is made and nothing is broadcast.
            if (WeatherUtils.isNetworkAvailable(this)) {
                // The reply arrives in onSuccess or onError tagged ADDRESS_DETAILS.
                new VolleyRequestHelper().getWithTypedListener(WeatherUrls.buildGeocodeLatLngUrl(lat, lon), "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception e) {
        }
    }

    public void onErrorResponse(VolleyError voleyError) {
        // Volley errors still broadcast, releasing the wait.
        notifyLocationChanged();
    }

    public void onSuccess(RequestType type, String content, String extras) {
        // Other request types and empty bodies are dropped without a broadcast.
        if (type == RequestType.ADDRESS_DETAILS && content != null && !content.isEmpty()) {
            if (this.addressTask != null) {
                this.addressTask.cancel(true);
                this.addressTask = null;
            }
            this.addressTask = new AddressResolveTask(this, content);
            this.addressTask.execute(new String[]{""});
        }
    }

    /**
     * Builds "region, country" from the administrative_area_level_1 and country components, for
     * example "Ontario, Canada". A null item gives an empty string, and an exception such as
     * missing components returns the full formatted address.
     */
    private String formatAddress(AddressLocation item) {
        if (item == null)
            return "";
        try {
            StringBuilder builder = new StringBuilder();
            ArrayList<Components> components = item.address_components;
            for (int i = 0; i < components.size(); i++) {
                if (components.get(i).types.contains("administrative_area_level_1")) {
                    builder.append(components.get(i).long_name);
                }
                if (components.get(i).types.contains("country")) {
                    if (builder.length() > 0) builder.append(", ");
                    builder.append(components.get(i).long_name);
                }
            }
            return builder.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            return item.getFormatted_address();
        }
    }

    private class AddressResolveTask extends AsyncTask<String, Void, Boolean> {
        private Context context;
        private String addressString;

        AddressResolveTask(Context mContext, String addressText) {
            this.addressString = addressText;
            this.context = mContext;
        }

        protected Boolean doInBackground(String... params) {
            CurrentLocation currentLocation = parseCurrentLocation(this.addressString);
            // Unparsable JSON or an empty result list still broadcasts, so the wait ends.
            if (currentLocation == null || currentLocation.getResults().isEmpty()) {
                LocationService.this.sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                return Boolean.valueOf(false);
            }
            try {
                String formatted_address = currentLocation.getResults().get(0).getFormatted_address();
                String shortAddress = LocationService.this.formatAddress(currentLocation.getResults().get(0));
                // When useShortAddress is true the region/country form is stored, matching
                // FetchAddressIntentService.
                if (WeatherUtils.useShortAddress(this.context)) {
                    // When the short setting is on, the short form is stored as the address and
                    // also cached below as the full name.
                    formatted_address = shortAddress;
                }
                Address address = new Address();
                Geometry mGeometry = new Geometry(new com.jaldafen.weather.live.forecast.models.location.Location(LocationService.this.lastLocation.getLatitude(), LocationService.this.lastLocation.getLongitude()));
                address.setFormatted_address(formatted_address);
                address.setGeometry(mGeometry);
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", this.context);
                PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);

                Intent intent = new Intent("com.droidteam.weather.location.service");
                // The broadcast releases the latch before the widgets and cache are updated, so
                // onHandleWork may return while this task continues.
                LocationService.this.sendBroadcast(intent);
                onAddressUpdated();

                WeatherUtils.updateAllWidgets(this.context);
                DecimalFormat formatter = new DecimalFormat("#.####");
                // Cached under the same four-decimal keys as in FetchAddressIntentService, so that
                // service's fallback can find this place later.
                GeoPlace place = new GeoPlace();
                place.latitude = formatter.format(lastLocation.getLatitude());
                place.longitude = formatter.format(lastLocation.getLongitude());
                place.full_address_name = formatted_address;
                place.short_address_name = shortAddress;
                GeoPlaceStore.savePlace(this.context, place);
            } catch (Exception e) {
            }
            return Boolean.valueOf(true);
        }

        protected void onPostExecute(Boolean result) {
            onAddressResolved(result);
        }

        protected void onAddressResolved(Boolean result) {
        }
    }

    private void notifyLocationChanged() {
        Intent intent = new Intent("com.droidteam.weather.location.service");
        sendBroadcast(intent);
    }

    /**
     * Parses in two steps, first into a JsonObject and then into CurrentLocation; malformed input
     * returns null instead of throwing.
     */
    private CurrentLocation parseCurrentLocation(String addressText) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(addressText, JsonObject.class);
            return (CurrentLocation) gson.fromJson(jsonObject, new TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    public void onError(RequestType requestType, int statusCode, String errorMessage) {
        // Only errors from address requests broadcast; other types are ignored.
        if (requestType == RequestType.ADDRESS_DETAILS) {
            notifyLocationChanged();
        }
    }

    public void startAddressLookup() {
        // The flag lets onConnected restart this lookup after a reconnect.
        fetchingAddress = true;
        startFetchAddressService();
    }

    protected void startFetchAddressService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.jaldafen.weather.live.forecast.RECEIVER", this.resultReceiver);
            // The receiver and the fix travel as parcelables; FetchAddressIntentService reads both
            // under these keys.
            intent.putExtra("com.jaldafen.weather.live.forecast.LOCATION_DATA_EXTRA", this.lastLocation);
            this.appContext.startService(intent);
        } catch (Exception e) {
            // The service could not start (e.g. a background start refused): the address is
            // requested instead, as when the geocoder finds none.
            fetchingAddress = false;
            // This throws when lastLocation is null; the exception escapes to the caller.
            requestAddress(this.lastLocation.getLatitude(), this.lastLocation.getLongitude());
        }
    }

    /**
     * Refreshes the widgets and, if the ongoing notification setting is on, restarts its alarm
     * with the new address.
     */
    public void onAddressUpdated() {
        WeatherUtils.updateAllWidgets(this);
        if (this.preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            scheduleNotificationAlarm();
        }
    }

    private void scheduleNotificationAlarm() {
        Intent intent = new Intent(this, NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT replaces any earlier alarm intent, so only one repeating schedule
        // exists.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The first trigger is now, and it repeats every 1800000 ms (30 minutes); RTC_WAKEUP wakes
        // the device for it. The service is also started immediately below.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), 1800000, pendingIntent);
        startService(new Intent(this, NotificationService.class));
    }
}
