package com.jaldafen.weather.live.forecast.models.radar;

public class RadarType {
    public String title = "";
    public String type = "";
    public int icon = 0;
    public int iconActive = 0;

    /**
     * All four values are stored as given; icon and iconActive are separate ints for the two
     * states.
     */
    public RadarType(String title, String type, int icon, int iconActive) {
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
