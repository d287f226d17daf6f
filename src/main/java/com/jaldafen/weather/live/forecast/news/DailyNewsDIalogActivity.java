/*
 * Shows a weather card as a system overlay window: the layout is added straight to WindowManager,
 * not set as the activity's content. onCreate leaves at once in two cases: when the main screen is
 * running, or when overlay permission is missing. Otherwise it registers with WeatherNewsDialog,
 * queues GetDataService, adds the overlay, binds views and starts an optional banner. onResume
 * fills the card from the cached weather of the first saved address. onDestroy releases the ad and
 * the overlay.
 */
package com.jaldafen.weather.live.forecast.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.MyJobIntentService;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldafen.weather.live.forecast.AppConfig;
import com.jaldafen.weather.live.forecast.MainActivity;
import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.weather.Currently;
import com.jaldafen.weather.live.forecast.models.weather.DataDay;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.network.BaseApplication;
import com.jaldafen.weather.live.forecast.util.AdHelper;
import com.jaldafen.weather.live.forecast.util.DateHelper;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.jaldafen.weather.live.forecast.weather.customview.TextViewIos;
import com.d.a.a.a_2;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.utility.RuntimePermissions;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DailyNewsDIalogActivity extends Activity {
    private static ArrayList<Activity> openActivities = new ArrayList<>();
    WindowManager windowManager;
    View rootView;
    /**
     * True when the overlay window is actually added. It is false only on Android 6.0+ without the
     * draw-over-apps grant.
     */
    boolean canDrawOverlay;

    private Context context;
    private WeatherEntity weatherEntity;
    private Currently currentWeather;
    private Address currentAddress;
    private AdView adView;
    /**
     * Offset from UTC in milliseconds, used for the date and clock texts; updateWeather sets it.
     */
    private int timeZoneOffset = 0;
    final int heightLarge = 326;
    /**
     * Background heights in dp. heightDefault applies when the turn-off row is shown and
     * heightCompact when it is hidden. heightAds is added on top once a banner is showing.
     */
    final int heightDefault = 285;
    final int heightCompact = 255;
    final int heightSmall = 160, heightMedium = 180, heightAds = 103;

    ImageView backgroundImage;
    TextView addressNameText, dateText, hourText, hourTypeText, temperatureTypeText, summaryText,
            windText, rainProbabilityText, maxTemperatureText, minTemperatureText, appSettingsLinkText;
    TextViewIos temperatureText;
    ImageView precipTypeImage;
    LinearLayout adsLayout, turnOffFeatureLayout, contentNewsLayout;
    TextView gotItButton, moreDetailsButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CheckAct", "onCreate " + MainActivity.isRunning);
        // Closes at once while the main screen is running, so the card never covers the app
        // itself, and without the overlay permission, as the card could not show.
        if (MainActivity.isRunning || !RuntimePermissions.checkOverlayPermission(this)) {
            finish();
            return;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        context = this;
        // The card GetDataService shows is this one: it brings fresh weather into it.
        WeatherNewsDialog.card = this;
        // Queued with the shared job id and an empty intent; GetDataService.onHandleWork does not
        // read the intent.
        MyJobIntentService.enqueueWork(this, GetDataService.class, GetDataService.jobId, new Intent());
        // Inflated with no parent because it goes into its own window. Its size and window type
        // come from mLayoutParams at addView.
        rootView = inflater.inflate(R.layout.view_weather_news, null);
        int windowType;
        // Android 8.0 and later require TYPE_APPLICATION_OVERLAY for windows drawn over other
        // apps; older releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // The card never takes key focus, and touches outside it go to the windows behind,
        // reported to it as outside events. SHOW_WHEN_LOCKED lets it appear over the lock screen.
        WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);

        // From Android 6.0 the user must grant overlay drawing; without it the card closed above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOverlay = Settings.canDrawOverlays(this);
        } else canDrawOverlay = true;
        // Views are bound from rootView below whether or not it was attached, so updateWeather
        // also works on a detached view.
        if (canDrawOverlay) windowManager.addView(rootView, mLayoutParams);

        bindViews();

        // Builds the settings link text: white text for the turn-off description, then the
        // app-settings label in a separate colour. The result is parsed as HTML below.
        a_2 builder = new a_2();
        builder.a().a(Color.WHITE).b(context.getString(R.string.lbl_turn_off_feature_description)).b().b(" ");
        builder.b().a().a(Color.parseColor("#42A8D0")).b(context.getString(R.string.lbl_app_settings)).b();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Html.fromHtml(String) is deprecated from Android 7.0, hence the mode argument on
            // those releases.
            appSettingsLinkText.setText(Html.fromHtml(builder.toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            appSettingsLinkText.setText(Html.fromHtml(builder.toString()));
        }
        // The same preference also picks the base background height in adjustAdHeight.
        if (NewsPreferences.shouldShowTurnOffFeature(context)) {
            turnOffFeatureLayout.setVisibility(View.VISIBLE);
        } else {
            turnOffFeatureLayout.setVisibility(View.GONE);
        }

        loadAd();

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the card is refilled from the cache each time it returns to the
        // foreground. This includes after GetDataService has saved fresher data.
        updateWeather();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The overlay belongs to WindowManager, not the activity, so it has to be removed here or
        // it would stay on screen. Failures are caught because the view may not be attached: it
        // never was without overlay permission, and More details takes it down at once.
        super.onDestroy();
        // Tells WeatherNewsDialog this card is gone before the ad and views are released.
        WeatherNewsDialog.onCardClosed(this);
        if (adView != null) {
            adView.destroy();
        }
        try {
            windowManager.removeView(rootView);
            windowManager.removeViewImmediate(rootView);
            rootView = null;
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Puts the loaded banner into adsLayout and grows the background by heightAds. With the
     * turn-off row shown, for example, the background becomes 103 + 285 = 388 dp. A null banner
     * changes nothing.
     */
    public void showAd(AdView adView) {
        if (adView != null) {
            AdHelper.showAd(adsLayout, adView);
            adjustAdHeight(heightAds);
        }
    }

    private void loadAd() {
        // Runs only with ads enabled and a network connection. Otherwise adView stays null and
        // adjustAdHeight is never called from here.
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(context)) {
            adView = AdHelper.createNewsBanner(context, new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    super.onAdLoaded();
                    // The listener reads the field, which holds the banner once createNewsBanner
                    // has returned.
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                        showAd(adView);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // On failure the ad space is dropped and the background goes back to its base
                    // height, 285 or 255 dp.
                    adjustAdHeight(0);
                }
            });
        }
    }

    /**
     * Sets the background height in pixels from addedHeight plus the base dp height. For example,
     * addedHeight 0 with the turn-off row hidden gives 255 dp, then converted by convertDPtoPixel.
     * The cast requires the image's parent to be a FrameLayout.
     */
    public void adjustAdHeight(int addedHeight) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) backgroundImage.getLayoutParams();
        layoutParams.height = UtilsLib.convertDPtoPixel(context, addedHeight +
                (NewsPreferences.shouldShowTurnOffFeature(context) ? heightDefault : heightCompact));
        backgroundImage.setLayoutParams(layoutParams);
    }

    /**
     * Looks views up in rootView because the activity has no content view of its own. It must run
     * after inflation and before updateWeather or any click.
     */
    public void bindViews() {
        backgroundImage = rootView.findViewById(R.id.iv_background_weather_news);

        addressNameText = rootView.findViewById(R.id.tv_address_name);
        dateText = rootView.findViewById(R.id.tvDate);
        hourText = rootView.findViewById(R.id.tvHour);
        hourTypeText = rootView.findViewById(R.id.tvHourType);
        temperatureText = rootView.findViewById(R.id.tvTemperature);
        temperatureTypeText = rootView.findViewById(R.id.tvTypeTemperature);
        precipTypeImage = rootView.findViewById(R.id.ivPrecipType);
        summaryText = rootView.findViewById(R.id.tvSummary);
        windText = rootView.findViewById(R.id.tvWind);

        rainProbabilityText = rootView.findViewById(R.id.tv_rain_probability);
        maxTemperatureText = rootView.findViewById(R.id.tvMaxTemperature);
        minTemperatureText = rootView.findViewById(R.id.tvMinTemperature);

        appSettingsLinkText = rootView.findViewById(R.id.tv_link_app_settings);
        adsLayout = rootView.findViewById(R.id.ll_ads_weather_news);

        turnOffFeatureLayout = rootView.findViewById(R.id.ll_turn_off_feature);
        contentNewsLayout = rootView.findViewById(R.id.ll_content_news);

        gotItButton = rootView.findViewById(R.id.btn_got_it);
        moreDetailsButton = rootView.findViewById(R.id.btn_more_details);

        backgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clickCount is never reset. Any second tap on the background during the card's
                // life opens the main screen, not only a quick double tap.
                clickCount++;
                if (clickCount >= 2) {

                    openMainActivity();
                    finish();
                }
            }
        });
        appSettingsLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When BaseApplication.isEnabled() is true, the link only closes the card.
                // Otherwise it opens MainActivity with the OPEN_APP_SETTINGS extra, clearing
                // activities above an existing MainActivity.
                if (BaseApplication.isEnabled()) {

                } else {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);

                }
                finish();
            }
        });
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        moreDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes the overlay down at once; the system runs onDestroy after finish.
                windowManager.removeView(rootView);
                finish();
                openMainActivity();
            }
        });


    }


    /**
     * Fills every view from the cached data of the first saved address, keyed by "lat,lng".
     * Nothing is fetched here. An empty address list, a missing cache entry, an empty daily list
     * or any other exception closes the card.
     */
    void updateWeather() {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList == null || addressList.isEmpty()) {
            finish();
            return;
        }
        try {
            currentAddress = addressList.get(0);
            String addressId = currentAddress.getGeometry().getLocation().getLat() + "," + currentAddress.getGeometry().getLocation().getLng();
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, addressId);


            currentWeather = weatherEntity.getCurrently();
            DataDay today = weatherEntity.getDaily().getData().get(0);

            try {
                // The offset field is in hours and may be fractional: "5.5" gives 5.5 × 3,600,000
                // = 19,800,000 ms. An unparsable value is ignored.
                timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException ignored) {
            }

            // For the device's current location, the phone's own time zone is used. The offset is
            // the raw offset plus the DST savings when DST is in effect now: +1 h raw and +1 h DST
            // give 7,200,000 ms.
            if (currentAddress.isCurrentAddress) {
                int offset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    offset += TimeZone.getDefault().getDSTSavings();
                }
                if (timeZoneOffset != offset) {
                    timeZoneOffset = offset;
                }

            } else {
                // Other places use the zone named in the weather data. TimeZone.getTimeZone falls
                // back to GMT for an unknown id, which gives offset 0.
                String timezone = weatherEntity.getTimezone();
                TimeZone placeTimeZone = TimeZone.getTimeZone(timezone);
                int offset = placeTimeZone.getRawOffset();
                if (placeTimeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                    offset += placeTimeZone.getDSTSavings();
                }
                if (timeZoneOffset != offset) {
                    timeZoneOffset = offset;
                }
            }

            int iconID = WeatherUtils.getWeatherIconResource(currentWeather.getIcon());
            // A summary containing "Humid" replaces the icon with the humidity drawable; the
            // background still follows the icon code.
            if (currentWeather.getSummary().contains("Humid")) iconID = R.drawable.humidity;
            backgroundImage.setImageResource(WeatherUtils.getBackgroundResource(currentWeather.getIcon()));
            precipTypeImage.setImageResource(iconID);

            // get date, time text by timezone
            dateText.setText(DateHelper.formatDateWithDay(context, timeZoneOffset));
            // The 24-hour text is set first. In 12-hour mode it is replaced by "hh:mm" plus the
            // AM/PM marker; otherwise the marker view stays empty.
            hourText.setText(DateHelper.formatCurrentTime(timeZoneOffset, "HH:mm"));
            hourTypeText.setText("");
            if (WeatherUtils.is12HourFormat(context)) {
                hourText.setText(DateHelper.formatCurrentTime(timeZoneOffset, "hh:mm"));
                hourTypeText.setText(DateHelper.formatCurrentTime(timeZoneOffset, "a"));
            }

            summaryText.setText(WeatherUtils.translateSummary(currentWeather.getSummary(), context));
            addressNameText.setText(currentAddress.getFormatted_address());
            // Stored temperatures are treated as Fahrenheit. In Fahrenheit mode they are shown
            // rounded as they are; otherwise they are converted first, so 68.4 °F becomes 20.2 °C
            // and shows 20. Only the current temperature passes through formatTemperature.
            if (WeatherUtils.isFahrenheit(context)) {
                temperatureText.setText("" + Math.round(currentWeather.getTemperature()));
                minTemperatureText.setText("" + Math.round(today.getTemperatureMin()));
                maxTemperatureText.setText("" + Math.round(today.getTemperatureMax()));
                temperatureTypeText.setText("F");
            } else {
                temperatureText.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(currentWeather.getTemperature()))));
                minTemperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
                maxTemperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));
                temperatureTypeText.setText("C");
            }

            String windSpeedStr = WeatherUtils.formatWindSpeed(context, currentWeather.getWindSpeed());
            String windBearingStr = WeatherUtils.getWindDirection(currentWeather.getWindBearing(), context);
            windText.setText(windSpeedStr + ", " + windBearingStr);

            StringBuilder precipProbStrBuilder = new StringBuilder();
            if (!WeatherUtils.isNoPrecipType(context, currentWeather.getPrecipType())) {
                precipProbStrBuilder.append("(").append(WeatherUtils.getPrecipTypeName(context, currentWeather.getPrecipType())).append(")");
            }
            // The probability is a 0–1 fraction: 0.37 shows as "(type) 37%". With no precipitation
            // type, the leading space is trimmed and the text is "37%".
            precipProbStrBuilder.append(" ").append(Math.round(currentWeather.getPrecipProbability() * 100)).append("%");
            rainProbabilityText.setText(precipProbStrBuilder.toString().trim());

        } catch (Exception e) {
            finish();
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        Log.d("CheckAct", "finish");
    }

    /**
     * CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh task, discarding activities
     * already in it.
     */
    private void openMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Counts background taps so far; the second one opens the main screen.
     */
    int clickCount = 0;


    /**
     * Back key presses that reach the activity are ignored. The card closes only through its
     * buttons, the settings link or the background taps.
     */
    @Override
    public void onBackPressed() {
    }

}
