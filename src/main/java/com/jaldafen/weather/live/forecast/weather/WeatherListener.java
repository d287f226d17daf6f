package com.jaldafen.weather.live.forecast.weather;

/**
 * Told when the lock screen is switched on or off, and by whom.
 */
public interface WeatherListener {

    void setLockScreenState(boolean selected, String source);
}
