/*
 * Base for requests to the channel servlet. The POST adds the auth token when present, the id in
 * mID when one is set, the hashed password and link=1. ProcessResponse gunzips the reply and
 * parses it with CatalogHandler using cache type 1. The result is left in gCacheTemp for
 * getCatalogCache.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class MppChannel extends MppServerBase
{
	private static final String ID = "id";

	protected GroupDataCache gCacheTemp = null;

	/**
	 * When empty, no id parameter is sent.
	 */
	protected String mID = "";

	public MppChannel(ISupportProgress progress)
	{
		super(progress);
		SERVLET = "channel?";
	}

    public GroupDataCache getCatalogCache() {
    	return gCacheTemp;   	
    }
	
	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());

		String auth_t = AppSettings.getInstance().getAuthToken();
		if (auth_t.length() > 0)
			addParam(strBuilder, "auth_t", auth_t);
		
		if (mID.length() != 0)
			addParam(strBuilder, ID, mID);
        addParam(strBuilder, "epw", Utils.hashUnique(UserCache.getInstance().getCurrentUser().getPassword()));
        addParam(strBuilder, "link", "1");
		return strBuilder.toString();
	}
	
	@Override
	public boolean ProcessResponse() throws EOFException {

		try {
	        // Get a SAXParser from the SAXPArserFactory.
			ByteArrayInputStream stm = new ByteArrayInputStream(data);
	        GZIPInputStream gs = new GZIPInputStream(stm);
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();

	        // Get the XMLReader of the SAXParser we created.
	        XMLReader xr = sp.getXMLReader();
	        
	        // Create a new ContentHandler and apply it to the XML-Reader
	        CatalogHandler handler = new CatalogHandler(this, 1);
	        xr.setContentHandler(handler);
	        
	        // Parse the gzipped xml-data of the response.
	        xr.parse(new InputSource(gs));
	        // Assigned only after a complete parse. On failure gCacheTemp stays null or keeps an
	        // earlier result, and the method still returns true.
	        gCacheTemp = handler.getCatalogCache();

		} catch (IOException e) {
			Diagnostics.e(TAG(), e);
		} catch (SAXException e) {
			Diagnostics.e(TAG(), e);
		} catch (ParserConfigurationException e) {
			Diagnostics.e(TAG(), e);
		} catch (Exception e) {
			Diagnostics.e(TAG(), e);
		}
        return true;
	}

}
