/*
 * Keeps the user's list of weather locations as a lazily created singleton, persists it in the
 * "WEATHER" preferences and tells registered observers when it changes. Persisted state is read
 * once in the constructor: first from "DATA", a "~"-delimited record of the last-update time, an
 * item count and the location keys, or, if that yields no items, from the comma-separated
 * "WEATHER_LOCATIONS" list. Each add, remove or move rewrites both keys through saveLocationPrefs.
 * onLocationUpdated receives fetched data, stores it in the matching LocationWrapper and resets
 * the staleness clock that isStale compares against.
 */
package com.handmark.express.weather;

import android.content.Context;
import android.content.SharedPreferences;

import com.handmark.express.data.weather.LocationUpdatedListener;
import com.handmark.mpp.data.CleanWeakReferenceArray;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.SharedPreferencesCompat;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class LocationCache extends Observable implements
		LocationUpdatedListener {

	/**
	 * Data lifetime in milliseconds, 30 minutes.
	 */
	private long expiration = 1800000;
	private static final String Delimiter = "~";

	public Date lastUpdated = null;

	private static LocationCache instance;
	private static final String TAG = "express:LocationCache";

	private boolean dirty = false;
	
	/**
	 * Created on the first addObserver call, so notifyObservers does nothing until then.
	 */
	CleanWeakReferenceArray<Observer> observers;

	ArrayList<LocationWrapper> locations = new ArrayList<LocationWrapper>();
	private Object csLock = new Object();

	private LocationCache() {

		Context context = Configuration.getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences(
				"WEATHER", 0);
		String s = settings.getString("DATA", "");

		boolean bWrittenToFile = false;
		// DATA layout, e.g. "1700000000000~2~A~B~": time, count, then that many keys; the loop
		// also stops early if fewer keys were stored than the count says.
		if (s.length() > 0) {
			String[] strings = s.split(Delimiter);
			if (strings.length > 0) {
                              int pos = 0;
				long l = Utils.ParseLong(strings[pos++]);
				lastUpdated = new Date(l);
                       
				// read size of locations array
				int sz = Utils.ParseInteger(strings[pos++]);
				for (int i = 0; i < sz && pos < strings.length; i++) {
					LocationWrapper item = new LocationWrapper(
							strings[pos++]);
					// addLocationItem also saves and notifies here, so loading rewrites both
					// preference keys.
					addLocationItem(item);
					bWrittenToFile = true;
				}
			}
		}
		
		// Entries from the comma list have no fetched data recorded yet, so dirty is set.
		if (!bWrittenToFile) {
			String csvLocations = settings.getString("WEATHER_LOCATIONS", "");
			String[] vals = null;
			if (csvLocations.length() > 0) {
				vals = csvLocations.split(",");
			}
			if (vals != null) {
				for (String v : vals) {
					addLocationItem(new LocationWrapper(v));
					dirty = true;
				}
			}
		}
		
	}

	private HashMap<String, Enclosure> weatherIconEnclosures;

	/**
	 * Returns one Enclosure per link, created on first request under csLock; later calls with the
	 * same link ignore weatherImageLocalId.
	 */
	public Enclosure getWeatherImageEnclosure(String link, String weatherImageLocalId) {
		synchronized (csLock) {
			if (weatherIconEnclosures == null) {
				weatherIconEnclosures = new HashMap<String, Enclosure>();
			}
			Enclosure enc;
			if (weatherIconEnclosures.containsKey(link)) {
				enc = weatherIconEnclosures.get(link);
			} else {
				enc = new Enclosure("image-direct", link, weatherImageLocalId);
				weatherIconEnclosures.put(link, enc);
			}
			
			return enc;
		}
	}

	public static synchronized LocationCache getInstance() {
		if (instance == null) {
			instance = new LocationCache();

		}
		return instance;
	}

	public boolean isUpdated() {
		return (lastUpdated != null && lastUpdated != Utils.MinimumDate);
	}
	
	/**
	 * After removing, a target beyond the shortened list is clamped to size minus one and a
	 * negative one to 0, then the item is inserted and the change saved and announced.
	 */
	public void move(int from, int to) {
		LocationWrapper item = locations.remove(from);
		if (locations.size() < to)
			to = locations.size() - 1;
		if (to < 0)
			to = 0;
		locations.add(to, item);
		saveLocationPrefs();
		notifyObservers();
	}

	/**
	 * Determine if the cached location data is stale.
	 * 
	 * @return true if stale and the network is connected, false otherwise
	 */
	public boolean isStale() {
		// A missing time becomes the minimum date, which makes remain negative and so forces the
		// stale branch.
		if (lastUpdated == null) {
			lastUpdated = Utils.MinimumDate;
		}

		long now = System.currentTimeMillis();
		long remain = expiration - (now - lastUpdated.getTime());

		// Example: updated 29 min 59.5 s ago gives remain 500, rounded to 0, so the data counts as
		// stale when the network is up.
		if (remain < 1000) {
			remain = 0;
		}

		Diagnostics.i(TAG, "LocationCache staleness check -- remain=" + remain);

		if (remain == 0)
			return Utils.isNetworkConnected();
		else
			return false;
	}

	public void addLocationItem(LocationWrapper newItem) {
		// check for duplicate item
		for (LocationWrapper item : locations) {
			// Duplicates are matched by exact location string and dropped silently.
			if (item.getLocation().equals(newItem.getLocation())) {
				Diagnostics.w(TAG, "ignored dup location item");
				return;
			}
		}

		// A wrapper whose stored content yields no parsed item marks the cache as needing a
		// refresh.
		if (newItem.getParsedItem() == null) {
			this.dirty = true;
		}
		locations.add(newItem);
		saveLocationPrefs();
		notifyObservers();
	}

	public void removeLocationItem(int pos) {
		locations.remove(pos);
		saveLocationPrefs();
	}

	public void removeLocationItem(LocationWrapper itemToRemove) {
		locations.remove(itemToRemove);
		saveLocationPrefs();
	}

	public int getCount() {
		return locations.size();
	}

	public LocationWrapper getItem(int pos) {
		if (pos >= 0 && pos < locations.size())
			return locations.get(pos);
		else
			return null;
	}
	
	public LocationWrapper getLocation(String location) {
		for (LocationWrapper item : locations) {
			if (item.getLocation().equals(location)) {
				return item;
			}
		}
		
		return null;
	}
	
	public void addObserver(Observer observer) {
		if (observers == null) {
			observers = new CleanWeakReferenceArray<Observer>();
		}
		observers.add(observer);
	}

	/**
	 * Replaces Observable's notification with the weak-reference list; each observer gets
	 * update(this, null).
	 */
	public void notifyObservers() {
		if (observers != null) {
			for (Observer observer : observers.getItems()) {
				observer.update(this, null);
			}
		}
	}

	public void saveLocationPrefs() {
		
		
		Context context = Configuration.getApplicationContext();
		SharedPreferences settings = context.getSharedPreferences(
				"WEATHER", 0);
		SharedPreferences.Editor editor = settings.edit();
		StringBuilder sb = new StringBuilder();
		for (LocationWrapper item : locations) {
			// Uses the raw location keys, the same ones the constructor's fallback split on
			// commas.
			sb.append(item.mLocation).append(",");
		}
		if (sb.length() > 0)
			sb.setLength(sb.length() - 1);

		editor.putString("WEATHER_LOCATIONS", sb.toString());
		SharedPreferencesCompat.apply(editor);
		// The same editor is applied again with the delimited record produced by toString.
		editor.putString("DATA", toString());
		
		SharedPreferencesCompat.apply(editor);
	
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Serializing fills a missing update time with the current time, so calling toString
		// changes lastUpdated.
		if (lastUpdated == null) {
			lastUpdated = new Date();
		}

		addElement(sb, lastUpdated.getTime());
		addElement(sb, locations.size());
		
		for (LocationWrapper item : locations) {
			addElement(sb, item.getLocation());
		}

		return sb.toString();
	}

	private void addElement(StringBuilder sb, String element) {
		sb.append(element);
		sb.append(Delimiter);
	}

	private void addElement(StringBuilder sb, int element) {
		sb.append(element);
		sb.append(Delimiter);
	}

	private void addElement(StringBuilder sb, long element) {
		sb.append(element);
		sb.append(Delimiter);
	}
	
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Clears dirty and stamps the current time before storing data, so a later isStale check
	 * measures from this update; an unknown location only triggers the notification.
	 */
	public void onLocationUpdated(String location, String data) {

		if (Diagnostics.getInstance().isEnabled(3))
			Diagnostics.i(TAG, "onLocationUpdated " + location);
		
		dirty = false;
		lastUpdated = new Date();
		
		
		LocationWrapper lWrapper = getLocation(location);
		if (lWrapper != null) {
			lWrapper.setContent(data);
		}
		
		notifyObservers();
		
	}

}
