/*
 * Builds the two pages of a lock-screen ViewPager from one WeatherEntity. Page 0 shows a clock,
 * the date, current conditions, an hourly strip and an unlock bar; page 1 shows detailed current
 * readings plus hourly and daily lists. The constructor registers the adapter with three
 * AdsManager observers and with a TIME_TICK receiver, and both the receiver and the time-format
 * observer call refreshTime, which writes into the two clock TextViews captured when page 0 is
 * bound. Each bind reads unit and format choices from PreferenceHelper and converts the
 * Fahrenheit, mph and inch values in the model. The settings icon opens an overlay dialog whose
 * toggles start or stop ServiceLockScreen and schedule or cancel three daily AlarmService alarms.
 */
package com.jaldafen.weather.live.forecast.adapter;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jaldafen.weather.live.forecast.AppConfig;
import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.weather.Currently;
import com.jaldafen.weather.live.forecast.models.weather.DataDay;
import com.jaldafen.weather.live.forecast.models.weather.DataHour;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.service.AlarmService;
import com.jaldafen.weather.live.forecast.service.ServiceLockScreen;
import com.jaldafen.weather.live.forecast.util.DateHelper;
import com.jaldafen.weather.live.forecast.util.NotificationHelper;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.jaldafen.weather.live.forecast.weather.ClickListener;
import com.jaldafen.weather.live.forecast.weather.DayClickListener;
import com.jaldafen.weather.live.forecast.weather.HourTouchListener;
import com.jaldafen.weather.live.forecast.weather.UnlockBar;
import com.jaldafen.weather.live.forecast.weather.AdsManager;
import com.jaldafen.weather.live.forecast.weather.views.loading.WeatherLoadingView;
import com.jaldafen.weather.live.forecast.weather.views.update.WeatherUpdateView;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

/**
 * Serves as the pager adapter, as an observer of weather state changes and as the
 * HourTouchListener handed to both hourly strips, so touches in those strips reach onHourTouch.
 */
public class LockScreenAdapter extends PagerAdapter implements WeatherLoadingView,WeatherUpdateView,HourTouchListener {

    /**
     * Holds the Service passed to the constructor; it inflates layouts, reads preferences,
     * registers the receiver, starts services and backs the dialog, which is why the dialog needs
     * an overlay window type.
     */
    private Context context;
    private LockScreenListener listener;
    /**
     * May be null; both bind methods check it, and with null weather page 1 shows an unbound
     * layout.
     */
    private WeatherEntity weather;
    /**
     * Receives onUnlock when the unlock bar completes and onTouchDown on every touch of that bar.
     */
    private ClickListener unlockListener;
    private String locationName;
    /**
     * Offset in milliseconds handed to DateHelper.formatDate for sunrise and sunset and to both
     * HourViewAdapters.
     */
    private int timeOffset = 0;
    private ViewPager viewPager;
    /**
     * Gets every icon click (share, rate, settings, camera) with true, and the dialog's Done click
     * with false.
     */
    private DayClickListener callback;
    private NotificationHelper notificationChecker;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Clock views of page 0; they stay null until bindHomeViews runs, and refreshTime does nothing
     * while either is null.
     */
    private TextView hourText;
    private TextView typeTimeText;

    /**
     * TIME_TICK arrives once a minute, so the clock on page 0 advances without other polling.
     */
    private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTime();
        }
    };


    /**
     * Registers observers and the time receiver, then settles timeOffset; the receiver stays
     * registered until unregisterTimeReceiver is called.
     */
    public LockScreenAdapter(Service context, WeatherEntity weather, String locationName, DayClickListener callback, LockScreenListener listener, ClickListener unlockListener, NotificationHelper notificationChecker, ViewPager viewPager) {
        super();
        this.context = context;
        this.weather = weather;
        this.callback = callback;
        this.listener = listener;
        this.unlockListener = unlockListener;
        this.locationName = locationName;
        // Paired with the unregister calls in destroyItem; the constructor is the only place these
        // registrations happen.
        AdsManager.WeatherAlertObserver.register(this);
        AdsManager.WeatherDataObserver.register(this);
        AdsManager.WeatherStateObserver.register(this);
        this.notificationChecker = notificationChecker;
        this.viewPager = viewPager;

        // The system delivers TIME_TICK only to receivers registered at runtime, so this cannot be
        // moved into a manifest declaration.
        this.context.registerReceiver(timeReceiver, new IntentFilter("android.intent.action.TIME_TICK"));
        boolean configEnabled = AppConfig.adsEnabled;
        if(weather != null){
            try {
                // The model's offset is in hours, e.g. "5.5" gives 5.5 × 3,600,000 = 19,800,000
                // ms; a malformed string is swallowed and leaves 0.
                this.timeOffset = (int) (Float.parseFloat(weather.getOffset()) * 60.0f * 60.0f * 1000.0f);
            } catch (NumberFormatException e) {

            }
        }

        // getRawOffset leaves out daylight saving, so the DST amount is added when now falls in
        // DST, e.g. UTC+1 in summer gives 3,600,000 + 3,600,000 = 7,200,000 ms.
        int utcOffset = TimeZone.getDefault().getRawOffset();
        if(TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
        {
            utcOffset += TimeZone.getDefault().getDSTSavings();
        }

        // After this check timeOffset always equals the device's current offset; the value parsed
        // from the weather survives only when it already matched.
        if(this.timeOffset != utcOffset) {
            this.timeOffset = utcOffset;
        }
    }

    /**
     * The only place the TIME_TICK receiver is unregistered; unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, and a second call lands in
     * the catch and is logged.
     */
    public void unregisterTimeReceiver(){
        try {
            context.unregisterReceiver(timeReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Stops the ViewPager from intercepting the gesture, so a horizontal swipe in an hour strip
     * scrolls the strip instead of switching pages.
     */
    @Override
    public void onHourTouch(View view, int position) {
        viewPager.requestDisallowInterceptTouchEvent(true);
    }
    /**
     * Holder created fresh for each instantiateItem call, so only the fields of the page being
     * bound are set; menuDialog lives here, so one page's dialog is built once and reused.
     */
    private class LockViews {
        TextView temperatureLockText;
        TextView temperatureTypeText;
        TextView temperatureMaxLockText;
        TextView temperatureMinLockText;
        TextView windSpeedText;
        TextView windText;
        TextView summaryText;
        ImageView precipTypeIcon;
        RecyclerView dayRecycler;
        RecyclerView hourRecycler;
        LinearLayout topAdLayout;
        LinearLayout bottomAdLayout;
        TextView humidityText;
        TextView precipitationText;
        TextView windChillText;
        TextView sunriseText;
        TextView dewPointText;
        TextView cloudCoverText;
        TextView pressureText;
        TextView sunsetText;
        TextView nameText;
        //share icon
        ImageView shareIcon;
        //rate icon
        ImageView rateIcon;
        ImageView weatherIcon;

        TextView hourTextHome;
        TextView typeTimeHome;
        TextView dayTimeText;
        TextView temperatureTypeHome;
        TextView temperatureText;
        TextView temperatureMaxText;
        TextView temperatureMinText;
        TextView windSpeedHome;
        TextView summaryHome;
        TextView addressText;
        LinearLayout leftLayout;
        ImageView thumbnailIcon;
        RecyclerView hourRecyclerHome;
        UnlockBar unlockBar;
        ImageView settingIcon;
        ImageView cameraIcon;
        private Dialog menuDialog;

    }

    /**
     * Position 0 inflates fragment_lock_screen_banner and binds it with bindHomeViews; position 1
     * inflates fragment_lock_screen_home and binds it with bindBannerViews. Any other position
     * returns a plain View that is never added, which getCount's value of 2 keeps from happening.
     * The returned view is also the key checked in isViewFromObject.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = new View(context);
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (position) {

            case 0:
                view = inflater.inflate(R.layout.fragment_lock_screen_banner, null);

                assert view != null;
                container.addView(view,0);
                bindHomeViews(view,new LockViews());
                break;
            case 1:
                view = inflater.inflate(R.layout.fragment_lock_screen_home,null);
                assert view != null;
                container.addView(view, 1);
                bindBannerViews(view, new LockViews());
                break;

        }
        return view;
    }

    /**
     * Fills the detail page. It reads the first daily entry with get(0), so an empty daily list
     * throws, and no try block here catches it, unlike bindHomeViews.
     */
    private void bindBannerViews(View view, final LockViews views) {
        if (weather != null) {
            // Both flags are stored as strings; parseBoolean yields true only for "true" in any
            // case, so a missing key means Celsius and 24-hour time.
            final boolean isFahrenTem = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            final boolean is12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            views.topAdLayout = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_top);
            views.bottomAdLayout = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_botton);
             views.temperatureLockText = (TextView) view.findViewById(R.id.tv_temperature_lock_details);
            views.temperatureTypeText = (TextView) view.findViewById(R.id.tv_type_temperature_details);
             views.temperatureMaxLockText = (TextView) view.findViewById(R.id.tv_temperature_max_lock_details);
             views.temperatureMinLockText = (TextView) view.findViewById(R.id.tv_temperature_min_lock_details);
             views.windText = (TextView) view.findViewById(R.id.tv_wind_details);
             views.windSpeedText = (TextView) view.findViewById(R.id.tv_wind_speed_details);
             views.summaryText = (TextView) view.findViewById(R.id.tv_summary_details);
             views.precipTypeIcon = (ImageView) view.findViewById(R.id.iv_precip_type_lock_details);
             views.dayRecycler = (RecyclerView) view.findViewById(R.id.rv_day_lock_details);
             views.hourRecycler = (RecyclerView) view.findViewById(R.id.rv_hour_lock_details);
             views.nameText = (TextView) view.findViewById(R.id.tv_name_lock);
             views.humidityText = (TextView) view.findViewById(R.id.tvHumidityLock);
             views.precipitationText = (TextView) view.findViewById(R.id.tvPrecipitationLock);
             views.windChillText = (TextView) view.findViewById(R.id.tvWindChillLock);
             views.sunriseText = (TextView) view.findViewById(R.id.tvSunriseLock);
             views.dewPointText = (TextView) view.findViewById(R.id.tvDewPointLock);
             views.cloudCoverText = (TextView) view.findViewById(R.id.tvCloudCoverLock);
             views.pressureText = (TextView) view.findViewById(R.id.tvPressureLock);
             views.sunsetText = (TextView) view.findViewById(R.id.tvSunsetLock);
             views.weatherIcon = (ImageView) view.findViewById(R.id.iv_weather_details_lock);
             views.shareIcon = (ImageView) view.findViewById(R.id.iv_share_details_lock);
             views.rateIcon = (ImageView) view.findViewById(R.id.iv_rate_details_lock);


            // The current conditions, the full day and hour lists, and day 0 for today's min, max,
            // sunrise and sunset all come from the same entity.
            final Currently currently = weather.getCurrently();
            final ArrayList<DataDay> listDay = weather.getDaily().getData();
            final ArrayList<DataHour> listHour = weather.getHourly().getData();
            final DataDay dataDay = weather.getDaily().getData().get(0);
            final String timeZone = weather.getTimezone();

            //bind data

            views.nameText.setText(locationName);
            // Selecting the TextView lets a marquee ellipsize setting scroll a long location name.
            views.nameText.setSelected(true);

            // Share and rate both pass the clicked view and true to the same callback, so only the
            // view tells the two clicks apart.
            views.shareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onDayClick(view, true);
                }
            });

            views.rateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onDayClick(view, true);

                }
            });

            // Cloud cover and humidity are fractions, e.g. 0.37 becomes 37 %.
            views.cloudCoverText.setText(Math.round(currently.getCloudCover() * 100) + " %");
            views.precipTypeIcon.setImageResource(WeatherUtils.getWeatherIconResource(currently.getIcon()));
            views.weatherIcon.setImageResource(WeatherUtils.getWeatherIconResource(currently.getIcon()));

            views.humidityText.setText(Math.round(currently.getHumidity() * 100) + " %");
            // Pressure unit defaults to 1 (hPa, only rounded); 0 gives mmHg, 2 gives atm, and any
            // other value gives mbar, each through WeatherUtils.
            int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);
            if (pressureUnit == 0) {
                views.pressureText.setText(WeatherUtils.convertPressureToMmHg(currently.getPressure())  + " " + context.getString(R.string.mmhg_str));

            } else if (pressureUnit == 1) {
                views.pressureText.setText(Math.round(currently.getPressure())  + " " + context.getString(R.string.hpa_str));
            } else if(pressureUnit == 2){

                views.pressureText.setText(WeatherUtils.convertPressureToAtm(currently.getPressure())  + " " + context.getString(R.string.atm_str));
            } else {

                views.pressureText.setText(WeatherUtils.convertPressureToMbar(currently.getPressure())  + " " + context.getString(R.string.mbar_str));
            }

            // Dew point is shown as a bare rounded number, in Fahrenheit or converted to Celsius,
            // without a unit label.
            views.dewPointText.setText(Math.round(isFahrenTem ? currently.getDewPoint() : WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
            views.summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            views.windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));

            if (!is12HourFormat) {
                // Sunrise and sunset are epoch seconds, so × 1000 gives milliseconds before
                // timeOffset and the 24-hour or 12-hour pattern are applied.
                views.sunriseText.setText(DateHelper.formatDate(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                views.sunsetText.setText(DateHelper.formatDate(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));

            } else {
                views.sunriseText.setText(DateHelper.formatDate(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                views.sunsetText.setText(DateHelper.formatDate(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }

            // Wind unit defaults to 0: 0 converts mph to km, 1 shows the raw mph value with the mi
            // label, and anything else converts to m/s.
            int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);

            if (windUnit == 0) {
                views.windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (windUnit == 1) {
                views.windSpeedText.setText(Math.round(currently.getWindSpeed()) + " " + context.getString(R.string.distance_mi));

            } else {

                views.windSpeedText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
            }

            // Precipitation defaults to millimetres with up to six decimals and trailing zeros
            // dropped; any other unit shows inches with exactly four decimals and no space before
            // the unit string.
            int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);

            if (precipitationUnit == 0) {
                DecimalFormat f = new DecimalFormat("#.######");
                views.precipitationText.setText(f.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.mm_str));
            } else {

                // String.format uses the default locale, so the decimal separator can be a comma.
                views.precipitationText.setText(String.format("%.4f", currently.getPrecipIntensity()) + context.getString(R.string.inch_str));
            }

            // The model holds Fahrenheit; the Fahrenheit branch shows values only rounded, and the
            // other branch converts each one to Celsius first.
            if (isFahrenTem) {
                views.windChillText.setText(Math.round(currently.getApparentTemperature()) + "");
                views.temperatureTypeText.setText("f");
                views.temperatureLockText.setText(Math.round(currently.getTemperature()) + "");
                views.temperatureMinLockText.setText(Math.round(dataDay.getTemperatureMin()) + "");
                views.temperatureMaxLockText.setText(Math.round(dataDay.getTemperatureMax()) + "");

            } else {
                views.windChillText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
                views.temperatureTypeText.setText("c");
                // A rounded Celsius value from 1 to 9 gets a leading zero, e.g. 5 shows as "05";
                // 0, negatives and values of 10 or more are shown as they are.
                if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    views.temperatureLockText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                } else {
                    views.temperatureLockText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                }
                views.temperatureMinLockText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                views.temperatureMaxLockText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
            }

            //BIND VIEW HOUR AND DAY
            HourViewAdapter hourViewAdapter = new HourViewAdapter(context, listHour, timeOffset, isFahrenTem, is12HourFormat, null, this);
            // The hour strip scrolls horizontally, and passing this as listener lets its touches
            // call onHourTouch.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            views.hourRecycler.setLayoutManager(linearLayoutManager);
            views.hourRecycler.setItemAnimator(new DefaultItemAnimator());
            views.hourRecycler.setAdapter(hourViewAdapter);
            // Called right after setAdapter, so the first layout already uses the full list.
            hourViewAdapter.notifyDataSetChanged();


            // The daily list is given the timezone name from the model, not timeOffset.
            DailyForecastAdapter dailyAdapter = new DailyForecastAdapter(context, listDay, timeZone, isFahrenTem, null,null);
            LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            views.dayRecycler.setLayoutManager(manager);
            views.dayRecycler.setItemAnimator(new DefaultItemAnimator());
            views.dayRecycler.setNestedScrollingEnabled(true);
            // On API 23 and later the day list is kept at least 600 pixels tall.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                views.dayRecycler.setMinimumHeight(600);
            }
            views.dayRecycler.setAdapter(dailyAdapter);
            dailyAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Fills the clock page. Everything runs inside one try block, so an exception is logged and
     * leaves the page partly bound. The unlock and icon listeners are attached even when weather
     * is null.
     */
    private void bindHomeViews(View view, final LockViews views) {
            try {
                final boolean isFahrenTem = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
                final boolean is12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

                views.leftLayout = (LinearLayout) view.findViewById(R.id.ll_native_lock_left);
                 views.summaryHome = (TextView) view.findViewById(R.id.tv_summary_lock);
                 views.temperatureTypeHome = (TextView) view.findViewById(R.id.tv_type_temperate_lock);
                 views.hourTextHome = (TextView) view.findViewById(R.id.tv_time_hour_lock);
                 views.typeTimeHome = (TextView) view.findViewById(R.id.tv_type_time_lock_home);
                 views.dayTimeText = (TextView) view.findViewById(R.id.tv_time_day_lock);
                 views.temperatureText = (TextView) view.findViewById(R.id.tv_temperature_lock);
                 views.temperatureMaxText = (TextView) view.findViewById(R.id.tv_temperature_max_lock);
                 views.temperatureMinText = (TextView) view.findViewById(R.id.tv_temperature_min_lock);
                views.windSpeedHome = (TextView) view.findViewById(R.id.tv_wind_speed);
                views.thumbnailIcon = (ImageView) view.findViewById(R.id.iv_thumbnail_weather);
                views.hourRecyclerHome = (RecyclerView) view.findViewById(R.id.rv_hour_weather);
                views.settingIcon = (ImageView) view.findViewById(R.id.iv_setting_lock);
                views.cameraIcon = (ImageView) view.findViewById(R.id.iv_camera_lock);
                views.addressText = (TextView) view.findViewById(R.id.tv_address_lock);
                views.unlockBar = (UnlockBar) view.findViewById(R.id.iv_unlock);

                // Stores the clock views in adapter fields for refreshTime; binding page 0 again
                // replaces them with the newest views.
                hourText = views.hourTextHome;
                typeTimeText = views.typeTimeHome;
                // Clears any earlier drag state before the bar is wired to a new listener.
                views.unlockBar.reset();
                views.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
                    @Override
                    public void onUnlock() {
                        if (unlockListener != null) {
                            unlockListener.onUnlock();
                        }
                    }
                });

                // Returning false leaves the event to the bar's own handling, so the slide still
                // works after onTouchDown is reported.
                views.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        unlockListener.onTouchDown();
                        return false;
                    }
                });

                // The callback is told first, then the settings dialog is shown with this page's
                // holder.
                views.settingIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.onDayClick(view, true);
                        showMenuDialog(views, view);
                    }
                });

                views.cameraIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callback.onDayClick(view, true);
                    }
                });

                // Without weather the clock is still filled on the next TIME_TICK, because
                // hourText was already captured above.
                if (weather != null) {
                    final Currently currently = weather.getCurrently();
                    final DataDay dataDay = weather.getDaily().getData().get(0);

                    views.unlockBar.setContentDescription("Gif");
                    views.addressText.setText(locationName);
                    views.dayTimeText.setText(DateHelper.formatMonthDay(context));
                    views.summaryHome.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
                    views.thumbnailIcon.setImageResource(WeatherUtils.getWeatherIconResource(currently.getIcon()));

                    // Fills the clock at once instead of waiting up to a minute for the first
                    // TIME_TICK.
                    refreshTime();

                    int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);

                    if (windUnit == 0) {
                        // In this view the km string follows the number with no space, and the mph
                        // branch uses the literal " mi/h".
                        views.windSpeedHome.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + context.getString(R.string.distance_km));
                    } else if (windUnit == 1) {
                        views.windSpeedHome.setText(Math.round(currently.getWindSpeed()) + " mi/h");

                    } else {

                        views.windSpeedHome.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
                    }

                    // The view named temperatureMinText gets the max label and max value, and
                    // temperatureMaxText gets the min label and min value.
                    if (isFahrenTem) {
                        views.temperatureText.setText(Math.round(currently.getTemperature()) + "");
                        views.temperatureMinText.setText(context.getString(R.string.max_temperature)+ Math.round(dataDay.getTemperatureMax()));
                        views.temperatureMaxText.setText(context.getString(R.string.min_temperature) + Math.round(dataDay.getTemperatureMin()));
                        views.temperatureTypeHome.setText("f");
                    } else {
                        views.temperatureTypeHome.setText("c");
                        // Same leading-zero rule as on the detail page: a rounded Celsius value
                        // from 1 to 9 shows as "0" plus the digit.
                        if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                            views.temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                        } else {
                            views.temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                        }
                        views.temperatureMinText.setText(context.getString(R.string.max_temperature) + Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())));
                        views.temperatureMaxText.setText(context.getString(R.string.min_temperature)+ Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())));

                    }

                    // Uses the same HourViewAdapter settings as the detail page, with this again
                    // as the touch listener.
                    ArrayList<DataHour> hourList = weather.getHourly().getData();
                    HourViewAdapter hourViewAdapter = new HourViewAdapter(context, hourList, timeOffset, isFahrenTem, is12HourFormat, null, this);
                    LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                    views.hourRecyclerHome.setLayoutManager(manager);
                    views.hourRecyclerHome.setItemAnimator(new DefaultItemAnimator());
                    views.hourRecyclerHome.setAdapter(hourViewAdapter);
                    hourViewAdapter.notifyDataSetChanged();
                }
            } catch (Exception e){
                DebugLog.loge(e);
            }

    }

    /**
     * Builds the dialog once per holder and refreshes the toggles on each show. The context is a
     * Service with no activity window, so the window type is set to an overlay type,
     * TYPE_APPLICATION_OVERLAY on API 26 and later and TYPE_SYSTEM_ALERT before, both of which
     * need the overlay permission.
     */
    private void showMenuDialog(final LockViews views, View view) {
        if (views.menuDialog == null) {
            views.menuDialog = new Dialog(context);
            views.menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater li = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View mView = li.inflate(R.layout.dialog_rename, null);
            // Android requires requestFeature before setContentView, so these two calls must stay
            // in this order.
            views.menuDialog.getWindow()
                    .requestFeature(Window.FEATURE_NO_TITLE);
            views.menuDialog.getWindow()
                    .setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            views.menuDialog.setContentView(mView);
            views.menuDialog.setCancelable(true);

            WeatherUtils.applyDialogLayout(context, mView, 90, WindowManager.LayoutParams.MATCH_PARENT);
        }

        // The views are looked up on each show and new listeners are attached each time, which
        // replaces the earlier ones.
        final ToggleButton tgLockScreen = (ToggleButton) views.menuDialog.findViewById(R.id.tg_lock_screen_menu);
        final ToggleButton tgNotifiScreen = (ToggleButton) views.menuDialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView buttonDone = (TextView) views.menuDialog.findViewById(R.id.tvDoneLock);

        // The daily-notification flag is a string read through the static helper, while the
        // lock-screen flag below is a boolean read through the instance helper; each key must be
        // written in the same form it is read.
        boolean isDailyOn = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
        // On the first show the checked states are restored before any listener is attached, so
        // this schedules and starts nothing.
        tgNotifiScreen.setChecked(isDailyOn);

        tgLockScreen.setChecked(this.preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));

        // With system notifications off the toggle cannot be clicked; its listener checks the same
        // condition again when the state changes.
        if (this.notificationChecker.areNotificationsEnabled()) {
            tgNotifiScreen.setClickable(true);
        } else {
            tgNotifiScreen.setClickable(false);
        }

        tgLockScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Starts or stops ServiceLockScreen and stores the choice, so the toggle shows the
                // stored value the next time the dialog opens.
                if (isChecked) {
                    startLockService();
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
                } else {
                    stopLockService();
                    preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);

                }
            }
        });

        tgNotifiScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checked again at change time; if notifications are off, the alarms and the
                // stored flag are left as they were and only a toast is shown.
                if (notificationChecker.areNotificationsEnabled()) {
                    if (isChecked) {
                        scheduleNotifications();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
                    } else {
                        cancelNotifications();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
                    }
                } else {

                    Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done tells the callback with false, closes the dialog and then sends the unlock
                // broadcast.
                callback.onDayClick(v, false);
                views.menuDialog.dismiss();
                sendUnlockBroadcast();
            }
        });

        views.menuDialog.show();
    }


    /**
     * Starting an already running service only delivers a new start command to it; stopping goes
     * through the same explicit ServiceLockScreen intent.
     */
    private void startLockService() {
        context.startService(new Intent(context, ServiceLockScreen.class));
    }

    private void stopLockService() {
        context.stopService(new Intent(context, ServiceLockScreen.class));
    }

    private void sendUnlockBroadcast() {
        // Sends an implicit broadcast with an app-defined action; only receivers registered for
        // this exact string get it.
        context.sendBroadcast(new Intent("com.jaldafen.weather.live.forecast.unlock"));
    }

    /**
     * Removes the page view, and on the destruction of either page also unregisters the adapter
     * from all three observers.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        ((ViewPager) container).removeView((View) view);
        AdsManager.WeatherAlertObserver.unregister(this);
        AdsManager.WeatherDataObserver.unregister(this);
        AdsManager.WeatherStateObserver.unregister(this);
    }


    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as the key, so identity comparison is
        // enough.
        return view == ((View) o);
    }


    private void scheduleNotifications() {
        // Each call makes new Random instances, so every time the toggle is switched on a new
        // minute and second are drawn for all three alarms.
        Random rand = new Random();
        int randomMinute = rand.nextInt(5);

        Random secondRandom = new Random();
        int randomSecond = secondRandom.nextInt(59);

        // The alarm request codes 111, 112 and 113 must match cancelNotifications, or the alarms
        // cannot be cancelled. The minute is 0 to 4, inside the minutes 0..5 that AlarmService acts
        // in, and the second 0 to 58, shared by all three alarms, e.g. 6:03:31, 12:03:31 and 18:03:31.
        scheduleAlarm(111, 6, randomMinute, randomSecond);
        scheduleAlarm(112, 12, randomMinute, randomSecond);
        scheduleAlarm(113, 18, randomMinute, randomSecond);
    }

    /**
     * The HOUR_OF_DAY extra tells AlarmService which slot fired. FLAG_CANCEL_CURRENT replaces an
     * earlier PendingIntent with the same request code, so enabling twice leaves one alarm per
     * slot. Calendar.set leaves the current milliseconds in place, so the trigger time keeps them.
     */
    private void scheduleAlarm(int requestId, int hour, int minute, int seconds) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hour);
        // "alarm" is the value of Context.ALARM_SERVICE.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
        PendingIntent pendingIntent = PendingIntent.getService(context, requestId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, seconds);
        // An hour already past today starts tomorrow, so it does not fire at once.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }
        // 86,400,000 ms is 24 × 60 × 60 × 1000, one day: the alarm repeats daily.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 86400000L, pendingIntent);
    }

    /**
     * A PendingIntent matches on request code and intent contents other than extras, so these
     * intents without HOUR_OF_DAY still match the three scheduled alarms with codes 111, 112 and
     * 113.
     */
    private void cancelNotifications() {
        Intent intent = new Intent(context, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
        alarmManager.cancel(PendingIntent.getService(context, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        alarmManager.cancel(PendingIntent.getService(context, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        alarmManager.cancel(PendingIntent.getService(context, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    @Override
    public int getCount() {
        // Two pages, matching the two cases in instantiateItem.
        return 2;
    }

    /**
     * Unit changes change nothing on the lock screen; a 12/24 h change (WeatherStateObserver)
     * redraws the clock.
     */
    @Override
    public void onUnitsChanged() {
    }

    /**
     * Empty, so temperatures only change when a page is bound again.
     */
    @Override
    public void onTemperatureUnitChanged() {
    }

    @Override
    public void onTimeFormatChanged() {
        // Redraws the clock at once in the new 12-hour or 24-hour format.
        refreshTime();
    }

    /**
     * Reads the 12-hour flag on each call and formats the device's current time, not timeOffset.
     * In 24-hour mode it shows e.g. "14:05" and clears the marker; in 12-hour mode it shows
     * "02:05" and the locale's AM/PM marker. Any exception is logged and the previous text stays.
     */
    public void refreshTime() {

        if (hourText != null && typeTimeText != null) {
            try {
                if (!Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
                    hourText.setText(UtilsLib.getDateTime(Long.valueOf(System.currentTimeMillis()), "HH:mm"));
                    typeTimeText.setText("");
                } else {
                    String timeHour = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String timeType = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    hourText.setText(timeHour);
                    typeTimeText.setText(timeType);
                }
            } catch (Exception e){
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Declares no methods, so the listener field held by the adapter offers no calls.
     */
    public interface LockScreenListener {
    }
}
