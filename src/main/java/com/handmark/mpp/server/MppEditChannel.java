/*
 * Reuses the create-channel request and its setters for an edit, targeting an existing channel by
 * id and reporting its own call id.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;

public class MppEditChannel extends MppCreateChannel
{
	private static final String TAG = "MppEditChannel";
	
	public MppEditChannel(ISupportProgress iProgress, String bookmarkId)
	{
		super(iProgress);
		mID = bookmarkId.replace("G", "");
	}
	
	@Override
	protected String TAG()
	{
		return MppEditChannel.TAG;
	}
	
	@Override
	public int getCallId()
	{
		return SuperCallConstants.MppEditChannel;
	}
	
}
