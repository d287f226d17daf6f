package com.jaldafen.weather.live.forecast.network;

/**
 * Callers use s as the response body only when response is true.
 */
public abstract interface ResponseCallback {
    public void onResponse(boolean response, Object s);
}
