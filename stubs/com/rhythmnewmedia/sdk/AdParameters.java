/*
 * Stand-in for com.rhythmnewmedia.sdk.AdParameters (Rhythm NewMedia ads): keeps the app id it is
 * given; no ad service is asked.
 */
package com.rhythmnewmedia.sdk;

public final class AdParameters {

	private static volatile String sAppId;

	private AdParameters() {
	}

	public static void setAppId(String appId) {
		sAppId = appId;
	}
}
