/*
 * Handles the touch sequence for a square thumb as wide as the bar is high. A press starts a drag
 * only on the thumb, each move clamps the thumb to the track, and release either fires onUnlock or
 * calls reset. reset is public, so the owner can also return the thumb to the start after an
 * unlock.
 */
package com.jaldafen.weather.live.forecast.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jaldafen.weather.live.forecast.R;

/**
 * Slide-to-unlock bar: the lock thumb follows the finger along the track. Let go past 80 % of the
 * way and the listener hears onUnlock; short of that the thumb goes back to the start.
 */
public class UnlockBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable thumb;
    private OnUnlockListener listener;
    private float thumbX;
    /**
     * The distance from the thumb's left edge to the finger at press time, so the thumb does not
     * jump to centre itself under the finger.
     */
    private float grabOffset;
    private boolean dragging;

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x55FFFFFF);
        thumb = ContextCompat.getDrawable(context, R.drawable.ic_lock_home);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.listener = listener;
    }

    public void reset() {
        thumbX = 0;
        dragging = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = getHeight() / 2f;
        canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, trackPaint);
        thumb.setBounds((int) thumbX, 0, (int) thumbX + getHeight(), getHeight());
        thumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The thumb is as wide as the bar is high.
        float end = getWidth() - getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press off the thumb returns false, so the view receives no later events of
                // that gesture.
                dragging = event.getX() >= thumbX && event.getX() <= thumbX + getHeight();
                grabOffset = event.getX() - thumbX;
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Keeps the thumb between 0 and end; for a 500 × 60 bar, end is 440.
                    thumbX = Math.max(0, Math.min(event.getX() - grabOffset, end));
                    invalidate();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
                // With end 440, release unlocks only at thumbX ≥ 352. The end > 0 check stops a
                // bar no wider than it is high from unlocking at once.
                if (dragging && end > 0 && thumbX >= end * 0.8f && listener != null) {
                    // The thumb stays where it was let go, and only a later reset moves it back.
                    dragging = false;
                    listener.onUnlock();
                } else {
                    reset();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
        }
        return super.onTouchEvent(event);
    }

    public interface OnUnlockListener {
        void onUnlock();
    }
}
