/*
 * Screen contract for RadarPresenter: it receives unit settings and the address, plus the overlay
 * selection callback.
 */
package com.jaldafen.weather.live.forecast.activities.radar;

import com.jaldafen.weather.live.forecast.base.MvpView;
import com.jaldafen.weather.live.forecast.models.AppSettings;

public interface RadarView extends RadarTypeListener, MvpView {
    void onSettingsChanged(AppSettings settings);

    void showAddress(String address);
}
