/*
 * Fetches a Flickr person's info to fill in a FlickrUser's avatar fields. ConstructURL builds the
 * request from the user's id, and ProcessResponse decompresses the gzip reply and runs a SAX
 * handler over it. The handler writes icon farm and server back into the same FlickrUser passed to
 * the constructor, and getAvatarUrl then derives the avatar address from them.
 */
package com.handmark.flickr;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class IconQuery extends MppServerBase {
	static final String TAG = "flickr:iconQuery";
	/**
	 * The API key fills %1$s and the URL-encoded user id fills %2$s.
	 */
	private static final String IconQueryString = "http://api.flickr.com/services/rest/?method=flickr.people.getInfo&api_key=%1$s&user_id=%2$s&format=rest"; 
	
	private FlickrUser user;

	public IconQuery(FlickrUser user, ISupportProgress progress) {
		super(progress);
		this.user = user;
	}
	
	@Override
	public String ConstructURL() {
		//construct the url from the template with the user's id
		//make sure we use some key for the api
		
		String url = "";
		// The id, not the nsid, identifies the person here; UserQuery fills it from the id
		// attribute of the user element.
		String id = user.getId();
		if (id != null)
		{
			Object[] formatterParams = new Object[2];
			formatterParams[0] = Configuration.flickrKey();
			formatterParams[1] = URLEncoder.encode(id);
			url = String.format(IconQueryString, formatterParams);
		}
		else
		{
			// A missing id leaves the URL empty; only this log records why.
			Diagnostics.e(TAG, "Unable to construct url - id missing");
		}
				
		return url;
	} 
	
	@Override
	public boolean ProcessResponse() throws EOFException {
		try {
			ByteArrayInputStream stm = new ByteArrayInputStream(data);
			// A failed decompression or malformed XML ends in a caught exception that sets isError
			// instead of propagating.
			GZIPInputStream gs = new GZIPInputStream(stm);
			
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    SAXParser sp = spf.newSAXParser();
		
		    XMLReader xr = sp.getXMLReader();
		    myXmlHandler xmlHandler = new myXmlHandler();
		    xr.setContentHandler(xmlHandler);
		    xr.setEntityResolver(xmlHandler);
		    xr.parse(new InputSource(gs));
		} catch (IOException e) {
			isError = true;
			Diagnostics.e(TAG, e);
		} catch (SAXException e) {
			isError = true;
			Diagnostics.e(TAG, e);
		} catch (ParserConfigurationException e) {
			isError = true;
			Diagnostics.e(TAG, e);
		}
		
		// Always returns true; callers must check isError to detect failure.
		return true;
	}
	
	private class myXmlHandler extends DefaultHandler 
	{
		private static final String tagPerson = "person";
		private static final String attIconfarm = "iconfarm";
		private static final String attIconserver = "iconserver";
		
		public myXmlHandler() {}
		
		//the icon farm and server are read from the attributes of the person tag
		@Override
		public void startElement (String uri, String name,
				String qName, Attributes atts)
		{
			// Only the person element carries the icon attributes. A farm of 0 later maps to the
			// default icon in getAvatarUrl.
			if (name.equals(tagPerson))
			{
				user.setIconFarm(atts.getValue(attIconfarm));
				user.setIconServer(atts.getValue(attIconserver));
				Diagnostics.v(TAG, "User avatar url is " + user.getAvatarUrl());
			}
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId)
		{
			//never load external entities
			return new InputSource(new StringReader(""));
		}
	}

	@Override
	public int getCallId() {
		return SuperCallConstants.FlickrIconQuery;
	}

	@Override
	protected String TAG() {
		return TAG;
	}
}
