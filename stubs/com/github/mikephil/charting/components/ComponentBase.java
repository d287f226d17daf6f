// Stand-in for MPAndroidChart's ComponentBase (not served), with the shrunk names its callers use.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    protected boolean enabled = true;
    protected float textSize = 10f;
    protected int textColor = Color.BLACK;

    /** setEnabled. */
    public void d(boolean enabled) {
        this.enabled = enabled;
    }

    /** setTextSize. */
    public void e(float size) {
        textSize = size;
    }

    /** setTextColor. */
    public void b(int color) {
        textColor = color;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }
}
