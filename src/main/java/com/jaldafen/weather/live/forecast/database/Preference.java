package com.jaldafen.weather.live.forecast.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.jaldafen.weather.live.forecast.models.location.Address;

import java.util.ArrayList;
import java.util.List;

/** The places the user saved, kept as gson under one key. */
public class Preference {

    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /** Null until a list has been saved. */
    public static ArrayList<Address> getAddressList(Context context) {
        return (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
    }

    public static void saveAddressList(Context context, List<Address> addresses) {
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }
}
