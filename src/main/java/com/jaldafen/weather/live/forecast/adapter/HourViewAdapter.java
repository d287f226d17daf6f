/*
 * Binds a list of DataHour entries into RecyclerView rows that show a time label, a weather icon
 * and a rounded temperature. onCreateViewHolder inflates item_hour_view through
 * createHourViewHolder. bindHourViewHolder formats each entry using the offset, unit flag and
 * 12/24-hour flag given to the constructor. The second constructor can also hide the temperature
 * and its degree sign. Each bind wires an optional click listener and an optional touch listener
 * onto the row layout.
 */
package com.jaldafen.weather.live.forecast.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.models.weather.DataHour;
import com.jaldafen.weather.live.forecast.utils.DateTimeUtils;
import com.jaldafen.weather.live.forecast.util.DateHelper;
import com.jaldafen.weather.live.forecast.util.WeatherUtils;
import com.jaldafen.weather.live.forecast.weather.DayClickListener;
import com.jaldafen.weather.live.forecast.weather.HourTouchListener;

import java.util.ArrayList;

public class HourViewAdapter extends RecyclerView.Adapter {
    private ArrayList<DataHour> hours;
    /**
     * useFahrenheit picks the raw or the fahrenheitToCelsius temperature; use12Hour picks the
     * "hh:mm a" or the "HH:mm" pattern.
     */
    private boolean useFahrenheit, use12Hour;
    private DayClickListener clickListener;
    private HourTouchListener touchListener;
    /**
     * Handed unchanged to DateHelper.formatDate with every hour's time.
     */
    private int timeOffset = 0;
    private boolean hideTemperature = false;
    protected Context context;

    /**
     * This constructor leaves hideTemperature at false, so temperatures are always shown.
     */
    public HourViewAdapter(Context context, ArrayList<DataHour> hour, int timeOffset, boolean useFahrenheit,
                           boolean use12Hour, DayClickListener clickListener, HourTouchListener touchListener) {
        this.context = context;
        this.timeOffset = timeOffset;
        this.hours = hour;
        this.use12Hour = use12Hour;
        this.useFahrenheit = useFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    /**
     * Same as the first constructor, except that isHideText decides whether the temperature and
     * degree sign are hidden on every row.
     */
    public HourViewAdapter(Context context, ArrayList<DataHour> hour, int timeOffset, boolean useFahrenheit,
                           boolean use12Hour, DayClickListener clickListener, HourTouchListener touchListener, boolean isHideText) {
        this.context = context;
        this.timeOffset = timeOffset;
        this.hours = hour;
        this.use12Hour = use12Hour;
        this.useFahrenheit = useFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
        this.hideTemperature = isHideText;
    }


    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText, temperatureText;
        public ImageView icon;
        private LinearLayout hourLayout;
        private TextView degreeSymbol;

        public HourViewHolder(View view) {
            super(view);
            hourText = (TextView) view.findViewById(R.id.tvHourItem);
            temperatureText = (TextView) view.findViewById(R.id.tvTemperature);
            icon = (ImageView) view.findViewById(R.id.ivIconHourly);
            hourLayout = (LinearLayout) view.findViewById(R.id.ll_hour);
            degreeSymbol = (TextView) view.findViewById(R.id.degree_symbol);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHourViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only returns HourViewHolder instances.
        bindHourViewHolder((HourViewHolder) holder, position);
    }

    public HourViewHolder createHourViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_hour_view, viewGroup, false);
        return new HourViewHolder(view);
    }

    public void bindHourViewHolder(final HourViewHolder holder, final int position) {
        DataHour hour = hours.get(position);
        holder.icon.setImageResource(WeatherUtils.getWeatherIconResource(hour.getIcon()));

        // The temperature text is filled even when it will be hidden just below.
        if (useFahrenheit) {
            holder.temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            holder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))));
        }
        // Both branches set visibility explicitly because holders are reused across positions, so
        // a state left by an earlier bind must not carry over.
        if (hideTemperature) {
            holder.temperatureText.setVisibility(View.GONE);
            holder.degreeSymbol.setVisibility(View.GONE);
        } else {
            holder.temperatureText.setVisibility(View.VISIBLE);
            holder.degreeSymbol.setVisibility(View.VISIBLE);
        }

        if (!use12Hour) {
            // The stored time is multiplied by the long 1000L, so 1,500,000,000 becomes
            // 1,500,000,000,000 in long arithmetic without int overflow.
            holder.hourText.setText(DateHelper.formatDate(hour.getTime() * 1000L, timeOffset, "HH:mm"));
        } else {
            // Every literal dot is stripped from the 12-hour text, so an output such as "07:30
            // p.m." becomes "07:30 pm"; case is left as formatted.
            holder.hourText.setText(DateHelper.formatDate(hour.getTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));
        }

        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onDayClick(v, false);
            }
        });
        // Returning false leaves the touch unconsumed, so the view still handles it and the click
        // listener above can fire as well.
        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (touchListener != null) {
                    touchListener.onHourTouch(v, position);
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }
}
