/*
 * Serializable city record: display and search names, city and country, coordinates as doubles and
 * a selected flag, all defaulting to empty, zero or false.
 */
package com.jaldafen.weather.live.forecast.models;

import java.io.Serializable;

public class FamousCity implements Serializable {
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
    public boolean selected = false;
}
