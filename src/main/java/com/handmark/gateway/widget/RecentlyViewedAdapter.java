/*
 * Lists recently viewed channels, read from a comma-separated id string in AppSettings, below a
 * clear-history entry, and writes the cleaned list back.
 */
package com.handmark.gateway.widget;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;

import java.util.HashMap;

public class RecentlyViewedAdapter extends ChannelGuideAdapter
{
	private static final String TAG = "RecentlyViewedAdapter";
	
	/**
	 * Items are built right away; updateAvailableItems ignores both of its arguments.
	 */
	public RecentlyViewedAdapter(boolean bAllowActionItems)
	{
		super();
		mAllowListActionItems = bAllowActionItems;
		updateAvailableItems(null, null);
	}	

	/**
	 * Rebuilds mItems. It skips repeated ids and ids with no channel, and saves the rest in order.
	 * For example, "a,b,a,x" with x unknown gives items a and b and stores "a,b". An empty setting
	 * splits into one empty id, which is resolved like any other.
	 */
	public void updateAvailableItems(GroupDataCache dataCacheOptional, String bookmarkId)
	{
		String[] channelids = AppSettings.getInstance().getRecentlyViewed().split(",");
		HashMap <String, Boolean> existingchannels = new HashMap<String, Boolean>();
		StringBuilder sb = new StringBuilder();
		int count = 0;
		
		mItems.clear();
		addClearHistoryItem();
		
		for (String id : channelids) 
		{
			// The cap counts every id looked at, including repeats and unresolved ones, so fewer
			// than 50 channels may remain.
			if (count == 50)
				break;

			count++;
			
			if (!existingchannels.containsKey(id))
			{
				Channel channel = GroupDataCache.resolveChannel(id);
				if (channel != null)
				{
					if (sb.length() > 0)
						sb.append(",");
					
					sb.append(id);
					existingchannels.put(id, true);
					mItems.add(channel);
				}
				else
				{
					Diagnostics.e(TAG, "Unable to resolve channel=" + id);
				}
			}		
		}
		
		AppSettings.getInstance().setRecentlyViewed(sb.toString());       
	}	
}
