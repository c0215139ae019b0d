/*
 * Builds the parameter Bundle for Facebook requests, using the key names from FacebookUtil. Each
 * setter writes one key, and calling it again overwrites that key. Time bounds are added only for
 * positive millisecond timestamps, formatted with Date.toGMTString. Limit and offset are stored as
 * decimal strings.
 */
package com.handmark.facebook;

import android.os.Bundle;

import java.util.Date;

public class PostBundle {
	private Bundle bundle;

	public PostBundle()
	{
		bundle = new Bundle();
	}
	
	public void setTitle(String title)
	{
		// Title goes into "caption" and setMessage goes into "description"; only setUserMessage
		// writes the "message" key.
		bundle.putString(FacebookUtil.CAPTION, title);
	}
	
	public void setMessage(String message)
	{
		bundle.putString(FacebookUtil.DESCRIPTION, message);
	}
	
	public void setUserMessage(String message)
	{
		bundle.putString(FacebookUtil.MESSAGE, message);
	}
	
	public void setLink(String link)
	{
		bundle.putString(FacebookUtil.LINK, link);
	}
	
	public void setThumbImage(String thumb)
	{
		bundle.putString(FacebookUtil.PICTURE, thumb);
	}
	
	public void setAsDeleteMethod()
	{
		bundle.putString(FacebookUtil.METHOD, FacebookUtil.DELETE);
	}
	public Bundle getBundle() {
		return bundle;
	}
	
	public void setUpdatesSince(long lastUpdated)
	{
		// Zero or negative means no lower bound, and the key stays absent.
		if(lastUpdated > 0)
		{
			String date = new Date(lastUpdated).toGMTString();
			bundle.putString(FacebookUtil.SINCE_PARAM, date);
		}
	}
	
	public void setUpdatesBefore(long lastUpdated)
	{
		if(lastUpdated > 0)
		{
			String date = new Date(lastUpdated).toGMTString();
			bundle.putString(FacebookUtil.UNTIL_PARAM, date);
		}
	}
	
	public void setLimit(int returnedLimit)
	{
		bundle.putString(FacebookUtil.LIMIT, String.valueOf(returnedLimit));
	}
	
	public void setOffset(int offset)
	{
		bundle.putString(FacebookUtil.OFFSET, String.valueOf(offset));
	}
}
