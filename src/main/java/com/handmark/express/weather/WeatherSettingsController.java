/*
 * Drives the weather settings screen. It lists the configured locations, lets the user add
 * locations, choose Celsius or Fahrenheit, and reorder or delete entries. Pick mode shows the
 * shared WeatherConfiguration. Edit mode works on a copy that onSaveEdits writes back. When that
 * save drops entries, the matching locations are also removed from LocationCache. A unit change
 * writes the preference at once through the radio listener.
 */
package com.handmark.express.weather;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.handmark.express.data.weather.LocationItem;
import com.handmark.gateway.Home;
import com.handmark.gateway.controller.BaseDialogController;
import com.handmark.gateway.modules.BaseConfiguration;
import com.handmark.gateway.modules.BaseSettingsController;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;

import java.util.ArrayList;

public class WeatherSettingsController extends BaseSettingsController {
	private static final String TAG = "WeatherSettingsController";
	
	public WeatherSettingsController() {		
		// The pick-mode adapter and this controller both use the shared configuration, so its
		// notifications refresh this screen.
		settingsAdapter = new SettingsAdapter(WeatherConfiguration.getInstance());
		WeatherConfiguration.getInstance().addObserver(this);
	}
	
	RadioGroup.OnCheckedChangeListener mChangedUnits = new RadioGroup.OnCheckedChangeListener() {
		
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any checked id other than the Celsius button, including the Fahrenheit one, stores
			// Fahrenheit.
			WeatherConfiguration.setUseCelsius((checkedId == R.id.wea_celsius));			
		}
	};

	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		try {
			super.onCreate(activity, savedInstanceState);
			
			View v = findViewById(R.id.mod_settings_add);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
			// An anchor of 0 clears the bottom alignment the shared layout gives the add button.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			
			RadioGroup rg = (RadioGroup) findViewById(R.id.wea_units_group);
			rg.setVisibility(View.VISIBLE);
			// The listener is attached before the initial check below, so setting that check also
			// fires it and rewrites the stored unit with its current value.
			rg.setOnCheckedChangeListener(mChangedUnits);
			
			RadioButton far = (RadioButton) findViewById(R.id.wea_farenheit);
			far.setTypeface(Configuration.getHelveticaCondensedFont());
			RadioButton cel = (RadioButton) findViewById(R.id.wea_celsius);
			cel.setTypeface(Configuration.getHelveticaCondensedFont());			
			// Layout heights are in pixels and text sizes are in scaled pixels. Extra-high-density
			// screens keep the default text size and only get a taller group.
			if (mIsLargeDevice) {
				far.setTextSize(15);
	            cel.setTextSize(15);
	            rg.getLayoutParams().height = 40;
			} else if (mIsMediumPhone) {
				far.setTextSize(17);
	            cel.setTextSize(17);	
	            rg.getLayoutParams().height = 40;
			} else if (mIsXHighDensity) {
				rg.getLayoutParams().height = 65;
			}
			
			if (WeatherConfiguration.useCelsius()) {
				cel.setChecked(true);
			} else {
				far.setChecked(true);
			}
			
			View addLocation = findViewById(R.id.mod_settings_add);
			BaseDialogController.updateButtonItem(addLocation, R.string.addlocation);
			addLocation.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent intent = Home.getDialogIntent();
					intent.putExtra("ACTIVITYCONTROLLER",
					"com.handmark.express.weather.AddLocationController");
					intent.putExtra("LAYOUT_ID", R.layout.weather_add_location);
					getActivity().startActivity(intent);					
				}
			});

			// if there aren't any locations configured then
			// goto add mode to start with
			if (settingsAdapter.getCount() == 0) {
				Intent intent = Home.getDialogIntent();
				intent.putExtra("ACTIVITYCONTROLLER",
				"com.handmark.express.weather.AddLocationController");
				intent.putExtra("LAYOUT_ID", R.layout.weather_add_location);
				getActivity().startActivity(intent);
			}					
		} catch (Exception e) {
			// Any failure while building the screen is logged and the screen stays partly set up,
			// without crashing the activity.
			Diagnostics.e(TAG, e);
		}
	}

	protected void setEditMode() {
		super.setEditMode();

		findViewById(R.id.mod_settings_add).setVisibility(View.GONE);
		
		// Edits go to a copy, so the shared configuration is unchanged until onSaveEdits. Leaving
		// edit mode without saving drops them.
		WeatherConfiguration editConfiguration = new WeatherConfiguration(WeatherConfiguration.getInstance());
		editConfiguration.addObserver(this);
		editAdapter = new SettingsAdapter(editConfiguration); 
		// The edit adapter also handles drag-and-drop reordering.
		listview.setDropListener(editAdapter);
		listview.setAdapter(editAdapter);
		listview.invalidate();		
	}

	@Override
	protected String getDisplayLabel(String id) {
		// Falls back in steps: the parsed location name, then the wrapper's display location, then
		// the raw id when the location is not cached.
		String displayLabel = id;
		
		LocationWrapper location = (LocationWrapper) WeatherConfiguration.getInstance().getItem(id);
		if (location != null) {
			LocationItem locationData = location.getParsedItem();
			if (locationData != null) {
				displayLabel = locationData.getLocation();
			} else {
				displayLabel = location.getDisplayLocation();
			}
		}
		
		return displayLabel;
	}
	
	@Override
	protected boolean isDeleteAllowed() {
		return true;
	}


	@Override
	protected void setPickMode() {
		super.setPickMode();
		
		findViewById(R.id.mod_settings_add).setVisibility(View.VISIBLE);
		
		// Clearing the drop listener turns reordering off while the shared list is shown.
		listview.setDropListener(null);
		listview.setAdapter(settingsAdapter);
		listview.invalidate();	
	}
	
	protected int getItemLayout() {
		return R.layout.wea_setting_location;
	}

	protected String getModuleName() {
		return getContext().getResources().getString(R.string.module_weather);
	}	
	
	@Override
	protected boolean isItemEnabled(String item) {
		return WeatherConfiguration.getInstance().isItemEnabled(item);
	}

	protected void onSaveEdits() {
		// Deletion is detected only by a change in size. For example, 5 items before and 3 after
		// counts as a removal, while a reorder of the same 5 leaves the cache alone.
		boolean removedAny = (WeatherConfiguration.getInstance().getItems().size() != editAdapter.configuration.getItems().size());
		// set the items from the editConfiguration
		WeatherConfiguration.getInstance().setItems(editAdapter.configuration.getItems());
		
		if (removedAny) {
			// find the items that don't live anymore
			LocationCache cache = LocationCache.getInstance();
			int size = cache.getCount();
			
			// build up a set of the locations that we didn't find
			// can't programatically remove them, since loop through them
			ArrayList<LocationWrapper> locationsRemoved = new ArrayList<LocationWrapper>();
			
			// A cache location survives only if some saved item has its display location as id.
			// With items A and C and a cache of A, B and C, only B is removed.
			for (int i=0;cache != null && i < size;i++) {
				LocationWrapper item = cache.getItem(i);
				
				boolean foundIt = false;
				ArrayList<BaseConfiguration.ConfigItem> configItems = WeatherConfiguration.getInstance().getItems();
				for (BaseConfiguration.ConfigItem config : configItems) {
					if (config.id.equals(item.getDisplayLocation())) {
						foundIt = true;
						break;
					}
				}
				if (!foundIt) {
					Diagnostics.w(TAG, "removed missing item " + item.getDisplayLocation());
					locationsRemoved.add(item);
				}
			}
			
			// now remove them
			for (LocationWrapper removedLocation : locationsRemoved) {
				// Removal happens after the indexed scan, because removing during the scan would
				// shift the indexes being walked.
				cache.removeLocationItem(removedLocation);
			}
			
			// Observers of the cache, which include the shared WeatherConfiguration, are told
			// about the removals.
			cache.notifyObservers();
		}		
	}
}
