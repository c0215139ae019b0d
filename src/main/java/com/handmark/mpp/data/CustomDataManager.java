/*
 * Routes list and detail UI work to pluggable CustomDataHandler objects chosen by an attribute
 * string. Attribute names and handler class names are read from the custom_data XML resource into
 * mCallbacks. A handler is created by reflection the first time its attribute is looked up, then
 * cached in mDataHandlers. initialize must run before initializeHandlers so the posting Handler
 * exists. Each public delegate resolves the handler and returns false, null or an empty string
 * when none matches.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.widget.AbsBaseItemsAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CustomDataManager 
{
	private static final String TAG = "CustomDataManager";
	private static final String handler = "handler";
	
	private static CustomDataManager _SingleInstance = null;
	private static Handler mHandler = null;
	
	/**
	 * Implementations are created through a no-argument constructor by reflection, then receive
	 * initialize with the application context and the bracketed attribute string. resetHandlers
	 * calls deinitialize before it drops the cache.
	 */
	public interface CustomDataHandler
	{
		public void initialize(Context ctx, String attrs);
		public void deinitialize();
		
		public boolean UpdateData(ISupportProgress activityController, boolean isLoadMore);
		public boolean isContentStale();
		
		public boolean onItemClicked(Object item);
    	public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Object item);
       	public boolean onMenuItemSelected(MenuItem menuItem, Object item);
       	public String getNoItemsString();
        public boolean isEnabled(Object item);
       	public View getView(Object item, Context ctx, int position, View img, ViewGroup parent);
       	public View getDetailView(Object item, Context ctx, View img);
       	public void updateAvailableItems(AbsBaseItemsAdapter dataadapter, boolean refreshData);        
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so the XML parse posted later by
	 * initializeHandlers runs on this thread; a thread without a Looper throws here.
	 */
	public static void initialize()
	{
		if (mHandler == null)
			mHandler = new Handler();
	}
	
	public static CustomDataManager getInstance()
	{
		if (_SingleInstance == null)
			_SingleInstance = new CustomDataManager();
				
		return _SingleInstance;
	}
    
    private HashMap<String, String> mCallbacks = null;
    private HashMap<String, CustomDataHandler> mDataHandlers = null;
    
    /**
     * Runs the parse asynchronously. If a lookup comes before mCallbacks is set,
     * getRegisteredHandler runs the same Runnable synchronously instead.
     */
    public void initializeHandlers()
    {
    	if (mCallbacks == null)
    	{
    		Diagnostics.i(TAG, "initialize handlers.");
    		mHandler.post(mInitializeHandlers);
    	}
    }

    /**
     * Setting mCallbacks to null makes the next initializeHandlers call or lookup reparse the XML,
     * and the next lookup builds fresh handler instances.
     */
    public void resetHandlers()
    {
    	if (mDataHandlers != null)
    	{
    		Diagnostics.i(TAG, "resetting handlers.");
    		synchronized (mDataHandlers)
    		{
	    		for (CustomDataHandler item : mDataHandlers.values())
	    		{
	    			item.deinitialize();
	    		}
	    		    		
	    		mDataHandlers.clear();
	    		mCallbacks = null;
    		}
    	}
    }
    
    public void updateDataHandlers(ISupportProgress activityController)
    {
		// Locks on mDataHandlers, so the map must already exist; the first getRegisteredHandler
		// call creates it.
		synchronized (mDataHandlers)
		{
			Set<String> set = mDataHandlers.keySet();
			for (Iterator<String> itr = set.iterator(); itr.hasNext();)
			{
				String key = itr.next();
				CustomDataHandler item = mDataHandlers.get(key);
				if (item != null)
					item.UpdateData(activityController, false);
			}
		}
    }
    
	private Runnable mInitializeHandlers = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// Kept if already present, so on a rerun registerDataHandler skips attributes
				// registered earlier.
				if (mCallbacks == null)
					mCallbacks = new HashMap<String, String>();

				Diagnostics.i(TAG, "Initializing...");

				Context ctx = Configuration.getApplicationContext();
    			XmlPullParser xpp = ctx.getResources().getXml(R.xml.custom_data);
                
    			if (xpp != null)
    			{
	    			for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next())
	                {
		                if (eventType == XmlPullParser.START_TAG)
		                {
		                	if (xpp.getName().equals(handler))
		                	{
		                		// Attributes are taken by position: the first is the attribute key
		                		// and the second the class name, whatever their names in the XML.
		                		String attribute = xpp.getAttributeValue(0);
		                		String classname = xpp.getAttributeValue(1);
		                		if (attribute.length() != 0 && classname.length() != 0) 
		                		{
		                			Diagnostics.d(TAG, attribute + Constants.SPACE + classname);
		                			CustomDataManager.getInstance().registerDataHandler(attribute, classname);
		                		}
		                	}
		                }
	                }
    			}
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	};
    
    private void registerDataHandler(String attributes, String classname)
    {
    	if (mCallbacks != null)
    	{
    		// Drops the first and last characters, so "[a]" is stored under a. The full bracketed
    		// string is then used to create and initialize the handler at once.
    		String temp = attributes.substring(1, attributes.length() - 1);
    		if (!mCallbacks.containsKey(temp))
    		{
    			mCallbacks.put(temp, classname);
    			CustomDataHandler handler = getRegisteredHandler(attributes);
    			if (handler != null)
    				handler.initialize(Configuration.getApplicationContext(), attributes);
    		}
    	}
    }
    
	private CustomDataHandler getRegisteredHandler(String attributes)
	{
		if (mCallbacks == null)
			mInitializeHandlers.run();
		
		if (mDataHandlers == null)
			mDataHandlers = new HashMap<String, CustomDataHandler>();

		CustomDataHandler item = null;
		synchronized (mDataHandlers)
		{
			// Only bracketed values are unwrapped; an unbracketed value is looked up as the single
			// empty key.
			String temp = Constants.EMPTY;
			if (attributes.startsWith(Constants.OPEN_BRACKET))
				temp = attributes.substring(1, attributes.length() - 1);
			
			// Entries are not trimmed, so in "[a, b]" the second key is " b" with its leading
			// space. A cached entry ends the search at once. A newly created handler does not, so
			// a later entry in the list can replace it as the result.
			String[] arr = temp.split(Constants.COMMA);
			for (String attr : arr)
			{
    			if (mDataHandlers.containsKey(attr))
    			{
    				item = mDataHandlers.get(attr);
    				break;
    			}
    			else if (mCallbacks != null)
    			{
    				if (mCallbacks.containsKey(attr))
    				{
    					String classname = mCallbacks.get(attr);
    					
						if (classname != null)
						{
							try
							{
								// Any reflection failure is printed and leaves item unchanged, and
								// the loop goes on to the next entry. A class that does not
								// implement CustomDataHandler is likewise skipped.
								Class<Object> theclass = (Class<Object>) Class.forName(classname);
								if (theclass != null)
								{
									Object instance = theclass.newInstance();
									
									if (instance instanceof CustomDataHandler)
									{
										item = (CustomDataHandler) instance;
										// Cached under the single entry, so later lookups through
										// any list containing it reuse this instance.
										mDataHandlers.put(attr, item);
									}
								}
							}
							catch (ClassNotFoundException e) 
							{
								e.printStackTrace();
							} 
							catch (IllegalAccessException e) 
							{
								e.printStackTrace();
							} 
							catch (InstantiationException e) 
							{
								e.printStackTrace();
							}
						}
    				}
    			}
			}
		}
				
		return item;
	}
	
	public boolean onItemClicked(String attributes, Object item)
	{
		CustomDataHandler handler = getRegisteredHandler(attributes);
		return (handler != null ? handler.onItemClicked(item) : false);
	}
	
	public boolean onCreateContextMenu(String channelId, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Object item)
	{
		// Unlike the other delegates, this one resolves the handler from the attributes of the
		// channel found by id; an unknown channel gives false.
		Channel channel = GroupDataCache.getInstance().getChannelById(channelId);
		if (channel != null)
		{
			CustomDataHandler handler = getRegisteredHandler(channel.getAttributes());
			if (handler != null)
				return handler.onCreateContextMenu(menu, v, menuInfo, item);
		}
		
		return false;
	}
	
	public boolean onMenuItemSelected(String attributes, MenuItem menuItem, Object item)
	{
		CustomDataHandler handler = getRegisteredHandler(attributes);
		return handler != null ? handler.onMenuItemSelected(menuItem, item) : false;
	}
   	public String getNoItemsString(String attributes)
   	{
   		CustomDataHandler handler = getRegisteredHandler(attributes);
   		return (handler != null ? handler.getNoItemsString() : Constants.EMPTY);   		
   	}
    public boolean isEnabled(String attributes, Object item)
   	{
    	CustomDataHandler handler = getRegisteredHandler(attributes);
        return (handler != null ? handler.isEnabled(item) : false);
   	}
   public View getView(String attributes, Context ctx, Object item, int position, View img, ViewGroup parent)
   	{
    	View view = null;
		CustomDataHandler handler = getRegisteredHandler(attributes);
		if (handler != null)
    		view = handler.getView(item, ctx, position, img, parent);
       	
    	return view;
   	}
   	public View getDetailView(String attributes, Context ctx, Object item, View img)
   	{
   		View view = null;
   		
    	CustomDataHandler handler = getRegisteredHandler(attributes);
    	if (handler != null)
        	view = handler.getDetailView(item, ctx, img);
       	    	
    	return view;
   	}
   	public void updateAvailableItems(String attributes, AbsBaseItemsAdapter dataadapter, boolean refreshData)
   	{
    	CustomDataHandler handler = getRegisteredHandler(attributes);
    	if (handler != null)
        	handler.updateAvailableItems(dataadapter, refreshData);        
   	}

   	public boolean requestDataUpdate(String attributes, ISupportProgress activityController)
   	{
   		// isLoadMore defaults to false.
   		return requestDataUpdate(attributes, activityController, false);		   		
   	}

   	public boolean requestDataUpdate(String attributes, ISupportProgress activityController, boolean isLoadMore)
   	{
   		CustomDataHandler handler = getRegisteredHandler(attributes);
   		return handler != null ? handler.UpdateData(activityController, isLoadMore) : false;
   	}
   	
   	public boolean isContentStale(String attributes)
   	{
   		CustomDataHandler handler = getRegisteredHandler(attributes);
   		return handler != null ? handler.isContentStale() : false;
   	}
}
