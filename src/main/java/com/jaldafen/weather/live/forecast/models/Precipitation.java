/*
 * Lists the precipitation units, each carrying its string value, and turns them into display
 * labels through WeatherUtils.
 */
package com.jaldafen.weather.live.forecast.models;

import android.content.Context;

import com.jaldafen.weather.live.forecast.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation {
    mm("mm"),
    in("in");

    protected String value;

    public String getValue() {
        return value;
    }

    private Precipitation(String value) {
        this.value = value;
    }

    /**
     * One label per constant in declaration order, so index 0 is mm and index 1 is in.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Precipitation p : Precipitation.values()) {
            list.add(WeatherUtils.getPrecipitationLabel(context, p));
        }
        return list;
    }
}
