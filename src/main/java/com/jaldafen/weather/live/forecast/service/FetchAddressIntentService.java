/*
 * Reverse-geocodes a Location passed in the intent and replies through the ResultReceiver passed
 * with it, with code 0 and an address string, or code 1 and "No address found". It tries the
 * platform Geocoder first. It sends either all address lines joined or only the last two,
 * depending on useShortAddress, and stores both forms in GeoPlaceStore keyed by coordinates
 * rounded to four decimals. When the geocoder gives nothing or fails, it looks up a place stored
 * earlier for the same rounded coordinates.
 */
package com.jaldafen.weather.live.forecast.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.jaldafen.weather.live.forecast.models.GeoPlace;
import com.jaldafen.weather.live.forecast.util.GeoPlaceStore;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
    /**
     * This field is set per intent before any reply; deliverResult sends through it.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            try {
                // Without a location extra, both the lookup and the fallback throw, and the outer
                // catch ends the call without any reply.
                Location location = (Location) intent.getParcelableExtra("com.jaldafen.weather.live.forecast.LOCATION_DATA_EXTRA");
                try {
                    Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                    resultReceiver = intent.getParcelableExtra("com.jaldafen.weather.live.forecast.RECEIVER");
                    List<Address> addressList = null;
                    try {
                        // At most one result is asked for. An IOException, such as a missing
                        // network or backend, or invalid coordinates leave the list null and lead
                        // to the stored-place fallback.
                        addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    } catch (IOException e) {
                    } catch (IllegalArgumentException e) {
                    }
                    // "#.####" keeps up to four decimals and drops trailing zeros: 21.02851
                    // becomes "21.0285" and 105.8 becomes "105.8". savePlace and findPlace receive
                    // strings formatted the same way.
                    DecimalFormat formatter = new DecimalFormat("#.####");
                    if (addressList == null || addressList.size() == 0) {
                        sendAddressFromLocation(location);
                        return;
                    }
                    Address address = addressList.get(0);
                    ArrayList<String> addressFragments = new ArrayList();
                    ArrayList<String> subAddressFragments = new ArrayList();
                    try {
                        // The bound is inclusive because getMaxAddressLineIndex is the last index,
                        // and it is -1 when there are no lines. An exception stops collecting but
                        // keeps the lines already read.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    } catch (Exception e) {
                    }
                    // The short form exists only with more than two lines: lines [A, B, C] give
                    // "B, C". With one or two lines it stays empty, and LocationService treats an
                    // empty reply as a cue to use its network lookup.
                    if (addressFragments.size() > 2) {
                        subAddressFragments.add(addressFragments.get(addressFragments.size() - 2));
                        subAddressFragments.add(addressFragments.get(addressFragments.size() - 1));
                    }
                    String fullAddress = TextUtils.join(", ", addressFragments);
                    String shortAddress = TextUtils.join(", ", subAddressFragments);
                    // When useShortAddress is true the two-fragment form is sent; otherwise the
                    // full join is sent. sendAddressFromLocation keeps the same mapping.
                    if (WeatherUtils.useShortAddress(this)) {
                        deliverResult(0, shortAddress);
                    } else {
                        deliverResult(0, fullAddress);
                    }
                    // Both forms are cached after the reply so that a later geocoder failure at
                    // the same rounded point can still be answered.
                    GeoPlace place = new GeoPlace();
                    place.latitude = formatter.format(location.getLatitude());
                    place.longitude = formatter.format(location.getLongitude());
                    place.full_address_name = fullAddress;
                    place.short_address_name = shortAddress;
                    GeoPlaceStore.savePlace(this, place);
                } catch (Exception e) {
                    sendAddressFromLocation(location);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Answers from the place cache, choosing the short or full name by the same setting as the
     * live lookup.
     */
    private void sendAddressFromLocation(Location location) {
        DecimalFormat formatter = new DecimalFormat("#.####");
        String lat = formatter.format(location.getLatitude());
        String lon = formatter.format(location.getLongitude());
        GeoPlace geoPlace = GeoPlaceStore.findPlace(this, lat, lon);
        if (geoPlace != null) {
            if (WeatherUtils.useShortAddress(this)) {
                deliverResult(0, geoPlace.short_address_name);
            } else {
                deliverResult(0, geoPlace.full_address_name);
            }
        } else {
            // Code 1 tells the receiver no address was found; LocationService then falls back to
            // its own network request.
            deliverResult(1, "No address found");
        }
    }

    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.jaldafen.weather.live.forecast.RESULT_DATA_KEY", message);
        this.resultReceiver.send(resultCode, bundle);
    }
}
