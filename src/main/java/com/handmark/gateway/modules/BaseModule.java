/*
 * Gives gateway modules that are also list adapters their shared behaviour. getAdapter returns the
 * module itself, item ids default to positions, and isEmpty follows getCount. wireViewForClick
 * stores a module id in a view's tag. Tapping that view passes the id to tickerViewClicked, which
 * opens the dialog intent set up to run ModuleDetailController with the module details layout, the
 * id and this module's name.
 */
package com.handmark.gateway.modules;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.handmark.gateway.Home;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;

public abstract class BaseModule extends BaseAdapter implements IGatewayModule
{
	private static final String TAG = "BaseModule";
	protected String mName = "";
	protected String mDesc = "";
	protected int mID = 0;
	protected int mViewState = 0;
	/**
	 * Sampled once, when the module is constructed.
	 */
	protected boolean mIsMediumPhone = Configuration.isMediumPhone();
	protected boolean mEnabled = true;
	
	
	public Adapter getAdapter()
	{
		return this;
	}	

	protected View.OnClickListener mOnClickModule = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Diagnostics.v(TAG, v.getTag() + " was clicked");
			tickerViewClicked((String)v.getTag());
		}
	};
	
	/**
	 * With no activity context, the intent is started from the application context. Android then
	 * requires FLAG_ACTIVITY_NEW_TASK, which setFlags applies in place of any flags already on the
	 * intent.
	 */
	public void tickerViewClicked(String moduleId)
	{
		Intent dialogIntent = Home.getDialogIntent();
		dialogIntent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.modules.ModuleDetailController");
		dialogIntent.putExtra("LAYOUT_ID", R.layout.gateway_module_details);
		dialogIntent.putExtra("extra_module_id", moduleId);
		dialogIntent.putExtra("extra_module_name", getName());
		
		Context ctx = Configuration.getActivityContext();
		if (ctx == null)
		{
			ctx = Configuration.getApplicationContext();
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(dialogIntent);
	}
	
	public boolean isEmpty()
	{
		return (getCount() == 0);
	}
	
	// default implementation is just to return the position index
	public long getItemId(int position)
	{
		return position;
	}
	
	public abstract void initialize(Context activity);
	
	public void enable(boolean bEnabled)
	{
		mEnabled = bEnabled;
		
		// override this to update the UI based on enable state
		// and update the module view when enabled.
	}
	
	public boolean isEnabled()
	{
		return true;
	}
	
	public String getName()
	{
		return mName;
	}

	public void resume()
	{
		// by default do nothing
	}

	protected void updateModules()
	{
		// Asks the shared GatewayModuleAdapter instance to rebuild its available items.
		GatewayModuleAdapter.getInstance().updateAvailableItems();
	}
	
	/**
	 * The tag must be the module id as a String, because mOnClickModule casts it back.
	 */
	public void wireViewForClick(View v, String id)
	{
		v.setOnClickListener(mOnClickModule);
		v.setHapticFeedbackEnabled(true);
		v.setClickable(true);
		v.setTag(id);
	}
	
}
