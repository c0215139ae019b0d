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
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Searches groups by free text with flickr.groups.search, asking for up to 50 per page, and builds
 * one FlickrGroup per group element.
 */
public class GroupQuery extends MppServerBase {
	static final String TAG = "flickr:groupQuery";
	private static final String GroupQueryString = "http://api.flickr.com/services/rest/?method=flickr.groups.search&api_key=%1$s&text=%2$s&format=rest&per_page=50"; 
	private String searchFor;
	private ArrayList<FlickrGroup> results;
	
	public GroupQuery(String searchFor, ISupportProgress progress) {
		super(progress);
		this.searchFor = searchFor;
	}
	
	public boolean foundResults() {
		// False both before any response arrives and when the search matched nothing.
		return results != null && results.size() > 0;
	}
	
	public ArrayList<FlickrGroup> getResults() {
		return results;
	}
	
	@Override
	public String ConstructURL() {
		//construct the url from the template with the search text
		//make sure we use some key for the api
		Object[] formatterParams = new Object[2];
		formatterParams[0] = Configuration.flickrKey();
		// The search text is URL-encoded, so searchFor must not be null.
		formatterParams[1] = URLEncoder.encode(searchFor);
		return String.format(GroupQueryString, formatterParams);
	} 
	
	@Override
	protected String ConstructPOST() {
		//for this one, we don't supply any NVPs in the POST request
		//we'll just make a GET request
		return "";
	}
	
	@Override
	public boolean ProcessResponse() throws EOFException {
		// results is replaced before parsing. After a failed parse it holds only the groups read
		// before the failure, never those from an earlier response.
		try {
			//reset the result
			results = new ArrayList<FlickrGroup>();

			ByteArrayInputStream stm = new ByteArrayInputStream(data);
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
		
		// Always returns true, even when parsing failed, so callers must check isError.
		return true;
	}
	
	private class myXmlHandler extends DefaultHandler 
	{
		private static final String tagGroup = "group";
		private static final String attNsid = "nsid";
		private static final String attName = "name";
		private static final String tagError = "err";
		private static final String attCode = "code";
		private static final String attMsg = "msg";
		
		FlickrGroup groupFound;
		public myXmlHandler() {}
		
		//  <rsp stat="ok">
		//  	<groups page="1" pages="1" perpage="100" total="1">
		//    	<group nsid="..." pool_count="..." name="..."/>
		//  </groups>
		//	  </rsp>
		@Override
		public void startElement (String uri, String name,
				String qName, Attributes atts)
		{
			//if it's a group tag, then append one using the nsid and groupname attributes
			if (name.equals(tagGroup))
			{
				// Each group element adds a new entry. A missing nsid or name attribute leaves
				// that field null.
				groupFound = new FlickrGroup();
				groupFound.setNsid(atts.getValue(attNsid));
				groupFound.setUsername(atts.getValue(attName));
				
				results.add(groupFound);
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
					// Message and code are joined with no separator, so msg "Bad" and code "7"
					// give "Bad7". Without a msg, mResponse keeps its previous value, and that
					// value is what gets logged.
					mResponse = errorMsg + errorCode;
				}
				Diagnostics.d(TAG, mResponse);
				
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
		// Call id 508 identifies group searches.
		return SuperCallConstants.FlickrGroupQuery;
	}

	@Override
	protected String TAG() {
		return TAG;
	}
}
