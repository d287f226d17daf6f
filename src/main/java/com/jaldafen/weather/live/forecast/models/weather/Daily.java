package com.jaldafen.weather.live.forecast.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/** The "daily" block of a forecast. */
public class Daily implements Serializable {

    private ArrayList<DataDay> data;

    public ArrayList<DataDay> getData() {
        return data;
    }
}
