/*
 * Shows one place's hour-by-hour forecast as a list and fills its banner slot when asked.
 * onCreateView takes the hours, time zone, offset and place name from the arguments, sets the
 * address and title, and builds HourlyAdapter with the temperature, distance and 12-hour clock
 * settings. The kept banner container is where onMiddleBannerLoaded later places the shared middle
 * banner.
 */
package com.jaldafen.weather.live.forecast.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.adapter.HourlyAdapter;
import com.jaldafen.weather.live.forecast.models.weather.DataHour;
import com.jaldafen.weather.live.forecast.util.AdHelper;
import com.jaldafen.weather.live.forecast.weather.AdsManager;

import java.util.ArrayList;

/**
 * The "more hours" screen of a page: every hour of the forecast with its details. Arguments:
 * KEY_HOURLY (ArrayList of DataHour), KEY_TIMEZONE, KEY_OFFSET (ms), KEY_ADDRESS_NAME.
 */
public class HourlyForecastFragment extends BaseWeatherFragment {

    private LinearLayout bannerLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forecast_list, container, false);
        Bundle bundle = getArguments();
        // KEY_HOURLY must hold an ArrayList of DataHour or the cast fails, and a missing key hands
        // null to the adapter.
        ArrayList<DataHour> hours = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        ((TextView) rootView.findViewById(R.id.tv_forecast_address)).setText(bundle.getString("KEY_ADDRESS_NAME"));
        ((TextView) rootView.findViewById(R.id.tv_forecast_title)).setText(R.string.title_hourly_weather);
        ((ListView) rootView.findViewById(R.id.lv_forecast)).setAdapter(new HourlyAdapter(getActivity(), hours,
                bundle.getString("KEY_TIMEZONE"), bundle.getInt("KEY_OFFSET"), isFahrenheit(), isKmDistance(), isTwelveHourFormat()));
        // This is stored for onMiddleBannerLoaded, which may run any time after the view exists.
        bannerLayout = rootView.findViewById(R.id.ll_banner_forecast);
        return rootView;
    }

    /** Called by MainActivity once its middle banner has loaded. */
    public void onMiddleBannerLoaded() {
        // A call before onCreateView finds no container, and the banner is not placed.
        if (bannerLayout != null) {
            // The same AdView is moved here from any other container that is showing it.
            AdHelper.showAd(bannerLayout, AdsManager.middleBanner);
        }
    }
}
