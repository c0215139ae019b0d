/*
 * Keeps a single process-wide map from feed ids to behavior-attribute strings, storing each
 * distinct attribute string once under an integer id that several feeds can share. getInstance
 * creates the instance and loads it from a cache file through CacheFileTool. addFeed and
 * removeChannelFeeds change the maps under the feedMap lock and set the dirty flag. SaveToCache
 * writes the maps on a background thread only when something changed. Serialize and Deserialize
 * fix the file layout: the behavior count and its (id, string) pairs, then the feed count and its
 * (feed id, behavior id) pairs.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.debug.Diagnostics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class FeedCache implements ISerializable {

	private static final String TAG = "FeedCache";
	private static final String FILENAME = "feedcache.dat";

	/**
	 * Feed id to behavior id; also the lock object that guards every mutable field here.
	 */
	private final HashMap<String, Integer> feedMap;
	/**
	 * Behavior id to an attribute string such as "[news,combined]"; one entry can serve many
	 * feeds.
	 */
	private final HashMap<Integer, String> behaviorMap;
	/**
	 * Starts at 1 so that 0 can mean "no matching behavior" in addFeed.
	 */
	private int nextBehaviorId;
	/**
	 * Set by every change and cleared only after a successful save.
	 */
	private boolean _Dirty = false;
	
	private static final Object mLock = new Object();
	private static FeedCache _SingleInstance = null;

	private FeedCache() {
		feedMap = new HashMap<String, Integer>();
		behaviorMap = new HashMap<Integer, String>();
		nextBehaviorId = 1;
	}
	
	public static FeedCache getInstance() {
		
		// Creating and loading inside one lock means a second early caller waits until the first
		// caller's instance is fully loaded.
		synchronized (mLock) {
			if (_SingleInstance == null) {
				_SingleInstance = new FeedCache();
				_SingleInstance.LoadFromCache();
			}
		}
		
		return _SingleInstance;

	}

	public Feed getFeedById(String id) {
		synchronized (feedMap) {
			Feed feed = null;
			// Returns null for a null, empty or unknown id; otherwise builds a new Feed from the
			// shared behavior string on each call.
			if (id != null && id.length() > 0) {
				if (feedMap.containsKey(id)) {
					int behaviorid = feedMap.get(id);
					feed = new Feed(id,behaviorMap.get(behaviorid));
				}
			}
			return feed;
		}
	}
	
	public boolean isDirty() {
		synchronized(feedMap) {
			return _Dirty;
		}
	}
			
	public void removeChannelFeeds(String channelId) {
		synchronized (feedMap) {
			Iterator<String> fitr = feedMap.keySet().iterator();
			while (fitr.hasNext()) {
				String key = fitr.next();
				// Matching is by prefix, so channelId "C1" removes "C1", "C1A" and "C12". Behavior
				// entries stay in behaviorMap even when no feed uses them any more.
				if (key.startsWith(channelId)) {
					Diagnostics.d(TAG, "removeChannelFeeds remove " + key);
					// Removing through the iterator avoids a ConcurrentModificationException while
					// the key set is being walked.
					fitr.remove();
					_Dirty = true;
				}
			}
		}
	}

	public void addFeed(Feed feed) {
		synchronized (feedMap) {
			if (feed == null) {
				return;
			}
			
			String id = feed.getId();
			if (id == null || id.length() <= 0) {
				return;
			}
			
			String attrs = feed.getAttributes();
			if (attrs.length() == 0) {
				return;
			}
			
			if (feedMap.containsKey(id)) {
				String behaviors = behaviorMap.get(feedMap.get(id));
				if (behaviors.equals(attrs)) {
					return;
				}
				// Attribute strings that differ only by ",combined" count as the same. For
				// example, stored "[news,combined]" and new "[news]": stripping the longer one
				// matches, so the shared entry is rewritten to "[news]" for every feed using it.
				// With stored "[news]" and new "[news,combined]", the stored value is kept.
				if (behaviors.length() > attrs.length()) {
					if (behaviors.replace("," + Group.combined, "").equals(attrs)) {
						behaviorMap.put(feedMap.get(id), attrs);
						return;
					}
				} else {
					if (attrs.replace("," + Group.combined, "").equals(behaviors)) {
						return;
					}
				}

				// Any other difference is logged, and the feed is then remapped below.
				Diagnostics.e(TAG, " feedid=" + id);
				Diagnostics.e(TAG, "current=" + behaviors);
				Diagnostics.e(TAG, "    new=" + attrs);
			}

			// A linear search reuses the id of an identical attribute string, so each distinct
			// string is stored once.
			int behaviorid = 0;
			Set<Integer> set = behaviorMap.keySet();
			Iterator<Integer> itr = set.iterator();
			while (itr.hasNext()) {
				int bkey = itr.next();
				String bvalue = behaviorMap.get(bkey);
				if (bvalue.equals(attrs)) {
					behaviorid = bkey;
					break;
				}
			}
			if (behaviorid == 0) {
				behaviorid = nextBehaviorId++;
				behaviorMap.put(behaviorid, attrs);
			}
			feedMap.put(id, behaviorid);
			_Dirty = true;
		}
	}

	void LoadFromCache() {
		
		long start = 0;
		if (Diagnostics.getInstance().isEnabled(4)) {
			start = System.currentTimeMillis();
		}
		
		synchronized(feedMap) {
			// The load runs under the feedMap lock, so no other method sees half-filled maps.
			CacheFileTool	tool = new CacheFileTool(FILENAME,Configuration.getApplicationContext(), false);
			tool.Load(this);
		}
		
		if (Diagnostics.getInstance().isEnabled(4)) {

			long end = System.currentTimeMillis()
					- start;
			Diagnostics.d(TAG, "Feeds count=" + feedMap.size());
			Diagnostics.e(TAG, "finished in " + end + "ms");

		}
	}
	
	void saveCache() {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG,"SaveTask.execute()");
		}
		
		
		long start = 0;
		if (Diagnostics.getInstance().isEnabled(4)) {
			start = System.currentTimeMillis();
		}
		
		synchronized(feedMap) {
			CacheFileTool	tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
			// A failed write leaves _Dirty set, so the next SaveToCache tries again.
			if (tool.Save(this)) {
				_Dirty = false;
			}
		}
		
		if (Diagnostics.getInstance().isEnabled(4)) {

			long end = System.currentTimeMillis()
					- start;
			Diagnostics.d(TAG, "Feeds count=" + feedMap.size());
			Diagnostics.e(TAG, "finished in " + end + "ms");

		}
		
	}
	
	public static void SaveToCache() {

		// Returns at once. Nothing happens if the instance was never created or nothing changed
		// since the last save.
		if (_SingleInstance != null && _SingleInstance.isDirty()) {
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					if (_SingleInstance != null) {
						_SingleInstance.saveCache();
					}
				}
				
			}).start();
			
		}
		
	}

	@Override
	public boolean Deserialize(DataInputStream reader, int version)
			throws IOException {
		// Files older than version 230 are not read; the cache starts empty and the call still
		// reports success.
		if (version < 230) {
			Diagnostics.w(TAG, "Purge cache for version  < 230");
		} else {
			int count = reader.readInt();
			for (int i=0;i<count;++i) {
				int id = reader.readInt();
				behaviorMap.put(id, reader.readUTF());
			}
			// continue numbering after the loaded behaviors
			nextBehaviorId = behaviorMap.size() + 1;

			count = reader.readInt();
			for (int i=0;i<count;++i) {
				String id = reader.readUTF();
				feedMap.put(id, reader.readInt());
			}
		}
		return true;
	}

	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException {
		Set<Integer> bset = behaviorMap.keySet();
		Iterator<Integer> bitr = bset.iterator();
		// The write order must match Deserialize exactly: the count and pairs for behaviors first,
		// then the count and pairs for feeds.
		writer.writeInt(bset.size());
		while (bitr.hasNext()) {
			int key = bitr.next();
			writer.writeInt(key);
			writer.writeUTF(behaviorMap.get(key));
		}
		
		Set<String> fset = feedMap.keySet();
		Iterator<String> fitr = fset.iterator();
		writer.writeInt(fset.size());
		while (fitr.hasNext()) {
			String key = fitr.next();
			writer.writeUTF(key);
			writer.writeInt(feedMap.get(key));
		}

		nextBehaviorId = behaviorMap.size() + 1;
		return true;
	}
}
