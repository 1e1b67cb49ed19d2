// Stand-in for achartengine's XYMultipleSeriesRenderer (org.achartengine, not served): the settings of one
// chart (margins, colours, text sizes, labels, visible range, pan and zoom limits) and its series renderers.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
    /** top, left, bottom, right */
    private int[] margins = { 20, 30, 10, 20 };
    private boolean zoomEnabled = true;
    private float zoomRate = 1.5f;
    private float pointSize = 3;
    private boolean showGridX;
    private boolean showGridY;
    private boolean clickEnabled;
    private int selectableBuffer = 15;
    private boolean applyBackgroundColor;
    private int backgroundColor = Color.BLACK;
    private int marginsColor = Color.BLACK;
    private int xLabelsColor = Color.LTGRAY;
    private int yLabelsColor = Color.LTGRAY;
    private float labelsTextSize = 10;
    private float axisTitleTextSize = 12;
    private float legendTextSize = 12;
    private int xLabels = 5;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private String yTitle = "";
    /** visible range: minX, maxX, minY, maxY; NaN until set (then the data decides) */
    private double[] range = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
    private double[] panLimits;
    private double[] zoomLimits;
    private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();
    private final Map<Double, String> yTextLabels = new TreeMap<Double, String>();

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        seriesRenderers.add(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return seriesRenderers.get(index);
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    /** Pinch zoom on the GraphicalView. */
    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    /** Zoom driven from outside the chart: nothing drives it here (GraphicalView zooms by pinch only). */
    public void setExternalZoomEnabled(boolean externalZoomEnabled) {
    }

    public float getZoomRate() {
        return zoomRate;
    }

    public void setZoomRate(float zoomRate) {
        this.zoomRate = zoomRate;
    }

    /** Radius of the point marks. */
    public void setPointSize(float pointSize) {
        this.pointSize = pointSize;
    }

    public float getPointSize() {
        return pointSize;
    }

    /** Grid lines along the X axis (horizontal, at the Y labels). */
    public void setShowGridX(boolean showGridX) {
        this.showGridX = showGridX;
    }

    public boolean isShowGridX() {
        return showGridX;
    }

    /** Grid lines along the Y axis (vertical, at the X labels). */
    public void setShowGridY(boolean showGridY) {
        this.showGridY = showGridY;
    }

    public boolean isShowGridY() {
        return showGridY;
    }

    public int getGridColor() {
        return Color.argb(75, 200, 200, 200);
    }

    /** A tap on the GraphicalView performs its click (see GraphicalView.getCurrentSeriesAndPoint). */
    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    public boolean isClickEnabled() {
        return clickEnabled;
    }

    /** How far, in pixels, a tap may be from a point to select it. */
    public void setSelectableBuffer(int selectableBuffer) {
        this.selectableBuffer = selectableBuffer;
    }

    public int getSelectableBuffer() {
        return selectableBuffer;
    }

    public void setApplyBackgroundColor(boolean applyBackgroundColor) {
        this.applyBackgroundColor = applyBackgroundColor;
    }

    public boolean isApplyBackgroundColor() {
        return applyBackgroundColor;
    }

    /** Colour of the plot area, when isApplyBackgroundColor. */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /** Colour around the plot area, when isApplyBackgroundColor. */
    public void setMarginsColor(int marginsColor) {
        this.marginsColor = marginsColor;
    }

    public int getMarginsColor() {
        return marginsColor;
    }

    public void setXLabelsColor(int xLabelsColor) {
        this.xLabelsColor = xLabelsColor;
    }

    public int getXLabelsColor() {
        return xLabelsColor;
    }

    /** One Y scale here: the scale index is not used. */
    public void setYLabelsColor(int scale, int yLabelsColor) {
        this.yLabelsColor = yLabelsColor;
    }

    public int getYLabelsColor(int scale) {
        return yLabelsColor;
    }

    public boolean isShowLabels() {
        return true;
    }

    public float getXLabelsAngle() {
        return 0;
    }

    public void setLabelsTextSize(float labelsTextSize) {
        this.labelsTextSize = labelsTextSize;
    }

    public float getLabelsTextSize() {
        return labelsTextSize;
    }

    public void setAxisTitleTextSize(float axisTitleTextSize) {
        this.axisTitleTextSize = axisTitleTextSize;
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public void setLegendTextSize(float legendTextSize) {
        this.legendTextSize = legendTextSize;
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    /** About how many X labels to show. */
    public void setXLabels(int xLabels) {
        this.xLabels = xLabels;
    }

    public int getXLabels() {
        return xLabels;
    }

    public void setYLabelsAlign(Paint.Align yLabelsAlign) {
        this.yLabelsAlign = yLabelsAlign;
    }

    public Paint.Align getYLabelsAlign() {
        return yLabelsAlign;
    }

    public void setYTitle(String yTitle) {
        this.yTitle = yTitle;
    }

    public String getYTitle() {
        return yTitle;
    }

    /** {minX, maxX, minY, maxY} shown now; GraphicalView changes it when panning and zooming. */
    public void setRange(double[] range) {
        this.range = range.clone();
    }

    public double[] getRange() {
        return range.clone();
    }

    /** {minX, maxX, minY, maxY} panning stays inside. */
    public void setPanLimits(double[] panLimits) {
        this.panLimits = panLimits;
    }

    public double[] getPanLimits() {
        return panLimits;
    }

    /** {minX, maxX, minY, maxY} zooming out stays inside. */
    public void setZoomLimits(double[] zoomLimits) {
        this.zoomLimits = zoomLimits;
    }

    public double[] getZoomLimits() {
        return zoomLimits;
    }

    public Double[] getXTextLabelLocations() {
        return xTextLabels.keySet().toArray(new Double[0]);
    }

    public String getXTextLabel(Double x) {
        return xTextLabels.get(x);
    }

    /** A text shown at value y on the Y axis; when there are any, they replace the numeric Y labels. */
    public void addYTextLabel(double y, String text) {
        yTextLabels.put(y, text);
    }

    public Map<Double, String> getYTextLabels() {
        return yTextLabels;
    }
}
