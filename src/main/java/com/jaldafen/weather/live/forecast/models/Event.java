/*
 * Enumerates a single event kind, WEATHER_NEWS_STATUS_CHANGED, for code that passes events by
 * value.
 */
package com.jaldafen.weather.live.forecast.models;

public enum Event {
    WEATHER_NEWS_STATUS_CHANGED
}
