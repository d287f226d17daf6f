/*
 * Carries the city, country and coordinates an IP-based lookup returns, filled from the JSON by
 * field name and read only through getters.
 */
package com.jaldafen.weather.live.forecast.models;

/** The ip lookup's answer (ipfind layout). */
public class LocationNetwork {

    private String city;
    private String country;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
