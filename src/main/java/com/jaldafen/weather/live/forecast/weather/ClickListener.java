/*
 * Two callbacks without arguments, onUnlock and onTouchDown, which implementers supply.
 */
package com.jaldafen.weather.live.forecast.weather;

public interface ClickListener {

    void onUnlock();

    void onTouchDown();
}
