/*
 * Binds a list of DataDay entries into RecyclerView rows that show the weekday, a weather icon and
 * rounded maximum and minimum temperatures. onCreateViewHolder inflates item_day through
 * createDayViewHolder. onBindViewHolder casts the holder and hands it to bindDayViewHolder, which
 * reads the entry at that position together with the time zone and unit flag fixed in the
 * constructor. Temperatures are either shown rounded as stored or first passed through
 * WeatherUtils.fahrenheitToCelsius. On every bind, two optional listeners are attached: one for
 * the whole row, and one for the weekday label that also receives the row position.
 */
package com.jaldafen.weather.live.forecast.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.models.weather.DataDay;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.jaldafen.weather.live.forecast.weather.DayClickListener;
import com.jaldafen.weather.live.forecast.weather.DayItemClickListener;

import java.util.ArrayList;

/**
 * Daily forecast weather.
 */

public class DailyForecastAdapter extends RecyclerView.Adapter {
    /**
     * Read by index in bindDayViewHolder and sized in getItemCount; the adapter keeps the
     * reference it was given rather than a list of its own.
     */
    private ArrayList<DataDay> days;
    /**
     * Chooses, for every bind, between the stored temperatures and their fahrenheitToCelsius
     * values; nothing after the constructor changes it.
     */
    private boolean useFahrenheit;
    private DayClickListener dayClickListener;
    private DayItemClickListener itemClickListener;
    protected Context context;
    /**
     * Passed with each day's time to WeatherUtils.formatDayOfWeek to build the weekday label.
     */
    private String timeZone;

    public DailyForecastAdapter(Context context, ArrayList<DataDay> day, String timezone, boolean useFahrenheit,
                                DayClickListener dayClickListener, DayItemClickListener itemClickListener) {
        this.context = context;
        this.days = day;
        this.timeZone = timezone;
        this.useFahrenheit = useFahrenheit;
        this.dayClickListener = dayClickListener;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Holds the five views of item_day, looked up once per inflated row, so binding only sets
     * their content.
     */
    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public TextView maxTemperature;
        public TextView minTemperature;
        public ImageView icon;
        public RelativeLayout dayLayout;

        public DayViewHolder(final View view) {
            super(view);
            dayText = view.findViewById(R.id.tvDayItem);
            minTemperature = view.findViewById(R.id.tvMinTemperature);
            maxTemperature = view.findViewById(R.id.tvMaxTemperature);
            icon = view.findViewById(R.id.ivIconDay);
            dayLayout = view.findViewById(R.id.rl_day);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createDayViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only returns DayViewHolder instances.
        bindDayViewHolder((DayViewHolder) holder, position);
    }

    public DayViewHolder createDayViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_day, viewGroup, false);
        return new DayViewHolder(view);
    }

    public void bindDayViewHolder(final DayViewHolder holder, final int position) {
        DataDay day = days.get(position);
        String dayOfWeek = WeatherUtils.formatDayOfWeek(day.getTime(), timeZone, context);
        // The weekday is underlined exactly when a day-item listener exists, so only a clickable
        // label is underlined; from API 24 fromHtml takes a mode flag, and older releases use the
        // one-argument form.
        if (itemClickListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                holder.dayText.setText(Html.fromHtml("<u>" + dayOfWeek + "</u>", Html.FROM_HTML_MODE_LEGACY));
            else
                holder.dayText.setText(Html.fromHtml("<u>" + dayOfWeek + "</u>"));
        } else
            holder.dayText.setText(dayOfWeek);
        holder.icon.setImageResource(WeatherUtils.getWeatherIconResource(day.getIcon()));
        // These rounded values only feed the padding checks below; each text rounds the same
        // source value again and so shows the same number.
        long maxTemp = Math.round(day.getTemperatureMax());
        long minTemp = Math.round(day.getTemperatureMin());
        long maxCelsiusTemp = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long minCelsiusTemp = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));

        // Single-digit non-negative temperatures are padded with a leading zero
        if (useFahrenheit) {
            // The test uses the rounded value: a minimum of 7.6 rounds to 8 and shows "08", 9.5
            // rounds to 10 and shows "10", -0.4 rounds to 0 and shows "00", and -3 stays "-3".
            if (minTemp < 10 && minTemp >= 0) {
                holder.minTemperature.setText("0" + Math.round(day.getTemperatureMin()));
            } else
                holder.minTemperature.setText(Math.round(day.getTemperatureMin()) + "");
            if (maxTemp < 10 && maxTemp >= 0) {
                holder.maxTemperature.setText("0" + Math.round(day.getTemperatureMax()));
            } else
                holder.maxTemperature.setText(Math.round(day.getTemperatureMax()) + "");

        } else {
            // The Celsius branch sets the maximum before the minimum, and both the test and the
            // text use the converted value.
            if (maxCelsiusTemp < 10 && maxCelsiusTemp >= 0) {
                holder.maxTemperature.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            } else
                holder.maxTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())) + "");

            if (minCelsiusTemp < 10 && minCelsiusTemp >= 0) {
                holder.minTemperature.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            } else
                holder.minTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())) + "");
        }
        // A tap anywhere on the row reports only the view and false, not which day it was.
        holder.dayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dayClickListener != null) {
                    dayClickListener.onDayClick(view, false);
                }
            }
        });
        // Listeners are replaced on every bind, so the captured position is the one this holder
        // was last bound to.
        holder.dayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onDayItemClick(view, position, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }
}
