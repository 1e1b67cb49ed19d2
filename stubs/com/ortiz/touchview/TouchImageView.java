// Stand-in for com.ortiz.touchview.TouchImageView (TouchImageView library, not served): an ImageView the user
// zooms with two fingers, from its normal size up to 4 times, around the pinch's focus.
package com.ortiz.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4;

    private final ScaleGestureDetector scaleDetector;
    private final Matrix matrix = new Matrix();
    private float scale = 1;
    /** the scale type from the layout, given back when the image is zoomed out to its normal size */
    private final ScaleType normalScaleType;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        normalScaleType = getScaleType();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = Math.max(1 / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                if (scale == 1) {
                    // zooming starts from the image as the layout's scale type shows it
                    matrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                scale *= factor;
                if (scale <= 1) {
                    scale = 1;
                    setScaleType(normalScaleType);
                } else {
                    matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    setImageMatrix(matrix);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        return true;
    }
}
