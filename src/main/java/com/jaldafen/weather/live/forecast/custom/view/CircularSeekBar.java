/*
 * The setters store progress or max and call invalidate. onDraw then rebuilds the bounds from the
 * current size and draws the track, the arc and the dot from those two values.
 */
package com.jaldafen.weather.live.forecast.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Display-only daylight arc: a faint half circle with the part from sunrise to now drawn over it
 * and a dot for the sun, in proportion progress / max.
 */
public class CircularSeekBar extends View {

    private int max = 100;
    private int progress = 0;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by each onDraw instead of allocating a new rectangle per frame.
     */
    private final RectF bounds = new RectF();

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 3 * getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(stroke);
        track.setColor(0x55FFFFFF);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(stroke);
        arc.setColor(Color.parseColor("#ead709"));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = 8 * getResources().getDisplayMetrics().density;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Angles run clockwise from three o'clock, so 180 is the left end and the arc sweeps over
        // the top. Progress 25 of max 100 gives 45 degrees, half-way from nine to twelve o'clock.
        // A max of 0 or below draws no arc.
        float sweep = max > 0 ? 180f * progress / max : 0;
        canvas.drawArc(bounds, 180, 180, false, track);
        canvas.drawArc(bounds, 180, sweep, false, arc);
        // The dot sits at the arc's end. Canvas y grows downward, so the sine of angles between
        // 180 and 360 lifts the dot above the centre.
        double angle = Math.toRadians(180 + sweep);
        // The fill style is set back to stroke afterwards, so the next frame's arc stays a line.
        arc.setStyle(Paint.Style.FILL);
        canvas.drawCircle(bounds.centerX() + (float) (bounds.width() / 2 * Math.cos(angle)),
                bounds.centerY() + (float) (bounds.height() / 2 * Math.sin(angle)), inset / 2, arc);
        arc.setStyle(Paint.Style.STROKE);
    }
}
