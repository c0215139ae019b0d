/*
 * Builds the credential-check request sent when the user signs in, using the username and password
 * typed into InstapaperLogin. Unlike the add call, it uses only the values given to its
 * constructor and not stored settings, so credentials can be tested before they are saved.
 */
package com.handmark.instapaper;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;

public class InstapaperAuthentication extends MppServerBase {
	private static final String TAG = "InstapaperAuthentication";

	private String mUsername = "";

	private String mPassword = "";

	@Override
	protected String TAG() {
		return TAG;
	}

	@Override
	public int getCallId() {
		return SuperCallConstants.InstapaperAuthentication;
	}
	
	public InstapaperAuthentication(ISupportProgress progress, String username,
			String password) {
		super(progress);
		mUsername = username;
		mPassword = password;
	}

	@Override
	protected String ConstructURL() {
		final StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("https://www.instapaper.com/api/authenticate?");
		addParam(strBuilder, "username", mUsername);
		addParam(strBuilder, "password", mPassword);

		return strBuilder.toString();
	}

	@Override
	protected String ConstructPOST() {
		return null;
	}

}
