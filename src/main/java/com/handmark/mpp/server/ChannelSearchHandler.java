/*
 * Extends the catalog parser to capture the bookmark order block of a channel search response.
 * Inside an order element, bookmark start tags only add their prefixed id to a comma-separated
 * list. Everything outside that block is parsed by CatalogHandler with cache type 5.
 */
package com.handmark.mpp.server;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ChannelSearchHandler extends CatalogHandler {
	private static final String tagOrder = "order";
	
	StringBuilder sbOrder = new StringBuilder();
	/**
	 * True between the start and end of an order element.
	 */
	boolean bOrder = false;
	
    public ChannelSearchHandler(MppServerBase ps)
    {
    	super(ps, 5);
    }
    
	public String getBookmarkOrder() {
		return sbOrder.toString();
	}
    
	@Override
	public void startElement(String uri, String name, String qName,
			Attributes atts) {
		
		
		if (name.equals(tagOrder)) {
			bOrder = true;
		}
		else
			if (bOrder) {
				if (name.equals(tagBookmark)) {
					// Ids are prefixed as in CatalogHandler, so ids 7 then 9 yield "G7,G9".
					String bID = grpPrfx + atts.getValue(attr_id);
				        if (sbOrder.length() > 0)
				        	sbOrder.append(",");
				        sbOrder.append(bID);
				}
			}
			else
				super.startElement(uri, name, qName, atts);
	}
	
	@Override
	public void endElement(String uri, String name, String qName)
			throws SAXException {
		
		// End tags inside an order element are not passed to the parent handler.
		if (name.equals(tagOrder))
			bOrder = false;
		else if (!bOrder)
			super.endElement(uri, name, qName);
	}
	
}
