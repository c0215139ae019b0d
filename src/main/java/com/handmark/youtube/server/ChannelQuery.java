/*
 * Searches YouTube channels for a term and collects each Atom entry of the response as a
 * YouTubeChannel. ConstructURL builds the request. Once data holds the response body,
 * ProcessResponse runs AtomResponseHandler with this object as its callback target: entryStart
 * creates a channel, the setters fill it, and entryComplete appends it to results. Feed URLs and
 * playlist ids are not stored on the channel.
 */
package com.handmark.youtube.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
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

public class ChannelQuery extends YouTubeBaseQuery implements IAtomDataHandler {
    static final String TAG = "youtube:channelQuery";
    protected static final String HREF = "href";
    /**
     * The entry being built; it is replaced at every entryStart.
     */
    private YouTubeChannel channel;
    private static final String ChannelQueryString = "http://gdata.youtube.com/feeds/api/channels?q=%1$s&v=2&alt=atom&format=6&prettyprint=true&max-results=%2$s&start-index=1&key=%3$s";
    private ArrayList<YouTubeChannel> results = new ArrayList<YouTubeChannel>();
    
    public ChannelQuery(String searchFor, ISupportProgress progressHandler) {
        super(searchFor, progressHandler);
    }
    
    @Override
	public boolean foundResults() {
		return (null != results && results.size() > 0);
	}
	
	@Override
	public int getResultCount() {
		return (null != results) ? results.size() : 0;
	}
	
	@Override
	public ArrayList<YouTubeChannel> getResults() {
		return results;
	}
	
    @Override
    public String ConstructURL() {
        // Fills the positional placeholders with the URL-encoded search term, the result limit and
        // the configured API key. For example, "cat videos" becomes "cat+videos" in the query
        // string.
        return String.format(ChannelQueryString, 
        		URLEncoder.encode(searchTerms), maxResults, Configuration.youtubeKey());
    }

    @Override
    public void entryStart() {
    	channel = new YouTubeChannel();
    }

    @Override
    public void setAuthorUrl(String url) {
    	if (null != channel) {
    		channel.setAuthorUrl(url);
    	}
    }

    @Override
    public void setTitle(String name) {
    	if (null != channel) {
    		channel.setTitle(name);
    	}
    }
    
    @Override
    public void setAuthor(String name) {
    	if (null != channel) {
    		channel.setName(name);
    	}
    }


    @Override
    public void entryComplete() {
    	// Appends the current channel, so results keep the order of the entries in the feed.
    	results.add(channel);
    }
    
	@Override
	public boolean ProcessResponse() throws EOFException {
		// Any failure is only logged, and the method still returns true; channels completed before
		// the failure stay in results.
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
		return SuperCallConstants.YouTubeChannelQuery;
	}

	@Override
	protected String TAG() {
		return TAG;
	}
    
    public YouTubeChannel getResult(int i) {
    	// Returns null for an index outside 0 to size-1 instead of throwing.
    	return (i >= 0 && i < results.size()) ? results.get(i) : null;
    }

	@Override
	public void setPlayListId(String playlistId) {
		
	}
}
