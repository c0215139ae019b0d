/*
 * Settings screen for the horoscope module that shows the singleton configuration in pick mode and
 * a copy of it in edit mode. In edit mode the list's drop listener is the edit adapter. Edits stay
 * in the copy and reach the singleton only when onSaveEdits runs, so leaving without saving keeps
 * the stored configuration unchanged.
 */
package com.handmark.express.horoscopes;

import com.handmark.gateway.modules.BaseSettingsController;
import com.handmark.mpp.dev.R;

public class HoroscopeSettingsController extends BaseSettingsController {

	public HoroscopeSettingsController() {
		settingsAdapter = new SettingsAdapter(HoroscopeConfiguration.getInstance());
		// The controller registers as an observer so it is notified when the configuration
		// changes.
		HoroscopeConfiguration.getInstance().addObserver(this);
	}

	@Override
	protected boolean isItemEnabled(String id)
	{
		return HoroscopeConfiguration.getInstance().isItemEnabled(id);
	}

	@Override
	protected void onSaveEdits()
	{
		// editAdapter exists only after setEditMode has run; its copy's items replace the
		// singleton's items.
		HoroscopeConfiguration.getInstance().setItems(editAdapter.configuration.getItems());
	}

	@Override
	protected void setEditMode()
	{
		super.setEditMode();

		// Edit a copy of the configuration so the edits can be cancelled.
		HoroscopeConfiguration editConfig = new HoroscopeConfiguration(HoroscopeConfiguration.getInstance());
		editConfig.addObserver(this);
		editAdapter = new SettingsAdapter(editConfig);
		listview.setDropListener(editAdapter);
		listview.setAdapter(editAdapter);
		listview.invalidate();
	}

	@Override
	protected void setPickMode()
	{
		super.setPickMode();
		// The drop listener is cleared so pick mode takes no drops.
		listview.setDropListener(null);
		listview.setAdapter(settingsAdapter);
		listview.invalidate();
	}
	
	@Override
	protected int getItemLayout() {
		return R.layout.horo_setting_item;
	}
	@Override
	protected String getModuleName() {
		return getContext().getResources().getString(R.string.module_horoscopes);
	}

}
