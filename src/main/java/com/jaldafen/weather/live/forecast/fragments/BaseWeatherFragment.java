/*
 * Gives weather screens a shared base that builds a WeatherPresenter and registers the fragment
 * with three AdsManager observers in onCreate. It unregisters from the same three in onDestroy, so
 * registration spans the fragment's created lifetime. The network, error and settings-change
 * callbacks are left empty for subclasses to override. The unit and clock-format getters read
 * string preferences through the context that getContext supplies.
 */
package com.jaldafen.weather.live.forecast.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.jaldafen.weather.live.forecast.MainActivity;
import com.jaldafen.weather.live.forecast.activities.ActivityHelper;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.network.RequestType;
import com.jaldafen.weather.live.forecast.network.WeatherListener;
import com.jaldafen.weather.live.forecast.weather.AdsManager;
import com.jaldafen.weather.live.forecast.weather.WeatherPresenter;
import com.jaldafen.weather.live.forecast.weather.views.loading.WeatherLoadingView;
import com.jaldafen.weather.live.forecast.weather.views.state.WeatherStateView;
import com.jaldafen.weather.live.forecast.weather.views.update.WeatherUpdateView;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class BaseWeatherFragment extends Fragment implements Response.ErrorListener, WeatherListener, WeatherLoadingView,
        WeatherUpdateView, WeatherStateView {
    /**
     * Taken from MainActivity.getInstance() when the fragment is constructed, not when it is
     * attached, so it holds whatever instance existed at that moment.
     */
    public MainActivity mainActivity;
    private WeatherPresenter weatherPresenter;

    public BaseWeatherFragment() {
        mainActivity = MainActivity.getInstance();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weatherPresenter = new WeatherPresenter(this);
        // Each register here is matched by an unregister in onDestroy; dropping either side would
        // leave the fragment receiving observer calls after destruction, or never receiving them.
        AdsManager.WeatherAlertObserver.register(this);
        AdsManager.WeatherDataObserver.register(this);
        AdsManager.WeatherStateObserver.register(this);
    }

    @Override
    public void onDestroy() {
        AdsManager.WeatherAlertObserver.unregister(this);
        AdsManager.WeatherDataObserver.unregister(this);
        AdsManager.WeatherStateObserver.unregister(this);
        super.onDestroy();
    }

    /**
     * Returns the activity ActivityHelper reports as current rather than the host the fragment is
     * attached to; subclasses that cast the result depend on that activity's type.
     */
    @Override
    public Context getContext() {
        return ActivityHelper.getCurrentActivity();
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String errorMessage) {

    }

    @Override
    public void onSuccess(RequestType requestType, String responseBody, String cityId) {

    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }

    @Override
    public void onUnitsChanged() {
    }

    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onTimeFormatChanged() {

    }

    @Override
    public void refreshClock() {

    }


    /**
     * The preference is stored as a string; Boolean.parseBoolean gives true only for "true"
     * ignoring case, so a missing key (null) or any other text reads as false.
     */
    public boolean isTwelveHourFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    public boolean isKmDistance() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getContext()));
    }

    public void showToast(String toastText) {
        // Prepending "" turns a null argument into the text "null".
        Toast.makeText(MainActivity.getInstance(), "" + toastText, Toast.LENGTH_LONG).show();
    }



}
