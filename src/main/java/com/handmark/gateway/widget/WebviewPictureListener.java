/*
 * A single callback that hands an article over together with the latest Picture drawn for it.
 */
package com.handmark.gateway.widget;

import android.graphics.Picture;

import com.handmark.mpp.data.BaseItem;

/**
 * Told by WebPageRequester when the off-screen WebView has drawn a new picture of an article's
 * page.
 */
public interface WebviewPictureListener {
	public void onNewPicture(BaseItem article, Picture picture);
}
