/*
 * Reports a Tapjoy pay-per-action completion and records it in AppSettings, so an action id
 * already marked complete is skipped afterwards. shareChannelAction reports only for a non-empty,
 * subscribed channel id.
 */
package com.handmark.mpp.util;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.GroupDataCache;
import com.tapjoy.TapjoyConnect;

public class TapjoyPayPerAction {

	public static void shareChannelAction(String channelid) {
		if (channelid != null && channelid.length() != 0) {
			if (GroupDataCache.getCatalog().channelIsSubscribed(channelid)) {
				actionComplete("YOUR_TAPJOY_ACTION_ID");
			}
		}
	}
	
	public static void actionComplete(String actionID) {
		if (!AppSettings.getInstance().isTapjoyActionComplete(actionID)) {
			TapjoyConnect tapjoyConnect = TapjoyConnect.getTapjoyConnectInstance();
			
			// When offline or without a Tapjoy instance, nothing is recorded, so a later call
			// retries.
			if (tapjoyConnect != null && Utils.isNetworkConnected()) {
				tapjoyConnect.actionComplete(actionID);
				AppSettings.getInstance().setTapjoyActionComplete(actionID);
			}
		}
	}
}
