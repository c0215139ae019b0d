/*
 * Sends a delete request for one channel, reusing MppChannel's parameters and adding delete=1.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;

public class MppDeleteChannel extends MppChannel
{
	private static final String TAG = "MppDeleteChannel";
	
	// request parameters
	private static final String DELETE  = "delete";
	
	public MppDeleteChannel(ISupportProgress iProgress, String bookmarkId)
	{
		super(iProgress);
		// replace drops every G in the id, not just a leading one, so G42 becomes 42; a null id
		// throws NullPointerException.
		mID = bookmarkId.replace("G", "");
	}
	
	@Override
	protected String TAG()
	{
		return MppDeleteChannel.TAG;
	}
	
	@Override
	public int getCallId()
	{
		return SuperCallConstants.MppDeleteChannel;
	}
	
	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();	
		strBuilder.append(super.ConstructPOST());
		addParam(strBuilder, DELETE, "1");
		
		return strBuilder.toString();
	}
	
}
