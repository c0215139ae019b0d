/*
 * Holds the RSS feeds chosen for a channel as RssAdapterItem copies, keeping only LINK items. Each
 * selected link is written into a create-channel command as its title and link joined by a fixed
 * separator.
 */
package com.handmark.gateway.adapters;

import android.content.Context;

import com.handmark.mpp.data.Feed;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppCreateChannel;

public class RssSelectedAdapter extends BaseSelectedAdapter {

	public RssSelectedAdapter(SourceAdapterListener listener) {
		super(listener);
	}

	@Override
	public int getAdapterId() {
		return BaseSourceAdapter.RSS_ADAPTER;
	}

	@Override
	public String getAdapterBehaviors() {
		return "";
	}	

	@Override
	protected int getNoSourceItemsStringId() {
		return R.string.no_rss_sources;
	}

	@Override
	protected void addSelectedSourceItem(BaseAdapterItem bai) {
		if(bai.mItemType == AbsBaseSourceAdapter.BaseItemType.LINK) {
			mItems.add(new RssAdapterItem(bai));
		}
	}
	
	@Override
	public void addFeed(Context ctxt, Feed aFeed) {
		if(aFeed != null) {
			// The first real feed clears whatever the list held while it had no sources.
			if(getSourceCount() == 0) {
				mItems.clear();
			}
			RssAdapterItem bai = new RssAdapterItem(BaseItemType.LINK);
			bai.mItemText = aFeed.getTitle();
			bai.mItemLink = aFeed.getLink();
			bai.mSelected = true;
			mItems.add(bai);
			if(mListener != null) {
				mListener.onSourcesChanged(this);
			}
		}
	}
	
	@Override
	public void addSelectedUrls(MppCreateChannel cmd) {
		BaseAdapterItem bai;
		int count = getCount();
		for(int i = 0; i < count; ++i) {
			bai = (BaseAdapterItem)getItem(i);
			if(bai.mSelected) {
				if(bai.mItemType == AbsBaseSourceAdapter.BaseItemType.LINK) {
					// Only selected LINK items are written, with the title first and the link
					// after the separator.
					cmd.addUrl(bai.mItemText + "\rfs_direct\r" + bai.mItemLink);
				}
			}
		}
	}
	
	/**
	 * Item that counts two entries as equal when they share item type and link, ignoring text and
	 * selection.
	 */
	class RssAdapterItem extends AbsBaseSourceAdapter.BaseAdapterItem {
		public RssAdapterItem(BaseItemType aType) {
			super(aType);
		}
		public RssAdapterItem(BaseAdapterItem source) {
			super(source.mItemType);
			this.mItemText = source.mItemText;
			this.mItemTerm1 = source.mItemTerm1;
			this.mItemTerm2 = source.mItemTerm2;
			this.mItemLink = source.mItemLink;
			this.mSelected = source.mSelected;
		}
		@Override
		public boolean equals(Object other) {
			boolean result = false;
			if(other instanceof BaseAdapterItem) {
				BaseAdapterItem bai = (BaseAdapterItem)other;
				if (bai.mItemType == mItemType) {
					// Both items must have a non-null link here.
					if (bai.mItemLink.equals(mItemLink)) {
						result = true;
					}
				}
			}
			return result;
		}

	}
}
