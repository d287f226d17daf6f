/*
 * Saves and reads a location position as an int under the preference key "POSITION", delegating to
 * PreferenceHelper with the caller's context; both methods must use that same key to see each
 * other's value.
 */
package com.jaldafen.weather.live.forecast.models;

import android.content.Context;

import com.jaldafen.weather.live.forecast.database.PreferenceHelper;

public class LocationPrefereceHelper {
    public void setLocationPosition(int position, Context context){
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }

    public int getLocationPosition(Context context){
        return PreferenceHelper.getIntSPR("POSITION", context);
    }
}
