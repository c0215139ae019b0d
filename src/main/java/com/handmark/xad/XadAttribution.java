/*
 * Mutable holder built from the SAX attributes of the attribution element; its text and image url
 * are set afterwards, as child elements are read, and both default to an empty string.
 */
package com.handmark.xad;

import org.xml.sax.Attributes;

/**
 * The attribution element of a response or of one listing: the provider's text and image url,
 * both read from child elements.
 */
public class XadAttribution
{
	private String mText = "";
	private String mImageUrl = "";

	/**
	 * The element's attributes carry nothing the app reads.
	 */
	public XadAttribution(Attributes atts)
	{
	}

	public void setText(String text)
	{
		mText = text;
	}

	public void setImageUrl(String imageUrl)
	{
		mImageUrl = imageUrl;
	}
}
