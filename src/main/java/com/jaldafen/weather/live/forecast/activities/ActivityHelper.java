package com.jaldafen.weather.live.forecast.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jaldafen.weather.live.forecast.network.RequestType;
import com.jaldafen.weather.live.forecast.network.WeatherListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Base of the app's screens: keeps track of the screen in front, routes Back to
 * {@link #onBackRequested()} and hears the network replies (subclasses override what they use).
 */
public abstract class ActivityHelper extends AppCompatActivity implements Response.ErrorListener, WeatherListener {

    private static Activity currentActivity;

    /** The screen in front (the last one created or resumed that is not destroyed). */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public Context getContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        currentActivity = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        // Cleared after super: the fragments being destroyed still reach their context through it.
        super.onDestroy();
        if (currentActivity == this) {
            currentActivity = null;
        }
    }

    @Override
    public void onBackPressed() {
        onBackRequested();
    }

    /** What Back does on this screen; by default it closes it. */
    public void onBackRequested() {
        super.onBackPressed();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onError(RequestType type, int code, String msg) {
    }

    @Override
    public void onSuccess(RequestType type, String data, String time) {
    }
}
