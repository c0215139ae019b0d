/*
 * Searches YouTube playlists for a term and turns each Atom entry of the response into a Feed.
 * ProcessResponse runs the response body through AtomResponseHandler with this object as the
 * callback target. entryStart creates a Feed tagged with the shared YouTube attribute string, the
 * setters store the title, link, author, author URL and playlist id on it, and entryComplete
 * appends it to results. Subclasses change only the request URL and reuse this parsing.
 */
package com.handmark.youtube.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.SuperCallConstants;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PlayListQuery extends YouTubeBaseQuery {
	static final String TAG = "youtube:playListQuery";
	/**
	 * Property keys under which the author URL and playlist id are stored on each Feed; callers
	 * read them back with these names.
	 */
	public static final String AUTHOR_URL = "author_url";
	public static final String PLAYLISTID = "playlistid";
	protected static final String QUERY_URL = "http://gdata.youtube.com/feeds/api/playlists/snippets?q=%1$s&alt=atom&v=2&format=6&prettyprint=true&max-results=%2$s&start-index=1&key=%3$s";
    protected ArrayList<Feed> results = new ArrayList<Feed>();
    /**
     * The Feed currently being filled; every setter ignores calls made before the first
     * entryStart.
     */
    protected Feed aFeedSource;
    
    
    public PlayListQuery(String searchFor, ISupportProgress progressHandler) {
        super(searchFor, progressHandler);
    }
    
	@Override
	public boolean foundResults() {
		return (null != results && results.size() > 0);
	}
	
	@Override
	public ArrayList<Feed> getResults() {
		return results;
	}
	
	public int getResultCount() {
		return (null != results) ? results.size() : 0;
	}
	
    @Override
    public String ConstructURL() {
        // For example, with the search "jazz" and maxResults 20, the request asks for up to 20
        // playlists starting at index 1.
        return String.format(QUERY_URL, 
        		URLEncoder.encode(searchTerms), maxResults, Configuration.youtubeKey());
    }


    
    @Override
    public void entryStart() {
    	aFeedSource = new Feed();
    	// Every result carries the same attribute string, taken from
    	// YouTubeBaseQuery.getAttributeString.
    	aFeedSource.setAttributes(YouTubeBaseQuery.getAttributeString());
    }

    @Override
    public void setAuthorUrl(String url) {
    	if (null != aFeedSource) {
    		aFeedSource.setProperty(AUTHOR_URL, url);
    	}
    }

    @Override
    public void setTitle(String title) {
    	if (null != aFeedSource) {
    		aFeedSource.setTitle(title);
    	}
    }
    
    @Override
    public void setAuthor(String author) {
    	if (null != aFeedSource) {
    		aFeedSource.setProperty("author", author);
    	}
    }

    @Override
    public void setFeedUrl(String url) {
    	if (null != aFeedSource) {
    		// The src of the entry's Atom content element becomes the Feed's link.
    		aFeedSource.setLink(url);
    	}
    }
    
    @Override
    public void setPlayListId(String playlistId) {
    	if (null != aFeedSource) {
    		aFeedSource.setProperty(PLAYLISTID, playlistId);
    	}
    }

    @Override
    public void entryComplete() {
    	if (null != aFeedSource) {
    		results.add(aFeedSource);
    	}
    }
    
	@Override
	public boolean ProcessResponse() throws EOFException {
		// Exceptions are logged and true is still returned, so after a partial parse, results
		// holds the entries completed so far.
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
			AtomResponseHandler handler = new AtomResponseHandler(this);
			xr.setContentHandler(handler);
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
		return SuperCallConstants.YouTubePlayListQuery;
	}

	@Override
	protected String TAG() {
		return TAG;
	}
    


}
