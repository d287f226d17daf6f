package com.jaldafen.weather.live.forecast.custom;

import android.content.Context;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Labels each point of the hourly temperature line with its whole degrees, e.g. 21.6 -> "22°".
 */
public class HourlyValueFormatter implements IValueFormatter {

    public HourlyValueFormatter(Context context) {
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return Math.round(value) + "°";
    }
}
