/*
 * Turns an Atom feed into per-entry callbacks on an IAtomDataHandler, working as a SAX content
 * handler. Boolean flags record which element the parser is inside. startElement sets a flag and
 * opens a fresh buffer, characters appends text to whichever buffer's flag is set, and endElement
 * clears the flag and passes the finished text to the handler. Each entry element is bracketed by
 * entryStart and entryComplete, and elements outside an entry are ignored.
 */
package com.handmark.youtube.server;

import android.text.Html;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AtomResponseHandler extends DefaultHandler {
    private static final String AUTHOR = "author";
    private static final String ATOM = "atom";
    private static final String PLAYLISTID = "playlistId";
    private static final String NAME = "name";
    private static final String CONTENT = "content";
    private static final String TYPE = "type";
    private static final String URI = "uri";
    private static final String TITLE = "title";
    private static final String ENTRY = "entry";
    private static final String SRC = "src";
        
    /**
     * Receives every callback; it is set once by the constructor, and no method checks it for
     * null.
     */
    private IAtomDataHandler handler = null;
    private boolean inTitle = false;
    private boolean inAuthor = false;
    private boolean inEntry  = false;
    private boolean inName = false;
    private boolean inUri  = false;
    private boolean inPlaylistId = false;
    private StringBuilder title;
    private StringBuilder author;
    private StringBuilder url;
    private StringBuilder playlistId;
    
    public AtomResponseHandler(IAtomDataHandler theHandler) {
        handler = theHandler;
    }
            
    @Override
    public void startElement(String uri, String localName, String name,
            Attributes atts) {
        if (localName.equals(ENTRY)) {
            inEntry = true;
            handler.entryStart();
        } else if (inEntry) {
            // Inside author only name and uri are tracked, so any other child of author, including
            // a title, is skipped.
            if (inAuthor) {
                if (localName.equals(NAME)) {
                    inName = true;
                    author = new StringBuilder();
                } else if (localName.equals(URI)) {
                    inUri = true;
                    url = new StringBuilder();
                }
            } else if (localName.equals(AUTHOR)) {
            	inAuthor = true;
            } else if (localName.equals(TITLE)) {
                inTitle = true;
                title = new StringBuilder();
            } else if (localName.equals(CONTENT)) {
                // A content element whose type contains "atom", such as application/atom+xml,
                // carries the address of the entry's own feed in its src attribute; an absent or
                // empty src is ignored.
                String type = atts.getValue(TYPE);
                if (null != type) {
                	if (type.contains(ATOM)) {
                		String url = atts.getValue(SRC);
                		if (null != url && url.length() > 0) {
                			// this is the URL for the feed source
                			handler.setFeedUrl(url);
                		}
                	}
                }
            } else if (localName.equals(PLAYLISTID)) {
                inPlaylistId = true;
                playlistId = new StringBuilder();
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
    	// Author children are closed first. The name text is not delivered here; it is passed on
    	// when the author element itself ends.
    	if (inAuthor) {
    		if (localName.equals(NAME)) {
    			inName = false;
    		} else if (localName.equals(URI)) {
    			handler.setAuthorUrl(url.toString());
    			inUri = false;
    		}
    	} 
    	if (localName.equals(ENTRY)) {
    		inEntry = false;
    		handler.entryComplete();
    	} else if (inEntry) {
    		if (localName.equals(TITLE)) {
    			inTitle = false;
    			// SAX has already decoded entities once, so "Rock &lt;b&gt;Hits&lt;/b&gt;" arrives
    			// as "Rock <b>Hits</b>". Html.fromHtml then strips it to "Rock Hits".
    			handler.setTitle(Html.fromHtml(title.toString()).toString());
    		} else if (localName.equals(AUTHOR)) {
    		    inAuthor = false;
    		    // The text gathered from the name child is passed on as it is, unlike the title,
    		    // which goes through Html.fromHtml.
    		    handler.setAuthor(author.toString());
    		} else if (localName.equals(PLAYLISTID)) {
                inPlaylistId = false;
                handler.setPlayListId(playlistId.toString());
    		}
    	}
    }

  
    @Override
    public void characters(char ch[], int start, int length) {
    	// SAX may split one text node over several calls, so text is appended rather than
    	// assigned. The title is checked first, then the author children, then playlistId.
    	if (inTitle) {
        	title.append(ch, start, length);
        } else if (inAuthor){
            if (inName) {
            	author.append(ch, start, length);
            } else if (inUri) {
            	url.append(ch, start, length);
            } 
        } else if (inPlaylistId) {
            playlistId.append(ch, start, length);
        }
    }

}
