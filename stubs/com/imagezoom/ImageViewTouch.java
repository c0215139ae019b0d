/*
 * Stand-in for com.imagezoom.ImageViewTouch (the zoomable ImageView library). Only the members the
 * app calls: an ImageView, inflated from layouts, that shows the bitmap given to
 * setImageBitmapReset fitted to the view and zooms it with a double tap or a scale gesture (and
 * pans it while zoomed). A single tap is a click.
 */
package com.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {

	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2f;

	/** Fits the (rotated) bitmap into the view. */
	private final Matrix mBaseMatrix = new Matrix();
	/** The user's zoom and pan on top of the fitted bitmap. */
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private int mRotation = 0;

	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (getScale() > 1f) {
					mSuppMatrix.reset();
				}
				else {
					mSuppMatrix.postScale(DOUBLE_TAP_ZOOM, DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				}
				applyMatrix();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getScale() <= 1f) {
					return false;
				}
				// Nothing here keeps the bitmap's edges within the view, so a long pan can drag
				// the image out of sight; the library's ImageViewTouch recentres the image after
				// each pan.
				mSuppMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}
		});
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float target = Math.max(1f, Math.min(MAX_ZOOM, scale * detector.getScaleFactor()));
				float factor = target / scale;
				mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	/**
	 * Shows bitmap (null clears the view) turned by rotation degrees; reset drops the user's zoom.
	 */
	public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
		mRotation = rotation;
		setImageBitmap(bitmap);
		if (reset) {
			mSuppMatrix.reset();
		}
		fitBitmap();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			fitBitmap();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/** Current zoom relative to the fitted bitmap. */
	private float getScale() {
		float[] values = new float[9];
		mSuppMatrix.getValues(values);
		return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
	}

	private void fitBitmap() {
		mBaseMatrix.reset();
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		if (getDrawable() != null && viewWidth > 0 && viewHeight > 0) {
			float width = getDrawable().getIntrinsicWidth();
			float height = getDrawable().getIntrinsicHeight();
			// turn about the bitmap's centre, then fit the turned bounds inside the view, centred
			mBaseMatrix.postRotate(mRotation, width / 2f, height / 2f);
			RectF bounds = new RectF(0, 0, width, height);
			mBaseMatrix.mapRect(bounds);
			float scale = Math.min(viewWidth / bounds.width(), viewHeight / bounds.height());
			mBaseMatrix.postTranslate(-bounds.left, -bounds.top);
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((viewWidth - bounds.width() * scale) / 2f,
					(viewHeight - bounds.height() * scale) / 2f);
		}
		applyMatrix();
	}

	private void applyMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDisplayMatrix);
	}
}
