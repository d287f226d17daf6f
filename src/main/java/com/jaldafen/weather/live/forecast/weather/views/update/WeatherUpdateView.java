/*
 * Receives onTimeFormatChanged when AdsManager's WeatherStateObserver registry is notified.
 */
package com.jaldafen.weather.live.forecast.weather.views.update;

public interface WeatherUpdateView {

    void onTimeFormatChanged();
}
