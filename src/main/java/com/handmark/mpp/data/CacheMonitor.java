/*
 * Tracks how bookmark items are used, by id, and keeps the tracked set near CacheLimit. Each
 * EnforceLimits call stamps the item's access time and count. FreeUpCacheSpace then evicts one
 * other entry once the map is over the limit, picking by CacheAlgorithm either the fewest accesses
 * or the oldest access. The evicted item's BookmarkItem is saved and cleared first.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.util.Utils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CacheMonitor 
{
	private static CacheMonitor _SingleInstance = null;
	private HashMap<String, CacheItem> Cache = new HashMap<String, CacheItem>();
	
	public static final int LeastRecentlyUsed = 0;
	public static final int LeastFrequentlyUsed = 1;
	
	public int CacheAlgorithm = LeastRecentlyUsed;
	private int CacheLimit = Configuration.cache_monitor_limit();
	
	public static CacheMonitor getInstance()
	{
		if (_SingleInstance == null)
			_SingleInstance = new CacheMonitor();
				
		return _SingleInstance;
	}
	
	/**
	 * Order matters: the configured cachelimit replaces the default, then a constrained device
	 * forces 5 regardless, and a zero limit from either source also becomes 5. A cacherule other
	 * than lru or lfu leaves the LRU default.
	 */
	private CacheMonitor()
	{
		String value = Configuration.getProperty("cachelimit");
		if (value.length() > 0)
		{
			CacheLimit = Utils.ParseInteger(value);
		}
		
		value = Configuration.getProperty("cacherule");
		if (value.length() > 0)
		{
			if (value.equals("lru"))
			{
				CacheAlgorithm = LeastRecentlyUsed;
			}
			else if (value.equals("lfu"))
			{
				CacheAlgorithm = LeastFrequentlyUsed;
			}
		}
		
		if (Configuration.isConstrainedDevice())
			CacheLimit = 5;
		
		if (CacheLimit == 0)
			CacheLimit = 5;
	}
	
	private class CacheItem
	{
		public String Id = "";
		public long accessed = 0;
		public int count = 0;
		public int size = 0;
		
		public CacheItem (String id)
		{
			Id = id;
		}
		
		@Override
		public String toString ()
		{
			return Id + "-" + size;
		}
	}
	
	public void EnforceLimits(BookmarkItem bItem)
	{
		synchronized (Cache)
		{
			CacheItem item = null;
			String id = bItem.Id;
			if (Cache.containsKey(id))
				item = Cache.get(id);
			
			if (item == null)
			{
				item = new CacheItem(id);
				Cache.put(id, item);
			}
			
			item.accessed = System.currentTimeMillis();
			item.count++;
			
			FreeUpCacheSpace(id);
		}
	}
	
	/**
	 * Runs under the Cache lock taken by EnforceLimits and takes none itself. The id just touched
	 * is skipped, so a new item is not evicted the moment it is added.
	 */
	protected void FreeUpCacheSpace(String id)
	{
		if (Cache.size() > CacheLimit)
		{
			long leastUsedTimeStamp = Utils.MaximumDate.getTime();
			int leastUsedAccessCount = Integer.MAX_VALUE;
			CacheItem purgeCandidate = null;
			Set<String> set = Cache.keySet();
			for (Iterator<String> itr = set.iterator(); itr.hasNext();)
			{
				String key = itr.next();
				CacheItem item = Cache.get(key);
				if (item == null)
					continue;
				
				if (item.Id.equals(id))
					continue;
				
				switch (CacheAlgorithm)
				{
					case LeastFrequentlyUsed:
					{
						// Using <= means that among equal counts the last one iterated wins, and
						// HashMap order decides which; with counts a=3, b=1, c=1 it picks
						// whichever of b and c comes later.
						if (item.count <= leastUsedAccessCount)
						{
							leastUsedAccessCount = item.count;
							purgeCandidate = item;
						}
						break;
					}
					case LeastRecentlyUsed:
					{
						if (item.accessed <= leastUsedTimeStamp)
						{
							leastUsedTimeStamp = item.accessed;
							purgeCandidate = item;
						}
					}
				}
			}
			
			if (purgeCandidate != null)
			{
				// Saving is skipped when ItemsDataCache no longer holds the item, but the entry is
				// removed either way.
				BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(purgeCandidate.Id);
				if (bItem != null)
				{
					bItem.SaveAndClear();
				}
				
				Cache.remove(purgeCandidate.Id);
			}
		}
	}

	class SortChron implements Comparator<CacheItem>
	{
		@Override
		public int compare(CacheItem object1, CacheItem object2) 
		{
			return object1.accessed > object2.accessed ? +1 : object1.accessed < object2.accessed ? -1 : 0;
		}
	}
}
