// Stand-in for MPAndroidChart 3.0.x's LineData (not served): the chart's data sets and their value range, under the
// shrunk names its callers use.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;
    private boolean highlightEnabled = true;
    private float xMin, xMax, yMin, yMax;

    public LineData(ILineDataSet... dataSets) {
        this(new ArrayList<>(Arrays.asList(dataSets)));
    }

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
        b();
    }

    /** setValueTextColor of every data set. */
    public void b(int color) {
        for (ILineDataSet set : dataSets) set.d(color);
    }

    /** setValueTextSize of every data set. */
    public void a(float size) {
        for (ILineDataSet set : dataSets) set.a(size);
    }

    /** setHighlightEnabled. */
    public void a(boolean enabled) {
        highlightEnabled = enabled;
    }

    /** getDataSets. */
    public List<ILineDataSet> i() {
        return dataSets;
    }

    /** getDataSetCount. */
    public int d() {
        return dataSets.size();
    }

    /** getDataSetByIndex. */
    public ILineDataSet a(int index) {
        return dataSets.get(index);
    }

    /** notifyDataChanged: recomputes the value range after the entries changed. */
    public void b() {
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) {
            for (Entry e : set.getValues()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }
}
