/*
 * Adds a place by name. searchPlace checks the trimmed text and the connection, then sends the
 * lookup through VolleyRequestHelper with this screen as listener, so the reply comes back in
 * onSuccess or onError. onSuccess parses the first match with parseAddress, appends it to the
 * stored list and closes the screen.
 */
package com.jaldafen.weather.live.forecast.activities;

import android.os.Bundle;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.database.Preference;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.location.Geometry;
import com.jaldafen.weather.live.forecast.models.location.Location;
import com.jaldafen.weather.live.forecast.network.RequestType;
import com.jaldafen.weather.live.forecast.network.VolleyRequestHelper;
import com.jaldafen.weather.live.forecast.network.WeatherUrls;
import com.utility.UtilsLib;

import java.util.ArrayList;

/**
 * Finds a place by its name with the proxy's address lookup and adds the first match to the saved
 * places. It returns RESULT_OK once a place was added; otherwise it says why and stays.
 */
public class SearchLocationActivity extends ActivityHelper {

    private EditText placeNameText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_location);
        placeNameText = findViewById(R.id.et_place_name);
        // The button and the keyboard's action key start the same search.
        findViewById(R.id.btn_search_location).setOnClickListener(v -> searchPlace());
        placeNameText.setOnEditorActionListener((v, actionId, event) -> {
            searchPlace();
            // Returning true marks the editor action as handled.
            return true;
        });
    }

    private void searchPlace() {
        String name = placeNameText.getText().toString().trim();
        // The check runs after trim, so a name of only spaces counts as empty and no request is
        // sent.
        if (name.isEmpty()) {
            UtilsLib.showToast(this, getString(R.string.msg_enter_place_name));
        } else if (!UtilsLib.isNetworkConnect(this)) {
            UtilsLib.showToast(this, getString(R.string.network_not_found));
        } else {
            new VolleyRequestHelper().getWithTypedListener(WeatherUrls.buildGeocodeAddressUrl(name),
                    "GET_ADDRESS_FROM_NAME", true, this, RequestType.ADDRESS_DETAILS);
        }
    }

    @Override
    public void onSuccess(RequestType type, String data, String time) {
        Address address = parseAddress(data);
        if (address == null) {
            UtilsLib.showToast(this, getString(R.string.msg_place_not_found));
            return;
        }
        ArrayList<Address> addresses = Preference.getAddressList(this);
        // The stored list is null until the first save, so a fresh one starts here.
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        // The match goes at the end, even if the same place is already stored.
        addresses.add(address);
        Preference.saveAddressList(this, addresses);
        // The result is set before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onError(RequestType type, int code, String msg) {
        // Every error code shows the same message, and the screen stays open for another try.
        UtilsLib.showToast(this, getString(R.string.network_not_found));
    }

    /** The first result of the Google-layout answer, or null when it has none. */
    private Address parseAddress(String data) {
        // Any failure gives null: a reply that is not JSON, has no results key, has an empty
        // results array (get(0) throws), or has a match without geometry, location or coordinates.
        // For example
        // {"results":[{"formatted_address":"A","geometry":{"location":{"lat":1.5,"lng":2.5}}}]}
        // gives address A at 1.5, 2.5.
        try {
            JsonObject result = new Gson().fromJson(data, JsonObject.class)
                    .getAsJsonArray("results").get(0).getAsJsonObject();
            JsonObject location = result.getAsJsonObject("geometry").getAsJsonObject("location");
            Address address = new Address();
            address.setFormatted_address(result.get("formatted_address").getAsString());
            address.setGeometry(new Geometry(new Location(location.get("lat").getAsDouble(),
                    location.get("lng").getAsDouble())));
            return address;
        } catch (Exception e) {
            return null;
        }
    }
}
