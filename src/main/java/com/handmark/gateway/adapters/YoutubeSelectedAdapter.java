/*
 * Keeps the YouTube sources already chosen for a channel. Each added feed becomes a selected link
 * row, with a profile address and subtitle chosen from its key (playlist, uploads or favorites).
 * addSelectedUrls writes the selected rows into a channel request in server form.
 */
package com.handmark.gateway.adapters;

import android.content.Context;

import com.handmark.mpp.data.Feed;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppCreateChannel;

public class YoutubeSelectedAdapter extends BaseSelectedAdapter {

	public YoutubeSelectedAdapter(SourceAdapterListener listener) {
		super(listener);
	}
		
	@Override
	public int getAdapterId() {
		return BaseSourceAdapter.YOUTUBE_ADAPTER;
	}
	
	@Override
	public String getAdapterBehaviors() {
		return "youtube";
	}	

	
	@Override
	protected int getNoSourceItemsStringId() {
		return R.string.no_youtube_sources;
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
            item.mItemTerm1 = feed.getParam1();
            item.mItemTerm2 = feed.getParam2();
            item.mItemText = feed.getTitle();
            item.mItemLink = feed.getKey();
            item.mItemImage = feed.getIconUrl();
            item.mSelected = true;
            
            // set the profile URL
            if (item.mItemLink.equals("youtube.playlist")) {
            	item.mProfileUrl = "http://www.youtube.com/view_play_list?p=" + item.mItemTerm1;
				if (item.mItemTerm2.length() > 0) { 
					item.mItemText2 = "Playlist by " + item.mItemTerm2; 
				}
            }else if (item.mItemLink.equals("youtube.user.upload")) {
            	item.mProfileUrl = "http://www.youtube.com/user/" + item.mItemTerm1;
				item.mItemText2 = "by " + item.mItemTerm1; 
            } else if(item.mItemLink.equals("youtube.user.favorite")) {
            	item.mProfileUrl = "http://www.youtube.com/user/" + item.mItemTerm1;
				item.mItemText2 = "by " + item.mItemTerm1; 
            }
            // Any other key still adds the row, just without a profile address or subtitle.
            mItems.add(item);
            
            // The listener is told only after the row is in mItems, so a refresh it triggers
            // already sees the new feed.
            if (mListener != null) {
        		mListener.onSourcesChanged(this);
            }
        }
	}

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
