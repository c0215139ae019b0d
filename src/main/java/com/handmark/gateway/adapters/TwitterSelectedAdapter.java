/*
 * Keeps the Twitter sources already chosen for a channel. Each added feed becomes a selected link
 * row, with a profile address and subtitle worked out from the feed's key. addSelectedUrls later
 * writes the selected rows into a channel request in server form.
 */
package com.handmark.gateway.adapters;

import android.content.Context;

import com.handmark.mpp.data.Feed;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppCreateChannel;

public class TwitterSelectedAdapter extends BaseSelectedAdapter {

	public TwitterSelectedAdapter(SourceAdapterListener listener) {
		super(listener);
	}
		
	@Override
	public int getAdapterId() {
		return BaseSourceAdapter.TWITTER_ADAPTER;
	}	
	
	@Override
	public String getAdapterBehaviors() {
		return "twitter";
	}	
	
	@Override
	protected int getNoSourceItemsStringId() {
		return R.string.no_twitter_sources;
	}

	@Override
	public void addFeed(Context context, Feed feed) {
        if (feed != null) {
        	// When no row is yet counted as a source, the list is emptied first, so rows that are
        	// not sources do not stay in front of the first real feed.
        	if (getSourceCount() == 0) {
        		mItems.clear();
        	}
            BaseAdapterItem item = new BaseAdapterItem(BaseItemType.LINK);
            item.mItemText = feed.getTitle();
            item.mItemTerm1 = feed.getParam1();
            item.mItemTerm2 = feed.getParam2();
            item.mItemLink = feed.getKey();
            item.mItemImage = feed.getIconUrl();
            item.mSelected = true;
     
            // set the profile URL
            if (item.mItemLink.equals("twitter.user") || item.mItemLink.equals("twitter.list")) {
            	item.mProfileUrl = "http://www.twitter.com/" + item.mItemTerm1;
            }
            
           // we need to figure out what we have...
            if (item.mItemLink.equals("twitter.user")) {
				// Only a feed titled exactly "Tweets" gets the "by " prefix, so a user feed whose
				// first term is alice shows "by @alice".
				if (item.mItemText.equals("Tweets")) {
					item.mItemText2 = "by ";
				}
				item.mItemText2 += "@" + item.mItemTerm1;
            } else if (item.mItemLink.equals("twitter.list")) {
            	item.mItemText2 = "List by @" + item.mItemTerm1;
            }
            mItems.add(item);
            
            // The listener is told only after the row is in mItems, so a refresh it triggers
            // already sees the new feed.
            if (mListener != null) {
        		mListener.onSourcesChanged(this);
            }
        }
	}

	/*
	 * Adds the server format of each selected item to the channel
	 */
	@Override
	public void addSelectedUrls(MppCreateChannel channel) {
        int count = getCount();
        // Every row is visited, and only selected ones are added, so a deselected source is left
        // out of the channel.
        for (int nPos=0; nPos < count; nPos++) {
            BaseAdapterItem item = (BaseAdapterItem)getItem(nPos);
            if (item.mSelected) {
           	 	channel.addUrl(item.toServerFormat());
            }
        }
	}	
}
