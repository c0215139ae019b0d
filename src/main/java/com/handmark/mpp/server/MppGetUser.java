/*
 * Fetches one user's profile with a request that has an empty body and copies the reply into the
 * MppUser passed in. The user name goes into the URL together with fmt=gzip, and ProcessResponse
 * gunzips and SAX-parses the reply. The inner handler fills the name, icon and bio on that same
 * MppUser, and observers are notified once parsing finishes.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.MppUser;
import com.handmark.mpp.debug.Diagnostics;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppGetUser extends MppServerBase
{
	private static final String TAG = "MppGetUser";
	private static final String USER = "u";
	private MppUser mMppUser;

	public MppGetUser(ISupportProgress iProgress, MppUser user)
	{
		super(iProgress);
		
		SERVLET = "getUser?";
		mDo_post = false;
		mMppUser = user;
	}
	
	@Override
	protected String TAG()
	{
		return MppGetUser.TAG;
	}
	
	@Override
	public int getCallId()
	{
		return SuperCallConstants.MppGetUser;
	}

    @Override
    protected String ConstructURL()
    {
    	StringBuilder sb = new StringBuilder(super.ConstructURL());
    	// The name read here is the one sent; the reply may overwrite it through setUser.
    	addParam(sb, USER, mMppUser.getUser());
    	addParam(sb, "fmt", "gzip");
    	return sb.toString();
    }
	
	@Override
	protected String ConstructPOST()
	{
		// Empty because every parameter travels in the URL.
		return "";
	}
	
    @Override
    public boolean ProcessResponse() throws EOFException 
    {
        try {
	        ByteArrayInputStream iStm = new ByteArrayInputStream(data);
	        GZIPInputStream gis = new GZIPInputStream(iStm);

	    	SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        // External entities resolve to an empty stream, so nothing outside the response is
	        // read.
	        xr.setEntityResolver(new EntityResolver() {
	        	public InputSource resolveEntity(String publicId, String systemId) {
	        		return new InputSource(new StringReader(""));
	        	}
	        });
	
	        myXmlHandler myXMLHandler = new myXmlHandler();
	        xr.setContentHandler(myXMLHandler);
	
	        xr.parse(new InputSource(gis));
	        
	        // Reached only when parsing finished without an exception; on any failure, observers
	        // are not notified, yet true is still returned.
	        mMppUser.notifyObservers();
    	}
    	catch (IOException e)
    	{
    		Diagnostics.e(TAG, e);
    	}
    	catch (SAXException e)
    	{
    		Diagnostics.e(TAG, e);
    	}
    	catch (ParserConfigurationException e)
    	{
    		Diagnostics.e(TAG, e);
    	}
    	catch (Exception e)
    	{
    		Diagnostics.e(TAG, e);
    	}
    	
        return true;
    }
    
    /**
     * Reads the user element: its name and icon attributes from the start tag, and its text
     * content as the bio.
     */
    private class myXmlHandler extends DefaultHandler
    {
        private static final String tagUser = "user";
    	private StringBuilder sbToken = null;
    	
    	@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
    	{
    		if (localName.equals(tagUser))
    		{
    			// SAX returns null for a missing attribute, and that null is stored as is.
    			mMppUser.setUser(attributes.getValue("name"));
    			mMppUser.setIconUrl(attributes.getValue("icon"));
    			sbToken = new StringBuilder();
    		}
    	}
    	
    	@Override
		public void endElement(String uri, String localName, String qName)
    			throws SAXException
    	{
    		if (localName.equals(tagUser))
    		{
    			if (sbToken != null)
    			{
        			mMppUser.setBio(sbToken.toString());
    			}
    		}

    		// Every end tag clears the buffer, so characters arriving after any closing tag are
    		// not collected until the next user start tag.
    		sbToken = null;
    	}

        @Override
		public void characters(char[] ch, int start, int length)
        {
        	if (sbToken != null)
        		sbToken.append(ch, start, length);
        }
    };
}
