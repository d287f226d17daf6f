package com.jaldafen.weather.live.forecast.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.models.BarChartItem;
import com.utility.UtilsLib;

import java.util.ArrayList;

/**
 * One bar per day under the daily list: the bar's height is the day's high-low spread against the
 * largest spread (progress / progressMax), with the high above it and the low below it.
 */
public class BarChartAdapter extends RecyclerView.Adapter<BarChartAdapter.BarViewHolder> {

    /** Height in dp of a bar whose spread is the largest. */
    private static final int BAR_HEIGHT_DP = 60;

    private Context context;
    private ArrayList<BarChartItem> items;

    public BarChartAdapter(Context context, ArrayList<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    public class BarViewHolder extends RecyclerView.ViewHolder {
        TextView maxText, minText;
        View bar;

        public BarViewHolder(View view) {
            super(view);
            maxText = view.findViewById(R.id.tv_bar_max);
            bar = view.findViewById(R.id.view_bar);
            minText = view.findViewById(R.id.tv_bar_min);
        }
    }

    @Override
    public BarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BarViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bar_chart, parent, false));
    }

    @Override
    public void onBindViewHolder(BarViewHolder holder, int position) {
        BarChartItem item = items.get(position);
        holder.maxText.setText(item.max + "°");
        holder.minText.setText(item.min + "°");
        ViewGroup.LayoutParams params = holder.bar.getLayoutParams();
        // A zero largest spread gives NaN, which casts to a zero-height bar.
        params.height = (int) (UtilsLib.convertDPtoPixel(context, BAR_HEIGHT_DP) * item.progress / (float) item.progressMax);
        holder.bar.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
