/*
 * Stand-in for com.rhythmnewmedia.sdk.display.InterstitialAdView (Rhythm NewMedia full-screen
 * ads). Only the members the app calls. No ad service is asked: a request is reported to the app's
 * listener (onWillRequestAd, then the answer) on the main looper and ends in "no ad", unless a
 * test has set sAdAvailable, when the ad is received and ready. It counts the requests and the
 * takeovers shown for tests to read.
 */
package com.rhythmnewmedia.sdk.display;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rhythmnewmedia.sdk.NoAdReason;

import java.util.concurrent.atomic.AtomicInteger;

public class InterstitialAdView {

	/** Set by a test: the service has an ad to give. */
	public static volatile boolean sAdAvailable = false;
	public static final AtomicInteger REQUESTS = new AtomicInteger();
	public static final AtomicInteger TAKEOVERS = new AtomicInteger();

	private AdEventListener<InterstitialAdView> mListener;
	private boolean mReady = false;

	public InterstitialAdView(Context context) {
	}

	public void setAdEventListener(AdEventListener<InterstitialAdView> listener) {
		mListener = listener;
	}

	public void requestNewAd() {
		REQUESTS.incrementAndGet();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mReady = sAdAvailable;
				if (mListener != null) {
					mListener.onWillRequestAd(InterstitialAdView.this);
					if (mReady) {
						mListener.onAdReceived(InterstitialAdView.this);
						mListener.onAdReady(InterstitialAdView.this);
					} else {
						mListener.onNoAdReceived(InterstitialAdView.this, NoAdReason.NO_AD_AVAILABLE);
					}
				}
			}
		});
	}

	/** Shows the ad received, full screen; without one there is nothing to show. */
	public void showAsTakeover() {
		if (mReady) {
			TAKEOVERS.incrementAndGet();
		}
	}
}
