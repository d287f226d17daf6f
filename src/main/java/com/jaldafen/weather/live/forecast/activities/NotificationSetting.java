package com.jaldafen.weather.live.forecast.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;

import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;

/**
 * Notification settings, opened from the drawer: the daily and the ongoing notification. The
 * switches write the drawer's preferences; back in the app the drawer's onResume sets its own
 * toggles from them, and their listeners schedule or cancel the alarms.
 */
public class NotificationSetting extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_setting);
        final PreferenceHelper preferenceHelper = new PreferenceHelper();
        CompoundButton daily = findViewById(R.id.sw_daily_notification);
        daily.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this)));
        daily.setOnCheckedChangeListener((v, isChecked) ->
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", String.valueOf(isChecked), this));
        CompoundButton ongoing = findViewById(R.id.sw_ongoing_notification);
        ongoing.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this));
        ongoing.setOnCheckedChangeListener((v, isChecked) ->
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", isChecked, this));
    }
}
