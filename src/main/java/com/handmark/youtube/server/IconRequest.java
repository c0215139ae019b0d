/*
 * Fetches an XML document from a given URL with a GET request and picks out a thumbnail image
 * address from it. ProcessResponse parses the response body with myHandler, which records the url
 * attribute of thumbnail elements into iconUrl. Callers then read the result through
 * getIconUrlResult.
 */
package com.handmark.youtube.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class IconRequest extends MppServerBase {
    static final String TAG = "youtube:iconRequest";
    private String sourceUrl;
    private String iconUrl;
    
    public IconRequest(String url, ISupportProgress progressHandler) {
        super(progressHandler);
        sourceUrl = url;
        // Makes this a GET request; ConstructPOST supplies an empty body.
        mDo_post = false;
    }
    
    @Override
    protected String ConstructURL() {
        return sourceUrl;
    }

    @Override
    protected String ConstructPOST() {
        return "";
    }
    
    public String getSourceUrl() {
    	return sourceUrl;
    }
    
    public String getIconUrlResult() {
    	// Returns an empty string rather than null when no thumbnail was seen, or when parsing
    	// failed before one was reached.
    	return (null == iconUrl) ? "" : iconUrl;
    }
    private DefaultHandler myHandler = new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String name, Attributes atts) {
            // Each thumbnail element overwrites the previous value, so the last one in the
            // document wins. A thumbnail without a url attribute sets iconUrl back to null.
            if ( localName.equals("thumbnail")){
            	iconUrl = atts.getValue("url");
            }
        }
    };
    	
	@Override
	public boolean ProcessResponse() throws EOFException {
		// Parse errors are logged, not thrown. The method returns true either way, keeping
		// whatever iconUrl was found before the error.
		try {
			ByteArrayInputStream fis = new ByteArrayInputStream(data);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp;
			sp = spf.newSAXParser();
        	XMLReader xr = sp.getXMLReader();
			// external entities in the response are never loaded
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			xr.setContentHandler(myHandler);
			xr.parse(new InputSource(fis));
			fis.close();
		} catch (IOException e) {
			Diagnostics.w(TAG, e);
		} catch (SAXException e) {
			Diagnostics.w(TAG, e);
		} catch (ParserConfigurationException e) {
			Diagnostics.w(TAG, e);
		} catch (Exception e) {
			Diagnostics.w(TAG, e);
		}
        return true;
	}

	@Override
	public int getCallId() {
		return SuperCallConstants.YouTubeIconRequest;
	}

	@Override
	protected String TAG() {
		return TAG;
	}
}
