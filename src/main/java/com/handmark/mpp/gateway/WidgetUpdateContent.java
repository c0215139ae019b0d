/*
 * Refreshes the content of one widget's channel and redraws the widget. run must execute on a
 * thread that has no Looper yet, since Looper.prepare throws otherwise. Custom channels are handed
 * to CustomDataManager unless an update is still pending. Other channels are fetched with MppRSS;
 * after that the bookmark item is reloaded, the widget position is reset to 0, WidgetDataCache is
 * saved and UpdateService redraws the widget. When a fetch fails, a widget with no items shows the
 * network-unavailable layout.
 */
package com.handmark.mpp.gateway;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppRSS;

import java.io.EOFException;

public class WidgetUpdateContent implements Runnable {

	private static final String TAG = "WidgetUpdateContent";

	Context mContext = null;
	Handler mHandler = null;
	String mChannelId = "";
	int appWidgetId = 0; 
	
	public WidgetUpdateContent(Context context, int widget_id, String channelId)
    {
    	mContext = context;
    	appWidgetId = widget_id;
    	mChannelId = channelId;
    }
	
    public void run() {
    	
    	Diagnostics.d(TAG, "Running update for channel: " + mChannelId);

		Looper.prepare();
    	
	    Channel chan = GroupDataCache.getInstance(GroupDataCache.MYFAVORITES).getChannelById(mChannelId);
	    // A channel id missing from the favorites group takes the MppRSS path below.
	    if (chan != null && chan.isCustom())
	    {
	    	//custom data update request
	    	BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemByChannel(chan);
			// The pending flag is set before the request goes out, so a second run for the same
			// item skips the request while it is outstanding.
			if(!bItem.isStillPending()) {
				bItem.setLastUpdatedPending();
		    	CustomDataManager cdm = CustomDataManager.getInstance(); 
		    	cdm.requestDataUpdate(chan.getAttributes(), null);
			}
			else {
				Diagnostics.w(TAG, "widget update skipped, update pending");
			}
	    }
	    else {
			WidgetDataCache dCache = WidgetDataCache.getInstance(); 
	
	    	MppRSS ps = new MppRSS(null, mChannelId, GroupDataCache.getInstance(GroupDataCache.MYFAVORITES));
			try {
				if (ps.Process(false))
				{
					BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mChannelId); 
					if (bItem != null){
						bItem.LoadBookmarkItem(false); 
						bItem.setLastUpdatedNow(); 
						// An empty result ends the server-updating state and play mode, but the
						// widget is still redrawn below.
						if (bItem.getItemsCount() == 0) {
							Diagnostics.w(TAG, "WidgetUpdateContent - No content");
							dCache.setServerUpdating(appWidgetId, false);
							dCache.setIsPlayMode(appWidgetId, false); 
						}
						WidgetDataCache.WidgetData wd = dCache.getWidgetData(appWidgetId);
						wd.position = 0;
						
						WidgetDataCache.saveToCache();
				        UpdateService.updateAppWidget(mContext, appWidgetId, 0, false); 
					}
				}
				else {
		    		AppWidgetManager uiManager = AppWidgetManager.getInstance(mContext);
					// A widget that already has items keeps showing them when the fetch fails;
					// only an empty one switches to the message layout.
					int count = dCache.getCount(appWidgetId); 
					if (count == 0){
						RemoteViews updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_initial);
						updateViews.setTextViewText(R.id.message, mContext.getResources().getString(R.string.networkunavailable));
						dCache.setIsPlayMode(appWidgetId, false); 
				    	Diagnostics.w(TAG, "WidgetUpdateContent - No data returned from server");
						uiManager.updateAppWidget(appWidgetId, updateViews);
					}
				}
			} catch (EOFException e) {
				Diagnostics.e(TAG, e);
			}
	    }
    }
}
