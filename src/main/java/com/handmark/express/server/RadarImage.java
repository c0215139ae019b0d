/*
 * Requests a radar image for one item from a weather page of the proxy server and turns the
 * returned bytes into a bitmap. ConstructURL builds the request from the base class's URL and
 * common components for the radar command, then appends the URL-encoded item id and the device
 * screen size in pixels. getBitmap decodes whatever bytes sit in the inherited data field, and
 * returns null when there are none or they cannot be decoded.
 */
package com.handmark.express.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.handmark.express.common.NoAccountException;
import com.handmark.express.common.ProxyServerBase;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RadarImage extends ProxyServerBase
{
    /**
     * Command name passed to the base class when it builds the common URL parameters.
     */
    private String Command = "w_radar";
    private String mItemId = "";

	public RadarImage(final ISupportProgress activity, String itemId)
    {
        super(activity);
        mBasePage = "express30_weather.php?";
        mItemId = itemId;
    }

    /**
     * Used to convert the returned bytes into a bitmap.
     * @return the returned data as a Bitmap, or null if it could not be decoded.
     */
    public Bitmap getBitmap() 
    {
    	Bitmap bitmap = null;
    	try
    	{
	    	if (data != null)
	    	{
	    		// decodeByteArray also returns null for bytes that are not a readable image, so
	    		// callers must handle null either way.
	    		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
	    	}
    	}
		catch(OutOfMemoryError err)
    	{
    		// Catching OutOfMemoryError lets an oversized image end as a null bitmap instead of a
    		// crash.
    		Diagnostics.w("ProxyServerBase", err);
    	}
    	catch(ArrayIndexOutOfBoundsException e)
    	{
    		Diagnostics.w("ProxyServerBase", e);
    	}
    	catch(RuntimeException e1)
    	{
    		Diagnostics.w("ProxyServerBase", e1);
    	}
    	return bitmap;
    }

	@Override
	protected String ConstructURL(){
		StringBuilder strBuilder = new StringBuilder();
		try
		{
			strBuilder.append(super.ConstructURL());
			strBuilder.append(super.ConstructCommonURLComponents(Command));
			strBuilder.append("&p1=");
			// If the charset name is rejected, the catch below logs the error and the URL is
			// returned as built so far, without the item id or screen size.
			strBuilder.append(URLEncoder.encode(mItemId, "UTF8"));
			WindowManager wMgr = (WindowManager) Configuration.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		    DisplayMetrics dm = new DisplayMetrics();
		    wMgr.getDefaultDisplay().getMetrics(dm);
		    // Requests an image sized to the full display, e.g. a 480 by 800 pixel screen appends
		    // "&ims=480x800".
		    strBuilder.append("&ims=").append(dm.widthPixels).append("x").
		    append(dm.heightPixels);
		}
		catch(NoAccountException e)
		{
            Diagnostics.e("ProxyServerBase", "No account");
            if(mProgress != null)
            	mProgress.onAccountError(this);
        	// Resetting the builder makes the method return an empty string when there is no
        	// account.
        	strBuilder = new StringBuilder();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return strBuilder.toString();
	}
}
