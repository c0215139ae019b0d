/*
 * Stand-in for com.admarvel.android.ads.AdMarvelView (AdMarvel banner ads). Only the members the
 * app calls. No ad service is asked: every request ends in "no ad", reported to the app's listener
 * (onFailedToReceiveAd with NO_AD_FOUND) on the main looper; the view stays empty.
 */
package com.admarvel.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import java.util.Map;

public class AdMarvelView extends LinearLayout {

	public interface AdMarvelViewListener {
		void onReceiveAd(AdMarvelView view);

		void onFailedToReceiveAd(AdMarvelView view, int errorCode, Utils.ErrorReason reason);

		void onClickAd(AdMarvelView view, String url);

		void onRequestAd(AdMarvelView view);

		void onClose();

		void onExpand();
	}

	/** The error code given with NO_AD_FOUND. */
	public static final int NO_AD_FOUND = 204;

	private AdMarvelViewListener mListener;
	private boolean mDisableAutoScaling;
	private boolean mDisableAnimation;
	private int mTextFontColor;

	public AdMarvelView(Context context) {
		super(context);
	}

	public void setListener(AdMarvelViewListener listener) {
		mListener = listener;
	}

	public void setDisableAutoScaling(boolean disable) {
		mDisableAutoScaling = disable;
	}

	public void setDisableAnimation(boolean disable) {
		mDisableAnimation = disable;
	}

	public void setTextFontColor(int color) {
		mTextFontColor = color;
	}

	/**
	 * The targeting map and the partner and site ids are ignored here, whereas the real view sends
	 * them with its ad request.
	 */
	public void requestNewAd(Map<String, String> targetParams, String partnerId, String siteId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onFailedToReceiveAd(AdMarvelView.this, NO_AD_FOUND, Utils.ErrorReason.NO_AD_FOUND);
				}
			}
		});
	}
}
