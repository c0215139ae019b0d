/*
 * Stand-in for com.rhythmnewmedia.sdk.display.AdEventListener (Rhythm NewMedia ads): the events
 * an ad view reports to the app.
 */
package com.rhythmnewmedia.sdk.display;

import com.rhythmnewmedia.sdk.NoAdReason;

public interface AdEventListener<T> {
	void onWillRequestAd(T view);

	void onAdReceived(T view);

	void onAdReady(T view);

	void onNoAdReceived(T view, NoAdReason reason);
}
