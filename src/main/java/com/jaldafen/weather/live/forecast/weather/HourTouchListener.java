/*
 * One callback receiving the touched view and its position.
 */
package com.jaldafen.weather.live.forecast.weather;

import android.view.View;

public interface HourTouchListener {

    void onHourTouch(View view, int position);
}
