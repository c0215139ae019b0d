/*
 * Holds one parsed ad listing. The constructor copies the id, action, bid, rating and review count
 * from the listing element's attributes. While parsing, the SAX handler in XadRequest passes child
 * element text through setProperty and adds urls and attribution as it reaches them. XadView then
 * reads the properties by element name, the numeric rating and review count, and the urls by type.
 */
package com.handmark.xad;

import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;

public class XadListing
{
	private static final String EMPTY = "";

	// Attribute
	private static final String l_id = "l_id";
	private static final String action = "action";
	private static final String bid = "bid";
	private static final String rating = "rating";
	private static final String r_count = "r_count";

	// Elements
	public static final String l_name = "name";
	public static final String s_desc = "s_desc";
	public static final String l_desc = "l_desc";
	public static final String s_name = "s_name";
	public static final String s_num = "s_num";
	public static final String phone = "phone";
	public static final String d_phone = "d_phone";
	public static final String dist = "dist";
	public static final String latitude = "lat";
	public static final String longitude = "long";
	public static final String city = "city";
	public static final String state = "state";
	public static final String zip = "zip";
	public static final String country = "co";
	
	public static final String more_info = "more_info";

	String mID;
	String mAction;
	String mBid;
	String mRating;
	String mReviews;
	/**
	 * Keyed by element local name and holding only non-empty values, so getProperty's empty result
	 * also covers elements that arrived empty.
	 */
	HashMap<String, String> mProperties = new HashMap<String, String>();
	ArrayList<XadUrl> mUrls = new ArrayList<XadUrl>();
	XadAttribution mAttribution = null;
	
	public XadListing(Attributes atts)
	{
		if (atts != null)
		{
			mID = atts.getValue(l_id);
			mAction = atts.getValue(action);
			mBid = atts.getValue(bid);
			mRating = atts.getValue(rating);
			mReviews = atts.getValue(r_count);
		}
	}
	
	public String getID()
	{
		return mID;
	}
	
	public String getAction()
	{
		return mAction;
	}
	
	public String getBid()
	{
		return mBid;
	}
	
	/**
	 * Parses as a float and truncates, so "4.5" gives 4 and a missing or empty attribute gives 0;
	 * XadView fills that many of its five stars.
	 */
	public int getRating()
	{
		return (mRating != null && mRating.length() > 0) ? 
				(int)Float.parseFloat(mRating) : 0;
	}
	
	public int getReviewCount()
	{
		return (mReviews != null && mReviews.length() > 0) ? 
				Integer.parseInt(mReviews) : 0;
	}
	
	public boolean hasLatLong()
	{
		return mProperties.containsKey(latitude) && mProperties.containsKey(longitude);
	}
	
	/**
	 * Joins the two values as "lat,long", e.g. "40.7,-74.0", which XadView places after "geo:".
	 */
	public String getLatLong()
	{
		return mProperties.get(latitude) + "," + mProperties.get(longitude);
	}
	
	public XadAttribution getAttribution()
	{
		return this.mAttribution;
	}
	
	public void setAttribution(XadAttribution attribution)
	{
		mAttribution = attribution;
	}
	
	public void setProperty(String name, String value)
	{
		if (value != null && value.length() > 0)
		{
			// Only the distance is reformatted, printed with one decimal and a " mi" suffix, so a
			// parsed 12 becomes "12.0 mi".
			if (name.equals(dist))
			{
				float distance = Utils.ParseFloat(value);
				value = String.format(mi, distance);
			}
			mProperties.put(name, value);
		}
	}
	
	private static final String mi = "%3.1f mi";
	
	public String getProperty(String name)
	{
		return mProperties.containsKey(name) ? mProperties.get(name) : EMPTY;
	}
	
	public void addUrl(XadUrl url)
	{
		mUrls.add(url);
	}
	
	/**
	 * Returns the first url whose type matches, in the order addUrl received them, or null when
	 * none does.
	 */
	public XadUrl getUrl(String type)
	{
		XadUrl result = null;
		Iterator<XadUrl> iter = mUrls.iterator();
		while (iter.hasNext())
		{
			XadUrl url = iter.next();
			if (url.isType(type))
			{
				result = url;
				break;
			}
		}
		return result;
	}
}
