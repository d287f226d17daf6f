package com.jaldafen.weather.live.forecast.models.search;

import java.io.Serializable;

/**
 * Coordinates default to 0, so an unfilled entry points at 0,0.
 */
public class SearchAddressEntity implements Serializable {
    public String address_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
}
