/*
 * Callback contract for Twitter calls: a response list plus progress and dialog flags, or a
 * TwitterException.
 */
package com.handmark.twitter;

import twitter4j.ResponseList;
import twitter4j.TwitterException;

public interface TwitterResponseHandler {

	public abstract void onTwitterResponse(ResponseList<?> responseObject,
			boolean hideProgress, boolean dismissDialog);

	public abstract void onTwitterError(TwitterException e);
}
