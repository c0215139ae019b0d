/*
 * The result goes to the listener instead of a return value, so a parser may deliver it later.
 */
package com.handmark.mpp.data;

/**
 * Turns an item's stored content into an object (e.g. a tweet or a weather forecast), handed to
 * the listener. ContentParserFactory picks one by the item's attributes.
 */
public interface ContentParser
{
	public void parse(byte[] content, ParsedContentListener listener);
}
