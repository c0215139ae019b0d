/*
 * Common read and profile-URL interface for Facebook entities in display lists; FacebookSimpleItem
 * implements it.
 */
package com.handmark.facebook;

import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.server.SimpleApiResponseHandler;

public interface IFbBaseItem {
	public String getName();
	public String getFromId();
	public boolean shouldRequestProfileUrl();
	public void requestAuthorProfileUrl(SimpleApiResponseHandler handler) ;
	public boolean isCommentItem();
	public boolean isLikeItem();
	public String getAuthorProfileUrl();
	public void setAuthorProfileUrl(String authorUrl);
	public Enclosure getProfilePicture(FacebookSDK.IMAGE_SIZE size);
}
