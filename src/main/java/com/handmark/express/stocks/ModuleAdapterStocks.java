/*
 * Runs the stocks channel as a home-screen module, from account setup through quote fetching to
 * the rows and the detail pager. initialize registers this object as an observer of StocksCache
 * and StocksConfiguration. It then starts account creation, waits on one already running, shows
 * the cached quotes, or fetches fresh ones. A fetch reports back through the StockUpdateListener
 * callbacks: onBeginItemsUpdate makes a temporary cache, onStockItemUpdated fills it, and
 * onEndItemsUpdate swaps it in as the shared instance and posts a row rebuild to mHandler.
 * mHandler also receives proxy-server completions and is the lock the update callbacks hold around
 * mTemp.
 */
package com.handmark.express.stocks;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.express.common.ExpressSettings;
import com.handmark.express.common.OnAccountCreateListener;
import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.common.SuperCallAccountMgmt;
import com.handmark.express.common.SupercallProxyServer;
import com.handmark.express.data.StockItem;
import com.handmark.express.data.StockUpdateListener;
import com.handmark.express.server.SupercallStocks;
import com.handmark.gateway.modules.BaseConfiguration;
import com.handmark.gateway.modules.BaseModule;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.ListActionItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class ModuleAdapterStocks extends BaseModule implements OnAccountCreateListener, StockUpdateListener, Observer
{			
	/**
	 * Action name given to the placeholder item that DetailAdapter returns when no stocks are
	 * configured.
	 */
	static final String ACTION_NO_DATA = "ActionNoData"; 
	/**
	 * Channel key used both to check whether an account exists and to request one.
	 */
	static final String CHANNEL = "STOCKS";
	
	/**
	 * Counts content requests started by updateData, which stops at 3. The item and end-of-update
	 * callbacks reset it to 0.
	 */
	protected int mUpdateAttempts = 0;
	protected MyHandler mHandler = new MyHandler();
	/**
	 * Temporary cache filled between onBeginItemsUpdate and onEndItemsUpdate. Items that arrive
	 * while it is null are dropped.
	 */
	protected StocksCache mTemp = null;
	protected boolean mIsLargeDevice = Configuration.isLargeLayout();
	protected boolean mIsXLargeDevice = Configuration.isXLargeLayout();
	/**
	 * Rows built by refreshViewItems, each holding one or two enabled stock items.
	 */
	protected ArrayList<LayoutContainer> mViewItems = new ArrayList<LayoutContainer>();
	
	/**
	 * Created by getDetailViewItem and null until then; setDetailItemCurrent checks for that.
	 */
	private ContentViewGroup mModuleViewGroup;
	
	private static final String TAG = "ModuleAdapterStocks";
	

	//-----------------------------------------------------------------
	//	Initialize and startup
	//-----------------------------------------------------------------	
	@Override
	public void initialize(Context context)
	{
		// Observers are registered before any request starts, so a cache swapped in by a later
		// fetch reaches update(Observable, Object).
		if (Diagnostics.getInstance().isEnabled(3))
			Diagnostics.i(TAG, "initialize");

		mName = context.getString(R.string.module_stocks);
		mUpdateAttempts = 0;
		StocksCache.getInstance().addObserver(this);
		StocksConfiguration.getInstance().addObserver(this);

		// With no account, start creation unless one is already pending; if one is pending, listen
		// for its outcome instead. With an account, a fresh cache is shown directly and a stale
		// one is refetched.
		if (!ExpressSettings.getInstance().isAccountCreated(CHANNEL))
		{
			if (!ExpressSettings.getInstance().isAccountCreateInProcess())
			{
				// The in-process flag is set before the thread starts, so a later initialize or
				// updateData sees it and does not start a second creation.
				ExpressSettings.getInstance().setAccountCreateInProcess(true);
				SupercallProxyServer ps = ProxyServerBase.InitializeAcctMgmtRequest(mHandler);
				SuperCallAccountMgmt.RequestAccountCreate(ps, CHANNEL);
				ps.setAllowNoAccount(true);
				new Thread(ps).start();
			}
			else
			{
				SuperCallAccountMgmt.setOnAccountCreateListener(this);
			}
		}
		else if (!StocksCache.getInstance().isStale())
		{
			enable(true);
			refreshViewItems();
		}
		else
		{
			updateData();
		}
	}	

	@Override
	public boolean isStale()
	{
		// Reports stale only when the cache is stale and the network is connected. Offline, the
		// module reads as fresh.
		return (StocksCache.getInstance().isStale()?Utils.isNetworkConnected():false);
	}

	@Override
	public void update()
	{
		updateData();
	}

	@Override
	public void resume()
	{
		refreshViewItems();
	}
	
	@Override
	public int getCount()
	{
		return (mViewItems!= null ? mViewItems.size() : 0);
	}

	@Override
	public Object getItem(int index) {
		return (mViewItems!= null ? mViewItems.get(index) : null);
	}

	// Reuses the convertView where possible to save time on inflate.
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LinearLayout newView = null;
		try
		{
			Context context = parent.getContext();
			Object item = getItem(position);

			// Only a LinearLayout can be reused as a row; anything else gets a fresh horizontal
			// row.
			if (convertView != null && convertView instanceof LinearLayout)
				newView = (LinearLayout) convertView;
			else
			{
				// Use a horizontal layout that fills its parent. 
				LinearLayout llayout = new LinearLayout(context);
		    	ViewGroup.LayoutParams vparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		    	llayout.setLayoutParams(vparams);
		    	llayout.setOrientation(LinearLayout.HORIZONTAL);
				newView = llayout;
				newView.setHapticFeedbackEnabled(true);
				newView.setClickable(true);
			}

			if (item instanceof LayoutContainer)
			{
				LayoutInflater inflator = LayoutInflater.from(context);
				LayoutContainer group = (LayoutContainer) item;
            
				// The whole row clicks through to its first item's id, so in a two-item row the
				// second item shares that target.
				wireViewForClick(newView, group.mItems.get(0).Id);

				// Children are inflated only up to the row's item count. Spare children of a
				// reused row are hidden rather than removed; for example, a two-child row reused
				// for one item keeps child 1 as GONE.
				while (newView.getChildCount() < group.mItems.size())
					newView.addView(inflator.inflate(R.layout.gateway_module_stocks, null)); // No sensible parameter
		            
				for(int i=0; i<newView.getChildCount(); i++)
				{
					View childView = newView.getChildAt(i);
		        
					if (i < group.mItems.size())
					{
						populateView(group.mItems.get(i), childView);
						childView.setVisibility(View.VISIBLE);
					}
					else
						childView.setVisibility(View.GONE);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure is logged, and the row is returned as far as it was built.
			Diagnostics.e(TAG, e);
		}

		return newView;
	}

	@Override
	public View getDetailViewItem(Context context)
	{
		mModuleViewGroup = new ContentViewGroup(context);
		mModuleViewGroup.setAdapter(new DetailAdapter());
		return mModuleViewGroup;
	}

	@Override
	public int getPositionOf(String id)
	{
		// Linear search through the cache by id. An unknown id returns 0, the same as the first
		// item.
		int count = StocksCache.getInstance().getCount();
		
		for(int i=0; i<count; i++)
		{
			StockItem item = StocksCache.getInstance().getItem(i);
			if (item.Id.equals(id)) {
				return i;
			}
		}
		
		return 0;
	}

	@Override
	public void setDetailItemCurrent(final int position)
	{
		// Posted to mHandler so the view changes run on the handler's thread. It does nothing if
		// the detail view was never created.
		mHandler.post(new Runnable() {
			public void run() {
				if (mModuleViewGroup != null) {
					mModuleViewGroup.removeAllViews();
					mModuleViewGroup.setCurrentScreen(position);
				}
			}
		});
	}
	
	@Override
	public int getDetailButtonDrawable()
	{
		return R.drawable.stocks_module_button;
	}
		
	//-----------------------------------------------------------------
	//	Internals
	//-----------------------------------------------------------------	
	// Groups the enabled stock items into the rows shown by this adapter.
	protected void refreshViewItems()
	{
		// Rows come from the enabled items in StocksConfiguration, not from the cache order.
		// Example: with 3 enabled items in landscape the rows are [A,B],[C]; in portrait on a
		// device that is not X-Large they are [A],[B],[C].
		mViewItems.clear();
		LayoutContainer curLayout = null;

		int count = StocksConfiguration.getInstance().getEnabledCount();
		for(int i=0; i<count; i++)
		{
			StockItem item = (StockItem)StocksConfiguration.getInstance().getItem(StocksConfiguration.getInstance().getEnabledItem(i));
			if (curLayout == null) {
				curLayout = new LayoutContainer();
                mViewItems.add(curLayout);
            }
                
			curLayout.mItems.add(item);
                
			// Landscape and X-Large portrait have 2 items per row, other portrait layouts have 1
			if (Configuration.isLandscape())
			{
				if (curLayout.mItems.size() > 1) 
					curLayout = null;
			}
			else if (mIsXLargeDevice)
			{
				if (curLayout.mItems.size() > 1) 
					curLayout = null;
			}
			else {
				curLayout = null;
			}
		}
	}
	
    /**
     * One row of the module list, holding one or two stock items.
     */
    class LayoutContainer
    {
    	public ArrayList<StockItem> mItems;
    	
    	public LayoutContainer()
    	{
    		mItems = new ArrayList<StockItem>();
    	}
    }

	
	/**
	 * A null item leaves the view as it was, keeping any values from a previous bind.
	 */
	private void populateView(StockItem sItem, View layout)
	{
		Context context = layout.getContext();
		if (sItem != null)
		{
			// Drop the icon margins on layouts smaller than X-Large
			ImageView iv = (ImageView) layout.findViewById(R.id.icon);
			// A reused view keeps these params, so the margins stay zero once set.
			if (!Configuration.isXLargeLayout()) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
				params.leftMargin = 0;
				params.rightMargin = 0;
				iv.setLayoutParams(params);
			}
			if (sItem.isUp())
				iv.setImageResource(R.drawable.up);
			else if (sItem.isDown())
				iv.setImageResource(R.drawable.down);
			else
				iv.setImageResource(R.drawable.nochange);
			

			Typeface typeface = Configuration.getHelveticaCondensedFont();

			TextView tview = (TextView) layout.findViewById(R.id.company);
			if (typeface != null)
				tview.setTypeface(typeface);
			// Make any necessary adjustments
			if (!Configuration.isXLargeLayout()) {
				// Text shrinks unless the layout is Large and medium-density; only that
				// combination keeps the layout's own padding and size.
				if (!Configuration.isLargeLayout() || !Configuration.isMediumDensity()) {
					tview.setPadding(0, 0, 0, 0);
					tview.setTextSize(14.0f);
				}
			}
			tview.setText(sItem.CompanyName);

			tview = (TextView) layout.findViewById(R.id.price);
			if (typeface != null)
				tview.setTypeface(typeface);
			// Make any necessary adjustments
			if (!Configuration.isXLargeLayout()) {
				tview.setTextSize(25.0f);
			}
			tview.setText(sItem.Trade);
			
			tview = (TextView) layout.findViewById(R.id.change);
			if (typeface != null)
				tview.setTypeface(typeface);
			// Make any necessary adjustments
			if (!Configuration.isXLargeLayout()) {
				if (!Configuration.isLargeLayout() || !Configuration.isMediumDensity()) {
					tview.setPadding(0, -5, 0, 0);
					tview.setTextSize(23.0f);
				}
			}
			tview.setText(sItem.getChange());
			int color;
			// The change text uses the same three-way up/down/unchanged test as the icon.
			if (sItem.isUp()) {
				color = context.getResources().getColor(R.color.color_market_up);
			}
			else if (sItem.isDown()) {
				color = context.getResources().getColor(R.color.color_market_down);
			}
			else {
				color = context.getResources().getColor(R.color.white);
			}
			tview.setTextColor(color);

		}
	}


	/**
	 * Receives proxy-server callbacks. Only a completed AccountCreate call is acted on; progress,
	 * other completions and errors are ignored.
	 */
	private class MyHandler extends Handler implements ISupportProgress
	{
		@Override
		public void onStartProgress(MppServerBase ps) { }
		@Override
		public void onFinishedProgress(MppServerBase ps, int progressCode) { }
		@Override
		public void onCommandCompleted(ISupportSupercall sc) {
			switch(sc.getCallId()) {
			// Account creation call
			case SuperCallConstants.AccountCreate:
				onCreateSucceeded();
				break;
			}
		}
		@Override
		public void onCommandError(ISupportSupercall sc) { }
		@Override
		public void onAccountError(MppServerBase ps) { }
	}

	//-----------------------------------------------------------------
	//	Account creation methods
	//-----------------------------------------------------------------	
	@Override
	public void onCreateSucceeded()
	{
		Diagnostics.i(TAG, "onCreateSucceeded");
		// The account now exists, so updateData goes straight to a content request.
		updateData();
	}

	@Override
	public void onCreateFailed()
	{
		Diagnostics.e(TAG, "onCreateFailed");
		// The module is disabled after a failed account creation.
		enable(false);
	}
	
	//-----------------------------------------------------------------
	//	Supercall handling
	//-----------------------------------------------------------------	
	@Override
	public void onStockItemUpdated(StockItem item)
	{
		// Each delivered item resets the attempt counter, so the limit of 3 counts only requests
		// that delivered nothing.
		synchronized(mHandler)
		{
			if (mTemp != null)
				mTemp.addStockItem(item);
			mUpdateAttempts = 0;
		}
	}

	@Override
	public void onBeginItemsUpdate()
	{
		synchronized(mHandler)
		{
			// A new temporary cache per update, so items from this fetch never mix into the shared
			// instance until the end.
			mTemp = StocksCache.getTempInstance();
		}
	}

	@Override
	public void onEndItemsUpdate(String invalidSymbols)
	{
		synchronized(mHandler)
		{		
			if (mTemp != null)
			{
				// An empty result keeps the old cache. mTemp then stays set until the next begin
				// replaces it.
				if (mTemp.getCount() > 0)
				{
					StocksCache.setInstance(mTemp);
					mTemp = null;
					// The swapped-in instance is stamped, observers are notified, and the data is
					// persisted, in that order.
					StocksCache.getInstance().LastUpdated = new Date();
					StocksCache.getInstance().notifyObservers();
					StocksCache.getInstance().saveStockData();
				}
			}
		}

		Diagnostics.d(TAG, "onEndItemsUpdate");
		// The module is enabled and the counter reset even when no items arrived.
		enable(true);
		mUpdateAttempts = 0;
		// The rows are rebuilt and updateModules runs on the handler's thread, where the ticker
		// reads the rows.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				refreshViewItems();
				updateModules();
			}
		});
	}
	
	private void updateData() 
	{
		Diagnostics.d(TAG, "updateData");
        if (ExpressSettings.getInstance().isAccountCreated(CHANNEL))
        {
			// A fourth and later call only logs. The counter resets only in initialize or through
			// the update callbacks.
			if (mUpdateAttempts < 3)
			{
				SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(mHandler);
				// The request asks for the symbols of the current cache and reports back through
				// this listener.
				ps.Items.add(new SupercallStocks(StocksCache.getInstance().getSymbols(), this));
				new Thread(ps).start();
				mUpdateAttempts++;
			}
			else
				Diagnostics.e(TAG, "mUpdateAttempts exceeded.  Will retry next session.");
        }
        else if (!ExpressSettings.getInstance().isAccountCreateInProcess())
        {
			ExpressSettings.getInstance().setAccountCreateInProcess(true);
        	SupercallProxyServer ps = ProxyServerBase.InitializeAcctMgmtRequest(mHandler);
        	SuperCallAccountMgmt.RequestAccountCreate(ps, CHANNEL);
			ps.setAllowNoAccount(true);
            new Thread(ps).start();
        }
	}

	
	/**
	 * Called for both cache and configuration changes. The work is posted to mHandler so the rows
	 * are rebuilt on the handler's thread.
	 */
	public void update(Observable arg0, Object arg1)
	{
		mHandler.post(new Runnable() {
			public void run() {
				notifyDataSetChanged();
				refreshViewItems();
			}
		});
    }

	//-----------------------------------------------------------------
	//
	//		Internal classes
	//		
	//-----------------------------------------------------------------	
    private class DetailAdapter extends BaseAdapter  implements Observer
    {
	    public DetailAdapter()
	    {
	    	StocksConfiguration.getInstance().addObserver(this);
	    }
    	
		@Override
		public int getCount() 
		{
			ArrayList<BaseConfiguration.ConfigItem> items = StocksConfiguration.getInstance().getItems();
			// The count never drops below 1, leaving room for the placeholder page.
			return (items != null && items.size() != 0? items.size() : 1);
		}

		@Override
		public Object getItem(int position)
		{
			Object item = null;
			
			ArrayList<BaseConfiguration.ConfigItem> items = StocksConfiguration.getInstance().getItems();
			if (items == null || items.size() == 0) {
				String label = Configuration.getApplicationContext().getResources().getString(R.string.tap_to_add);
				item = new ListActionItem(null, ACTION_NO_DATA, label, -1);
			}
			else {
				String id = items.get(position).id;
				// Looks up each configured id in StocksConfiguration to get the item for that
				// page.
				item = StocksConfiguration.getInstance().getItem(id);
			}

			return item;
		}

	    @Override
		public long getItemId(int position) 
		{
	        return position;
	    }

	    @Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
	        StockView newView = null;
			try
			{
				// A reused StockView is re-initialized in place; any other view is replaced.
				if (convertView instanceof StockView)
					newView = (StockView) convertView;
				else
					newView = new StockView(parent.getContext());

				Object obj = getItem(position);
				newView.initialize(obj);
			}
			catch (Exception e)
			{
				Diagnostics.e(TAG, e);
			}
			return newView;
		}

		@Override
		public void update(Observable observable, Object data) {

			// A configuration change clears the pager and returns it to the first screen.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					ModuleAdapterStocks.this.mModuleViewGroup.removeAllViews();
					ModuleAdapterStocks.this.mModuleViewGroup.setCurrentScreen(0);
				}
			});
		}
    }

}
