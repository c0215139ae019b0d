/*
 * Adds or removes a push registration for a PIN on the pushreg servlet. It has no progress
 * listener and builds its POST from the optional auth token, the hashed password, the action and
 * the PIN. On response it only logs the message text the server returns, and nothing from the
 * reply is stored.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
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

public class MppPushRegistration extends MppServerBase
{
	private static final String TAG = "MppPushRegistration";
	protected static final String ACTION = "action";
	protected static final String PIN = "pin";
	protected static final String ACTION_ADD = "add";
	protected static final String ACTION_DELETE = "delete";
	
	/**
	 * Stays add unless the constructor was asked to delete.
	 */
	private String mAction = ACTION_ADD;
	private String mPin = "";
	
	public MppPushRegistration(String pin, boolean bDelete)
	{
		super(null);
		SERVLET = "pushreg?";
		if (bDelete)
			mAction = ACTION_DELETE;
		mPin = pin;
	}

	@Override
	protected String TAG()
	{
		return MppPushRegistration.TAG;
	}
	
	@Override
	protected String ConstructPOST()
	{			
		StringBuilder strBuilder = new StringBuilder();	
		strBuilder.append(super.ConstructPOST());
		String auth_t = AppSettings.getInstance().getAuthToken();
		// An empty token means no auth_t parameter at all; a non-empty one is sent as is.
		if (auth_t.length() > 0)
			addParam(strBuilder, "auth_t", auth_t);

		addParam(strBuilder, "epw", Utils.hashUnique(UserCache.getInstance().getCurrentUser().getPassword()));
		addParam(strBuilder, ACTION, mAction);
		addParam(strBuilder, PIN, mPin);
		return strBuilder.toString();
	}

	@Override
	public int getCallId()
	{
		return SuperCallConstants.MppPushRegistration;
	}
	
    @Override
    public boolean ProcessResponse() throws EOFException 
    {
        try {
	        // response may or may not be gzipped
	        InputStream iStm;
	        // The GZIPInputStream constructor reads the gzip header immediately, so a plain reply
	        // fails here with an IOException and the same bytes are then read uncompressed.
	        try
	        {
	        	ByteArrayInputStream bais = new ByteArrayInputStream(data);
		        GZIPInputStream gis = new GZIPInputStream(bais);
		        iStm = gis;
	        }
	        catch (IOException zipEx)
	        {
	        	// A fresh stream is needed because the failed attempt has already consumed bytes
	        	// from the first one.
	        	iStm = new ByteArrayInputStream(data);
	        }
	        
	    	SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        xr.setEntityResolver(new EntityResolver() {
	        	public InputSource resolveEntity(String publicId, String systemId) {
	        		return new InputSource(new StringReader(""));
	        	}
	        });
	
	        myXmlHandler myXMLHandler = new myXmlHandler();
	        xr.setContentHandler(myXMLHandler);
	
	        // Parse I/O errors are logged here, so they do not fall through to the broader
	        // handlers below.
	        try
	        {
	        	xr.parse(new InputSource(iStm));
	        }
	        catch (IOException parseEx)
	        {
	        	Diagnostics.e(TAG, parseEx);
	        }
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
    	
        // Returns true on every path; a failed parse is visible only in the log.
        return true;
    }
    
    /**
     * Buffers the text of each message element and writes it to the debug log when the element
     * closes.
     */
    private class myXmlHandler extends DefaultHandler
    {
        private static final String tagMessage = "message";
    	private StringBuilder sbToken = null;
    	
    	@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
    	{
    		if (localName.equals(tagMessage))
    		{
    			sbToken = new StringBuilder();
    		}
    	}
    	
    	@Override
		public void endElement(String uri, String localName, String qName)
    			throws SAXException
    	{
    		if (localName.equals(tagMessage))
    		{
    			if (sbToken != null)
    			{
	    			Diagnostics.d(TAG, "message = " + sbToken.toString());
    			}
    		}
    		
    		// Any end tag clears the buffer, so text is collected only between a message start tag
    		// and the next end tag.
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
