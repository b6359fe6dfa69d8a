// Stand-in for MPAndroidChart, which is not served. Only the members the app calls, written from the callers.
package com.github.mikephil.charting.components;

/**
 * Settings shared by the chart's axes.
 */
public class AxisBase extends ComponentBase {

    protected boolean drawGridLines = true;

    /**
     * Never read; MPAndroidChart draws grid lines when this is true.
     */
    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }
}
