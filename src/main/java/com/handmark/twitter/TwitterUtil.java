/*
 * Holds one shared integer constant, 50, and has no behaviour of its own.
 */
package com.handmark.twitter;

public class TwitterUtil {

	public static final int MAX_ITEMS_RETAINED = 50;
	
}
