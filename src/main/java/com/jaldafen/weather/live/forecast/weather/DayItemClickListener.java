/*
 * One callback receiving a view, its position and a checked flag.
 */
package com.jaldafen.weather.live.forecast.weather;

import android.view.View;

public interface DayItemClickListener {

    void onDayItemClick(View view, int position, boolean isChecked);
}
