package com.jaldafen.weather.live.forecast.models.weather;

import java.io.Serializable;

/**
 * A forecast reply (Dark Sky layout, "us" units). Field names are the JSON names, so gson reads and
 * writes it as is. addressFormatted and updatedTime (ms) are kept by the app only.
 */
public class WeatherEntity implements Serializable {

    private String latitude;
    private String longitude;
    private String timezone;
    /** Hours from UTC as text, may be fractional ("5.5"). */
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    private String addressFormatted;
    private long updatedTime;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
