/*
 * Asks the findRss servlet about one host, sending the hashed password and the host as POST
 * parameters. ProcessResponse gunzips the reply, parses it with a CatalogHandler and keeps the
 * resulting catalog cache. Callers read that cache through getCatalogCache after the request
 * completes.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MppFindRSS extends MppServerBase
{
	private static final String TAG = "MppFindRSS";
	private static final String HOST  = "host";
	private String mHost;							// specific host target
	/**
	 * Stays null until a response parses without error; a failed parse leaves the previous value
	 * in place.
	 */
	private GroupDataCache gCacheTemp = null;

	public MppFindRSS(ISupportProgress iProgress, String host)
	{
		super(iProgress);
		
		SERVLET = "findRss?";
		mHost = host;
	}
	
	public String getHost() {
		return mHost;
	}

	public GroupDataCache getCatalogCache()
	{
		return gCacheTemp;
	}
	
	@Override
	protected String TAG()
	{
		return MppFindRSS.TAG;
	}
	
	@Override
	public int getCallId()
	{
		return SuperCallConstants.MppFindRSS;
	}
	
	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();	
		strBuilder.append(super.ConstructPOST());
		// The password goes through Utils.hashUnique, and only that result is sent as epw.
		addParam(strBuilder, "epw", Utils.hashUnique(UserCache.getInstance().getCurrentUser().getPassword()));
		addParam(strBuilder, HOST, mHost);

		return strBuilder.toString();
	}
	
    @Override
    public boolean ProcessResponse() throws EOFException 
    {
        try {
        	ByteArrayInputStream bais = new ByteArrayInputStream(data);
        	GZIPInputStream stm = new GZIPInputStream(bais);
        	
	    	SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        // Every external entity resolves to an empty stream, so the parser reads nothing that
	        // the document names outside itself.
	        xr.setEntityResolver(new EntityResolver() {
	        	public InputSource resolveEntity(String publicId, String systemId) {
	        		return new InputSource(new StringReader(""));
	        	}
	        });
	
	        CatalogHandler catalogHandler = new CatalogHandler(this, 6); 
	        xr.setContentHandler(catalogHandler);
	
	        // The body is treated as gzip; non-gzip data throws an IOException here or in the
	        // GZIPInputStream constructor, and the error is only logged.
	        xr.parse(new InputSource(stm));
	        
	        gCacheTemp = catalogHandler.getCatalogCache();
        } catch (IOException ioEx) {
        	Diagnostics.e(TAG, ioEx);
        } catch (SAXException saxEx) {
        	Diagnostics.e(TAG, saxEx);
        } catch (ParserConfigurationException configEx) {
        	Diagnostics.e(TAG, configEx);
        } catch (Exception ex) {
        	Diagnostics.e(TAG, ex);
        }
        
        // Returns true on every path, including after a logged failure, so callers must check
        // getCatalogCache for null to detect one.
        return true;
    }

}
