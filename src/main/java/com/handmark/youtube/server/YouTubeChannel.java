/*
 * Holds one channel found by ChannelQuery and can fetch that channel's playlists. discoverFeeds
 * queues a UserPlayListQuery for the channel name, with this object as its progress listener. When
 * the query finishes, onFinishedProgress stores the parsed playlists and reports success or error
 * to the SimpleApiResponseHandler passed to discoverFeeds.
 */
package com.handmark.youtube.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.RunnableManager;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SimpleApiResponseHandler;

import java.util.ArrayList;

public class YouTubeChannel implements ISupportProgress {
    private static final String TAG = "YouTubeChannel";
    private String name;
    private String title;
    private String iconUrl;
    private String authorUrl;
    private UserPlayListQuery query;
    private SimpleApiResponseHandler responseHandler;
    /**
     * Stays null until a query finishes with code 200, and hasRequestedPlayList tests exactly
     * this.
     */
    private ArrayList<Feed> feedsForChannel;
    
    public String getName() {
        return name;
    }
    
    public void setName(String channelName) {
        name = channelName;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String channelTitle) {
        title = channelTitle;
    }
    
    public String getIconUrl() {
        return iconUrl;
    }
    
    public void setIconUrl(String channelIconUrl) {
        iconUrl = channelIconUrl;
    }
    
    public String getAuthorUrl() {
    	return authorUrl;
    }
    
    public void setAuthorUrl(String url) {
    	authorUrl = url;
    }
    
    public boolean hasRequestedPlayList() {
    	return (null != feedsForChannel);
    }

    public ArrayList<Feed> getFeeds() {
    	return feedsForChannel;
    }
    
    /**
     * Requests up to 20 playlists. The result arrives later through onFinishedProgress, so
     * getFeeds returns null until then.
     */
    public void discoverFeeds(SimpleApiResponseHandler rh ) {
    	responseHandler = rh;
    	query = new UserPlayListQuery(name, this);
    	query.setMaxResults(20);
    	RunnableManager.getInstance().pushRequest(query);
    }

	@Override
	public void onAccountError(MppServerBase process) {
		
	}

	@Override
	public void onCommandCompleted(ISupportSupercall requestingCall) {
		
	}

	@Override
	public void onCommandError(ISupportSupercall requestingCall) {
		
	}

	@Override
	public void onFinishedProgress(MppServerBase process, int finishedCode) {
		// Any code other than 200 counts as an error, and in that case feedsForChannel keeps its
		// earlier value.
		if (finishedCode != 200) {
			responseHandler.onError();
		} else {
			feedsForChannel = query.getResults();
	    	if (Diagnostics.getInstance().isEnabled())
	    		Diagnostics.v(TAG, feedsForChannel.size() + " playlists found for channel " + name);
			responseHandler.onSuccess();
		}
	}

	@Override
	public void onStartProgress(MppServerBase process) {
	}
	
	@Override
	public String toString() {
	    return name + " @ " + iconUrl;
	}
}
