// Stand-in for MPAndroidChart, which is not served. Only the members the app calls, written from the callers.
package com.github.mikephil.charting.components;

/**
 * The chart's legend; the plain stand-in chart draws none.
 */
public class Legend extends ComponentBase {
}
