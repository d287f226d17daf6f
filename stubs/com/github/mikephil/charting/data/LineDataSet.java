// Stand-in for MPAndroidChart 3.0.x's LineDataSet (not served): keeps its entries and style under the shrunk names
// its callers use.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    public enum Mode { LINEAR }

    private List<Entry> values;
    private final String label;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private IValueFormatter valueFormatter;
    private Mode mode = Mode.LINEAR;
    private int color = Color.rgb(140, 234, 255);
    private int circleColor = Color.rgb(140, 234, 255);
    private float lineWidth = 2.5f;
    private float circleRadius = 8f;
    private int fillAlpha = 85;
    private int fillColor = Color.rgb(140, 234, 255);
    private Drawable fillDrawable;
    private int highLightColor = Color.rgb(255, 187, 115);
    private boolean drawCircleHole = true;
    private boolean drawCircles = true;
    private boolean drawValues = true;
    private boolean highlightEnabled = true;
    private boolean drawFilled;
    private int valueTextColor = Color.BLACK;
    private float valueTextSize = 17f;

    public LineDataSet(List<Entry> values, String label) {
        // A null list is kept as null here, while the library substitutes an empty list.
        this.values = values;
        this.label = label;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /** setValueFormatter. */
    public void a(IValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /** setValues. */
    public void a(List<Entry> values) {
        // The new list is only stored, while the library's setValues also recomputes the set's
        // value range.
        this.values = values;
    }

    /** setColor. */
    public void c(int color) {
        this.color = color;
    }

    /** setCircleColor. */
    public void h(int color) {
        circleColor = color;
    }

    /** setLineWidth. */
    public void e(float width) {
        lineWidth = width;
    }

    /** setCircleRadius. */
    public void d(float radius) {
        circleRadius = radius;
    }

    /** setFillAlpha. */
    public void j(int alpha) {
        fillAlpha = alpha;
    }

    /** setFillColor. */
    public void i(int color) {
        fillColor = color;
        fillDrawable = null;
    }

    /** setFillDrawable. */
    public void a(Drawable drawable) {
        fillDrawable = drawable;
    }

    /** setHighLightColor. */
    public void a(int color) {
        highLightColor = color;
    }

    /** setDrawCircleHole. */
    public void e(boolean draw) {
        drawCircleHole = draw;
    }

    /** setDrawCircles. */
    public void d(boolean draw) {
        drawCircles = draw;
    }

    /** setDrawValues. */
    public void b(boolean draw) {
        drawValues = draw;
    }

    /** setHighlightEnabled. */
    public void c(boolean enabled) {
        highlightEnabled = enabled;
    }

    /** setDrawFilled. */
    public void f(boolean filled) {
        drawFilled = filled;
    }

    @Override
    public void d(int color) {
        valueTextColor = color;
    }

    @Override
    public void a(float size) {
        valueTextSize = size;
    }

    @Override
    public List<Entry> getValues() {
        return values;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    @Override
    public int getFillAlpha() {
        return fillAlpha;
    }

    @Override
    public Drawable getFillDrawable() {
        return fillDrawable;
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    @Override
    public int getValueTextColor() {
        return valueTextColor;
    }

    @Override
    public float getValueTextSize() {
        return valueTextSize;
    }

    @Override
    public IValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
