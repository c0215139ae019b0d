/*
 * Finds the cached image bytes or bitmap for an enclosure at the pixel size one layout pane needs
 * on this device. getRectSizeForPane picks that size from the screen class, the current
 * orientation, the layout number and the pane index. getImageBytes uses the width and height as
 * part of the EnclosureImageCache key. getBitmap decodes those bytes and, if decoding yields
 * nothing, retries with a sibling layout's size.
 */
package com.handmark.mpp.data;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

public class ImageFactory {
	
    private static final String TAG = "ImageFactory";

	/**
	 * Screen-class flags are read once, when the class loads, so a later change in Configuration
	 * is not seen; orientation, by contrast, is asked on every size lookup.
	 */
	private static final boolean isXLarge = Configuration.isXLargeLayout();
	private static final boolean isLarge = Configuration.isLargeLayout();
	private static final boolean isMedPhone = Configuration.isMediumPhone();
	
	/**
	 * Returns null when enc is null or when the cache holds nothing for that url and size. The
	 * size lookup never returns null, because unknown layouts fall back to a default rect.
	 */
	public static byte[] getImageBytes(Enclosure enc, int layout, int pane) {

		byte[] bytes = null;
		
		if (enc != null) {
			// get size, then delegate to EnclosureImageCache
			Rect size = getRectSizeForPane(layout, pane);
			String url = enc.getUrl();
			final int w = size.width();
			final int h = size.height();
			// Key is url, width and height joined by underscores; for example url "a.jpg", layout
			// 4, portrait on an xlarge screen gives 400x300 and the key "a.jpg_400_300".
			bytes = EnclosureImageCache.getInstance().getImage(url + "_" + w + "_" + h);
		}
			
		return bytes;
	}

	/**
	 * Decodes the cached bytes for the pane; on a decode failure it recurses into another layout's
	 * size through the switch below.
	 */
	public static Bitmap getBitmap(Enclosure enc, int layout, int pane) {

		Bitmap bmp = null;

		byte[] bytes = getImageBytes(enc, layout, pane);
		if (bytes != null) {
			// decode as a purgeable bitmap if possible
			bmp = Utils.decodePurgeableByteArray(bytes);
			if (bmp != null) {
				return bmp;
			}
		} else {
			// Missing bytes end the lookup here, so the layout fallbacks below run only when bytes
			// exist but decoding them returned null.
			return null;
		}
		
		// cannot return the regular layout's image. it's not available on this device
		switch (layout) {
		// Every fallback chain ends at layout 1 pane 0, which breaks out of the switch; for
		// example layout 2 goes to 3/0, then 4/0, then 1/0, then null, so there are at most four
		// calls.
		case 1:
			// second pane falls back to layout 4's image
			if (pane == 1) {
				bmp = getBitmap(enc, 4, 0);
				return bmp;
			}
			break;
		case 2:
			bmp = getBitmap(enc, 3, 0);
			return bmp;
		case 3:
			// first pane falls back to layout 4's image
			if (pane == 0) {
				bmp = getBitmap(enc, 4, 0);
				return bmp;
			}
			break;
		case 4:
			// the bitmap will be scaled by the container...
			bmp = getBitmap(enc, 1, 0);
			return bmp;
		}
		
		// Reached by layout 1 pane 0, layout 3 with a pane other than 0, and any layout number
		// outside 1 to 4.
		return null;
	}
	
	/**
	 * Returns a new Rect at origin 0,0 for each call, so callers may change it. Branches go by
	 * screen class (xlarge, then large, then medium phone, then other phones), then layout, then
	 * orientation where it matters, then pane. Layouts 0, 2, 4 and 5 ignore the pane, and layout 5
	 * and the grid layouts 11 to 14 ignore orientation. Pane values other than 0 (and 1 on grids
	 * 11 and 14) take the last else branch.
	 */
	public static Rect getRectSizeForPane(int layout, int pane) {
		
		Rect r = null;
		
		if (isXLarge) {
			
			switch (layout) {

			case 0: // lead_under

				if (Configuration.isPortrait()) {
					r = new Rect(0,0,244,250);
				}
				else {
					r = new Rect(0,0,299,250);
				}
				
				break;
				
			// The two pane widths add up to the full width of layout 5: portrait gives 480 + 320 =
			// 800, which matches lead_under_edge's width.
			case 1: // lead_over
				if (Configuration.isPortrait()) {
					if (pane == 0) {
						r = new Rect(0,0,480,300);
					}
					else {
						r = new Rect(0,0,320,300);
					}
				} else {
					if (pane == 0) {
						r = new Rect(0,0,768,300);
					}
					else {
						r = new Rect(0,0,512,300);
					}
				}
				break;
				
			case 2: // lead_left
				if (Configuration.isPortrait()) {
					r = new Rect(0,0,267,300);
				}
				else {
					r = new Rect(0,0,427,300);
				}
				break;
				
			case 3: // lead_right
				if (Configuration.isPortrait()) {
					if (pane == 0) {
						r = new Rect(0,0,320,300);
					}
					else {
						r = new Rect(0,0,480,300);
					}
				} else {
					if (pane == 0) {
						r = new Rect(0,0,512,300);
					}
					else {
						r = new Rect(0,0,768,300);
					}
				}
				break;
				
			case 4: // lead_alone
				if (Configuration.isPortrait()) {
					r = new Rect(0,0,400,300);
				}
				else {
					r = new Rect(0,0,640,300);
				}
				break;
				
			case 5: // lead_under_edge
				r = new Rect(0,0,800,300);
				break;
				
			// Grid pane heights add up to pane 0's height: 360 + 240 = 600. Layout 14 below uses
			// the same two heights with panes 1 and 2 swapped.
			case 11: // grid_2
				if (pane == 0) {
					r = new Rect(0,0,640,600);
				}
				else if (pane == 1) {
					r = new Rect(0,0,640,360);
				}
				else {
					r = new Rect(0,0,640,240);
				}				
				break;
				
			case 12: // grid_wide/narrow
				if (pane == 0) {
					r = new Rect(0,0,640,600);
				}
				else {
					r = new Rect(0,0,640,200);
				}					
				break;
				
			case 13: // grid_1/2
				if (pane == 0) {
					r = new Rect(0,0,640,600);
				}
				else {
					r = new Rect(0,0,640,300);
				}
				
				break;
				
			case 14: // grid_2
				if (pane == 0) {
					r = new Rect(0,0,640,600);
				}
				else if (pane == 1) {
					r = new Rect(0,0,640,240);
				}
				else {
					r = new Rect(0,0,640,360);
				}					
				
				break;
				
			}
			
			
		}
		else if (isLarge) {
			
			switch (layout) {

			case 0: // lead_under

				if (Configuration.isPortrait()) {
					r = new Rect(0,0,213,180);
				}
				else {
					r = new Rect(0,0,244,180);
				}
				
				break;
				
			case 1: // lead_over
				if (Configuration.isPortrait()) {
					if (pane == 0) {
						// Most large-screen heights carry an extra pixel, so this rect is 360x251
						// and its cache key ends in "_251", not "_250".
						r = new Rect(0,0,360,250+1);
					}
					else {
						r = new Rect(0,0,240,250+1);
					}
				} else {
					if (pane == 0) {
						r = new Rect(0,0,615,250+1);
					}
					else {
						r = new Rect(0,0,410,250+1);
					}
				}
				break;
				
			case 2: // lead_left
				if (Configuration.isPortrait()) {
					r = new Rect(0,0,200,250+1);
				}
				else {
					r = new Rect(0,0,341,250+1);
				}
				break;
				
			case 3: // lead_right
				if (Configuration.isPortrait()) {
					if (pane == 0) {
						r = new Rect(0,0,240,250+1);
					}
					else {
						r = new Rect(0,0,360,250+1);
					}
				} else {
					if (pane == 0) {
						r = new Rect(0,0,409,250+1);
					}
					else {
						r = new Rect(0,0,615,250+1);
					}
				}
				break;
				
			case 4: // lead_alone
				if (Configuration.isPortrait()) {
					r = new Rect(0,0,300,250+1);
				}
				else {
					r = new Rect(0,0,512,250+1);
				}
				break;
				
			case 5: // lead_under_edge
				r = new Rect(0,0,600,250+1);
				break;				
				
			case 11: // grid_2
				if (pane == 0) {
					r = new Rect(0,0,512,500+1);
				}
				else if (pane == 1) {
					r = new Rect(0,0,512,300+1);
				}
				else {
					r = new Rect(0,0,512,200);
				}
				
				break;
				
			case 12: // grid_wide/narrow
				if (pane == 0) {
					r = new Rect(0,0,512,500+1);
				}
				else {
					r = new Rect(0,0,512,166+1);
				}
				
				break;
				
			case 13: // grid_1/2
				if (pane == 0) {
					r = new Rect(0,0,512,500+1);
				}
				else {
					r = new Rect(0,0,512,250);
				}
				
				break;
				
			case 14: // grid_2
				if (pane == 0) {
					r = new Rect(0,0,512,500+1);
				}
				else if (pane == 1) {
					r = new Rect(0,0,512,200+1);
				}
				else {
					r = new Rect(0,0,512,300);
				}
				
				break;				
			}
			
		}
		else {
		
			// Medium-phone sizes are about two thirds of the other phone sizes below; for example
			// lead_under portrait is 142x120 here against 213x180.
			if (isMedPhone) {
				
				switch (layout) {
				
				case 0: // lead_under
					if (Configuration.isPortrait()) {
						r = new Rect(0,0,142,120);
					}
					else {
						r = new Rect(0,0,163,120);
					}
					break;

				case 1: // lead_over
					if (Configuration.isPortrait()) {
						if (pane == 0) {
							r = new Rect(0,0,192,120);
						}
						else {
							r = new Rect(0,0,128,120);
						}
					} else {
						if (pane == 0) {
							r = new Rect(0,0,320,120);
						}
						else {
							r = new Rect(0,0,213,120);
						}
					}
					break;
					
				case 2: // lead_left
					if (Configuration.isPortrait()) {
						r = new Rect(0,0,106,120);
					}
					else {
						r = new Rect(0,0,178,120);
					}
					break;
					
				case 3: // lead_right
					if (Configuration.isPortrait()) {
						if (pane == 0) {
							r = new Rect(0,0,128,120);
						}
						else {
							r = new Rect(0,0,192,120);
						}
					} else {
						if (pane == 0) {
							r = new Rect(0,0,213,120);
						}
						else {
							r = new Rect(0,0,320,120);
						}
					}
					break;
					
				case 4: // lead_alone
					if (Configuration.isPortrait()) {
						r = new Rect(0,0,160,120);
					}
					else {
						r = new Rect(0,0,267,120);
					}
					break;

				case 5: // lead_under_edge
					r = new Rect(0,0,320,120);
					break;
					
				case 11: // grid_2
					if (pane == 0) {
						r = new Rect(0,0,160,240);
					}
					else if (pane == 1) {
						r = new Rect(0,0,160,144);
					}
					else {
						r = new Rect(0,0,160,96);
					}
					
					break;
					
				case 12: // grid_wide/narrow
					if (pane == 0) {
						r = new Rect(0,0,160,240);
					}
					else {
						r = new Rect(0,0,160,80);
					}
					
					break;
					
				case 13: // grid_1/2
					if (pane == 0) {
						r = new Rect(0,0,160,240);
					}
					else {
						r = new Rect(0,0,160,120);
					}
					
					break;
					
				case 14: // grid_2
					if (pane == 0) {
						r = new Rect(0,0,160,240);
					}
					else if (pane == 1) {
						r = new Rect(0,0,160,96);
					}
					else {
						r = new Rect(0,0,160,144);
					}
					
					break;				
				}
				
			}
			else {
			
				switch (layout) {
				
				case 0: // lead_under
					if (Configuration.isPortrait()) {
						r = new Rect(0,0,213,180);
					}
					else {
						r = new Rect(0,0,244,180);
					}
					break;
					
				case 1: // lead_over
					if (Configuration.isPortrait()) {
						if (pane == 0) {
							r = new Rect(0,0,288,180);
						}
						else {
							r = new Rect(0,0,192,180);
						}
					} else {
						if (pane == 0) {
							r = new Rect(0,0,480,180);
						}
						else {
							r = new Rect(0,0,320,180);
						}
					}
					break;
					
				case 2: // lead_left
					if (Configuration.isPortrait()) {
						r = new Rect(0,0,160,180);
					}
					else {
						r = new Rect(0,0,267,180);
					}
					break;
					
				case 3: // lead_right
					if (Configuration.isPortrait()) {
						if (pane == 0) {
							r = new Rect(0,0,192,180);
						}
						else {
							r = new Rect(0,0,288,180);
						}
					} else {
						if (pane == 0) {
							r = new Rect(0,0,320,180);
						}
						else {
							r = new Rect(0,0,480,180);
						}
					}
					break;
					
				case 4: // lead_alone
					if (Configuration.isPortrait()) {
						r = new Rect(0,0,240,180);
					}
					else {
						r = new Rect(0,0,400,180);
					}
					break;
	
				case 5: // lead_under_edge
					r = new Rect(0,0,480,180);
					break;
					
				case 11: // grid_2
					if (pane == 0) {
						r = new Rect(0,0,240,360);
					}
					else if (pane == 1) {
						r = new Rect(0,0,240,216);
					}
					else {
						r = new Rect(0,0,240,144);
					}
					
					break;
					
				case 12: // grid_wide/narrow
					if (pane == 0) {
						r = new Rect(0,0,240,360);
					}
					else {
						r = new Rect(0,0,240,120);
					}
					
					break;
					
				case 13: // grid_1/2
					if (pane == 0) {
						r = new Rect(0,0,240,360);
					}
					else {
						r = new Rect(0,0,240,180);
					}
					break;
					
				case 14: // grid_2
					if (pane == 0) {
						r = new Rect(0,0,240,360);
					}
					else if (pane == 1) {
						r = new Rect(0,0,240,144);
					}
					else {
						r = new Rect(0,0,240,216);
					}
					
					break;				
				}

			}
			
		}
	
		// Only a layout number without a case in the chosen switch, such as 6 to 10, leaves r
		// null; it is logged and given a per-screen-class default. Both phone classes get the same
		// 267x180.
		if (r == null) {
			Diagnostics.w(TAG, "rect == null, layout="+layout);
			if (isXLarge) {
				r = new Rect(0,0,480,300);
			}
			else if (isLarge) {
				r = new Rect(0,0,512,250+1);
			}
			else {
				if (isMedPhone) {
					r = new Rect(0,0,267,180);
				}
				else {
					r = new Rect(0,0,267,180);
				}
			}

		}
		
		return r;
	}
	
	
}
