/*
 * Lists the playlists of one YouTube user, most recently updated first, reusing the parsing in
 * PlayListQuery; the search term is the user name placed in the URL path.
 */
package com.handmark.youtube.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.server.SuperCallConstants;

import java.net.URLEncoder;

public class UserPlayListQuery extends PlayListQuery {
	static final String TAG = "youtube:userPlayListQuery";
	protected static final String QUERY_URL = "http://gdata.youtube.com/feeds/api/users/%1$s/playlists?v=2&format=6&prettyprint=true&max-results=%2$s&start-index=1&orderby=updated&key=%3$s";
    public UserPlayListQuery(String searchFor, ISupportProgress progressHandler) {
        super(searchFor, progressHandler);
    }

	@Override
	public int getCallId() {
		return SuperCallConstants.YouTubeUserPlayListQuery;
	}

    @Override
    public String ConstructURL() {
        // Static fields are hidden, not overridden, so this override is what makes the user URL
        // replace PlayListQuery's.
        return String.format(QUERY_URL, 
        		URLEncoder.encode(searchTerms), maxResults, Configuration.youtubeKey());
    }

	@Override
	protected String TAG() {
		return TAG;
	}

}
