/*
 * Loads a fixed list of module classes by reflection, keeps the ones that implement
 * IGatewayModule, and presents all their items as one flat list adapter. A flat position is mapped
 * to a module by walking the modules in load order and subtracting each module's item count until
 * the position falls inside one; getItem, getView and getModuleByPosition all walk this way.
 * moduleItemCount, recomputed by updateAvailableItems, decides whether those items are shown or a
 * single tap-to-add row whose click opens the module detail screen. One shared instance comes from
 * getInstance.
 */
package com.handmark.gateway.modules;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.gateway.Home;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;

import java.util.ArrayList;

public class GatewayModuleAdapter extends BaseAdapter {
	private static final String TAG = "GatewayModuleAdapter";
	/**
	 * Every module that loaded and implements IGatewayModule, in the order of the class-name list;
	 * getModule(int) and the detail screen's buttons index this list.
	 */
	private ArrayList<IGatewayModule> mModules = new ArrayList<IGatewayModule>();
	private ArrayList<IGatewayModule> modules = new ArrayList<IGatewayModule>();
	/**
	 * Sum of item counts over enabled modules that have items. Zero switches getCount, getItem and
	 * getView to the single placeholder row.
	 */
	private int moduleItemCount = 0;
	private static GatewayModuleAdapter _SingleInstance = null;

	/**
	 * Each class needs a public no-argument constructor for newInstance, and each kept module is
	 * initialized with the application context before it is added.
	 */
	private GatewayModuleAdapter() {
		String[] modules = { "com.handmark.express.weather.ModuleAdapterWeather",
                            "com.handmark.express.horoscopes.ModuleAdapterHoroscope",
                            "com.handmark.express.stocks.ModuleAdapterStocks"};
		Context context = Configuration.getApplicationContext();
		for (String classname : modules) {
			// A missing class is only logged, and access or instantiation failures only print a
			// stack trace. The loop then goes on with the next name, so fewer than three modules
			// may be loaded.
			try {
				Class<?> classdef = Class.forName(classname);
				if (classdef != null) {
					Object instance = classdef.newInstance();
					if (instance instanceof IGatewayModule) {
						IGatewayModule module = (IGatewayModule) instance;
						module.initialize(context);
						mModules.add(module);
					}
				}
			} catch (ClassNotFoundException e) {
				Diagnostics.w(TAG,"ClassNotFoundException: " + e.getMessage());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		}
        // Counts the items as soon as the list is built, so the first getCount already reflects
        // them.
        updateAvailableItems();
	}

	public IGatewayModule getFirstModule() {
		if (mModules.size() > 0) {
			return mModules.get(0);
		}
		Diagnostics.e(TAG, "No modules are initialized");
		return null;
	}

    /**
     * The first call does all the reflection and initialization work; later calls return that same
     * object.
     */
    public static GatewayModuleAdapter getInstance() {
        if (null == _SingleInstance) {
            _SingleInstance = new GatewayModuleAdapter();
        }
        return _SingleInstance;       
    }
    
    /**
     * Disabled modules are re-initialized instead of counted in this pass. Example: enabled
     * modules with 3 and 0 items and a disabled one with 5 give moduleItemCount 3.
     */
    public void updateAvailableItems() {
        modules.clear();
        moduleItemCount = 0;
        for (IGatewayModule module : mModules) {     
            if (module.isEnabled()) {
                int count = module.getAdapter().getCount();
                if (count > 0 ) {
                    moduleItemCount += count;
                    modules.add(module);
                    Diagnostics.i(TAG, module.getName() + " has " + count);
                }
            } else {
                module.initialize(Configuration.getApplicationContext());

            }
        }     
        // Lets attached list views re-query the count and rows.
        notifyDataSetChanged();
    }
 
	@Override
	public int getCount() {
		// With no available items one row is reported, for the placeholder. Otherwise the sum runs
		// over every loaded module's adapter, e.g. counts 3 and 4 give 7.
		if (moduleItemCount == 0) {
			return 1; 
		}
		int count = 0;
		for (IGatewayModule module : mModules) {
			count += module.getAdapter().getCount();
		}
		return count;
	}

	public int getModuleCount() {
		return mModules.size();           
	}
	/**
	 * Exact, case-sensitive match on getName; the first match wins, and no match logs an error and
	 * returns null.
	 */
	public IGatewayModule getModule (String name) {	    
	    for (IGatewayModule module : mModules) {
	        if (module.getName().equals(name)) {
	            return module;
	        }
	    }
	    Diagnostics.e(TAG,"Unable to find module with name:"+name);
	    return null;
	}
	
	
	public IGatewayModule getModule(int position) {
		return mModules.get(position);
	}

	/**
	 * Example with module counts 3 and 4: pos 5 is not below 3, becomes 2, and is item 2 of the
	 * second module. A position past the end returns null.
	 */
	@Override
	public Object getItem(int pos) {
		if (moduleItemCount != 0) {
			for (IGatewayModule module : mModules) {
				int modItemCount = module.getAdapter().getCount();
				if ( pos >= modItemCount) {
					pos -= modItemCount;
					continue;
				}
				return module.getAdapter().getItem(pos);
			}	
		} else {
			return Configuration.getApplicationContext().getResources().getString(R.string.tap_to_add);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Same walk as getItem; returns null and logs when pos is at or beyond the total of all module
	 * counts.
	 */
	public IGatewayModule getModuleByPosition(int pos) {
		int origPos = pos;
		for (IGatewayModule module : mModules) {
			int modItemCount = module.getAdapter().getCount();
			if ( pos < modItemCount) {
				return module;
			}
			pos -= modItemCount;
		}
		Diagnostics.w(TAG,"getModuleByPosition couldn't find module for pos "+origPos+" getcount is "+getCount());
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The module's adapter gets the position local to that module along with convertView. The
		// placeholder branch builds a new centered TextView that fills its parent (-1 is
		// MATCH_PARENT) and shows the tap-to-add text.
		if (moduleItemCount != 0) {
			for (int i=0;i<mModules.size();i++) {
				IGatewayModule module = mModules.get(i);
				int modItemCount = module.getAdapter().getCount();
				if ( position < modItemCount) {	 
					return module.getAdapter().getView(position, convertView, parent);
				}
				position -= modItemCount;
			}	
		} else {
			TextView view = new TextView(parent.getContext());		
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,-1);
			view.setLayoutParams(params);
			view.setGravity(Gravity.CENTER);
			view.setText((String)getItem(0));
			view.setOnClickListener(mOnClickTapToAdd);
			return view;
		}
		return null;		
	}
	
	
    /**
     * Opens the dialog activity with ModuleDetailController as its controller and the module
     * details layout, passing empty module id and name extras that onCreate reads.
     */
    View.OnClickListener mOnClickTapToAdd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	Intent intent;
            intent = Home.getDialogIntent();
            intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.modules.ModuleDetailController");
            intent.putExtra("LAYOUT_ID", R.layout.gateway_module_details);
            intent.putExtra("extra_module_id", "");
            intent.putExtra("extra_module_name", "");
            v.getContext().startActivity(intent);            
        }
    };
}
