/*
 * An Enclosure is a typed media attachment with an HTTP status memory and a decode-failure
 * counter. Type tests classify it by MIME prefix or by app-specific tags. getBitmap reads its
 * image bytes from the shared EnclosureImageCache, using a key sized to the target rectangle, and
 * decodes them.
 */
package com.handmark.mpp.data;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

public class Enclosure extends EnclosureBase {
	
	private static final String TAG = "Enclosure";
	
	private String mImageTitle = null;
	/**
	 * Counts consecutive failed decodes of cached bytes. A successful decode resets it to 0, and a
	 * cache miss leaves it unchanged.
	 */
	private int mDecodeAttempts = 0;
	private int mLastError = 0;
	
	public Enclosure() { super(); }
	public Enclosure(String Type, String Url, String storyId) {
		super(Type, Url, storyId);
	}
    public Enclosure(String Type, String Url, String Content, String storyId, String Channel) {
        super(Type, Url, Content, storyId, Channel);
    }
    
	// a resource that was not found (404) has no usable url
	public String getUrl() {
		String rs = null;
		// Only a 404 hides the URL. Any other stored status is logged, and the URL is still
		// returned.
		if (mLastError != 404) {
			if (mLastError != 0) {
				Diagnostics.e(TAG, "getUrl() mLastError=" + mLastError);
			}
			rs = Url;
		}
		return rs;
	}
	
	public void setLastError(int errorcode) {
		// A 200 is stored as 0, so a later success clears an earlier error such as 404 and getUrl
		// returns the URL again.
		mLastError = (errorcode == 200 ? 0 : errorcode); 
	}
    
    public int getImageDecodeAttempts() { return mDecodeAttempts; }
	public void setImageTitle(String value) { mImageTitle = value; }
	public String getImageTitle() { return mImageTitle; }
	
	public boolean isHTML() {
		return Type.equals("text/html");
	}
	public boolean isFullstory() {
		return Type.equals("fs");
	}
	public boolean isThumb() {
		return (Type.equals("thumb") || Type.equals("thumb-direct")); 
	}
	public boolean isTinyImage() {
		return(Type.equals("image-tiny"));
	}
	public boolean isImage() {
		// "image-tiny" is not an image here: it neither starts with "image/" nor equals
		// "image-direct".
		return (Type.startsWith("image/") || Type.equals("image-direct")); 
	}
	public boolean isVideo() {
		return Type.startsWith("video/"); 
	}
	public boolean isApplication() {
		return Type.startsWith("application/"); 
	}
	public boolean isAudio() {
		return Type.startsWith("audio/"); 
	}
	
	public Bitmap getBitmap(Rect rcDest) {
		Bitmap bmp = null;
		try {
			// The cache key is the URL plus the destination size, so each rendered size is cached
			// on its own. For example, Url "a.jpg" with a 100x50 rect gives "a.jpg_100_50".
			StringBuilder b = new StringBuilder();
			b.append(Url);
			if (rcDest != null) {
				b.append("_");
				b.append(rcDest.width());
				b.append("_");
				b.append(rcDest.height());
			}
			byte [] bytes = EnclosureImageCache.getInstance().getImage(b.toString());
			if (bytes != null) {
				bmp = Utils.decodePurgeableByteArray(bytes);
				if (bmp == null) {
					mDecodeAttempts++;
				}
				else {
					mDecodeAttempts = 0;
				}
			}
		}
		catch (OutOfMemoryError ex) {
			Diagnostics.w(TAG, ex);
			Utils.tryMemoryRecovery();
		}
		catch (ArrayIndexOutOfBoundsException ex) {
			Diagnostics.w(TAG, ex);
		}
		catch (Exception e) {
			Diagnostics.w(TAG, e);
		}
		
		return bmp;
	}
}
