// Stand-in for achartengine's GraphicalView (org.achartengine, not served): a View that draws a LineChart on its
// canvas; one finger pans, two fingers zoom (when the renderer allows it), both kept inside the renderer's pan
// and zoom limits; a tap performs the view's click, and getCurrentSeriesAndPoint() gives the point tapped.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.LineChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

public class GraphicalView extends View {
    private final LineChart mChart;
    private final XYMultipleSeriesRenderer mRenderer;
    private final Paint mPaint = new Paint();
    private final ScaleGestureDetector mScaleDetector;
    private final List<ZoomListener> mZoomListeners = new ArrayList<ZoomListener>();
    private final int mTouchSlop;
    /** where the last touch went down; NaN before any touch */
    private float mDownX = Float.NaN;
    private float mDownY = Float.NaN;
    private float mLastX;
    private float mLastY;
    /** the current touch has become a pan or a pinch, so it is no tap */
    private boolean mMoved;
    private boolean mPinched;
    private float mPinchScale;

    public GraphicalView(Context context, LineChart chart) {
        super(context);
        mChart = chart;
        mRenderer = chart.getRenderer();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mPinchScale = 1;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mPinchScale *= detector.getScaleFactor();
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                for (ZoomListener listener : mZoomListeners) {
                    listener.zoomApplied(new ZoomEvent(mPinchScale > 1));
                }
            }
        });
    }

    public void addZoomListener(ZoomListener listener) {
        mZoomListeners.add(listener);
    }

    /** The point within the renderer's selectable buffer of the last touch, or null. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        return mChart.getSeriesAndPointForScreenCoordinate(mDownX, mDownY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mChart.draw(canvas, 0, 0, getWidth(), getHeight(), mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mRenderer.isZoomEnabled()) {
            mScaleDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mMoved = false;
                mPinched = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mPinched = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mPinched && (mMoved
                        || Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop)) {
                    mMoved = true;
                    pan(event.getX() - mLastX, event.getY() - mLastY);
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mMoved && !mPinched && mRenderer.isClickEnabled()) {
                    performClick();
                }
                break;
        }
        return true;
    }

    /** Moves the range so the values follow the finger by (dx, dy) pixels. */
    private void pan(float dx, float dy) {
        Rect plot = mChart.getPlotArea();
        double[] range = mChart.getRange();
        double shiftX = dx * (range[1] - range[0]) / plot.width();
        double shiftY = dy * (range[3] - range[2]) / plot.height();
        setRange(new double[] { range[0] - shiftX, range[1] - shiftX, range[2] + shiftY, range[3] + shiftY },
                mRenderer.getPanLimits());
    }

    /** Scales the range by 1/factor around the value under the focus point. */
    private void zoom(float factor, float focusX, float focusY) {
        Rect plot = mChart.getPlotArea();
        double[] range = mChart.getRange();
        double x = range[0] + (focusX - plot.left) * (range[1] - range[0]) / plot.width();
        double y = range[2] + (plot.bottom - focusY) * (range[3] - range[2]) / plot.height();
        setRange(new double[] { x + (range[0] - x) / factor, x + (range[1] - x) / factor,
                y + (range[2] - y) / factor, y + (range[3] - y) / factor }, mRenderer.getZoomLimits());
    }

    /** Sets the range, each axis cut to and shifted inside the limits {minX, maxX, minY, maxY} if any. */
    private void setRange(double[] range, double[] limits) {
        if (limits != null) {
            for (int i = 0; i < 4; i += 2) {
                double span = Math.min(range[i + 1] - range[i], limits[i + 1] - limits[i]);
                double min = Math.max(limits[i], Math.min(range[i], limits[i + 1] - span));
                range[i] = min;
                range[i + 1] = min + span;
            }
        }
        mRenderer.setRange(range);
        invalidate();
    }
}
