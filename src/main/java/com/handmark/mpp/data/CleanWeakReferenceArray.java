/*
 * Every method holds the object's lock and walks the list, pruning cleared references as it goes,
 * so callers iterate over the copy from getItems without holding the lock or meeting dead entries.
 */
package com.handmark.mpp.data;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list of weakly held listeners. Entries whose object has been collected are dropped whenever
 * the list is touched, so a listener never has to unregister.
 */
public class CleanWeakReferenceArray<T>
{
	private ArrayList<WeakReference<T>> mItems = new ArrayList<WeakReference<T>>();

	/**
	 * An object already in the list is not added twice.
	 */
	public synchronized void add(T item)
	{
		for (T existing : getItems())
		{
			// Identity, not equals, decides whether the object is already present.
			if (existing == item)
				return;
		}
		mItems.add(new WeakReference<T>(item));
	}

	public synchronized void remove(T item)
	{
		Iterator<WeakReference<T>> it = mItems.iterator();
		while (it.hasNext())
		{
			T existing = it.next().get();
			// Also drops every cleared reference met on the way, whether or not item is found.
			if (existing == null || existing == item)
				it.remove();
		}
	}

	/**
	 * A copy of the live objects, in the order they were added.
	 */
	public synchronized ArrayList<T> getItems()
	{
		ArrayList<T> items = new ArrayList<T>();
		Iterator<WeakReference<T>> it = mItems.iterator();
		while (it.hasNext())
		{
			T existing = it.next().get();
			if (existing == null)
				it.remove();
			else
				items.add(existing);
		}
		return items;
	}
}
