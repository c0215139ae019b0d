/*
 * Fetches a Flickr group's info to fill in its avatar fields. ConstructURL builds the request from
 * the group's nsid, and ProcessResponse decompresses the gzip XML reply and streams it through a
 * SAX handler. The handler writes icon farm, icon server and id straight into the FlickrGroup
 * given to the constructor, so callers read the result from that same object.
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

public class GroupIconQuery extends MppServerBase {
	static final String TAG = "flickr:groupIconQuery";
	/**
	 * The API key fills %1$s and the URL-encoded group nsid fills %2$s.
	 */
	private static final String IconQueryString = "http://api.flickr.com/services/rest/?method=flickr.groups.getInfo&api_key=%1$s&group_id=%2$s&format=rest"; 
	
	private FlickrGroup user;

	public GroupIconQuery(FlickrGroup user, ISupportProgress progress) {
		super(progress);
		this.user = user;
	}
	
	@Override
	public String ConstructURL() {
		//construct the url from the template with the group's nsid
		String url = "";
		// The group is looked up by nsid, not by id; the id is only filled in from the reply.
		String id = user.getNsid();
		if (id != null)
		{
			Object[] formatterParams = new Object[2];
			formatterParams[0] = Configuration.flickrKey();
			formatterParams[1] = URLEncoder.encode(id);
			url = String.format(IconQueryString, formatterParams);
		}
		else
		{
			// With no nsid the URL stays empty and only this error log records why.
			Diagnostics.e(TAG, "Unable to construct url - nsid missing");
		}
				
		return url;
	} 
	
	@Override
	public boolean ProcessResponse() throws EOFException {
		try {
			// The raw reply bytes are expected to be gzip-compressed; a reply that is not raises
			// an IOException, which is caught below and sets isError.
			ByteArrayInputStream stm = new ByteArrayInputStream(data);
			GZIPInputStream gs = new GZIPInputStream(stm);
			
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    SAXParser sp = spf.newSAXParser();
		
		    XMLReader xr = sp.getXMLReader();
		    myXmlHandler xmlHandler = new myXmlHandler();
		    xr.setContentHandler(xmlHandler);
		    // Registering the same handler as entity resolver makes each external entity read as
		    // empty text.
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
		
		// Success or failure is reported through isError, so this returns true even after a caught
		// exception.
		return true;
	}
	
	private class myXmlHandler extends DefaultHandler 
	{
		private static final String tagGroup = "group";
		private static final String attIconfarm = "iconfarm";
		private static final String attIconserver = "iconserver";
		private static final String attId = "id";
		
		public myXmlHandler() {}
		
		//    <rsp stat="ok">
		//    	<group id="..."
		//	        iconserver="4" iconfarm="1" >
		
		@Override
		public void startElement (String uri, String name,
				String qName, Attributes atts)
		{
			// Only the group element carries the icon attributes; every other element is ignored.
			if (name.equals(tagGroup))
			{
				// A missing attribute comes back null, and a null iconserver makes getAvatarUrl
				// return an empty string, so hasAvatar then reports false.
				user.setIconFarm(atts.getValue(attIconfarm));
				user.setIconServer(atts.getValue(attIconserver));
				user.setId(atts.getValue(attId));
				Diagnostics.v(TAG, "Group avatar url is " + user.getAvatarUrl());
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
		return SuperCallConstants.FlickrGroupIconQuery;
	}

	@Override
	protected String TAG() {
		return TAG;
	}
}
