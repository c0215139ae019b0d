/*
 * Draws a Picture scaled evenly to the view's width, and takes whatever size the parent offers.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.mpp.debug.Diagnostics;

public class PictureView extends View
{
    private static final String TAG = "PictureView";

	private Picture mPicture = null;

	public PictureView(Context context)
	{
		super(context, null);
	}

	public PictureView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Replaces the picture and asks for a redraw; null leaves the view blank at the next draw.
	 */
	public void setPicture(Picture pict)
	{
		Diagnostics.d(TAG, "setPicture");
		mPicture = pict;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mPicture != null )
		{
			try {
				// One factor on both axes keeps proportions: a 400-wide picture in an 800-pixel
				// view is drawn at 2x, so its height doubles too.
				float scalex = (float) getMeasuredWidth() / mPicture.getWidth();
				canvas.scale(scalex, scalex);
				canvas.drawPicture(mPicture);
			} 
			catch (UnsupportedOperationException e) {				
				// A canvas that can't draw a Picture only logs, and the view stays blank.
				Diagnostics.e(TAG, "UnsupportedOperationException");
			}			
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Uses the spec sizes whatever their mode, so wrap_content also gets all the space
		// offered.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}
}
