/*
 * Callbacks fired by AtomResponseHandler for each Atom entry, bracketed by entryStart and
 * entryComplete.
 */
package com.handmark.youtube.server;

public interface IAtomDataHandler {
	public void entryStart();
	public void setAuthorUrl(String url);
	public void setTitle(String name);
	public void setAuthor(String name);
	public void setFeedUrl(String url);
	public void entryComplete();
	public void setPlayListId(String playlistId);
}
