/*
 * Image view that, on each draw, paints the server session usage text in white, anti-aliased, over
 * its normal content.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.handmark.mpp.server.MppServerBase;

public class BandwidthImageView extends ImageView {
	
	private final Paint mPaint = new Paint();
	
    public BandwidthImageView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	
    	mPaint.setColor(Color.WHITE);
    	mPaint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        String text = MppServerBase.getSessionUsage();
        // The text is read again on every draw, so it only updates when the view is redrawn; it is
        // placed 5 px from the left with its baseline 18 px down.
        canvas.drawText(text, 5.0f, 18.0f, mPaint);
    }	
}
