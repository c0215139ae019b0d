/*
 * Builds the request that adds a link to the user's Instapaper reading list. It combines the link
 * and title passed to the constructor with the credentials that AppSettings holds when the URL is
 * built. It runs as its own thread from InstapaperLogin's send mode and is identified by its
 * SuperCallConstants call id.
 */
package com.handmark.instapaper;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;

public class InstapaperAddUrl extends MppServerBase {
	private static final String TAG = "InstapaperAddUrl";

	private String mShareLink = "";

	private String mTitle = "";

	@Override
	protected String TAG() {
		return TAG;
	}

	@Override
	public int getCallId() {
		return SuperCallConstants.InstapaperAddUrl;
	}
	
	public InstapaperAddUrl(ISupportProgress progress, String url,
			String title) {
		super(progress);
		mShareLink = url;
		mTitle = title;
	}

	@Override
	protected String ConstructURL() {
		final StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("https://www.instapaper.com/api/add?");
		addParam(strBuilder, "username", AppSettings.getInstance()
				.getInstapaperUser());
		addParam(strBuilder, "password", AppSettings.getInstance()
				.getInstapaperPassword());
		addParam(strBuilder, "url", mShareLink);
		// An empty title leaves the title parameter out entirely rather than sending it blank.
		if (mTitle.length() > 0)
			addParam(strBuilder, "title", mTitle);
		addParam(strBuilder, "selection", Configuration.getApplicationContext()
				.getResources().getString(R.string.instapaper_app_name));

		return strBuilder.toString();
	}

	@Override
	protected String ConstructPOST() {
		return null;
	}

}
