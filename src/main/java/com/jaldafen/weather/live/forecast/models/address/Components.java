/*
 * Holds one address component: a long and a short name plus its list of type strings, which starts
 * empty rather than null.
 */
package com.jaldafen.weather.live.forecast.models.address;

import java.util.ArrayList;

public class Components {
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();
}
