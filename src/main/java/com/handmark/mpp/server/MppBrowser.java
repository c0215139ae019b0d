/*
 * Requests the catalog from the browser servlet and parses the gzipped XML reply into a temporary
 * GroupDataCache through CatalogHandler. enableFeatured or enablePublic must be called before the
 * request. Each adds its flag to the POST and picks the cache type passed to the handler. After
 * ProcessResponse, the parsed cache is available from getCatalogCache.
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

public class MppBrowser extends MppServerBase {

	private static final String FEATURED = "featured";
	private static final String PUBLIC = "public";

	private static final String TAG = "MppBrowser";
	
	private GroupDataCache gCacheTemp = null;
	private boolean mUsesPublic = false;
	private boolean mUsesFeatured = false;
	/**
	 * Cache type handed to CatalogHandler. It stays 2 unless an enable method changes it. If both
	 * enable methods are called, the later call sets the type while both flags stay on.
	 */
	private int mCacheType = 2;

	public MppBrowser(ISupportProgress iProgress)
	{
		super(iProgress);
		SERVLET = "browser?";
	}
		
	@Override
	protected String TAG() {
		return TAG;
	}
	
	public void enableFeatured() {
		mCacheType = 4;
		mUsesFeatured = true;
	}
	
	public void enablePublic() {
		mCacheType = 3;
		mUsesPublic = true;
	}
	
	public boolean isFeatured() {
		return mUsesFeatured;
	}
	
	public boolean isPublic() {
		return mUsesPublic;
	}
	
    public GroupDataCache getCatalogCache() {
    	return gCacheTemp;   	
    }
	
    @Override
    public int getCallId() {
    	return SuperCallConstants.MppBrowser;
    }
	
	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		// The auth token is added only when it is non-empty. The password is always sent hashed,
		// as epw.
		String auth_t = AppSettings.getInstance().getAuthToken();
		if (auth_t.length() > 0)
			addParam(strBuilder, "auth_t", auth_t);
        addParam(strBuilder, "epw", Utils.hashUnique(UserCache.getInstance().getCurrentUser().getPassword()));
        if (mUsesFeatured)
        	addParam(strBuilder, FEATURED, "1");
        if (mUsesPublic)
        	addParam(strBuilder, PUBLIC, "1");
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
	        CatalogHandler handler = new CatalogHandler(this, mCacheType);
	        xr.setContentHandler(handler);
	        
	        // Parse the gzipped xml-data of the response.
	        xr.parse(new InputSource(gs));
	        // Reached only when parsing finishes. On any exception the error is only logged and
	        // the previous cache, initially null, is kept.
	        gCacheTemp = handler.getCatalogCache();

		} catch (IOException e) {
			Diagnostics.e(TAG, e);
		} catch (SAXException e) {
			Diagnostics.e(TAG, e);
		} catch (ParserConfigurationException e) {
			Diagnostics.e(TAG, e);
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}

        // Returns true whether or not parsing succeeded.
        return true;
	}

}
