package com.jaldafen.weather.live.forecast.base;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the MVP screens (the radar).
 */
public class BaseActivity extends AppCompatActivity {

    public Context getActivityContext() {
        return this;
    }
}
