/*
 * One geocode result, with its address parts in a public list and its full text address behind a
 * getter; it is Serializable, so it fits in a Bundle.
 */
package com.jaldafen.weather.live.forecast.models.address;

import java.io.Serializable;
import java.util.ArrayList;

/** One result of a geocode reply. */
public class AddressLocation implements Serializable {

    public ArrayList<Components> address_components;
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
