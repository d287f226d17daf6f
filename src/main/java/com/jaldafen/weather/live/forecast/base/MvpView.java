package com.jaldafen.weather.live.forecast.base;

/**
 * Marker for the views a {@link BasePresenter} drives.
 */
public interface MvpView {
}
