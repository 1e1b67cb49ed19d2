// Stand-in for achartengine's LineChart (org.achartengine, not served): draws the dataset's series as lines
// over the renderer's range, with background, axes, X and Y labels, grid, Y title and legend. Subclasses
// (the app's MyTimeChart) change the X axis through getXLabels and drawXLabels, which draw() calls.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * This class stands alone here, whereas achartengine's LineChart extends XYChart, which extends
 * AbstractChart.
 */
public class LineChart {
    private static final int Y_LABELS = 5;

    protected XYMultipleSeriesDataset mDataset;
    protected XYMultipleSeriesRenderer mRenderer;
    /** plot area and range of the last draw, to find the point under a touch */
    private final Rect mPlot = new Rect();
    private double[] mDrawnRange;

    public LineChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        mDataset = dataset;
        mRenderer = renderer;
    }

    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        int[] margins = mRenderer.getMargins();
        float labelsSize = mRenderer.getLabelsTextSize();
        // The legend band here is always twice the legend text size and is always drawn, unlike
        // achartengine, which honours the renderer's isShowLegend and legend height.
        int legendHeight = (int) (mRenderer.getLegendTextSize() * 2);
        int left = x + margins[1];
        int top = y + margins[0];
        int right = x + width - margins[3];
        int bottom = y + height - margins[2] - legendHeight;
        double[] range = getRange();
        mPlot.set(left, top, right, bottom);
        mDrawnRange = range;
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        if (mRenderer.isApplyBackgroundColor()) {
            paint.setColor(mRenderer.getMarginsColor());
            canvas.drawRect(x, y, x + width, y + height, paint);
            paint.setColor(mRenderer.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }
        if (right <= left || bottom <= top) {
            return;
        }
        double xPixelsPerUnit = (right - left) / (range[1] - range[0]);
        double yPixelsPerUnit = (bottom - top) / (range[3] - range[2]);

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            drawSeries(canvas, paint, mDataset.getSeriesAt(i), mRenderer.getSeriesRendererAt(i), left, bottom,
                    xPixelsPerUnit, yPixelsPerUnit, range);
        }
        canvas.restore();

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        // The axes are always light grey here, ignoring the renderer's axes colour, which
        // achartengine uses (light grey by default).
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawLine(left, top, left, bottom, paint);

        paint.setTextSize(labelsSize);
        paint.setTextAlign(Paint.Align.CENTER);
        drawXLabels(getXLabels(range[0], range[1], mRenderer.getXLabels()), mRenderer.getXTextLabelLocations(),
                canvas, paint, left, top, bottom, xPixelsPerUnit, range[0], range[1]);
        drawYLabels(canvas, paint, left, right, bottom, yPixelsPerUnit, range[2], range[3]);

        // Only the Y title is drawn here; the chart title and X title that achartengine draws from
        // the renderer are left out.
        String yTitle = mRenderer.getYTitle();
        if (yTitle != null && yTitle.length() > 0) {
            paint.setTextSize(mRenderer.getAxisTitleTextSize());
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(mRenderer.getYLabelsColor(0));
            drawText(canvas, yTitle, x + mRenderer.getAxisTitleTextSize(), (top + bottom) / 2f, paint, -90);
        }

        // legend: a stroke of each series' colour and its title, under the plot
        float legendSize = mRenderer.getLegendTextSize();
        float legendX = left;
        float legendY = bottom + legendHeight - legendSize / 2;
        paint.setTextSize(legendSize);
        paint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            String title = mDataset.getSeriesAt(i).getTitle();
            paint.setColor(mRenderer.getSeriesRendererAt(i).getColor());
            canvas.drawRect(legendX, legendY - legendSize / 2, legendX + legendSize, legendY - legendSize / 2 + 3, paint);
            legendX += legendSize * 1.5f;
            paint.setColor(mRenderer.getXLabelsColor());
            canvas.drawText(title, legendX, legendY, paint);
            legendX += paint.measureText(title) + legendSize * 2;
        }
    }

    private void drawSeries(Canvas canvas, Paint paint, TimeSeries series, XYSeriesRenderer renderer, int left,
                            int bottom, double xPixelsPerUnit, double yPixelsPerUnit, double[] range) {
        int count = series.getItemCount();
        if (count == 0) {
            return;
        }
        float[] points = new float[count * 2];
        Path line = new Path();
        for (int k = 0; k < count; k++) {
            points[2 * k] = (float) (left + (series.getX(k) - range[0]) * xPixelsPerUnit);
            points[2 * k + 1] = (float) (bottom - (series.getY(k) - range[2]) * yPixelsPerUnit);
            if (k == 0) {
                line.moveTo(points[0], points[1]);
            } else {
                line.lineTo(points[2 * k], points[2 * k + 1]);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        // Every fill here colours the area from the line down to the plot's bottom, whatever its
        // type, unlike achartengine, which fills below, above or to the bounds as the type says.
        for (XYSeriesRenderer.FillOutsideLine fill : renderer.getFillOutsideLines()) {
            Path area = new Path(line);
            area.lineTo(points[2 * count - 2], bottom);
            area.lineTo(points[0], bottom);
            area.close();
            paint.setColor(fill.getColor());
            canvas.drawPath(area, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(renderer.getColor());
        paint.setStrokeWidth(renderer.getLineWidth());
        canvas.drawPath(line, paint);
        // Only the circle point style draws points here; achartengine also draws its other point
        // styles.
        if (renderer.getPointStyle() == PointStyle.CIRCLE) {
            paint.setStyle(renderer.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
            for (int k = 0; k < count; k++) {
                canvas.drawCircle(points[2 * k], points[2 * k + 1], mRenderer.getPointSize(), paint);
            }
        }
    }

    /** Values for the X labels between minX and maxX, about count of them. */
    protected List<Double> getXLabels(double minX, double maxX, int count) {
        return roundLabels(minX, maxX, count);
    }

    protected void drawXLabels(List<Double> xLabels, Double[] xTextLabels, Canvas canvas, Paint paint, int left,
                               int top, int bottom, double xPixelsPerUnit, double minX, double maxX) {
        for (Double label : xLabels) {
            float xLabel = (float) (left + xPixelsPerUnit * (label - minX));
            if (mRenderer.isShowLabels()) {
                paint.setColor(mRenderer.getXLabelsColor());
                canvas.drawLine(xLabel, bottom, xLabel, bottom + mRenderer.getLabelsTextSize() / 3, paint);
                drawText(canvas, format(label), xLabel, bottom + mRenderer.getLabelsTextSize() * 4 / 3, paint,
                        mRenderer.getXLabelsAngle());
            }
            if (mRenderer.isShowGridY()) {
                paint.setColor(mRenderer.getGridColor());
                canvas.drawLine(xLabel, bottom, xLabel, top, paint);
            }
        }
        drawXTextLabels(xTextLabels, canvas, paint, mRenderer.isShowLabels(), left, top, bottom, xPixelsPerUnit,
                minX, maxX);
    }

    /** The renderer's X text labels at xTextLabels (their locations) that fall between minX and maxX. */
    protected void drawXTextLabels(Double[] xTextLabels, Canvas canvas, Paint paint, boolean showLabels, int left,
                                   int top, int bottom, double xPixelsPerUnit, double minX, double maxX) {
        if (!showLabels) {
            return;
        }
        paint.setColor(mRenderer.getXLabelsColor());
        for (Double location : xTextLabels) {
            if (location >= minX && location <= maxX) {
                float xLabel = (float) (left + xPixelsPerUnit * (location - minX));
                drawText(canvas, mRenderer.getXTextLabel(location), xLabel,
                        bottom + mRenderer.getLabelsTextSize() * 4 / 3, paint, mRenderer.getXLabelsAngle());
            }
        }
    }

    private void drawYLabels(Canvas canvas, Paint paint, int left, int right, int bottom, double yPixelsPerUnit,
                             double minY, double maxY) {
        Map<Double, String> textLabels = mRenderer.getYTextLabels();
        // About five Y labels are always asked for here, ignoring the renderer's Y label count,
        // which achartengine uses.
        List<Double> values = textLabels.isEmpty() ? roundLabels(minY, maxY, Y_LABELS)
                : new ArrayList<Double>(textLabels.keySet());
        float size = mRenderer.getLabelsTextSize();
        paint.setTextAlign(mRenderer.getYLabelsAlign());
        for (Double value : values) {
            if (value < minY || value > maxY) {
                continue;
            }
            float yLabel = (float) (bottom - (value - minY) * yPixelsPerUnit);
            paint.setColor(mRenderer.getYLabelsColor(0));
            String text = textLabels.isEmpty() ? format(value) : textLabels.get(value);
            drawText(canvas, text, left - size / 3, yLabel + size / 3, paint, 0);
            if (mRenderer.isShowGridX()) {
                paint.setColor(mRenderer.getGridColor());
                canvas.drawLine(left, yLabel, right, yLabel, paint);
            }
        }
    }

    /** Draws text (one line per "\n") at x, y, turned by angle degrees around that point. */
    protected void drawText(Canvas canvas, String text, float x, float y, Paint paint, float angle) {
        if (angle != 0) {
            canvas.save();
            canvas.rotate(angle, x, y);
        }
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], x, y + i * paint.getTextSize(), paint);
        }
        if (angle != 0) {
            canvas.restore();
        }
    }

    /** Multiples of a round step (1, 2 or 5 times a power of ten) between min and max, about count of them. */
    private static List<Double> roundLabels(double min, double max, int count) {
        List<Double> labels = new ArrayList<Double>();
        double rough = (max - min) / count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(rough)));
        double step = magnitude;
        for (double factor : new double[] { 2, 5, 10 }) {
            if (step < rough) {
                step = magnitude * factor;
            }
        }
        for (double value = Math.ceil(min / step) * step; value <= max; value += step) {
            labels.add(value);
        }
        return labels;
    }

    /**
     * Labels always get at most two decimals here, whereas achartengine formats them with the
     * renderer's label format when one is set.
     */
    private static String format(double value) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }

    /**
     * {minX, maxX, minY, maxY} to show: the renderer's range, or the data's bounds where it has none; an
     * empty span is widened by 1 on each side.
     */
    public double[] getRange() {
        double[] range = mRenderer.getRange();
        double[] data = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            TimeSeries series = mDataset.getSeriesAt(i);
            for (int k = 0; k < series.getItemCount(); k++) {
                data[0] = Math.min(data[0], series.getX(k));
                data[1] = Math.max(data[1], series.getX(k));
                data[2] = Math.min(data[2], series.getY(k));
                data[3] = Math.max(data[3], series.getY(k));
            }
        }
        for (int i = 0; i < 4; i++) {
            if (Double.isNaN(range[i])) {
                range[i] = data[i] == Double.MAX_VALUE || data[i] == -Double.MAX_VALUE ? 0 : data[i];
            }
        }
        for (int i = 0; i < 4; i += 2) {
            if (range[i + 1] <= range[i]) {
                range[i] -= 1;
                range[i + 1] += 1;
            }
        }
        return range;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return mRenderer;
    }

    /** The plot area of the last draw. */
    public Rect getPlotArea() {
        return mPlot;
    }

    /** The nearest point, within the renderer's selectable buffer, to screen point (x, y) as last drawn. */
    public SeriesSelection getSeriesAndPointForScreenCoordinate(float x, float y) {
        if (mDrawnRange == null) {
            return null;
        }
        double xPixelsPerUnit = mPlot.width() / (mDrawnRange[1] - mDrawnRange[0]);
        double yPixelsPerUnit = mPlot.height() / (mDrawnRange[3] - mDrawnRange[2]);
        double best = mRenderer.getSelectableBuffer();
        SeriesSelection selection = null;
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            TimeSeries series = mDataset.getSeriesAt(i);
            for (int k = 0; k < series.getItemCount(); k++) {
                double distance = Math.hypot(mPlot.left + (series.getX(k) - mDrawnRange[0]) * xPixelsPerUnit - x,
                        mPlot.bottom - (series.getY(k) - mDrawnRange[2]) * yPixelsPerUnit - y);
                if (distance <= best) {
                    best = distance;
                    selection = new SeriesSelection(series.getX(k), series.getY(k));
                }
            }
        }
        return selection;
    }
}
