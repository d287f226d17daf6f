/*
 * Fills a ListView row for each hourly forecast entry (DataHour) with time, date, temperature,
 * wind, precipitation, humidity, cloud cover, UV index, pressure and an icon. Temperatures are
 * taken as Fahrenheit, wind speed as miles per hour and precipitation as inches: the Fahrenheit,
 * mi/h and inch branches print these values unconverted. The wind, precipitation and pressure
 * units are read from PreferenceHelper each time a row is bound. The temperature unit and clock
 * format are fixed when the adapter is built. Recycled row views keep their child views in a
 * ViewHolder stored as the view's tag.
 */
package com.jaldafen.weather.live.forecast.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import com.jaldafen.weather.live.forecast.models.weather.DataHour;
import com.jaldafen.weather.live.forecast.util.DateHelper;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HourlyAdapter extends BaseAdapter {

    private Activity activity;
    private boolean useFahrenheit;
    private ArrayList<DataHour> hourlyData;
    /**
     * Passed to DateHelper.formatDate and formatLongDate for every row's time and date text.
     */
    private int timeOffset = 0;
    private String timeZoneId = "";
    private boolean showDetails;
    private boolean use12HourClock;

    public HourlyAdapter(Activity activity, ArrayList<DataHour> hourlyData, String timeZoneId, int timeOffset,
                         boolean useFahrenheit, boolean showDetails,
                         boolean use12HourClock) {
        this.activity = activity;
        this.hourlyData = hourlyData;
        this.timeZoneId = timeZoneId;
        this.timeOffset = timeOffset;
        this.useFahrenheit = useFahrenheit;
        this.showDetails = showDetails;
        this.use12HourClock=use12HourClock;


    }

    @Override
    public int getViewTypeCount() {
        // Two types are reported, but getItemViewType returns 0 for every row, so all rows are
        // recycled as one type.
        return 2;
    }


    @Override
    public int getItemViewType(int position) {
        return 0;
    }


    @Override
    public int getCount() {
        // One row per entry in hourlyData.
        return hourlyData.size();
    }

    @Override
    public Object getItem(int position) {
        return hourlyData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list position serves as the item id, so ids follow the position rather than the
        // entry.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        // A layout is inflated only when no recycled view is given; later calls reuse the holder
        // from the tag and skip the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();

                vi = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.item_list_details_wethear, null);
                holder.tvTimeHour = (TextView) vi.findViewById(R.id.tvTimeHour);
                holder.tvDateHourly = (TextView) vi.findViewById(R.id.tvDateHourly);
                holder.tvHumidity = (TextView) vi.findViewById(R.id.tvHumidity);
                holder.tvPrecipitation = (TextView) vi.findViewById(R.id.tvPrecipitation);
                holder.tvWindSpeed = (TextView) vi.findViewById(R.id.tvWidSpeed);
                holder.tvPrecipProbability = (TextView) vi.findViewById(R.id.tvPrecipProbability);
                holder.tvUvIndex = (TextView) vi.findViewById(R.id.tvUvIndex);
                holder.tvWindChill = (TextView) vi.findViewById(R.id.tvWillChill);
                holder.tvDewPoint = (TextView) vi.findViewById(R.id.tvDewPoint);
                holder.tvCloudCover = (TextView) vi.findViewById(R.id.tvCloudCover);
                holder.tvPressure = (TextView) vi.findViewById(R.id.tvPressure);
                holder.ivWeather = (ImageView) vi.findViewById(R.id.ivWeather);
                holder.tvTemperature = (TextView) vi.findViewById(R.id.tvTemperature);
                holder.tvMinTemperature = (TextView) vi.findViewById(R.id.tvMinTemperature);
                holder.tvMaxTemperature = (TextView) vi.findViewById(R.id.tvMaxTemperature);
                holder.tvWindDirection = (TextView) vi.findViewById(R.id.tvWindDrect);
                holder.tvDay = (TextView) vi.findViewById(R.id.tvDay);
                holder.tvTypeTemperature = (TextView) vi.findViewById(R.id.tvTypeTemperature);
                holder.llTemperature = (LinearLayout) vi.findViewById(R.id.llTemperature);
                holder.llMinMaxTemperature = (LinearLayout) vi.findViewById(R.id.llMinMaxTemperature);
                holder.imgBlur = (View) vi.findViewById(R.id.img_blur);
                vi.setTag(holder);

        } else
            holder = (ViewHolder) vi.getTag();

        // Visibility is reset on every bind because a recycled view may carry state from an
        // earlier row. The blur, day and min/max views are hidden and the temperature block is
        // shown.
        holder.imgBlur.setVisibility(View.GONE);

        holder.tvDateHourly.setVisibility(View.VISIBLE);

        DataHour hourly = (DataHour) getItem(position);
        holder.tvDay.setVisibility(View.GONE);
        holder.llTemperature.setVisibility(View.VISIBLE);
        holder.llMinMaxTemperature.setVisibility(View.GONE);

        // In the Fahrenheit branch values are rounded as they are; the Celsius branch converts
        // each one before rounding.
        if (useFahrenheit) {
            holder.tvDewPoint.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(hourly.getDewPoint())));
            holder.tvWindChill.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(hourly.getApparentTemperature())));
            holder.tvTemperature.setText(String.valueOf(Math.round(hourly.getTemperature())));
            holder.tvTypeTemperature.setText("F");
        } else {
            holder.tvDewPoint.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourly.getDewPoint()))));
            holder.tvWindChill.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourly.getApparentTemperature()))));
            holder.tvTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourly.getTemperature()))));
            holder.tvTypeTemperature.setText("C");
        }
        // wind speed unit: 0 = km/h, 1 = mph, otherwise m/s
        int mIntWindUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
        // A key value of 1 prints the stored speed rounded with a literal mi/h unit. The other two
        // units go through WeatherUtils conversions.
        if (mIntWindUnit == 0) {
            holder.tvWindSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToKmh(hourly.getWindSpeed())) + " " + activity.getString(R.string.distance_km));
        } else if (mIntWindUnit == 1) {
            holder.tvWindSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + (Math.round(hourly.getWindSpeed())) + " mi/h");
        } else {
            holder.tvWindSpeed.setText(activity.getString(R.string.details_weather_wind_speed) + " " + (Math.round(WeatherUtils.mphToMps(hourly.getWindSpeed()))) + " " + activity.getString(R.string.distance_mpers));
        }

        int mIntPrecipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0);

        // The mm branch uses a DecimalFormat with up to six decimals and no trailing zeros. The
        // inch branch always prints four decimals, so 0.0123 shows as 0.0123 and 0.5 as 0.5000.
        if (mIntPrecipitationUnit == 0) {
            DecimalFormat mDecimalFormat = new DecimalFormat("#.######");
            holder.tvPrecipitation.setText(activity.getString(R.string.details_weather_precipitation) + " " + mDecimalFormat.format(WeatherUtils.inchToMm(hourly.getPrecipIntensity())) + " " + activity.getString(R.string.mm_str));

        } else {

            holder.tvPrecipitation.setText(activity.getString(R.string.details_weather_precipitation) + " " + String.format("%.4f", (hourly.getPrecipIntensity())) + " " + activity.getString(R.string.inch_str));
        }

        if (!use12HourClock) {
            // The time is in seconds and is multiplied by 1000L into a long millisecond value
            // before formatting.
            holder.tvTimeHour.setText(DateHelper.formatDate(hourly.getTime() * 1000L, timeOffset, "HH:mm"));
        } else {

            // Removing every period makes a formatted result such as 07:00 a.m. display as 07:00
            // am.
            holder.tvTimeHour.setText(DateHelper.formatDate(hourly.getTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));

        }

        holder.tvDateHourly.setText(DateHelper.formatLongDate(hourly.getTime() * 1000L, timeOffset, activity));


        // Cloud cover and humidity are fractions scaled to whole percentages; for example 0.37
        // becomes 37%.
        holder.tvCloudCover.setText(activity.getText(R.string.lbl_cloud_cover) + " " + (Math.round(hourly.getCloudCover() * 100)) + "%");
        holder.tvHumidity.setText(activity.getString(R.string.details_weather_humidity) + " " + (Math.round(hourly.getHumidity() * 100)) + "%");

        try {
            // The precipitation type is compared case-insensitively with snow. A null or any other
            // type shows the rain label; only snow shows the snow label.
            if (hourly.getPrecipType() == null || !hourly.getPrecipType().toLowerCase().equals("snow")) {
                holder.tvPrecipProbability.setText(WeatherHomeFragment.chanceRainLabel + ": " + Math.round(hourly.getPrecipProbability() * 100.0) + "%");
            } else {
                holder.tvPrecipProbability.setText(WeatherHomeFragment.chanceSnowLabel + ": " + Math.round(hourly.getPrecipProbability() * 100.0) + "%");
            }
        } catch (Exception e) {

            // Any exception thrown while building the rain or snow text falls back to the generic
            // probability label with the same percentage.
            holder.tvPrecipProbability.setText(activity.getText(R.string.precip_probability_str) + " " + Math.round(hourly.getPrecipProbability() * 100.0) + "%");

        }

        // The UV index is printed as stored, without rounding.
        holder.tvUvIndex.setText(activity.getString(R.string.uv_index_str) + " " + (hourly.getUvIndex()));

        // pressure unit: 0 = mmHg, 1 = hPa, 2 = atm, otherwise mbar
        int mInPressuretUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);

        // The key defaults to 1 (hPa); that branch prints the stored pressure rounded, so the
        // stored value is already in hPa.
        if (mInPressuretUnit == 0) {
            holder.tvPressure.setText(activity.getString(R.string.details_weather_pressure) + " " + (WeatherUtils.convertPressureToMmHg(hourly.getPressure())) + " " + activity.getString(R.string.mmhg_str));
        } else if (mInPressuretUnit == 1) {
            holder.tvPressure.setText(activity.getString(R.string.details_weather_pressure) + " " + (Math.round(hourly.getPressure())) + " " + activity.getString(R.string.hpa_str));
        } else if (mInPressuretUnit == 2) {
            holder.tvPressure.setText(activity.getString(R.string.details_weather_pressure) + " " + (WeatherUtils.convertPressureToAtm(hourly.getPressure())) + " " + activity.getString(R.string.atm_str));
        } else {
            holder.tvPressure.setText(activity.getString(R.string.details_weather_pressure) + " " + (WeatherUtils.convertPressureToMbar(hourly.getPressure())) + " " + activity.getString(R.string.mbar_str));
        }
        // Both the icon and the wind direction text come from WeatherUtils lookups on the entry's
        // icon string and wind bearing.
        holder.ivWeather.setImageResource(WeatherUtils.getWeatherIconResource(hourly.getIcon()));
        holder.tvWindDirection.setText(activity.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getWindDirection(hourly.getWindBearing(), activity));


        return vi;
    }

    /**
     * Caches the row's child views, found once when a layout is inflated and reused for each later
     * bind of that view.
     */
    public class ViewHolder {
        TextView tvTypeTemperature;
        TextView tvTimeHour;
        TextView tvDateHourly;
        TextView tvHumidity;

        TextView tvPrecipProbability;
        TextView tvPrecipitation;
        TextView tvWindSpeed;
        TextView tvWindChill;
        TextView tvDewPoint;
        TextView tvCloudCover;
        TextView tvPressure;
        TextView tvUvIndex;
        TextView tvTemperature;
        TextView tvMinTemperature;
        TextView tvMaxTemperature;
        TextView tvWindDirection;
        TextView tvDay;
        ImageView ivWeather;
        LinearLayout llTemperature;
        LinearLayout llMinMaxTemperature;
        View imgBlur;

    }
}
