/*
 * Builds every row once, in the constructor, from RadarUtils.getRadarTypes. The saved type is read
 * only at that point, so a pick does not redraw the marks; the listener is told instead.
 */
package com.jaldafen.weather.live.forecast.activities.radar.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldafen.weather.live.forecast.R;
import com.jaldafen.weather.live.forecast.activities.radar.RadarTypeListener;
import com.jaldafen.weather.live.forecast.database.PreferenceHelper;
import com.jaldafen.weather.live.forecast.models.radar.RadarType;
import com.jaldafen.weather.live.forecast.utils.radar.RadarUtils;

/**
 * The radar's drop-down: one row per radar type, the saved one marked. A pick is saved as the
 * radar type and handed to the listener.
 */
public class RadarDropMenuView extends LinearLayout {

    public RadarDropMenuView(Context context, final RadarTypeListener listener) {
        super(context);
        setOrientation(VERTICAL);
        String saved = PreferenceHelper.getRadarType(context);
        for (final RadarType type : RadarUtils.getRadarTypes(context)) {
            // The row is inflated against this layout to get its layout params but is not
            // attached; addView below attaches it.
            View row = LayoutInflater.from(context).inflate(R.layout.item_radar_type, this, false);
            boolean selected = type.type.equals(saved);
            ((ImageView) row.findViewById(R.id.iv_radar_type)).setImageResource(selected ? type.iconActive : type.icon);
            ((TextView) row.findViewById(R.id.tv_radar_type)).setText(type.title);
            row.setSelected(selected);
            row.setOnClickListener(v -> {
                // The type is saved under the key getRadarType reads before the listener runs, so
                // the listener can already read the new type back.
                PreferenceHelper.saveStringSPR("KEY_RADAR_TYPE", type.type, getContext());
                listener.onRadarTypeSelected(type);
            });
            addView(row);
        }
    }
}
