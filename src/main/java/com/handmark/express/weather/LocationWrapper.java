/*
 * Holds one location key together with its raw forecast text, persisted in the module preferences
 * under "WEATHER_" plus the key, and parses that text into a LocationItem on demand, caching the
 * result until setContent replaces the text.
 */
package com.handmark.express.weather;

import android.content.Context;
import android.content.SharedPreferences;

import com.handmark.express.data.weather.ForecastParser;
import com.handmark.express.data.weather.LocationItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ParsedContentListener;
import com.handmark.mpp.data.SharedPreferencesCompat;

public class LocationWrapper {

	private static final String CHANNEL = "WEATHER";

	String mLocation;
	LocationItem mItem = null;
	String mContent = "";

	public LocationWrapper(String location) {

		Context context = Configuration.getApplicationContext();
		SharedPreferences settings = ModuleAdapterWeather.getSharedPreferences(context);

		String contentId = CHANNEL + "_" + location;
		mContent = settings.getString(contentId, "");
		mLocation = location;
	}

	public void setContent(String content) {

		Context context = Configuration.getApplicationContext();
		SharedPreferences settings = ModuleAdapterWeather.getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		String contentId = CHANNEL + "_" + mLocation;
		editor.putString(contentId, content);
		
		SharedPreferencesCompat.apply(editor);
		
		
		mContent = content;
		// Dropping the cached item makes the next getParsedItem parse the new content.
		mItem = null;
		
	}

	public String getLocation() {
		return mLocation;
	}

	/**
	 * Cuts at the second '+' and turns the remaining '+' into commas, e.g. "a+b+c" gives "a,b" and
	 * "a+b" gives "a,b"; a key with no '+' is returned unchanged.
	 */
	public String getDisplayLocation() {
		int i, count = 0;
		for (i = 0; i < mLocation.length(); i++) {
			char c = mLocation.charAt(i);
			if (c == '+') {
				if (count == 1) {
					break;
				}
				count++;
			}
		}

		if (count == 1) {
			return mLocation.substring(0, i).replace('+', ',');
		} else {
			return mLocation.replace('+', ',');
		}
	}

	public LocationItem getParsedItem() {
		if (mItem == null) {
			ForecastParser fparser = new ForecastParser(false);
			fparser.setItemId(mLocation);
			
			// mItem is whatever the listener set by the time parse returns, so the result is null
			// if nothing was delivered.
			fparser.parse(mContent.getBytes(), new ParsedContentListener() {
				
				public void onContentParsed(Object obj) {
					mItem = (LocationItem) obj;
				}
			});
		}
		
		return mItem;
	}

}
