package com.jaldafen.weather.live.forecast.network;

/**
 * WeatherRequester appends these names to request tags, so renaming a constant changes its tag.
 */
public enum RequestType {
    ADDRESS_DETAILS, WEATHER_REQUEST, WEATHER_REQUEST_HOURLY, LOCATION_REQUEST, CURRENT_LOCATION_IP, LOCK_WEATHER,
    NOTIFI_WEATHER, WIDGET_WEATHER, NOTIFI_TEMP_WEATHER
}
