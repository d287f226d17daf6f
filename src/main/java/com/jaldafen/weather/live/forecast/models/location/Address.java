/*
 * Serializable address entry holding a formatted address string, a Geometry, an integer id,
 * country and city names, an isCurrentAddress flag and a private isAdView flag read and written
 * through accessors. Country and city start empty, while the formatted address and geometry start
 * null until set.
 */
package com.jaldafen.weather.live.forecast.models.location;

import java.io.Serializable;

public class Address implements Serializable {

    private boolean isAdView = false;
    private String formatted_address;
    private Geometry geometry;
    private int id;
    public boolean isCurrentAddress = false;
    public String country = "";
    public String city = "";

    public Address() {
    }

    /**
     * Sets only the formatted address and isAdView; geometry stays null, id 0, and country and
     * city empty.
     */
    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
