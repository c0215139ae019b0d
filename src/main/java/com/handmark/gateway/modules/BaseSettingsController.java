/*
 * Runs a settings dialog that lists a module's configuration ids in a ReorderableListView and
 * switches between two modes. In pick mode, rows can be tapped or toggled. In reorder mode, drops
 * move items and rows may show a remove control. settingsAdapter must be assigned before onCreate
 * reads it, and editAdapter is optional. Configuration changes arrive through update, which
 * refreshes the adapter for the current mode through mHandler. Across recreation, the mode and
 * each adapter's items are kept in the Bundle as encoded strings and restored after the mode is
 * applied.
 */
package com.handmark.gateway.modules;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.gateway.controller.ChannelCasterBaseDialog;
import com.handmark.gateway.widget.ReorderableListView;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public abstract class BaseSettingsController extends ChannelCasterBaseDialog implements Observer
{
	private static final String TAG = "BaseSettingsController";
	protected ReorderableListView listview;
	protected SettingsAdapter settingsAdapter;
	protected SettingsAdapter editAdapter;
	protected Mode currentMode = Mode.pick;

	protected enum Mode
	{
		pick, reorder
	}
	
	protected abstract String getModuleName();

	@Override
	public void onCreate(BaseActivity hostActivity, Bundle savedInstanceState)
	{
		// Any failure during setup is caught by the outer handler and logged, so the dialog may
		// come up partly initialised.
		try
		{
			// let base class initialize things like mIsTabletDevice first
			super.onCreate(hostActivity, savedInstanceState);

			
			TextView tv = (TextView) findViewById(R.id.mod_settings_title);
			tv.setTextSize(getTitleTextSize());
			tv.setTypeface(Configuration.getHelveticaCondensedFont());
			
			listview = (ReorderableListView) findViewById(R.id.mod_settings_items);
			listview.setOnItemClickListener(mItemClicked);
			listview.setSelector(R.drawable.transparent_selector);
			listview.setAdapter(settingsAdapter);

			if (settingsAdapter.getCount() == 0)
				listview.setVisibility(View.GONE);

			// Phones get a 10 dip margin on each side of the list.
			if (!mIsTabletDevice)
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listview.getLayoutParams();
				params.leftMargin = Utils.getDIP(10);
				params.rightMargin = Utils.getDIP(10);
			}

			if (savedInstanceState != null)
			{
				try
				{
					// The mode is stored as an ordinal. A missing key yields 0, which is pick. An
					// out-of-range value throws, is logged, and leaves pick in place.
					currentMode = Mode.values()[savedInstanceState.getInt("mode")];
				}
				catch (Exception e)
				{
					Diagnostics.w(TAG, e);
				}
			}
			
			if (currentMode == Mode.pick)
				setPickMode();
			else
				setEditMode();

			// Items are restored after the mode is set. setItemsString goes through setItems,
			// which saves, unless the configuration is in edit mode, and then notifies, so update
			// refreshes the list.
			if (savedInstanceState != null)
			{
				try
				{
					if (editAdapter != null)
					{	
						editAdapter.setItemsString(savedInstanceState.getString("edit_items"));
					}
					if (settingsAdapter != null)
					{	
						settingsAdapter.setItemsString(savedInstanceState.getString("pick_items"));
					}
				}
				catch (Exception e)
				{
					Diagnostics.w(TAG, e);
				}
			}
		}
		catch (Exception e)
		{
			Diagnostics.e(TAG, e);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("mode",currentMode.ordinal());
		if (editAdapter != null)
		{	
			outState.putString("edit_items", editAdapter.getItemsString());
		}
		if (settingsAdapter != null)
		{	
			outState.putString("pick_items", settingsAdapter.getItemsString());
		}
	}

	public class SettingsAdapter extends BaseAdapter implements ReorderableListView.DropListener
	{
		public View.OnClickListener mClickItem;
		public BaseConfiguration configuration;

		public SettingsAdapter(BaseConfiguration conf)
		{
			configuration = conf;
		}

		private String getItemsString()
		{
			StringBuilder sb = new StringBuilder();
			for (int i=0;i<getCount();i++)
			{
				String id = (String) getItem(i);
				sb.append(id).append("%").append("%");
				sb.append(configuration.isItemEnabled(id)).append("@").append("@");
			}
			return sb.toString();
		}

		/**
		 * A null or empty string clears the configuration, which saves and notifies. Otherwise the
		 * string is split on @@ (String.split drops the trailing empty piece) and each piece on
		 * %%. This expects every piece to have both parts and ids without those separators.
		 */
		private void setItemsString(String itemsString)
		{
			if (itemsString == null || itemsString.length() == 0)
				configuration.clear();
			else
			{
				String[] itemsTmp = itemsString.split("@@");
				ArrayList<BaseConfiguration.ConfigItem> tmpItems = new ArrayList<BaseConfiguration.ConfigItem>();
				
				for (String str : itemsTmp)
				{
					String[] configPair = str.split("%%");
					BaseConfiguration.ConfigItem configItem = configuration.new ConfigItem(configPair[0],
							Boolean.parseBoolean(configPair[1]));
					tmpItems.add(configItem);
				}
				configuration.setItems(tmpItems);
			}
		}
		
		public int getCount()
		{
			ArrayList<BaseConfiguration.ConfigItem> items = configuration.getItems();
			return (items != null) ? items.size() : 0;
		}

		public Object getItem(int position)
		{
			ArrayList<BaseConfiguration.ConfigItem> items = configuration.getItems();
			// Returns null for a position outside the current list.
			return ((items != null) && (items.size() > position) && (position >= 0)) ? items.get(position).id : null;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public int getItemViewType(int position)
		{
			return 0;
		}

		/**
		 * Rows respond to clicks only in pick mode.
		 */
		public boolean isEnabled(int position)
		{
			// Disable items in the EditConfiguration
			return (currentMode == Mode.pick);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{

			try
			{
				return BaseSettingsController.this.getView(position, convertView, parent, this);
			}
			catch (Exception e)
			{
				Diagnostics.e(TAG, e);
			}

			return null;
		}

		public int getViewTypeCount()
		{
			return 1;
		}

		/**
		 * Called by ReorderableListView when a drag ends. move saves and notifies, which triggers
		 * update.
		 */
		public void drop(int from, int to)
		{
			configuration.move(from, to);
		}
	}


	protected abstract void onSaveEdits();
	
	/**
	 * Cancel returns to pick mode without calling onSaveEdits. Save calls onSaveEdits first.
	 */
	protected void setEditMode()
	{
		currentMode = Mode.reorder;
		TextView close = (TextView) findViewById(R.id.mod_settings_close);
		close.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				setPickMode();
			}
		});
		close.setText(R.string.cancel);
		

		TextView edit = (TextView) findViewById(R.id.mod_settings_edit);
		edit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				onSaveEdits();
				setPickMode();
			}
		});
		edit.setText(R.string.save);
		
	}

	/**
	 * In pick mode, Close refreshes the gateway module list and then finishes the host activity.
	 * Edit switches to reorder mode.
	 */
	protected void setPickMode()
	{
		currentMode = Mode.pick;
		
		if ((settingsAdapter.getCount() > 0)
				&& (listview.getVisibility() != View.VISIBLE))
			listview.setVisibility(View.VISIBLE);
	
		TextView close = (TextView) findViewById(R.id.mod_settings_close);
		close.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				GatewayModuleAdapter.getInstance().updateAvailableItems();
				getActivity().finish();
			}
		});

		// Medium phones get a fixed width of 80 pixels. Extra-high-density screens get 67 dip.
		if (mIsMediumPhone)
			close.getLayoutParams().width = 80;
		else if (mIsXHighDensity)
			close.getLayoutParams().width = Utils.getDIP(67);

		updateTitleButtonItem(close, R.string.close);

		TextView edit = (TextView) findViewById(R.id.mod_settings_edit);
		edit.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				setEditMode();
			}
		});

		if (mIsMediumPhone)
			edit.getLayoutParams().width = 80;
		else if (mIsXHighDensity)
			edit.getLayoutParams().width = Utils.getDIP(67);

		updateTitleButtonItem(edit, R.string.edit);
	}

	AdapterView.OnItemClickListener mItemClicked = new AdapterView.OnItemClickListener()
	{
		// Tells the module registered under getModuleName which detail position to show, then
		// closes. If no module is found, the tap is ignored.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			GatewayModuleAdapter adapter = GatewayModuleAdapter.getInstance();
			IGatewayModule module = adapter.getModule(getModuleName());
			
			if (module != null)
			{
				module.setDetailItemCurrent(position);
				getActivity().finish();
			}
		}
	};
	
	protected abstract int getItemLayout();
	protected boolean isDeleteAllowed() { return false; };

	protected abstract boolean isItemEnabled(String item);
	protected String getDisplayLabel(String item)
	{
		return item;
	}

	
	/**
	 * Recycled rows get fresh listeners on every bind, so each captured itemId and adapter match
	 * the row being shown.
	 */
	protected View getView(int position, View item, ViewGroup parent, final SettingsAdapter adapter)
	{
		View theView;
		if (item != null)
			theView = item;
		else
		{
			LayoutInflater vi = LayoutInflater.from(parent.getContext());
			theView = vi.inflate(getItemLayout(), null, false);
		}

		final String itemId = (String) adapter.getItem(position);

		ImageView tv = (ImageView) theView.findViewById(R.id.remove);
		if (tv != null)
		{
			// The remove control appears only in reorder mode when isDeleteAllowed. Its click
			// deletes the id and adjusts the list's visibility, invalidating dialog_root so the
			// dialog redraws.
			if (isDeleteAllowed() && (currentMode == Mode.reorder))
			{
				tv.setVisibility(View.VISIBLE);
				tv.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View arg0)
					{
						adapter.configuration.delete(itemId);
						if (adapter.getCount() != 0
								&& listview.getVisibility() != View.VISIBLE)
						{
							listview.setVisibility(View.VISIBLE);
							findViewById(R.id.dialog_root).invalidate();
						}
						else if (listview.getVisibility() == View.VISIBLE)
						{
							listview.setVisibility(View.GONE);
							findViewById(R.id.dialog_root).invalidate();
						}
					}
				});
			}
			else
				tv.setVisibility(View.GONE);
		}

		boolean isEnabled = isItemEnabled(itemId);

		TextView tvName = (TextView) theView.findViewById(R.id.location_name);
		if (tvName != null)
		{
			// Enabled names are drawn in blue (0, 96, 138) and disabled ones in grey (146, 146,
			// 146).
			if (isEnabled)
				tvName.setTextColor(Color.rgb(0, 96, 138));
			else
				tvName.setTextColor(Color.rgb(146, 146, 146));

			tvName.setText(getDisplayLabel(itemId));
			
			if ((mIsLargeDevice) || (mIsMediumPhone))
				tvName.setTextSize(14);			
		}

		final ImageView ivEnabled = (ImageView) theView.findViewById(R.id.enabled);
		// In pick mode, the check image replaces the icon. Tapping it flips the stored flag
		// through setEnabled, which saves and notifies. In any other case, the check is hidden and
		// the icon shown.
		if (ivEnabled != null && currentMode == Mode.pick)
		{
			theView.findViewById(R.id.icon).setVisibility(View.GONE);
			
			if (ivEnabled != null)
			{
				if(isEnabled)
					ivEnabled.setImageDrawable(Utils.getDrawable(getContext(),"mod_chk_on"));
				else
					ivEnabled.setImageDrawable(Utils.getDrawable(getContext(),"mod_chk_off"));

				ivEnabled.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View arg0)
					{
						boolean isEnabled = !adapter.configuration.isItemEnabled(itemId);
						adapter.configuration.setEnabled(itemId, isEnabled);
						if (isEnabled)
							ivEnabled.setImageDrawable(Utils.getDrawable(BaseSettingsController.this.getContext(),"chk_on"));
						else
							ivEnabled.setImageDrawable(Utils.getDrawable(BaseSettingsController.this.getContext(),"chk_off"));	
						
						ivEnabled.invalidate();
					}
				});
			}
		}
		else
		{
			if (ivEnabled != null)
				ivEnabled.setVisibility(View.GONE);
			
			theView.findViewById(R.id.icon).setVisibility(View.VISIBLE);
			
		}

		return theView;
	}

	/**
	 * Runs on mHandler. An empty adapter makes the list INVISIBLE rather than GONE.
	 */
	public void update(Observable arg0, Object arg1)
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				BaseAdapter adapter;
				if (currentMode == Mode.pick)
					adapter = settingsAdapter;				
				else
					adapter = editAdapter;

				if (adapter.getCount() != 0)
					listview.setVisibility(View.VISIBLE);
				else
					listview.setVisibility(View.INVISIBLE);
				adapter.notifyDataSetChanged();
			}
		});
	}

}
