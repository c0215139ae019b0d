/*
 * Keeps an ordered list of string ids, each with an enabled flag, and persists it in a private
 * SharedPreferences file whose name the subclass supplies. restoreConfiguration loads the list or
 * defers to restoreDefaultConfiguration. move, clear, setItems and setEnabled each save and then
 * notify observers. delete only notifies. While isEditConfiguration is true, saves are skipped, so
 * edits stay in memory.
 */
package com.handmark.gateway.modules;

import android.content.Context;
import android.content.SharedPreferences;

import com.handmark.mpp.data.CleanWeakReferenceArray;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.SharedPreferencesCompat;
import com.handmark.mpp.debug.Diagnostics;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public abstract class BaseConfiguration extends Observable
{
	private static final String TAG = "BaseConfiguration";
	protected static final String ITEM_ORDER = "item_order";
	/**
	 * Shared with callers: getItems hands out this same list and setItems adopts the caller's
	 * list, so outside changes appear here without a save.
	 */
	protected ArrayList<ConfigItem> mItems = new ArrayList<ConfigItem>();
	protected CleanWeakReferenceArray<Observer> observers;
	protected boolean isEditConfiguration = false;
	
	public class ConfigItem
	{
		public String id;
		public boolean enabled = false;

		public ConfigItem(String theId, boolean enabled)
		{
			this.id = theId;
			this.enabled = enabled;
		}

		public ConfigItem(String theId)
		{
			this(theId, false);
		}
	}
	
	protected abstract String getSharedPrefsName();
	
	protected abstract void restoreDefaultConfiguration();
	
	/**
	 * Returns the index of the first item whose id equals theId, or 0 when none does.
	 */
	public int getPositionOf(String theId)
	{
		int pos = 0;
		for (ConfigItem conf : mItems)
		{
			if (conf.id.equals(theId))
				return pos;
			pos++;
		}
		return 0;
	}
	
	public void addObserver(Observer obs)
	{
		if (observers == null)
			observers = new CleanWeakReferenceArray<Observer>();
		observers.add(obs);
	}
	
	/**
	 * Calls update(this, null) on each observer added through addObserver, without checking
	 * Observable's changed flag; it does nothing if none was added.
	 */
	public void notifyObservers()
	{
		if (observers != null)
		{
			for (Observer obs : observers.getItems())
				obs.update(this, null);		
			Diagnostics.v(TAG, "notifyObservers");	
		}
	}
	
	public abstract Object getItem(String id);
	
	/**
	 * An empty or missing ITEM_ORDER defers to the subclass defaults. Otherwise each id's flag is
	 * read from a boolean key named by the id itself (false if absent), and the items are appended
	 * in the stored order.
	 */
	public void restoreConfiguration()
	{
		SharedPreferences settings = Configuration.getApplicationContext().getSharedPreferences(getSharedPrefsName(), Context.MODE_PRIVATE);
		String order = settings.getString(ITEM_ORDER, "");
		if (order.length() == 0)
			restoreDefaultConfiguration();
		else
		{
			String[] items = order.split("%");
			boolean enabled;
			for (String id : items)
			{
				enabled = settings.getBoolean(id,false);
				mItems.add(new ConfigItem(id, enabled));
			}			
		}
	}
	
	public void delete(String id)
	{ 
		int pos = getPositionOf(id);
		if ((pos >= 0) && (pos < mItems.size()))
			mItems.remove(pos);
		
		notifyObservers();
	}
	
	/**
	 * The target is clamped against the list after removal. With 5 items, move(0, 6) leaves 4, and
	 * since 4 < 6 the target becomes 3, which is last. move(0, 4) is not clamped and appends at
	 * index 4.
	 */
	public void move(int fromPossition, int toPossition)
	{
		if (fromPossition != toPossition)
		{
			ConfigItem moved = mItems.remove(fromPossition);

			if (mItems.size() < toPossition) toPossition = mItems.size() - 1;
			if (toPossition < 0) toPossition = 0;

			mItems.add(toPossition, moved);
			saveConfiguration();
			notifyObservers();
		}
	}
	
	/**
	 * Ids a and b are stored as a%b, and the trailing separator is dropped. restoreConfiguration
	 * splits on the same character, so only ids without % round-trip.
	 */
	protected void saveConfiguration()
	{	
		if (isEditConfiguration)
		{	
			Diagnostics.i(TAG, "Ignore saveConfiguration for edit configurations");
		}
		else
		{
			SharedPreferences settings = Configuration.getApplicationContext().getSharedPreferences(getSharedPrefsName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			StringBuilder order = new StringBuilder();
			for (ConfigItem conf : mItems)
			{
				order.append(conf.id).append("%");
				editor.putBoolean(conf.id, conf.enabled);				
			}
			if (order.length() > 0)
				order.setLength(order.length() - 1);
			editor.putString(ITEM_ORDER, order.toString());
			SharedPreferencesCompat.apply(editor);	
		}
	}
		
	public int getEnabledCount()
	{
		int count = 0;
		for (ConfigItem conf : mItems)
		{
			if (conf.enabled)
				count++;
		}
		return count;
	}
	
	/**
	 * index counts enabled items only. For a(on), b(off), c(on), index 1 passes a, skips b and
	 * returns c. A larger index returns an empty string.
	 */
	public String getEnabledItem(int index)
	{
		for (ConfigItem conf : mItems)
		{
			if (conf.enabled)
			{
				if (index-- == 0)
					return conf.id;
			}
		}
		return "";
	}
	
	public boolean isItemEnabled(String id)
	{
		for (ConfigItem conf : mItems)
		{
			if (conf.id.equals(id))
				return conf.enabled;
		}
		return false;		
	}
	
	public void clear()
	{
		mItems.clear();	
		saveConfiguration();
		notifyObservers();
	}
	
	public void setItems(ArrayList<ConfigItem> items)
	{
		mItems = items;
		saveConfiguration();
		notifyObservers();
	}

	public ArrayList<ConfigItem> getItems()
	{
		return mItems;
	}
	
	public void setEnabled(String id, boolean state)
	{
		for (ConfigItem conf : mItems)
		{
			if (conf.id.equals(id))
			{
				conf.enabled = state;
				saveConfiguration();
				notifyObservers();
				break;
			}
		}
	}
}
