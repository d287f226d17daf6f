package com.jaldafen.weather.live.forecast.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.weather.AdsManager;

/**
 * Unit settings, opened from the drawer: wind speed (0 km/h, 1 mph, 2 m/s), pressure (0 mmHg,
 * 1 hPa, 2 atm, 3 mbar) and precipitation (0 mm, 1 in), stored as the int index of the picked
 * button. A change is stored at once and redraws the open pages.
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        bindUnit(R.id.rg_wind_speed_unit, "key_wind_speed_unit", 0);
        bindUnit(R.id.rg_pressure_unit, "key_pressure_unit", 1);
        bindUnit(R.id.rg_precipitation_unit, "key_precipitation_unit", 0);
    }

    /** The n-th button of the group stands for the stored value n; def is the readers' default. */
    private void bindUnit(int groupId, final String key, int def) {
        RadioGroup group = findViewById(groupId);
        ((RadioButton) group.getChildAt(PreferenceHelper.getIntSPR(key, this, def))).setChecked(true);
        group.setOnCheckedChangeListener((g, checkedId) -> {
            PreferenceHelper.saveIntSPR(key, g.indexOfChild(g.findViewById(checkedId)), this);
            AdsManager.WeatherDataObserver.notifyChanged();
            AdsManager.WeatherStateObserver.notifyChanged();
        });
    }
}
