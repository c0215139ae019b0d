/*
 * Groups a channel's items into multi-pane rows, mixes in ads, and fills each pane with an image,
 * text or tweet view. The constructor calls updateAvailableItems. That method lets the base
 * adapter load mItems, then buildItemsArray packs the items into LayoutContainer rows and
 * insertAds places ads between them. getView reuses or inflates a row, clearPane builds or resets
 * each pane's ViewHolder, and layoutPane fills it. While mScrollFling is set, image and
 * link-detail requests go into the shared mRequests/mRequestMap queue, tagged with mPosition, and
 * onScrollComplete serves those near the visible range and then empties the queue.
 */
package com.handmark.gateway.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.gateway.Home;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ContentParserFactory;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ImageFactory;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppTwLinkContent;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.twitter.TwitterContentParser;
import com.handmark.twitter.TwitterItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

public class GatewayItemViewer1 extends BaseItemsAdapter
{
	private static final String TAG = "GatewayItemViewer1";
	/**
	 * Compared with BaseItem.getClassName() in layoutPane to decide whether an item can be cast
	 * straight to TwitterItem or must be parsed with the "twitter" parser.
	 */
	private static final String CLASSNAME_TWITTERITEM = TwitterItem.class.getName();

	/**
	 * One shared generator picks both the next row layout and the first ad offset.
	 */
	protected static Random mRandGen = new Random();
	
	/**
	 * Tablet candidates, one table per previous layout type; each table leaves out its own type,
	 * so two rows in a row never share a type, e.g. after type 3 the next is 1, 2 or 4.
	 */
	protected static int [] mLayouts_1 = {2, 3, 4};
	protected static int [] mLayouts_2 = {1, 3, 4};
	protected static int [] mLayouts_3 = {1, 2, 4};
	protected static int [] mLayouts_4 = {1, 2, 3};
	protected static int [] mLayouts_5 = {1, 2, 3, 4};
	
	/**
	 * Phone candidates never include type 2; on a phone, getNextLayout answers type 2 with 1
	 * directly.
	 */
	protected static int [] mLayouts_1_p = {3, 4};
	protected static int [] mLayouts_3_p = {1, 4};
	protected static int [] mLayouts_4_p = {1, 3};
	protected static int [] mLayouts_5_p = {1, 3, 4};

	/**
	 * The first ad goes at row index 1 or 2, picked at random.
	 */
	protected static int [] mAdsOffset = {1, 2};
	
	/**
	 * Static, so it is shared by every instance, and buildItemsArray clears it after using it once
	 * for the active channel. In landscape the first row uses it plus 10; in portrait the second
	 * row uses it minus 10.
	 */
	protected static int mSavedLayout = 0;
	public static void setSavedLayout(int layout) 	{
	    mSavedLayout = layout;
	}
		
	/**
	 * Set by getView to the row it is binding, so requests queued while binding record which row
	 * they belong to.
	 */
	protected int mPosition;
	
	/**
	 * Determine if we are running on a tablet or handset
	 */
	protected boolean mIsLargeDevice = Configuration.isLargeLayout();
	protected boolean mIsXLargeDevice = Configuration.isXLargeLayout();
	/**
	 * True on large or x-large screens; getNextLayout then uses the wider mLayouts_N tables
	 * instead of the _p ones.
	 */
	protected boolean mIsTabletDevice = mIsLargeDevice || mIsXLargeDevice;
	
	protected boolean mIsMediumPhone = Configuration.isMediumPhone();
	protected boolean mIsMediumDensity = Configuration.isMediumDensity();
	protected boolean mIsPortrait = Configuration.isPortrait();
	
	/**
	 * The "twitter" parser is registered only when the factory cannot yet make one, so building
	 * several adapters does not register it again. Only the "FSAVED" channel listens for
	 * saved-item changes.
	 */
	public GatewayItemViewer1(String channelId)
	{		
		super(channelId);
		if (Diagnostics.getInstance().isEnabled(4))
		{
			Diagnostics.d(TAG, "ctor channelId=" + channelId);
		}
		
		if (ContentParserFactory.getInstance().newInstance("twitter") == null)
		{
			ContentParserFactory.getInstance().registerParser("twitter", new TwitterContentParser());
		}
		
		if (channelId.equals("FSAVED"))
		{
			ItemsDataCache.getInstance().setSavedItemsListener(mSavedItemsListener);
		}
		
		// Always get the items after setting up the saved items listener
		updateAvailableItems(false);
	}
	
	/**
	 * Keeps insertAds from adding a second set of ads to the same item list; updateAvailableItems
	 * resets it after each rebuild.
	 */
	protected boolean mAdsInserted = false;
	
	/**
	 * Landscape types 11–14 are first reduced to 1–4, then a random pick is made from the table
	 * for that previous type. For example, on a tablet an ntype of 13 becomes 3 and yields 1, 2 or
	 * 4. A type with no case, such as 0, returns the default 1. The result is always between 1 and
	 * 4.
	 */
	protected int getNextLayout(int ntype)
	{
		int lt = 1; 
		
		if (ntype > 10) ntype -= 10;
		switch (ntype)
		{
		case 1:
			lt = mIsTabletDevice ? mLayouts_1[mRandGen.nextInt(mLayouts_1.length)] : mLayouts_1_p[mRandGen.nextInt(mLayouts_1_p.length)];
			break;
		case 2:
			lt = mIsTabletDevice ? mLayouts_2[mRandGen.nextInt(mLayouts_2.length)] : 1;
			break;
		case 3:
			lt = mIsTabletDevice ? mLayouts_3[mRandGen.nextInt(mLayouts_3.length)] : mLayouts_3_p[mRandGen.nextInt(mLayouts_3_p.length)];
			break;
		case 4:
			lt = mIsTabletDevice ? mLayouts_4[mRandGen.nextInt(mLayouts_4.length)] : mLayouts_4_p[mRandGen.nextInt(mLayouts_4_p.length)];
			break;
		case 5:
			lt = mIsTabletDevice ? mLayouts_5[mRandGen.nextInt(mLayouts_5.length)] : mLayouts_5_p[mRandGen.nextInt(mLayouts_5_p.length)];
			break;
		}
		return lt;
	}
	
	/**
	 * In landscape this holds the first row's type (11–14). In portrait it holds the type picked
	 * after the first row, i.e. the second row's type. It stays 0 when there are no items in
	 * portrait.
	 */
	protected int mLayoutInUse = 0;
	public int getNextLayoutInUse() {
		return mLayoutInUse;
	}
	
	/**
	 * Deferred requests, in queue order, with the map keyed by item id to drop duplicates. Every
	 * access locks on mRequests.
	 */
	ArrayList<PositionRequest> mRequests = new ArrayList<PositionRequest>();
	HashMap<String,PositionRequest> mRequestMap = new HashMap<String,PositionRequest>();
	
	
	/**
	 * Ends a fling and serves the queued requests. They are sorted by row, and each one within one
	 * row of the visible range is served; the loop stops at the first row past it. For example,
	 * first=5 and last=8 serve rows 4 to 9, skip row 3, and stop at row 10. The whole queue is
	 * then cleared, so skipped requests are dropped, and the rows are served only if a later bind
	 * asks again.
	 */
	@Override
	public void onScrollComplete(int first, int last)
	{
		if (Diagnostics.getInstance().isEnabled(4)) 
		{
			Diagnostics.e(TAG, "onScrollComplete first=" + first + " last="
					+ last);
		}
		mScrollFling = false;
		synchronized (mRequests)
		{
			if (mRequests.size() == 0)
				return;
			
			// Sort the postions from the lowest
			Collections.sort(mRequests, new SortPosition());
			for (PositionRequest r : mRequests)
			{
				// Allow one row above and below view
				if (r.position >= first-1 && r.position <= last+1) 
				{
					if (r.enc != null)
					{
						requestImage(r.enc, r.view, r.rc);
					} else {
						if (r.item != null)
						{
							// The "reqestedLinkDetails" property is set before the task starts, so
							// each item's link details are fetched at most once, whether from here
							// or from layoutPane.
							boolean hasRequestedLinkDetails = r.item.getExtendedProperty("reqestedLinkDetails").equals("1");
							if (!hasRequestedLinkDetails)
							{
								r.item.addExtendedProperty("reqestedLinkDetails", "1");
								new TwLinkContentTask(r.view, r.item).execute();
							}
						}
					}
				}
				else if (r.position > last)
				{
					break;
				}
			}
			mRequestMap.clear();
			mRequests.clear();
		}
	}

	/**
	 * Saved items may change from any caller, so the rebuild and notifyDataSetChanged are posted
	 * through mHandler instead of running in the caller's context.
	 */
	ItemsDataCache.SavedItemsChangedListener mSavedItemsListener = new ItemsDataCache.SavedItemsChangedListener()
	{
		@Override
		public void onSavedItemsChanged()
		{
			if (Diagnostics.getInstance().isEnabled(4)) 
			{
				Diagnostics.d(TAG, "onSavedItemsChanged");
			}

			mHandler.post(new Runnable()
			{
				public void run()
				{
					updateAvailableItems(true);
					notifyDataSetChanged();
				}
			});
		}
	};
	
	/**
	 * The first request for an item id wins, and later ones during the same fling are ignored.
	 * Image requests and link-detail requests share the one key space, so only the first of the
	 * two is kept for an item.
	 */
	protected void addImageRequest(Enclosure e, View view, Rect rc)
	{
		synchronized (mRequests)
		{
			if (!mRequestMap.containsKey(e.getItemId()))
			{
				PositionRequest req = new PositionRequest(mPosition, e, view, rc);
				mRequestMap.put(e.getItemId(), req);
				mRequests.add(req);		
			}
		}				
	}
	
	/**
	 * Queues a deferred link-detail fetch for a tweet pane. It follows the same rule: one entry
	 * per item id.
	 */
	protected void addContentRequest(View pane, BaseItem item)
	{
		synchronized (mRequests)
		{
			if (!mRequestMap.containsKey(item.getId()))
			{
				PositionRequest req = new PositionRequest(mPosition, item, pane);
				mRequestMap.put(item.getId(), req);
				mRequests.add(req);		
			}
		}				
	}
	
	/**
	 * While flinging, the view is removed from ImageLoader and the request is queued for
	 * onScrollComplete. Otherwise the image loads only if the network is up; when offline nothing
	 * is requested. A null rect loads the image unscaled, as for avatars, while a rect routes
	 * through PaneImageCallback to fit the pane. Both paths cast the view's context to Activity.
	 */
	protected void requestImage(Enclosure e, View view, Rect rc)
	{
		if (mScrollFling) 
		{
			ImageLoader.removeView(view);
			addImageRequest(e, view, rc);
		}
		else if (Utils.isNetworkConnected())
		{		
			if (rc == null)
				ImageLoader.displayImage(e, (Activity)view.getContext(), view);
			else
				ImageLoader.displayImage(new PaneImageCallback(e, view, rc), view);
		}
	}

	/**
	 * Orders requests by ascending row. Equal rows compare as 0, and Collections.sort is stable,
	 * so they keep their queue order.
	 */
	class SortPosition implements Comparator<PositionRequest>
	{
		public int compare(PositionRequest object1,
				PositionRequest object2)
		{
			if (object1.position < object2.position)
			{
				return -1;
			}

			if (object1.position > object2.position)
			{
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Loads an enclosure scaled to a pane rectangle and delivers the bitmap to a
	 * GatewayPaneOverlay, so the target view must be one.
	 */
	class PaneImageCallback extends ImageLoader.AbsLoadImageCallback
	{
		private Rect rc;
		public PaneImageCallback(Enclosure e, View v, Rect rc)
		{
			super(e, (Activity)v.getContext(), v);
			this.rc = rc;
		}
		
		@Override
		public Rect getScaledRect()
		{
			return rc;
		}
		
		@Override
		protected void onReady(Bitmap bitmap)
		{
			((GatewayPaneOverlay)view).setImageBitmap(bitmap);
		}
		
		
		@Override
		protected void onError(int errorcode) 
		{
			Diagnostics.w(TAG, "PaneImageCallback.onError. errorcode="
							+ errorcode);
			
			if (enc != null)
			{
				enc.setLastError(errorcode);
				// For error codes 406 or 410 the item's images are dropped and the pane is
				// rebuilt, so it falls through to the no-image layout. The overlay's parent is the
				// pane carrying the ViewHolder. The item-id check matters because a recycled pane
				// may already show another item by the time the error arrives.
				if (errorcode == 406 
					|| errorcode == 410)
				{
					View v = (View) view;
					View pane = (View) v.getParent();
					ViewHolder vh = (ViewHolder) (pane.getTag());
					synchronized (vh)
					{
						if (vh.sItem.getId().equals(enc.getItemId()))
						{
							vh.sItem.removeAllImages();
							new PaneUpdateTask(pane, vh.sItem).execute();
						}
					}
				}				
			}
		}
	}
	
	/**
	 * Packs items into LayoutContainer rows. The layout type of the first row is fixed before the
	 * loop, and each new row picks the next one. A row closes when full: type 5 holds 1 item, type
	 * 12 holds 4, types 2, 11, 13 and 14 hold 3, and types 1, 3 and 4 hold 2. For example, in
	 * landscape with 7 items and picks 12, 3, 1, rows are [0–3], [4–5], [6]. The last row may be
	 * partly filled, and getView hides its empty panes.
	 */
	protected ArrayList<Object> buildItemsArray(ArrayList<Object> sourceItems)
	{
		ArrayList<Object> tempItems = new ArrayList<Object>();
		
		LayoutContainer lc = null;

		int nextLayout = 5;
		mLayoutInUse = 0;
		
		// Channel "100" is always treated as active. The flag also decides whether layoutPane
		// loads images at all.
		mIsActiveChannel = mChannelId.equals(AppSettings.getInstance().getActiveChannel());
		if (mChannelId.equals("100")) mIsActiveChannel = true;
		
		if (!mIsPortrait)
		{
			if (mSavedLayout != 0 && mIsActiveChannel) {
				nextLayout = mSavedLayout + 10;
				// Reset so we do not do it again
				mSavedLayout = 0;
			} else {
				nextLayout = getNextLayout(nextLayout) + 10;
			}
			
			// getNextLayout returns 1–4, so only a saved layout above 4 can push this past 14. It
			// then falls back to 11.
			if (nextLayout > 14)
			{
				Diagnostics.w(TAG, "nextLayout=" + nextLayout);
				nextLayout = 11;
			}
			mLayoutInUse = nextLayout;
		}

		for (Object item : sourceItems)
		{
			if (lc == null)
			{
				lc = new LayoutContainer();
				lc.layoutType = nextLayout;
				if (mSavedLayout != 0 && mIsActiveChannel) {
					nextLayout = mSavedLayout - 10;
					// Reset so we do not do it again
					mSavedLayout = 0;
				} else {
					nextLayout = getNextLayout(nextLayout);
				}
			
				if (mLayoutInUse == 0)  mLayoutInUse = nextLayout;
				
				// A type with no case leaves layoutId at 0; getView then inflates
				// gateway_layout_1.
				switch (lc.layoutType)
				{
				case 1:
					lc.layoutId = R.layout.gateway_layout_1;
					break;
				case 2:
					lc.layoutId = R.layout.gateway_layout_2;
					break;
				case 3:
					lc.layoutId = R.layout.gateway_layout_3;
					break;
				case 4:
					lc.layoutId = R.layout.gateway_layout_4;
					break;
				case 5:
					lc.layoutId = R.layout.gateway_layout_5;
					break;
				case 11:
					lc.layoutId = R.layout.gateway_layout_11;
					break;
				case 12:
					lc.layoutId = R.layout.gateway_layout_12;
					break;
				case 13:
					lc.layoutId = R.layout.gateway_layout_13;
					break;
				case 14:
					lc.layoutId = R.layout.gateway_layout_14;
					break;
				}
				
				tempItems.add(lc);
			}
			lc.mItems.add(item);

			// Close the container once it holds as many items as its layout shows
			switch (lc.layoutType)
			{
			case 12:
				if (lc.mItems.size() >= 4)
				{
					lc = null;
				}
				break;
			case 5:
				lc = null;
				break;
			case 2:
			case 11:
			case 13:
			case 14:
				if (lc.mItems.size() >= 3)
				{
					lc = null;
				}
				break;
			default:
				if (lc.mItems.size() >= 2)
				{
					lc = null;
				}
				break;
			}
		}
		return tempItems;
	}

	/**
	 * super refreshes mItems, which are then replaced by the grouped rows. From then on mItems
	 * holds LayoutContainers plus any ads. The ad flag is reset before insertAds so that new ads
	 * can go into the new list.
	 */
	@Override
	public void updateAvailableItems(boolean bRefreshData)
	{
		if (Diagnostics.getInstance().isEnabled(4)) 
		{
			Diagnostics.d(TAG, "updateAvailableItems channelId=" + mChannelId);
		}
		super.updateAvailableItems(bRefreshData);	
		
		ArrayList<Object> tempItems = buildItemsArray(mItems);
		
		mItems.clear();
		if (tempItems != null)
		{
			mItems.addAll(tempItems);
		}
		
		mAdsInserted = false;
		if (mAds.size() > 0) insertAds();		
	}
	
	/**
	 * A list under 2 rows returns before setting mAdsInserted, so a later call tries again. Each
	 * ad comes from mAds first and then from AdvertisingCache; after each ad, i moves past 10 more
	 * LayoutContainers, and other objects are passed without being counted. Example: 25 rows
	 * starting at 1 put ads at indexes 1, 12 and 23. With exactly 2 rows and offset 2, no ad fits
	 * in the loop, so one is appended at the end.
	 */
	@Override
	public void insertAds()
	{
		if (!mAdsInserted)
		{
			if (mItems.size() < 2) return;
			// Mark the ads as inserted
			mAdsInserted = true;
			if (Diagnostics.getInstance().isEnabled(3))
			{
				Diagnostics.i(TAG, "insertAds " + mChannelId);
			}
			if (!Configuration.AirplaneMode && AppSettings.getInstance().ads_articles_show())
			{
				AdvertisingCache.AdvertisingItem adItem = null;
				int ad_count = 0;
				int i = mAdsOffset[mRandGen.nextInt(mAdsOffset.length)];
				int every = 10;
				while (i < mItems.size())
				{
					adItem = null;
					if (mAds.size() > 0)
					{
						adItem = mAds.remove(0);
					}
					if (adItem == null) adItem = AdvertisingCache.getInstance().getNextAd(mChannelId, 1);
					if (i == 0) mFirstContentItemIndex++;
					if (Diagnostics.getInstance().isEnabled(3))
					{
						Diagnostics.i(TAG, "ad inserted at position " + i);
					}
					mItems.add(i++, adItem);
					ad_count++;
					every = 10;
					
					while (every > 0 && i < mItems.size())
					{
						Object object = mItems.get(i);
						if (object instanceof LayoutContainer)
						{
							--every;
						}
						i++;
					}
				}
				mAds.clear();
				
				// Always have one ad to display
				if (ad_count == 0) {
					adItem = AdvertisingCache.getInstance().getNextAd(mChannelId, 1);
					mItems.add(adItem);
				}
			}
		}
	}
	
	/**
	 * Must be greater than the largest view type getItemViewType returns, which is 14, so types 0
	 * to 14 each get their own recycle pool.
	 */
	@Override
	public int getViewTypeCount()
	{
		return 15;
	}
	
	/**
	 * Return 0 for baseItems
	 * Return the layout type (1 to 5, 11 to 14) for layout containers
	 */
	@Override
	public int getItemViewType(int position)
	{
		Object mItem = getItem(position);
		int viewtype = 0;
		
		if (mItem instanceof LayoutContainer)
		{
			LayoutContainer lc = (LayoutContainer)mItem;
			viewtype = lc.layoutType;
		}
		return viewtype;
	}
	
	/**
	 * Fetches a tweet's linked content with MppTwLinkContent.run off the main thread. On success,
	 * the pane is rebuilt only if it still shows the same item, since a recycled pane may have
	 * moved on. Locking the holder keeps this from interleaving with getView's rebind.
	 */
	class TwLinkContentTask extends AsyncTask<Void, Void, Void>
	{
		private View pane;
		private BaseItem item;
		private MppTwLinkContent linkContent;
		
		public TwLinkContentTask(View pane, BaseItem item)
		{
			this.pane = pane;
			this.item = item;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
		    linkContent = new MppTwLinkContent(null, item);
		    linkContent.run();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (!linkContent.isResponeError())
			{
				ViewHolder vh = (ViewHolder) (pane.getTag());
				synchronized (vh)
				{
					if (vh.sItem.equals(item))
					{
        				clearPane(pane, vh.layoutType, vh.index, vh.special);
        				layoutPane(pane, vh.special);
					}
				}
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Has no background work; it only waits to rebuild the pane in onPostExecute, which AsyncTask
	 * runs on the main thread. It uses the same still-the-same-item check as TwLinkContentTask.
	 */
	class PaneUpdateTask extends AsyncTask<Void, Void, Void>
	{
		private View pane;
		private BaseItem item;
		
		public PaneUpdateTask(View pane, BaseItem item)
		{
			this.pane = pane;
			this.item = item;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			ViewHolder vh = (ViewHolder) (pane.getTag());
			synchronized (vh)
			{
				if (vh.sItem.equals(item))
				{
					clearPane(pane, vh.layoutType, vh.index, vh.special);
    				layoutPane(pane, vh.special);
				}
			}
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * The clicked view is the overlay, and its parent pane holds the ViewHolder. The duplicate is
	 * resolved to decide browser versus in-app viewer. STORY_ID, however, takes the id of the
	 * holder's own item, not of the resolved one.
	 */
	View.OnClickListener mOnClickPane = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			View parent = (View)v.getParent();
			GatewayItemViewer1.ViewHolder vh = (GatewayItemViewer1.ViewHolder)parent.getTag();
			
			BaseItem sItem = vh.sItem;
				
			Context context = v.getContext();
			
			if (sItem.isDupItem())	sItem = sItem.resolveDupItem();
			
			if (sItem.isOpenExternalBrowser())
			{
			    ContentUtils.openInBrowser(context,sItem);
			}
			else
			{
				Intent intent = Home.getActivityIntent();
				intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayItemViewer");
				intent.putExtra("LAYOUT_ID", R.layout.gateway_item_main);
    	        intent.putExtra("BOOKMARKID", mChannelId);
    	        intent.putExtra("STORY_ID", vh.sItem.getId());    			    
				context.startActivity(intent);
			}
		}
	};
	
	/**
	 * Shares by the first kind that matches: Twitter, then Facebook, then shareable with a link,
	 * then without. It returns true even when the holder has no item, so the long press is always
	 * consumed.
	 */
	View.OnLongClickListener mOnLongClickPane = new View.OnLongClickListener()
	{
		@Override
        public boolean onLongClick(View v)
		{
            View parent = (View)v.getParent();
			GatewayItemViewer1.ViewHolder vh = (GatewayItemViewer1.ViewHolder)parent.getTag();
			
			BaseItem sItem = vh.sItem;
            if(sItem != null)           
            {
					
            	if( sItem.isDupItem() ) sItem = sItem.resolveDupItem();
            	
            	if( sItem.isTwitter() )
    			{
    				ShareContent.shareTwitterItem(v, sItem);
    			}
            	else if( sItem.isFacebook() )
            	{
            		ShareContent.shareFacebookItem(v, sItem);
            	}
            	else if( sItem.isShareable() )
            	{
            		ShareContent.shareItemWithLink(v, sItem, mChannelId);
            	}
            	else
            	{
            		ShareContent.shareItemWithoutLink(v, sItem, mChannelId);
            	}
            }
            return true;
        }
	};
	
	/**
	 * mPosition is set first so any request queued while binding carries this row. A convertView
	 * is reused only if its root id matches this row's layout; otherwise the layout is inflated.
	 * Panes 1–4 are looked up in order, and the loop stops at the first one the layout lacks.
	 * Panes beyond the row's item count are made invisible. Rows that are not containers, such as
	 * ads, go to the base adapter.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final Object mItem = getItem(position);
		Context context = parent.getContext();
		View v = null;
		
		mPosition = position;
        
		if (mItem instanceof LayoutContainer)
		{
			LayoutContainer lc = (LayoutContainer)mItem;
			if (convertView != null)
			{
				switch (lc.layoutType)
				{
				case 1:
					if (convertView.getId() == R.id.layout1)
					{
						v = convertView;
					}
					break;
				case 2:
					if (convertView.getId() == R.id.layout2)
					{
						v = convertView;
					}
					break;
				case 3:
					if (convertView.getId() == R.id.layout3)
					{
						v = convertView;
					}
					break;
				case 4:
					if (convertView.getId() == R.id.layout4)
					{
						v = convertView;
					}
					break;
				case 5:
					if (convertView.getId() == R.id.layout5)
					{
						v = convertView;
					}
					break;
				case 11:
					if (convertView.getId() == R.id.layout11)
					{
						v = convertView;
					}
					break;
				case 12:
					if (convertView.getId() == R.id.layout12)
					{
						v = convertView;
					}
					break;
				case 13:
					if (convertView.getId() == R.id.layout13)
					{
						v = convertView;
					}
					break;
				case 14:
					if (convertView.getId() == R.id.layout14)
					{
						v = convertView;
					}
					break;
				}
			}
			if (v == null)
			{
				if (lc.layoutId <= 0) lc.layoutId = R.layout.gateway_layout_1;
				LayoutInflater inflater = LayoutInflater.from(context);
				v = inflater.inflate(lc.layoutId, null);
			}
			
			int count = lc.mItems.size();
			for (int i = 0; i < 4; i++)
			{
				View pane = null;
				if (i == 0)
				{
					RelativeLayout pane1 = (RelativeLayout) v
							.findViewById(R.id.pane1);
					pane = pane1;
				} else if (i == 1)
				{
					RelativeLayout pane2 = (RelativeLayout) v
							.findViewById(R.id.pane2);
					pane = pane2;
				} else if (i == 2)
				{
					RelativeLayout pane3 = (RelativeLayout) v
							.findViewById(R.id.pane3);
					pane = pane3;			
				} else if (i == 3)
				{
					RelativeLayout pane4 = (RelativeLayout) v
							.findViewById(R.id.pane4);
					pane = pane4;
				}
				
				if (pane == null)
				{
					break;
				}
				
				if (i < count)
				{
					BaseItem item = (BaseItem) lc.mItems.get(i);
					
					// On first pass, we must create all the elements.  Some are
					// not visible until images are loaded
					ViewHolder vh = (ViewHolder) (pane.getTag());			
					boolean isTwitter = item.isTwitter();
	        		// When the pane already has a holder, clear and bind happen under its lock,
	        		// matching the lock used by the two tasks. On first use, clearPane creates the
	        		// holder and tags the pane, so the tag is read again after it.
	        		if (vh != null)
	        		{
	        			synchronized (vh)
	        			{
	        				clearPane(pane, lc.layoutType, i, isTwitter);
	        				vh.sItem = item;
	        				layoutPane(pane, isTwitter);
	        			}
	        		} else {
	        			clearPane(pane, lc.layoutType, i, isTwitter);
	        			vh = (ViewHolder) (pane.getTag());
	        			vh.sItem = item;
	        			layoutPane(pane, isTwitter);
	        		}
				} else {
					pane.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			v = super.getView(position, convertView, parent);
		}
		return v;
	}
	
	/**
	 * Expects clearPane to have run first, so that every optional view starts hidden. There are
	 * three cases: an article image shows the title over the image; no image and no video shows a
	 * text pane with an abstract; a video without an image shows the title plus the video marker.
	 * Tweets also get an avatar, name and screen name, and use the tweet text as the title.
	 */
	protected void layoutPane(View pane, boolean isTwitter)
	{
		ViewHolder vh = (ViewHolder) (pane.getTag());
		BaseItem sItem = vh.sItem;
		TwitterItem twItem = null;
		String title = null;
		
		if (sItem.isDupItem())	sItem = sItem.resolveDupItem();
		
		if( isTwitter )
		{
			if (sItem.getClassName().equals(CLASSNAME_TWITTERITEM))
			{
				twItem = (TwitterItem) sItem;
			} else {
				twItem = (TwitterItem) sItem.getParsedContent("twitter");
			}
			if (twItem != null)
			{
				title = twItem.getTweet();
				// Link details are fetched once, and only when the tweet has a link and no article
				// image yet. During a fling the fetch is queued instead and marked only when it is
				// served.
				boolean hasRequestedLinkDetails = sItem.getExtendedProperty("reqestedLinkDetails").equals("1");
				// Request the details of the tweeted link if not done yet
				if (!hasRequestedLinkDetails && twItem.getArticleImage() == null 
						&& twItem.getTweetedLink().length() > 0)
				{
					if (mScrollFling)
					{
						addContentRequest(pane, sItem);
					} else {
						sItem.addExtendedProperty("reqestedLinkDetails", "1");
						new TwLinkContentTask(pane, sItem).execute();
					}
				}
			}
		}
		
		if (title == null)
			title = sItem.getTitle();
        	
		// Clears any bitmap left over from the pane's previous item before the new image loads.
		vh.overlay.setImageBitmap(null);
		
		Enclosure image = sItem.getArticleImage();
		if (image != null && image.getUrl() != null)
		{
			// Images show only for the active channel. A cached bitmap at the pane's size is shown
			// at once. Otherwise the enclosure is tagged with the item id, which addImageRequest
			// uses as its key and PaneImageCallback.onError compares with the pane's item.
			if (mIsActiveChannel)
			{
				Rect rc = ImageFactory.getRectSizeForPane(vh.layoutType, vh.index);
				Bitmap bitmap = image.getBitmap(rc);
				if (bitmap != null)
				{
					ImageLoader.removeView(vh.overlay);
					vh.overlay.setImageBitmap(bitmap);
					vh.overlay.setVisibility(View.VISIBLE);
				}
				else
				{
					image.setItemId(sItem.getId());
					requestImage(image, vh.overlay, rc);
				}
			}
			
			if (vh.layoutType == 5)
			{
				vh.image_title.setMaxLines(2);
			} else {
				vh.image_title.setMaxLines(3);
			}
			vh.image_title.setText(title);
			vh.image_title.setVisibility(View.VISIBLE);
			
			if ((sItem.isVideo() || sItem.isYouTube()))
			{
				vh.video_ind.setVisibility(View.VISIBLE);
			}
			// Read Google stories are shown in grey (0x99) and all others in white; the same rule
			// repeats in each branch.
			if (sItem.isGoogle() && sItem.isStoryRead())
				vh.image_title.setTextColor(Color.rgb(0x99, 0x99, 0x99));
			else
				vh.image_title.setTextColor(Color.rgb(0xff, 0xff, 0xff));
			
			vh.overlay.setPaneMode(0);
		} else if (!(sItem.isVideo() || sItem.isYouTube()))
		{
			vh.nonimage_background.setPaneMode(3);
			vh.nonimage_background.setVisibility(View.VISIBLE);
			
			Spanned sText = null;
			// Tweets never get an abstract, so they always take the title-only branch below.
			if( twItem == null )
				sText = sItem.getAbstractTextPartial();
			if (sText != null && sText.length() > 0)
			{
				vh.abstract_title.setText(title);
				vh.abstract_title.setMaxLines(3);
				vh.abstract_title.setVisibility(View.VISIBLE);
				
				if (sItem.isGoogle() && sItem.isStoryRead())
					vh.abstract_title.setTextColor(Color.rgb(0x99, 0x99, 0x99));
				else
					vh.abstract_title.setTextColor(Color.rgb(0xff, 0xff, 0xff));
				
				vh.abstract_text.setText(sText);
				vh.abstract_text.setVisibility(View.VISIBLE);
			} else {
				
				// Line count depends on device class and layout. On x-large screens it is set only
				// for type 5 and for the first pane of landscape types; any other pane keeps
				// whatever limit its holder last had.
				if( mIsXLargeDevice )
				{
					if( vh.layoutType == 5 )
						vh.abstract_title.setMaxLines(5);
					else if ((vh.layoutType > 5) && (vh.index == 0))
						vh.abstract_title.setMaxLines(11);
				}
				else if( mIsLargeDevice )
					vh.abstract_title.setMaxLines(7);
				else if (mIsMediumPhone)
				{
					if( twItem != null )
						vh.abstract_title.setMaxLines(3);
					else
						vh.abstract_title.setMaxLines(4);
				}
				else if (vh.layoutType > 10)
				{
					if( twItem != null )
						vh.abstract_title.setMaxLines(3);
					else
						vh.abstract_title.setMaxLines(4);
				}
				else
				{
					if( twItem != null )
						vh.abstract_title.setMaxLines(4);
					else
						vh.abstract_title.setMaxLines(5);						
				}
				
				if (sItem.isGoogle() && sItem.isStoryRead())
					vh.abstract_title.setTextColor(Color.rgb(0x99, 0x99, 0x99));
				else
					vh.abstract_title.setTextColor(Color.rgb(0xff, 0xff, 0xff));

				vh.abstract_title.setText(title);
				vh.abstract_title.setVisibility(View.VISIBLE);
			}
				
			vh.overlay.setPaneMode(1);
		} else {
			vh.nonimage_background.setPaneMode(4);
			vh.nonimage_background.setVisibility(View.VISIBLE);
			
			if (vh.layoutType == 5)
			{
				vh.image_title.setMaxLines(2);
			} else {
				vh.image_title.setMaxLines(3);
			}
			if (sItem.isGoogle() && sItem.isStoryRead())
				vh.image_title.setTextColor(Color.rgb(0x99, 0x99, 0x99));
			else
				vh.image_title.setTextColor(Color.rgb(0xff, 0xff, 0xff));
			
			vh.image_title.setText(title);
			vh.image_title.setVisibility(View.VISIBLE);
			vh.video_ind.setVisibility(View.VISIBLE);
			vh.overlay.setPaneMode(0);
		}
		
		// Tweet panes get their own title padding: raw 25/10 pixels on x-large, dp-scaled 12/5
		// elsewhere. clearPane restores the plain padding when the pane later shows a non-tweet.
		if( twItem != null )
		{
			if (mIsXLargeDevice)
			{
				int lrpaddint = 25;
				int btpadding = 10;
				vh.image_title.setPadding(lrpaddint, 0, lrpaddint, btpadding);
				vh.video_ind.setPadding(lrpaddint, 0, 0, 0);
			} else {
				int lrpaddint = Utils.getDIP(12);
				int btpadding = Utils.getDIP(5);
				vh.image_title.setPadding(lrpaddint, 0, lrpaddint, btpadding);
				vh.video_ind.setPadding(lrpaddint, 0, 0, 0);
			}
			
			// Get the avitar image
			image = twItem.getProfilePicture();
			if (image != null && mIsActiveChannel)
			{
				Bitmap bitmap = image.getBitmap(null);
				if (bitmap != null)
				{
					ImageLoader.removeView(vh.avitar);
					vh.avitar.setImageBitmap(bitmap);
					vh.avitar.setVisibility(View.VISIBLE);
				}
				else
				{
					requestImage(image, vh.avitar, null);
				}
			}
			// These stay visible until clearPane sees the pane switch from a tweet to a non-tweet.
			vh.name.setText(sItem.getAuthor());
			vh.name.setVisibility(View.VISIBLE);
			vh.screenname.setText("@" + twItem.getScreenName());
			vh.screenname.setVisibility(View.VISIBLE);
		}
		
		pane.setVisibility(View.VISIBLE);
	}
	
	/**
	 * ntype is not consulted; the size is 16 on x-large, or large medium-density, screens and 12
	 * otherwise.
	 */
	protected float getAbstractTextSize(int ntype)
	{
		float bodytextSize = 12;
		if (mIsXLargeDevice)
		{
			bodytextSize = 16;
		} else if (mIsLargeDevice && mIsMediumDensity) {
			bodytextSize = 16;
		}
		
		return bodytextSize;
	}
	
	/**
	 * Sizes by device class, layout type and pane index. For example, on x-large, type 11 pane 0
	 * is 36, type 11 pane 1 is 24, type 2 is 18, and type 5 is 36. On other devices the same cases
	 * give 24, 16, 14 and 18.
	 */
	protected float getTitleTextSize(int ntype, int index)
	{
		float titleTextSize = 16;
		if (mIsXLargeDevice)
		{
			switch (ntype)
			{
			default:
				titleTextSize = 24;
				if (index == 0 && ntype > 10) titleTextSize = 36;
				break;
			case 2:
			case 7:
				titleTextSize = 18;
				break;
			case 5:
				titleTextSize = 36;
				break;
			case 8:
				titleTextSize = 16;
				break;
			}
		} else if (mIsLargeDevice && mIsMediumDensity) {
			switch (ntype)
			{
			default:
				titleTextSize = 24;
				if (index == 0 && ntype > 10) titleTextSize = 36;
				break;
			case 2:
			case 7:
				titleTextSize = 18;
				break;
			case 5:
				titleTextSize = 28;
				break;
			case 8:
				titleTextSize = 16;
				break;
			}
		} else {
			switch (ntype)
			{
			default:
				titleTextSize = 16;
				if (index == 0 && ntype > 10) titleTextSize = 24;
				break;
			case 2:
			case 7:
				titleTextSize = 14;
				break;
			case 5:
				titleTextSize = 18;
				break;
			case 8:
				titleTextSize = 14;
				break;
			}
		}
		
		return titleTextSize;
	}
	
	/**
	 * Returns pixels via Utils.getDIP. For example, on a plain phone the first pane of type 13
	 * gets getDIP(20), and type 2 gets getDIP(12). The x-large branch has no type-2 case, so type
	 * 2 falls to the default of 24 there.
	 */
	protected int getAvitarIconSize(Context context, int ntype, int index)
	{
		int size = 12;
		
		if (mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity))
		{
			switch (ntype)
			{
			case 5:
				size = Utils.getDIP(30);
				break;
			default:
				size = Utils.getDIP(24);
				if (index == 0 && ntype > 10) size = Utils.getDIP(30);
				break;
			}
		} else if (mIsLargeDevice) {
			switch (ntype)
			{
			case 2:
				size = Utils.getDIP(15);
				break;
			case 5:
				size = Utils.getDIP(25);
				break;
			default:
				size = Utils.getDIP(18);
				if (index == 0 && ntype > 10) size = Utils.getDIP(25);
				break;
			}
		} else {
			switch (ntype)
			{
			case 2:
				size = Utils.getDIP(12);
				break;
			case 5:
				size = Utils.getDIP(20);
				break;
			default:
				size = Utils.getDIP(15);
				if (index == 0 && ntype > 10) size = Utils.getDIP(20);
				break;
			}
		}
		return size;
	}
	
	/**
	 * Username and screen-name size: 22 for type 5 and for the first pane of landscape layouts on
	 * big screens, 18 in the same cases on smaller ones.
	 */
	protected float getUsernameTextSize(int ntype, int index)
	{
		float textSize = 12;
		
		if (mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity))
		{
			switch (ntype)
			{
			case 5:
				textSize = 22;
				break;
			case 2:
				textSize = 14;
				break;
			default:
				textSize = 16;
				if (index == 0 && ntype > 10) textSize = 22;
				break;
			}
		} else {
			switch (ntype)
			{
			case 2:
				textSize = 10;
				break;
			case 5:
				textSize = 18;
				break;
			default:
				textSize = 12;
				if (index == 0  && ntype > 10) textSize = 18;
				break;
			}
		}
		return textSize;
	}
	
	/**
	 * Holds either an image request (enc, plus rc when the image is scaled) or a link-detail
	 * request (item). onScrollComplete checks enc first to tell them apart.
	 */
	class PositionRequest
	{
		int position;
		Enclosure enc;
		BaseItem item;
		View view;
		Rect rc;

		public PositionRequest(int p, BaseItem i, View v)
		{
			position = p;
			item = i;
			view = v;
		}

		public PositionRequest(int p, Enclosure e, View v, Rect r)
		{
			position = p;
			enc = e;
			view = v;
			rc = r;
		}
	}

	/**
	 * View Holder for the views of a single gateway pane
	 */
	class ViewHolder
	{
		/**
		 * layoutType and index are set once when the holder is created and are used for text sizes
		 * and image rectangles. sItem changes on every bind. special is true while the pane shows
		 * a tweet.
		 */
		int layoutType;
		int index;
		BaseItem sItem;
		
		GatewayPaneOverlay nonimage_background;
		GatewayPaneOverlay overlay;
		TextView image_title;
		TextView video_ind;
		TextView abstract_title;
		TextView abstract_text;
		TextView name;
		TextView screenname;
		
		ImageView avitar;
		boolean special;
	}	
	
	/**
	 * A protected factory, so subclasses can supply their own holder type.
	 */
	protected ViewHolder createViewHolder()
	{
		return new ViewHolder();
	}
	
	/**
	 * On a pane's first use this builds the holder: it finds the views, sets fonts, sizes and
	 * padding, and attaches the click listeners to the overlay. Every call then hides the optional
	 * views. It returns true only when it created the holder. The layout must provide all the
	 * views it uses here. The tweet views are checked only for name; if name is missing the tweet
	 * block is skipped, but avitar is hidden on every call.
	 */
	protected boolean clearPane(View pane, int ntype, int index, boolean isSpecial)
	{
		boolean bCreatedViewholder = false;
		
		if (pane != null)
		{
			ViewHolder vh = (ViewHolder) pane.getTag();
			if (vh == null)
			{
				vh = createViewHolder();
				bCreatedViewholder = true;
				vh.layoutType = ntype;
				vh.index = index;
				
				vh.image_title = (TextView) pane.findViewById(R.id.image_title);
				vh.image_title.setTextSize(getTitleTextSize(vh.layoutType, vh.index));
				vh.image_title.setTypeface(Configuration.getHelveticaCondensedFont());
				vh.video_ind = (TextView) pane.findViewById(R.id.video_ind);
				vh.video_ind.setTextSize(getTitleTextSize(vh.layoutType, vh.index));
				vh.video_ind.setTypeface(Configuration.getHelveticaCondensedFont());

	            if (mIsXLargeDevice)
	            {
	            	vh.image_title.setPadding(25, 0, 25, 0);
	            	vh.video_ind.setPadding(25, 0, 0, 0);
	            }
				
				vh.abstract_title = (TextView) pane.findViewById(R.id.abstract_title);
	            if (mIsXLargeDevice)
	            {
	            	vh.abstract_title.setPadding(25, 25, 25, 0);
	            }
				vh.abstract_title.setTextSize(getTitleTextSize(vh.layoutType, vh.index));
				vh.abstract_title.setTypeface(Configuration.getHelveticaCondensedFont());
				
				vh.abstract_text = (TextView) pane.findViewById(R.id.abstract_text);
	            if (mIsXLargeDevice)
	            {
	            	vh.abstract_text.setPadding(25, 10, 25, 0);
	            }
				vh.abstract_text.setTextSize(getAbstractTextSize(vh.layoutType));
	
				vh.overlay = (GatewayPaneOverlay) pane
						.findViewById(R.id.gateway_pane_overlay);
				vh.overlay.setOnLongClickListener(mOnLongClickPane);
	            vh.overlay.setOnClickListener(mOnClickPane);
	
				vh.nonimage_background = (GatewayPaneOverlay) pane.findViewById(R.id.nonimage_background);
				
	            vh.name = (TextView) pane.findViewById(R.id.name);
	            vh.screenname = (TextView) pane.findViewById(R.id.screenname);
	            vh.avitar = (ImageView) pane.findViewById(R.id.avitar);
	
				// Tagged before the tweet block, so that getView can read the holder right after
				// this call.
				pane.setTag(vh);
				
				if (vh.name != null)
				{
					if (mIsXLargeDevice)
					{
						View twContainer = pane.findViewById(R.id.tw_container);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)twContainer.getLayoutParams();
						params.leftMargin = 25;
						params.rightMargin = 25;
						params.bottomMargin = 20;
					}
					
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)vh.avitar.getLayoutParams();
					params.height = getAvitarIconSize(vh.avitar.getContext(), vh.layoutType, vh.index); 
					params.width = params.height; 
					
		            vh.name.setTypeface(Configuration.getHelveticaCondensedFont());
					vh.name.setTextSize(getUsernameTextSize(vh.layoutType, vh.index));
		            vh.screenname.setTypeface(Configuration.getHelveticaCondensedFont());
					vh.screenname.setTextSize(getUsernameTextSize(vh.layoutType, vh.index));		
				}
			}
	
			vh.nonimage_background.setVisibility(View.GONE);
			
			vh.image_title.setVisibility(View.GONE);
			vh.video_ind.setVisibility(View.GONE);
			
			vh.abstract_title.setVisibility(View.GONE);
			vh.abstract_text.setVisibility(View.GONE);
		
			vh.avitar.setVisibility(View.GONE);
			
			// A pane switching from a tweet back to a normal item gets its plain title padding
			// back and hides the name and screen name, which are otherwise left as set.
			if ( vh.special && !isSpecial)
			{
	            if (mIsXLargeDevice)
	            {
	            	vh.image_title.setPadding(25, 0, 25, 0);
	            	vh.video_ind.setPadding(25, 0, 0, 0);
	            } else {
            		int lrpaddint = Utils.getDIP(12);
            		vh.image_title.setPadding(lrpaddint, 0, lrpaddint, 0);
            		vh.video_ind.setPadding(lrpaddint, 0, 0, 0);
            	}
				
				vh.name.setVisibility(View.GONE);
				vh.screenname.setVisibility(View.GONE);			
			}
			
			vh.special = isSpecial;
		}
		
		return bCreatedViewholder;
	}
	
	/**
	 * One adapter row. layoutType is 1–5 or 11–14, layoutId is the inflated resource, and mItems
	 * holds between 1 and 4 items, depending on the type.
	 */
	class LayoutContainer
	{
		int layoutType;
		int layoutId;
		
		ArrayList<Object> mItems = new ArrayList<Object>();
	}

	
}
