/*
 * Chooses which ad provider serves each channel and placement, and runs a rate-limited
 * interstitial ad flow. The singleton holds at most one pending InterstitialAdListener.
 * requestInterstitialAd creates it only after a time check, a per-session count check and a
 * connectivity check. showInterstitialAd shows it only after enough page views, then drops it and
 * requests the next one. The interstitial counters live in the "ad_settings" preferences under
 * "iad-last-displayed" and "iad-ads-displayed", and resetSessionValues clears the count. Each
 * AdvertisingItem acts as listener for the AdMarvel and xad banner views, records request time,
 * content and failures, and forwards events to its callback and to EventLog.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.admarvel.android.ads.AdMarvelView;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;
import com.handmark.xad.XadView;
import com.handmark.xad.XadViewListener;
import com.rhythmnewmedia.sdk.AdParameters;
import com.rhythmnewmedia.sdk.NoAdReason;
import com.rhythmnewmedia.sdk.display.AdEventListener;
import com.rhythmnewmedia.sdk.display.InterstitialAdView;

import java.util.Date;
import java.util.HashMap;

public class AdvertisingCache {
	private static final String TAG = "AdvertisingCache";

    private static final String MPP = "mpp";
    private static final String XAD = "xad";
    private static final String ADMOB = "admob";
    private static final String ADMARVEL = "admarvel";
    private static final String NONE = "none";
    private static final String SWAPIT = "swapit";

    private static final String PREFS_NAME = "ad_settings";
    private static final String ad_impression = "ad_impression";
    private static final String ad_click = "ad_click";

    /**
     * Preferences are fetched once and cached, so the first context passed in decides the instance
     * for all later calls; the null check is not synchronized.
     */
    static private SharedPreferences mSharedPrefs = null;

	static SharedPreferences getSharedPreferences(Context context)
	{
		if(mSharedPrefs == null)
			mSharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return mSharedPrefs;
	}

	static private AdvertisingCache mInstance = null;

	private InterstitialAdListener mInterstitialAd = null;

	private AdvertisingCache() {
		super();
	}

	/**
	 * Lazy singleton with an unsynchronized null check, so concurrent first calls could each build
	 * an instance.
	 */
	public static AdvertisingCache getInstance()
	{
		if(mInstance == null)
			mInstance = new AdvertisingCache();
		return mInstance;
	}

    /**
     * Zeroing the count makes both the session maximum and the first-ad page-view rule start over.
     * The last-displayed time is kept, so the hour limit still spans sessions. Does nothing when
     * no application context is available.
     */
    public static void resetSessionValues() {
        final Context context = Configuration.getApplicationContext();
        if (context != null) {
            SharedPreferences settings = getSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("iad-ads-displayed", 0);
            SharedPreferencesCompat.apply(editor);
        }
    }


	public void requestInterstitialAd() {

		if (AppSettings.getInstance().ads_interstitial_enabled()) {
			// The app id is set on every call, before any new request or retry is made.
			AdParameters.setAppId(Configuration.rhythm_interstitial_siteid());

			if (mInterstitialAd == null) {
				// With no context or no stored value, last-displayed is 0, so the elapsed time
				// equals the current epoch time and the hour check passes.
				long ad_last_displayed = 0;
				int ads_displayed = 0;

				Context context = Configuration.getApplicationContext();
				if (context != null) {
					SharedPreferences settings = getSharedPreferences(context);
					ad_last_displayed = settings.getLong("iad-last-displayed", 0);
					ads_displayed = settings.getInt("iad-ads-displayed", 0);
				}

				long now = System.currentTimeMillis();
				// The limit is in hours and is converted to milliseconds; a limit of 2 gives 2 *
				// 3,600,000 = 7,200,000 ms.
				long duration = AppSettings.getInstance().ads_interstitial_limit() * 1000 * 60 * 60;
				// Despite its name, this holds the time elapsed since the last display. If the
				// last ad was shown 30 minutes ago and the limit is 1 hour, 1,800,000 < 3,600,000,
				// so no request is made.
				long remaining = now - ad_last_displayed;

				if (remaining < duration) {
                    if (Diagnostics.getInstance().isEnabled(4))
                        Diagnostics.d(TAG, "requestInterstitialAd, ads_interstitial_limit failed, remaining=" + remaining);
                } else if (ads_displayed >= AppSettings.getInstance().ads_interstitial_session_max()) {

                    if (Diagnostics.getInstance().isEnabled(4))
                        Diagnostics.d(TAG, "requestInterstitialAd, ads_interstitial_session_max failed, ads_displayed=" + ads_displayed);
                } else if (!Utils.isNetworkConnected()) {
                    if (Diagnostics.getInstance().isEnabled(4))
                        Diagnostics.d(TAG, "requestInterstitialAd, failed, no connectivity");
                } else {
                    mInterstitialAd = new InterstitialAdListener(Configuration.getApplicationContext());
                }
            } else if(mInterstitialAd.requestCompleted() && !mInterstitialAd.requestSucceeded()) {
				mInterstitialAd.retryRequest();
			}

		} else
       	     Diagnostics.d(TAG,"requestInterstitialAd, not enabled");
	}

	/**
	 * Does nothing until requestInterstitialAd has created a listener. The page-view counts below
	 * are measured since EventLog last reset them, which showAd does after each display.
	 */
	public void showInterstitialAd(String channelid)  {
		if (mInterstitialAd != null) {
			int ads_displayed = 0;
			Context context = Configuration.getApplicationContext();
			if (context != null) {
				SharedPreferences settings = getSharedPreferences(context);
				ads_displayed = settings.getInt("iad-ads-displayed", 0);
			}

			// show on initial article only if page-views >= ...
			if (ads_displayed == 0) {
				final int pageviews = EventLog.getPageViewCount();
				if (pageviews < AppSettings.getInstance().ads_interstitial_session_initial()) {
                    if (Diagnostics.getInstance().isEnabled(4))
                        Diagnostics.d(TAG, "showInterstitialAd, ads_interstitial_session_initial failed, pageviews=" +  pageviews);
                    return;
                }
			}

			// show subsequent ads only if page-views >= ...
			if (ads_displayed > 0) {
				final int pageviews = EventLog.getPageViewCount();
				if (pageviews < AppSettings.getInstance().ads_interstitial_session_every()) {
                    if (Diagnostics.getInstance().isEnabled(4))
                        Diagnostics.d(TAG, "showInterstitialAd, ads_interstitial_session_every failed, pageviews=" +  pageviews);
                    return;
                }
			}

			// A false result means the ad wasn't ready, and the listener is kept so a later call
			// can try again. After a display, showAd has just stored the current time, so with a
			// nonzero hour limit this immediate request is refused by the time check and waits for
			// a later call.
			if(mInterstitialAd.showAd(channelid)) {
				mInterstitialAd = null;
				requestInterstitialAd();
			}

		}
	}

	/**
	 * The error int is provider-specific: AdMarvel failures pass their int reason, xad failures
	 * pass their code.
	 */
	public interface AdvertisingItemCallback {
		void onReady(AdvertisingItem item);
		void onError(AdvertisingItem item, int error);
	};

	/**
	 * Every call builds a fresh item; its provider and site id are resolved at construction
	 * through reset.
	 */
	public AdvertisingItem getNextAd(String channelId, int placement) {
		return new AdvertisingItem(channelId, placement);
	}

	/**
	 * One banner ad slot for a channel and placement. The timestamp field encodes state: 0 never
	 * expires, 1 is already expired, and any other value is the request or receive time that the
	 * expiry is measured from.
	 */
	public class AdvertisingItem implements AdMarvelView.AdMarvelViewListener, XadViewListener {

		public static final int PLACEMENT_DETAILS = 0;
		public static final int PLACEMENT_ITEMVIEW = 1;
		public static final int PLACEMENT_MODULES = 2;
		public static final int PLACEMENT_INTERSTITIAL = 3;

		private AdvertisingItemCallback mListener = null;
		private String PlacementID = "";
		private String AdTab = "";
		private String siteId = "";
		private String defaultKeywords = "";
		private View AdView = null;
		private boolean bMediaRequested = false;
		private String AdMethod = "";
		private long timestamp = 0;
		/**
		 * The configured interval is in seconds; a value of 60 gives 60,000 ms.
		 */
		private long expiration = 1000 * Configuration.ads_expiration_interval();
		private Object mContent = null;
		private int mAdPlacementType = PLACEMENT_DETAILS;

		public AdvertisingItem(String channelId, int placement) {
			mAdPlacementType = placement;
			reset(channelId);
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "**** getNextAd : " + AdTab);
		}

		public Object getAdMediaContent() {
			return mContent;
		}

		/**
		 * The channel is looked up in the catalog, then the public catalog, then the main cache,
		 * and the bookmark is read from whichever cache found it. PLACEMENT_INTERSTITIAL and
		 * unknown placements leave AdMethod empty, so the app-wide provider is used. A null or
		 * empty channelId keeps the earlier PlacementID, siteId and keywords, since clearMembers
		 * doesn't reset them.
		 */
		public void reset(String channelId) {

			clearMembers();
			AdMethod = "";

			if (channelId != null && channelId.length() > 0) {
				PlacementID = channelId;
				GroupDataCache cache = GroupDataCache.getCatalog();
				Channel channel = cache.getChannelById(PlacementID);
				if (channel == null) {
					cache = GroupDataCache.getPublicCatalog();
					channel = cache.getChannelById(PlacementID);
				}
				if (channel == null) {
					cache = GroupDataCache.getInstance();
					channel = cache.getChannelById(PlacementID);
				}

				final Bookmark bmark;
				if (channel != null) {
					bmark = cache.getBookmarkById(channel.getBookmarkId());
				} else {
					bmark = null;
				}

				if (bmark != null) {
					AdTab = bmark.getTitle();
					defaultKeywords = bmark.getTitle();
					siteId = bmark.admarvel_siteid();

					switch (mAdPlacementType) {
						case PLACEMENT_DETAILS:
							AdMethod = bmark.ads_details_provider();
							break;
						case PLACEMENT_ITEMVIEW:
							AdMethod = bmark.ads_itemview_provider();
							break;
						case PLACEMENT_MODULES:
							AdMethod = bmark.ads_modules_provider();
							break;
					}

				} else {
					siteId = AppSettings.getInstance().admarvel_siteid();
				}
				if (AdTab == null)
					AdTab = "";
			}

			if (AdMethod.length() == 0)
				AdMethod = AppSettings.getInstance().ads_provider();

			// mpp and xad items start unrequested with timestamp 0, so they never expire until a
			// request sets a time. All other providers are marked requested with timestamp 1,
			// which makes isExpired true at once.
			if (AdMethod.equals(MPP) || AdMethod.equals(XAD)) {
				bMediaRequested = false;
				timestamp = 0;
			} else {
				bMediaRequested = true;
				timestamp = 1;
			}
		}

		public String getSiteId() {
			return siteId;
		}

		public String getDefaultKewyords() {
			return defaultKeywords;
		}

		public String getPlacementID() {
			return PlacementID;
		}

		public int getPlacementType() {
			return mAdPlacementType;
		}

		public boolean isRequested() {
			return bMediaRequested;
		}

		public void setAdRequested() {
			timestamp = new Date().getTime();
		}

		public void setExpirationInterval(long value) {
			expiration = value;
		}

		/**
		 * Less than one second left counts as expired, and so does a negative remaining. With a
		 * 60,000 ms expiration and 59,500 ms elapsed, remaining is 500, which becomes 0, so the
		 * item is expired.
		 */
		public boolean isExpired() {
			boolean expired = false;

			if (timestamp != 0) {
				long elapsedTime = new Date().getTime() - timestamp;
				long remaining = expiration - elapsedTime;
				if (remaining < 1000)
					remaining = 0;

				if (Diagnostics.getInstance().isEnabled(3))
					Diagnostics.i(TAG, "ad expiration -- remaining=" + remaining);

				expired = (remaining == 0);
			}

			return expired;
		}

		public boolean isNone() {
			return AdMethod.equals(NONE);
		}

		public boolean isAdMobAd() {
			return AdMethod.equals(ADMOB);
		}

		public boolean isAdMarvelAd() {
			return AdMethod.equals(ADMARVEL);
		}

		public boolean isXadAd() {
			return AdMethod.equals(XAD);
		}

		public boolean isSwapitAd() {
			return AdMethod.equals(SWAPIT);
		}

		public void setListener(AdvertisingItemCallback listener) {
			mListener = listener;
		}

		public void removeListener() {
			mListener = null;
		}

		protected void reportImpression() {
			EventLog.trackAdEvent(ad_impression, PlacementID, mAdPlacementType);
			// Module placements log the impression twice: once plain and once with the active
			// module as an extra.
			if (mAdPlacementType == PLACEMENT_MODULES) {
				HashMap<String, String> extras = new HashMap<String, String>();
				extras.put("module", AppSettings.getInstance().getActiveModule());
				EventLog.trackAdEvent(ad_impression, PlacementID, mAdPlacementType, extras);
			}
		}

		public void reportClick() {
			EventLog.trackAdEvent(ad_click, PlacementID, mAdPlacementType);
		}

		/**
		 * Attaching a view restarts the expiry clock.
		 */
		public void setAdView(View adView) {
			timestamp = new Date().getTime();
			AdView = adView;
		}

		public View getAdView() {
			return AdView;
		}

		private void clearMembers() {
			AdTab = "";
			AdView = null;
			mContent = null;
		}

		// admarvel listener interface

		@Override
		public void onClickAd(AdMarvelView v,String url) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "onClickAd - admarvel");

			reportClick();
		}

		@Override
		public void onFailedToReceiveAd(AdMarvelView v, int reason, com.admarvel.android.ads.Utils.ErrorReason code) {
			// A failure switches the item to swapit and sets timestamp 1, so isExpired reports
			// true. The callback gets the int reason, not the ErrorReason code that is logged.
			Diagnostics.w(TAG, "onFailedToReceiveAd - admarvel - reason = " + code);
			timestamp = 1;
			AdMethod = SWAPIT;
			if (mListener != null)
				mListener.onError(this, reason);
		}

		@Override
		public void onReceiveAd(AdMarvelView v) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "onReceiveAd - admarvel");
			// The callback runs before the impression is logged.
			timestamp = new Date().getTime();
			if (mListener != null)
				mListener.onReady(this);
			reportImpression();
		}

		@Override
		public void onRequestAd(AdMarvelView v) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "onRequestAd - admarvel");
			timestamp = new Date().getTime();
		}

		@Override
		public void onClose() {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "onClose() - admarvel");
		}

		@Override
		public void onExpand() {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "onExpand - admarvel");

		}

		// xad listener interface

		@Override
		public void onClickAd(XadView v, String url) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "onClickAd - xad");

			reportClick();
		}

		@Override
		public void onFailedToReceiveAd(XadView v, int reason, int code) {
			// A failure marks the item unrequested and expired (timestamp 1) and clears its
			// content. The callback gets code, not reason.
			Diagnostics.w(TAG, "onFailedToReceiveAd - xad - reason=" + code);
			bMediaRequested = false;
			timestamp = 1;
			mContent = null;
			if (mListener != null)
				mListener.onError(this, code);
		}

		@Override
		public void onReceiveAd(XadView v) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "onReceiveAd - xad - " + AdTab);
			// mContent is assigned only after onReady returns, so during the callback
			// getAdMediaContent still returns the earlier value.
			timestamp = new Date().getTime();
			if (mListener != null)
				mListener.onReady(this);
			mContent = v.getListingContent();
			reportImpression();

		}

		@Override
		public void onRequestAd(XadView v) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i(TAG, "onRequestAd - xad - " + AdTab);

			// Marks the item requested so callers can tell a load is under way.
			bMediaRequested = true;
			timestamp = new Date().getTime();
		}
	}

	/**
	 * Wraps one Rhythm interstitial view. The public constructor starts a request at once, and the
	 * SDK callbacks set the received, failed and ready flags that the cache polls.
	 */
	public class InterstitialAdListener implements AdEventListener<InterstitialAdView>
	{
		boolean mIsReady = false;
		boolean mReceived = false;
		boolean mRequestFailed = false;
		InterstitialAdView mInterstitialAdView = null;

		/**
		 * Leaves the view null, so isAdReady stays false and showAd never displays anything.
		 */
		InterstitialAdListener() {
		}

		public InterstitialAdListener(Context context) {
			mInterstitialAdView = new InterstitialAdView(context);
			mInterstitialAdView.setAdEventListener(this);
			mInterstitialAdView.requestNewAd();
		}

		public boolean isAdReady() {
			return (mInterstitialAdView != null && mIsReady);
		}

		public boolean requestSucceeded() {
			return mReceived;
		}

		public boolean requestCompleted() {
			return (mReceived || mRequestFailed);
		}

		/**
		 * Requests again only after a reported failure; the failed flag is not cleared here.
		 */
		public void retryRequest() {
			if(mRequestFailed) {
				mInterstitialAdView.requestNewAd();
			}
		}
		
		/**
		 * On a ready ad, stores the display time and increments the session count before showing,
		 * logs the impression, and resets page views so the "every" rule counts from this display.
		 */
		public boolean showAd(String channelid) {
			boolean rc = false;

			if (isAdReady()) {
				Context context = Configuration.getApplicationContext();
				if (context != null) {
					SharedPreferences settings = getSharedPreferences(context);
					SharedPreferences.Editor editor = settings.edit();
					editor.putLong("iad-last-displayed", System.currentTimeMillis());
					// Reads the count from the same preferences being edited, so the new value is
					// the stored count plus one.
					int ads_displayed = settings.getInt("iad-ads-displayed", 0) + 1;
					editor.putInt("iad-ads-displayed", ads_displayed);
					SharedPreferencesCompat.apply(editor);
				}

				EventLog.trackAdEvent(ad_impression, channelid,  AdvertisingItem.PLACEMENT_INTERSTITIAL);
                mInterstitialAdView.showAsTakeover();
				EventLog.resetPageViewCount();
                rc = true;
			} else {
				Diagnostics.i("InterstitialAdListener", "Interstitial ad not ready");
			}

			return rc;
		}

		@Override
		public void onAdReceived(InterstitialAdView view) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i("InterstitialAdListener", "onAdReceived");
			mReceived = true;
		}

		@Override
		public void onNoAdReceived(InterstitialAdView view, NoAdReason reason) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i("InterstitialAdListener", "onNoAdReceived, reason="+reason.name());
			mRequestFailed = true;
		}

		@Override
		public void onAdReady(InterstitialAdView view) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i("InterstitialAdListener", "onAdRead");
			mIsReady = true;
		}

		@Override
		public void onWillRequestAd(InterstitialAdView view) {
			if (Diagnostics.getInstance().isEnabled(3))
				Diagnostics.i("InterstitialAdListener", "onWillRequestAd");
		}
	}
}
