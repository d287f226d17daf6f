package com.jaldafen.weather.live.forecast.models.weather;

/** The "currently" data point: an hourly data point with its summary. */
public class Currently extends DataHour {

    private String summary;

    public String getSummary() {
        return summary;
    }
}
