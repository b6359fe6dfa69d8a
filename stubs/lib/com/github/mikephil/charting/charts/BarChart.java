// Stand-in for MPAndroidChart, which is not served. Only the members the app calls, written from the callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * A plain bar chart: one rectangle per entry, its height scaled to the largest value, the value
 * written above it and the x-axis label (from the axis formatter, if set) below it. With no data
 * it shows the no-data text. It draws no axes, grid, description or legend, and takes no touch.
 */
public class BarChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private BarData data;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.GRAY;
    private boolean pinchZoom;
    private boolean touchEnabled = true;
    private boolean drawGridBackground;

    private final Paint barPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * Only stored and never read; in MPAndroidChart this makes pinch gestures zoom both axes
     * together.
     */
    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    /**
     * Only stored; MPAndroidChart ignores all gestures when this is false.
     */
    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    /**
     * Only stored; MPAndroidChart fills the grid area when this is true.
     */
    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setNoDataText(String text) {
        this.noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        this.noDataTextColor = color;
    }

    public BarData getData() {
        return data;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    /** Redraws the chart after its data changed. */
    public void notifyDataSetChanged() {
        // Only schedules a redraw; MPAndroidChart's version recomputes the chart's ranges and
        // offsets from the data.
        invalidate();
    }

    /**
     * Draws only bars, values and x labels: the description, legend, axis and grid settings are
     * never read, whereas MPAndroidChart draws the enabled components.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float density = getResources().getDisplayMetrics().density;
        int width = getWidth();
        int height = getHeight();

        // the x range covered by the entries, half a unit of room on either side
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = 0;
        int entryCount = 0;
        if (data != null) {
            for (int i = 0; i < data.getDataSetCount(); i++) {
                IBarDataSet dataSet = data.getDataSetByIndex(i);
                for (int j = 0; j < dataSet.getEntryCount(); j++) {
                    BarEntry entry = dataSet.getEntryForIndex(j);
                    minX = Math.min(minX, entry.getX());
                    maxX = Math.max(maxX, entry.getX());
                    maxY = Math.max(maxY, entry.getY());
                    entryCount++;
                }
            }
        }

        if (entryCount == 0) {
            textPaint.setColor(noDataTextColor);
            textPaint.setTextSize(12 * density);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, width / 2f, height / 2f, textPaint);
            return;
        }

        float textSize = data.getValueTextSize() * density;
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);

        float top = textSize * 1.5f;
        float bottom = height - textSize * 1.5f;
        float unit = width / (maxX - minX + 1);
        float barWidth = unit * data.getBarWidth();
        if (maxY <= 0) {
            maxY = 1;
        }

        ValueFormatter labelFormatter = xAxis.getValueFormatter();
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet dataSet = data.getDataSetByIndex(i);
            barPaint.setColor(dataSet.getColor());
            for (int j = 0; j < dataSet.getEntryCount(); j++) {
                BarEntry entry = dataSet.getEntryForIndex(j);
                float centre = (entry.getX() - minX + 0.5f) * unit;
                float barTop = bottom - Math.max(entry.getY(), 0) / maxY * (bottom - top);
                canvas.drawRect(centre - barWidth / 2, barTop, centre + barWidth / 2, bottom, barPaint);

                canvas.drawText(data.getValueFormatter().getFormattedValue(entry.getY()),
                        centre, barTop - textSize * 0.3f, textPaint);

                if (labelFormatter != null) {
                    float axisValue = xAxis.isCenterAxisLabelsEnabled() ? entry.getX() - 0.5f : entry.getX();
                    canvas.drawText(labelFormatter.getFormattedValue(axisValue),
                            centre, bottom + textSize * 1.2f, textPaint);
                }
            }
        }
    }
}
