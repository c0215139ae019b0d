/*
 * Hosts a paged item viewer inside a dialog-style screen. It resolves a bookmark and an item id
 * from saved state or the launching intent, builds a detail adapter (a custom class loaded by
 * reflection, or a StoryAdapter) for a ContentViewGroup, and keeps mItemID in step with whatever
 * is on screen. Three modes share the screen: paged item views, a full-screen PhotoViewer and an
 * embedded WebView. The title-bar buttons, the Back key and the Done button switch between these
 * modes by testing which view is VISIBLE. The WebView is handed to the WebPageRequester singleton
 * in onStart and taken back in onStop, while readability and theme controls write AppSettings and
 * push onThemeChanged to the current, next and previous pages.
 */
package com.handmark.gateway.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.facebook.FacebookItem;
import com.handmark.gateway.widget.GatewayItemView;
import com.handmark.gateway.widget.PhotoViewer;
import com.handmark.gateway.widget.WebPageRequester;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.ItemView;
import com.handmark.mpp.widget.StoryAdapter;
import com.handmark.quickaction.QuickActionPopover;
import com.handmark.twitter.TwitterItem;

import java.lang.reflect.Constructor;

/**
 * Registers as the ViewChangeListener of its ContentViewGroup, so onFinishedScroll runs each time
 * paging settles on a screen.
 */
public class GatewayItemViewer extends ChannelCasterBaseDialog 
								implements ContentViewGroup.ViewChangeListener {
	
	/**
	 * Tag passed to every Diagnostics log call in this class.
	 */
	private static final String TAG = "GatewayItemViewer";
	
    /**
     * Paging container (R.id.items_container). It stays null until createDetailAdapter wires it,
     * which is why getCurrentView and onStop check it first.
     */
    private ContentViewGroup mStoryLayout = null;
    /**
     * Built at most once by createDetailAdapter and reused afterwards; onDestroy drops the
     * reference.
     */
    private BaseItemsAdapter mItemDetailAdapter = null;
    /**
     * Bookmark that owns the items. It is looked up by the BOOKMARKID extra on the first onStart
     * and reloaded on later starts.
     */
    private BookmarkItem mBookmarkItem = null;
    /**
     * Id of the item on screen. onFinishedScroll, hidePhotoview and the photo-mode branches update
     * it, and it is saved as STORY_ID. An empty value makes onStart take the id from the intent.
     */
    private String mItemID = "";
    /**
     * Ordering key passed through to the adapter constructor, taken from saved state or the
     * ITEMS_ORDER extra.
     */
    private String mItemsOrder = "";
    /**
     * Class name of an optional custom adapter, from the CUSTOMADAPTER extra; an empty or null
     * value selects StoryAdapter.
     */
    private String mCustAdapterClass = "";

	
	/**
	 * Menu ids, also used as the order argument of menu.add, so the entries appear in this
	 * sequence. Seven of them share one listener, the current page view, so they can only be told
	 * apart by item id.
	 */
	public static final int MENU_ID_RT_LIKE = Menu.FIRST; 
	public static final int MENU_ID_RP_COMMENT = Menu.FIRST + 1;
	public static final int MENU_ID_SHARE = Menu.FIRST + 2;
	public static final int MENU_ID_SAVE = Menu.FIRST + 3;
	public static final int MENU_ID_WEB = Menu.FIRST + 4;
	public static final int MENU_ID_THEME = Menu.FIRST + 5;
	public static final int MENU_ID_FONTSIZE = Menu.FIRST + 6;
	public static final int MENU_ID_MARK_READ = Menu.FIRST + 7; 
	public static final int MENU_ID_MARK_UNREAD = Menu.FIRST + 8;

    /**
     * Returns the page the container is showing, or null before createDetailAdapter has wired the
     * container.
     */
    public View getCurrentView() {
    	return (mStoryLayout != null) ? mStoryLayout.getCurrentScreenView() : null;
    }
	
	/**
	 * Sizes the dialog chrome for the device class, applies the theme background, wires the
	 * title-bar buttons and restores ids from saved state. Loading the items waits for onStart.
	 */
	@Override
    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		setActivity(activity);
        
        // On extra-large screens the window spans the display width less 20 pixels, and its height
        // wraps the content; a 1280-pixel-wide display gives a 1260-pixel window.
        if(mIsXLargeDevice){
	        
			Window window = getActivity().getWindow();
	
			WindowManager wMgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wMgr.getDefaultDisplay().getMetrics(dm);
			window.setLayout(dm.widthPixels - 20, WindowManager.LayoutParams.WRAP_CONTENT);
			
        } else if (mIsMediumPhone) {
        	// Medium phones in portrait get a 70-pixel Done button and 5-pixel title-bar margins.
        	// These values are written straight into layout params, so they are raw pixels.
        	if (Configuration.isPortrait()) {
        		findViewById(R.id.done_btn).getLayoutParams().width = 70;
        		
        		RelativeLayout.LayoutParams mtLayoutParams = (RelativeLayout.LayoutParams)findViewById(R.id.dialog_title_bar).getLayoutParams();
 				mtLayoutParams.leftMargin = 5;
 				mtLayoutParams.rightMargin = 5;
        	}
        }
        else if (mIsXHighDensity) {
			// Extra-high-density screens size the Done button through Utils.getDIP and widen the
			// settings and share buttons with 30-pixel side padding.
			findViewById(R.id.done_btn).getLayoutParams().width = Utils.getDIP(67.0);

			findViewById(R.id.nav_settings).setPadding(30, 0, 30, 0);
			findViewById(R.id.nav_share).setPadding(30, 0, 30, 0);
		}
        
        // The title-bar height is 42 on medium phones, 56 on medium density, and otherwise
        // Utils.getDIP(37.0). The medium-phone test comes first, so it wins when both flags are
        // set.
        View titlebar = findViewById(R.id.dialog_title_bar);
		if ( titlebar != null) {
			if (mIsMediumPhone) {
				titlebar.getLayoutParams().height = 42;
			}else if (mIsMediumDensity) {
				titlebar.getLayoutParams().height = 56;
			} else {
				titlebar.getLayoutParams().height = Utils.getDIP(37.0);
			}
		}
		
        // Only the night theme selects the night drawable; any other theme value falls through to
        // the day background.
        boolean bNight = false;
        if ( AppSettings.getInstance().getCurrentTheme() == AppSettings.Themes.night) {
        	bNight = true;
        }
    	if (bNight)
    		findViewById(R.id.dialog_root).setBackgroundResource(R.drawable.gateway_night_background);
    	else
    		findViewById(R.id.dialog_root).setBackgroundResource(R.drawable.gateway_day_background);

        // attach the button listeners
		findViewById(R.id.nav_settings).setOnClickListener(mOnClickButton);
		// Every navigation button shares mOnClickButton, which dispatches on the clicked view's
		// id.
		findViewById(R.id.nav_share).setOnClickListener(mOnClickButton);
		findViewById(R.id.nav_back).setOnClickListener(mOnClickButton);
		findViewById(R.id.nav_forward).setOnClickListener(mOnClickButton);
		findViewById(R.id.nav_refresh).setOnClickListener(mOnClickButton);
		findViewById(R.id.nav_stop).setOnClickListener(mOnClickButton);
		findViewById(R.id.nav_caption).setOnClickListener(mOnClickButton);
		
		// The Done button starts labelled Close. Web and photo modes relabel it Done, and
		// updateItemviewControls restores Close.
		updateTitleButtonItem(findViewById(R.id.done_btn), R.string.close);
		findViewById(R.id.done_btn).setOnClickListener(mOnClickDone);
		
		// Set news title text style
		TextView tv = (TextView) findViewById(R.id.itemtitle);
		tv.setTypeface(Configuration.getHelveticaCondensedFont());
		tv.setTextSize(this.getTitleTextSize());
		
		// check for saved story id
		if(savedInstanceState != null) {
			// On re-creation, the item id and order come from the bundle written by
			// onSaveInstanceState. The custom adapter class is not saved there, so it is read
			// again from the intent.
			mItemID = savedInstanceState.getString("STORY_ID");
			
			mItemsOrder = savedInstanceState.getString("ITEMS_ORDER");
			mCustAdapterClass = getIntent().getStringExtra("CUSTOMADAPTER");
			
		} else {
			// An empty id tells onStart to take STORY_ID from the intent.
			mItemID = "";
		}
    	
		getActivity().setAdsPlacement(0);
		
		// Bottom ads everywhere except tablets in landscape
		getActivity().setShowAdsTop(false);
		// Top ads are off here. Bottom ads show everywhere except on tablets in landscape.
		if(!Configuration.isPortrait())
		{
			if (mIsTabletDevice)
				getActivity().setShowAdsBottom(false);
			else
				getActivity().setShowAdsBottom(true);
		}
		else
		{
				getActivity().setShowAdsBottom(true);
		}
		
    }
	
	/**
	 * Resolves which item to show, attaches the web view to WebPageRequester, and then either
	 * opens the item straight in the web view or builds the pager and scrolls to it. Only fields
	 * still empty after onCreate are filled from intent extras, so saved state takes priority over
	 * the intent.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		BaseItem sItem = null;

		if(mItemID==null || mItemID.length()==0) {
			mItemID = getIntent().getStringExtra("STORY_ID");
		}
		if(mItemsOrder==null || mItemsOrder.length()==0) {
			mItemsOrder = getIntent().getStringExtra("ITEMS_ORDER");
		}
		if(mCustAdapterClass==null || mCustAdapterClass.length()==0) {
			mCustAdapterClass = getIntent().getStringExtra("CUSTOMADAPTER");
		}
		
		// On the first start, the bookmark is looked up by BOOKMARKID. When the requested id is
		// not in it, the first item is used and its id adopted, so an unknown id opens item 0
		// instead.
		if(mBookmarkItem == null) {
			mChannelId = getIntent().getStringExtra("BOOKMARKID");
			mBookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(mChannelId);
			if(mBookmarkItem!=null) {
				
				mBookmarkItem.LoadBookmarkItem(false);
				sItem = mBookmarkItem.getItem(mItemID);
				if(sItem==null) {
					sItem = mBookmarkItem.getItem(0);
					if(sItem!=null) {
						mItemID = sItem.getId();
					}
				}
			}
		} 
		else {
			// Later starts reuse the bookmark but reload it, which picks up items changed while
			// stopped. Here a missing id leaves sItem null, with no fallback.
			mBookmarkItem.LoadBookmarkItem(false);
			sItem = mBookmarkItem.getItem(mItemID);
		}
		// Without a bookmark, items can only come from a custom adapter, so with neither the
		// activity is finished.
		if(mBookmarkItem==null && (mCustAdapterClass==null || mCustAdapterClass.length()==0)) {
			getActivity().finish();
		}
		
        // The web view and both clients are lent to the shared WebPageRequester here; onStop sets
        // all three back to null.
        WebView webview = (WebView) findViewById(R.id.webview_instance);
        WebPageRequester.getInstance().setWebView(webview);
        WebPageRequester.getInstance().setWebViewClient(new MyWebViewClient());
        WebPageRequester.getInstance().setWebChromeClient(new MyWebChromeClient());
		
    	// guard custom from a stale dataset (if data source no longer exists)
        if(sItem!=null && sItem.isCustom()) {
        	// Custom items register the data listener so that a data refresh can re-centre or
        	// close the viewer; onDestroy unregisters it.
        	ItemsDataCache.getInstance().registerDataListener(dataObserver);
        }
        
    	// Items flagged to open in the web view skip the pager entirely. For such items
    	// hideWebview finishes the activity instead of returning to a page.
    	if(sItem != null && sItem.isOpenWebView()) {
    		WebPageRequester.getInstance().requestWebPage(sItem, null, null);
    		showWebView();
    	}
        else {
			// onFinishedScroll is called directly, so the first page gets its controller, its
			// detail request and the ad adjustment just as a user scroll would give it.
			createDetailAdapter();
			if(mItemDetailAdapter!=null && mItemDetailAdapter.getCount()>0) {
				int position = mItemDetailAdapter.getItemPosition(sItem);
					mStoryLayout.setCurrentScreen(position);
					onFinishedScroll(getCurrentView());
			}

	    	Intent intent = getActivity().getIntent();
	    	if (intent != null)
	    	{
	    		// A widgetId extra of 0 or more marks a launch from a widget, which is logged
	    		// against the channel.
	    		int widgetId = intent.getIntExtra("widgetId", -1);
	    		if (widgetId >= 0)
	    		{
		    		EventLog.trackEvent("widget_itemview", mChannelId);
	    		}
	    	}        	
        }
	
	}
	

	// This listens to data updates on the background
	ItemsDataCache.DataAvailableListener dataObserver = new ItemsDataCache.DataAvailableListener() {
		// Posts the work to mHandler, so the pager is touched on the handler's thread rather than
		// the notifying one.
		public void onDataAvailable(String channelid) {			
			mHandler.post(new Runnable() {
				public void run() {					
					if(Diagnostics.getInstance().isEnabled(4))
						Diagnostics.d(TAG,"DATA CHANGED NOTIFICATION!");
					
					// createDetailAdapter does nothing once an adapter exists, so the existing one
					// is kept. The viewer finishes when the adapter is empty or the current id is
					// gone from the bookmark; otherwise it re-centres on the current item.
					createDetailAdapter();
					if(mItemDetailAdapter.getCount()==0) {
						getActivity().finish();
					} else {
						BaseItem sItem = mBookmarkItem.getItem(mItemID);
						if(sItem!=null) {
							int position = mItemDetailAdapter.getItemPosition(sItem);
							mStoryLayout.setCurrentScreen(position);
							onFinishedScroll(getCurrentView());
						} else {
							getActivity().finish();
						}
					}
				}
			});
		}
	};
	
	
	/**
	 * Persists both caches and releases the shared web view and its clients, so WebPageRequester
	 * keeps no reference to this viewer's views while stopped.
	 */
	@Override
	public void onStop() {
		ItemsDataCache.SaveToCache(false);
      	GroupDataCache.SaveToCache();
        
        WebPageRequester.getInstance().setWebView(null);
        WebPageRequester.getInstance().setWebViewClient(null);
        WebPageRequester.getInstance().setWebChromeClient(null);
        	
		if(Diagnostics.getInstance().isEnabled(4))
			Diagnostics.d(TAG,"onStop() mItemID" + mItemID);
			
		// The previous and next pages are only visited when the current page is itself a
		// GatewayItemView.
		if (mStoryLayout != null) {
			View view = mStoryLayout.getCurrentScreenView();
			        	
			// Terminate on-going requests 
			if (view instanceof GatewayItemView) {
				GatewayItemView giv = (GatewayItemView)view;
				giv.terminateViewRequests();
				
	        	view = mStoryLayout.getPrevScreenView();
	        	if (view instanceof GatewayItemView)
	        	{
	        		GatewayItemView givPrev = (GatewayItemView)view;
	        		givPrev.terminateViewRequests();
	        	}
	        	view = mStoryLayout.getNextScreenView();
	        	if (view instanceof GatewayItemView)
	        	{
	        		GatewayItemView givNext = (GatewayItemView)view;
	        		givNext.terminateViewRequests();
	        	}
			}
		}
		super.onStop();
	}

	/**
	 * Unregistering here pairs with the registration in onStart, even when it never happened.
	 */
	@Override
	public void onDestroy() {
		if(Diagnostics.getInstance().isEnabled(4))
			Diagnostics.d(TAG,"onDestroy() mItemID" + mItemID);
		
		ItemsDataCache.getInstance().unregisterDataListener(dataObserver);
		mItemDetailAdapter = null;
				
		super.onDestroy();
	}

	/**
	 * Saves the item id, the order, which overlay is open, the photo viewer's caption,
	 * article-only and enclosure-position state, and then the current ItemView's own keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);

		PhotoViewer photoviewer = (PhotoViewer)findViewById(R.id.photoviewer);
		// While the photo viewer is open, its item replaces mItemID, because that item is the one
		// on screen.
		if (photoviewer.getVisibility() == View.VISIBLE) {
			mItemID = photoviewer.getItemID();
		}
		if(Diagnostics.getInstance().isEnabled(4))
			Diagnostics.d(TAG,"onSaveInstanceState() mItemID" + mItemID);
		
		outState.putString("STORY_ID", mItemID);
		// ITEMS_ORDER is written only when non-empty. A missing key reads back as null in
		// onCreate, and onStart then falls back to the intent extra.
		if (mItemsOrder != null && mItemsOrder.length() > 0) {
			outState.putString("ITEMS_ORDER", mItemsOrder);
		}
    	outState.putBoolean("photoviewer_visible", findViewById(R.id.photoviewer).getVisibility() == View.VISIBLE);

    	outState.putBoolean("captionsenabled", photoviewer.getCaptionsEnabled());
    	outState.putBoolean("article_only", photoviewer.isArticleOnly());
    	outState.putInt("enclosure_position", photoviewer.getCurrentEnclosurePosition());
    	
    	outState.putBoolean("webview_instance_expanded", findViewById(R.id.webview_instance).getVisibility() == View.VISIBLE);

		View view = getCurrentView();
		if (view instanceof ItemView) {
			((ItemView)view).onSaveInstanceState(outState);
		}
    	
	}
	
	/**
	 * Restores the page's own state, then reopens whichever overlay was showing. An expanded web
	 * view comes back, and the photo viewer reopens at the saved enclosure position in
	 * article-only mode or at mItemID otherwise.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedState) {

		View view = getCurrentView();
		if (savedState != null) {
			
			if (view instanceof ItemView) {
				((ItemView)view).onRestoreInstanceState(savedState);
			}
		}		
    	
    	boolean bWebViewExpanded = savedState.getBoolean("webview_instance_expanded", false);
    	if (bWebViewExpanded) {
    		showWebView();
    	}
		boolean bPhotoViewerVisible = savedState.getBoolean("photoviewer_visible", false);
		if (bPhotoViewerVisible) {
			boolean bArticleOnly = savedState.getBoolean("article_only", false);
			if (bArticleOnly) {
				int position = savedState.getInt("enclosure_position", 0);
				
				showPhotoview(false, position);
			}
			else {
				showPhotoview(false);
			}
		}		
	}
	
	
	/**
	 * Back closes the web view first, then the photo viewer, each consuming the key. Only when
	 * neither is open does it flag an interstitial ad and fall through to the base handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (findViewById(R.id.webview_instance).getVisibility() == View.VISIBLE) {
				hideWebview();
				return true;
			}
			if (findViewById(R.id.photoviewer).getVisibility() == View.VISIBLE) {
				hidePhotoview();
				return true;
			}
			// show interstitial
			mShowInterstitialAd = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Runs when paging settles and when code jumps to a screen. It makes the page's item current,
	 * refreshes web controls if the web view is up, gives GatewayItemView pages this viewer as
	 * controller, asks the page for details and readjusts ads for the channel. Views that are not
	 * an ItemView are ignored.
	 */
	@Override
	public void onFinishedScroll(View v) {
		if (Diagnostics.getInstance().isEnabled(4))
			Diagnostics.d(TAG, "onFinishedScroll");
		if (v instanceof ItemView) {

			ItemView sView = (ItemView)v;
			BaseItem sItem = sView.getNewsItem();			
			if(sItem!=null) { 
				mItemID = sItem.getId();
			}
		
	        if (findViewById(R.id.webview_instance).getVisibility() == View.VISIBLE) {
        		updateWebviewControls();
			}
			
			if (v instanceof GatewayItemView) {
				((GatewayItemView)v).setViewController(this);
			}
				sView.requestItemDetails();

	        sView.onFinishedScroll();

			getActivity().adjustFixedAds(mChannelId);
		}

	}

	/**
	 * Readjusts ads and asks every child ItemView of the pager to check realtime data, not only
	 * the visible page. It returns true in every case.
	 */
	@Override
	public boolean onHandleCheckStateData() {
			if (Diagnostics.getInstance().isEnabled(4))
				Diagnostics.d(TAG, "onHandleCheckStaleData");

			getActivity().adjustFixedAds(mChannelId);


			if (mStoryLayout != null) {
				int count = mStoryLayout.getChildCount();
				for(int i=0;i < count; i++) {
					View child = mStoryLayout.getChildAt(i);
					if (child instanceof ItemView) {
						((ItemView)child).onCheckRealtimeData();
					}
				}
			}
		return true;
	}
	
	// 
	// Web View
	//
	
    public void showWebView() {

    	// Slides the web view up over the pager, turns off wide viewport and overview mode,
    	// enables built-in zoom and hides the pager. hideWebview turns both viewport settings back
    	// on.
    	WebView webview = (WebView)findViewById(R.id.webview_instance);

		Animation anim1 = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_to_top);
		anim1.setDuration(500);
        
		webview.getSettings().setUseWideViewPort(false);
		webview.getSettings().setLoadWithOverviewMode(false);
		// Make sure zoom enabled
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		webview.startAnimation(anim1);
		webview.setVisibility(View.VISIBLE);
		webview.requestFocus(View.FOCUS_DOWN);

		View items_container = findViewById(R.id.items_container);
		items_container.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_out));
		items_container.setVisibility(View.GONE);

		updateWebviewControls();
    }
	
    /**
     * An item that opens directly in the web view has no pager page to return to, so closing the
     * web view finishes the activity. Otherwise the web view slides away and becomes INVISIBLE
     * rather than GONE, its viewport settings are restored and the pager returns with item-mode
     * controls.
     */
    public void hideWebview() {
		BaseItem sItem = mBookmarkItem.getItem(mItemID);
		if(sItem!=null && sItem.isOpenWebView()) {
     		   getActivity().finish();
		} else {
	
	    	WebView view = (WebView) findViewById(R.id.webview_instance);
			Animation anim1 = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom2);
			anim1.setDuration(500);
			view.startAnimation(anim1);
			view.setVisibility(View.INVISIBLE);
			view.getSettings().setUseWideViewPort(true);
			view.getSettings().setLoadWithOverviewMode(true);

			findViewById(R.id.items_container).setVisibility(View.VISIBLE);
	
			updateItemviewControls();
		}
	}

    /**
     * Acts only while the web view is visible. It labels the button Done, hides caption and
     * settings, and shows back and forward only when the web view's history allows them.
     * MyWebViewClient toggles refresh and stop.
     */
    private void updateWebviewControls() {

		WebView webview = (WebView)findViewById(R.id.webview_instance);
		
		if (webview.getVisibility() == View.VISIBLE) {
			updateTitleButtonItem(findViewById(R.id.done_btn), R.string.done);

			findViewById(R.id.nav_caption).setVisibility(View.GONE);
			findViewById(R.id.nav_settings).setVisibility(View.GONE);
			
			if (webview.canGoBack()) {
		        findViewById(R.id.nav_back).setVisibility(View.VISIBLE);
			}
			else {
		        findViewById(R.id.nav_back).setVisibility(View.GONE);
			}
			
			if (webview.canGoForward()) {
		        findViewById(R.id.nav_forward).setVisibility(View.VISIBLE);
			}
			else {
		        findViewById(R.id.nav_forward).setVisibility(View.GONE);
			}
		}
	}

    /**
     * Web mode is defined purely by the web view's visibility, the same test used by Done, Back
     * and state saving.
     */
    public boolean webModeEnabled() {
    	return findViewById(R.id.webview_instance).getVisibility() == View.VISIBLE;
    }
	
	/**
	 * For an article with more than one image, the viewer pages through that article's images
	 * starting at articleEnclosurePosition. Otherwise it pages across all adapter items from
	 * mItemID and ignores the position. The web view and its client are detached from
	 * WebPageRequester while photos show.
	 */
	public void showPhotoview(boolean bShowAnimation, int articleEnclosurePosition) {

		PhotoViewer viewer = (PhotoViewer)findViewById(R.id.photoviewer);

		if (bShowAnimation) {
			Animation anim1 = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_to_top);
			anim1.setDuration(500);

			viewer.startAnimation(anim1);
		}
		
		// The article is found through mItemID's position in the adapter, so mItemID must belong
		// to the adapter's data.
		int position = mItemDetailAdapter.getItemPositionFromId(mItemID);
		BaseItem article = (BaseItem)mItemDetailAdapter.getItem(position);
		if (article.getImageCount() > 1) {
			viewer.setAdapterItems(article, articleEnclosurePosition);
		}
		else {
			viewer.setAdapterItems(mItemDetailAdapter);
			viewer.setCurrentItemId(mItemID);
		}
		viewer.setVisibility(View.VISIBLE);

		TextView tv = (TextView) findViewById(R.id.itemtitle);
		tv.setVisibility(View.VISIBLE);
		
		View items_container = findViewById(R.id.items_container);
		items_container.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_out));
		items_container.setVisibility(View.GONE);
		
        WebPageRequester.getInstance().setWebView(null);
        WebPageRequester.getInstance().setWebViewClient(null);

		updatePhotoviewControls();
	}

	/**
	 * Variant that always pages across the adapter items starting at mItemID;
	 * onRestoreInstanceState uses it outside article-only mode.
	 */
	public void showPhotoview(boolean bShowAnimation) {

		PhotoViewer viewer = (PhotoViewer)findViewById(R.id.photoviewer);

		if (bShowAnimation) {
			Animation anim1 = AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_to_top);
			anim1.setDuration(500);

			viewer.startAnimation(anim1);
		}
		viewer.setAdapterItems(mItemDetailAdapter);
		viewer.setCurrentItemId(mItemID);
		viewer.setVisibility(View.VISIBLE);

		TextView tv = (TextView) findViewById(R.id.itemtitle);
		tv.setVisibility(View.VISIBLE);
		
		View items_container = findViewById(R.id.items_container);
		items_container.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_out));
		items_container.setVisibility(View.GONE);
		
        WebPageRequester.getInstance().setWebView(null);
        WebPageRequester.getInstance().setWebViewClient(null);

		updatePhotoviewControls();
	}
	
	/**
	 * Adopts the photo viewer's current item as mItemID, reattaches the web view and its client to
	 * WebPageRequester, and jumps the pager to that item through onFinishedScroll. Paging done in
	 * the photo viewer therefore carries over to the pager.
	 */
	public void hidePhotoview() {
    	PhotoViewer photoviewer = (PhotoViewer)findViewById(R.id.photoviewer);
		Animation anim1 = AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom2);
		anim1.setDuration(500);
		photoviewer.startAnimation(anim1);
		photoviewer.setVisibility(View.INVISIBLE);
		mItemID = photoviewer.getItemID();
		BaseItem sItem = mBookmarkItem.getItem(mItemID);

        WebView webview = (WebView)findViewById(R.id.webview_instance);
        WebPageRequester.getInstance().setWebView(webview);
        WebPageRequester.getInstance().setWebViewClient(new MyWebViewClient());
        
		int position = mItemDetailAdapter.getItemPosition(sItem);
		mStoryLayout.setCurrentScreen(position);
		onFinishedScroll(getCurrentView());

		findViewById(R.id.itemtitle).setVisibility(View.GONE);
		findViewById(R.id.items_container).setVisibility(View.VISIBLE);
		
		updateItemviewControls();
	}

    public boolean photoModeEnabled() {
    	return findViewById(R.id.photoviewer).getVisibility() == View.VISIBLE;
    }
	
	/**
	 * Photo mode shows the caption toggle, hides settings and the bottom ad, and gives the title
	 * bar its own background; updateItemviewControls reverses each of these.
	 */
	private void updatePhotoviewControls() {

		updateTitleButtonItem(findViewById(R.id.done_btn), R.string.done);

		findViewById(R.id.nav_caption).setVisibility(View.VISIBLE);
		findViewById(R.id.nav_settings).setVisibility(View.GONE);
		findViewById(R.id.ad_layout_bottom).setVisibility(View.GONE);
		findViewById(R.id.dialog_title_bar).setBackgroundResource(R.drawable.item_main_title_background);
	}

	/**
	 * Returns the title bar to item mode: Close label, settings shown, every web and photo button
	 * hidden, the bottom ad shown and no title-bar background.
	 */
	private void updateItemviewControls() {
		updateTitleButtonItem(findViewById(R.id.done_btn), R.string.close);
		
		findViewById(R.id.nav_settings).setVisibility(View.VISIBLE);
		findViewById(R.id.nav_back).setVisibility(View.GONE);
		findViewById(R.id.nav_forward).setVisibility(View.GONE);
		findViewById(R.id.nav_stop).setVisibility(View.GONE);
		findViewById(R.id.nav_refresh).setVisibility(View.GONE);
		findViewById(R.id.nav_caption).setVisibility(View.GONE);
		findViewById(R.id.ad_layout_bottom).setVisibility(View.VISIBLE);
		findViewById(R.id.dialog_title_bar).setBackgroundDrawable(null);
	}

    /**
     * A custom class needs a public constructor taking (Context, String, String), which is called
     * with this viewer, the channel id and the item order. An instance that is not a
     * BaseItemsAdapter leaves the adapter null. Any reflection failure is logged and returns
     * before the pager is wired, leaving mStoryLayout null.
     */
    protected void createDetailAdapter() {
		// only create the adapter if its null
		if(mItemDetailAdapter == null) {
			if (mCustAdapterClass != null && mCustAdapterClass.length() > 0) {
				try {
			    	final Class theclass = Class.forName(mCustAdapterClass);
					if (theclass != null) {
				    	Class[] argsClass = new Class[] {Context.class, String.class, String.class};
				    	Object[] args = new Object[] {this, mChannelId, mItemsOrder};
			    		Constructor constructor = theclass.getConstructor(argsClass);
				    	Object instance = constructor.newInstance(args);
				    	if (instance instanceof BaseItemsAdapter) {
				    		mItemDetailAdapter = (BaseItemsAdapter)instance;
				    	}
					}
				}
				catch(Exception e) {
					Diagnostics.e(TAG, "Invalid customerAdapter class");
					e.printStackTrace();
					return;
				}
			}
			else {
				// Default adapter for ordinary bookmarks, built from the channel id and the item
				// order.
				mItemDetailAdapter = new StoryAdapter(mChannelId, mItemsOrder);
			}
			// Registering this viewer as the view-change listener is what routes settled pages to
			// onFinishedScroll.
			mStoryLayout = (ContentViewGroup)findViewById(R.id.items_container);
			mStoryLayout.setAdapter(mItemDetailAdapter);
			mStoryLayout.setViewChangeListener(this);
		}
	}

	/**
	 * Done closes the topmost overlay, web view before photo viewer, in the same order as the Back
	 * key. With no overlay open, it flags an interstitial ad and finishes.
	 */
	View.OnClickListener mOnClickDone = new View.OnClickListener() {
		public void onClick(View v) {
        	if (findViewById(R.id.webview_instance).getVisibility() == View.VISIBLE) {
        		hideWebview();
			}
        	else if (findViewById(R.id.photoviewer).getVisibility() == View.VISIBLE) {
        		hidePhotoview();
			}
        	else {
           		mShowInterstitialAd = true;
        		getActivity().finish(); // just exit the activity
        	}
        }

	};
	
	/**
	 * Dispatches on the clicked id. Settings opens the readability popover, the web buttons drive
	 * the web view's history and loading, and caption toggles photo captions. Any other id, such
	 * as share, goes to the current ItemView, which is first pointed at the photo viewer's item
	 * when that viewer is open, so the action applies to what is on screen.
	 */
	View.OnClickListener mOnClickButton = new View.OnClickListener() {
		public void onClick(View v) {
        	View view = getCurrentView();
        			
			if (v.getId() == R.id.nav_settings) {
				handle_Readability(v);
			} else if(v.getId() == R.id.nav_back) {
		        WebView wv = (WebView) findViewById(R.id.webview_instance);
		        wv.goBack();
		    } else if(v.getId() == R.id.nav_forward) {
		        WebView wv = (WebView) findViewById(R.id.webview_instance);
		        wv.goForward();
		    } else if(v.getId() == R.id.nav_refresh) {
		        WebView wv = (WebView) findViewById(R.id.webview_instance);
		        wv.reload();
		    } else if(v.getId() == R.id.nav_stop) {
		        WebView wv = (WebView) findViewById(R.id.webview_instance);
		        wv.stopLoading();
		    } else if(v.getId() == R.id.nav_caption) {
		    	PhotoViewer viewer = (PhotoViewer)findViewById(R.id.photoviewer);
		    	viewer.toggleCaptions();

        	} else {
		        if(view instanceof ItemView) {
		        	ItemView currentView = (ItemView)view;
		        	
		    		PhotoViewer viewer = (PhotoViewer)findViewById(R.id.photoviewer);
		        	if (viewer != null && viewer.getVisibility() == View.VISIBLE) {
		        		mItemID = viewer.getItemID();
		        		BaseItem sItem = mBookmarkItem.getItem(mItemID);
		        		if(sItem!=null) {
		        			currentView.setNewsItem(sItem);
		        		}
		        	}
		        	currentView.onClickNavButton(v);
	    		}
			}
        }
	};

	
	/**
	 * Keeps the title-bar web controls in step with page loads and sends non-web links out of the
	 * web view.
	 */
	class MyWebViewClient extends WebViewClient {
		 /**
		  * Only http and https load in the web view. Any other scheme, for example mailto:, is
		  * sent as an ACTION_VIEW intent and the load is cancelled by returning true. If starting
		  * that intent throws, the error is logged and the URL loads in the web view instead.
		  */
		 @Override
		 public boolean shouldOverrideUrlLoading(WebView view, String url){
			 try {
				 if(Diagnostics.getInstance().isEnabled(4))
						Diagnostics.d(TAG,"shouldOverrideUrlLoading, url=" + url);

				 // non-web schemes are handed off to other apps
				 if(!url.startsWith("http://") && !url.startsWith("https://")) {
					 Intent intent = new Intent(Intent.ACTION_VIEW);
					 intent.setData(Uri.parse(url));
					 getContext().startActivity(intent);
					 return true;
				 }
				 
			} catch (Exception e) {
				Diagnostics.e(TAG,e);
			}

			updateWebviewControls();
			 return false;
		 }
		 /**
		  * After a load ends, refresh replaces stop while the web view is visible, and the photo
		  * viewer's title bar is redrawn when photos are showing.
		  */
		 @Override
		 public void onPageFinished(WebView view, String url) {
			 if(Diagnostics.getInstance().isEnabled(4))
				 Diagnostics.d(TAG,"onPageFinished, url=" + url);

			 super.onPageFinished(view, url);

			 updateWebviewControls();
			 
		        WebView webview = (WebView)findViewById(R.id.webview_instance);
		        if (webview.getVisibility() == View.VISIBLE) {
		        	findViewById(R.id.nav_refresh).setVisibility(View.VISIBLE);
		        	findViewById(R.id.nav_stop).setVisibility(View.GONE);
		        }

				// Restore the photo viewer's title bar
		        if(findViewById(R.id.photoviewer).getVisibility() == View.VISIBLE)
					((PhotoViewer)findViewById(R.id.photoviewer)).updateTitleBar();
		}
		 
		/**
		 * While a page loads, stop replaces refresh. A URL ending in .pdf makes the current
		 * GatewayItemView hide its picture holder.
		 */
		@Override
		 public void onPageStarted(WebView view, String url, Bitmap favicon) {
			 if(Diagnostics.getInstance().isEnabled(4))
				 Diagnostics.d(TAG, "onPageStarted, url=" + url);

			 super.onPageStarted(view, url, favicon);

			 updateWebviewControls();
			 
			 WebView webview = (WebView)findViewById(R.id.webview_instance);
			 if (webview.getVisibility() == View.VISIBLE) {
				 findViewById(R.id.nav_refresh).setVisibility(View.GONE);
				 findViewById(R.id.nav_stop).setVisibility(View.VISIBLE);
			 }
			 
			 if (url.endsWith(".pdf")) {
				 View itemview = getCurrentView();
				 if (itemview instanceof GatewayItemView) {
					 ((GatewayItemView)itemview).hidePictureHolder();
				 }
			 }
		}
	}
	/**
	 * Page geolocation requests get a dialog: OK grants, and Cancel or dismissal denies, with
	 * retain false so the answer is not remembered. JavaScript alerts are confirmed and confirm or
	 * prompt dialogs are cancelled without showing anything.
	 */
	class MyWebChromeClient extends WebChromeClient {

	    @Override
	    public void onGeolocationPermissionsShowPrompt (String origin, GeolocationPermissions.Callback callback) {
	        final String requestOrigin = origin;
	        final GeolocationPermissions.Callback permissionCallback = callback;
	        new AlertDialog.Builder(getActivity())
	        	.setTitle(requestOrigin)
	        	.setMessage("Share your location with this site?")
	        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			permissionCallback.invoke(requestOrigin, true, false);
	        		}
	        	})
	        	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int which) {
	        			permissionCallback.invoke(requestOrigin, false, false);
	        		}
	        	})
	        	.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        		public void onCancel(DialogInterface dialog) {
	        			permissionCallback.invoke(requestOrigin, false, false);
	        		}
	        	})
	        	.show();
	    }
	
	    @Override
	    public boolean onJsAlert (WebView view, String url, String message, JsResult result) {
	        result.confirm();
	        return true;
	    }

	    @Override
	    public boolean onJsConfirm (WebView view, String url, String message, JsResult result) {
	        result.cancel();
	        return true;
	    }

	    @Override
	    public boolean onJsPrompt (WebView view, String url, String message, String defaultValue, JsPromptResult result) {
	        result.cancel();
	        return true;
	    }

	    /**
	     * Grants an estimated size below 10 MiB (10,485,760 bytes) by raising the quota to it. A
	     * page needing 12 MiB gets no update, only a warning.
	     */
	    @Override
	    public void onExceededDatabaseQuota (String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			if (Diagnostics.getInstance().isEnabled(4))
				Diagnostics.d(TAG, "onExceededDatabaseQuota");
	    	final long maxQuota = 10 * 1024 * 1024;
			if (estimatedSize < maxQuota) {
				if (Diagnostics.getInstance().isEnabled(4))
					Diagnostics.d(TAG, "MyWebChromeClient - update quota to estimatedSize="+ estimatedSize);
				quotaUpdater.updateQuota(estimatedSize);
			} else {
				Diagnostics.w(TAG, "MyWebChromeClient - quota exceeded");
			}
	    }
	}


	//
	// Readability settings
	//

	private void handle_Readability(View v) {
		// Builds a popover anchored at v with smaller and larger font buttons and a day/night tab
		// group. A null view, layout or button is logged, and no popover is shown.
		if ( v == null)
			Diagnostics.e(TAG, "handle_Readability, v == null");
		else {
			final QuickActionPopover qa = new QuickActionPopover(v);

			View rView = LayoutInflater.from(getContext()).inflate(R.layout.quickaction_readability, null);
			if (rView == null) {
				Diagnostics.e(TAG, "LayoutInflater.from(quickaction_readability) returned null");
			}
			else {
				final View smallerButton = rView.findViewById(R.id.btn_smaller);
				final View largerButton = rView.findViewById(R.id.btn_larger);
				
				if (smallerButton == null)
					Diagnostics.e(TAG, "smallerButton == null");
				else if (largerButton == null)
					Diagnostics.e(TAG, "largerButton == null");
				else {
					smallerButton.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							// Lowers the stored font scale by one, re-themes the current page and
							// any loaded neighbours, and then updates both buttons. Starting from
							// -1, a click lands on -2, canFontBeSmaller turns false and this
							// button is passed false.
							int fontScale = AppSettings.getInstance().getFontScale();
							AppSettings.getInstance().setFontScale( fontScale - 1);
							((GatewayItemView)mStoryLayout.getCurrentScreenView()).onThemeChanged();
							if ( mStoryLayout.getNextScreenView() != null)
								((GatewayItemView)mStoryLayout.getNextScreenView()).onThemeChanged();
							if ( mStoryLayout.getPrevScreenView() != null)
								((GatewayItemView)mStoryLayout.getPrevScreenView()).onThemeChanged();
							
							if ( !canFontBeSmaller()) {
								updateButtonItem(smallerButton, "A", "", false);

								TextView tv = ((TextView) smallerButton.findViewById(R.id.text));	
								tv.setTextSize(12f);
							}
							if ( canFontBeLarger()) {
								updateButtonItem(largerButton, "A", "", true);
								TextView tv = ((TextView) largerButton.findViewById(R.id.text));	
								tv.setTextSize(28f);
							}
						}
					});
					// Initial button states follow the current scale. Text sizes 12 and 28 make
					// the two "A" labels read as small and large.
					updateButtonItem(smallerButton, "A", "", canFontBeSmaller());
					TextView tv = ((TextView) smallerButton.findViewById(R.id.text));	
					tv.setTextSize(12f);

					largerButton.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							// Raises the scale by one and mirrors the smaller-button logic; from 3
							// a click reaches 4, where canFontBeLarger turns false.
							if (mStoryLayout != null) {
								int fontScale = AppSettings.getInstance().getFontScale();
								AppSettings.getInstance().setFontScale( fontScale + 1);
								((GatewayItemView)mStoryLayout.getCurrentScreenView()).onThemeChanged();
								if ( mStoryLayout.getNextScreenView() != null)
									((GatewayItemView)mStoryLayout.getNextScreenView()).onThemeChanged();
								if ( mStoryLayout.getPrevScreenView() != null)
									((GatewayItemView)mStoryLayout.getPrevScreenView()).onThemeChanged();
								
								if ( canFontBeSmaller()) {
									updateButtonItem(smallerButton, "A", "", true);
									TextView tv = ((TextView) smallerButton.findViewById(R.id.text));	
									tv.setTextSize(12f);
								}
								if ( !canFontBeLarger()) {
									updateButtonItem(largerButton, "A", "", false);
									TextView tv = ((TextView) largerButton.findViewById(R.id.text));	
									tv.setTextSize(28f);
								}
							}
						}
					});
					updateButtonItem(largerButton, "A", "", canFontBeLarger());
					tv = ((TextView) largerButton.findViewById(R.id.text));	
					tv.setTextSize(28f);

					RadioGroup group = (RadioGroup)rView.findViewById(R.id.readability_group);
					// The tab group is resized in pixels for medium phones (200 by 30) and
					// extra-high density (height 50).
					if (mIsMediumPhone) {
						group.getLayoutParams().width = 200;
						group.getLayoutParams().height = 30;
					}else if (mIsXHighDensity) {
						group.getLayoutParams().height = 50;
					}

					// The tabs start on the stored theme. A change swaps the background at once,
					// then onThemeChange stores the theme and re-themes the pages.
					group.check((AppSettings.getInstance().getCurrentTheme() == AppSettings.Themes.night) ? R.id.dark_tab : R.id.light_tab );
					group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							boolean bNight = (checkedId == R.id.dark_tab);
				    	    if(bNight)
				    	    	findViewById(R.id.dialog_root).setBackgroundResource(R.drawable.gateway_night_background);
				    	    else
				    	    	findViewById(R.id.dialog_root).setBackgroundResource(R.drawable.gateway_day_background);

							onThemeChange(checkedId == R.id.dark_tab);
						}
					});


					qa.setSingleActionView(rView);
					qa.show();
				}
			}
		}
	}

	/**
	 * Stores the theme, then re-themes the current, next and previous pages, skipping any that are
	 * null.
	 */
	private void onThemeChange(boolean night) {
		if (night)
			AppSettings.getInstance().setTheme(AppSettings.Themes.night);
		else
			AppSettings.getInstance().setTheme(AppSettings.Themes.day);
		
		if ( mStoryLayout.getCurrentScreenView() != null)
			((GatewayItemView)mStoryLayout.getCurrentScreenView()).onThemeChanged();
		if ( mStoryLayout.getNextScreenView() != null)
			((GatewayItemView)mStoryLayout.getNextScreenView()).onThemeChanged();
		if ( mStoryLayout.getPrevScreenView() != null)
			((GatewayItemView)mStoryLayout.getPrevScreenView()).onThemeChanged();
	}

	/**
	 * Only phones get a menu; tablets return false. Seven entries report clicks to the current
	 * page, so the listener assignment needs a GatewayItemView there, while theme and font size
	 * use this viewer's own listeners. Out-of-memory triggers GatewayApp.tryMemoryRecovery, and
	 * any failure returns false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			if (!mIsTabletDevice)
			{
				MenuItem.OnMenuItemClickListener listener = (GatewayItemView)mStoryLayout.getCurrentScreenView() ;
				
				MenuItem markread  = menu.add(Menu.NONE, MENU_ID_MARK_READ, MENU_ID_MARK_READ, R.string.mark_as_read);
				markread.setIcon(getResources().getDrawable(R.drawable.ic_menu_markread));
				markread.setOnMenuItemClickListener(listener);
				
				MenuItem markunread  = menu.add(Menu.NONE, MENU_ID_MARK_UNREAD, MENU_ID_MARK_UNREAD, R.string.mark_as_unread);
				markunread.setIcon(getResources().getDrawable(R.drawable.ic_menu_markunread));
				markunread.setOnMenuItemClickListener(listener);
				
				MenuItem unlike = menu.add(Menu.NONE, MENU_ID_RT_LIKE, MENU_ID_RT_LIKE, R.string.unlike);
				unlike.setOnMenuItemClickListener(listener);
				
				MenuItem comment = menu.add(Menu.NONE, MENU_ID_RP_COMMENT, MENU_ID_RP_COMMENT, R.string.comment);
				comment.setOnMenuItemClickListener(listener);
				
				MenuItem unsave  = menu.add(Menu.NONE, MENU_ID_SAVE, MENU_ID_SAVE, R.string.unsave_story);
				unsave.setIcon(getResources().getDrawable(R.drawable.ic_menu_save));
				unsave.setOnMenuItemClickListener(listener);
				
				MenuItem share = menu.add(Menu.NONE, MENU_ID_SHARE, MENU_ID_SHARE, R.string.share);
				share.setIcon(getResources().getDrawable(R.drawable.ic_menu_share));
				share.setOnMenuItemClickListener(listener);
				
				MenuItem viewOnWeb = menu.add(Menu.NONE, MENU_ID_WEB, MENU_ID_WEB, R.string.view_on_web);
				viewOnWeb.setIcon(getResources().getDrawable(R.drawable.ic_menu_web));
				viewOnWeb.setOnMenuItemClickListener(listener);
				
				MenuItem nightTheme = menu.add(Menu.NONE, MENU_ID_THEME, MENU_ID_THEME, R.string.night_theme);
				nightTheme.setOnMenuItemClickListener(mThemeChange);
				
				MenuItem fontSize = menu.add(Menu.NONE, MENU_ID_FONTSIZE, MENU_ID_FONTSIZE, R.string.font_size);
				fontSize.setIcon(getResources().getDrawable(R.drawable.ic_menu_font_size));
				fontSize.setOnMenuItemClickListener(mFontSizeChange);
				
				return true;
			}
		}
		catch(java.lang.OutOfMemoryError e)
		{
			e.printStackTrace();
			
			GatewayApp.tryMemoryRecovery();
		}
		catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
		return false;
	}
	
	/**
	 * Reloads the bookmark, then sets each entry's visibility and title from the current item's
	 * type and state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		try {
			if (!mIsTabletDevice)
			{
				// Reload the bookmark so the current item is up to date
				mBookmarkItem.LoadBookmarkItem(false);
				
				BaseItem sItem;
				PhotoViewer photoviewer = (PhotoViewer)findViewById(R.id.photoviewer);
				
				// In photo mode, mItemID and the current page are first switched to the photo
				// viewer's item, so the menu acts on the photo on screen.
				if ( photoviewer != null && photoviewer.getVisibility() == View.VISIBLE)
				{
					mItemID = photoviewer.getItemID();
					sItem = mBookmarkItem.getItem(mItemID);
					View view = mStoryLayout.getCurrentScreenView();
					if (view instanceof ItemView) {
						ItemView currentView = (ItemView)view;
						currentView.setNewsItem(sItem);
					}
				}
				else
					// get the item
					sItem = mBookmarkItem.getItem(mItemID);

					MenuItem markread = menu.findItem(MENU_ID_MARK_READ);
					MenuItem markunread = menu.findItem(MENU_ID_MARK_UNREAD);
					// Read and unread entries appear only for Google items, and only the one that
					// would change the item's state is shown.
					if( sItem.isGoogle() )
					{
						if (  sItem.isStoryRead() )
						{
							markread.setVisible(false);
							markunread.setVisible(true);
						}
						else
						{
							markread.setVisible(true);
							markunread.setVisible(false);
						}
					}
					else
					{
						markread.setVisible(false);
						markunread.setVisible(false);
					}
					
					MenuItem rt_like = menu.findItem(MENU_ID_RT_LIKE);
					MenuItem rp_comment = menu.findItem(MENU_ID_RP_COMMENT);
					// Like and comment entries exist only for Facebook and Twitter items, with
					// titles following the network. A Facebook item already liked shows Unlike,
					// and a retweet that cannot be undone hides the entry.
					if ( sItem.isFacebook() || sItem.isTwitter() ) {
						rt_like.setVisible(true);
						rp_comment.setVisible(true);
					}
					else {
						rt_like.setVisible(false);
						rp_comment.setVisible(false);
					}
					if ( sItem.isFacebook() ) {
						FacebookItem fbItem = (FacebookItem)sItem;
						if (fbItem.isLikedByMe()) {
							rt_like.setTitle(R.string.unlike);
						}
						else {
							rt_like.setTitle(R.string.like);
						}
						rt_like.setIcon(getResources().getDrawable(R.drawable.ic_menu_like_unlike));
						rp_comment.setTitle(R.string.comment);
						rp_comment.setIcon(getResources().getDrawable(R.drawable.ic_menu_comment));
					} else if ( sItem.isTwitter() ) {
						TwitterItem twItem;
						// A Twitter item is either a TwitterItem itself or wraps one, which is
						// read through getParsedContent("twitter").
						if (sItem instanceof TwitterItem) {
							twItem = (TwitterItem)sItem;
						}
						else {
							twItem = (TwitterItem)sItem.getParsedContent("twitter");
						}
						if (twItem.isRetweetedByMe()) {
							if (twItem.canUndoRetweet()) {
								rt_like.setTitle(R.string.undo_retweet);
							}
							else {
								rt_like.setVisible(false);
							}
						}
						else {
							rt_like.setTitle(R.string.retweet);
						}
						rt_like.setIcon(getResources().getDrawable(R.drawable.ic_menu_retweet_undo_retweet));
						rp_comment.setTitle(R.string.reply);
						rp_comment.setIcon(getResources().getDrawable(R.drawable.ic_menu_reply));
					}

					MenuItem share = menu.findItem(MENU_ID_SHARE);
					MenuItem viewOnWeb = menu.findItem(MENU_ID_WEB);
					if ( sItem.isShareable() ) {
						share.setVisible(true);
					}
					else  {
						share.setVisible(false);
					}
					// View on web is shown only for a non-empty full-story link.
					String link = sItem.getFullStoryLink();
					if( link != null && link.length() > 0 ) {
						viewOnWeb.setVisible(true);
					}
					else {
						viewOnWeb.setVisible(false);
					}
					
					MenuItem save = menu.findItem(MENU_ID_SAVE);
					
					// A saved item can always be unsaved. An unsaved item shows Save only when
					// savable and not from Facebook or Twitter.
					if ( sItem.isSaved() ) {
						save.setVisible(true);
						save.setTitle(R.string.unsave_story);
					} else if ( !sItem.isFacebook() && !sItem.isTwitter() && sItem.isSavable() ) {
						save.setVisible(true);
						save.setTitle(R.string.save_story);
					}
					else {
						save.setVisible(false);
					}
					save.setIcon(getResources().getDrawable(R.drawable.ic_menu_save));
				
					MenuItem theme = menu.findItem(MENU_ID_THEME);
					// The theme entry offers the opposite of the current theme.
					if (AppSettings.getInstance().getCurrentTheme() == AppSettings.Themes.day) {
							theme.setTitle(R.string.night_theme);
							theme.setIcon(getResources().getDrawable(R.drawable.night_icon));
					}
					else {
							theme.setTitle(R.string.day_theme);
							theme.setIcon(getResources().getDrawable(R.drawable.day_icon));
					}

					return true;
			}
		}
		
		catch (Exception e) {
			// A failure, such as no item for mItemID, returns false, so the menu is not shown.
			Diagnostics.e(TAG, e);
		}
		return false;
	}

	/**
	 * Flips the theme: day becomes night and any other theme becomes day. The background changes
	 * before onThemeChange stores the theme.
	 */
	MenuItem.OnMenuItemClickListener mThemeChange = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			
			boolean bNight = false ;
			
			if (AppSettings.getInstance().getCurrentTheme() == AppSettings.Themes.day) {
				bNight = true ; 
			}
			if(bNight)
				findViewById(R.id.dialog_root).setBackgroundResource(R.drawable.gateway_night_background);
			else
				findViewById(R.id.dialog_root).setBackgroundResource(R.drawable.gateway_day_background);

			onThemeChange(bNight);
			return true;
		}
	};

	/**
	 * Opens the same readability popover as the settings button, anchored at the bottom ad layout.
	 */
	MenuItem.OnMenuItemClickListener mFontSizeChange  = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			handle_Readability(findViewById(R.id.ad_layout_bottom));
			return true;
		}
	};

	/**
	 * The readability buttons step the font scale one at a time between -2 and 4; these two tests
	 * set those bounds.
	 */
	private boolean canFontBeLarger() {
		return AppSettings.getInstance().getFontScale() < 4;
	}
	
	private boolean canFontBeSmaller() {
		return AppSettings.getInstance().getFontScale() > -2;
	}
}
