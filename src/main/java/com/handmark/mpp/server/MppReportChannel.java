/*
 * Files a report against one channel through the report servlet. It sends the channel id, the
 * reason, a comment and the hashed password on top of the base parameters, and the constructor
 * logs the report as an event.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.util.Utils;

public class MppReportChannel extends MppServerBase{
	private static final String TAG = "MppReportChannel";
	private static final String ID = "id";
	private static final String REASON = "reason";
	private static final String COMMENT = "comment";

	protected String mChannelId = "";
	protected String mReason = "";
	protected StringBuilder mComment = new StringBuilder();
	
	public MppReportChannel(ISupportProgress callback, String channelid, String reason, String comment)
	{
		super(callback);

		SERVLET = "report?";

		mChannelId = channelid;
		mReason = reason;
		// The user name is added once, at construction, so "spam" from user u1 is sent as "spam",
		// two newlines, then "User=u1".
		mComment.append(comment);
		mComment.append("\n");
		mComment.append("\n");
		mComment.append("User=");
		mComment.append(UserCache.getInstance().getCurrentUser().getUser());
		EventLog.trackEvent("flag_channel", mChannelId, reason);
	}
	
	@Override
	protected String TAG()
	{
		return TAG;
	}
	
	@Override
	public int getCallId()
	{
		return SuperCallConstants.MppReportChannel;
	}
	
	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		addParam(strBuilder, ID, mChannelId);
		addParam(strBuilder, REASON, mReason);
		addParam(strBuilder, COMMENT, mComment.toString());
		// The password is hashed on each build, from the user who is current at that time.
		addParam(strBuilder, "epw", Utils.hashUnique(UserCache.getInstance().getCurrentUser().getPassword()));
		
		return strBuilder.toString();
	}
}
