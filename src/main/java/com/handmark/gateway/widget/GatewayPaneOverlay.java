/*
 * Draws one grid pane's background as a custom View, chosen by pane mode: modes 3 and 4 draw only
 * a stretched text or video background, while any other mode draws the item bitmap in modes 0 and
 * 2 or a gradient in mode 1, then a tiled pattern, a dark wash, a bottom gradient in mode 0 and
 * borders. The decoration drawables are static, shared by every instance, loaded lazily by
 * loadStatics and dropped by clearStatics. csLock keeps setImageBitmap and onDraw from using the
 * bitmap and its cached matrix at the same time. onMeasure sets mBounds, which drawing and touch
 * handling read, and onTouchEvent tracks the pressed state that adds a highlight border.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.dev.R;

public class GatewayPaneOverlay extends View
{
	public static final int PLAY_100 = 101;
	public static final int PLAY_67 = 102;
	public static final int PLAY_50 = 103;
	
	/**
	 * Fit-and-crop transform for mBitmap, built on the first draw after a bitmap is set and reused
	 * until the next setImageBitmap.
	 */
	private Matrix mDrawMatrix = null;
	private int mDrawableHeight;
	private int mDrawableWidth;
	private Rect mBounds = null;
	
	private boolean mCancelled = false;
	private boolean mIsPressed = false;
	/**
	 * When true, replacing the bitmap recycles the old one, so a caller must not draw that old
	 * bitmap elsewhere afterwards.
	 */
	private boolean mAllowRecycle = true;
	
    private Bitmap mBitmap = null;
    
    private int mBitmapMargin = 0;
    
    private int mMode = 0;
    /**
     * View size captured on the first draw where it is nonzero and not updated after that.
     */
    private int mW = 0;
    private int mH = 0;
    
    private static Drawable celltxtgradient = null;
    private static Drawable cellinactiveborder = null;
    private static Drawable cellactiveborder = null;
    
    private boolean mClickedVideoPlay = false;
    
    private static Bitmap bmpcellpattern = null;
    private static Bitmap bmpcelltextbkg = null;
    private static Bitmap bmpcellvideobkg = null;
    
    private Object csLock = new Object();
    
    public GatewayPaneOverlay(Context context, AttributeSet attrs)
    {
		super(context, attrs);
	}
    
    /**
     * Fills only the statics that are still null, so a partial failure leaves the rest loaded and
     * onDraw retries the missing ones on a later pass; an out-of-memory error also triggers
     * GatewayApp.tryMemoryRecovery.
     */
    private void loadStatics ()
    {
    	Resources res = getContext().getResources();
    	try {
    		if (bmpcellpattern == null)
    			bmpcellpattern = ((BitmapDrawable)res.getDrawable(R.drawable.story_cell_pattern)).getBitmap();
    		if (bmpcelltextbkg == null)
    			bmpcelltextbkg = ((BitmapDrawable)res.getDrawable(R.drawable.cell_background_text)).getBitmap();
    		if (bmpcellvideobkg == null)
    			bmpcellvideobkg = ((BitmapDrawable)res.getDrawable(R.drawable.cell_background_video_300)).getBitmap();
	    	if (celltxtgradient == null)
	    		celltxtgradient = res.getDrawable(R.drawable.gateway_preview_text_background);
	    	if (cellinactiveborder == null)
	    		cellinactiveborder = res.getDrawable(R.drawable.story_cell_border);
	    	if (cellactiveborder == null)
	    		cellactiveborder = res.getDrawable(R.drawable.story_cell_selected);
    	} catch (OutOfMemoryError e) {
    		e.printStackTrace();
			GatewayApp.tryMemoryRecovery();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * After this, the next onDraw that needs one of these drawables reloads it through
     * loadStatics.
     */
    static public void clearStatics ()
    {
    	celltxtgradient = null;
    	cellinactiveborder = null;
    	cellactiveborder = null;
    	
    	bmpcellpattern = null;
    	bmpcelltextbkg = null;
    	bmpcellvideobkg = null;
    }
    
    public void setImageMargin (int margin)
    {
    	mBitmapMargin = margin;
    }
    
    /**
     * Sets bitmap and invalidates.
     * @param bitmap
     */
    public void setImageBitmap (Bitmap bitmap)
    {
    	setImageBitmap(bitmap, true);
    }
    
	/**
	 * Sets bitmap.
	 * @param bitmap
	 * @param bInvalidate
	 */
    public void setImageBitmap (Bitmap bitmap, boolean bInvalidate)
    {
    	synchronized (csLock)
    	{
	    	// The swap happens under csLock, so onDraw, which holds the same lock, does not see
	    	// the old bitmap after it is recycled; a null bitmap keeps the old size fields, but
	    	// nothing is drawn while mBitmap is null. Clearing the matrix forces onDraw to
	    	// recompute the fit for the new size.
	    	if (mBitmap != null && mAllowRecycle)
	    		mBitmap.recycle();
	    	
	    	if (bitmap != null)
	    	{
	    		mDrawableWidth = bitmap.getWidth();
	    		mDrawableHeight = bitmap.getHeight();
	    	}
	    	
	    	mDrawMatrix = null;
	    	mBitmap = bitmap;
    	}
    	
    	if (bInvalidate)
    		invalidate();
    }
    
    public void setAllowRecycle (boolean recycle)
    {
    	mAllowRecycle = recycle;
    }
    
    public void setPaneMode (int mode)
    {
    	mMode = mode;
    }

    public boolean isPlayButtonClicked ()
    {
    	return mClickedVideoPlay;
    }

	protected void onDraw(Canvas canvas)
	{
		synchronized (csLock)
		{
			if (mW == 0) mW = getWidth();
			if (mH == 0) mH = getHeight();
			
			// Modes 3 and 4 draw only the stretched background into mBounds, with no pattern,
			// border or pressed highlight.
			if (mMode == 3)
			{
				if (bmpcelltextbkg == null)
					loadStatics();
				
				if (bmpcelltextbkg != null)
					canvas.drawBitmap(bmpcelltextbkg, null, mBounds, null);
			}
			else if (mMode == 4)
			{
				if (bmpcellvideobkg == null)
					loadStatics();
				
				if (bmpcellvideobkg != null)
					canvas.drawBitmap(bmpcellvideobkg, null, mBounds, null);
			}
			else
			{
				if (mMode == 0 || mMode == 2)
				{
			    	if (mBitmap != null)
			    	{
				    	if (mDrawMatrix == null)
				    	{
				    		int dwidth = mDrawableWidth;
							int dheight = mDrawableHeight;
							
							int vwidth = mW;
			    			int vheight = mH - mBitmapMargin;
			    			float scale;
							float dx = 0, dy = 0;
			    		
			    			mDrawMatrix = new Matrix();
			    			
					    	// Scales so the bitmap covers the area and centres the overflow: a
					    	// 200x100 bitmap in a 100x100 view with no margin takes the first
					    	// branch, scale 100/100 = 1, dx = (100 - 200) / 2 = -50, so 50 pixels
					    	// fall outside each side.
					    	if (dwidth * vheight > vwidth * dheight)
					    	{
					    		scale = (float) vheight / (float) dheight; 
					    		dx = (vwidth - dwidth * scale) * 0.5f;
					    	}
					    	else
					    	{
					    		scale = (float) vwidth / (float) dwidth;
					    		dy = (vheight - dheight * scale) * 0.5f;
					    	}

					    	if (mDrawMatrix != null)
					    	{
								mDrawMatrix.setScale(scale, scale);
								mDrawMatrix.postTranslate(dx, dy);
					    	}
				    	}
				    	
				    	canvas.drawBitmap(mBitmap, mDrawMatrix, null);
			    	}
				}
				else if (mMode == 1)
				{
			    	if (celltxtgradient == null)
						loadStatics();
			    	
					if (celltxtgradient != null)
					{
						// The gradient covers the lower two thirds: with mH 300 it spans y 100 to
						// 300.
						Rect rcGradient = new Rect(0, mH/3, mW, mH);
						celltxtgradient.setBounds(rcGradient);
						celltxtgradient.draw(canvas);
					}
				}
			    	
				if (bmpcellpattern == null)
					loadStatics();
				
				if (bmpcellpattern != null)
				{
					int bmpwidth = bmpcellpattern.getWidth();
					int bmpheight = bmpcellpattern.getHeight();
					int yoffset = 0;
					int xoffset = 0;
					
					// Tiles the pattern from the top-left until it covers mW by mH; the last row
					// and column may run past the edge.
					while (yoffset < mH)
					{
						xoffset = 0;
						while (xoffset < mW)
						{
							canvas.drawBitmap(bmpcellpattern, xoffset, yoffset, null);
							xoffset += bmpwidth;
						}
						
						yoffset += bmpheight;
					}
				}
				
				// Darkens everything drawn so far with black at alpha 40 of 255.
				canvas.drawARGB(40, 0, 0, 0);
				
				// Mode 0's gradient is drawn after the pattern and wash, so it sits on top
				// undarkened.
				if (mMode == 0)
				{
			    	if (celltxtgradient == null)
						loadStatics();
			    	
					if (celltxtgradient != null)
					{
						Rect rcGradient = new Rect(0, mH/3, mW, mH);
						celltxtgradient.setBounds(rcGradient);
						celltxtgradient.draw(canvas);
					}
				}
		
				if (mMode < 3)
				{
			        if (cellinactiveborder == null)
			        	loadStatics();
			        
					if (cellinactiveborder != null)
					{
						cellinactiveborder.setBounds(mBounds);
						cellinactiveborder.draw(canvas);
					}
				}
				
				if (mIsPressed)
				{
			        if (cellactiveborder == null)
			        	loadStatics();
			        
					if (cellactiveborder != null)
					{
						cellactiveborder.setBounds(mBounds);
						cellactiveborder.draw(canvas);
					}
				}
			}
		}
	}

   @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int mh = 0;
        int mw = 0;

        // Takes the spec sizes as given whatever the measure mode and rebuilds mBounds; mBounds
        // stays null until the first measure.
        mw = MeasureSpec.getSize(widthMeasureSpec);
        mh = MeasureSpec.getSize(heightMeasureSpec);
        
        setMeasuredDimension(mw, mh);

        mBounds = new Rect(0, 0, mw, mh);
    }
   
    
    @Override
    public boolean onTouchEvent (MotionEvent ev)
    {
		int action = (ev.getAction() & MotionEvent.ACTION_MASK);
		
		boolean bInvalidate = false;
		// The superclass handles the event first and its result is returned, except for an up
		// after a cancelled press.
		boolean bReturn = super.onTouchEvent(ev);
		
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				bInvalidate = true;
				mIsPressed = true;
				mCancelled = false;
			}
			break;
			
			case MotionEvent.ACTION_UP:
			{
				mIsPressed = false;
				if (!mCancelled)
					bInvalidate = true;
				else
					return true;
			}
			break;
			
			case MotionEvent.ACTION_MOVE:
			{
				// Moving outside the bounds cancels the press, so the later up returns true
				// without redrawing.
				if (!mBounds.contains((int)ev.getX(), (int)ev.getY()))
				{
					mIsPressed = false;
					mCancelled = true;
					bInvalidate = true;
				}
			}
			break;
			
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			{
				bInvalidate = true;
				mIsPressed = false;
			}
			break;
		}
		
		if (bInvalidate)
			invalidate();
		return bReturn;
    }

	
}
