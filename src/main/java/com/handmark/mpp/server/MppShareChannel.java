/*
 * Records on the server whether a channel subscription is shared publicly. It adds the channel id
 * and a public flag to the inherited channel call.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;

/* MppShareChannel
 * -record sharing of channel subscription with server. 
 */
public class MppShareChannel extends MppChannel
{

	private static final String	TAG					= "MppShareChannel";
	private static final String	PUBLIC				= "public";

	private boolean				mShare				= false;


	// ----------------------------------------------------------------------
	public MppShareChannel(ISupportProgress ps, String channelId, boolean share)
	{
		super(ps);
		mShare = share;
		// mID is inherited from MppChannel.
		this.mID = channelId;
	}

	@Override
	protected String TAG()
	{
		return TAG;
	}

	@Override
	public int getCallId()
	{
		return SuperCallConstants.MppShareChannel;
	}

	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());

		// For example, share=true sends public=1 and share=false sends public=0, added after the
		// base parameters.
		if (mShare)
			addParam(strBuilder, PUBLIC, "1");
		else
			addParam(strBuilder, PUBLIC, "0");

		return strBuilder.toString();
	}

}
