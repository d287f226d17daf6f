package com.jaldafen.weather.live.forecast.models.radar;

/**
 * Holds a temperature pair as given; nothing checks that min is not above max.
 */
public class RadarModel {
    public int minTemperature;
    public int maxTemperature;

    public RadarModel(int minTem, int maxTem) {
        minTemperature = minTem;
        maxTemperature = maxTem;
    }

}
