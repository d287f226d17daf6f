/*
 * Holds a temperature unit and a wind speed unit as plain strings, defaulting to "C" and "Kmh".
 */
package com.jaldafen.weather.live.forecast.models;

public class AppSettings {
    public String temperature = "C";
    public String windSpeed = "Kmh";

    public AppSettings() {
    }

    public AppSettings(String temp, String wind) {
        temperature = temp;
        windSpeed = wind;
    }
}
