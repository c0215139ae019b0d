/*
 * Backs a list of one channel's items, holding BaseItem content, ListActionItem rows and
 * AdvertisingItem ads in one mixed list. updateAvailableItems refills the list from the channel's
 * BookmarkItem cache and, when asked, keeps the old ad objects in mAds; insertAds then places ads
 * among the articles using the app settings, reusing those saved ads first. So insertAds is meant
 * to follow updateAvailableItems. getView builds a row by item type, and the static factories pick
 * a subclass from a layout code.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.gateway.widget.GatewayItemViewer1;
import com.handmark.gateway.widget.GatewayItemViewer4;
import com.handmark.gateway.widget.GatewayItemViewer5;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AdvertisingCache.AdvertisingItem;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaseItemsAdapter extends AbsBaseItemsAdapter
{
	protected static final String TAG = "BaseItemsAdapter";
	
	/**
	 * Ads saved from the previous list by updateAvailableItems(true); insertAds consumes them from
	 * the front and then discards any left.
	 */
	protected final List<AdvertisingItem> mAds = new ArrayList<AdvertisingItem>(); 
	/**
	 * Positions in this list are the adapter positions used by getItem, getView and isEnabled.
	 */
	protected final ArrayList<Object> mItems = new ArrayList<Object>();

	protected Handler mHandler = null;
	protected String mChannelId = "";
	protected String mLabel = "";
	protected BookmarkItem mItemsCache = null;

	private boolean mCustomSortDefined = false;
	protected boolean mIsActiveChannel = false;
	
	protected int mInitialDisplayIndex = 0;
	/**
	 * Counts ads inserted at position 0, that is ahead of the first article.
	 */
	protected int mFirstContentItemIndex = 0;
	/**
	 * Number of non-null cached items after the last refill; ads added later by insertAds are not
	 * counted.
	 */
	protected int mContentItemCount = 0;
	
	protected int mNoItemsStringId = 0;
	
	protected boolean mScrollFling = false;

	public BaseItemsAdapter(String channelid)
	{
		mChannelId = channelid;
		// May be null, in which case updateAvailableItems leaves the list empty.
		mItemsCache = ItemsDataCache.getInstance().getBookmarkItemById(channelid);
	}
	
	public BookmarkItem getItemsCache() {
		return mItemsCache;
	}
	
	// the handler is created lazily, on the thread that calls this
	public void initHandler() {
		if ( mHandler == null ) {						
			try {
				// Handler() binds to the calling thread's Looper and throws on a thread without
				// one; the failure is logged and mHandler stays null.
				mHandler = new Handler();
			} catch (Exception e) {
				Diagnostics.w(TAG, e);
			}
		}
	}
	
	public void onScrollFling() {
		mScrollFling = true;
	}
	
	public void onScrollComplete(int firstVisible, int lastVisible) {
		mScrollFling = false;
	}

	public void onSaveInstanceState(Bundle bundle) {
		
	}
	
	public void onRestoreInstanceState(Bundle bundle) {
		
	}

	public boolean onItemClicked(final Object item) {
		return true;
	}

	public boolean isCustomAdapter() {
		return false;
	}

	public void setActiveChannelFlag(boolean bActive) {
		mIsActiveChannel = bActive;
	}
	
	public String getChannelId() {
		return mChannelId;
	}
	
	public boolean usesCustomSort() {
		return mCustomSortDefined;
	}
	
	public void applyCustomSort(Comparator<Object> comparator) {
		
		// The whole mixed list is sorted, ads and action rows included, so the comparator must
		// accept every item type present.
		Collections.sort(mItems, comparator);
		mCustomSortDefined = true;
	}
	
	/**
	 * Returns comma-separated ids of the BaseItems in list order, skipping other rows; ids 7, an
	 * ad, then 9 give "7,9".
	 */
	public String getItemsOrder() {
		StringBuilder sbOrder = new StringBuilder();
		
		for ( Object item : mItems ) {
			if ( item instanceof BaseItem ) {
				BaseItem dataItem = (BaseItem)item;
				if ( sbOrder.length() > 0 )
					sbOrder.append(",");
				sbOrder.append(dataItem.getId());
			}
		}
		return sbOrder.toString();
	}

	public int getItemPositionFromId(String id) {
		for ( Object item : mItems ) {
			if ( item instanceof BaseItem ) {
				if ( ((BaseItem)item).getId().equals(id) )
					return mItems.indexOf(item);
			}
		}
		// Not found returns 0, the same as a match at the first position.
		return 0;
	}
	
	public int getInitialDisplayIndex() {
		return mInitialDisplayIndex;
	}

	public int getContentItemCount() {
		return mContentItemCount;
	}

	public void updateAvailableItems(boolean bRefreshData) {
		// reset adapter index
		
        mAds.clear();
        // The saved ads come from the list as it was before this refill; with bRefreshData false
        // mAds stays empty and insertAds fetches new ads.
        if ( bRefreshData ) {
        	for ( Object item : mItems ) {
            	if ( item instanceof AdvertisingItem ) {
            		mAds.add((AdvertisingItem)item);
            	}        		
        	}
        }
		mCustomSortDefined = false;
		mFirstContentItemIndex = 0;
		mContentItemCount = 0;

		// Clears ads along with content, so insertAds must run again to show any.
		mItems.clear();
		
		Diagnostics.d(TAG, "update Available items:" + mChannelId + " " + mLabel);
		
		if ( mItemsCache != null )
		{
			ArrayList<BaseItem> items = mItemsCache.getItems();
			
			for ( BaseItem s : items )
				if ( s != null )
					mItems.add(s);
		}

        mContentItemCount = mItems.size();
		Diagnostics.d(TAG, "update Available items:" + mContentItemCount);
	}

	public void insertAds() {
		
		Diagnostics.i(TAG, "insertAds " + mChannelId);
		// Nothing is inserted in airplane mode.
		if ( !Configuration.AirplaneMode ) {
			AppSettings appSettings = AppSettings.getInstance();
			
			if ( appSettings.ads_articles_show() ) {
		 		// Converts the 1-based setting into a count of articles to pass; a setting of 0
		 		// gives -1, so the walk below is skipped and the first ad goes to the very top.
		 		int offset_start = appSettings.ads_articles_show_offset()-1;
				int articles_every = appSettings.ads_articles_show_every();
				int max_ads = appSettings.ads_articles_show_max();
				int offset = 0;
				int ad_count = 0;
				
			    // Walks past show_offset articles, stopping early at an existing ad; offset ends
			    // on the index where the first ad belongs.
			    for ( int i = 0; offset_start >= 0 && i < mItems.size(); i++ ) {
					Object item = mItems.get(i);
					if ( item instanceof AdvertisingItem )
						break;
					if ( item instanceof BaseItem )
						offset_start--;
					if ( !(item instanceof ListActionItem))
						offset++;
				}

				// Example with articles A–E, offset 2, every 2, max 2: an ad goes at index 2
				// (after B), two articles are skipped, a second ad goes after D, and the loop
				// stops at max; no ad is placed past the last item.
				if ( mItems.size() > offset && !(mItems.get(offset) instanceof AdvertisingItem ) ) {
					int articles_to_skip = articles_every;
					while ( ad_count < max_ads && offset < mItems.size() ) {
						AdvertisingItem adItem = null;
						if ( mAds.size() > 0 ) {
							adItem = mAds.remove(0);
							// A reused ad that has expired is reset to this channel before being
							// placed again.
							if ( adItem != null && adItem.isExpired() )
								adItem.reset(mChannelId);
						} 
						
						if ( adItem == null )
							adItem = AdvertisingCache.getInstance().getNextAd(mChannelId, 1);

						if ( offset == 0 )
							mFirstContentItemIndex++;
						
						mItems.add(offset++, adItem);
						ad_count++;

						while ( articles_to_skip > 0 && offset < mItems.size() ) {
							Object item = mItems.get(offset++);
							if ( item instanceof BaseItem )
								articles_to_skip--;
						}
						articles_to_skip = articles_every;
					}
					mAds.clear();
				} else {
					while ( offset < mItems.size() ) {
						Object item = mItems.get(offset++);
						if ( item instanceof AdvertisingItem ) {
							AdvertisingItem adItem = (AdvertisingItem)item; 
							ad_count++;
							if ( adItem.isExpired() )
								adItem.reset(mChannelId);
						}
					}
				}
				// When no ad was placed or found, for example with too few articles, a single ad
				// is appended at the end.
				if ( max_ads > 0 && ad_count == 0 ) {
					AdvertisingItem adItem = AdvertisingCache.getInstance().getNextAd(mChannelId, 1);
					mItems.add(adItem);
				}
			}
		}
	}

	public void clear() {
		mItems.clear();
	}
	
	public void insertItem(int location, Object item) {
		mItems.add(location, item);
	}
	
	public boolean containsItem(Object item) {
		return mItems.contains(item);
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		if ( position >= 0 && position < mItems.size() )
			return mItems.get(position);
		return null;
	}

	public int getItemPosition(Object item) {
		if ( mItems.contains(item) )
			return mItems.indexOf(item);
		return 0;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Only content items are clickable; ads and action rows are not, which is why
	 * areAllItemsEnabled returns false.
	 */
	@Override
	public boolean isEnabled(int position) {
		Object item = getItem(position);
		return item instanceof BaseItem;
	}
	
	/**
	 * Returns null for a null item and for a BaseItem that is not custom; custom items are drawn
	 * by CustomDataManager.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		Object item = getItem(position);
		Context context = parent.getContext();

		View newView = null;
		
		if ( item == null ) {
			Diagnostics.e(TAG, "item at position[" + position + "] is NULL");
		}
		
		if ( item instanceof BaseItem )
		{
			BaseItem nItem = (BaseItem)item;
    		if ( nItem.isCustom() )
    			newView = CustomDataManager.getInstance().getView(nItem.getAttributes(),
										    		context, nItem, position, convertView, parent);
		} else if ( item instanceof ListActionItem ) {
	    	ListActionItem aItem = (ListActionItem)item;
	    	// Reuses a recycled TextView; a new one gets 20-unit text, a 58 dip height and
	    	// centered text.
	    	if ( convertView != null && convertView instanceof TextView ) {
				newView = convertView;
	    	} else {
	    		newView = new TextView(context);
	    		((TextView) newView).setTextSize(20f);
	    		((TextView) newView).setHeight(Utils.getDIP(58.0));
	    		((TextView) newView).setGravity(Gravity.CENTER);
				int color = context.getResources().getColor(R.color.color_window_text);
				((TextView) newView).setTextColor(color);
	    	}
        	((TextView) newView).setText(aItem.Label);
		} else if ( item instanceof AdvertisingItem ) {
			AdvertisingItem adItem = (AdvertisingItem)item;
			AdView adView;
			if ( convertView != null && convertView instanceof AdView ) {
				adView = (AdView)convertView;
			} else {
				adView = new AdView(context);
			}
			// Every ad except an Xad one is reset before each bind, and the placement is fixed to
			// the item-view value before the AdView loads it.
			if ( !adItem.isXadAd() )
				adItem.reset(null);
			adView.setAdPlacement(AdvertisingCache.AdvertisingItem.PLACEMENT_ITEMVIEW);
			adView.createAdView(adItem, "");
			newView = adView;
		}
		
		return newView;
	}

	/**
	 * Always returns a GatewayItemViewer1, whatever the channel.
	 */
	public static BaseItemsAdapter createItemsAdapter(String channelid) {
		return new GatewayItemViewer1(channelid);
	}
	
	public static BaseItemsAdapter createItemsAdapter(Bookmark bmk) {

		if ( bmk == null )
			return null;

		if ( Diagnostics.getInstance().isEnabled(4) )
			Diagnostics.d(TAG, "createItemsAdapter bookmarkid=" + bmk.getId());

		// The bookmark's layout code picks the adapter subclass through getAdapterFromItemsv.
		int itemsv = bmk.itemsviewer_layout();

		BaseItemsAdapter adapter;

		if (itemsv == 0) {
			adapter = getAdapterFromItemsv(bmk.getChannelId(), itemsv);
		} else {
			adapter = getAdapterFromItemsv(bmk.getChannelId(), itemsv);
		}
		
		return adapter;
	}

	private static BaseItemsAdapter getAdapterFromItemsv(String channelid, int itemsv) {
        BaseItemsAdapter adapter = null;

        // Code 10 gives GatewayItemViewer4, 11 gives GatewayItemViewer5, and 1 or any other value
        // gives GatewayItemViewer1.
        switch(itemsv) {
        case 10:
            adapter = new GatewayItemViewer4(channelid);
            break;
        case 11:
            adapter = new GatewayItemViewer5(channelid);
            break;
        case 1:
        default:
            adapter = new GatewayItemViewer1(channelid);
            break;
        }
        return adapter;		
	}
}
