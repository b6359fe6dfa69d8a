// Stand-in for MPAndroidChart, which is not served. Only the members the app calls, written from the callers.
package com.github.mikephil.charting.formatter;

/**
 * Turns a chart value (a bar's value or an x-axis position) into the text drawn for it.
 * Callers override getFormattedValue.
 */
public class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
