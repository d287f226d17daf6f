/*
 * Supplies the radar screen with its unit settings and the address it was opened for. The activity
 * constructs it, attaches itself as the view, and then calls start, which sends the units first
 * and the address second.
 */
package com.jaldafen.weather.live.forecast.activities.radar;

import android.content.Context;

import com.jaldafen.weather.live.forecast.base.BasePresenter;
import com.jaldafen.weather.live.forecast.models.AppSettings;
import com.jaldafen.weather.live.forecast.models.WindSpeed;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends BasePresenter<RadarView> {
    private AppSettings settings;
    private String address = "";
    private double latitude = 0.0;
    private double longitude = 0.0;
    private int retryCount = 0;
    private String temperatureUnit = "", windSpeedUnit = "";

    private Context context;

    /**
     * The coordinates arrive as boxed Doubles and are unboxed into the fields, so a null value
     * would throw here.
     */
    RadarPresenter(Context context, String address, Double lat, Double lng) {
        super();
        this.context = context;
        this.address = address;
        this.latitude = lat;
        this.longitude = lng;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    void start() {
        loadUnits();
        sendAddress();
    }

    private void sendAddress() {
        try {
            // When the intent had no address, the address stays null and nothing is shown; any
            // exception from the view is logged.
            if (this.address != null) {
                getView().showAddress(this.address);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void loadUnits() {
        boolean fahrenheit = WeatherUtils.isFahrenheit(context);

        if (fahrenheit) {
            this.temperatureUnit = "F";
        } else {
            this.temperatureUnit = "C";
        }

        // Falls back to the Kmh value when no wind-speed unit has been stored.
        this.windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());

        settings = new AppSettings(this.temperatureUnit, this.windSpeedUnit);
        if (getView() != null) {
            getView().onSettingsChanged(settings);
        }
    }

}
