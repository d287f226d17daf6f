/*
 * Callback through which the overlay drop menu reports the radar type the user picked.
 */
package com.jaldafen.weather.live.forecast.activities.radar;

import com.jaldafen.weather.live.forecast.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType type);
}
