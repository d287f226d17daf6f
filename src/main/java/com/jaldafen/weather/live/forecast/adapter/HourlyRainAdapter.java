/*
 * Binds a list of DataHour entries into RecyclerView rows that show a time label, a weather icon
 * and a precipitation-chance percentage with a rain or snow icon. onCreateViewHolder inflates
 * item_hourly through createHourlyViewHolder. bindHourlyViewHolder fills the row using the offset
 * and 12/24-hour flag given to the constructor, and it widens the time label in 12-hour mode. Each
 * bind attaches a click listener and a touch listener to the row layout.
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
import com.utility.UtilsLib;

import java.util.ArrayList;

public class HourlyRainAdapter extends RecyclerView.Adapter {
    private ArrayList<DataHour> hours;
    private boolean use12Hour;
    private DayClickListener clickListener;
    private HourTouchListener touchListener;
    private int timeOffset = 0;
    /**
     * Public so that code outside the adapter can set or read it.
     */
    public int selectedHour = 0;
    protected Context context;
    private boolean showPrecipitation;

    public HourlyRainAdapter(Context context, ArrayList<DataHour> hour, int timeOffset,
                             boolean showPrecipitation, boolean use12Hour,
                             DayClickListener clickListener, HourTouchListener touchListener) {
        this.context = context;
        this.timeOffset = timeOffset;
        this.hours = hour;
        this.use12Hour = use12Hour;
        this.showPrecipitation = showPrecipitation;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    public class HourlyRainViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText, rainChanceText;
        public ImageView icon, rainChanceIcon;
        private LinearLayout hourLayout;
        public LinearLayout rainChanceLayout;

        public HourlyRainViewHolder(View view) {
            super(view);
            hourText = view.findViewById(R.id.tvHourItem);
            icon = view.findViewById(R.id.ivIconHourly);
            rainChanceText = view.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = view.findViewById(R.id.ivIconRainChance);
            hourLayout = view.findViewById(R.id.ll_hour);
            rainChanceLayout = view.findViewById(R.id.llRainChance);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHourlyViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only returns HourlyRainViewHolder instances.
        bindHourlyViewHolder((HourlyRainViewHolder) holder, position);
    }

    public HourlyRainViewHolder createHourlyViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_hourly, viewGroup, false);
        return new HourlyRainViewHolder(view);
    }

    public void bindHourlyViewHolder(final HourlyRainViewHolder holder, final int position) {
        DataHour hour = hours.get(position);
        holder.icon.setImageResource(WeatherUtils.getWeatherIconResource(hour.getIcon()));
        // The chance block is wrapped so that an exception while filling it hides the whole chance
        // layout instead of showing partial data.
        try {
            // A stored probability of 0.4 times 100 rounds to 40 and shows "40%".
            holder.rainChanceText.setText(Math.round(hour.getPrecipProbability() * 100) + "%");
            // Only a precipitation type equal to "snow", in any letter case, gets the snow icon;
            // null and any other type get the rain icon.
            if (hour.getPrecipType() != null && hour.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            // Visibility is set again on success because a recycled holder may have been hidden by
            // an earlier failed bind.
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.rainChanceLayout.setVisibility(View.GONE);
        }

        // The time label's own params are changed in place and then reassigned below, so the new
        // width takes effect on the next layout pass.
        LinearLayout.LayoutParams paramRainChanceLayout = (LinearLayout.LayoutParams) holder.hourText.getLayoutParams();

        if (!use12Hour) {
            paramRainChanceLayout.width = UtilsLib.convertDPtoPixel(context, 50);
            holder.hourText.setText(DateHelper.formatDate(hour.getTime() * 1000L, timeOffset, "HH:mm"));
        } else {
            paramRainChanceLayout.width = UtilsLib.convertDPtoPixel(context, 70);
            // The text is lowercased and stripped of dots, so an output such as "07:30 PM" or
            // "07:30 p.m." shows as "07:30 pm".
            holder.hourText.setText(DateHelper.formatDate(hour.getTime() * 1000L, timeOffset, "hh:mm a").toLowerCase().replaceAll("\\.", ""));
        }

        holder.hourText.setLayoutParams(paramRainChanceLayout);
        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null)
                    clickListener.onDayClick(v, false);
            }
        });

        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchListener.onHourTouch(v, position);
                // Returning false leaves the touch unconsumed, so the row's click listener still
                // receives the tap.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }
}
