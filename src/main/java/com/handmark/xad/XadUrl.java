/*
 * Holds one listing url read from XML: the type comes from the element's attributes at
 * construction, while the display text and click link are set afterwards; all three default to an
 * empty string.
 */
package com.handmark.xad;

import org.xml.sax.Attributes;

/**
 * One url element of a listing: its type attribute (e.g. "profile", "business", "details",
 * "more_info"), the display text and the click-through link.
 */
public class XadUrl
{
	private static final String TYPE = "type";
	private static final String EMPTY = "";

	private String mType = EMPTY;
	private String mDisplay = EMPTY;
	private String mClick = EMPTY;

	/**
	 * A url without a type attribute gets "", which matches no type.
	 */
	public XadUrl(Attributes atts)
	{
		String type = atts.getValue(TYPE);
		if (type != null)
		{
			mType = type;
		}
	}

	public String getType()
	{
		return mType;
	}

	/**
	 * Compares exactly and case-sensitively; a null argument returns false, since mType is never
	 * null.
	 */
	public boolean isType(String type)
	{
		return mType.equals(type);
	}

	public void setDisplay(String display)
	{
		mDisplay = display;
	}

	public String getClick()
	{
		return mClick;
	}

	public void setClick(String click)
	{
		mClick = click;
	}
}
