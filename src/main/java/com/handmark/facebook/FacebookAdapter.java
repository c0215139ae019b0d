/*
 * Feeds a Facebook news feed into a bookmark item that the app shows as a channel. UpdateData is
 * called by the data manager. It either starts a login dialog or asks FacebookSDK for a full,
 * delta or older-items fetch, and the SDK reports back through onFacebookResponse or
 * onFacebookError. The response handler parses each entry into a FacebookItem, trims the cache,
 * records the update time in preferences and saves the bookmark. Login, logout and cancel
 * broadcasts reach the adapter through a receiver registered in the constructor, which
 * deinitialize removes. The inAuth and cancelAuth flags keep it from opening the login dialog
 * twice, or from reporting stale content after the user cancels.
 */
package com.handmark.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.gateway.Home;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.SharedPreferencesCompat;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.widget.AbsBaseItemsAdapter;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAdapter implements CustomDataManager.CustomDataHandler, FacebookResultsListener {
    private static final String TAG = "FacebookAdapter";
    private static final String PREFS_NAME = "fbadapter";
    private static final String PREF_DELTA_UPDATES = "deltaUpdates";
    private static final String PREF_LAST_UPDATED = "lastUpdated";

    /**
     * Five minutes in milliseconds. It is the staleness threshold here and is also given to the
     * bookmark item as its stale limit.
     */
    private static long STALE_TIME = 5 * 60 * 1000;
    /**
     * Static, so one pending login is shared by every adapter instance in the process.
     */
    private static boolean inAuth = false;
    
    private String mChannelId = "";
    private String mAttribute = "";
    
    // "me" key means current user
    private String graphPath = "me/home"; 
    /**
     * Counts delta fetches made in a row. It is reset by any full or older-items request and is
     * kept in preferences.
     */
    private int deltaUpdateCount = 0;
    private boolean cancelAuth = false;
    private Object csAuthLock = new Object();
    
    /**
     * Time, in milliseconds, of the request whose response was last handled. The value -1 means
     * never, which makes content stale and forces a full update.
     */
    private long fbLastUpdated = -1;
    private long fbLastUpdateRequestedAt = -1;
    
    public FacebookAdapter() {
    	IntentFilter intentFilter = new IntentFilter();
    	
    	intentFilter.addAction("fbLoginAction");
    	intentFilter.addAction("fbLogoutAction");
    	intentFilter.addAction("fbLoginCancelAction");
    	
    	// Registered on the application context, so it outlives any activity. deinitialize must
    	// run exactly once per instance, because unregistering a receiver that is not registered
    	// throws.
    	Configuration.getApplicationContext().registerReceiver(receiver, intentFilter);    	
    }
    
    private void getPrefs() {
    	SharedPreferences settings = Configuration.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	fbLastUpdated = settings.getLong(PREF_LAST_UPDATED, -1);
    	deltaUpdateCount = settings.getInt(PREF_DELTA_UPDATES, 0);
    }
    
    private void setPrefs() {
    	SharedPreferences settings = Configuration.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();

    	editor.putLong(PREF_LAST_UPDATED, fbLastUpdated);
    	editor.putInt(PREF_DELTA_UPDATES, deltaUpdateCount);
    	
    	SharedPreferencesCompat.apply(editor);
    }
    
    /**
     * Throws IllegalStateException when the SDK is disabled, before any state is loaded. Otherwise
     * it loads the saved update time and delta count, then resolves the channel.
     */
    public void initialize(Context rootContext, String uniqueAttribute) {

        if (Diagnostics.getInstance().isEnabled(3))
            Diagnostics.i(TAG, "initialize");
        
        // todo: debugging guard
        // need to scan code to see how many places the SDK is
        // called from to make sure we guard them all
        // for now, put an exception here
        if (!Configuration.facebookSDKEnabled())
        	throw new IllegalStateException("Facebook SDK not enabled!");
    	
        mAttribute = uniqueAttribute;
        getPrefs();
        initializeChannelId();
    }
    
    public void deinitialize() {
    	Configuration.getApplicationContext().unregisterReceiver(receiver);
    }
    
    private void initializeChannelId() {
    	// find the channel id for who ever fetched us
        GroupDataCache cache = GroupDataCache.getInstance(GroupDataCache.MYFAVORITES);
        Channel ch = cache.getChannelWithAttribute(mAttribute);
        if (ch != null) {
        	mChannelId = ch.getId();
        } else {
            cache = GroupDataCache.getCatalog();
            ch = cache.getChannelWithAttribute(mAttribute);
            if (ch != null)
            	mChannelId = ch.getId();
        }    	
    }
    
    public View getView(Object item, Context context, int index, View convertView, ViewGroup parent) {
    	return null;
    }
    
    public View getDetailView(Object item, Context context, View convertView) {
    	return null;
    }
    
    public boolean isContentStale() {
    	boolean stale = false;
    	
    	// Once the user cancels login, content never reports stale until the next UpdateData
    	// clears cancelAuth, so the login dialog is not forced again.
    	if (cancelAuth) {
            if (Diagnostics.getInstance().isEnabled(3))
                Diagnostics.i(TAG, "FaceookAdapter staleness check -- authCancelled=true");    		
    	} else if (inAuth) {
            if (Diagnostics.getInstance().isEnabled(3))
                Diagnostics.i(TAG, "FaceookAdapter staleness check -- inAuth=true");    		
    	} else {
	        if (FacebookSDK.isAuthorized() && FacebookSDK.isLoggedIn()) {
	        	// Example: updated 200000 ms ago gives remain 200000, below 300000, so not stale.
	        	// With fbLastUpdated at -1, remain exceeds the threshold and the content is stale.
	        	long remain = (System.currentTimeMillis() - fbLastUpdated);
	            if (Diagnostics.getInstance().isEnabled(3))
	                Diagnostics.i(TAG, "Facebook staleness check -- -- remain=" + (STALE_TIME - remain));	        
	            
	        	stale = (remain > STALE_TIME);
	        } else {
	        	
	            if (Diagnostics.getInstance().isEnabled(3))
	                Diagnostics.i(TAG, "Facebook staleness check -- expired access token, UPDATE!");	        	
	            
	        	stale = true;
	        }
    	}
        
        return stale;
    }
    
    public boolean isEnabled(Object item) {
    	return false;
    }
    
    public boolean onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo, Object item) {
    	return false;
    }
    
    public boolean onItemClicked(Object item) {
    	return false;
    }
    
    public boolean onMenuItemSelected(MenuItem item, Object argItem) {
    	return false;
    }
    
    public boolean UpdateData(ISupportProgress progress, boolean getOlderContent) {
    	// A fresh update request cancels any earlier user cancellation.
    	cancelAuth = false;
    	
        if (FacebookSDK.isAuthorized() && FacebookSDK.isLoggedIn()) {
        	BookmarkItem bookmarkItem = getBookmarkItem();
            if (bookmarkItem != null) {
            	
    			Diagnostics.v(TAG, "Update data");
            	if (getOlderContent) {
    				deltaUpdateCount = 0;

    				ArrayList<BaseItem> items = bookmarkItem.getItems();
    				// Older content is fetched before the timestamp of the last cached item. The
    				// bounds check skips this for an empty list.
    				int index = items.size() - 1;
    				if (index >= 0 && index < items.size()) {
	    				try {
		    				FacebookItem fi = (FacebookItem) items.get(index);
		    				bookmarkItem.setLastUpdatedPending();
		    				FacebookSDK.requestUpdatesBefore(fi.getTimestampLong(), graphPath, this);
	    				} catch (Exception e) {
	    					Diagnostics.w(TAG, e);
	    				}
    				}
            	} else {
            		// A full refetch is forced when nothing is cached or no update time has been
            		// recorded.
            		boolean fullUpdate = (bookmarkItem.getItemsCount() == 0) || (fbLastUpdated <= 0);
            		
            		// only request a delta at least 3 secs after the last request
            		// and while few deltas have been requested in a row
            		if ((Math.abs(System.currentTimeMillis() - fbLastUpdateRequestedAt) < 3000) || (deltaUpdateCount > 3)) {
            			fullUpdate = true;
            			deltaUpdateCount = 0;
            		} else {
		            	for (BaseItem item : bookmarkItem.getItems()) {
		            		FacebookItem fi = (FacebookItem) item;
		            		
		            		if (fi.isDirtyData()) {
		            			fullUpdate = true;
		            			break;
		            		}
		            	}
            		}
            		
            		// Stamped before the request is sent. The response handler copies it into
            		// fbLastUpdated, so the next delta starts from when this request left rather
            		// than when the reply came.
            		fbLastUpdateRequestedAt = System.currentTimeMillis();
	            	if (fullUpdate) {
	            		bookmarkItem.setLastUpdatedPending();
	            		// A since-time of 0 asks for the feed from the start.
	            		FacebookSDK.requestUpdatesSince(0, graphPath, this);
	            	} else {
	            		deltaUpdateCount++;
	            		bookmarkItem.setLastUpdatedPending();
	            		FacebookSDK.requestUpdatesSince(fbLastUpdated, graphPath, this);            		
	            	}
            	}
            } else {
    			Diagnostics.w(TAG, "BookmarkItem is null!");            	
            }
        } else {
        	synchronized (csAuthLock) {
        		// The check and set under the lock keep concurrent calls from launching two login
        		// dialogs. When no activity context exists, inAuth stays true and no dialog opens.
        		if (!inAuth) {
        			inAuth = true;
        			
        	        Context context = Configuration.getActivityContext();
        	        if (context != null) {
	                    Intent intent = Home.getDialogIntent();
	                    intent.putExtra("ACTIVITYCONTROLLER",
	                    "com.handmark.facebook.FacebookSimpleController");
	        			intent.putExtra("LAYOUT_ID", -1); 
	                    context.startActivity(intent);	                	        	        	
        	        }
        		}
        	}
        }
        
    	// Always true, whether a fetch, a login or nothing was started.
    	return true;
    }
    
    // called when the activity might be landing and need to update its
    // list of what items it can view
    public void updateAvailableItems(AbsBaseItemsAdapter dataAdapter, boolean bRefreshData) {
    }
    
    public void onFacebookError() {
    	Diagnostics.e(TAG, "onFacebookError");    	
    	BookmarkItem bookmarkItem = getBookmarkItem();
    	if (bookmarkItem != null) {
	        // Clears the pending update state so the bookmark does not stay marked as updating.
	        bookmarkItem.resetLastUpdated();  
    	}
    }
    
    public void onFacebookResponse(String response, boolean isDeltaResponse, boolean previousUpdate) {   	
    	BookmarkItem bookmarkItem = getBookmarkItem();
    	if (bookmarkItem != null) {
	        try {
	            if (Diagnostics.getInstance().isEnabled(3))
	                Diagnostics.i(TAG, response);
	            
	            JSONObject jobject = new JSONObject(response);
	            // A reply without a data array is logged and dropped. The finally block still
	            // clears the pending state.
	            if (!jobject.has("data"))
	            {
	                Diagnostics.w(TAG, "response didn't have data node: " + response);
	                return;
	            }
	            JSONArray jarticles = jobject.getJSONArray("data");
	            try {
	                // Only a full, current fetch replaces the cache. Delta and older-items replies
	                // are added to the existing items.
	                if (!isDeltaResponse && !previousUpdate) {
		                bookmarkItem.clearDeviceCache();
	                }
	                
	                Diagnostics.v(TAG, "onFacebookResponse items returned: " + jarticles.length() + " going into " + bookmarkItem);
	                
	                FacebookItem fi;
	                for (int i = 0; i < jarticles.length(); i++) {
	                    JSONObject c = (JSONObject) jarticles.get(i);
	                    fi = new FacebookItem();
	                    fi.parseJSON(c);
	                    fi.setChannelId(mChannelId);
	                    bookmarkItem.AddItem(fi); 
	                    
	                    if (Diagnostics.getInstance().isEnabled(5))
	                        Diagnostics.v(TAG, "added Facebook item " + fi);	                    
	                }
	                
	                Diagnostics.v(TAG, "after update have " + bookmarkItem.getItemsCount() + " in " + bookmarkItem);
	                
	                // Trimming, the channel image and change notification run only when entries
	                // arrived. The update time below is recorded even for an empty reply.
	                if (jarticles.length() > 0) {                
		                // clean up older stuff in the cache
		                bookmarkItem.purgeInvalidArticles(buildArticlesList(!previousUpdate && !isDeltaResponse));
		                
		                // setup the channel images
		                Channel ch = GroupDataCache.getInstance().getChannelWithAttribute(mAttribute);
		                if (ch != null)
		                    ch.setChannelImage(bookmarkItem.getFirstArticleImage());
		                
	                	Diagnostics.v(TAG, "after save have " + bookmarkItem.getItemsCount());
	                	
		                ItemsDataCache.getInstance().notifyPossibleChanges(bookmarkItem.getId());
	                }
	                
	                fbLastUpdated = fbLastUpdateRequestedAt;
	                setPrefs();
	                
			        // save the bookmark item as part of updating
			        bookmarkItem.setLastUpdatedNow();
			        bookmarkItem.SaveBookmarkItem(false);
	            } catch (JSONException jsonError) {
	            }
	        } catch (Exception e1) {
	        	Diagnostics.e(TAG, e1);
	        } finally {
		        // make sure to cancel pending updates
		        if (bookmarkItem.isStillPending())
		            bookmarkItem.resetLastUpdated();
	        }
    	}
    }
    
    // sorts the cached items and lists their ids, keeping at most 50 when trimming
    private String buildArticlesList(boolean purge) {
        StringBuilder sb = new StringBuilder();
        BookmarkItem bookmarkItem = getBookmarkItem();
        if (bookmarkItem != null) {
	        ArrayList<FacebookItem> keepers = new ArrayList<FacebookItem>(bookmarkItem.getItemsCount());
	
	        // hold onto all items
	        int count = bookmarkItem.getItemsCount();
	        for (int i = 0; i < count; i++) {
	        	keepers.add((FacebookItem) bookmarkItem.getItem(i));
	        }
	        
	        // Uses FacebookItem's natural ordering, so the ids that survive trimming are the first
	        // in that order.
	        Collections.sort(keepers);
	        
	        int keep = Math.min(keepers.size(), FacebookUtil.MAX_ITEMS_RETAINED);
	        // Without purge, every cached id is listed, so nothing is trimmed.
	        if (!purge) {
	        	keep = keepers.size();
	        }
	        
	        for (int i=0; i < keep; i++) {
	        	FacebookItem fi = keepers.get(i);            
	            sb.append(fi.getId()).append(",");
	        }
	        
	        // get rid of the last comma
	        if (sb.length() > 0)
	            sb.setLength(sb.length() - 1);

	        Diagnostics.v(TAG, "articles to keep: " + sb.toString());        
        }
        
        // Returns comma-separated ids with no trailing comma. It returns an empty string when the
        // bookmark is missing or empty.
        return sb.toString();
    }    

    private void onLogout() {
        Diagnostics.w(TAG, "onLogoutFinish");
        BookmarkItem bookmarkItem = getBookmarkItem();
        if (bookmarkItem != null) {
	        Channel ch = GroupDataCache.getInstance().getChannelById(mChannelId);
	        if (ch != null)
	        	ch.setChannelImage(null);
	        // Cached feed items are dropped on logout, along with the channel image, and views are
	        // told to refresh.
	        bookmarkItem.clearDeviceCache();
	        ItemsDataCache.getInstance().notifyPossibleChanges(bookmarkItem.getId());
        }
    }
    
    private void onLogin() {
        // TODO: save the permissions off that were obtained with this login
    	if (inAuth) {
	    	UpdateData(null, false);
	    	
	    	synchronized (csAuthLock) {
	    		inAuth = false;	    		
	    	}
    	}
    }
    
    private void onLoginCancel() {
    	cancelAuth = true;
    	// Clears inAuth so a later UpdateData can prompt again, while cancelAuth keeps staleness
    	// checks from prompting right away.
    	inAuth = false;    	
    	
    	// return cached items, 
    	BookmarkItem bookmarkItem = getBookmarkItem();
    	if (bookmarkItem != null) {
	    	bookmarkItem.resetLastUpdated();

    	}
    }
    
    public String getNoItemsString() {
        return "";
    }
	    
    // todo: review this with SDK swapping
    private BookmarkItem getBookmarkItem() {
    	// Resolves the channel lazily, because initialize may have run before the channel existed.
    	if (mChannelId.length() == 0)
    		initializeChannelId();    	
    	
    	BookmarkItem item = ItemsDataCache.getInstance().getBookmarkItemById(mChannelId);
    	
        if (item != null)
        {
        	// The stale limit, a load and the exact flag are applied on every lookup, so each
        	// caller gets a loaded, configured item.
        	item.setStaleLimit(STALE_TIME);
        	item.LoadBookmarkItem(false);
        	item.setExact(true);
        }
        else
        {
            Diagnostics.e(TAG, "Unable to initialize FacebookAdapter, BookmarkItem is null " + mAttribute);
        }
        
        return item;
    }
    
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any other action is ignored. The filter registered in the constructor admits only
            // these three.
            if (action.equals("fbLoginAction")) {
            	onLogin();
            } else if (action.equals("fbLogoutAction")) {
            	onLogout();
            } else if (action.equals("fbLoginCancelAction")) {
            	onLoginCancel();
            }
        }
    };
    
}
