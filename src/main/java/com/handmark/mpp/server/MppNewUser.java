/*
 * Registers a new account for this install and stores the credentials the server returns.
 * ConstructPOST sends a blank username, password and email, plus the install ID, its hash, the
 * parent catalog and the optional branding. ProcessResponse gunzips and SAX-parses the reply. The
 * inner handler writes the returned username and password into the current user in UserCache and
 * records a duplicate flag in AppSettings. After a clean parse, a non-anonymous current user
 * triggers an MppSetUser request on a separate thread.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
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

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppNewUser extends MppServerBase
{
	private static final String CLIENT = "client";
	private static final String TAG = "MppNewUser";
	private static final String USER = "username";
	private static final String PW = "password";
	private static final String PARENT = "parent";
	private static final String EMAIL = "email";
	private static final String UNIQUE = "unique";
	private static final String HASH = "hash";
	private static final String POPULATE = "populate";
	private static final String RECREATE = "recreate";
	boolean mUpdateContent = false;
	boolean mRecreate = false;
	
	public MppNewUser(ISupportProgress iProgress, boolean bUpdateContent, boolean bRecreate)
	{
		super(iProgress);

		SERVLET = "newUser?";
		mUpdateContent = bUpdateContent;
		mRecreate = bRecreate;
	}
	
	@Override
	protected String TAG()
	{
		return MppNewUser.TAG;
	}
	
	@Override
	public int getCallId()
	{
		return SuperCallConstants.MppNewUser;
	}

	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();	
		strBuilder.append(super.ConstructPOST());
		addParam(strBuilder, USER, "");
		addParam(strBuilder, PW, "");
		// The branding property is sent as client only when it is non-empty.
		String br = Configuration.getProperty("mpp-branding");
		if (br.length() > 0)
			addParam(strBuilder, CLIENT, br);
		addParam(strBuilder, PARENT, Configuration.getParentCatalog());
		addParam(strBuilder, EMAIL, "");
		addParam(strBuilder, UNIQUE, Configuration.getInstallID());
		// Both the install ID and its hashUnique result are sent, under unique and hash
		// respectively.
		addParam(strBuilder, HASH, Utils.hashUnique(Configuration.getInstallID()));
		addParam(strBuilder, POPULATE, "1");

		// recreate is sent only when requested; otherwise the parameter is left out rather than
		// sent as 0.
		if (mRecreate)
		{
			addParam(strBuilder, RECREATE, "1");
		}
		
		return strBuilder.toString();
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
	        xr.setEntityResolver(new EntityResolver() {
	        	public InputSource resolveEntity(String publicId, String systemId) {
	        		return new InputSource(new StringReader(""));
	        	}
	        });
	
	        myXmlHandler myXMLHandler = new myXmlHandler();
	        xr.setContentHandler(myXMLHandler);
	
	        xr.parse(new InputSource(gis));

            // Checked after parsing, so it sees the username and password the handler has just
            // stored.
            if (!UserCache.getInstance().getCurrentUser().isAnonymous())
            {
    			MppSetUser ps = new MppSetUser(mProgress);
    			// The follow-up request runs on its own thread, and ProcessResponse does not wait
    			// for it.
    			new Thread(ps).start();
            }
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
    	
        // Always true, even when parsing failed and the credentials were not updated.
        return true;
    }
    
    /**
     * Collects text for the username and password elements; each start tag opens a fresh buffer,
     * and the matching end tag stores its contents.
     */
    private class myXmlHandler extends DefaultHandler
    {
    	private static final String tagPassword = "password";
    	private static final String tagUserName = "username";
    	private static final String tagDup = "dup";
    	
    	StringBuilder sbToken = null;
    	
    	@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
    	{
    		if (localName.equals(tagUserName))
    		{
    			sbToken = new StringBuilder();
    			String value = attributes.getValue(tagDup);
    			// Only dup="1" marks the account as existing; a missing or different value leaves
    			// the setting unchanged.
    			if (value != null && value.equals("1"))
    			{
    				AppSettings.getInstance().setAccountExists(true);
    			}
    		}
    		else if (localName.equals(tagPassword))
    		{
    			sbToken = new StringBuilder();
    		}
    	}
    	
    	@Override
		public void endElement(String uri, String localName, String qName)
    			throws SAXException
    	{
    		if (localName.equals(tagUserName))
    		{
    			// Skips the update when no buffer is open, leaving the stored name as it was.
    			if (sbToken != null)
    			{
    				(UserCache.getInstance().getCurrentUser()).setUser(sbToken.toString());
    			}
    			Diagnostics.d(TAG, "User");
    		}
    		else if (localName.equals(tagPassword))
    		{
    			if (sbToken != null)
    			{
    				UserCache.getInstance().getCurrentUser().setPassword(sbToken.toString());
    			}
    			Diagnostics.d(TAG, "End Password");
    		}
    		// Any end tag clears the buffer, including tags other than the two handled above.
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
