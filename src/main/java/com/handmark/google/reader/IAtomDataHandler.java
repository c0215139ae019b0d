/*
 * Callback interface through which parsed Atom entries arrive one field at a time. An
 * implementation must tie each setter call to the entry opened by the latest entryStart, and treat
 * setContinuation on its own, apart from any entry.
 */
package com.handmark.google.reader;

/**
 * Receives the parts of each Atom entry from ReaderItemResponseHandler: entryStart, the entry's
 * fields as they close, then entryComplete. setContinuation comes from outside any entry.
 */
public interface IAtomDataHandler {
	public void entryStart();

	public void entryComplete();

	public void setTime(long ts);

	public void setSourceFeed(String source);

	public void setLink(String link);

	public void setTitle(String title);

	public void setAuthor(String author);

	public void setId(String id);

	public void setPubDate(String date);

	public void setUpdatedDate(String date);

	public void setContent(String content);

	public void setSummary(String summary);

	public void setContinuation(String continuation);
}
