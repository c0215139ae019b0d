/*
 * Draws a channel tab in three layers: a fill in the channel color, a nine-patch plate chosen by
 * the current state, and an optional tiled cell-pattern bitmap. When the tab is flat the fill
 * covers the whole canvas; otherwise it is a rounded rectangle inset from the edges. The plate and
 * pattern images, the per-color shapes and the default height are static, so every instance shares
 * them. The images load lazily on first draw, and clearStatics drops them so the next draw reloads
 * them. The state setters only change fields; resetState and onTouchEvent are the only paths here
 * that call invalidate.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;

import java.util.HashMap;

public class GatewayChannelOverlay extends View {
	
	private static final String TAG = "GatewayChannelOverlay";
	private static NinePatchDrawable drawableactive=null;
	private static NinePatchDrawable drawableinactive=null;
	private static NinePatchDrawable drawablepressed=null;
	private static NinePatchDrawable drawableactive_flat=null;
	private static NinePatchDrawable drawableinactive_flat=null;
	private static NinePatchDrawable drawablepressed_flat=null;
	private static Bitmap bmpcellpattern=null;
	private int mChannelColor=0;
	private int mState=0;
	private int mHeight=0;
	private static final int ACTIVE=1;
	private static final int INACTIVE=2;
	private static final int PRESSED=3;
	private boolean mIsFlat=false;
	private boolean mAlwaysActive=false;
	private boolean mSelected=false;
	private boolean mUseCellPattern=true;
	/**
	 * Default measured height, shared by all instances; 0 means not yet computed.
	 */
	private static int mViewHeight = 0;
	private static HashMap<Integer, Drawable> colorDrawables = null;
	
	public GatewayChannelOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only the first constructed instance computes the height. On a large medium-density
		// layout the value 56 is used as is, without getDIP.
		if (mViewHeight == 0) {
			if (Configuration.isXLargeLayout()) {
				mViewHeight = Utils.getDIP(56);
			} else if (Configuration.isLargeLayout()) {
				if (Configuration.isMediumDensity()) {
					mViewHeight = 56;
				} else {					
					mViewHeight = Utils.getDIP(38);
				}
			} else {
				mViewHeight = Utils.getDIP(42);
			}
		}
	}

	/**
	 * Each shared image is fetched only while its field is null, so after the first success
	 * repeated calls cost only null checks. An error partway leaves the later fields null until a
	 * later call retries them. getStateDrawable can then return null, and onDraw skips the plate.
	 */
	private void loadStatics() {
		Resources res = getContext().getResources();	
		try {
			if(drawableactive==null)
				drawableactive=(NinePatchDrawable)res.getDrawable(R.drawable.ch_active);
			if(drawableinactive==null)
				drawableinactive=(NinePatchDrawable)res.getDrawable(R.drawable.ch_inactive);
			if(drawablepressed==null)
				drawablepressed=(NinePatchDrawable)res.getDrawable(R.drawable.ch_pressed);
			if(drawableactive_flat==null)
				drawableactive_flat=(NinePatchDrawable)res.getDrawable(R.drawable.ch_active_flat);
			if(drawableinactive_flat==null)
				drawableinactive_flat=(NinePatchDrawable)res.getDrawable(R.drawable.ch_inactive_flat);
			if(drawablepressed_flat==null)
				drawablepressed_flat=(NinePatchDrawable)res.getDrawable(R.drawable.ch_pressed_flat);
			if(bmpcellpattern==null) {
				Drawable cellPattern = res.getDrawable(R.drawable.story_cell_pattern);
				// If the resource is not a BitmapDrawable, bmpcellpattern stays null and onDraw
				// skips tiling.
				if (cellPattern instanceof BitmapDrawable)
					bmpcellpattern=((BitmapDrawable)cellPattern).getBitmap();
			}
		} catch(OutOfMemoryError ome) {
			ome.printStackTrace();					
			GatewayApp.tryMemoryRecovery();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Instances keep working after this call: getStateDrawable reloads the images and onDraw
	 * recreates the color map.
	 */
	public static void clearStatics() {
		drawableactive=null;
		drawableinactive=null;
		drawablepressed=null;
		drawableactive_flat=null;
		drawableinactive_flat=null;
		drawablepressed_flat=null;
		bmpcellpattern=null;
		if (colorDrawables != null) {
			colorDrawables.clear();
			colorDrawables = null;
		}
	}

	public void setUseCellPattern(boolean usepattern) {
		mUseCellPattern=usepattern;
	}
	
	public void setHeight(int height) {
		mHeight = height;
	}
	
	/**
	 * Drops any pressed or active state to INACTIVE unless the tab is always active.
	 */
	public void setIsFlat(boolean flat) {
		mIsFlat=flat;
		if(!mAlwaysActive)
			setInactive();
	}
	
	/**
	 * Sets ACTIVE whatever the argument is, so passing false leaves mState ACTIVE until another
	 * setter, resetState or a touch release changes it.
	 */
	public void setAlwaysActive(boolean always) {
		mAlwaysActive=always;
		setActive();
	}
	
	public void setSelected(boolean selected) {
		mSelected=selected;
		if(selected)
			setActive();
		else
			setInactive();
	}
	 
	/**
	 * Sets a state only when none has been set yet (0), so changing the color keeps a current
	 * pressed or active look.
	 */
	public void setChannelColor(int color) {
		if(mState==0)
			setInactive();
		mChannelColor=color;
	}
	
	public void resetState() {
		if(mAlwaysActive)
			setActive();
		else
			setInactive();
		invalidate();
	}
	
	private void setActive() {
		mState = ACTIVE;
	}
	
	private void setInactive() {
		mState = INACTIVE;
	}
	
	private void setPressed() {
		mState = PRESSED;
	}
	
	/**
	 * PRESSED takes priority over everything. Otherwise selected, always-active or ACTIVE give the
	 * active plate, and INACTIVE gives the inactive one. State 0 with neither flag returns null.
	 * mIsFlat picks the _flat variant in each case.
	 */
	private Drawable getStateDrawable() {
		loadStatics();
		if (mState == PRESSED)
			return mIsFlat ? drawablepressed_flat : drawablepressed;
		else if (mSelected || mAlwaysActive || mState == ACTIVE)
			return mIsFlat ? drawableactive_flat : drawableactive;
		else if (mState == INACTIVE)
			return mIsFlat ? drawableinactive_flat : drawableinactive;
		return null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int mw=getWidth();
		int mh=getHeight();
		
		Rect r=new Rect(0, 0, mw, mh);
		int alpha = Color.alpha(mChannelColor);
		int red = Color.red(mChannelColor);
		int green = Color.green(mChannelColor);
		int blue = Color.blue(mChannelColor);
		
		if(mIsFlat)
			canvas.drawARGB(alpha, red, green, blue);
		else {
			Drawable drawable = null;
			// Shapes are cached by color value and shared by all instances, so each distinct color
			// builds its ShapeDrawable once. The map grows with every new color it sees.
			if (colorDrawables == null)
				colorDrawables = new HashMap<Integer, Drawable>();
			if (colorDrawables.containsKey(mChannelColor))
				drawable = colorDrawables.get(mChannelColor);
			else {
				float radii[] = {5,5,5,5,5,5,5,5};
				RoundRectShape rs = new RoundRectShape(radii, null, null);
				ShapeDrawable sd = new ShapeDrawable(rs);
				sd.getPaint().setColor(mChannelColor);
				drawable = sd;
				colorDrawables.put(mChannelColor, drawable);
			}
			if (drawable != null) {
				// Insets the shape by 4 pixels on the left, right and bottom and 5 on top. For
				// example, a 100x42 view is filled from (4,5) to (96,38).
				r = new Rect(r.left + 4, r.top + 5, r.right - 4, r.bottom - 4);
				drawable.setBounds(r);
				drawable.draw(canvas);
			}
		}
		
		Drawable drawableplate = getStateDrawable();
		if(drawableplate != null) {
			drawableplate.setBounds(0,0,mw,mh);
			drawableplate.draw(canvas);
		}
		
		// Tiles row by row from the left edge, starting 4 pixels down unless flat. Tiles on the
		// right and bottom rows may extend past the view.
		if(mUseCellPattern && bmpcellpattern!=null) {
			int bmpwidth=bmpcellpattern.getWidth();
			int bmpheight=bmpcellpattern.getHeight();
			
			int xoffset=0;
			int yoffset= mIsFlat ? 0 : 4;
			int xcounter=0;
			
			while(yoffset<mh) {
				xoffset=0;
				xcounter=0;
				while(xoffset<mw) {
					canvas.drawBitmap(bmpcellpattern, xoffset, yoffset, null);
					xoffset+=bmpwidth;
					xcounter++;
					// Ends the whole draw once a row exceeds 100 tiles. This bounds the loop for a
					// zero-width bitmap or a very wide view. For example, a 10-pixel tile on a
					// 1200-pixel view stops after 101 tiles at x=1010.
					if(xcounter>100) {
						Diagnostics.e(TAG, "xcounter > 100 exceeded! mw="+mw);
						return;
					}
				}
				yoffset+=bmpheight;
			}
		}
		
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the full width from the spec whatever its mode. The height is fixed: setHeight's
		// value when nonzero, else the shared default.
		int height = mViewHeight;
		if (mHeight != 0) {
			height = mHeight;
		}
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		boolean bReturn;
		
		boolean bInvalidate = false;
		// DOWN shows the pressed plate only for clickable views. UP, CANCEL and OUTSIDE always set
		// INACTIVE, but selected or always-active tabs still draw the active plate.
		switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                if(isClickable()) {
                	bInvalidate = true;
                	setPressed();
                }
                break;
            }
            case MotionEvent.ACTION_UP : {
            	bInvalidate = true;
            	setInactive();
            	break;
            }
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_OUTSIDE: {
	        	setInactive();
	        	bInvalidate = true;
	        	break;
	        }
		}
		// Super runs after the state change, so click handling still happens and its result is
		// returned. A repaint is requested only for the handled actions.
		bReturn = super.onTouchEvent(ev);
		if(bInvalidate)
			invalidate();
		return bReturn;
	}
}
