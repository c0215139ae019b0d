/*
 * Shows a single banner ad inside a horizontal, centered layout, choosing the rendering child by
 * the provider of the current AdvertisingItem: an AdMarvelView, an XadView or a JavaScript
 * WebView. createAdView(channelId, keywords) fetches a fresh item from AdvertisingCache when there
 * is none or the current one has expired, then hands it to createAdView(item, keywords), which
 * builds or reuses the matching child and requests content. The item is told to report back to
 * this view, and onError drops every child and rebuilds from the same item. A close button, once
 * clicked, removes the child and stops the channel overload from loading again.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AdvertisingCache.AdvertisingItem;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.GeoLocation;
import com.handmark.mpp.data.LocationUtils;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.xad.XadListing;
import com.handmark.xad.XadView;

import java.net.URLEncoder;
import java.util.HashMap;

public class AdView extends LinearLayout implements AdvertisingCache.AdvertisingItemCallback
{
	private static final String TAG = "AdView";
	private static final String swapit_url = "http://swappit.tapad.com/swappit/ad?pub=YOUR_PUBLISHER_ID&prop=YOUR_PROPERTY_ID&contextType=app&adSize=${SIZE}&userAgent=${USERAGENT}&uid=${USERID}";
	private static final String KEYWORDS = "KEYWORDS";
	private static final String GEOLOCATION = "GEOLOCATION";
	private static final String res320_50 = "320x50";
	private static final String res728_90 = "728x90";
	
	/**
	 * Static, so the brand keyword list and its rotation index are shared by every AdView in the
	 * process; the list is read from settings once and never reloaded.
	 */
	private static String[] mKeywords = null;
	private static int mKeywordIndex = 0;
	
	private AdvertisingItem mAdItem = null;
	private View mCloseButton = null;
	
	private AdMarvelView mAdmarvelView = null;
	private WebView mSwapitView = null;
	private XadView mXadView = null;
	
	private boolean mOnCloseClicked = false;
	private boolean mDisableAutoScaling = false;
	/**
	 * When set, it overrides the item's own site id for AdMarvel requests.
	 */
	private String mAdSiteId = null;
	/**
	 * Passed to AdvertisingCache.getNextAd when this view fetches its own item.
	 */
	private int mAdPlacement = 0;

	/**
	 * Removes only the child that belongs to the current item's provider; if the item and child
	 * don't match, nothing is removed, but the button is still hidden and the closed flag is set.
	 */
	protected OnClickListener mOnClickClose = new OnClickListener() {
		public void onClick(View v) {
			if ( mAdItem.isAdMarvelAd() && mAdmarvelView != null)
			{
				removeView(mAdmarvelView);
				mAdmarvelView = null;
			}
			else if ( mAdItem.isXadAd() && mXadView != null)
			{	
                removeView(mXadView);
                mXadView = null;
			}
			else if ( mAdItem.isSwapitAd() && mSwapitView != null)
			{	
                removeView(mSwapitView);
                mSwapitView = null;
			}
			
			if (mCloseButton != null)
				mCloseButton.setVisibility(View.GONE);
			// Only createAdView(channelId, keywords) checks this flag, and resetAd leaves it set,
			// so a closed view stays closed for channel-driven loads.
			mOnCloseClicked = true;
		}
	};
	
	public AdView(Context context)
	{
		this(context, null);
	}
	
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public void setCloseButtonView(View closebtn)
	{
		mCloseButton = closebtn;
	    if (mCloseButton != null)
	    	mCloseButton.setOnClickListener(mOnClickClose);
	}
	
	/**
	 * Read only when a new AdMarvelView is built, so it must be set before the first createAdView
	 * call.
	 */
	public void setDisableAutoScaling(boolean bDisable)
	{
		mDisableAutoScaling = bDisable;
	}
	
	public void setAdPlacement(int placement)
	{
		mAdPlacement = placement;
	}

	public void setAdSiteID(String siteid)
	{
		mAdSiteId = siteid;
	}
	
	/**
	 * Clearing mAdItem makes the next createAdView(channelId, keywords) fetch a new item from the
	 * cache.
	 */
	public void resetAd()
	{
		removeAllViews();
		mAdmarvelView = null;
		mSwapitView = null;
		mXadView = null;
        mAdItem = null;
	}

	/**
	 * With the closed flag set this only logs and loads nothing; a current unexpired item is kept
	 * as is.
	 */
	public void createAdView(String channelId, String keywords)
	{
        if ( mOnCloseClicked )
        	Diagnostics.d(TAG, "mOnCloseClicked=true, returing...");
        else if ( mAdItem != null && !mAdItem.isExpired() )
        	return;
        else 
        {
        	// A Swapit item is kept rather than replaced, and its expiry then decides whether the
        	// URL is reloaded.
        	if ( mAdItem == null || !mAdItem.isSwapitAd() )
        		mAdItem = AdvertisingCache.getInstance().getNextAd(channelId, mAdPlacement);
        	if ( !mAdItem.isNone() )
        		createAdView(mAdItem, keywords);
        }
	}

	/**
	 * keywords must be non-null; an empty string is swapped for the item's default keywords.
	 */
	public void createAdView(AdvertisingItem adItem, String keywords)
	{
		if ( adItem == null )
			return;
		
		mAdItem = adItem;
		
		if ( keywords.length() == 0 )
			keywords = mAdItem.getDefaultKewyords();

		if ( mAdItem.isAdMarvelAd() )
		{
			// AdMarvel content is only built and requested when the item has expired; otherwise
			// the existing child is left showing.
			if ( mAdItem.isExpired() )
			{
		        try
		        {
		        	Context context = getContext();
		        	if ( mAdmarvelView == null )
		        	{
		        		// Clears any other provider's child before the AdMarvel view is added, so
		        		// one ad shows at a time.
		        		removeAllViews();
		        		
		        		mAdmarvelView = new AdMarvelView(context);
		        		mAdmarvelView.setBackgroundColor(Color.TRANSPARENT);
		        		mAdmarvelView.setDisableAutoScaling(mDisableAutoScaling);      		
		        		mAdmarvelView.setDisableAnimation(true);
		        		mAdmarvelView.setTextFontColor(context.getResources().getColor(R.color.color_tab_text_focus));
		        		mAdmarvelView.setListener(mAdItem);
		        		// height=WRAP_CONTENT, width=FILL_PARENT
		                mAdmarvelView.setVisibility(View.VISIBLE);

		                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		                
		                addView(mAdmarvelView, params);
		        	}
		        
			        String partnerId = AppSettings.getInstance().admarvel_partnerid();
	                String siteId = mAdSiteId != null ? mAdSiteId : mAdItem.getSiteId();
			        
			        // No request is made unless both ids are non-empty; the view is still added
			        // and the item still registered below.
			        if ( partnerId.length() > 0 && siteId.length() > 0 )
			        {
		                HashMap<String, String> targetParams = new HashMap<String, String>();
		                targetParams.put(KEYWORDS, keywords);
		                
		                // Location is sent only when the setting allows it and a location is
		                // known.
		                if ( AppSettings.getInstance().ads_send_location() )
		                {
			                GeoLocation geoloc = LocationUtils.getGeoLocation(context);
			                if ( geoloc != null )
			                {
		                		targetParams.put(GEOLOCATION, geoloc.toString());
		                		Diagnostics.d(TAG, GEOLOCATION + "=" + geoloc);
			                }
		                }
		                mAdmarvelView.requestNewAd(targetParams, partnerId, siteId);
			        }
		        }
		        catch(Exception e)
		        {
		        	e.printStackTrace();
		        }
		        catch(Error e)
		        {
		        	e.printStackTrace();
		        }
	        }
			// Registering this view lets the item call onReady and onError here.
			mAdItem.setListener(this);
			mAdItem.setAdView(this);
		}
		else if( mAdItem.isXadAd() )
		{
			Object adListing = mAdItem.getAdMediaContent();
			if ( mXadView == null )
			{
	    		removeAllViews();
	    		Context context = getContext();
	    		mXadView = new XadView(context);
	    		mXadView.setBaseUrl(Configuration.xad_baseurl());
	                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	                addView(mXadView, params);
			}
		              
	        // A request is made only once per item: when it has no listing yet and has not been
	        // marked as requested.
	        if ( adListing == null && !mAdItem.isRequested() )
	        {
		        try
		        {
	        		String partnerId = AppSettings.getInstance().xad_partnerid();        			
			        if ( partnerId.length() > 0 )
			        {
		        		if ( mKeywords == null )
		        			mKeywords = AppSettings.getInstance().ads_brand_keywords().split(",");

		        		HashMap<String, String> targetParams = new HashMap<String, String>();
                	
		                // rotate through the brand keywords, one per request
		                String keyword = "";
		                // Each request takes the next keyword and wraps round; with three keywords
		                // the requests use indexes 0, 1, 2, then 0 again, because the index
		                // reaches 3 and is reset.
		                if ( mKeywordIndex < mKeywords.length )
		                	keyword = mKeywords[mKeywordIndex++];
		                
		                if ( mKeywordIndex >= mKeywords.length )
		                	mKeywordIndex = 0;

		                targetParams.put("i", keyword);
		                	
		                if ( AppSettings.getInstance().ads_send_location() )
		                {
			                GeoLocation geoloc = LocationUtils.getGeoLocation(getContext());
			                if ( geoloc != null )
			                {
			                	targetParams.put("lat", geoloc.getLatitude());
			                	targetParams.put("long", geoloc.getLongitude());
	                    		Diagnostics.d(TAG, GEOLOCATION + "=" + geoloc);
			                }
		                }
		                mXadView.setListener(mAdItem);
			        	mXadView.requestNewAd(targetParams, partnerId);
			        }
		        }
		        catch(Exception e)
		        {
		        	e.printStackTrace();
		        }
		        catch(Error e)
		        {
		        	e.printStackTrace();
		        }
	        }
	        
			// Content that isn't an XadListing is passed as null, so the XadView is always given
			// something to render.
			XadListing listing = null;
		    if ( adListing instanceof XadListing )
		    	listing = (XadListing) adListing;
	        mXadView.setListingContent(listing, false);
	        
			mAdItem.setListener(this);
			mAdItem.setAdView(this);
		}
		else if ( mAdItem.isSwapitAd() )
		{
			Context context = getContext();
    		if ( mSwapitView == null )
    		{
    			mSwapitView = new WebView(context);
                WebSettings websettings = mSwapitView.getSettings();       
                websettings.setJavaScriptEnabled(true);

                mSwapitView.setBackgroundColor(Color.TRANSPARENT);
                mSwapitView.setVisibility(View.VISIBLE);

                mSwapitView.setPadding(0, 0, 0, 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                addView(mSwapitView, params);
    		}
    		// Only an expired item triggers a new page load, so rebinding the same live item does
    		// not reload the WebView.
    		if ( mAdItem.isExpired() )
    		{
    			HashMap<String, String> extraParams = new HashMap<String, String>();
 			
    			// The user agent is URL-encoded before insertion; the device id is inserted
    			// unchanged.
    			String swapitUrl = swapit_url.replace("${USERAGENT}", URLEncoder.encode(Configuration.getUserAgent())).replace("${USERID}", Configuration.getDeviceID());
    
    			// Extra-large layouts get the 728x90 size, all others 320x50; the same size string
    			// is sent with the impression event.
    			if ( Configuration.isXLargeLayout() )
    			{
    				swapitUrl = swapitUrl.replace("${SIZE}", res728_90);
    				extraParams.put("swapit", res728_90);
    			}
    			else
    			{
    				swapitUrl = swapitUrl.replace("${SIZE}", res320_50);
    				extraParams.put("swapit", res320_50);
    			}
    			
    			Diagnostics.d(TAG, swapitUrl);
    			// The impression is logged before the page loads, so it is counted even if the
    			// load later fails.
    			EventLog.trackAdEvent("ad_impression", mAdItem.getPlacementID(), mAdItem.getPlacementType(), extraParams);

                mSwapitView.loadUrl(swapitUrl);
                
    			// Marks the item as requested after starting the load.
    			mAdItem.setAdRequested();
    		}
		}
	}

	public void onReady(AdvertisingItem aditem) {}
	/**
	 * Drops all children and the cached references so createAdView rebuilds the provider's view
	 * from scratch; the empty keyword string makes it fall back to the item's defaults.
	 */
	public void onError(AdvertisingItem aditem, int reason) {
		removeAllViews();
		mAdmarvelView = null;
		mSwapitView = null;
		mXadView = null;
		createAdView(mAdItem, "");
	}
}
