/*
 * Background job that makes sure the first saved address has weather no older than 15 minutes,
 * then shows it in a WeatherNewsDialog. A fresh cache entry is shown at once. Otherwise
 * WeatherRequester fetches the weather, and the result comes back through onSuccess or onError,
 * since this service is its WeatherListener. A banner is loaded alongside and handed to the dialog
 * when ready. The service stops on an error, on a missing address, or when the dialog is
 * dismissed; dismissal also destroys the dialog.
 */
package com.jaldafen.weather.live.forecast.news;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.MyJobIntentService;
import android.view.View;

import com.jaldafen.weather.live.forecast.AppConfig;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.network.RequestType;
import com.jaldafen.weather.live.forecast.network.WeatherListener;
import com.jaldafen.weather.live.forecast.network.WeatherRequester;
import com.jaldafen.weather.live.forecast.util.AdHelper;
import com.jaldafen.weather.live.forecast.util.JsonHelper;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class GetDataService extends MyJobIntentService implements DialogInterface.OnDismissListener, WeatherListener {
    private WeatherRequester weatherApiClient;
    /**
     * Static so that DailyNewsDIalogActivity enqueues work under this same id.
     */
    static int jobId = 1048764;
    private Address currentAddress;
    private Context context;
    private WeatherEntity cachedWeather;
    private WeatherNewsDialog weatherNewsDialog;
    private AdView adView;


    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    /**
     * Creates a dialog only when none is showing, so a second result does not stack cards. adView
     * may still be null here; the ad listener passes the banner on later.
     */
    private void showWeatherNews() {
        DebugLog.loge("showWeatherNews");

        if (weatherNewsDialog == null || !weatherNewsDialog.isShowing()) {
            weatherNewsDialog = new WeatherNewsDialog();
            weatherNewsDialog.show(context, this);
            weatherNewsDialog.showAd(adView);
        }
    }

    private void loadAd() {
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(context)) {
            adView = AdHelper.createNewsBanner(context, new AdListener() {

                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    super.onAdLoaded();
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                        if (weatherNewsDialog != null) {
                            weatherNewsDialog.showAd(adView);
                        }
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (weatherNewsDialog != null) {
                        weatherNewsDialog.adjustAdHeight(0);
                    }
                }
            });
        }
    }

    /**
     * Dismissal ends the work: the dialog is destroyed and cleared before stopSelf.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (weatherNewsDialog != null) {
            weatherNewsDialog.destroy();
            weatherNewsDialog = null;
        }
        stopSelf();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList == null || addressList.isEmpty()) {
            stopSelf();
            return;
        }
        try {
            currentAddress = addressList.get(0);
            cachedWeather = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(currentAddress));
            // cached weather younger than 15 minutes is reused
            if (cachedWeather != null && (System.currentTimeMillis() - cachedWeather.getUpdatedTime() <= 900000L)) {
                // A cache hit is shown as it is, keeping its updated time.
                showWeatherNews();
            } else {
                weatherApiClient = new WeatherRequester(RequestType.WEATHER_REQUEST, this);
                // Fetches weather for the address's coordinates. The answer arrives in onSuccess,
                // which shows the dialog, or in onError, which stops the service.
                weatherApiClient.fetchWeather(currentAddress.getGeometry().getLocation().getLat(), currentAddress.getGeometry().getLocation().getLng(), 0L);
            }
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
            return;
        }
        // Runs after both branches. On a cache hit the dialog is therefore already showing without
        // a banner, and onAdLoaded adds the banner later. It is skipped when the try failed.
        loadAd();
    }

    @Override
    public void onSuccess(RequestType requestType, String successString, String rsTag) {
        if (context == null) return;
        // Only WEATHER_REQUEST is handled; other types and empty bodies do nothing.
        switch (requestType) {
            case WEATHER_REQUEST:
                if (successString != null && !successString.isEmpty()) {
                    try {
                        WeatherEntity weatherEntity = JsonHelper.fromJson(successString, WeatherEntity.class);

                        if (weatherEntity != null) {
                            weatherEntity.setAddressFormatted(currentAddress.getFormatted_address());
                            // This timestamp is what the 15-minute check in onHandleWork compares
                            // against next time. Ten minutes later, 600,000 ≤ 900,000, so the
                            // cache is reused.
                            weatherEntity.setUpdatedTime(System.currentTimeMillis());
                            if (currentAddress != null) {
                                ApplicationModules.getInstants().saveWeatherData(context, ApplicationModules.getAddressId(currentAddress), weatherEntity);
                            }
                            // Runs the update hook on a separate thread so that showing the dialog
                            // does not wait for it.
                            Thread t = new Thread(() ->
                                    WeatherUtils.onWeatherDataUpdated(context));
                            t.start();
                        }
                        // Reached even when parsing returned null; in that case nothing was saved.
                        showWeatherNews();
                    } catch (Exception e) {
                        e.printStackTrace();
                        stopSelf();
                    }
                }
                break;
        }
    }

    /**
     * Any failure stops the service without showing a dialog.
     */
    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {
        stopSelf();
    }
}
