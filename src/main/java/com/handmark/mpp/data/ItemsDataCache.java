/*
 * Keeps one shared cache of BookmarkItem records, held both in a list for indexed access and in a
 * map keyed by id for lookup, with both guarded by locking on the list. getInstance creates the
 * single instance and fills it from a cache file through CacheFileTool, which hands the stream to
 * Deserialize. SaveToCache starts a thread that can first purge entries that were not recently
 * viewed, then writes the items back through Serialize. Lookups by id or by channel create and add
 * any missing item, and mark it dirty except while loading. Two listener lists let other code be
 * told when a bookmark's data or the saved items may have changed.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.debug.Diagnostics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ItemsDataCache implements ISerializable {
	private final static String TAG = "ItemsDataCache";
	private final static String FILENAME = "itemsdatacache.dat";
	
	/**
	 * Stays null until the first getInstance call; SaveToCache does nothing while it is null.
	 */
	protected static ItemsDataCache _SingleInstance = null;

	/**
	 * The null check and creation are not synchronized, so two threads calling this at once could
	 * each build and load an instance.
	 */
	public static ItemsDataCache getInstance()
	{
		if (_SingleInstance == null)
		{
			_SingleInstance = new ItemsDataCache();
			_SingleInstance.LoadFromCache();
		}
		return _SingleInstance;
	}
	
	protected boolean LoadFromCache()
	{
		CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(),false);
		return tool.Load(this);
	}
	
    /**
     * Returns at once; the purge and the save run later on a new thread, under the same Items lock
     * the accessors use.
     */
    public static void SaveToCache(final boolean purge)
    {
        if (_SingleInstance != null)
        {
            // purge and save on a background thread
            Thread t = new Thread(new Runnable(){
                public void run()
                {
                    synchronized(_SingleInstance.Items)
                    {
                        if (purge)
                            _SingleInstance.InternalPurgeCache();
                        _SingleInstance.InternalSaveToCache();    
                    }
                }
            });
            t.start();
        }
    }	
	// if you are viewing it, it warms the cache, so whip thru and clean it up
	private void InternalPurgeCache()
	{
		// Logs only when diagnostics level 4 is enabled.
		if (Diagnostics.getInstance().isEnabled(4))
			Diagnostics.e(TAG, "purgeProc running");
		
		// Recently viewed ids are stored as one comma-separated string; for "12,34" the keep set
		// becomes 12, 34 plus the four fixed ids added below.
		String[] channelids = AppSettings.getInstance().getRecentlyViewed().split(",");

		HashMap<String, Boolean> keep = new HashMap<String, Boolean>();
		for(String id : channelids)
		{
		    keep.put(id, true);
		}

        //keep saved items
        keep.put("FSAVED", true);
        keep.put("GSAVED", true);
        keep.put("GSEARCH", true);
        keep.put("100", true);
		
		// Victims are gathered first and removed in a second pass, so Items is not changed while
		// its own iterator walks it.
		ArrayList<BookmarkItem> remove = new ArrayList<BookmarkItem>();
		Iterator<BookmarkItem> it = Items.iterator();
		while(it.hasNext()) {
			BookmarkItem item = it.next();
			if (!keep.containsKey(item.getId()))
			{
				remove.add(item);
			}
		}
		
		it = remove.iterator();
		while(it.hasNext()) {
			BookmarkItem item = it.next();
			ItemsMap.remove(item.Id);
			Items.remove(item);
			// Removal from the cache also clears the item's device-side data, as
			// removeBookmarkItem does.
			item.clearDeviceCache();
		}
	}
	
	private void InternalSaveToCache()
	{
		Diagnostics.i(TAG, "InternalSaveToCache:" + FILENAME);
		// A save happens only when more than one item is present; otherwise the existing file is
		// left untouched and a warning is logged.
		if (Items.size()>1)
		{
			CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(),false);
			tool.Save(this);
		}
		else
		{
			Diagnostics.w(TAG, "Cache is gone, recovering..."); 
		}
		
	}
	
	/**
	 * Clears each item's contents but keeps every entry in both the list and the map.
	 */
	public void clearCache() {
		synchronized (Items)
		{
			int sz = Items.size();
			for(int ii = 0; ii<sz; ii++)
			{
				Items.get(ii).clear();
			}
		}
	}
	
	/**
	 * Builds "root;id,token;id,token..." from the root token and each item; with root "R" and
	 * items A (token "t1") and FSAVED, the result is "R;A,t1".
	 */
	public String getTokens()
	{
		StringBuilder tokens = new StringBuilder();
		tokens.append(AppSettings.getInstance().getRootToken());
		
		synchronized(Items)
		{
			for(BookmarkItem item : Items)
			{				
				if (!item.getId().equals("FSAVED") && !item.getId().equals("100"))
				{
                    tokens.append(";");
					tokens.append(item.getId());
					tokens.append(",");
					tokens.append(item.getToken());
				}
			}
		}
		
		return tokens.toString();
	}
	
	/**
	 * Items and ItemsMap must hold the same entries; every add and remove here updates both while
	 * holding the Items lock.
	 */
	protected ArrayList<BookmarkItem> Items = new ArrayList<BookmarkItem>();  
	protected HashMap<String, BookmarkItem> ItemsMap = new HashMap<String, BookmarkItem>(); 
	
	protected BookmarkItem mCurrentBookmark = null;
    
	/**
	 * A duplicate id is rejected and false is returned, so the first item added for an id stays
	 * the one stored.
	 */
	public boolean AddBookmarkItem(BookmarkItem bItem){
		synchronized(Items){
			if (!ItemsMap.containsKey(bItem.Id)) {
				ItemsMap.put(bItem.Id, bItem);
				Items.add(bItem);
				return true;
			}
			else {
				return false;
			}
		}
	}

	public void removeBookmarkItem(BookmarkItem bItem) {
		synchronized(Items){
			if (ItemsMap.containsKey(bItem.Id)) {
				ItemsMap.remove(bItem.Id);
				Items.remove(bItem);
				bItem.clearDeviceCache();
			}
		}
	}
	/**
	 * Set only for the length of Deserialize, so items created while reading the file are not
	 * marked dirty.
	 */
	private boolean bDeserializing = false;
		
	public int getBookmarksItemsCount()
	{
		synchronized (Items)
		{
			return Items.size();
		}
	}
	
	/**
	 * An index outside 0 to size-1 gives null rather than an exception.
	 */
	public BookmarkItem getBookmarkItem(int ndx)
	{
		synchronized (Items)
		{
			if ((ndx>=0) && (ndx<Items.size()))
			{
				return Items.get(ndx);
			}
		}
		return null;
	}
	
	public String getBookmarkItemId(int ndx)
	{
		synchronized (Items)
		{
			if ((ndx>=0) && (ndx<Items.size()))
			{
				return Items.get(ndx).Id;
			}
		}
		return null;
	}
	
	public BookmarkItem getBookmarkForSaved()
	{
		// getBookmarkItemById adds a missing entry itself. LoadBookmarkItem(false) then runs on
		// each call, whether the item was found or newly made.
		BookmarkItem bookmark  = getBookmarkItemById("FSAVED");
        
        if(bookmark == null){
            bookmark = new BookmarkItem("FSAVED");
            AddBookmarkItem(bookmark);
        }
        bookmark.LoadBookmarkItem(false);
        
        return bookmark;
	} 
		
	public BookmarkItem getBookmarkForSearch()
	{
		BookmarkItem bookmark  = getBookmarkItemById("100");
        
        if(bookmark == null){
            bookmark = new BookmarkItem("100");
            AddBookmarkItem(bookmark);
        }
        bookmark.LoadBookmarkItem(false);
        
        return bookmark;
	}
	
	/**
	 * Returns null only for a null or empty id; any other unknown id gets a new item added and
	 * returned.
	 */
	public BookmarkItem getBookmarkItemById(String bookmarkId) {
		synchronized (Items){
			BookmarkItem bItem;
			
			if ((bookmarkId == null) || (bookmarkId.length() == 0))
				return null;
			
			if (ItemsMap.containsKey(bookmarkId))
				bItem = ItemsMap.get(bookmarkId);
			else {
				bItem = new BookmarkItem(bookmarkId);
				AddBookmarkItem(bItem);
				if (!bDeserializing)
					bItem.SetDirty();
			}
			
			return bItem;
		}
	}

	/**
	 * Unlike getBookmarkItemById, a newly made item is marked dirty even while deserializing.
	 */
	public BookmarkItem getBookmarkItemByChannel(Channel channel)
	{
		BookmarkItem bItem;
		
		synchronized (Items)
		{
			if (channel == null) {
				return null;
			}
			
			if (ItemsMap.containsKey(channel.getId()))
				bItem = ItemsMap.get(channel.getId());
			else {
				bItem = new BookmarkItem(channel.getId());
				AddBookmarkItem(bItem);
				bItem.SetDirty();
			}
		}		
		return bItem;
	}
	
	/**
	 * Each record is read under its own try, so an IOException is logged and the loop goes on with
	 * the next record rather than ending the load.
	 */
	public boolean Deserialize(DataInputStream reader, int version) throws IOException
	{
		bDeserializing = true;
		int count = reader.readInt();
		for(int ii = 0; ii<count; ii++)
		{
			try
			{
				String bookmarkId = reader.readUTF();
				
				BookmarkItem bItem = getBookmarkItemById(bookmarkId);
				// Files with version 215 or below hold only ids, so token, timestamp and count
				// stay at their defaults.
				if ((bItem != null) && (version>215))
				{
					bItem.mToken = reader.readUTF();
		            bItem._lastUpdated = reader.readLong();
		            bItem._tempCount = reader.readInt();
				}
				// For versions below 220 the stored timestamp is reset to 0; a version-217 file
				// therefore loads its token but not its last-updated time.
				if ((bItem!=null) && (version<220))
					bItem._lastUpdated = 0;
			}
			catch (IOException ex)
			{
				Diagnostics.w(TAG, ex);
			}
		}
		bDeserializing = false;
		return true;
	}

	/**
	 * Writes the count, then per item the id, token, last-updated time and item count, matching
	 * the order Deserialize reads for versions above 215. Each item is also saved through
	 * SaveBookmarkItem(false).
	 */
	public boolean Serialize(DataOutputStream writer) throws IOException
	{
		synchronized(Items)
		{
			int count = Items.size();
			// An empty cache writes nothing at all, not even a zero count.
			if (count>0)
			{
				writer.writeInt(count);
				for(int ii = 0; ii<count; ii++)
				{
					BookmarkItem bItem = Items.get(ii);
					writer.writeUTF(bItem.Id);
					writer.writeUTF(bItem.mToken);
	                writer.writeLong(bItem._lastUpdated);
	                writer.writeInt(bItem.getItemsCount());
	                bItem.SaveBookmarkItem(false);
				}
			}	else {
				Diagnostics.e(TAG, "ATEMPT TO SAVE INVALID ITEMS CACHE!");
			}			
		}
		return true;
	}
	
	
	public interface DataAvailableListener{
		public void onDataAvailable(String bookmarkId);
	}
	
	/**
	 * Created on first registration; the notify methods do nothing while it is null.
	 */
	private CleanWeakReferenceArray<DataAvailableListener> dataAvailableListeners = null;
	
	public void registerDataListener(DataAvailableListener listener){
		if(dataAvailableListeners == null){
			dataAvailableListeners = new CleanWeakReferenceArray<DataAvailableListener>();
		}
		
		dataAvailableListeners.add(listener);
		
	}
	
	public void unregisterDataListener(DataAvailableListener listener){
		if(dataAvailableListeners != null){
			dataAvailableListeners.remove(listener);
		}
	}
	
	/**
	 * Entries that come back null from getItems are skipped.
	 */
	public void notifyPossibleChanges(String bookmarkId){
		if(dataAvailableListeners != null){
			ArrayList<DataAvailableListener> listeners = dataAvailableListeners.getItems();
			
			int count = listeners.size();
			for(int i=0; i<count; i++){
				DataAvailableListener listener = listeners.get(i);
				if(listener != null){
					listener.onDataAvailable(bookmarkId);
				}
			}
		}
	}
    
    public interface SavedItemsChangedListener{
        public void onSavedItemsChanged();
    }
    
    private CleanWeakReferenceArray<SavedItemsChangedListener> savedItemsListeners = null;
    
    public void setSavedItemsListener(SavedItemsChangedListener listener){
        if(savedItemsListeners == null){
            savedItemsListeners = new CleanWeakReferenceArray<SavedItemsChangedListener>();
        }
        
        savedItemsListeners.add(listener);
    }
    
    
    /**
     * Works like notifyPossibleChanges, for the saved-items listeners.
     */
    public void notifySavedItemsChanged(){
        if(savedItemsListeners != null){
            ArrayList<SavedItemsChangedListener> listeners = savedItemsListeners.getItems();
            
            int count = listeners.size();
            for(int i=0; i<count; i++){
                SavedItemsChangedListener listener = listeners.get(i);
                if(listener != null){
                    listener.onSavedItemsChanged();
                }
            }
        }
    }
}
