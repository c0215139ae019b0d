/*
 * Pairs an item id with the feed it belongs to.
 */
package com.handmark.google.reader;

public class ReaderStory {
	String id;
	String feed;

	public ReaderStory(String id, String feed) {
		this.id = id;
		this.feed = feed;
	}
}
