/*
 * Declares what a share target must supply: a label and an icon for the UI, given as a resource
 * id, a Drawable or a Bitmap; an action code and an Intent built from a Context; and credential
 * state, set up with configureCredentials and checked with credentialsSet, plus a LoginListener to
 * register for login notice.
 */
package com.handmark.mpp.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 *  When you have a functionality which has a shared data from product it can be shared to
 *  custom social networks. To provide a new logic for social network, you need to implement 
 *  this interface and pass the pointer to the product controller.
 *  All the rest values can be got in another way through:
 *  - product's data
 *  - user's profile data
 *  - socials network's account
 *  - service's data
 *
 */
public interface ISupportShare
{
	public void configureCredentials(Context context);
	
	public int getAction();
	
	/**
	 * @return the label for displaying on the UI
	 */
	public String getLabel();

	/**
	 * @return the id of the icon resource for using as ImageView's source
	 */
	public int getIconResourceId();
	
	public Intent getIntent(Context context);

	public boolean credentialsSet();
	
	public void setLoginListener(LoginListener listener);

	public Drawable getIconDrawable();

	public boolean shortenUrl();

	public Bitmap getIconBitmap();

}
