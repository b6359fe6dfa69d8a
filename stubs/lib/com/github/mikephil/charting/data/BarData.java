// Stand-in for MPAndroidChart, which is not served. Only the members the app calls, written from the callers.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * What a bar chart shows: its data sets, the bar width (a fraction of one x unit) and how the
 * value above each bar is written.
 */
public class BarData {

    private final List<IBarDataSet> dataSets;
    private ValueFormatter valueFormatter = new ValueFormatter();
    private float valueTextSize = 10f;
    private float barWidth = 0.85f;

    public BarData(List<IBarDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public IBarDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /**
     * The plain stand-in keeps no derived figures, so there is nothing to recompute.
     */
    public void notifyDataChanged() {
    }

    /**
     * Kept once for all bars; MPAndroidChart's setter passes the formatter on to each data set
     * instead.
     */
    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    /** Text size in dp. */
    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public void setBarWidth(float width) {
        this.barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }
}
