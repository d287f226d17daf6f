/*
 * Shows one place's hour-by-hour forecast for one day as a list topped by a header with a
 * horizontal row of hour items and a temperature line chart. newInstance packs the place, time
 * zone, coordinates and day time into arguments, onCreate unpacks them, and onCreateView builds
 * the screen only when an address was given. loadHourlyData serves a cached WeatherEntity or asks
 * WeatherRequester, whose reply reaches onSuccess to be shown and then cached under the same key.
 * showWeather fills the shared hourlyData list and timeOffset. setupChart then runs setupList and
 * setupChartData, which continues through styleChart, setChartData and buildDataSets.
 */
package com.jaldafen.weather.live.forecast.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldafen.weather.live.forecast.MainActivity;
import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.adapter.HourViewAdapter;
import com.jaldafen.weather.live.forecast.adapter.HourlyAdapter;
import com.jaldafen.weather.live.forecast.util.AdHelper;
import com.jaldafen.weather.live.forecast.util.DateHelper;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.jaldafen.weather.live.forecast.database.ApplicationModules;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.weather.DataHour;
import com.jaldafen.weather.live.forecast.models.weather.WeatherEntity;
import com.jaldafen.weather.live.forecast.network.RequestType;
import com.jaldafen.weather.live.forecast.network.WeatherRequester;
import com.jaldafen.weather.live.forecast.weather.AdsManager;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.j.a_2;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HourlyWeatherFragment extends BaseWeatherFragment {
    private WeatherRequester weatherRequest;
    private String addressName;
    private double latitude;
    private double longitude;
    /**
     * Seconds, not milliseconds: it is multiplied by 1000 for the header date and joined as is
     * into the cache key.
     */
    private long time;
    private View progressBar;
    private Toolbar toolbar;
    private TextView addressText;
    private TextView timeText;
    private View rootView;
    private LinearLayout bannerContainer;
    private HourViewAdapter chartAdapter;
    private ListView listView;
    /**
     * Refilled in place by setHourlyList and handed as the same instance to both the list adapter
     * and the hour-row adapter.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataHour> rawHourlyData = new ArrayList<>();
    /**
     * Place offset from UTC in milliseconds, derived in showWeather; it stays 0 until an offset
     * parses.
     */
    private int timeOffset = 0;
    private HourlyAdapter hourlyAdapter;
    private RelativeLayout backgroundLayout;
    private String timeZone;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Keeps the header date from being rewritten after the first showWeather call.
     */
    private boolean headerTimeSet = false;

    public static HourlyWeatherFragment
    newInstance(String addressName,String timeZone, double lat, double lng, long time) {
        Bundle bundle = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        bundle.putString("address_name", addressName);
        bundle.putString("timeZone", timeZone);
        bundle.putDouble("latitude", lat);
        bundle.putDouble("longitude", lng);
        bundle.putLong("time", time);
        HourlyWeatherFragment hourlyWeatherFragment = new HourlyWeatherFragment();
        hourlyWeatherFragment.setArguments(bundle);
        return hourlyWeatherFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without the address_name key no field is filled and weatherRequest stays null;
        // onCreateView then takes its super branch, so loadHourlyData, which needs the requester,
        // is never reached.
        if (bundle != null && bundle.containsKey("address_name")) {
            addressName = bundle.getString("address_name");
            timeZone = bundle.getString("timeZone");
            latitude = bundle.getDouble("latitude");
            longitude = bundle.getDouble("longitude");
            time = bundle.getLong("time");
            weatherRequest = new WeatherRequester(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            backgroundLayout = (RelativeLayout)rootView.findViewById(R.id.relHourly);
            // The activity's background is copied only when the key_auto_change_bg preference
            // passes and MainActivity reports a non-zero resource id; the cast assumes the host is
            // MainActivity.
            if(getActivity()!=null && preferenceHelper.getBooleanSPR("key_auto_change_bg",getActivity(),true)){
                if(((MainActivity)getActivity()).getBackgroundResId()!=0){
                    backgroundLayout.setBackgroundResource(((MainActivity)getActivity()).getBackgroundResId());
                }
            }
            // initViews must run before loadHourlyData, because a cache hit calls showWeather at
            // once and that needs progressBar, timeText and listView already found.
            initViews();
            loadHourlyData();
            return rootView;
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    private void initViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressText = rootView.findViewById(R.id.tv_address_name);
        timeText = rootView.findViewById(R.id.tv_hourly_time);
        listView = rootView.findViewById(R.id.lvHour);
        bannerContainer = rootView.findViewById(R.id.ll_banner_bottom);
        loadBanner();
        progressBar.setVisibility(View.VISIBLE);
        addressText.setText(addressName);
        // The title text is a placeholder that showWeather replaces with the formatted day; the
        // casts after it require getContext's current activity to be an AppCompatActivity.
        timeText.setText(getContext().getString(R.string.title_hourly_weather));
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    public void loadHourlyData() {
        // The cache for this place and time is tried first, and the network is used only on a
        // miss. When offline, a toast is shown and no request is made. Otherwise the progress bar
        // stays visible until onSuccess or onError.
        WeatherEntity weatherEntity = ApplicationModules.getInstants().getWeatherData(getContext(), hourlyCacheKey());
        if (weatherEntity != null) {
            progressBar.setVisibility(View.GONE);
            showWeather(weatherEntity);
        } else {
            if (!UtilsLib.isNetworkConnect(getContext())) {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
            } else {
                weatherRequest.fetchWeatherHourly(latitude, longitude, time);
            }
        }
    }

    /** The day's time in seconds and the place's "lat,lng": two places' same day are kept apart. */
    private String hourlyCacheKey() {
        return time + "_" + WeatherUtils.buildAddressId(latitude, longitude);
    }

    public void loadBanner() {
        AdHelper.showAd(bannerContainer, AdsManager.hourlyBanner);
    }

    private void setHourlyList(List<DataHour> worldWeatherCurrentListEntries) {
        // A null list leaves the previous hours in place rather than clearing them.
        if (worldWeatherCurrentListEntries != null) {
            hourlyData.clear();
            hourlyData.addAll(worldWeatherCurrentListEntries);
        }
    }

    public void showWeather(WeatherEntity data) {
        if (data != null) {
            try {
                // The offset arrives as hours in text and becomes milliseconds: "5.5" gives 5.5 ×
                // 3,600,000 = 19,800,000. Text that does not parse keeps the previous timeOffset.
                timeOffset = (int) ((Float.parseFloat(data.getOffset()) * 60 * 60 * 1000));
            } catch (NumberFormatException e) {
            }

            if (!headerTimeSet) {
                timeText.setText(DateHelper.formatLongDate(time * 1000, timeOffset, getContext()));
                headerTimeSet = true;
            }

            // rawHourlyData keeps the entity's own list object, while hourlyData receives a copy
            // of its elements.
            rawHourlyData = data.getHourly().getData();
            setHourlyList(data.getHourly().getData());
            timeZone=data.getTimezone();
            // A fresh adapter is built on each call from the unit and clock preferences as they
            // stand now, so a settings change shows only after showWeather runs again.
            hourlyAdapter = new HourlyAdapter(getActivity(), hourlyData, data.getTimezone(), timeOffset, isFahrenheit(), isKmDistance(), isTwelveHourFormat());
            listView.setAdapter(hourlyAdapter);
            View headerView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.layout_line_chart_hourly, null, false);
            listView.addHeaderView(headerView);

            RecyclerView rvHourly = (RecyclerView) headerView.findViewById(R.id.rvHour);
            LineChart lineChart = (LineChart) headerView.findViewById(R.id.chart_hour);
            LinearLayout chartHourlyWrapper = (LinearLayout) headerView.findViewById(R.id.chart_hour_wrapper);
            ArrayList<DataHour> hour24 = new ArrayList<>();
            for (int i = 0; i < 24 && i < hourlyData.size(); i++) {
                hour24.add(hourlyData.get(i));
            }
            // The chart needs at least one hour; a day without hours is handled below.
            if (!hourlyData.isEmpty())
                setupChart(getActivity(), lineChart, chartHourlyWrapper, rvHourly, hourlyData, timeOffset, isFahrenheit(), isTwelveHourFormat());
            hourlyAdapter.notifyDataSetChanged();
            // An empty day hides the list and asks MainActivity for the search-location
            // background; setupChart was skipped above, so the header chart is not filled.
            if (hourlyData.size() == 0) {
                listView.setVisibility(View.GONE);
                mainActivity.changeBackground(R.drawable.bg_search_location);
            } else {
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String responseBody, String cityId) {
        super.onSuccess(requestType, responseBody, cityId);
        progressBar.setVisibility(View.GONE);
        // Only hourly replies are handled; the requester's busy flag is cleared before parsing,
        // whether or not the body turns into an entity.
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            weatherRequest.setRequesting(false);
            WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(responseBody);
            if (weatherEntity != null) {
                try {
                    // An entity without a currently block is neither shown nor cached, and
                    // anything thrown is logged; because showing comes first, a failure in
                    // showWeather also skips the save.
                    if (weatherEntity.getCurrently() != null) {
                        showWeather(weatherEntity);
                        ApplicationModules.getInstants().saveWeatherData(getContext(), hourlyCacheKey(), weatherEntity);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String errorMessage) {
        super.onError(requestType, statusCode, errorMessage);
        // Only the progress bar is hidden; no message is shown and nothing is retried.
        progressBar.setVisibility(View.GONE);
    }

    private void setupChart(Activity context, LineChart chart, LinearLayout chartHourlyWrapper, RecyclerView rvHour,
                            ArrayList<DataHour> hourlyData, int timeOffset, boolean isFahrenheit, boolean isTwelveHourFormat) {

        // Both steps read the same hourlyData list, so the hour row and the chart get one item and
        // one point per hour, in the same order.
        setupList(context, rvHour, hourlyData, timeOffset, isFahrenheit, isTwelveHourFormat);
        setupChartData(context, chart, rvHour, chartHourlyWrapper, hourlyData, isFahrenheit);
    }

    private void setupList(Context context, RecyclerView rvHour, ArrayList<DataHour> hourlyData, int timeOffset,
                           boolean isFahrenheit, boolean isTwelveHourFormat) {
        chartAdapter = new HourViewAdapter(context, hourlyData, timeOffset, isFahrenheit, isTwelveHourFormat, null, null, true);
        rvHour.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        rvHour.setItemAnimator(new DefaultItemAnimator());
        rvHour.setAdapter(chartAdapter);
        chartAdapter.notifyDataSetChanged();
    }


    private void setupChartData(Activity context, LineChart chart, RecyclerView rvHour, LinearLayout chartWrapper,
                                ArrayList<DataHour> hourlyData, boolean isFahrenheit) {
        // Readings are treated as Fahrenheit: rounded as they are when isFahrenheit is set,
        // otherwise passed through fahrenheitToCelsius first; a reading of 71.6 rounds to 72.
        float[] maxTemps = new float[hourlyData.size()];
        // Every minTemps slot gets the same value, the lowest rounded temperature of the day, so
        // that series is a flat line; for maxTemps [20, 24, 22] it is [20, 20, 20].
        float[] minTemps = new float[hourlyData.size()];
        if (isFahrenheit) {
            for (int i = 0; i < hourlyData.size(); i++)
                maxTemps[i] = Math.round(hourlyData.get(i).getTemperature());
            for (int i = 0; i < maxTemps.length; i++)
                minTemps[i] = minValue(maxTemps);
        } else {
            for (int i = 0; i < hourlyData.size(); i++)
                maxTemps[i] = Math.round(WeatherUtils.fahrenheitToCelsius(hourlyData.get(i).getTemperature()));
            for (int i = 0; i < maxTemps.length; i++)
                minTemps[i] = minValue(maxTemps);
        }
        styleChart(context, chart, rvHour, chartWrapper, maxTemps, minTemps);
        chart.setVisibility(View.VISIBLE);
    }

    private void styleChart(Activity context, LineChart chart, RecyclerView rvHour, LinearLayout chartWrapper, float[] maxTemps, float[] minTemps) {
        chart.getDescription().d(false);
        chart.setTouchEnabled(true);
        chart.setDragDecelerationFrictionCoef(0.9f);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);
        chart.setPinchZoom(true);
        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.CIRCLE);
        l.e(11f);
        l.b(Color.WHITE);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.a(false);
        l.d(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.e(11f);
        xAxis.b(Color.WHITE);
        xAxis.a(true);
        xAxis.b(true);
        xAxis.d(false);
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.b(a_2.a());
        // Both series are shifted down by maxValue(minTemps), the day's lowest temperature, so the
        // lowest point sits at 0. The values passed here are one above the highest shifted maximum
        // and one below the lowest shifted minimum. For maxTemps [20, 24, 22] the shifted values
        // are [0, 4, 2], which gives 5, and the shifted minimums [0, 0, 0] give -1.
        leftAxis.b(maxValue(subtractValue(maxTemps, maxValue(minTemps))) + 1);
        leftAxis.a(minValue(subtractValue(minTemps, maxValue(minTemps))) - 1);
        leftAxis.a(false);
        leftAxis.c(true);
        leftAxis.d(false);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.b(Color.RED);
        rightAxis.b(50f);
        rightAxis.a(-10f);
        rightAxis.a(false);
        rightAxis.e(false);
        rightAxis.c(false);
        rightAxis.d(false);
        // One hour item is inflated only to measure its natural width; it is never attached to a
        // parent.
        View hourWeather = inflateView(context, R.layout.item_hour_view);
        int rvPadding = 0;
        try {
            // If the dimension lookup throws, rvPadding stays 0 and the width sums below run
            // without a padding term.
            rvPadding = (int) context.getResources().getDimension(R.dimen._13sdp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With an item 120 px wide and rvPadding 30, the wrapper gets 30 px on the left and 60 on
        // the right. A row measuring 2880 px gives a minimum chart width of 2880 − 120 + 60 =
        // 2820.
        int paddingStart = measureWidth(hourWeather) / 2 - rvPadding;
        int paddingEnd = measureWidth(hourWeather) / 2;
        chartWrapper.setPadding(paddingStart, 0, paddingEnd, 0);
        int chartWidth = measureWidth(rvHour) - measureWidth(hourWeather) + 2 * rvPadding;
        chart.setMinimumWidth(chartWidth);
        try {
            chart.setMinimumHeight((int) context.getResources().getDimension(R.dimen._60sdp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        chart.setDrawBorders(false);
        // These calls come after the touch settings at the top, so their values win: pinch zoom
        // ends off, and scaling ends off on both the X and the Y axis.
        chart.setPinchZoom(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setScaleEnabled(true);
        chart.setScaleYEnabled(false);
        chart.setScaleXEnabled(false);
        chart.invalidate();
        setChartData(context, chart, maxTemps, minTemps);
    }

    private float maxValue(float[] values) {
        // Precondition: a non-empty array, since values[0] is read first; showWeather reaches the
        // chart only when hourlyData holds at least one hour.
        float max = values[0];
        for (int i = 0; i < values.length; i++)
            if (values[i] >= max) max = values[i];
        return max;
    }

    private float minValue(float[] values) {
        float min = values[0];
        for (int i = 0; i < values.length; i++)
            if (values[i] <= min) min = values[i];
        return min;
    }

    private float[] subtractValue(float[] numbers, float numberToSubtract) {
        // Returns a new array and leaves numbers untouched, so buildDataSets can still read the
        // unshifted temperatures after shifting.
        float[] resultValues = new float[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            resultValues[i] = numbers[i] - numberToSubtract;
        }
        return resultValues;
    }

    private void setChartData(Context context, LineChart chart, float[] maxTemps, float[] minTemps) {
        buildDataSets(context, chart, maxTemps, minTemps);
        chart.getData().a(false);
        // Every data set is drawn as straight segments between points.
        for (ILineDataSet set : chart.getData().i()) {
            ((LineDataSet) set).setMode(LineDataSet.Mode.LINEAR);
            ((LineDataSet) set).f(true);
        }
    }

    private void buildDataSets(Context context, LineChart chart, float[] maxTemps, float[] minTemps) {
        ArrayList<Entry> minDataSetValues = new ArrayList<>();
        // The chart plots shifted values, so each shifted value is mapped back to its real
        // temperature for the point labels; with a shift of 20, the shifted 4 maps to 24. Equal
        // temperatures share a key and also the same real value, so an overwrite loses nothing.
        float[] minTempEntries = subtractValue(minTemps, maxValue(minTemps));
        float[] maxTempEntries = subtractValue(maxTemps, maxValue(minTemps));
        final Map<Float, Float> minTempsMap = new HashMap<>();
        final Map<Float, Float> maxTempsMap = new HashMap<>();

        for (int i = 0; i < minTempEntries.length; i++) {
            minTempsMap.put(minTempEntries[i], minTemps[i]);
            minDataSetValues.add(new Entry(i, minTempEntries[i]));
        }

        ArrayList<Entry> maxDataSetValues = new ArrayList<>();
        for (int i = 0; i < maxTempEntries.length; i++) {
            maxTempsMap.put(maxTempEntries[i], maxTemps[i]);
            maxDataSetValues.add(new Entry(i, maxTempEntries[i]));
        }

        LineDataSet minDataSet, maxDataSet;

        // In this branch the existing sets at index 0 and 1 are reused with the new entries,
        // matching the order the other branch builds them in: minimum first, maximum second.
        if (chart.getData() != null && chart.getData().d() > 0) {
            minDataSet = (LineDataSet) chart.getData().a(0);
            maxDataSet = (LineDataSet) chart.getData().a(1);
            minDataSet.a(minDataSetValues);
            maxDataSet.a(maxDataSetValues);
            chart.getData().b();
            chart.h();
        } else {
            minDataSet = new LineDataSet(minDataSetValues, "DataSet 1");
            minDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            minDataSet.c(a_2.a());
            minDataSet.h(Color.WHITE);
            minDataSet.e(1f);
            minDataSet.d(3f);
            minDataSet.j(65);
            minDataSet.i(a_2.a());
            minDataSet.a(Color.rgb(244, 117, 117));
            minDataSet.e(false);
            minDataSet.d(false);
            minDataSet.b(false);
            minDataSet.c(false);
            minDataSet.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float v, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    String minTemperature;
                    try {
                        // The formatter receives the plotted, shifted value; with no map entry,
                        // get returns null, unboxing it throws, and the point gets an empty label.
                        minTemperature = minTempsMap.get(v).intValue() + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                        minTemperature = "";
                    }
                    return minTemperature;
                }
            });

            maxDataSet = new LineDataSet(maxDataSetValues, "DataSet 2");
            maxDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            maxDataSet.c(Color.YELLOW);
            maxDataSet.h(Color.WHITE);
            maxDataSet.e(0.5f);
            maxDataSet.d(3f);
            maxDataSet.j(65);
            maxDataSet.i(a_2.a());
            maxDataSet.e(false);
            maxDataSet.a(Color.rgb(244, 117, 117));
            maxDataSet.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float v, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    String maxTemperature;
                    try {
                        // Same lookup against maxTempsMap; with a shift of 20, a plotted 4 is
                        // labelled "24°".
                        maxTemperature = maxTempsMap.get(v).intValue() + "°";
                    } catch (Exception e) {
                        e.printStackTrace();
                        maxTemperature = "";
                    }
                    return maxTemperature;
                }
            });

            // Minimum set first, maximum second: the reuse branch above reads them back by these
            // positions.
            LineData lineData = new LineData(minDataSet, maxDataSet);
            lineData.b(Color.WHITE);
            // The value text size is 6 dp converted to pixels for the device's density.
            float textSize = UtilsLib.convertDPtoPixel(context, 6);
            lineData.a(textSize);
            chart.setData(lineData);
        }
    }

    private View inflateView(Context context, int layoutId) {
        // Inflated with a null parent, so the layout's root layout parameters are not applied; the
        // view serves only for measuring.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater.inflate(layoutId, null);
    }

    private int measureWidth(View view) {
        // Measuring with UNSPECIFIED in both directions reports the width the view wants without
        // any limit, not the width it will get on screen.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }

}
