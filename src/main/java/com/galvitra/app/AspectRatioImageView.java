/*
 * Sizes the view from its measured width and its drawable. A square drawable 128dp tall gets a
 * 16:9 box drawn centered and unscaled. Any other drawable gets a height matching its own aspect
 * ratio, drawn with fit-center. With no drawable the box is also 16:9, so a 320px width gives
 * 180px.
 */
package com.galvitra.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	public AspectRatioImageView(Context context) {
		super(context);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		if (this.getDrawable() != null)
		{
			float drawableHeight = this.getDrawable().getIntrinsicHeight();
			int drawableWidth = this.getDrawable().getIntrinsicWidth();
			
			final float scale = this.getResources().getDisplayMetrics().density;
			float dHeight = drawableHeight / scale;
			// Square 128dp placeholder icons are centered in a 16:9 box
			if (dHeight == 128 && drawableWidth == drawableHeight)
			{
				height = width * 9 / 16;
				this.setScaleType(ScaleType.CENTER);
			}
			else
			{
				// The cast applies to drawableHeight alone, so this is integer math: a 200x100
				// drawable in a 400px width gives 100*400/200 = 200px.
				height = (int)drawableHeight * width / drawableWidth;
				this.setScaleType(ScaleType.FIT_CENTER);
			}
		}
		else
		{
			height = width * 9 / 16;
		}
		
		setMeasuredDimension(width, height);
	}
}
