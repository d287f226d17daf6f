package com.jaldafen.weather.live.forecast.weather;

import com.jaldafen.weather.live.forecast.fragments.BaseWeatherFragment;

/**
 * Presenter of a weather fragment: keeps the fragment it serves.
 */
public class WeatherPresenter {

    private final BaseWeatherFragment view;

    public WeatherPresenter(BaseWeatherFragment view) {
        this.view = view;
    }
}
