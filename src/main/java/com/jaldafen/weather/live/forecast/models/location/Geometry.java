package com.jaldafen.weather.live.forecast.models.location;

import java.io.Serializable;

/** The geometry of a place: its location. */
public class Geometry implements Serializable {

    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
