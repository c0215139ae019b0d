/*
 * Turns a catalog XML response, parsed by SAX, into Bookmark, Channel and Feed objects held in a
 * temporary GroupDataCache. startElement creates objects and tracks the innermost open bookmark,
 * channel and feed. endElement closes them and links them together. characters collects text only
 * while a text element is open. Bookmarks nest through parent ids, and a channel attaches to the
 * enclosing bookmark when it closes. Feeds go to the temp cache or the shared FeedCache, depending
 * on the cache type given to the constructor. The caller reads the result through getCatalogCache
 * after parsing.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.FeedCache;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CatalogHandler extends DefaultHandler {
	
	final static String TAG = "CatalogHandler";
	
	static final String tagBookmark = "bookmark";
	static final String tagChannel = "channel";
	static final String tagFeed = "feed";
	static final String tagBehavior = "behavior";
	static final String tagError = "error";
	static final String tagTitle = "title";
	static final String tagDescription = "description";
	static final String tagLink = "link";
	static final String tagIcon = "icon";
	static final String tagAuthor = "author";
	
	static final String attr_id = "id";
	static final String attr_display = "display";
	static final String attr_public = "public";
	static final String attr_rcount = "rcount";
	static final String attr_rating = "rating";
	static final String attr_tier1 = "tier1";
	static final String attr_param1 = "param1";
	static final String attr_param2 = "param2";
	static final String attr_key = "key";
	
	static final String grpPrfx = "G";
	
	/**
	 * Set on the first bookmark start, so the root bookmark is created only once per handler.
	 */
	boolean accountChanged = false;

	MppServerBase mMppServer = null;
	
	Bookmark currentBookmark = null;
	Feed currentFeed = null;
	Channel currentChannel = null;
	/**
	 * Buffer for the text of the element now open. It is null whenever no text element is open,
	 * which makes characters ignore text found anywhere else.
	 */
	StringBuilder sbToken = null;
	GroupDataCache gCacheTemp;
	int mCacheType;

    public CatalogHandler(MppServerBase ps, int cacheType)
    {
		mMppServer = ps;
 	   	// Every parsed object goes into this temporary cache, obtained for cacheType, rather than
 	   	// into the live one.
 	   	gCacheTemp = GroupDataCache.getTempInstance(cacheType);
 	   	mCacheType = cacheType;
    }
    
    public GroupDataCache getCatalogCache() {
    	return gCacheTemp;   	
    }
    
	
	@Override
	public void startElement(String uri, String name, String qName,
			Attributes atts) {
		
        if (name.equals(tagBookmark)) {
        	if (!accountChanged) { // create root bookmark
        		accountChanged = true;
        		Bookmark rootBookmark = new Bookmark();
            	// The root gets the prefixed id "000" and no parent id, so it is the top of the
            	// chain that endElement walks back up.
            	rootBookmark.setId(grpPrfx + "000");
            	gCacheTemp.addBookmark(rootBookmark);
            	currentBookmark = rootBookmark;
        	}
        	
        	// Ids are prefixed, so attribute id="12" becomes "G12". Nested directly under the
        	// root, it gets parent "G000" and is listed among the root's elements.
        	String bID = grpPrfx + atts.getValue(attr_id);
        	Bookmark bookmark = new Bookmark();
        	bookmark.setId(bID);
        	if (currentBookmark != null) {
            	bookmark.setParentId(currentBookmark.getId());
				currentBookmark.addElement(bID);
        		}
	    	gCacheTemp.addBookmark(bookmark);
	    	// The new bookmark becomes current, so following bookmarks and channels nest inside it
	    	// until its end tag restores the parent.
	    	currentBookmark = bookmark;
        }
        else
        if (name.equals(tagChannel)) {
        
        	currentChannel = new Channel();
        	currentChannel.setId(atts.getValue(attr_id));
        	currentChannel.setNumber(atts.getValue(attr_display));    
        	currentChannel.setPublic(atts.getValue(attr_public));
        	currentChannel.setRatingCount(atts.getValue(attr_rcount));
        	currentChannel.setRating(atts.getValue(attr_rating));
        	currentChannel.setTier1(atts.getValue(attr_tier1));
	    	// The channel is cached at once, before its title or description arrive; later setters
	    	// update this same object.
	    	gCacheTemp.addChannel(currentChannel);
        }
        else
        if (name.equals(tagFeed)) {
            // The feed id is qualified by the enclosing channel: channel "55" and feed "3" give
            // "55.3". Without a channel it is just "3", and with neither id the feed gets no id.
            StringBuilder sb = currentChannel != null ? new StringBuilder(currentChannel.getId()) :
            										new StringBuilder();
            if (currentChannel != null) sb.append('.');

            String id = atts.getValue(attr_id);
            if (id != null) sb.append(id);
            
            currentFeed = new Feed();
            if (sb != null && sb.toString().length() > 0)
            	currentFeed.setId(sb.toString());
            currentFeed.setKey(atts.getValue(attr_key));
            currentFeed.setParam1(atts.getValue(attr_param1));
            currentFeed.setParam2(atts.getValue(attr_param2));
        }
        else
        if (name.equals(tagBehavior)) {
        	// Behavior attributes go to the innermost open object: the feed first, then the
        	// channel, then the bookmark.
        	if (currentFeed != null)
        		currentFeed.handleBehaviorAttributes(atts);
        	else
        		if (currentChannel != null)
        			currentChannel.handleBehaviorAttributes(atts);
        		else
        			if (currentBookmark != null)
        				currentBookmark.handleBehaviorAttributes(atts);
        
        }
        else
        if (name.equals(tagError)){
        	// Each text element starts a fresh buffer, discarding any text left from an earlier
        	// element.
        	sbToken = new StringBuilder();
        }
        else
        if (name.equals(tagTitle)) {
        	sbToken = new StringBuilder();
        }
        else
        if (name.equals(tagDescription)) {
        	sbToken = new StringBuilder();
        }
        else
        if (name.equals(tagLink)) {
        	sbToken = new StringBuilder();
        }
        else
        if (name.equals(tagIcon)) {
        	sbToken = new StringBuilder();
        }
        else
        if (name.equals(tagAuthor)) {
        	sbToken = new StringBuilder();
        }
	}
	
	@Override
	public void endElement(String uri, String name, String qName)
			throws SAXException {
  
		if (name.equals(tagError)) {
			if (sbToken != null) {
				// The error text is logged and, when a server object was given, handed to it as
				// its error response.
				Diagnostics.e(TAG, sbToken.toString());
				if ( mMppServer != null)
					mMppServer.setErrorResponse(sbToken);
			}
        }
		else
		if (name.equals(tagBookmark)) {
			// Closing a bookmark makes its parent current again by looking up the parent id in the
			// temp cache.
			if (currentBookmark != null)
				currentBookmark = gCacheTemp.getBookmarkById(currentBookmark.getParentId());
			else
				Diagnostics.w(TAG, "currentBookmark == null");
        }
        else
    	if (name.equals(tagFeed)) {
           if (currentFeed != null) {
        	   // Where a finished feed is stored depends on the cache type. MYCREATIONS also
        	   // records the feed id in the open channel, FINDRSS keeps the feed in the temp
        	   // cache, and any other type puts it in the shared FeedCache.
        	   if (mCacheType == GroupDataCache.MYCREATIONS) {
        		   if (currentChannel != null)
        			   currentChannel.addElement(currentFeed.getId());
   				gCacheTemp.addFeed(currentFeed);
        	   }
        	   else
        		   if (mCacheType == GroupDataCache.FINDRSS) {
        			   gCacheTemp.addFeed(currentFeed);
        		   }
        		   else
        			   FeedCache.getInstance().addFeed(currentFeed);
           }
           
           // Clearing the feed makes later title and behavior elements apply to the channel again.
           currentFeed = null;

           }
        else
        if (name.equals(tagChannel)) {

        	// By the time the channel closes, its title has been read. The enclosing bookmark
        	// takes the channel's id, title and attributes, and the channel records the bookmark
        	// id.
        	if (currentBookmark != null) {
        		currentBookmark.setChannelId(currentChannel.getId());
        		currentChannel.setBookmarkId(currentBookmark.getId());
        		currentBookmark.setTitle(currentChannel.getTitle());
        		currentBookmark.setAttributes(currentChannel.getAttributes());
        	}
        	
        	currentChannel = null;
        }
        else
        if (name.equals(tagTitle) && (sbToken != null)) {
        	// Title text is trimmed and goes to the innermost open object, in the same order as
        	// behavior attributes.
        	if (currentFeed != null)
        		currentFeed.setTitle(sbToken.toString().trim());
        	else
        		if (currentChannel != null)
        			currentChannel.setTitle(sbToken.toString().trim());
            	else
            		if (currentBookmark != null)
            			currentBookmark.setTitle(sbToken.toString().trim());
        }
        else
        if (name.equals(tagDescription) && sbToken != null && currentChannel != null) {
        	// Description and author are kept only for a channel, and link and icon only for a
        	// feed. If no such object is open, the text is dropped.
        	currentChannel.setDescription(sbToken.toString().trim());
        }
        else
        if (name.equals(tagLink) && sbToken != null && currentFeed != null) {
        	currentFeed.setLink(sbToken.toString().trim());
        }
        else
        if (name.equals(tagIcon) && sbToken != null && currentFeed != null) {
        	currentFeed.setIconUrl(sbToken.toString().trim());        	
        }
        else
        if (name.equals(tagAuthor) && sbToken != null && currentChannel != null) {
        	currentChannel.setAuthor(sbToken.toString().trim());        	
		}
        // The buffer is reset after every end tag, so text between elements is never appended to a
        // stale buffer.
        sbToken = null;        
	}
	
	@Override
	public void characters(char ch[], int start, int length)
	{
		// SAX may deliver one element's text in several chunks, so the chunks are appended rather
		// than assigned.
		if (sbToken != null)
			sbToken.append(ch, start, length);
	}   

}
