/*
 * Builds an image request in one of two modes. The four-argument constructor targets the image
 * servlet with a POST of size and format parameters. The URL constructor turns POST off, so
 * ConstructPOST yields null and the given URL is used as set. ProcessResponse keeps the raw bytes
 * in Image without decoding them.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.util.Utils;

import java.io.EOFException;

// Retrieves an image, either converted through the image servlet
//   or fetched directly from a given URL.

public class MppImage extends MppServerBase
{
	private static final String TAG = "MppImage";
	private static final String IM = "im";
	private static final String URL = "url";
	private static final String WIDTH = "w";
	private static final String HEIGHT = "h";
	private static final String IMAGEFORMAT = "if";
	private static final String SCHK = "schk";
	private static final String ICON_PROTOCOL = "icon://";
	private static final String JPEG = "jpeg";
	private static final String PNG = "png";
	private static final String ICON = "icon";
	
	private String mImageUrl = "";
	private String mImageFormat = JPEG;
	private int mWidth = 0;
	private int mHeight = 0;
	public byte[] Image = null;
	private boolean mSizeCheck = true;

	public MppImage(ISupportProgress iProgress, String imageUrl, int iWidth, int iHeight)
	{
		super(iProgress);
		mImageUrl = imageUrl;
		mWidth = iWidth;
		mHeight = iHeight;
		if (imageUrl.startsWith(ICON_PROTOCOL))
			mImageFormat = ICON;
		else if (imageUrl.toLowerCase().contains(".png"))
			mImageFormat = PNG;
		mZeroBytesAllowed = false;
		mRetryCount = 3; 
		
		SERVLET = "image?";
	}
	
	public MppImage(String url)
	{
		super(null);
		mDo_post = false;
		mUrl = url;
		mContentType = "";
		mZeroBytesAllowed = false;
		mRetryCount = 3;
	}

	@Override
	protected String TAG()
	{
		return MppImage.TAG;
	}
	
    @Override
    protected String ConstructPOST()
    {
    	if (!mDo_post)
    	{
    		return null;
    	}
    	
    	StringBuilder strBuilder = new StringBuilder();
    	strBuilder.append(super.ConstructPOST());
    	addParam(strBuilder, "fmt", IM);
    	addParam(strBuilder, "epw", Utils.hashUnique(UserCache.getInstance().getCurrentUser().getPassword()));
    	addParam(strBuilder, URL, mImageUrl);
    	addParam(strBuilder, WIDTH, "" + mWidth);
    	addParam(strBuilder, HEIGHT, "" + mHeight);
    	if (!mImageFormat.equals(ICON))
    	{
	    	addParam(strBuilder, IMAGEFORMAT, mImageFormat);	// no image format sent for an icon
	    	if (mSizeCheck)
	    		addParam(strBuilder, SCHK, "1");
    	}
    	
    	return strBuilder.toString();
    }
    
    /**
     * Joins the URL and the POST parameters into one string, so a servlet request can be expressed
     * as a single address.
     */
    public String getFormattedUrl()
    {
    	return ConstructURL() + ConstructPOST();
    }
    
    /**
     * Only affects non-icon requests, since for icons the schk parameter is skipped along with the
     * format.
     */
    public void setSizeCheck(boolean includeSizeCheck)
    {
    	mSizeCheck = includeSizeCheck;
    }
    
	@Override
	public int getCallId()
	{
		return SuperCallConstants.MppImage;
	}
	
    @Override
    public boolean ProcessResponse() throws EOFException 
    {
    	Image = data;
        return true;
    }
}
