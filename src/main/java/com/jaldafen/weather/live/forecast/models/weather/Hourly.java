package com.jaldafen.weather.live.forecast.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/** The "hourly" block of a forecast. */
public class Hourly implements Serializable {

    private ArrayList<DataHour> data;

    public ArrayList<DataHour> getData() {
        return data;
    }
}
