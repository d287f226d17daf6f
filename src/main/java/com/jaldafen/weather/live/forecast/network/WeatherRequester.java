/*
 * Fetches forecast text for a coordinate through the proxy and reports it to a WeatherListener
 * over two separate channels: current weather, reported under weatherType, and a forecast for a
 * given time, reported under WEATHER_REQUEST_HOURLY. fetchWeather and fetchWeatherWithCache skip
 * the network when the last update is under 15 or 30 minutes old and report -101 instead. A
 * response counts as success only when it contains both "timezone" and "hourly"; anything else
 * ends in onError with -101. Each send arms a 10-second timeout on a main-looper Handler,
 * replacing any earlier timeout for that channel.
 */
package com.jaldafen.weather.live.forecast.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.utility.DebugLog;
import com.utility.UtilsLib;

/**
 * Requests current and hourly weather data, cancelling a request that takes too long.
 */
public class WeatherRequester {
    private WeatherListener listener;
    private Handler handler;
    private Handler hourlyHandler;
    /**
     * Type reported with current-weather results; the two-argument constructor replaces it, so
     * callers can tell results from different users apart.
     */
    private RequestType weatherType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyWeatherType = RequestType.WEATHER_REQUEST_HOURLY;
    /**
     * Cleared by every current-weather response; timeoutRunnable acts only while it is true.
     */
    private boolean requesting = false;
    /**
     * True from sending an hourly request until its response or the hourly timeout; while it is
     * true, both hourly and current-weather requests are refused at once with -101.
     */
    private boolean requestingHourly = false;
    /**
     * Handed back as the third argument of onSuccess and onError for current-weather results, so a
     * caller can match a result to its fetch.
     */
    private String tag = "";
    /**
     * The queue tags of the latest requests. The queue cancels by the tag object itself, so the
     * timeouts pass these same objects.
     */
    private String requestTag, hourlyRequestTag;

    public WeatherRequester(WeatherListener listener) {
        this.listener = listener;
    }

    public WeatherRequester(RequestType type, WeatherListener _listener) {
        listener = _listener;
        weatherType = type;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    /**
     * Example: lastUpdated 10 minutes ago gives a duration of 600 000 ms, under 900 000, so
     * onError(-101, tag) is reported and nothing is sent; 20 minutes ago sends a request. A
     * lastUpdated of 0 or less always requests.
     */
    public void fetchWeather(final double latitude, final double longitude, long lastUpdated) {
        DebugLog.loge("getWeatherData");
        // check the latest update
        if (lastUpdated > 0) {
            final long duration = System.currentTimeMillis() - lastUpdated;
            if (duration < 900000L) {
                Log.d(getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: " +
                        "\nCurrent Time: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") +
                        "\nUpdated Time: " + UtilsLib.getDateTime(lastUpdated, "HH:mm:ss"));
                if (listener != null) {
                    listener.onError(weatherType, -101, tag);
                }
                return;
            }
        }
        requestWeather(latitude, longitude);
    }

    /**
     * Same check as fetchWeather with a 30-minute window (1 800 000 ms), so an update 20 minutes
     * old is still refused here.
     */
    public void fetchWeatherWithCache(final double latitude, final double longitude, long lastUpdated) {
        // check the latest update
        if (lastUpdated > 0) {
            final long duration = System.currentTimeMillis() - lastUpdated;
            if (duration < 1800000L) {
                Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: " +
                        "\nCurrent Time: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") +
                        "\nUpdated Time: " + UtilsLib.getDateTime(lastUpdated, "HH:mm:ss"));
                if (listener != null) {
                    listener.onError(weatherType, -101, tag);
                }
                return;
            }
        }
        requestWeather(latitude, longitude);
    }

    private void requestWeather(final double latitude, final double longitude) {
        // A pending hourly request blocks this channel too, reported as a -101 error under
        // weatherType.
        if (requestingHourly) {
            if (listener != null) {
                listener.onError(weatherType, -101, tag);
            }
            return;
        }
        requestingHourly = false;
        VolleyRequestHelper helper = new VolleyRequestHelper();
        // A new string each call; the field keeps the latest one, which timeoutRunnable passes to
        // cancelAll.
        requestTag = "GET_WEATHER_DATA" + weatherType.toString();
        helper.getStringWithCallback(WeatherUrls.buildForecastUrl(latitude, longitude), requestTag, true, new ResponseCallback() {
            @Override
            public void onResponse(boolean response, Object s) {
                requesting = false;
                if (response) {
                    String responseStr = String.valueOf(s);
                    // responseStr cannot be null here, since String.valueOf turns a null body into
                    // "null"; that text lacks "timezone", so a null body ends as an error.
                    if (responseStr != null && !responseStr.isEmpty() && responseStr.contains("timezone") && responseStr.contains("hourly")) {
                        if (listener != null) {
                            listener.onSuccess(weatherType, responseStr, tag);
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onError(weatherType, -101, tag);
                }
            }
        });

        // schedule cancel for slow request
        if (handler == null) {
            // Created lazily on the main looper, so the timeout runs on the main thread whichever
            // thread called fetch.
            handler = new Handler(Looper.getMainLooper());
        }
        // Removing first keeps one pending timeout; each new request moves the deadline to 10 s
        // after its own send.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 10000L);
    }

    public void fetchWeatherHourly(final double latitude, final double longitude, final long timeUpdated) {
        if (requestingHourly) {
            if (listener != null) {
                listener.onError(hourlyWeatherType, -101, "");
            }
            return;
        }
        // Set before sending so a second hourly or current-weather call during this request is
        // refused.
        requestingHourly = true;
        VolleyRequestHelper helper = new VolleyRequestHelper();
        hourlyRequestTag = "GET_WEATHER_DATA" + hourlyWeatherType.toString();
        // timeUpdated goes into the request as the forecast time and is echoed back to the
        // listener.
        helper.getStringWithCallback(WeatherUrls.buildForecastHistoryUrl(latitude, longitude, timeUpdated), hourlyRequestTag, true, new ResponseCallback() {
            @Override
            public void onResponse(boolean response, Object s) {
                requestingHourly = false;
                if (response) {
                    String responseStr = String.valueOf(s);
                    if (responseStr != null && !responseStr.isEmpty() && responseStr.contains("timezone") && responseStr.contains("hourly")) {
                        if (listener != null) {
                            // Example: timeUpdated 1500000000 reaches the listener as the string
                            // "1500000000".
                            listener.onSuccess(hourlyWeatherType, responseStr, String.valueOf(timeUpdated));
                        }
                        return;
                    }
                }
                if (listener != null) {
                    // Hourly errors carry an empty string rather than the tag.
                    listener.onError(hourlyWeatherType, -101, "");
                }
            }
        });

        // schedule cancel for slow request
        if (hourlyHandler == null) {
            hourlyHandler = new Handler(Looper.getMainLooper());
        }
        // Same single-timeout pattern as the current-weather channel, on its own Handler so the
        // two deadlines never replace each other.
        hourlyHandler.removeCallbacks(hourlyTimeoutRunnable);
        hourlyHandler.postDelayed(hourlyTimeoutRunnable, 10000L);
    }

    /**
     * Runs 10 s after the latest current-weather request. It acts only while requesting is true:
     * it cancels the latest request, tagged requestTag, and reports -101. Only setRequesting sets
     * that flag to true.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (requesting) {
                DebugLog.loge("Cancel get weather data");
                BaseApplication.getInstance().getRequestQueue().cancelAll(requestTag);
                if (listener != null) {
                    listener.onError(weatherType, -101, tag);
                }
            }
        }
    };

    /**
     * Runs 10 s after the latest hourly request. It acts only while requestingHourly is true: it
     * cancels the latest hourly request, tagged hourlyRequestTag, clears the flag (a cancelled
     * request never answers) and reports -101.
     */
    Runnable hourlyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (requestingHourly) {
                DebugLog.loge("Cancel get weather data hourly");
                requestingHourly = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll(hourlyRequestTag);
                if (listener != null) {
                    listener.onError(hourlyWeatherType, -101, "");
                }
            }
        }
    };

}
