/*
 * The AttributesImpl copy constructor duplicates every name, type and value, so the copy is
 * unaffected when the parser moves on.
 */
package com.handmark.mpp.data;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A copy of an element's SAX attributes that stays valid after startElement returns (the parser
 * reuses its own Attributes object).
 */
public class saxAttributesWrapper extends AttributesImpl
{
	public saxAttributesWrapper(Attributes atts)
	{
		super(atts);
	}
}
