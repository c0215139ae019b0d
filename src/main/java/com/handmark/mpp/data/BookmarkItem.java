/*
 * Caches the articles of one folder, keeping each item both in an ordered list used for display
 * and in a map keyed by id. Items load lazily from a device cache file through CacheFileTool. They
 * are sorted newest first, stripped of duplicate titles and trimmed to a configured maximum, then
 * written back while dirty. A last-update time, a pending flag and StaleLimit together decide when
 * the folder counts as stale. Serialize writes the id, an empty string, the exact flag and a
 * count, then each item's class name followed by the item's own data, and Deserialize reads them
 * in that order.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class BookmarkItem implements ISerializable
{
    private static final String RSSITEM_CLASSNAME = "com.handmark.mpp.data.RssItem";
    static final String TAG = "BookmarkItem";
    static final int MILLIS_IN_HOUR = 3600000;

    /**
     * Read once when the class initializes; a value of zero or below turns off trimming in Sort.
     */
    static int max_items = Configuration.max_items_per_folder();

    /**
     * The map and the list are meant to hold the same items, and changes to them in this class are
     * made while holding the lock on Items.
     */
    HashMap<String, BaseItem>  itemsMap = new HashMap<String, BaseItem>();
    ArrayList<BaseItem>  Items = new ArrayList<BaseItem>();

    String Id = "";
    String mToken = "";
    /**
     * The default is 3600000 / 2 = 1800000 ms, which is thirty minutes.
     */
    long StaleLimit = MILLIS_IN_HOUR / 2;
    long _lastUpdated = 0;

    /**
     * Item count remembered when SaveBookmarkItem clears the lists; getItemsCount reports it while
     * the folder is unloaded.
     */
    int     _tempCount = 0;

    /**
     * _Dirty marks changes not yet saved to the cache file. _Exact, which purgeInvalidArticles
     * sets, makes Sort keep the existing order.
     */
    boolean _Dirty = false;
    boolean _loaded = false;
    boolean _updatePending = false;
    boolean _Sorted = false;
    boolean _Exact = false;

    private BookmarkItem() {}

    /**
     * When an SD card is available, this creates the directory root + location + ID + ".dir/". The
     * result of mkdirs is not checked.
     */
    public BookmarkItem(String ID)
    {
        Id = ID;

        if (Configuration.getSDCardStatus())
        {
            String root = Configuration.getSDCardRoot();
            String location = Configuration.sdlocation();

            File sd = new File(root + location + ID + ".dir/");
            if(!sd.exists())
            {
                sd.mkdirs();
            }
        }

    }

    public String getId()
    {
        return Id;
    }
    public void setId(String id)
    {
        Id = id;
    }

    public String getToken()
    {
        return mToken;
    }

    /**
     * A null token is stored as "", so getToken never returns null.
     */
    public void setToken(String token)
    {
        if (token != null)
            mToken = token;
        else
            mToken = "";
    }

    public void setStaleLimit(long stalelimit)
    {
        StaleLimit = stalelimit;
    }

    @Override
    public String toString()
    {
        return "BookmarkItem:" + Id;
    }


    public boolean IsLoaded()
    {
        return _loaded;
    }
    public boolean IsDirty()
    {
        return _Dirty;
    }
    public boolean isExact()
    {
        return _Exact;
    }
    public void setExact(boolean bExact)
    {
        _Exact = bExact;
    }

    /**
     * Set feed dirty.
     */
    public void SetDirty()
    {
        _Dirty = true;
    }

    public long getLastUpdated()
    {
        return _lastUpdated;
    }

    public void setLastUpdatedNow()
    {
        _lastUpdated = System.currentTimeMillis();
        _updatePending = false;
        _Dirty = true;
    }

    public boolean isStillPending()
    {
        return _updatePending;
    }

    public void setLastUpdatedPending()
    {
        _updatePending = true;
    }

    /**
     * Zeroes the timestamp, so isStale measures the time since the epoch and reports stale on its
     * next check if the network is connected. It also clears the pending flag and the token.
     */
    public void resetLastUpdated()
    {
        _lastUpdated = 0;
        _updatePending = false;
        _Dirty = true;
        mToken = "";
    }

    public boolean hasImages()
    {
        synchronized (Items)
        {
            for (BaseItem story : Items)
            {
                if (story.hasImages())
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns false while an update is pending. Otherwise remain = StaleLimit - (now -
     * _lastUpdated). Example: with a limit of 1800000 and an update 1799500 ms ago, remain is 500,
     * which is below 1000 and becomes 0, so the folder is stale. Negative remains also become 0. A
     * timestamp in the future is reset to 0 first. Staleness is reported only when
     * Utils.isNetworkConnected is true.
     */
    public boolean isStale()
    {
        if (_updatePending)
        {
            if (Diagnostics.getInstance().isEnabled(3))
            {
                Diagnostics.i(TAG, Id + " staleness check -- _updatePending=true");
            }
        }
        else
        {
            final long expiration = StaleLimit;
            final long now = System.currentTimeMillis();

            if (_lastUpdated > now)
            {
                Diagnostics.e(TAG, "isStale found item with last update in future, reset");
                _lastUpdated = 0;
            }

            long remain = expiration - (now - _lastUpdated);

            // ignore rounding differences of less than 1 second
            if (remain < 1000L) remain = 0;

            if (Diagnostics.getInstance().isEnabled(3))
            {
                Diagnostics.i(TAG, Id + " staleness check -- remain=" + remain);
            }

            if (remain == 0)
            {
                return Utils.isNetworkConnected();
            }
        }

        return false;
    }

    /**
     * Rebuilds the list in the order of the comma-separated ids, keeping only items already known.
     * Items not in the list have their content removed and are dropped. Example: items A, B, C
     * with "C,A,X" give [C, A], and B's content is removed. It sets exact and sorted, so Sort does
     * not reorder the result.
     */
    public void purgeInvalidArticles(String list_ids)
    {
        if (Diagnostics.getInstance().isEnabled(4))
            Diagnostics.d(TAG, "purgeInvalidArticles:" + list_ids);

        String[] ids = list_ids.split(",");
        _Exact = true;
        synchronized (Items)
        {
            ArrayList<BaseItem> fItems = new ArrayList<BaseItem>();
            HashMap<String, Boolean> mItems = new HashMap<String, Boolean>();
            for (String id : ids)
            {
                BaseItem item = getItem(id);
                if (item != null)
                    fItems.add(item);

                mItems.put(id, true);
            }
            for (BaseItem item : Items)
            {
                if (!mItems.containsKey(item.getId()))
                    item.removeContent();
            }

            itemsMap.clear();
            Items.clear();

            Items.addAll(fItems);
            for (BaseItem item : Items)
            {
                itemsMap.put(item.getId(), item);
            }
            _Sorted = true;

            _Dirty = true;
        }
    }

    /**
     * An incoming item with an existing id takes the old item's position, and new ids are
     * appended. If the replaced item was saved, the new one is saved through Utils.SaveStory,
     * except in the "FSAVED" folder. The list is marked unsorted.
     */
    public void AddItem(BaseItem story)
    {
        boolean bSaved = false;
        int idx = -1;
        synchronized (Items)
        {
            if(itemsMap.containsKey(story.getId()))
            {
                BaseItem item = itemsMap.get(story.getId());
                idx = Items.indexOf(item);

                itemsMap.remove(story.getId());
                Items.remove(item);

                bSaved = item.isSaved();
            }

            if (idx == -1)
               Items.add(story);
            else
               Items.add(idx, story);

            itemsMap.put(story.getId(), story);
            _Sorted = false;
        }

        if ((bSaved) && (!Id.equals("FSAVED")))
        {
            Utils.SaveStory(null, story, Id);
        }

        _Dirty = true;

    }

    public void RemoveItem(BaseItem story)
    {
        if( story != null )
        {
            RemoveItem(story.getId());
        }
    }

    /**
     * Loads first so the removal applies to the loaded list. The removed item's content is
     * deleted, and dirty is set only when something was actually removed.
     */
    public void RemoveItem(String itemId)
    {
        LoadBookmarkItem(false);
        synchronized (Items)
        {
            if(itemsMap.containsKey(itemId))
            {
                BaseItem story = itemsMap.remove(itemId);
                if (story != null)
                {
                    story.removeContent();
                    Items.remove(story);
                    _Dirty = true;
                }
            }
        }
    }

    /**
     * Clearing _loaded makes the next LoadBookmarkItem read the cache file again.
     */
    public void clear()
    {
        synchronized (Items)
        {
            itemsMap.clear();
            Items.clear();
            _loaded = false;
            _Dirty = true;
        }
    }

    public void MarkAllRead()
    {
        synchronized (Items)
        {
            int count = Items.size();
            for (int i = 0; i < count; ++i)
            {
                BaseItem story = Items.get(i);
                story.setStoryRead(true);
            }
        }
    }

    /**
     * force makes the method reload even when already loaded. Items is cleared before loading, but
     * itemsMap is not. A failed load is only logged, and _loaded is still set, so the list stays
     * empty or partial until a forced reload or clear. EnforceLimits runs on every call, loaded or
     * not.
     */
    public boolean LoadBookmarkItem(boolean force)
    {
        if (force)
            _loaded = false;

        if (!_loaded)
        {
            long start = 0;
            if (Diagnostics.getInstance().isEnabled(4))
            {
                start = System.currentTimeMillis();
            }

            synchronized (Items)
            {
                CacheFileTool tool = new CacheFileTool(Id, Configuration.getApplicationContext(), true);
                Items.clear();

                try
                {
                    tool.Load(this);
                }
                catch (Exception ex)
                {
                    Diagnostics.e(TAG, ex);
                }

                if (Diagnostics.getInstance().isEnabled(4))
                {
                    final long s = System.currentTimeMillis() - start;
                    Diagnostics.i(TAG, "Items in cache:" + Items.size());
                    Diagnostics.e(TAG, "finished in " + s + "ms");
                }
            }
            _loaded = true;
        }

        // check for evictions every time we try to load a file
        CacheMonitor.getInstance().EnforceLimits(this);

        return _loaded;
    }

    public void SaveAndClear()
    {
        SaveBookmarkItem(true);
    }

    /**
     * Does nothing unless the folder is loaded and dirty. Runnable.run is called directly, so the
     * save runs on the calling thread before the method returns. With clear set, the lists are
     * dropped only if the save cleared _Dirty, and the count is kept in _tempCount.
     */
    public void SaveBookmarkItem(final boolean clear)
    {
        if (_loaded && _Dirty)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    synchronized (Items)
                    {
                        internalSave();
                        if (clear && !_Dirty)
                        {
                            itemsMap.clear();
                            _tempCount = Items.size();
                            Items.clear();

                            _loaded = false;
                        }
                    }
                }
            }).run();
        }
    }

    /**
     * _Dirty is cleared only when tool.Save returns true. An exception is logged and leaves the
     * folder dirty for the next attempt.
     */
    private void internalSave()
    {
        long start = 0;
        try
        {
            if (Diagnostics.getInstance().isEnabled(4))
            {
                start = System.currentTimeMillis();
            }

            if (Diagnostics.getInstance().isEnabled(4))
            {
                Diagnostics.d(TAG, "BookmarkItem.SaveBookmarkItem:" + Id);
            }

            CacheFileTool tool = new CacheFileTool(Id, Configuration.getApplicationContext(), true);
            if (tool.Save(this))
            {
                _Dirty = false;
            }

            if (Diagnostics.getInstance().isEnabled(4))
            {
                final long s = System.currentTimeMillis() - start;
                Diagnostics.i(TAG, "Items in cache:" + Items.size());
                Diagnostics.e(TAG, "finished in " + s + "ms");
            }
        }
        catch (Exception ex)
        {
            Diagnostics.e(TAG, "BookmarkItem.internalSave failed: " + Id);
            Diagnostics.e(TAG, ex);
        }
    }

    /**
     * InternalSort is skipped when the list is already sorted or exact, but trimming always runs
     * and removes entries from the tail. Example: max 50 with 60 items removes the last 10.
     * Trimmed items leave Items only; itemsMap still holds them.
     */
    public void Sort()
    {
        if (!_Sorted && !_Exact)
            InternalSort();

        // remove sorted items beyond max count
        synchronized (Items)
        {
            if (max_items > 0)
            {
                int max = max_items;
                while (Items.size() > max)
                {
                    Items.remove(Items.size() - 1);
                }
            }
        }

        _Sorted = true;
    }

    /**
     * Does not trigger a load; while unloaded it returns the count saved in _tempCount.
     */
    public int getItemsCount()
    {
        if (!_loaded)
            return _tempCount;

        synchronized (Items)
        {
            return Items.size();
        }
    }

    /**
     * Returns a copy, so callers can iterate it without holding the lock while other threads
     * change Items.
     */
    public ArrayList<BaseItem> getItems()
    {
        LoadBookmarkItem(false);

        // race-free copy of the items list
        synchronized (Items)
        {
            ArrayList<BaseItem> rItems = new ArrayList<BaseItem>();
            rItems.addAll(Items);
            return rItems;
        }
    }

    public BaseItem getItem(int position)
    {
        synchronized (Items)
        {
            if ((position >= 0) && (position < Items.size()))
            {
                return Items.get(position);
            }
            return null;
        }
    }

    public BaseItem getItem(String itemId)
    {
        if (itemsMap.containsKey(itemId))
            return itemsMap.get(itemId);

        return null;
    }

    /**
     * Accepts either an item id or an item. It returns 0 when nothing matches, which looks the
     * same as the first position.
     */
    public int getItemPosition(Object objItem)
    {
        synchronized (Items)
        {
            if (objItem instanceof String)
            {
                BaseItem sitem = getItem((String) objItem);
                objItem = sitem;
            }

            if (objItem != null)
            {
                final int idx = Items.indexOf(objItem);
                if (idx != -1)
                    return idx;
            }

            return 0;
        }
    }

    /**
     * Only the first article that has an image is skipped, and only if it is a billboard. Example:
     * a billboard image followed by a plain article's image returns the second one. A plain first
     * image is returned at once.
     */
    public Enclosure getFirstArticleImage()
    {
        synchronized (Items)
        {
            boolean bFirstImage = true;

            int count = Items.size();
            for (int i = 0; i < count; ++i)
            {
                BaseItem story = Items.get(i);
                Enclosure articleImage = story.getArticleImage();
                if (articleImage != null)
                {
                    if (story.isBillboard() && bFirstImage)
                    {
                        // skip the first image if it comes from a billboard article
                        bFirstImage = false;
                    }
                    else
                    {
                        return articleImage;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Sorts lightweight (id, timestamp) pairs and rebuilds Items by looking each id up in
     * itemsMap. It then removes duplicates by title id, keeping the first and newest occurrence.
     * Later duplicates have their content removed and are dropped from Items but stay in itemsMap.
     * The result is marked dirty.
     */
    private void InternalSort()
    {
        synchronized (Items)
        {
            if (Items.size() > 1)
            {
                if (Diagnostics.getInstance().isEnabled(3))
                {
                    Diagnostics.i(TAG, "Sorting:" + Id);
                    Diagnostics.i(TAG, "Original # of items:" + Items.size());
                }

                ArrayList<X> xItems = new ArrayList<X>(Items.size());
                for (BaseItem s : Items)
                {
                    xItems.add(new X(s.getId(), s.getTimestampLong()));
                }


                Collections.sort(xItems, new XComparator());
                Items.clear();
                for (X x : xItems)
                {
                    BaseItem s = itemsMap.get(x.id);
                    Items.add(s);
                }
                xItems.clear();
                if (Diagnostics.getInstance().isEnabled(3))
                {
                    Diagnostics.i(TAG, "Collections.sort(Items, mComparator) COMPLETED");
                }

            }
            if (Diagnostics.getInstance().isEnabled(3))
            {
                Diagnostics.i(TAG, "Removing duplicates:" + Id);
            }

            HashMap<String, String> storiesHash = new HashMap<String, String>();
            ArrayList<BaseItem> removeItems = new ArrayList<BaseItem>();

            Iterator<BaseItem> iterator = Items.iterator();
            while (iterator.hasNext())
            {
                BaseItem story = iterator.next();
                if (!storiesHash.containsKey(story.getTitleId()))
                {
                    storiesHash.put(story.getTitleId(), story.getId());
                    itemsMap.put(story.getId(), story);
                }
                else
                {
                    removeItems.add(story);
                }
            }

            for (BaseItem dup : removeItems)
            {
                if (dup != null)
                {
                    dup.removeContent();
                }
                Items.remove(dup);
            }
            _Dirty = true;
        }
    }

    /**
     * Deletes the file Id + ".dat", removes each item's content and empties the lists. Setting
     * loaded and dirty afterwards lets SaveBookmarkItem(false) pass its check and write an empty
     * list. The channel's feeds are also removed from FeedCache.
     */
    public void clearDeviceCache()
    {
        final String cachefile = Id + ".dat";

        CacheFileTool tool = new CacheFileTool(cachefile, Configuration.getApplicationContext(), true);
        tool.DeleteCacheFile();

        for (BaseItem story : Items)
        {
            if (story != null)
            {
                story.removeContent();
            }
        }

        clear();

        _loaded = true;
        _Dirty = true;

        FeedCache.getInstance().removeChannelFeeds(Id);

        SaveBookmarkItem(false);
    }

    /**
     * Orders by timestamp in descending order, newest first. Equal timestamps compare as 0, and
     * Collections.sort is stable, so they keep their earlier relative order.
     */
    class XComparator implements Comparator<X>
    {
        @Override
        public int compare(X object1, X object2)
        {
            boolean r1 = object1.ts > object2.ts;
            boolean r2 = object1.ts < object2.ts;
            if (r1)
                return -1;
            else if (r2)
                return 1;
            else
                return 0;
        }
    }

    class X
    {
        public X(String id, long timestamp)
        {
            this.id = id;
            ts = timestamp;
        }
        String id;
        long ts;
    }


    /**
     * Reads the stored class name and builds RssItem directly. Any other class is loaded by
     * reflection through its no-argument constructor. Failures leave null, which Deserialize turns
     * into an IOException.
     */
    protected BaseItem onCreateItem(DataInputStream reader, int version) throws IOException
    {
        BaseItem item = null;

        String classname = reader.readUTF();

        if ((classname.length() == RSSITEM_CLASSNAME.length()) && classname.equals(RSSITEM_CLASSNAME))
        {
            item = new RssItem();
        }
        else
        {
            try
            {
                @SuppressWarnings({"unchecked", "rawtypes"})
                Class theclass = Class.forName(classname);

                if (theclass != null)
                    item = (BaseItem) theclass.newInstance();
            }
            catch (ClassNotFoundException e)
            {
                Diagnostics.w(TAG, "ClassNotFoundException: " + e.getMessage());
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (InstantiationException e)
            {
                e.printStackTrace();
            }
        }

        return item;
    }

    /**
     * The second string is read and discarded; it pairs with the empty string that Serialize
     * writes. Items are appended without clearing first, each item is given the stream version,
     * and the loaded order is treated as sorted.
     */
    @Override
    public boolean Deserialize(DataInputStream reader, int version) throws IOException
    {
        Id = reader.readUTF();

        reader.readUTF();
        _Exact = reader.readBoolean();
        int count = reader.readInt();
        for (int i = 0; i < count; ++i)
        {
            BaseItem item = onCreateItem(reader, version);

            if (item == null)
            {
                throw new IOException("Unable to deserialize bookmarkItem");
            }
            else
            {
                item.Deserialize(reader, version);
                itemsMap.put(item.getId(), item);
                Items.add(item);
            }
        }
        _Sorted = true;

        return true;
    }

    /**
     * Takes no lock itself. The path through internalSave reaches it while SaveBookmarkItem holds
     * the lock on Items.
     */
    @Override
    public boolean Serialize(DataOutputStream writer) throws IOException
    {
        writer.writeUTF(Id);
        writer.writeUTF("");
        writer.writeBoolean(_Exact);

        int count = Items.size();
        writer.writeInt(count);
        for (int i=0; i<count; ++i)
        {
            BaseItem item = Items.get(i);

            writer.writeUTF(item.getClassName());
            item.Serialize(writer);
        }
        return true;
    }
}
