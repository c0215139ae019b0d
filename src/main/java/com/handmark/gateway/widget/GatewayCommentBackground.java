/*
 * Paints a comment-row background: a solid gray fill based on the night theme, a one-pixel line
 * along the bottom, and, when enabled, gradients that darken toward the outer edges. The theme and
 * edge sizes are read once in the constructor, so a theme change needs a new instance. Side
 * gradients are always drawn when gradients are on; the top and bottom ones appear only after
 * setIsFirstItem or setIsLastItem.
 */
package com.handmark.gateway.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;

/**
 * Handcrafted Gradients and other non-standard shapes.
 *
 */
public class GatewayCommentBackground extends Drawable {

	private GradientDrawable topGradient = null;
	private GradientDrawable bottomGradient = null;
	private GradientDrawable leftGradient = null;
	private GradientDrawable rightGradient = null;
	private Paint mPaint = new Paint();
	
	private boolean drawGradients;
	private int topHeight = 0;
	private int bottomHeight = 0;
	private int sideWidth = 0;
	private boolean isNight = false;
	private boolean isLast = false;
	
	public GatewayCommentBackground(boolean drawGradients) {
		this.drawGradients = drawGradients;
		if (drawGradients) {
			leftGradient = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, 
					new int[] {0x00000000, 0xAA000000});
			rightGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, 
					new int[] {0x00000000, 0xAA000000});
		}
		isNight = AppSettings.getInstance().getCurrentTheme() == AppSettings.Themes.night ? true : false;
		// Edge thickness is in raw pixels: 8 on extra-large layouts, 6 otherwise.
		if (Configuration.isXLargeLayout()) {
			topHeight = 8;
			bottomHeight = 8;
			sideWidth = 8;
		} else {
			topHeight = 6;
			bottomHeight = 6;
			sideWidth = 6;
		}
	}
	
	/**
	 * Has no effect when gradients are disabled.
	 */
	public void setIsFirstItem() {
		if (drawGradients) {
			topGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
					new int[] {0x00000000, 0xAA000000});
		}
	}
	
	public void setIsLastItem() {
		isLast = true;
		
		if (drawGradients) {
			bottomGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
					new int[] {0x00000000, 0xAA000000});
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// drawARGB fills the whole clip, not just the bounds. The gradient rectangles start at x=0
		// and y=0, so they line up only when the bounds start at the origin.
		Rect bounds = getBounds();
		if (isNight) {
			canvas.drawARGB(255, 48, 48, 48);
		} else {
			canvas.drawARGB(255, 191, 191, 191);
		}
		if (drawGradients) {
			if (topGradient != null) {
				topGradient.setBounds(new Rect(0, 0, bounds.right, topHeight));
				topGradient.draw(canvas);
			}
			if (bottomGradient != null) {
				bottomGradient.setBounds(new Rect(0, bounds.bottom - bottomHeight, bounds.right, bounds.bottom));
				bottomGradient.draw(canvas);
			}
			leftGradient.setBounds(new Rect(0, 0, sideWidth, bounds.bottom));
			leftGradient.draw(canvas);
			rightGradient.setBounds(new Rect(bounds.right - sideWidth, 0, bounds.right, bounds.bottom));
			rightGradient.draw(canvas);
		}
		// Only the last item picks a theme color. Other rows draw the line with the Paint's
		// default opaque black.
		if (isLast) {
			if (isNight) {
				mPaint.setColor(0xFF191919);
			} else {
				mPaint.setColor(0xFFE6E6E6); 
			}
		}
		canvas.drawLine(0, bounds.bottom - 1, bounds.right, bounds.bottom - 1, mPaint);
	}

	/**
	 * Alpha and color filters are ignored, so callers cannot fade or tint this drawable.
	 */
	@Override
	public void setAlpha(int alpha) {		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
}
