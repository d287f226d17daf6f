/*
 * Holds one day of a forecast reply as gson fills it by matching field names. It has getters and
 * no setters, so values come only from deserialization, and being Serializable lets
 * DailyForecastFragment receive a list of them through its arguments.
 */
package com.jaldafen.weather.live.forecast.models.weather;

import java.io.Serializable;

/** A daily data point; times (time, sunriseTime, sunsetTime) in s, same units as {@link Currently}. */
public class DataDay implements Serializable {

    /**
     * These are seconds since the epoch, as are sunriseTime and sunsetTime, so multiply by 1000
     * before building a Date.
     */
    private long time;
    private String icon;
    private long sunriseTime;
    private long sunsetTime;
    /**
     * These are °F; WeatherUtils.fahrenheitToCelsius gives (f - 32) * 5 / 9, so 50 becomes 10.
     */
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;
    private double dewPoint;
    private double humidity;
    /**
     * This is hPa; convertPressureToMmHg turns 1013 into round(759.81) = 760.
     */
    private double pressure;
    /**
     * This is mph; mphToKmh turns 10 into 16.09, shown as 16 km/h.
     */
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private int uvIndex;
    private double precipIntensity;
    private double precipProbability;
    /**
     * Null or empty means no precipitation for WeatherUtils.isNoPrecipType.
     */
    private String precipType;

    public long getTime() {
        return time;
    }

    public String getIcon() {
        return icon;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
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
