/*
 * Detects the device's location from its IP in two steps: it first fetches an API key through the
 * proxy, at most once per instance, and stores it in preferences, then calls the IP lookup with
 * that key and hands the raw response text to the listener. Each step arms a 10-second timeout on
 * a shared Handler, and every response or new step removes both timeouts first, so at most one is
 * pending. Every failure, timeout or response without "country_code" reaches the listener as
 * onError with code -101 and type CURRENT_LOCATION_IP.
 */
package com.jaldafen.weather.live.forecast.network;

import android.content.Context;
import android.os.Handler;

import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationRequester {
    /**
     * Used by both steps: a pending key or address request is cancelled 10 000 ms after it is
     * sent.
     */
    private static int TIMEOUT_MS = 10 * 1000;
    /**
     * Set on the first key fetch and never cleared, so a later call with an empty stored key goes
     * straight to the lookup instead of fetching a key again.
     */
    private boolean apiKeyRequested = false;
    private WeatherListener listener;
    /**
     * Bound to the looper of the thread that constructs this object; that thread must have a
     * Looper, and both timeouts run on it.
     */
    private Handler handler;
    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;
    /**
     * True from sending either request until its response or timeout; the two idle flags below
     * tell each timeout whether its own step is still pending.
     */
    private volatile boolean requesting = false;
    private volatile boolean apiKeyIdle = true;
    private volatile boolean addressIdle = true;

    public LocationRequester(WeatherListener _listener) {
        listener = _listener;
        handler = new Handler();
    }

    public boolean isRequesting() {
        return requesting;
    }

    public void requestLocation(final Context context) {
        // first step: request api key
        if (context == null) {
            return;
        }
        // An empty stored key starts the key step instead; its callback calls this method again
        // once the key is saved.
        final String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
        if (apiKey.isEmpty() && !apiKeyRequested) {
            fetchApiKey(context);
            return;
        }

        DebugLog.logd("getAddressFromNetwork");
        // Marked pending before sending so addressTimeout can tell a lookup still in flight from
        // one that has answered.
        addressIdle = false;
        requesting = true;
        VolleyRequestHelper helper = new VolleyRequestHelper();
        helper.getWithContext(context, WeatherUrls.buildIpFindUrl(apiKey), "GET_ADDRESS_FROM_NETWORK", true, new ResponseCallback() {
            @Override
            public void onResponse(boolean response, Object s) {
                requesting = false;
                addressIdle = true;
                handler.removeCallbacks(addressTimeout);
                handler.removeCallbacks(apiKeyTimeout);
                if (response) {
                    DebugLog.logd("response: " + s);
                    // error check
                    if (s == null || String.valueOf(s).isEmpty() || !String.valueOf(s).contains("country_code")) {
                        if (listener != null) {
                            listener.onError(requestType, -101, "Detect current location failed.");
                        }
                        return;
                    }
                    if (listener != null) {
                        // The listener gets the response text unparsed, with an empty string as
                        // the time argument.
                        listener.onSuccess(requestType, String.valueOf(s), "");
                    }
                } else {
                    if (listener != null) {
                        listener.onError(requestType, -101, "Detect current location failed.");
                    }
                }
            }
        });
        // timeout for find location request
        try {
            // Clearing both runnables first leaves exactly one timeout armed, the one for this
            // step.
            handler.removeCallbacks(addressTimeout);
            handler.removeCallbacks(apiKeyTimeout);
            handler.postDelayed(addressTimeout, TIMEOUT_MS);
        } catch (Exception e) {

        }
    }

    private void fetchApiKey(final Context context) {
        // Set before sending, so even if this fetch fails or times out this instance does not
        // fetch a key again.
        apiKeyRequested = true;
        apiKeyIdle = false;
        requesting = true;
        VolleyRequestHelper helper = new VolleyRequestHelper();
        helper.getStringWithCallback(WeatherUrls.buildIpUrl(), "REQUEST_TAG_GET_KEY", true, new ResponseCallback() {
            @Override
            public void onResponse(boolean response, Object s) {
                apiKeyIdle = true;
                handler.removeCallbacks(addressTimeout);
                handler.removeCallbacks(apiKeyTimeout);
                if (response) {
                    String apiKey = String.valueOf(s);
                    DebugLog.logd("apiKey: " + apiKey);
                    // A body that is empty or contains a Volley class name or "Exception" is
                    // rejected rather than saved as a key.
                    if (apiKey.isEmpty() || apiKey.contains("com.android.volley") || apiKey.contains("Exception")) {
                        if (listener != null) {
                            requesting = false;
                            listener.onError(requestType, -101, "Detect current location failed.");
                        }
                        return;
                    }
                    // Written only when it differs, so an unchanged key does not rewrite
                    // preferences.
                    if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                        PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
                    }
                    // Runs the lookup step with the key now stored; because apiKeyRequested is
                    // already true, this cannot lead back into another key fetch.
                    requestLocation(context);
                } else {
                    requesting = false;
                    if (listener != null) {
                        listener.onError(requestType, -101, "Detect current location failed.");
                    }
                }
            }
        });
        // timeout for api key request
        try {
            handler.removeCallbacks(addressTimeout);
            handler.removeCallbacks(apiKeyTimeout);
            // From here on the key step's timeout is the only one armed until the response
            // arrives.
            handler.postDelayed(apiKeyTimeout, TIMEOUT_MS);
        } catch (Exception e) {

        }
    }

    /**
     * Acts only while the address request is pending: cancels requests tagged
     * "GET_ADDRESS_FROM_NETWORK", clears requesting and reports -101.
     */
    Runnable addressTimeout = new Runnable() {
        @Override
        public void run() {
            if (!addressIdle) {
                DebugLog.loge("Cancel get location from network");
                requesting = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

    /**
     * Acts only while the key request is pending: cancels requests tagged "REQUEST_TAG_GET_KEY",
     * clears requesting and reports -101.
     */
    Runnable apiKeyTimeout = new Runnable() {
        @Override
        public void run() {
            if (!apiKeyIdle) {
                DebugLog.loge("Cancel get API key");
                requesting = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

}
