/*
 * Receives the unit-change calls sent by AdsManager's WeatherAlertObserver and WeatherDataObserver
 * registries.
 */
package com.jaldafen.weather.live.forecast.weather.views.loading;

public interface WeatherLoadingView {

    void onUnitsChanged();

    void onTemperatureUnitChanged();
}
