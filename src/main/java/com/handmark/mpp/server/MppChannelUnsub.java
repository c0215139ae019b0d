/*
 * Unsubscribes from a channel. It works like MppChannelSub, but the POST and the tracked event use
 * chandelete instead of chanadd. Response handling is inherited unchanged, including rebuilding
 * the cache on an account change.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.util.Utils;

public class MppChannelUnsub extends MppChannelSub
{
	private static final String CHANDELETE = "chandelete";

	private static final String TAG = "MppChannelUnsub";

	public MppChannelUnsub(ISupportProgress progress, String channelid)
	{
	super(progress, channelid);
	}

	@Override
	protected String TAG() {
		return TAG;
	}

	@Override
	public int getCallId() {
		return SuperCallConstants.MppChannelUnsub;
	}
	
	@Override
    protected String ConstructPOST() {
		// The channel id is the value stored by the shared constructor.
		EventLog.trackEvent(CHANDELETE, getChannelId());
		StringBuilder strBuilder = new StringBuilder();
        addParam(strBuilder, "pv", Configuration.getPlatformVersion());
        addParam(strBuilder, "l", Configuration.getEdition());
        addParam(strBuilder, "epw", Utils.hashUnique(UserCache.getInstance().getCurrentUser().getPassword()));
        addParam(strBuilder, "noitems", "1");
        addParam(strBuilder, CHANDELETE, getChannelId());
        return strBuilder.toString();
    }

}
