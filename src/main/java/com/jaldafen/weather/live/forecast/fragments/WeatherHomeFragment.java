/*
 * Shows one saved location's weather page inside a pager: current conditions, sunrise and sunset,
 * a 25-hour list with a temperature line chart, a daily list with a bar chart and a radar web
 * page, or ad layouts in place of all that when the address marks an ad page. Data arrives through
 * three AsyncTasks: CachedWeatherTask reads the local store when an address is set,
 * WeatherLoadTask rereads it on refresh and falls back to the network requester, and
 * WeatherFetchTask parses a network reply, saves it under a "lat,lng" key and hands it to
 * updateUI. Only updateUI reassigns the shared fields currently, today, hourlyData, dailyData,
 * timezone and timezoneOffset, so the unit, time-format and click handlers show defaults until it
 * has run. The radar page starts only while it is neither loading nor loaded, under a 15-second
 * timeout, and onDestroy cancels the tasks and releases the web view.
 */
package com.jaldafen.weather.live.forecast.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jaldafen.weather.live.forecast.AppConfig;
import com.jaldafen.weather.live.forecast.MainActivity;
import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.adapter.BarChartAdapter;
import com.jaldafen.weather.live.forecast.adapter.DailyForecastAdapter;
import com.jaldafen.weather.live.forecast.adapter.HourlyRainAdapter;
import com.jaldafen.weather.live.forecast.custom.HourlyValueFormatter;
import com.jaldafen.weather.live.forecast.custom.view.CircularSeekBar;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.Preference;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.BarChartItem;
import com.jaldafen.weather.live.forecast.models.location.Address;
import com.jaldafen.weather.live.forecast.models.weather.Currently;
import com.jaldafen.weather.live.forecast.models.weather.DataDay;
import com.jaldafen.weather.live.forecast.models.weather.DataHour;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.network.RequestType;
import com.jaldafen.weather.live.forecast.network.WeatherRequester;
import com.jaldafen.weather.live.forecast.util.AdHelper;
import com.jaldafen.weather.live.forecast.util.DateHelper;
import com.jaldafen.weather.live.forecast.util.IntentHelper;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.jaldafen.weather.live.forecast.utils.radar.RadarUtils;
import com.jaldafen.weather.live.forecast.weather.AdsManager;
import com.jaldafen.weather.live.forecast.weather.DayClickListener;
import com.jaldafen.weather.live.forecast.weather.DayItemClickListener;
import com.jaldafen.weather.live.forecast.weather.HourTouchListener;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Registers itself as refresh, click, day, day-item and hour-touch listener for its own views and
 * adapters; mainActivity, isFahrenheit, isTwelveHourFormat and the network callbacks it overrides
 * come from BaseWeatherFragment.
 */
public class WeatherHomeFragment extends BaseWeatherFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, DayItemClickListener , DayClickListener, HourTouchListener {

    /**
     * Last entity drawn by updateUI, null until then. showRadarMap takes its coordinates from it,
     * and WeatherLoadTask only repaints from the store while it is still null.
     */
    private WeatherEntity weatherEntity;
    /**
     * These empty defaults give the unit and click handlers a non-null object to read before
     * updateUI replaces them with real data.
     */
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    private Address address = new Address();
    private String timezone;
    private TextView radarLabel;
    private ImageView radarAddressButton, fakeRadarMap, mapTypeSwitch;
    private TextView radarOverlayText;
    private FrameLayout radarMapFrame;
    private LinearLayout radarAddressLayout;
    private LinearLayout locationLayout;
    private LinearLayout radarBgLayout;
    private View rootView;
    private WebView radarWebView;
    private ProgressBar radarProgressBar;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout nativeAdView, adViewBottomLayout, nativeHomeLayout, nativeAdBottomLayout, adsTwoLayout;
    private RelativeLayout adsContainer;
    private LinearLayout homeWeatherLayout;
    private LinearLayout websiteLayout;


    private LineChart hourlyChart;
    private RecyclerView dailyChartRecycler;
    private ScrollView adsScroll, weatherScroll;
    private ViewTreeObserver.OnScrollChangedListener scrollListener;


    private TextView timeTypeText;
    private TextView sunriseTopText;
    private TextView sunsetTopText;
    private TextView minTempTopText;
    private TextView maxTempTopText;
    private TextView tempUnitSymbolText;
    private TextView currentTimeTopText;
    private TextView windSpeedTopText;

    private CircularSeekBar sunProgress;

    /**
     * Page index from the arguments. Pages at index 4 and above never start the live radar, and
     * onCreateView hides their map frame.
     */
    int pagePosition = 0;

    private HourlyRainAdapter hourlyAdapter;
    private DailyForecastAdapter dailyAdapter;



    private WeatherRequester weatherRequest;


    /**
     * Millisecond offset passed to every DateHelper call on this page. updateUI derives it from
     * the entity's hour offset, or from the device zone on the addToDatabase page; it stays 0
     * until data arrives.
     */
    private int timezoneOffset = 0;

    TextView precipProbabilityLabel;

    /**
     * Set on Android 4.4 (API 19) in bindViews; both radar start points check it and then never
     * call showRadarMap.
     */
    boolean radarUnsupported = false;


    WeatherLoadTask weatherLoadTask;

    /**
     * Set only in onDestroy and checked by onSuccess, whose existing comment gives the reason.
     */
    private boolean destroyed = false;
    private boolean addToDatabase = false;
    /**
     * radarLoaded and radarLoading together gate new radar loads: a load starts only while both
     * are false. showRadarMap sets loading, onPageFinished switches to loaded, and the timeout and
     * onDestroy clear both.
     */
    private boolean radarLoaded = false;
    private boolean radarLoading = false;


    /**
     * Parse task for the newest network reply; onSuccess cancels the previous one before starting
     * another.
     */
    private WeatherFetchTask weatherTask;

    //Handle for radar timeout
    private Runnable radarTimeout = new Runnable() {
        @Override
        public void run() {
            // Runs 15 s after scheduleRadarTimeout unless onPageFinished removed it first. A page
            // still loading by then is stopped, removed from its container and destroyed, the
            // placeholder image stays, and both flags return to false so a later updateUI or page
            // show can start a new attempt.
            if (!radarLoaded && radarLoading && radarWebView != null){
                radarLoading = false;
                radarLoaded = false;
                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                radarAddressLayout.removeView(radarWebView);
                radarWebView.destroy();
                radarWebView = null;
                fakeRadarMap.setVisibility(View.VISIBLE);
                radarProgressBar.setVisibility(View.GONE);
            }
        }
    };

    boolean refreshRequested = false;

    boolean refreshHandled = false;

    /**
     * Created lazily by the first caller on the main thread, so radarTimeout is posted to and runs
     * on that thread.
     */
    private Handler radarHandler;

    /**
     * Static, so shared by every page in the process. The first showRadarMap call only stores a
     * location here and returns without building a web view; later calls, on this or any other
     * page, load the radar.
     */
    static String lastRadarLocation;


    /**
     * Packs the address, flag and page index into arguments so the system can recreate the
     * fragment with them; onCreateView reads "Address" and "IsPageCount" back, while addToDatabase
     * reaches the page through updateAddress.
     */
    public static WeatherHomeFragment newInstance(Address address, boolean addToDatabase, int pagePosition) {
        WeatherHomeFragment fragment = new WeatherHomeFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("Load", addToDatabase);
        bundle.putSerializable("Address", address);
        bundle.putInt("IsPageCount", pagePosition);
        fragment.setArguments(bundle);

        return fragment;
    }


    private TextView summaryText;

    private TextView humidityText;

    private TextView humidityBottomText;

    private TextView precipitationText;
    private TextView uvIndexText;
    private TextView precipProbabilityText;
    private TextView apparentTempText;
    private TextView sunriseText;
    private TextView dewPointText;
    private TextView cloudCoverText;
    private TextView pressureText;
    private TextView sunsetText;
    private ImageView weatherIcon;
    private ImageView precipTypeIcon;
    private ImageView shareIcon;
    private ImageView rateIcon;
    private RecyclerView hourlyRecycler;
    private RecyclerView dailyRecycler;
    private TextView dateText;
    private TextView hourText;
    private TextView temperatureText;
    private TextView temperatureUnitText;
    private TextView maxTempText;
    private TextView minTempText;
    private TextView windSpeedText;
    private TextView speedText;
    private TextView windText;


    /**
     * Static and shared by all pages. onCreateView overwrites both with the localized text minus
     * its placeholder token, and updateUI picks one of them for the precipitation label.
     */
    public static String chanceRainLabel = "Chance of Rain";
    public static String chanceSnowLabel = "Chance of Snow";


    /**
     * Inflates and binds the page and applies the layout choices that depend on the arguments. No
     * weather is loaded here; updateAddress starts that.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        bindViews();

        List addresses = Preference.getAddressList(getContext());

        // More than three saved addresses, so four or more, hides the add-location button;
        // updateAddress repeats the same check whenever the page is shown.
        if (addresses != null && addresses.size() > 3) {
            mainActivity.getAddLocationView().setVisibility(View.GONE);
        } else {
            mainActivity.getAddLocationView().setVisibility(View.VISIBLE);
        }

        address = (Address) getArguments().getSerializable("Address");
        pagePosition = getArguments().getInt("IsPageCount");


        // Pages at index 4 or more replace the map frame with an underlined italic "Radar" link
        // and 10 by 20 pixel margins; tapping it still opens the radar through onClick. Failures
        // here are only printed.
        if (pagePosition >= 4) {
            try {
                radarMapFrame.setVisibility(View.GONE);
                radarLabel.setText(Html.fromHtml("<u><i>Radar</i></u>"));
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.setMargins(10, 20, 10, 20);

                radarBgLayout.setLayoutParams(layout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The requester gets this fragment as its listener, so weather replies come back through
        // this page's onSuccess and onError overrides.
        weatherRequest = new WeatherRequester(this);

        TextView rainExplain = (TextView) rootView.findViewById(R.id.tvRainChanceExplain);
        TextView snowExplain = (TextView) rootView.findViewById(R.id.tvSnowChanceExplain);

        chanceRainLabel =  getString(R.string.ChanceRain);
        chanceSnowLabel =  getString(R.string.ChanceSnow);

        // The {rain} and {snow} tokens are removed from the localized text, and the result is both
        // shown in the explanation view and kept in the static label.
        if (chanceRainLabel != null && rainExplain != null) {
            chanceRainLabel = chanceRainLabel.replace("{rain}", "");
            rainExplain.setText(chanceRainLabel);
        }

        if (chanceSnowLabel != null & snowExplain != null) {
            chanceSnowLabel = chanceSnowLabel.replace("{snow}", "");
            snowExplain.setText(chanceSnowLabel);
        }
        return rootView;

    }

    /**
     * Entry point that loads a page: stores the address and the addToDatabase flag, refreshes the
     * add button and toolbar title, then either shows the ad layout or starts CachedWeatherTask.
     * addToDatabase decides whether updateUI later writes the entity and the device offset to
     * preferences.
     */
    public void updateAddress(Address address, boolean addToDatabase) {
        this.address = address;
        this.addToDatabase = addToDatabase;
        boolean isAdView;

        isAdView = this.address.isAdView();

        assert (mainActivity != null);

        List addresses = Preference.getAddressList(getContext());

        if (addresses != null && addresses.size() > 3) {
            mainActivity.getAddLocationView().setVisibility(View.GONE);
        } else {
            mainActivity.getAddLocationView().setVisibility(View.VISIBLE);
        }

        // A current-location address with no name gets the localized current-location text, so the
        // toolbar never shows an empty title for it.
        if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress) {
            this.address.setFormatted_address(getString(R.string.txt_current_location));
        }

        mainActivity.setToolbarTitle(this.address.getFormatted_address());


        // Ad pages hide the weather layout, fill both ad slots and scroll to the top; no weather
        // is loaded for them.
        if (isAdView) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsContainer.setVisibility(View.VISIBLE);
            AdHelper.showAd(adsTwoLayout, AdsManager.secondaryAd);
            AdHelper.showAd(nativeHomeLayout, AdsManager.homeNativeAd);
            adsScroll.fullScroll(View.FOCUS_UP);

        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsContainer.setVisibility(View.GONE);
            weatherScroll.fullScroll(View.FOCUS_UP);

            if (this.address != null && address.getGeometry() != null) {
                // Built as lat,lng, the same way WeatherFetchTask builds its save key; the two
                // must match or the cached entity is never found.
                String key = this.address.getGeometry().getLocation().getLat() + "," +
                        this.address.getGeometry().getLocation().getLng();
                // Cancelling the running read means a slower, older lookup cannot reach
                // onPostExecute and overwrite the page after a quick change of address.
                if (cachedWeatherTask != null)
                    cachedWeatherTask.cancel(true);

                cachedWeatherTask = new CachedWeatherTask(getContext(), key);
                cachedWeatherTask.execute(new String[]{""});
            }
        }

    }

    /**
     * Does nothing unless ads are enabled and a network is connected. Ad pages get both ad slots,
     * as in updateAddress; weather pages only get the bottom banner.
     */
    public void showAds() {
        if (AppConfig.adsEnabled) {
            if (UtilsLib.isNetworkConnect(getContext())) {
                if (address.isAdView()) {
                    homeWeatherLayout.setVisibility(View.GONE);
                    adsContainer.setVisibility(View.VISIBLE);
                    AdHelper.showAd(nativeHomeLayout, AdsManager.homeNativeAd);
                    AdHelper.showAd(adsTwoLayout, AdsManager.secondaryAd);
                    adsScroll.fullScroll(View.FOCUS_UP);
                } else {
                    AdHelper.showAd(adViewBottomLayout, AdsManager.secondaryAd);
                }
            }
        }
    }

    CachedWeatherTask cachedWeatherTask;

    /**
     * Reads the stored entity for its key off the main thread, then decides on the main thread
     * whether to draw it or fetch new data.
     */
    private class CachedWeatherTask extends AsyncTask {

        private Context context;
        private String key;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadFromDatabase((String[]) params);
        }

        @Override
        protected void onPostExecute(Object weatherEntity) {
            onCachedWeather((WeatherEntity) weatherEntity);
        }

        public CachedWeatherTask(Context context, String key) {
            this.context = context;
            this.key = key;
        }

        protected WeatherEntity loadFromDatabase(String... strings) {
            return ApplicationModules.getInstants().getWeatherData(getContext(), key);
        }

        /**
         * The background is set from the cached icon in both cases so the page is not blank
         * meanwhile. 1,800,000 ms is 30 minutes: data 20 minutes old is drawn as is, while data 40
         * minutes old goes to fetchWeatherByLocation, whose stricter 15-minute check then sends it
         * to the network. No stored entity at all also goes to fetchWeatherByLocation.
         */
        protected void onCachedWeather(WeatherEntity result) {
            if (result != null) {
                mainActivity.setWeatherBackground(WeatherUtils.getBackgroundResource(result.getCurrently().getIcon()));
                if (System.currentTimeMillis() - result.getUpdatedTime() > 1800000L) {
                    fetchWeatherByLocation();
                } else {
                    updateUI(result);
                }

            } else {
                fetchWeatherByLocation();
            }
        }
    }

    /**
     * Needs a geometry with a location; otherwise only the refresh indicator is cleared, as it is
     * when starting the task throws (that exception is logged).
     */
    private void fetchWeatherByLocation() {
        // The coordinates become both the store key, built like the one in updateAddress, and the
        // network request if the store holds nothing fresh enough.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double longitude = address.getGeometry().getLocation().getLng();
            double latitude = address.getGeometry().getLocation().getLat();
            DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);


            try {

                // Only the newest load task may report back, so any older one is cancelled before
                // the new one starts.
                if (weatherLoadTask != null)
                    weatherLoadTask.cancel(true);

                String key = latitude + "," + longitude;
                weatherLoadTask = new WeatherLoadTask(getContext(), key, longitude, latitude);
                weatherLoadTask.execute(new String[]{""});
            } catch (Exception ex) {
                DebugLog.loge(ex);
                swipeRefresh.setRefreshing(false);
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Runs on pull-to-refresh and on stale cache: rereads the store, then picks between the stored
     * data, a network fetch and an offline message.
     */
    private class WeatherLoadTask extends AsyncTask {

        private Context context;
        private String key;
        double longitude;
        double latitude;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadFromDatabase((String[]) params);
        }

        @Override
        protected void onPostExecute(Object weatherEntity) {
            onWeatherLoaded((WeatherEntity) weatherEntity);
        }

        public WeatherLoadTask(Context context, String key, double longitude, double latitude) {
            this.context = context;
            this.key = key;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        protected WeatherEntity loadFromDatabase(String... strings) {
            return ApplicationModules.getInstants().getWeatherData(context, key);
        }

        protected void onWeatherLoaded(WeatherEntity result) {
            // 15 * 60 * 1000 is 900,000 ms. Data stamped 10 minutes ago counts as fresh, so a
            // pull-to-refresh inside that window makes no network call and only clears the
            // spinner.
            if (result != null && System.currentTimeMillis() - result.getUpdatedTime() < 15 * 60 * 1000) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(result.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                // A page already showing an entity keeps it; the stored copy is drawn only when
                // nothing is on screen yet.
                if (weatherEntity == null) {
                    updateUI(result);
                }
                swipeRefresh.setRefreshing(false);
                mainActivity.setRefreshState(true);
            } else if (WeatherUtils.isNetworkAvailable(context)) {
                WeatherUtils.showLoading(context, context.getString(R.string.alert_loading_data));
                // onSuccess handles a WEATHER_REQUEST reply by starting WeatherFetchTask, which
                // saves and draws it.
                weatherRequest.fetchWeather(latitude, longitude, 0L);
            } else {
                mainActivity.setWeatherBackground(R.drawable.bg1);
                swipeRefresh.setRefreshing(false);
                UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            }
        }
    }

    /**
     * The spinner is shown first; the load path started here clears it again when it ends, whether
     * from the store, the network or the offline branch.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        fetchWeatherByLocation();
        mainActivity.setRefreshState(true);
    }

    /**
     * Looks up the views the page uses and wires their listeners. Every method that touches a view
     * field depends on this having run, which onCreateView ensures by calling it first.
     */
    public void bindViews() {
        locationLayout    = (LinearLayout) rootView.findViewById(R.id.ll_click_location);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.openLocationScreen();
            }
        });
        nativeHomeLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);
        nativeAdView = (LinearLayout) rootView.findViewById(R.id.ll_native_adview);
        adViewBottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_AdView_Botton);
        nativeAdBottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);

        homeWeatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);
        adsContainer = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);

        homeWeatherLayout.setVisibility(View.VISIBLE);

        websiteLayout     = (LinearLayout) rootView.findViewById(R.id.ll_website);
        radarAddressLayout = (LinearLayout) rootView.findViewById(R.id.web_radar_address);
        radarBgLayout = (LinearLayout) rootView.findViewById(R.id.ll_bg_map);
        radarMapFrame = (FrameLayout) rootView.findViewById(R.id.fr_radar_map);
        radarLabel = (TextView) rootView.findViewById(R.id.tv_radar);

        // On API 19 the radar block is hidden and radarUnsupported blocks every later radar load.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            radarBgLayout.setVisibility(View.GONE);
            radarUnsupported = true;
        }

        fakeRadarMap = (ImageView) rootView.findViewById(R.id.iv_fake_radar_map);
        radarProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_radar);
        radarAddressButton = (ImageView) rootView.findViewById(R.id.btn_radar_address);
        hourlyChart = (LineChart) rootView.findViewById(R.id.line_chart_hourly);
        dailyChartRecycler = (RecyclerView) rootView.findViewById(R.id.rvChartDaily);
        radarOverlayText = (TextView) rootView.findViewById(R.id.tv_overlay_web_radar);


        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);
        weatherScroll = (ScrollView) rootView.findViewById(R.id.scrollWeather);
        adsScroll = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);

        assert this.mainActivity != null;
        timeTypeText = (TextView) rootView.findViewById(R.id.tv_type_time);
        dateText = (TextView) rootView.findViewById(R.id.tvDate);
        hourText = (TextView) rootView.findViewById(R.id.tvHour);
        temperatureText = (TextView) rootView.findViewById(R.id.tvTemperature);
        temperatureUnitText = (TextView) rootView.findViewById(R.id.tvTypeTemperature);
        maxTempText = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = (TextView) rootView.findViewById(R.id.tvMinTemperature);
        windSpeedText = (TextView) rootView.findViewById(R.id.tvWindSpeed);
        windText = (TextView) rootView.findViewById(R.id.tvWind);
        speedText = (TextView) rootView.findViewById(R.id.tvSpeed);

        summaryText = (TextView) rootView.findViewById(R.id.tvSummary);

        precipTypeIcon = (ImageView) rootView.findViewById(R.id.ivPrecipType);
        rateIcon = (ImageView) rootView.findViewById(R.id.iv_rate_home);
        shareIcon = (ImageView) rootView.findViewById(R.id.iv_share_home);
        humidityText = (TextView) rootView.findViewById(R.id.tvHumidity);
        humidityBottomText = (TextView) rootView.findViewById(R.id.tvHumidity_bot);
        precipitationText = (TextView) rootView.findViewById(R.id.tvPrecipitation);
        uvIndexText = (TextView) rootView.findViewById(R.id.tvUvIndex);
        precipProbabilityText = (TextView) rootView.findViewById(R.id.tvPreciProbability);
        apparentTempText = (TextView) rootView.findViewById(R.id.tvWillHome);
        sunriseText = (TextView) rootView.findViewById(R.id.tvSunrise);
        dewPointText = (TextView) rootView.findViewById(R.id.tvDewPoint);
        mapTypeSwitch = (ImageView) rootView.findViewById(R.id.switch_map_type);
        TextView dewPointLabelText = (TextView) rootView.findViewById(R.id.lbDewPoint);
        dewPointLabelText.setText(getContext().getString(R.string.DewPoint) + ":");
        cloudCoverText = (TextView) rootView.findViewById(R.id.tvCloudCover);
        pressureText = (TextView) rootView.findViewById(R.id.tvPressure);
        sunsetText = (TextView) rootView.findViewById(R.id.tvSunset);
        weatherIcon = (ImageView) rootView.findViewById(R.id.ivWeatherHome);
        dailyRecycler = (RecyclerView) rootView.findViewById(R.id.rvDay);
        hourlyRecycler = (RecyclerView) rootView.findViewById(R.id.rvHour);
        TextView more24HourText = (TextView) rootView.findViewById(R.id.llMoreHour);
        TextView more7DayText = (TextView) rootView.findViewById(R.id.llMoreDay);

        sunriseTopText = (TextView) rootView.findViewById(R.id.tv_sunrise_top);
        sunsetTopText = (TextView) rootView.findViewById(R.id.tv_sunset_top);
        minTempTopText = (TextView) rootView.findViewById(R.id.min_temp_top);
        maxTempTopText = (TextView) rootView.findViewById(R.id.max_temp_top);
        tempUnitSymbolText = (TextView) rootView.findViewById(R.id.current_temp_unit_symbol);
        currentTimeTopText = (TextView) rootView.findViewById(R.id.current_time_top);
        sunProgress = (CircularSeekBar) rootView.findViewById(R.id.sun_progress);
        windSpeedTopText = (TextView) rootView.findViewById(R.id.wind_speed);


        final FrameLayout layoutParent = (FrameLayout) rootView.findViewById(R.id.layout_parent);
        layoutParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {


                // The listener removes itself on its first call, so the square sizing runs once;
                // setting new layout params triggers another layout pass, which would otherwise
                // call it again.
                layoutParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int width  = layoutParent.getMeasuredWidth();
                layoutParent.getMeasuredHeight();
                // make the parent layout square
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParent.getLayoutParams();
                params.height = width;
                layoutParent.setLayoutParams(params);
            }
        });

        // Ad slots and the radar spinner start hidden; showAds and the web view callbacks show the
        // ones they use.
        nativeAdView.setVisibility(View.GONE);
        nativeAdBottomLayout.setVisibility(View.GONE);
        adViewBottomLayout.setVisibility(View.GONE);
        radarProgressBar.setVisibility(View.GONE);
        radarAddressLayout.setBackgroundColor(Color.TRANSPARENT);
        radarBgLayout.setOnClickListener(this);
        more24HourText.setOnClickListener(this);
        more7DayText.setOnClickListener(this);
        hourlyRecycler.setOnClickListener(this);
        dailyRecycler.setOnClickListener(this);
        dailyRecycler.setOnClickListener(this);
        radarLabel.setOnClickListener(this);
        radarAddressButton.setOnClickListener(this);
        radarOverlayText.setOnClickListener(this);

        weatherScroll.fullScroll(View.FOCUS_UP);
        adsScroll.fullScroll(View.FOCUS_UP);

        // Touching the scroll view lets the refresh layout intercept touches again; updateUI later
        // replaces this listener with its own.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        // Pull-to-refresh is enabled only at scrollY 0, so a downward pull inside scrolled content
        // scrolls back up instead of starting a refresh.
        weatherScroll.getViewTreeObserver().

                addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        if (weatherScroll.getScrollY() == 0) {
                            swipeRefresh.setEnabled(true);
                        } else {
                            swipeRefresh.setEnabled(false);
                        }

                    }
                });


        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentHelper.shareApp(getActivity());
            }
        });

        rateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentHelper.openPlayStore(getContext());
            }
        });
        // Opens the website in a browser, with the device language code, such as "fr", as the last
        // part of the path.
        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String language = Locale.getDefault().getLanguage();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://site.example/" + language));
                startActivity(intent);
            }
        });
    }

    /**
     * In 12-hour mode the chart gets 16 dp side margins against 7 dp otherwise, which goes with
     * the wider 60 dp hour cells updateHourlyList sets in that mode against 50 dp.
     */
    public void updateHourlyChartMargins(){
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (isTwelveHourFormat()){
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(),16);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(),16);
        }else {
            params.leftMargin = UtilsLib.convertDPtoPixel(getContext(),7);
            params.rightMargin = UtilsLib.convertDPtoPixel(getContext(),7);
        }
        hourlyChart.setLayoutParams(params);
    }
    /**
     * The loading dialog and spinner are closed for every request type; only weather replies are
     * parsed, and that happens off the main thread.
     */
    @Override
    public void onSuccess(RequestType requestType, String rawResponse, String cityName) {
        Log.e(getClass().getSimpleName(),"onSuccess: " + address.getFormatted_address());
        WeatherUtils.hideLoading();
        swipeRefresh.setRefreshing(false);
        // A reply that arrives after the page is destroyed is not parsed: it has no page to show on.
        if (requestType.equals(RequestType.WEATHER_REQUEST) && !destroyed) {
            if (weatherTask != null){
                weatherTask.cancel(true);
                weatherTask = null;
            }
            // Parsing and saving run in the background, and finishLoad draws the result on the
            // main thread.
            weatherTask = new WeatherFetchTask(rawResponse);
            weatherTask.execute(new String[]{""});
        }

        // The base handler runs only after this page has handled the reply itself.
        super.onSuccess(requestType, rawResponse, cityName);
    }

    /**
     * Holds the raw reply and the parsed entity between the background step and the main-thread
     * step.
     */
    private class WeatherFetchTask extends AsyncTask{
        private WeatherEntity result = null;
        private String rawResponse;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchWeather((String[]) params);
        }

        @Override
        protected void onPostExecute(Object aBoolean) {
            finishLoad((Boolean) aBoolean);
        }

        WeatherFetchTask(String rawResponse){
            this.rawResponse = rawResponse;
        }

        /**
         * Runs in the background. A reply that fails to parse gives null, so nothing is saved or
         * drawn, yet the task still returns true and finishLoad clears the spinner.
         */
        protected Boolean fetchWeather(String... strings){
            result = WeatherUtils.parseWeatherEntity(rawResponse);
            if (result != null) {
                // The entity is stamped with the address name and the current time; that stamp is
                // what the 15- and 30-minute freshness checks later compare against.
                result.setAddressFormatted(address.getFormatted_address());
                result.setUpdatedTime(System.currentTimeMillis());

                // An address without geometry throws inside the try, so the save is skipped, but
                // the parsed entity is still drawn by finishLoad.
                if (address != null) {
                    try {
                        String key = address.getGeometry().getLocation().getLat() + ","
                                + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(getContext(), key, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                WeatherUtils.onWeatherDataUpdated(getContext());
            }
            return true;
        }


        /**
         * Draws the parsed entity if there is one, then releases the refresh state in both cases.
         */
        protected void finishLoad(Boolean result){
            if (this.result != null){
                updateUI(this.result);
            }
            swipeRefresh.setRefreshing(false);
            mainActivity.setRefreshState(true);
        }

    }

    /**
     * Central drawing step: stores the entity and the fields derived from it, fills every text,
     * list and chart and the sun arc, and may then start the radar. Expects at least one daily
     * entry, since dailyData.get(0) below is not guarded and throws on an empty list.
     */
    private void updateUI(WeatherEntity weatherEntity) {
        // With addToDatabase set, the entity is also written to preferences under
        // KEY_ADD_DATABASE_WEATHER.
        if (addToDatabase) {
            PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        if (weatherEntity == null)
            return;
        DebugLog.loge("updateUI");
        this.weatherEntity = weatherEntity;
        try {
            // The offset arrives in hours as text: "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms and
            // "-4" gives -14,400,000. Text that is not a number keeps the previous offset.
            float offset = Float.parseFloat(weatherEntity.getOffset());
            timezoneOffset = (int) (offset * (60 * 60 * 1000));
        } catch (NumberFormatException e) {
            //ignore
        }

        weatherScroll.fullScroll(View.FOCUS_UP);
        adsScroll.fullScroll(View.FOCUS_UP);
        currently = weatherEntity.getCurrently();
        timezone = weatherEntity.getTimezone();
        // On the addToDatabase page the device's own offset replaces the location's: its raw
        // offset plus the DST saving when DST applies right now, so UTC+1 in summer gives
        // 3,600,000 + 3,600,000 = 7,200,000. That value is saved under KEY_HOME_ADDRESS_OFFSET.
        if (addToDatabase) {
            TimeZone timezoneDefault = TimeZone.getDefault();
            int deviceOffset = timezoneDefault.getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                deviceOffset += timezoneDefault.getDSTSavings();
            }
            if (timezoneOffset != deviceOffset) {
                timezoneOffset = deviceOffset;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timezoneOffset, getContext());
        }
        // Text Date time
        dateText.setText(
                DateHelper.formatDate(currently.getTime() * 1000L, timezoneOffset, "EEE")
                        + " " + DateHelper.formatLongDate(currently.getTime() * 1000L, timezoneOffset, getContext()));
        // Data times are in seconds and are multiplied by 1000 before every DateHelper call, here
        // and for sunrise and sunset.
        hourText.setText(
                DateHelper.formatDate(currently.getTime() * 1000L, timezoneOffset, "HH:mm"));

        //current time
        currentTimeTopText.setText(DateHelper.formatDate(currently.getTime() * 1000L, timezoneOffset, "HH:mm"));

        //summary
        summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), getContext()));
        // A selected TextView is what lets a marquee setting in the layout scroll a long summary.
        summaryText.setSelected(true);
        //hourly and daily data
        hourlyData = weatherEntity.getHourly().getData();
        dailyData = weatherEntity.getDaily().getData();
        // today is the first daily entry. showPressure and onTemperatureUnitChanged read it, so it
        // must be set before showPressure runs further down.
        today = dailyData.get(0);

        //sunrise and sunset top
        if (!isTwelveHourFormat()) {
            // In 24-hour mode the same sunrise and sunset strings fill both the detail labels and
            // the top labels.
            String sunrise = DateHelper.formatDate(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "HH:mm");
            String sunset = DateHelper.formatDate(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "HH:mm");
            sunriseText.setText(sunrise);
            sunsetText.setText(sunset);
            sunriseTopText.setText(sunrise);
            sunsetTopText.setText(sunset);
        } else {
            // In 12-hour mode the top labels are uppercased, so "06:12 pm" becomes "06:12 PM"; the
            // sunrise marker also loses its dots first, turning "a.m." into "am".
            String sunrise = DateHelper.formatDate(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "hh:mm a").replaceAll("\\.", "");
            String sunset = DateHelper.formatDate(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "hh:mm a");
            sunriseText.setText(sunrise);
            sunsetText.setText(sunset);
            sunriseTopText.setText(sunrise.toUpperCase());
            sunsetTopText.setText(sunset.toUpperCase());
        }
        // Replaces the top clock set above from the data time with the text refreshClock builds
        // from formatCurrentTime and the page offset.
        refreshClock();
        // Temperatures are held in Fahrenheit; the Celsius branch converts with
        // fahrenheitToCelsius and then rounds, so 71.6 shows as 72 in the Fahrenheit branch.
        if (isFahrenheit()) {
            String unitSymbol = "°" + getContext().getString(R.string.F);
            temperatureText.setText("" + Math.round(currently.getTemperature()));
            tempUnitSymbolText.setText(unitSymbol);
            minTempTopText.setText(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()) + "°");
            maxTempTopText.setText(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()) + "°");
        } else {
            String unitSymbol = "°" + getContext().getString(R.string.C);
            temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            tempUnitSymbolText.setText(unitSymbol);
            minTempTopText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(weatherEntity.getDaily().getData().get(0).getTemperatureMin())) + "°");
            maxTempTopText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(weatherEntity.getDaily().getData().get(0).getTemperatureMax())) + "°");
        }
        // Wind unit preference: 0, the default, is km/h, 1 is mph and any other value m/s. Speeds
        // are held in mph and rounded only after conversion, so 16.09 shows as 16.
        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (windSpeedUnit == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            windSpeedText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            windSpeedTopText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            long windSpeedMps = Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()));
            windSpeedText.setText(windSpeedMps + " " + getContext().getString(R.string.distance_mpers));
            windSpeedTopText.setText(windSpeedMps + " " + getContext().getString(R.string.distance_mpers));
        }


        // Cloud cover and humidity are fractions: 0.63 × 100 rounds to 63%.
        cloudCoverText.setText(Math.round(currently.getCloudCover() * 100) + "%");
        weatherIcon.setImageResource(WeatherUtils.getWeatherIconResource(currently.getIcon()));
        humidityText.setText(Math.round(currently.getHumidity() * 100) + "%");
        humidityBottomText.setText(Math.round(currently.getHumidity() * 100) + "%");

        //Pressure
        showPressure();


        if (isFahrenheit()) {
            apparentTempText.setText("" + Math.round(currently.getApparentTemperature()));
            dewPointText.setText("" + Math.round(currently.getDewPoint()));

        } else {

            apparentTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
            dewPointText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
        }

        // Unit 0, the default, shows millimetres with at most six decimals and no trailing zeros,
        // so 1.25 shows as "1.25" and 2.0 as "2"; any other value shows inches with exactly four
        // decimals, such as "0.0200" in an English locale.
        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);

        if (precipitationUnit == 0) {
            DecimalFormat decimalFormat = new DecimalFormat("#.######");
            precipitationText.setText(decimalFormat.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str));
        } else {
            precipitationText.setText(
                     String.format("%.4f", currently.getPrecipIntensity()) + getContext().getString(R.string.inch_str));
        }

        // The probability is a fraction as well: 0.3 becomes 30%.
        precipProbabilityText.setText(Math.round(currently.getPrecipProbability() * 100) + "%");
        uvIndexText.setText(currently.getUvIndex() + "");


        // The label is looked up on every call; if anything in the snow test throws, the generic
        // probability text is used instead.
        precipProbabilityLabel = (TextView) rootView.findViewById(R.id.lbPreciProbability);

        try {
            // Only a precipitation type of "snow", in any letter case, switches to the snow label;
            // a null or any other type uses the rain label.
            if (currently.getPrecipType() != null && currently.getPrecipType().toLowerCase().equals("snow")) {

                precipProbabilityLabel.setText(chanceSnowLabel);
            } else {

                precipProbabilityLabel.setText(chanceRainLabel);
            }
        } catch (Exception ex) {

            if (precipProbabilityLabel != null) {
                precipProbabilityLabel.setText(R.string.precip_probability_str);
            }
        }
        // Both list rebuilds read hourlyData, dailyData, timezoneOffset and timezone, so they must
        // run after those fields are set above.
        updateHourlyList();
        updateDailyList();

        windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
        WeatherUtils.getWindDirection(currently.getWindBearing(), getContext());
        precipTypeIcon.setImageResource(
                WeatherUtils.getWeatherIconResource(currently.getIcon()));
        mainActivity.setWeatherBackground(WeatherUtils.getBackgroundResource(currently.getIcon()));

        // A view keeps only its last touch listener, so the second one stays: touches on the
        // scroll view ask the refresh layout not to intercept them.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // Each updateUI call replaces its own earlier scroll listener, next to the one from
        // bindViews. Both apply the same top-only rule.
        weatherScroll.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        weatherScroll.getViewTreeObserver().

                addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        if (weatherScroll.getScrollY() == 0) {
                            swipeRefresh.setEnabled(true);
                        } else {
                            swipeRefresh.setEnabled(false);
                        }

                    }
                });
        // Sun arc as the percentage of daylight passed, all in seconds. Sunrise 1,000, sunset
        // 44,200 (a 43,200 s day) and now 22,600 give 100 × 21,600 / 43,200 = 50. A zero day
        // length gives 0 instead of a division by zero.
        DataDay dataDay = dailyData.get(0);

        //sunProgress
        int timeDayLength = (int)(dataDay.getSunsetTime() - dataDay.getSunriseTime());
        long currentTime = weatherEntity.getCurrently().getTime();
        int timePassed = (timeDayLength != 0) ? (int) (100L * (currentTime - dataDay.getSunriseTime()) / timeDayLength) : 0 ;
        sunProgress.setMax(100);

        // Before sunrise the value is negative and shows as 0; after sunset it passes 100 and
        // shows as 100.
        if (timePassed >= 0 && timePassed <= 100){

            sunProgress.setProgress(timePassed);
        }else if (timePassed > 100){

            sunProgress.setProgress(100);
        }
        if (timePassed < 0){

            sunProgress.setProgress(0);
        }

        // Pages below index 4 start the radar once data exists, unless a load is running or done
        // or the device is on API 19; exceptions are only printed.
        if (pagePosition < 4) {

            if (!radarLoaded && !radarLoading) {
                try {

                    if (!radarUnsupported) {
                        showRadarMap();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The radar web view is resumed and paused together with the fragment, so the page stops its
     * work while the fragment is not in front.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (radarWebView != null)
            radarWebView.onResume();
    }

    @Override
    public void onPause() {
        if (radarWebView != null)
            radarWebView.onPause();
        super.onPause();
    }

    /**
     * Builds a new web view for the entity's coordinates, shows the placeholder image until the
     * page finishes and arms the timeout. Without a network connection or drawn data it only logs.
     */
    public void showRadarMap() {
        if (UtilsLib.isNetworkConnect(getContext()) && weatherEntity != null) {
            Log.d("showRadarMap","showRadarMap");
            // The coordinates come from the entity as text; a value that is not a number throws
            // NumberFormatException, which both callers catch and print.
            double latitude = Double.parseDouble(weatherEntity.getLatitude());
            double longitude = Double.parseDouble(weatherEntity.getLongitude());
            String key = latitude + ","
                    + longitude;
            if (lastRadarLocation == null) {
                lastRadarLocation  = latitude + ","
                        + longitude;
                return;
            }

            // radarLoading is set before anything is built, so another updateUI or visibility
            // change during the load does not start a second web view.
            radarLoading = true;
            radarWebView = null;
            radarWebView = new WebView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            radarWebView.setLayoutParams(params);

            // Any view left in the container by an earlier load is removed before the new one is
            // added.
            radarAddressLayout.removeAllViews();
            radarAddressLayout.addView(radarWebView);

            PreferenceHelper.getRadarType(getContext());

            // The saved radar type, lowercased, chooses both the overlay and the unit parameter of
            // the radar page request.
            String type = PreferenceHelper.getRadarType(getContext()).toLowerCase();

            String overlay = RadarUtils.getOverlay(type);

            // The request carries latitude, longitude, overlay and unit parameter as query values.
            String url = "http://maps.example/en/radar-mobile?lat=" + latitude + "&lng=" + longitude
                    + "&overlay=" + overlay + RadarUtils.getMetricParam(getContext(), type);
            fakeRadarMap.setVisibility(View.VISIBLE);



            // The timeout is armed before loadUrl, so a page that never finishes is torn down
            // after 15,000 ms.
            scheduleRadarTimeout();

            radarWebView.getSettings().setJavaScriptEnabled(true);
            radarWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            radarWebView.loadUrl(url);
            radarWebView.getSettings().setBuiltInZoomControls(true);
            radarWebView.getSettings().setSupportZoom(true);
            radarWebView.getSettings().setAllowContentAccess(true);
            radarWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {

                    DebugLog.loge(newProgress + "%");
                }
            });

            radarWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    radarProgressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // On finish the pending timeout is removed first, so it cannot destroy a page
                    // that has already loaded.
                    if (radarHandler == null) {
                        radarHandler = new Handler();
                    }
                    radarHandler.removeCallbacks(radarTimeout);


                    // Loaded and not loading: later updateUI calls and page shows will not start
                    // the radar again.
                    radarLoaded = true;
                    radarLoading = false;
                    fakeRadarMap.setVisibility(View.GONE);
                    if (radarProgressBar != null) {
                        radarProgressBar.setVisibility(View.GONE);
                    }
                }
            });

        } else {
            Log.d("showRadarMapCheck", UtilsLib.isNetworkConnect(getContext()) + " " + weatherEntity);
        }
    }

    /**
     * Removing before posting leaves one pending timeout, 15,000 ms after the latest load started.
     */
    private void scheduleRadarTimeout() {
        if (radarHandler == null){
            radarHandler = new Handler();
        }
        radarHandler.removeCallbacks(radarTimeout);
        radarHandler.postDelayed(radarTimeout, 15000);
    }


    public void updateDailyBarChart() {
        // Needs at least one day; otherwise the previous bar chart stays on screen.
        if (weatherEntity != null && weatherEntity.getDaily() != null && !weatherEntity.getDaily().getData().isEmpty()) {
            ArrayList<BarChartItem> dailyData = new ArrayList<>();

            int maxValue = 0;
            for (DataDay dataDay : weatherEntity.getDaily().getData()) {
                // The values are rounded as the daily list shows them before subtracting: 30.6
                // and 21.2 become 31 and 21, a spread of 10.
                double max = Math.round(dataDay.getTemperatureMax());
                double min = Math.round(dataDay.getTemperatureMin());
                if (!isFahrenheit()) {
                    max = Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()));
                    min = Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()));
                }
                // The spread is taken in the display unit: 31 °C and 21 °C give 10, and Math.abs
                // keeps it positive if min exceeds max.
                int value = (int) Math.abs(max - min);

                if (maxValue < value) {
                    maxValue = value;
                }
                dailyData.add(new BarChartItem(value, (int) min, (int) max));
            }

            // progressMax is the largest spread of all days, set on every item so each one is
            // measured against the same maximum: spreads 10, 6 and 8 all get 10.
            for (int i = 0; i < dailyData.size(); i++) {
                dailyData.get(i).progressMax = maxValue;
            }

            setDailyChartData(dailyData);
        }
    }


    /**
     * Builds a new adapter and layout manager on every call instead of updating the old adapter.
     */
    public void setDailyChartData(ArrayList<BarChartItem> values) {
        BarChartAdapter adapter = new BarChartAdapter(getContext(), values);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        dailyChartRecycler.setLayoutManager(layoutManager);
        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecycler.setAdapter(adapter);

        // On API 24 and later the minimum width is 56 dp per day, counted from the field
        // dailyData, which updateUI set to the same day list the values were built from; 8 days
        // give 448 dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dailyChartRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * Rounds each hour to a whole degree in the display unit, so 68.6 °F becomes 69, then hands
     * the list to the chart.
     */
    public void extractHourlyTemperatures(ArrayList<DataHour> list){
        ArrayList<Integer> temperatures = new ArrayList<>();
        for (DataHour hourData : list){
            int temp = (int) Math.round(hourData.getTemperature());
            if (!isFahrenheit()) {
                temp = (int) Math.round(WeatherUtils.fahrenheitToCelsius(hourData.getTemperature()));
            }
            temperatures.add(temp);
        }
        initHourlyChart(temperatures);
    }
    /**
     * A sorted copy is used so the caller's list, whose order is the chart's x order, stays
     * intact. The highest value plus 2 and the lowest minus 5 are passed to the axis: 18, 25 and
     * 22 give 27 and 13. An empty list leaves the axis unchanged.
     */
    private void setAxisRange(ArrayList<Integer> data, YAxis yAxis) {
        ArrayList<Integer> clone = new ArrayList<>(data);
        Collections.sort(clone);
        if (!clone.isEmpty()) {
            yAxis.b((float) (clone.get(clone.size()-1) + 2));
            yAxis.a((float) (clone.get(0) - 5));
        }
    }
    public void initHourlyChart(ArrayList<Integer> data) {
        //init charts
        Log.d("initChartHourly",""+ data.size());
        // Does nothing without a chart or with no values. Touch, drag, zoom and deceleration are
        // turned off so the chart does not take gestures from the list around it.
        if (hourlyChart != null && !data.isEmpty()) {
            updateHourlyChartMargins();
            hourlyChart.getDescription().d(false);
            hourlyChart.setDragEnabled(false);
            hourlyChart.setScaleEnabled(false);
            hourlyChart.setPinchZoom(false);
            hourlyChart.setTouchEnabled(false);
            hourlyChart.setDrawGridBackground(false);
            hourlyChart.setDragDecelerationEnabled(false);

            // In right-to-left layouts the values are reversed, so the first hour sits at the
            // right edge, matching the hourly list that updateHourlyList scrolls to the right.
            if (isRtl()) {
                ArrayList<Integer> newData = new ArrayList<>();
                for (int i = data.size()-1; i >= 0; i--) {
                    newData.add(data.get(i));
                }
                setHourlyChartData(newData);
            } else {
                setHourlyChartData(data);
            }

            hourlyChart.getLegend().d(false);

            XAxis xAxis = hourlyChart.getXAxis();
            xAxis.a(false);
            xAxis.b(false);
            xAxis.b(0);


            hourlyChart.getXAxis().d(false);


        }
    }

    public void setHourlyChartData(ArrayList<Integer> values) {
        //axis
        YAxis yAxis = hourlyChart.getAxisLeft();
        // The axis range comes from the same values that become entries below, in the order they
        // are drawn.
        setAxisRange(values, yAxis);
        yAxis.a(false);
        yAxis.b(false);
        yAxis.d(false);

        hourlyChart.getAxisRight().d(false);

        // Each value becomes an entry at x equal to its index, so 25 hours sit at x 0 to 24.
        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            Entry entry = new Entry(i, values.get(i), null);
            entries.add(entry);
        }

        // reuse the existing data set if the chart already has one
        if (hourlyChart.getData() != null &&
                hourlyChart.getData().d() > 0) {
            ((LineDataSet) hourlyChart.getData().a(0)).a(entries);
            hourlyChart.getData().b();
            hourlyChart.h();
        } else {
            // On the first call a new data set is styled and attached; later calls keep that
            // styling and only swap its entries.
            LineDataSet dataSet = new LineDataSet(entries, "");
            dataSet.d(false);
            dataSet.f(true);
            dataSet.c(Color.parseColor("#ead709"));
            dataSet.e(2f);
            dataSet.a(14f);
            dataSet.d(Color.WHITE);
            dataSet.a(new HourlyValueFormatter(getContext()));

            // From API 18 the fade_white drawable is passed; older versions get a white color
            // value instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                dataSet.a(ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                dataSet.i(Color.WHITE);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(dataSet);

            LineData lineData = new LineData(dataSets);
            lineData.a(false);
            // set data
            hourlyChart.setData(lineData);
        }
        // Redraws the chart in both branches, after new or replaced data.
        hourlyChart.invalidate();
    }

    /**
     * Takes the first 25 hours. With fewer than 25, get throws, the catch logs it, and the list
     * and chart keep their previous content.
     */
    public void updateHourlyList() {
        try {
            ArrayList<DataHour> hours = new ArrayList<>();
            for (int i = 0; i < 25; i++) {
                hours.add(hourlyData.get(i));
            }
            // The adapter receives the offset, the unit and format flags and this page as
            // listener, so a unit or format change reaches the rows only by rebuilding it here,
            // which onTemperatureUnitChanged and onTimeFormatChanged do.
            hourlyAdapter = new HourlyRainAdapter(getContext(), hours, timezoneOffset, isFahrenheit(), isTwelveHourFormat(), this,this);
            LinearLayoutManager layoutManager =
                    new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourlyRecycler.setLayoutManager(layoutManager);
            hourlyRecycler.setItemAnimator(new DefaultItemAnimator());
            hourlyRecycler.setAdapter(hourlyAdapter);
            extractHourlyTemperatures(hours);


            // On API 24 and later the minimum width is 60 dp per hour in 12-hour mode and 50 dp
            // otherwise: 25 hours give 1,500 dp or 1,250 dp.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (isTwelveHourFormat()){
                    hourlyRecycler.setMinimumWidth(hours.size() * UtilsLib.convertDPtoPixel(getContext(), 60));
                }else {
                    hourlyRecycler.setMinimumWidth(hours.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }

        try {
            final HorizontalScrollView hourlyScroll = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view24_hour);
            // In right-to-left layouts the scroll to the right end is posted 100 ms later, so it
            // runs after the current pass; failures there are ignored.
            if (isRtl()) {
                hourlyScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            hourlyScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        } catch (Exception ex) {
                        }
                    }
                }, 100);
            }
        } catch (Exception ex) {

        }
    }
    /**
     * Read from the current configuration on each call, so a direction change is picked up by the
     * next list or chart rebuild.
     */
    public boolean isRtl() {
        return getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }


    public void updateDailyList() {
        try {
            // The daily adapter gets the zone id rather than the millisecond offset that the
            // hourly adapter gets.
            dailyAdapter = new DailyForecastAdapter(getContext(), dailyData, timezone, isFahrenheit(), this, this);
            LinearLayoutManager layoutManager =
                    new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dailyRecycler.setLayoutManager(layoutManager);
            dailyRecycler.setItemAnimator(new DefaultItemAnimator());
            dailyRecycler.setAdapter(dailyAdapter);

            // The bar chart is rebuilt together with the daily list, so unit changes reach both.
            updateDailyBarChart();

            // On API 24 and later the daily list also gets 56 dp per day as minimum width.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dailyRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }

        try {

            final HorizontalScrollView dailyScroll = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view7_day);

            if (isRtl()) {
                dailyScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dailyScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                        } catch (Exception ex) {

                        }
                    }
                }, 100);
            }

        } catch (Exception ex) {

        }
    }


    /**
     * Redraws the temperatures from currently and today in the new unit, then rebuilds both lists,
     * which also rebuilds both charts.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        if (isFahrenheit()) {
            apparentTempText.setText("" + Math.round(currently.getApparentTemperature()));
            dewPointText.setText("" + Math.round(currently.getDewPoint()));
            temperatureText.setText("" + Math.round(currently.getTemperature()));
            minTempText.setText("" + Math.round(today.getTemperatureMin()));
            maxTempText.setText("" + Math.round(today.getTemperatureMax()));
            temperatureUnitText.setText("F");
        } else {
            apparentTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
            dewPointText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())));
            minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
            maxTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));
            temperatureUnitText.setText("C");
            // Celsius values from 1 to 9 get a leading zero, so 7 shows as "07", while 0, 10 and
            // negatives such as -3 stay as they are; the Fahrenheit branch adds no padding.
            boolean needsLeadingZero = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10L & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0;
            if (needsLeadingZero) {
                temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            } else
                temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
        }
        // The top labels are rebuilt from the texts just set: "C" gives "°C" and a minimum of "14"
        // gives "14°".
        tempUnitSymbolText.setText("°" + temperatureUnitText.getText());
        minTempTopText.setText(minTempText.getText() + "°");
        maxTempTopText.setText(maxTempText.getText() + "°");
        updateHourlyList();
        updateDailyList();
    }

    /**
     * Today's pressure in the chosen unit. Pressure unit 1 (hPa) is the default. Any value outside
     * 0–3 leaves the previous text in place.
     */
    private void showPressure() {
        // Reads today's daily pressure, so it depends on updateUI having set today.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", getContext(), 1);
        if (pressureUnit == 0) {
            pressureText.setText(WeatherUtils.convertPressureToMmHg(today.getPressure())  + " " + getContext().getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) {
            pressureText.setText(WeatherUtils.convertPressure(today.getPressure()) + " " + getContext().getString(R.string.hpa_str));
        } else if (pressureUnit == 2){
            pressureText.setText(WeatherUtils.convertPressureToAtm(today.getPressure()) + " " + getContext().getString(R.string.atm_str));
        } else if (pressureUnit == 3){
            pressureText.setText(WeatherUtils.convertPressureToMbar(today.getPressure()) + " " + getContext().getString(R.string.mbar_str));
        }
    }

    /**
     * Redraws precipitation, wind and pressure in the selected units. Here inches are printed
     * without the four-decimal formatting that updateUI uses.
     */
    @Override
    public void onUnitsChanged() {
        // Each of the three readings below is recomputed from currently or today; nothing is
        // fetched again.
        super.onUnitsChanged();

        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);

        if (precipitationUnit == 0) {
            DecimalFormat decimalFormat = new DecimalFormat("#.######");
            precipitationText.setText(decimalFormat.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str));
        } else {
            precipitationText.setText(currently.getPrecipIntensity() + getContext().getString(R.string.inch_str));
        }

        // Same wind mapping as in updateUI: 0 is km/h, 1 mph and any other value m/s.
        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (windSpeedUnit == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            windSpeedText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            windSpeedTopText.setText(Math.round(currently.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
            windSpeedTopText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
        }
        showPressure();
    }

    /**
     * Does nothing until updateUI has set timezone, because weatherEntity is read inside. Only
     * sunrise, sunset, the clock and the hourly list are rebuilt; the daily list is left as it is.
     */
    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();

        if (timezone != null) {
            if (!isTwelveHourFormat()) {
                sunriseText.setText(
                        DateHelper.formatDate(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "HH:mm"));
                sunsetText.setText(
                        DateHelper.formatDate(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "HH:mm"));
            } else {
                sunriseText.setText(
                        DateHelper.formatDate(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "hh:mm a"));
                sunsetText.setText(
                        DateHelper.formatDate(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "hh:mm a"));
            }
            // The top labels copy the detail labels in upper case, so "06:12 pm" shows as "06:12
            // PM".
            sunriseTopText.setText(sunriseText.getText().toString().toUpperCase());
            sunsetTopText.setText(sunsetText.getText().toString().toUpperCase());

            refreshClock();

            updateHourlyList();
        }
    }

    /**
     * The loading state closes for every request type. Weather requests also clear the requester's
     * busy flag; any code other than -101 switches to the default background, and a non-empty
     * message is shown as a toast.
     */
    @Override
    public void onError(RequestType requestType, int code, String msg) {
        WeatherUtils.hideLoading();
        swipeRefresh.setRefreshing(false);
        Log.e(getClass().getSimpleName(),"onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequest.setRequesting(false);
            mainActivity.setRefreshState(true);
            if (code != -101) {
                mainActivity.setWeatherBackground(R.drawable.bg1);
            }
            swipeRefresh.setRefreshing(false);
            if (!msg.isEmpty())
                showToast(msg);


        }
        super.onError(requestType, code, msg);
    }

    /**
     * A transport failure resets the background to the default and stops the spinner after the
     * base handler has run.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mainActivity.setWeatherBackground(R.drawable.bg1);
        swipeRefresh.setRefreshing(false);
    }


    /**
     * The four radar views open the radar screen, but only when the host is a MainActivity. The
     * two "more" links open the full lists once hourly data exists, passing the list, zone id,
     * offset and address name, and lock the drawer closed while they show.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_bg_map:
                if(getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.tv_radar:
                if(getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.btn_radar_address:
                if(getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.tv_overlay_web_radar:
                if(getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.llMoreHour:
                if (hourlyData.size() != 0) {
                    mainActivity.hourlyFragment = new HourlyForecastFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_HOURLY", hourlyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", timezoneOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyFragment, true);
                }
                break;
            case R.id.llMoreDay:
                if (hourlyData.size() != 0) {
                    mainActivity.dailyFragment = new DailyForecastFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", timezoneOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.dailyFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.dailyFragment, true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }


    /**
     * Same navigation as the "more" links, started from the list rows, without the data check.
     */
    @Override
    public void onDayClick(View view, boolean isTwelveHourFormat) {
        switch (view.getId()) {
            case R.id.ll_hour:
                mainActivity.hourlyFragment = new HourlyForecastFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("KEY_HOURLY", hourlyData);
                bundle.putString("KEY_TIMEZONE", timezone);
                bundle.putInt("KEY_OFFSET", timezoneOffset);
                bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.hourlyFragment.setArguments(bundle);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.hourlyFragment, true);
                break;
            case R.id.rl_day:
                mainActivity.dailyFragment = new DailyForecastFragment();
                Bundle bundledaily = new Bundle();
                bundledaily.putSerializable("KEY_DAY", dailyData);
                bundledaily.putString("KEY_TIMEZONE", timezone);
                bundledaily.putInt("KEY_OFFSET", timezoneOffset);
                bundledaily.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.dailyFragment.setArguments(bundledaily);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.dailyFragment, true);
                break;
            default:
                break;
        }

    }

    /**
     * Opens the hour-by-hour view for the tapped day, given by that day's time and the address
     * coordinates. Exceptions, such as a position past the daily list or an address without
     * geometry, are logged and nothing opens.
     */
    @Override
    public void onDayItemClick(View view, int position, boolean isTwelveHourFormat) {
        switch (view.getId()) {
            case R.id.tvDayItem:
                try {
                    // Create an object and pass data to send to Hourly list fragment.
                    if (weatherEntity == null) return;
                    String addressFormatedHourly = address.getFormatted_address();
                    double lat = address.getGeometry().getLocation().getLat();
                    double longtitude = address.getGeometry().getLocation().getLng();
                    long time = weatherEntity.getDaily().getData().get(position).getTime();
                    mainActivity.dayDetailFragment = HourlyWeatherFragment.newInstance(addressFormatedHourly, timezone, lat, longtitude, time);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.dayDetailFragment, true);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                break;
        }
    }

    /**
     * Touches on hour or day rows stop the ViewPager from taking the gesture, so sliding through
     * the lists does not turn the page.
     */
    @Override
    public void onHourTouch(View view, int position) {
        switch (view.getId()) {
            case R.id.rl_day:
                mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;
            case R.id.ll_hour:
                mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The web view is only stopped and destroyed while a load is running or done; after a
            // timeout both flags are false and the view is already destroyed and null.
            if (radarWebView != null && (radarLoading || radarLoaded)){
                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                radarWebView.destroy();

            }

            // Clearing the flags here, together with destroyed, keeps any later call from starting
            // the radar or a parse on this page.
            destroyed = true;
            radarLoading = false;
            radarLoaded = false;
            // A cache read or parse still running would otherwise reach updateUI on a page that
            // is gone.
            if (cachedWeatherTask != null)
                cachedWeatherTask.cancel(true);
            if (weatherLoadTask != null)
                weatherLoadTask.cancel(true);
            if (weatherTask != null)
                weatherTask.cancel(true);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();

    }

    /**
     * Builds the top clock from formatCurrentTime and the page offset; in 12-hour mode the marker
     * loses its dots and is uppercased, so "03:40" and "p.m." become "03:40 PM". Any exception is
     * swallowed and the old text stays.
     */
    @Override
    public void refreshClock() {
        try {
            if (!isTwelveHourFormat()) {
                currentTimeTopText.setText(DateHelper.formatCurrentTime(timezoneOffset, "HH:mm"));
            } else {
                String amPmTemp = DateHelper.formatCurrentTime(timezoneOffset, "a").replaceAll("\\.", "");

                currentTimeTopText.setText(DateHelper.formatCurrentTime(timezoneOffset, "hh:mm") + " " + amPmTemp.toUpperCase());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses the background for the current icon when data with an icon exists, otherwise the
     * default bg1.
     */
    public void updateBackground() {
        if (mainActivity != null && currently != null && currently.getIcon() != null) {
            mainActivity.setWeatherBackground(WeatherUtils.getBackgroundResource(currently.getIcon()));
        } else {
            mainActivity.setWeatherBackground(R.drawable.bg1);
        }
    }


    private boolean pendingVisible;
    private boolean pendingHidden;
    private boolean visibilityChanged;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A page becoming visible while resumed starts the radar under the same rules as updateUI;
        // before data arrives showRadarMap only logs. Becoming visible before resume only records
        // the flags.
        if (isVisibleToUser && isResumed()) {
            pendingVisible = true;
            pendingHidden = false;
            visibilityChanged = true;


            if (pagePosition < 4) {

                if (!radarLoaded && !radarLoading) {
                    try {

                        if (!radarUnsupported) {
                            showRadarMap();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        } else if (isVisibleToUser) {
            pendingVisible = false;
            pendingHidden = true;
            visibilityChanged = true;
        } else if (!isVisibleToUser && visibilityChanged) {
            // A page hidden after a visibility change resets both pending flags.
            pendingHidden = false;
            pendingVisible = false;
        }
    }
}
