/*
 * Fetches the full HTML of a story or page. When built from an item, a non-direct result is stored
 * on that item; otherwise it lands in StoryHtml. A direct request uses the url itself as the
 * request URL and returns a null POST. Otherwise the content servlet is sent the hashed password,
 * the url and, for items, the title.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class MppContent extends MppServerBase
{
	private static final String TITLE = "title";
	private static final String URL = "url";
	private static final String ERROR = "FULL_STORY_ERROR";

	private static final String TAG = "MppContent";

	public BaseItem sItem = null;
	
	public String sUrl = "";
	
	public String sTitle = "";

	public String StoryHtml = "";
	
	/**
	 * True only when built from a non-null item; it decides whether the result can go to the item.
	 */
	private boolean isStory = false;
		
	private boolean isDirect = false;
		
	
	public MppContent(ISupportProgress progress, BaseItem item)
	{
		super(progress);
		SERVLET = "content?";
		// A null item leaves all the defaults, so isStory stays false and the url stays empty.
		if (item != null) {
			sItem = item;
			isStory = true;
			isDirect = sItem.isFullStoryDirect();
			sUrl = sItem.getFullStoryLink();
			sTitle = sItem.getTitleRaw();
		}

	}

	public MppContent(ISupportProgress progress, String url, String title)
	{
		super(progress);
		SERVLET = "content?";
		isStory = false;

		sUrl = url;
		sTitle = title;

	}

	
	@Override
	protected String TAG() {
		return TAG;
	}
	
	public String getStoryHtml() {
		return StoryHtml;
	}

	public void setIsDirect(boolean direct) {
		isDirect = direct;
	}
			
	@Override
	public int getCallId() {
		return SuperCallConstants.MppContent;
	}
	
    @Override
    protected String ConstructURL() {
    	if (isDirect)
    		return sUrl;
    	else
    		return super.ConstructURL();
    }
	
    @Override
    protected String ConstructPOST() {
    	if (isDirect)
    		return null;
    	else {
	    	StringBuilder strBuilder = new StringBuilder();
	    	strBuilder.append(super.ConstructPOST());
	        addParam(strBuilder, "epw", Utils.hashUnique(UserCache.getInstance().getCurrentUser().getPassword()));
	    	addParam(strBuilder, URL, sUrl);
	    	if (sItem != null)
	    		addParam(strBuilder, TITLE, sTitle);
			return strBuilder.toString();
    	}
    }
	
	@Override
	public boolean ProcessResponse() throws EOFException {

		InputStream stm;
		try {
			// The body is tried as gzip first. If the gzip header check throws, the raw bytes are
			// read instead.
			stm = new GZIPInputStream(new ByteArrayInputStream(data));
		}catch (IOException e) {
			// not gzipped, read the raw response
			stm = new ByteArrayInputStream(data);
		}
			
			try {
				StringBuilder inputLine = new StringBuilder();
				// The reader uses the platform's default charset.
				BufferedReader in = new BufferedReader(new InputStreamReader(stm));
				String s;
				// readLine drops line terminators, so the lines are joined with no separators
				// between them.
				while ((s = in.readLine()) != null) {
					inputLine.append(s);
				}
				
	        	// A body that starts with FULL_STORY_ERROR is ignored and nothing is stored.
	        	if (inputLine.indexOf(ERROR) == 0) {
	        		return true;
	        	}
	        	
				// Only a non-direct item story updates the item and marks its channel's bookmark
				// item dirty. A direct fetch for an item still ends in StoryHtml.
				if (isStory && !isDirect) {
					BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(sItem.getChannelId());
					if (bItem != null)
						bItem.SetDirty();
					sItem.setHtmlText(inputLine);
				}
				else {
					StoryHtml = inputLine.toString();
				}
			} catch (IOException e) {
				Diagnostics.e(TAG, e);
			}

        // Returns true on every path, including after a read error.
        return true;
	}
}
