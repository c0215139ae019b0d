/*
 * Shared base for the YouTube Atom queries. It holds the search term and result limit, makes
 * requests with GET and an empty POST body, and supplies no-op IAtomDataHandler callbacks so each
 * subclass overrides only the ones it uses.
 */
package com.handmark.youtube.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.server.MppServerBase;

import java.io.EOFException;

public abstract class YouTubeBaseQuery extends MppServerBase implements
		IAtomDataHandler {
	
	private static final String TAG = "YouTubeBaseQuery";
    protected String server = "";
	/**
	 * Defaults to one result unless setMaxResults is called before the URL is built.
	 */
	protected int maxResults = 1;
	protected String searchTerms;

    public YouTubeBaseQuery(String searchFor, ISupportProgress iProgress) {
        super(iProgress);
        searchTerms = searchFor;
        mDo_post = false;
        server = "";
    }
    
	public abstract boolean foundResults();

	public abstract Object getResults();
	
	public abstract int getResultCount();
	
	public void setMaxResults(int maxResultsRequested) {
		maxResults = maxResultsRequested;
	}

	public void setAuthor(String author) {
	}

	public void setAuthorUrl(String url) {
	}

	public void setTitle(String title) {
	}

	public void setFeedUrl(String url) {
	}

	public void entryComplete() {
	}

	public void entryStart() {
	}

	@Override
	public abstract int getCallId();

	@Override
	public abstract boolean ProcessResponse() throws EOFException;

	@Override
	protected String TAG() {
		return TAG;
	}

	public static final String getAttributeString() {
		// Always returns the string "youtube]"; the capacity argument only presizes the builder.
		StringBuilder sb = new StringBuilder(91).append("youtube").append(']');
		return sb.toString();
	}

	public void setPlaylistId(String id) {
	}

	@Override
	protected String ConstructPOST() {
		return "";
	}

}
