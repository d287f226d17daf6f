/*
 * Fills a ListView row of item_list_details_wethear for each DataDay entry, showing conditions,
 * temperatures, wind, precipitation, pressure and time. getView inflates a row and caches its
 * views in a DetailsViewHolder tag, or reuses a recycled row and its tag. It then resets
 * visibility and writes every field from the entry at that position. The wind, precipitation and
 * pressure units are read from PreferenceHelper on each call, so a change to those settings shows
 * on the next bind. The temperature unit and time zone are fixed by the constructor.
 */
package com.jaldafen.weather.live.forecast.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.fragments.WeatherHomeFragment;
import com.jaldafen.weather.live.forecast.models.weather.DataDay;
import com.jaldafen.weather.live.forecast.utils.DateTimeUtils;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Weather detail in details screen - Adapter
 */
public class HourlyDetailsAdapter extends BaseAdapter {

    /**
     * Used for inflation, string resources and preference reads, as well as for formatting the day
     * and the hour.
     */
    private Activity activity;
    private ArrayList<DataDay> hours;
    /**
     * Used by formatDayOfWeek for the date label; timeZoneOffset is used separately by
     * DateTimeUtils.formatHour for the hour label.
     */
    private String timeZone = "";
    private boolean useFahrenheit = false;
    private boolean showExtra = false;
    private boolean showPrecipitation = false;
    private int timeZoneOffset = 0;

    public HourlyDetailsAdapter(Activity activity, ArrayList<DataDay> hours, String timeZone, int timeZoneOffset, boolean useFahrenheit, boolean showExtra, boolean showPrecipitation) {
        this.activity = activity;
        this.hours = hours;
        this.timeZone = timeZone;
        this.timeZoneOffset = timeZoneOffset;
        this.useFahrenheit = useFahrenheit;
        this.showExtra = showExtra;
        this.showPrecipitation = showPrecipitation;
    }

    @Override
    public int getCount() {
        return hours.size();
    }

    @Override
    public Object getItem(int position) {
        return hours.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Plain cache of a row's views, stored as the row's tag so a recycled row does not search its
     * layout again.
     */
    public class DetailsViewHolder {
        TextView timeHour;
        TextView dateHourly;
        TextView windSpeed;
        TextView humidity;
        TextView precipitation;
        TextView precipProbability;
        TextView uvIndex;
        TextView windChill;
        TextView dewPoint;
        TextView cloudCover;
        TextView pressure;
        TextView day;
        TextView temperature;
        TextView minTemperature;
        TextView maxTemperature;
        TextView windDirection;
        TextView typeTemperature;
        LinearLayout temperatureLayout, minMaxLayout;
        ImageView weatherIcon;
        View blurImage;
    }

    @Override
    public int getViewTypeCount() {
        // Two types are declared, but every position below reports type 0, so any recycled view
        // passed back is one of these rows and the tag cast holds.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DetailsViewHolder holder;
        View view;
        // With no recycled view, a fresh row is inflated and every view is looked up once.
        if (convertView == null) {
            holder = new DetailsViewHolder();
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_list_details_wethear, null);

            holder.timeHour = view.findViewById(R.id.tvTimeHour);
            holder.dateHourly = view.findViewById(R.id.tvDateHourly);
            holder.humidity = view.findViewById(R.id.tvHumidity);
            holder.precipitation = view.findViewById(R.id.tvPrecipitation);
            holder.windSpeed = view.findViewById(R.id.tvWidSpeed);
            holder.precipProbability = view.findViewById(R.id.tvPrecipProbability);
            holder.uvIndex = view.findViewById(R.id.tvUvIndex);
            holder.windChill = view.findViewById(R.id.tvWillChill);
            holder.dewPoint = view.findViewById(R.id.tvDewPoint);
            holder.cloudCover = view.findViewById(R.id.tvCloudCover);
            holder.pressure = view.findViewById(R.id.tvPressure);
            holder.weatherIcon = view.findViewById(R.id.ivWeather);
            holder.temperature = view.findViewById(R.id.tvTemperature);
            holder.minTemperature = view.findViewById(R.id.tvMinTemperature);
            holder.maxTemperature = view.findViewById(R.id.tvMaxTemperature);
            holder.windDirection = view.findViewById(R.id.tvWindDrect);
            holder.day = view.findViewById(R.id.tvDay);
            holder.typeTemperature = view.findViewById(R.id.tvTypeTemperature);
            holder.temperatureLayout = view.findViewById(R.id.llTemperature);
            holder.minMaxLayout = view.findViewById(R.id.llMinMaxTemperature);
            holder.blurImage = view.findViewById(R.id.img_blur);

            // The tag is what the else branch reads back on reuse; without it the cast would get
            // null.
            view.setTag(holder);
        } else {
            // A recycled row keeps the views it was given when it was created, so only the content
            // below changes.
            holder = (DetailsViewHolder) convertView.getTag();
            Log.d("holder", convertView.getTag() + "");
            view = convertView;
        }

        // These visibility settings run on every call, so a reused row always starts from the same
        // layout: the single temperature is hidden and the min/max pair is shown.
        holder.blurImage.setVisibility(View.GONE);
        holder.dateHourly.setVisibility(View.VISIBLE);

        DataDay item = (DataDay) getItem(position);

        holder.day.setVisibility(View.VISIBLE);
        holder.temperatureLayout.setVisibility(View.GONE);
        holder.minMaxLayout.setVisibility(View.VISIBLE);

        // The "wind chill" line is filled from getApparentTemperatureMax, and dew point follows
        // the same unit rule.
        if (useFahrenheit) {
            // In Fahrenheit mode the stored values are shown as they are. Otherwise each value
            // goes through fahrenheitToCelsius before rounding.
            holder.windChill.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round((item.getApparentTemperatureMax()))));
            holder.dewPoint.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(item.getDewPoint())));
            holder.maxTemperature.setText(String.valueOf(Math.round(item.getTemperatureMax())));
            holder.minTemperature.setText(String.valueOf(Math.round(item.getTemperatureMin())));
        } else {
            holder.windChill.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round((WeatherUtils.fahrenheitToCelsius(item.getApparentTemperatureMax())))));
            holder.dewPoint.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.getDewPoint()))));
            holder.maxTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMax()))));
            holder.minTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.getTemperatureMin()))));
        }

        // The wind unit is read on every call and defaults to 0: 0 converts with mphToKmh, 1 shows
        // the stored value as "mi/h", and any other value converts with mphToMps.
        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
        if (windSpeedUnit == 0) {
            holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToKmh(item.getWindSpeed())) + " " + activity.getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(item.getWindSpeed()) + " mi/h");
        } else {
            holder.windSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToMps(item.getWindSpeed())) + " " + activity.getString(R.string.distance_mpers));
        }

        // Precipitation unit 0, the default, converts with inchToMm; any other value shows the
        // stored intensity in inches.
        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0);
        if (precipitationUnit == 0) {
            // This pattern prints up to six fraction digits and drops trailing zeros, so 1.25
            // shows "1.25" and 3.0 shows "3".
            DecimalFormat decimalFormat = new DecimalFormat("#.######");
            holder.precipitation.setText(activity.getString(R.string.details_weather_precipitation) + " " + decimalFormat.format(WeatherUtils.inchToMm(item.getPrecipIntensity())) + " " + activity.getString(R.string.mm_str));
        } else {
            // Always four fraction digits, so 0.05 shows "0.0500", with the decimal separator
            // taken from the default locale.
            holder.precipitation.setText(activity.getString(R.string.details_weather_precipitation) + " " + String.format("%.4f", item.getPrecipIntensity()) + " " + activity.getString(R.string.inch_str));
        }
        // A stored cloud-cover fraction of 0.37 times 100 rounds to 37, shown as "37%"; humidity
        // below follows the same scaling.
        holder.cloudCover.setText(activity.getText(R.string.lbl_cloud_cover) + " " + Math.round((item.getCloudCover() * 100)) + "%");

        // The weekday text goes into dateHourly, while the day view is emptied but left visible.
        String dayOfWeek = WeatherUtils.formatDayOfWeek(item.getTime(), timeZone, activity);
        holder.day.setText("");
        holder.dateHourly.setText(dayOfWeek);
        // The stored time is multiplied by 1000L before formatting with the numeric offset.
        holder.timeHour.setText(DateTimeUtils.formatHour(item.getTime() * 1000L, timeZoneOffset, activity));
        holder.humidity.setText(activity.getString(R.string.details_weather_humidity) + " " + Math.round(item.getHumidity() * 100) + "%");
        // If anything in this block throws, the row falls back to the generic
        // precipitation-probability label from resources.
        try {
            // The match is case-insensitive, so "Snow" and "SNOW" both pick the snow label; a null
            // or other type picks the rain label.
            if (item.getPrecipType() != null && item.getPrecipType().toLowerCase().equals("snow")) {
                holder.precipProbability.setText(WeatherHomeFragment.chanceSnowLabel + ": " + Math.round(item.getPrecipProbability() * 100) + "%");
            } else {
                holder.precipProbability.setText(WeatherHomeFragment.chanceRainLabel + ": " + Math.round(item.getPrecipProbability() * 100) + "%");
            }
        } catch (Exception e) {
            holder.precipProbability.setText(activity.getText(R.string.precip_probability_str) + " " + Math.round(item.getPrecipProbability() * 100) + "%");
        }
        holder.uvIndex.setText(activity.getString(R.string.uv_index_str) + " " + item.getUvIndex());

        // Unlike the other units, pressure defaults to 1: 0 shows mmHg, 1 shows the stored value
        // rounded as hPa, 2 shows atm, and anything else shows mbar.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);

        if (pressureUnit == 0) {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.convertPressureToMmHg(item.getPressure()) + " " + activity.getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + Math.round(item.getPressure()) + " " + activity.getString(R.string.hpa_str));
        } else if (pressureUnit == 2) {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.convertPressureToAtm(item.getPressure()) + " " + activity.getString(R.string.atm_str));
        } else {
            holder.pressure.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.convertPressureToMbar(item.getPressure()) + " " + activity.getString(R.string.mbar_str));
        }
        // The single temperature view stays hidden, since this row shows only the min/max pair.
        holder.temperature.setVisibility(View.GONE);
        holder.weatherIcon.setImageResource(WeatherUtils.getWeatherIconResource(item.getIcon()));
        holder.windDirection.setText(activity.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getWindDirection(item.getWindBearing(), activity));
        return view;
    }
}
