/*
 * Looks up one Flickr user by username or by email. The constructor fixes the search text and
 * type. ConstructURL picks the API method and its parameter from that type. ProcessResponse
 * decompresses the gzip XML reply and streams it through a SAX handler. The handler builds a
 * FlickrUser from the user element and fills its username from the text of the username element.
 * An err element is recorded as isError plus a message in mResponse. getResult then exposes the
 * user, which stays null when no user element arrived.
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

public class UserQuery extends MppServerBase {
	static final String TAG = "flickr:userQuery";
	/**
	 * Placeholders are filled out of order: %3$s takes the method, %1$s the key and %2$s a whole
	 * name=value pair, so an email search yields
	 * method=flickr.people.findByEmail&api_key=KEY&find_email=... in the query.
	 */
	private static final String UserQueryString = "http://api.flickr.com/services/rest/?method=%3$s&api_key=%1$s&%2$s&format=rest";
	private static final String EMAIL_PARAM_TEMPLATE = "find_email=%1$s";
	private static final String USERNAME_PARAM_TEMPLATE = "username=%1$s";
	private static final String EMAILMETHOD = "flickr.people.findByEmail";
	private static final String USERNAMEMETHOD = "flickr.people.findByUsername";
	private String searchFor;
	/**
	 * Null until a user element has been parsed; both foundResults and foundResult test it.
	 */
	private FlickrUser result;
	private SEARCH_TYPE searchType;
	
	public enum SEARCH_TYPE { username, email }
	
	
	public UserQuery(String searchFor, SEARCH_TYPE type, ISupportProgress progress) {
		super(progress);
		this.searchFor = searchFor;
		searchType = type;
	}
	
	public boolean foundResults() {
		return result != null;
	}
	
	public FlickrUser getResult() {
		return result;
	}
	
	@Override
	public String ConstructURL() {
		//construct the url from the template with the search parameter template
		Object[] formatterParams = new Object[3];
		formatterParams[0] = Configuration.flickrKey();
		// The parameter and the method both switch on the same searchType, so they always match
		// each other.
		formatterParams[1] = getSearchParam();
		formatterParams[2] = getMethod();
		return String.format(UserQueryString, formatterParams);
	} 
	
	@Override
	protected String ConstructPOST() {
		//for this one, we don't supply any NVPs in the POST request
		//we'll just make a GET request
		return "";
	}
	public String getSearchTerm() {
		return searchFor;
	}
	public boolean foundResult() {
		return result != null;
	}
	
	private String getSearchParam()
	{
		//each search type has its own parameter template
		String paramTemplate = "";
		switch (searchType) {
		case username:
			paramTemplate = USERNAME_PARAM_TEMPLATE;
			break;
		case email:
			paramTemplate = EMAIL_PARAM_TEMPLATE;
			break;
		}
		// Only the search text is URL-encoded; the name comes from the template, so a username
		// search for jo smith gives username=jo+smith.
		return String.format(paramTemplate, URLEncoder.encode(searchFor));
	}

	private String getMethod()
	{
		switch (searchType) {
		case username:
			return USERNAMEMETHOD;
		case email:
			return EMAILMETHOD;
		}		
		// Reached only if the switch matches no case; each current enum value returns above.
		return "";
	}
	
	@Override
	public boolean ProcessResponse() throws EOFException {
		try {
			ByteArrayInputStream stm = new ByteArrayInputStream(data);
			// A reply that is not gzip data or not well-formed XML is caught below and sets
			// isError.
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
		
		// Failure is signalled through isError and mResponse, not through this return value.
		return true;
	}

	private class myXmlHandler extends DefaultHandler 
	{
		private static final String tagUser = "user";
		private static final String attId = "id";
		private static final String attNsid = "nsid";
		private static final String tagError = "err";
		private static final String attCode = "code";
		private static final String attMsg = "msg";

		private static final String tagUserName = "username";

		/**
		 * Collects the username text, which the parser may deliver across several characters
		 * calls.
		 */
		StringBuilder username;
		private boolean inUserName = false;
		
		public myXmlHandler() {}
		
//		<rsp stat="ok">
//		<user id="..." nsid="...">
//		<username>...</username>
//	</user>
//</rsp>
		
		@Override
		public void startElement (String uri, String name,
				String qName, Attributes atts)
		{
			if (name.equals(tagUser))
			{
				// Each user element replaces any earlier result, so the last one in the reply
				// wins.
				result = new FlickrUser();
				result.setNsid(atts.getValue(attNsid));
				result.setId(atts.getValue(attId));
			}
			else if (name.equals(tagUserName))
			{
				inUserName = true;
				// A fresh builder for each username element keeps text from an earlier element out
				// of it.
				username = new StringBuilder();
			}
			else if (name.equals(tagError))
			{
				//the response has an error.  There should be nothing we can do other than show the user the error
				//flip the bit for the exposed error member
				isError = true;
				String errorCode = atts.getValue(attCode);
				String errorMsg = atts.getValue(attMsg);
				if (errorMsg != null)
				{
					// Message and code are joined with no separator, so msg User not found with
					// code 1 gives User not found1; with no msg, mResponse keeps its previous
					// value.
					mResponse = errorMsg + errorCode;
				}
				Diagnostics.d(TAG, mResponse);
			}
		}
		
		@Override
		public void endElement (String uri, String name, String qName) 
		throws SAXException
		{
			if (inUserName)
			{
				// The username is stored only when its closing tag is reached and a user element
				// has already created result.
				if (name.equals(tagUserName) && result != null)
				{
					//get the string builder's string when the name tag ends
					result.setUsername(username.toString());
				}
			}
		}
		@Override
		public void characters(char ch[], 
				int start, 
				int length)
		{
			if (inUserName)
			{
				username.append(ch, start, length);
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
		// Any type other than username reports the email call id.
		return searchType == SEARCH_TYPE.username ? SuperCallConstants.FlickrUserQuery : SuperCallConstants.FlickrEmailQuery; 
	}

	@Override
	protected String TAG() {
		return TAG;
	}
}
