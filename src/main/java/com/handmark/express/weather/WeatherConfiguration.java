/*
 * Keeps the ordered list of weather locations and whether each is shown, and keeps that list in
 * step with the cached locations. A single shared instance is built lazily, restores its saved
 * items, and observes LocationCache. Each cache change appends any location it lacks, then
 * notifies and saves. Item ids are location display strings, and getItem resolves an id back to
 * the cached LocationWrapper. A separate copy made with the copy constructor serves as an edit
 * buffer. The temperature-unit flag is kept in the same "WEATHER" preferences file as the
 * configuration.
 */
package com.handmark.express.weather;

import android.content.Context;
import android.content.SharedPreferences;

import com.handmark.gateway.modules.BaseConfiguration;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.SharedPreferencesCompat;
import com.handmark.mpp.debug.Diagnostics;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class WeatherConfiguration extends BaseConfiguration implements Observer {
	private static final String TAG = "WeatherConfiguration";
	
	private static WeatherConfiguration instance = null;
	
	/**
	 * Only the singleton observes the cache, so edit copies never receive location updates.
	 */
	private WeatherConfiguration() {
		LocationCache.getInstance().addObserver(this);
	}
	
	/**
	 * Makes an edit buffer from the given configuration's items, so list edits can be dropped
	 * without touching the shared instance.
	 */
	public WeatherConfiguration(WeatherConfiguration copy) {
		super();
		isEditConfiguration = true;
		mItems.addAll(copy.getItems());
	}

	public static WeatherConfiguration getInstance() {
		if (instance == null) {
			instance = new WeatherConfiguration();
			// Restore runs after the instance is assigned, so any getInstance call made during
			// restore returns this same object instead of building another.
			instance.restoreConfiguration();
		}

		return instance;
	}
	
	public static boolean useCelsius() {
		SharedPreferences settings = Configuration.getApplicationContext()
				.getSharedPreferences("WEATHER", Context.MODE_PRIVATE);
		
		// Defaults to false, which means Fahrenheit, when the unit has never been chosen.
		return settings.getBoolean("units", false);
	}
	
	public static void setUseCelsius(boolean isCelsius) {
		SharedPreferences settings = Configuration.getApplicationContext()
				.getSharedPreferences("WEATHER", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("units", isCelsius);
		SharedPreferencesCompat.apply(editor);
		
		// Observers of the shared configuration are told so they can redraw temperatures in the
		// new unit.
		getInstance().notifyObservers();
	}

	@Override
	protected String getSharedPrefsName() {
		return "WEATHER";
	}
	
	@Override
	public Object getItem(String id) {
		LocationCache cache = LocationCache.getInstance();
		LocationWrapper found = null;
		if (cache != null) {
			for (int i=0;i < cache.getCount();i++) {
				LocationWrapper item = cache.getItem(i);
				if (item.getDisplayLocation().equals(id)) {
					found = item;
					break;
				}
			}
		}
		
		if (found == null) {
			Diagnostics.w(TAG, "Unable to find item with id " + id);
		}
		
		return found;
	}
	
	@Override
	protected void restoreDefaultConfiguration() {
		LocationCache cache = LocationCache.getInstance();
		if (cache != null) {
			for (int i=0;i < cache.getCount();i++) {
				LocationWrapper item = cache.getItem(i);
				mItems.add(new ConfigItem(item.getDisplayLocation(), true));
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		LocationCache cache = LocationCache.getInstance();
		for (int i=0;cache != null && i < cache.getCount();i++) {
			LocationWrapper item = cache.getItem(i);
			
			boolean foundIt = false;
			ArrayList<ConfigItem> configItems = getInstance().getItems();
			for (ConfigItem config : configItems) {
				if (config.id.equals(item.getDisplayLocation())) {
					foundIt = true;
					break;
				}
			}
			if (!foundIt) {
				configItems.add(new ConfigItem(item.getDisplayLocation(), true));
			}
		}
		
		notifyObservers();
		saveConfiguration();
	}

	public void addLocation(LocationWrapper location, boolean showInTicker) {
		// Saved before observers are notified, so a listener reading preferences already sees the
		// new item.
		mItems.add(new ConfigItem(location.getDisplayLocation(), showInTicker));
		saveConfiguration();
		notifyObservers();
	}
}
