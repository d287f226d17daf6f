// Stand-in for MPAndroidChart's YAxis (not served).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT }

    private boolean drawZeroLine;

    /** setDrawZeroLine. */
    public void e(boolean draw) {
        drawZeroLine = draw;
    }
}
