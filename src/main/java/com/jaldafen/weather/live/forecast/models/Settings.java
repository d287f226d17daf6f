/*
 * Serializable bundle of display options: flags for 12-hour time, Fahrenheit, kilometres, lock
 * screen and two notification kinds, plus integer unit choices, with pressureUnit defaulting to 1
 * and the others to 0.
 */
package com.jaldafen.weather.live.forecast.models;

import java.io.Serializable;

public class Settings implements Serializable {
    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
    public int precipitationUnit = 0;
    public int windSpeedUnit = 0;
    public int pressureUnit = 1;
}
