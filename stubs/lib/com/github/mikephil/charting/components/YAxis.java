// Stand-in for MPAndroidChart, which is not served. Only the members the app calls, written from the callers.
package com.github.mikephil.charting.components;

/**
 * A value axis at the chart's left or right; the plain stand-in chart draws none.
 */
public class YAxis extends AxisBase {
}
