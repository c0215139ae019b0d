/*
 * Keeps the Flickr feeds already chosen as sources, each as a selected link item. addFeed converts
 * a Feed into an item and tells the listener, and addSelectedUrls copies every selected item, in
 * server format, into an MppCreateChannel request.
 */
package com.handmark.gateway.adapters;

import android.content.Context;

import com.handmark.mpp.data.Feed;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppCreateChannel;

/**
 * Selected Flickr sources adapter
 * 
 */
public class FlickrSelectedAdapter extends BaseSelectedAdapter {
	private final static String BEHAVIORS = new StringBuilder()
			.append("flickr").append(',')
			.append("photo").toString();

	public FlickrSelectedAdapter(SourceAdapterListener listener) {
		super(listener);
	}

	/**
	 * @return The adapter ID
	 */
	@Override
	public int getAdapterId() {
		return BaseSourceAdapter.FLICKR_ADAPTER;
	}

	/**
	 * @return The adapter behaviors
	 */
	@Override
	public String getAdapterBehaviors() {
		return BEHAVIORS;
	}

	@Override
	protected int getNoSourceItemsStringId() {
		return R.string.no_flickr_sources;
	}

	@Override
	public void addFeed(Context context, Feed feed) {
		// Add feed
		if (feed != null) {
			// When getSourceCount reports no source yet, existing entries are cleared so the first
			// feed starts the list.
			if (getSourceCount() == 0) {
				mItems.clear();
			}
			
			BaseAdapterItem newItem = new BaseAdapterItem(BaseItemType.LINK);
			newItem.mItemText = feed.getTitle();
			newItem.mItemTerm1 = feed.getParam1();
			newItem.mItemLink = feed.getKey();
			newItem.mItemImage = feed.getIconUrl();
			newItem.mSelected = true;
			
			// Only user image feeds get a profile page, built from the user id held in mItemTerm1.
			if (newItem.mItemLink.equals("flickr.user.images")) {
				newItem.mProfileUrl = "http://www.flickr.com/photos/" + newItem.mItemTerm1;
			}
		
			mItems.add(newItem);

			// Notify listeners
			if (mListener != null)
				mListener.onSourcesChanged(this);
		}
	}

	@Override
	public void addSelectedUrls(MppCreateChannel request) {
		int itemCount = getCount();

		// Walks the listed items through getCount and getItem; unselected items are skipped.
		for (int i = 0; i < itemCount; i++) {
			BaseAdapterItem item = (BaseAdapterItem) getItem(i);
			if (item.mSelected)
				request.addUrl(item.toServerFormat());
		}
	}
}
