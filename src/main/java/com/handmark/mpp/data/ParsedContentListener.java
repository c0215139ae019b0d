/*
 * The result is an Object, so a listener casts it to the type its parser produces.
 */
package com.handmark.mpp.data;

/**
 * Receives what a ContentParser made of the content.
 */
public interface ParsedContentListener
{
	public void onContentParsed(Object result);
}
