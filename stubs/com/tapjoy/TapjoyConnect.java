/*
 * Stand-in for com.tapjoy.TapjoyConnect (Tapjoy pay-per-action). Only the members the app calls.
 * Nothing is sent and nothing is ever paid: the action ids the app reports as complete are only
 * kept, in order, in ACTIONS_COMPLETED for tests to read.
 */
package com.tapjoy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TapjoyConnect {

	public static final List<String> ACTIONS_COMPLETED = Collections.synchronizedList(new ArrayList<String>());

	private static TapjoyConnect sInstance;

	private TapjoyConnect() {
	}

	public static synchronized TapjoyConnect getTapjoyConnectInstance() {
		// This stub creates the instance on the first call; Tapjoy's class only hands out the
		// instance made by requestTapjoyConnect.
		if (sInstance == null) {
			sInstance = new TapjoyConnect();
		}
		return sInstance;
	}

	public void actionComplete(String actionId) {
		ACTIONS_COMPLETED.add(actionId);
	}
}
