/*
 * Receives AdsManager's once-a-minute refreshClock call when registered in any registry.
 */
package com.jaldafen.weather.live.forecast.weather.views.state;

public interface WeatherStateView {

    void refreshClock();
}
