package com.jaldafen.weather.live.forecast.util;

import android.content.Context;

import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.GeoPlace;

/** Places already turned into addresses, by their coordinates' text, for use offline. */
public class GeoPlaceStore {

    private static final String KEY_GEO_PLACE = "KEY_GEO_PLACE_";

    public static void savePlace(Context context, GeoPlace place) {
        PreferenceHelper.saveObjectSPR(place, KEY_GEO_PLACE + place.latitude + "," + place.longitude, context);
    }

    /** The place saved under these coordinates, or null. */
    public static GeoPlace findPlace(Context context, String latitude, String longitude) {
        return (GeoPlace) PreferenceHelper.getObjectSPR(KEY_GEO_PLACE + latitude + "," + longitude, GeoPlace.class, context);
    }

    /** Keeps the country the ip lookup placed the device in. */
    public static void saveCountry(Context context, String country) {
        PreferenceHelper.saveStringSPR("KEY_GEO_COUNTRY", country, context);
    }
}
