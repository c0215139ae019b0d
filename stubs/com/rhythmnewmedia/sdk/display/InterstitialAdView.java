/*
 * Stand-in for com.rhythmnewmedia.sdk.display.InterstitialAdView (Rhythm NewMedia full-screen
 * ads). Only the members the app calls. No ad service is asked: every request ends in "no ad",
 * reported to the app's listener (onWillRequestAd, then onNoAdReceived) on the main looper, so
 * there is never an ad to show.
 */
package com.rhythmnewmedia.sdk.display;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rhythmnewmedia.sdk.NoAdReason;

public class InterstitialAdView {

	private AdEventListener<InterstitialAdView> mListener;

	public InterstitialAdView(Context context) {
	}

	public void setAdEventListener(AdEventListener<InterstitialAdView> listener) {
		mListener = listener;
	}

	public void requestNewAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onWillRequestAd(InterstitialAdView.this);
					mListener.onNoAdReceived(InterstitialAdView.this, NoAdReason.NO_AD_AVAILABLE);
				}
			}
		});
	}

	/** No ad is ever received, so there is nothing to show. */
	public void showAsTakeover() {
	}
}
