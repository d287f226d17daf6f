/*
 * Holds one hour of a forecast reply as gson fills it by matching field names. Currently extends
 * it to add a summary, and HourlyForecastFragment receives a list of these through its arguments,
 * which works because the class is Serializable.
 */
package com.jaldafen.weather.live.forecast.models.weather;

import java.io.Serializable;

/** An hourly data point: time in s, temperatures in °F, wind in mph, precipitation in in/h, pressure in hPa, fractions 0..1. */
public class DataHour implements Serializable {

    private long time;
    /**
     * This is matched against WeatherUtils' icon names; any other name gets the default icon and
     * background.
     */
    private String icon;
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    /**
     * This is in degrees; getWindDirection maps 230 to round(10.22) = 10, the eleventh of 16
     * points.
     */
    private double windBearing;
    private double cloudCover;
    private int uvIndex;
    private double precipIntensity;
    private double precipProbability;
    /**
     * Rain, snow and sleet get translated names, and any other text is shown as given.
     */
    private String precipType;

    public long getTime() {
        return time;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public int getUvIndex() {
        return uvIndex;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }
}
