/*
 * A channel call that differs from MppChannel only in its log tag and its call id, 334.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;

public class MppViewChannels extends MppChannel {

    private static final String TAG = "MppViewChannels";

    public MppViewChannels(ISupportProgress ps) {
	super(ps);
    }

    @Override
    protected String TAG() {
	return TAG;
    }

    @Override
    public int getCallId() {
	return SuperCallConstants.MppViewChannels;
    }

}
