/*
 * Adapter that turns a channel's items into detail pages, one view per item. The item list comes
 * from a comma-separated id order resolved against the channel's bookmark in ItemsDataCache, or
 * from the base adapter when no order is given. getView picks a photo, video, story or custom view
 * for each item. It reuses convertView only when it is the same class, then hands the item to the
 * view through setNewsItem and initialize.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.gateway.widget.ItemPhotoView;
import com.handmark.gateway.widget.ItemStoryView;
import com.handmark.gateway.widget.ItemVideoView;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;

public class StoryAdapter extends BaseItemsAdapter {
	
    private static final String TAG = "StoryAdapter";
	
    public StoryAdapter(String channelId, String itemOrder) {
        super(channelId);
        updateAvailableItems(itemOrder);
    }


    /**
     * Returns the index of the item in mItems, or 0 when it is absent, so a missing item maps to
     * the first page.
     */
    public int getItemPosition(BaseItem lookupItem){
        int pos = 0;
        if( mItems.contains(lookupItem) ){
            pos = mItems.indexOf(lookupItem);
        }
        
        return pos;
    }
    
	/**
	 * A non-empty order clears mAds and mItems and rebuilds the items in the order given, skipping
	 * ids the bookmark does not know. For "a,b,c" with no b, the list becomes a, c. With no
	 * bookmark the list ends up empty. A null or empty order defers to the base class with false.
	 */
	public void updateAvailableItems(String itemOrder) {
        if( (itemOrder != null) && (itemOrder.length() > 0) ){
            mAds.clear();
            mItems.clear();

            Diagnostics.d(TAG, "update Available items:" + mChannelId );
            BookmarkItem bookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(mChannelId);
            if( bookmarkItem != null ){
                String[] itemids = itemOrder.split(",");
                for( String itemid : itemids ){
                    BaseItem item = bookmarkItem.getItem(itemid);
                    if( item != null ){
                        mItems.add(item);
                    }
                }
            }
            
            
            Diagnostics.d(TAG, "update Available items:" + mItems.size());
        }else{
            super.updateAvailableItems(false);
        }        
    }
	
    /**
     * One view type serves all positions; getView instead checks convertView with instanceof to
     * get the right subclass.
     */
    @Override
    public int getItemViewType(int position) {    	
    	return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	Object item = getItem(position);
    	if (item == null){
    		Diagnostics.e(TAG, "Item is null at position:" + position);
    	}	
		Context c = parent.getContext();
		View v = null;
		
		if (item instanceof BaseItem) {
		    BaseItem bItem = (BaseItem)item;
		    
		    // Duplicate items are swapped for the item they resolve to before a view is chosen.
		    if (bItem.isDupItem()){
		    	bItem = bItem.resolveDupItem();
		    }
		    
		    // Custom items try CustomDataManager first; a null result falls through to the
		    // built-in views.
		    if (bItem.isCustom()){
		        v = CustomDataManager.getInstance().getDetailView(bItem.getAttributes(), c, bItem, convertView);
		    }
		    
		    if (null == v){
	    		// The photo view needs images as well as the photo flag; other photo items fall
	    		// through to the story view.
	    		if ( bItem.isPhoto() && bItem.hasImages() ) {
	    			if (null!= convertView && convertView instanceof ItemPhotoView)
	    				v = convertView;
	    			else
	    				v = new ItemPhotoView(c);
	    		} else if ( bItem.isVideo() || bItem.isYouTube() ) {
	                if (null != convertView && convertView instanceof ItemVideoView)
	                    v = convertView;
	                else
	                    v = new ItemVideoView(c);
	    		} else {
	    			if (null != convertView && convertView instanceof ItemStoryView)
	    				v = convertView;
	    			else
	    				v = new ItemStoryView(c);
	    		}
    		} 
    		
			// The item is set before initialize, and initialize gets an empty story id, so the
			// view keeps this item rather than looking one up. The position becomes the story
			// index.
			if (v instanceof ItemView){
			    ((ItemView)v).setNewsItem(bItem);
			    ((ItemView)v).initialize(mChannelId, "", position);
			}
		}
   
        return v;
    }
    

}
