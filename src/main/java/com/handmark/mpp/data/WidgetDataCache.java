/*
 * A singleton loaded from the cache file on first use maps each appWidgetId to a mutable
 * WidgetData record. Getters read through peek, which never adds an entry; setters create the
 * record if needed, change one field under the cache lock and then rewrite the whole file.
 * Serialize and Deserialize define the file layout: a count followed by one fixed-order record per
 * widget.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.debug.Diagnostics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of each home screen widget by appWidgetId: its channel, the shown position, the item
 * count, the top item last seen and its flags. Kept in a cache file; every setter saves it,
 * changes made directly on a WidgetData are saved by saveToCache.
 */
public class WidgetDataCache implements ISerializable
{
	private static final String TAG = "WidgetDataCache";
	private static final String FILENAME = "widgetdatacache.dat";

	private static WidgetDataCache mInstance = null;

	/**
	 * Keyed by appWidgetId; guarded by this object's lock, which the getters, setters and the save
	 * all take.
	 */
	private HashMap<Integer, WidgetData> mWidgets = new HashMap<Integer, WidgetData>();

	public static class WidgetData
	{
		/**
		 * The defaults describe an unconfigured widget: no channel, first position, no items, no
		 * provider class.
		 */
		public String channelId = "";
		public int position = 0;
		public int count = 0;
		public boolean serverUpdating = false;
		public boolean isConfigured = false;
		public String className = "";
		/**
		 * null means the widget has never recorded a top item; the file keeps this apart from ""
		 * with a presence flag.
		 */
		public String startingItemId = null;
		public boolean notificationsEnabled = false;
		public boolean isPlayMode = false;
	}

	private WidgetDataCache()
	{
	}

	public static synchronized WidgetDataCache getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new WidgetDataCache();
			// The file is read only here, once per process, into the freshly made instance.
			CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
			tool.Load(mInstance);
		}
		return mInstance;
	}

	public static void saveToCache()
	{
		WidgetDataCache cache = getInstance();
		// Locking the cache keeps setters from changing the map while it is written out.
		synchronized (cache)
		{
			CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
			tool.Save(cache);
		}
	}

	/**
	 * The live data of a widget; a widget not seen before gets new, unconfigured data.
	 */
	public synchronized WidgetData getWidgetData(int appWidgetId)
	{
		WidgetData data = mWidgets.get(appWidgetId);
		if (data == null)
		{
			// Kept in the map, so the next save writes it even if nothing else is set.
			data = new WidgetData();
			mWidgets.put(appWidgetId, data);
		}
		return data;
	}

	/**
	 * The data of a widget without adding it: defaults for a widget not seen before.
	 */
	private WidgetData peek(int appWidgetId)
	{
		WidgetData data = mWidgets.get(appWidgetId);
		// The default returned here is not stored, so reading an unknown widget neither grows the
		// map nor changes the file.
		return data != null ? data : new WidgetData();
	}

	public void setWidgetData(int appWidgetId, WidgetData data)
	{
		synchronized (this)
		{
			// The given object is stored as is, replacing any earlier record; later changes the
			// caller makes to it reach the file only on the next save.
			mWidgets.put(appWidgetId, data);
		}
		// Saved after leaving the block; saveToCache takes the same lock again, so the write sees
		// this change.
		saveToCache();
	}

	public synchronized boolean isConfigured(int appWidgetId)
	{
		return peek(appWidgetId).isConfigured;
	}

	public synchronized String getChannelId(int appWidgetId)
	{
		return peek(appWidgetId).channelId;
	}

	public synchronized int getPosition(int appWidgetId)
	{
		return peek(appWidgetId).position;
	}

	public void setPosition(int appWidgetId, int position)
	{
		synchronized (this)
		{
			// getWidgetData creates the record when missing, so setting one field on a new widget
			// stores defaults for the rest.
			getWidgetData(appWidgetId).position = position;
		}
		saveToCache();
	}

	public synchronized int getCount(int appWidgetId)
	{
		return peek(appWidgetId).count;
	}

	public void setCount(int appWidgetId, int count)
	{
		synchronized (this)
		{
			getWidgetData(appWidgetId).count = count;
		}
		saveToCache();
	}

	public synchronized boolean getServerUpdating(int appWidgetId)
	{
		return peek(appWidgetId).serverUpdating;
	}

	public void setServerUpdating(int appWidgetId, boolean updating)
	{
		synchronized (this)
		{
			getWidgetData(appWidgetId).serverUpdating = updating;
		}
		saveToCache();
	}

	/**
	 * The id of the top item when the widget last looked, null if never.
	 */
	public synchronized String getStartingItemId(int appWidgetId)
	{
		return peek(appWidgetId).startingItemId;
	}

	public void setStartingItemId(int appWidgetId, String itemId)
	{
		synchronized (this)
		{
			getWidgetData(appWidgetId).startingItemId = itemId;
		}
		saveToCache();
	}

	public synchronized boolean notificationsEnabled(int appWidgetId)
	{
		return peek(appWidgetId).notificationsEnabled;
	}

	public void enableNotifications(int appWidgetId, boolean enabled)
	{
		synchronized (this)
		{
			getWidgetData(appWidgetId).notificationsEnabled = enabled;
		}
		saveToCache();
	}

	public void setIsPlayMode(int appWidgetId, boolean playMode)
	{
		synchronized (this)
		{
			getWidgetData(appWidgetId).isPlayMode = playMode;
		}
		saveToCache();
	}

	public void removeConfig(int appWidgetId)
	{
		synchronized (this)
		{
			mWidgets.remove(appWidgetId);
		}
		saveToCache();
	}

	/**
	 * Removes every widget of the given provider class.
	 */
	public void removeAllWidgets(String className)
	{
		synchronized (this)
		{
			// Ids are gathered first and removed after the loop, since removing from the map while
			// iterating its entry set would throw ConcurrentModificationException.
			ArrayList<Integer> remove = new ArrayList<Integer>();
			for (Map.Entry<Integer, WidgetData> entry : mWidgets.entrySet())
			{
				// Records whose class was never set hold "", so they match only an empty
				// className.
				if (entry.getValue().className.equals(className))
					remove.add(entry.getKey());
			}
			for (Integer id : remove)
				mWidgets.remove(id);
		}
		saveToCache();
	}

	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException
	{
		// Layout: entry count, then per widget its id, channel, position, count, two flags, class,
		// a presence flag with the optional starting item id, and two more flags.
		writer.writeInt(mWidgets.size());
		for (Map.Entry<Integer, WidgetData> entry : mWidgets.entrySet())
		{
			WidgetData data = entry.getValue();
			writer.writeInt(entry.getKey());
			// writeUTF cannot take null, so null strings are written as "" and come back as "".
			writer.writeUTF(data.channelId == null ? "" : data.channelId);
			writer.writeInt(data.position);
			writer.writeInt(data.count);
			writer.writeBoolean(data.serverUpdating);
			writer.writeBoolean(data.isConfigured);
			writer.writeUTF(data.className == null ? "" : data.className);
			writer.writeBoolean(data.startingItemId != null);
			if (data.startingItemId != null)
				writer.writeUTF(data.startingItemId);
			writer.writeBoolean(data.notificationsEnabled);
			writer.writeBoolean(data.isPlayMode);
		}
		return true;
	}

	@Override
	public boolean Deserialize(DataInputStream reader, int version) throws IOException
	{
		// Fields are read in exactly the order Serialize wrote them and version is not consulted,
		// so changing that order or adding a field leaves files written before unreadable.
		int count = reader.readInt();
		for (int i = 0; i < count; ++i)
		{
			int id = reader.readInt();
			WidgetData data = new WidgetData();
			data.channelId = reader.readUTF();
			data.position = reader.readInt();
			data.count = reader.readInt();
			data.serverUpdating = reader.readBoolean();
			data.isConfigured = reader.readBoolean();
			data.className = reader.readUTF();
			if (reader.readBoolean())
				data.startingItemId = reader.readUTF();
			data.notificationsEnabled = reader.readBoolean();
			data.isPlayMode = reader.readBoolean();
			// Entries are added to whatever the map already holds; an id read twice keeps the
			// later record.
			mWidgets.put(id, data);
		}
		if (Diagnostics.getInstance().isEnabled(4))
			Diagnostics.d(TAG, "widgets loaded: " + mWidgets.size());
		return true;
	}
}
