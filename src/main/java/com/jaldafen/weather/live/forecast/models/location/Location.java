package com.jaldafen.weather.live.forecast.models.location;

import java.io.Serializable;

/** Coordinates of a place, under the geocode JSON names lat/lng. */
public class Location implements Serializable {

    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
