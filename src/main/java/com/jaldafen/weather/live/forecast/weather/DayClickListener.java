/*
 * One callback receiving a view and a boolean flag named isClicked.
 */
package com.jaldafen.weather.live.forecast.weather;

import android.view.View;

public interface DayClickListener {

    void onDayClick(View view, boolean isClicked);
}
