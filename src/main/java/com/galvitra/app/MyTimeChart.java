/*
 * Draws a line chart whose X values are epoch milliseconds, placing X labels on day-aligned steps
 * and formatting them as dates or times. getXLabels fixes an anchor at local midnight once, then
 * returns label positions spaced by a power-of-two multiple or fraction of a day. drawXLabels
 * shades each night interval over the plot and draws ticks, formatted labels and vertical grid
 * lines at those positions. It picks the date pattern from the span between the first and last
 * label. The night intervals come in through the constructor and are only read.
 */
package com.galvitra.app;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.chart.LineChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Time chart rendering class.
 */
public class MyTimeChart extends LineChart {
    /**
     * Milliseconds in one day; every label step and format threshold is scaled from it.
     */
    public static final long DAY = 86400000;
    public static final String TYPE ="Time";
    /**
     * Label anchor at local midnight, set on the first smart getXLabels call and reused
     * afterwards, so labels keep the same alignment while the visible range changes.
     */
    private Double mStartPoint;
    private String mDateFormat;
    private boolean mXAxisSmart = true;
    /**
     * Each array holds one night's start and end in epoch milliseconds, the same units as the X
     * values.
     */
    private List<double[]> nights;

    public MyTimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, List<double[]> nights) {
        super(dataset, renderer);
        this.nights = nights;
    }

    public int[] getMargins() {
        return this.mRenderer.getMargins();
    }

    public String getDateFormat() {
        return mDateFormat;
    }

    public void setDateFormat(String mDateFormat) {
        this.mDateFormat = mDateFormat;
    }

    public boolean isXAxisSmart() {
        return mXAxisSmart;
    }

    public void setXAxisSmart(boolean xAxisSmart) {
        this.mXAxisSmart = xAxisSmart;
    }

    @Override
    protected void drawXLabels(List<Double> xLabels, Double[] xTextLabels, Canvas canvas, Paint paint, int left,
                               int top, int bottom, double xPixelsPerUnit, double minX, double maxX) {
        int length = xLabels.size();
        // Labels and ticks sit 100 pixels above the bottom edge; the night shading and the
        // text-label pass also stop there.
        int labelsY = bottom - 100;
        if (length > 0) {

            Paint paintDraw = new Paint();
            paintDraw.setARGB(80, 255, 255, 255);
            int[] margins = mRenderer.getMargins();
            // Right edge of the plot: the canvas width less the margin at index 3.
            float realWith = canvas.getWidth() - margins[3];
            // shade the nights only when the visible range is at most one week
            if ((xLabels.get(length - 1) - xLabels.get(0)) <= 7 * 24 * 60 * 60 * 1000) {
                float realLeft = left;
                float realRight = realWith;
                float width = realRight - realLeft;
                double range = maxX - minX;
                for (double[] soir : nights) {

                    double nightStart = soir[0];
                    double nightEnd = soir[1];

                    // Night bounds map linearly onto [left, realWith]: with left 50, realWith 1050
                    // and a ten-day range, a night starting five days after minX gives x0 = 550.
                    // The end is measured back from the right edge.
                    float x0 = (float) (left + width * (nightStart - minX) / range);
                    float x1 = (float) (realWith - width * (maxX - nightEnd) / range);

                    // Nights wholly outside the plot are skipped; partly visible ones are clipped
                    // to its edges.
                    if (x1 > realLeft && x0 < realWith) {
                        if (x0 < realLeft) x0 = realLeft;
                        if (x1 > realWith) x1 = realWith;
                        canvas.drawRect(x0, top + 1, x1, labelsY - 1, paintDraw);
                    }
                }
            }
            boolean showLabels = mRenderer.isShowLabels();
            boolean showGrid = mRenderer.isShowGridY();
            // The pattern is chosen once from the first and last label, so all labels share it.
            DateFormat format = getDateFormat(xLabels.get(0), xLabels.get(length - 1));
            for (int i = 0; i < length; i++) {
                double label = xLabels.get(i);
                // Labels are rounded to whole milliseconds before they are placed and turned into
                // a Date.
                long lab = Math.round(label);
                float xLabel = (float) (left + xPixelsPerUnit * (lab - minX));
                if (showLabels) {
                    paint.setColor(mRenderer.getXLabelsColor());
                    // The tick is a third of the text size long, and the text sits four thirds of
                    // the text size below the label line.
                    canvas.drawLine(xLabel, labelsY, xLabel, labelsY + mRenderer.getLabelsTextSize() / 3, paint);
                    drawText(canvas, format.format(new Date(lab)), xLabel,
                            labelsY + mRenderer.getLabelsTextSize() * 4 / 3, paint,
                            mRenderer.getXLabelsAngle());
                }
                if (showGrid) {
                    paint.setColor(mRenderer.getGridColor());
                    canvas.drawLine(xLabel, labelsY, xLabel, top, paint);
                }
            }
        }
        // Custom text labels are drawn in every case, even when there are no numeric labels.
        drawXTextLabels(xTextLabels, canvas, paint, true, left, top, labelsY, xPixelsPerUnit, minX, maxX);
    }

    @SuppressLint("SimpleDateFormat")
    private DateFormat getDateFormat(double start, double end) {
        DateFormat format = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
        double step = end - start;
        Date sDate = new Date((long) start);
        Date eDate = new Date((long) end);
        if (step > DAY && sDate.getYear() == new Date().getYear() && eDate.getYear() == new Date().getYear()) {
            format = new SimpleDateFormat("d MMM");
        } else if (step > DAY && step < 5 * DAY) {
            format = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
        } else if (step < DAY) {
            format = new SimpleDateFormat("H:mm");
        }
        return format;
    }

    /**
     * The graphical representation of the labels on the X axis.
     *
     * @param minX  the minimum value on X
     * @param maxX  the maximum value on X
     * @param count the count number of the labels
     * @return the X labels values
     */
    @Override
    protected List<Double> getXLabels(double minX, double maxX, int count) {
        // With smart mode off, the base class spacing is used and the anchor is left untouched.
        if (!mXAxisSmart) return super.getXLabels(minX, maxX, count);
        if (mStartPoint == null) {
            Date minD = new Date(Math.round(minX));
            double offset = minD.getTimezoneOffset();
            offset = offset * 60 * 1000;
            // Rounds minX down to a UTC day, moves to the next one and adds the zone offset (in
            // minutes, positive west of UTC) as milliseconds; at UTC+2 the offset is -7,200,000,
            // which gives local midnight.
            mStartPoint = minX - minX % DAY + DAY + offset;
        }
        // At most 25 steps, so at most 26 labels.
        if (count > 25) {
            count = 25;
        }
        double range = maxX - minX;
        double dayScale = DAY;
        double step = range / count;
        // halve or double the day step until it fits the requested label spacing
        if (step <= DAY) {
            while (step < dayScale / 2) {
                dayScale = dayScale / 2;
            }
        } else {
            while (step > dayScale) {
                dayScale = dayScale * 2;
            }
        }
        List<Double> xLabels = new ArrayList<Double>();
        Double insX = mStartPoint;
        // Shifts the anchor by whole steps to the first aligned value at or after minX, whichever
        // side of minX it started on.
        insX -= Math.floor((insX - minX) / dayScale) * dayScale;
        int c = 0;
        // The counter lets through at most count + 1 labels; the loop also stops at maxX.
        while (insX < maxX) {
            if (c > count) {
                break;
            }
            xLabels.add(insX);
            insX += dayScale;
            c++;
        }
        return xLabels;
    }

    /**
     * Returns the chart type identifier.
     *
     * @return the chart type
     */
    public String getChartType() {
        return TYPE;
    }
}
