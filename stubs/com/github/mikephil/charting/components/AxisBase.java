// Stand-in for MPAndroidChart's AxisBase (not served), with the shrunk names its callers use.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;
    protected boolean granularityEnabled;
    protected Float axisMinimum;
    protected Float axisMaximum;

    /** setDrawGridLines. */
    public void a(boolean draw) {
        drawGridLines = draw;
    }

    /** setDrawAxisLine. */
    public void b(boolean draw) {
        drawAxisLine = draw;
    }

    /** setGranularityEnabled. */
    public void c(boolean enabled) {
        granularityEnabled = enabled;
    }

    /** setAxisMinimum. */
    public void a(float min) {
        axisMinimum = min;
    }

    /** setAxisMaximum. */
    public void b(float max) {
        axisMaximum = max;
    }

    /** The minimum set by the caller, or null for the data's own. */
    public Float getAxisMinimum() {
        return axisMinimum;
    }

    public Float getAxisMaximum() {
        return axisMaximum;
    }
}
