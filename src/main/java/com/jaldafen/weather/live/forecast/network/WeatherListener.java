package com.jaldafen.weather.live.forecast.network;

/**
 * time carries the requester's tag for current weather and the requested timestamp for hourly
 * data; every error shown reports code -101.
 */
public interface WeatherListener {
    public void onSuccess(RequestType type, String data, String time);

    public void onError(RequestType type, int code, String msg);
}
