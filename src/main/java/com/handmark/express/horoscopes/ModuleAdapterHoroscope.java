/*
 * Shows daily horoscopes as a module. It makes sure a server account exists for the HOROSCOPES
 * channel, fetches a DailyHoroscope on a background thread, and caches it as a string in private
 * preferences. The horoscope is handed to HoroscopeConfiguration, which feeds both the summary
 * rows and the detail pager. When account creation completes, MyHandler calls updateData; a
 * successful fetch comes back through onHoroscopeUpdated, which saves the data, enables the module
 * and refreshes the views. A failed fetch is retried after 60 seconds, with at most three attempts
 * per session.
 */
package com.handmark.express.horoscopes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.express.common.ExpressSettings;
import com.handmark.express.common.OnAccountCreateListener;
import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.common.SuperCallAccountMgmt;
import com.handmark.express.common.SupercallProxyServer;
import com.handmark.express.data.DailyHoroscope;
import com.handmark.express.data.HoroscopeItem;
import com.handmark.express.data.HoroscopeUpdateListener;
import com.handmark.express.server.SupercallHoroscope;
import com.handmark.gateway.modules.BaseConfiguration;
import com.handmark.gateway.modules.BaseModule;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.SharedPreferencesCompat;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ContentViewGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class ModuleAdapterHoroscope extends BaseModule implements OnAccountCreateListener,
														HoroscopeUpdateListener, Observer 
{	 
	/**
	 * Serves both as the account channel name and as the name of the preferences file that holds
	 * the cached data.
	 */
	static final String CHANNEL = "HOROSCOPES";
	/**
	 * Preferences key for the serialized horoscope written by onHoroscopeUpdated and parsed back
	 * in initialize.
	 */
	private static final String DATA = "DATA";
	private static final String TAG = "express:ModuleAdapterHoroscope";
	/**
	 * Receives proxy server callbacks and runs the posted retries and view refreshes. As a Handler
	 * built during field initialization, it is bound to the Looper of the thread that constructs
	 * this module.
	 */
	protected MyHandler mHandler = new MyHandler();
	protected Date mDate = new Date();
	/**
	 * Counts content requests since the last success or initialize; updateData refuses to start a
	 * fourth.
	 */
	protected int mUpdateAttempts = 0;
	private ContentViewGroup moduleGroup;
	static private SharedPreferences mSharedPrefs = null;
	/**
	 * The instance is cached in a static field, so only the first caller's context is used and
	 * later contexts are ignored.
	 */
	static SharedPreferences getSharedPreferences(Context context)
	{
		if(mSharedPrefs == null)
		{
			mSharedPrefs = context.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE);
		}
		return mSharedPrefs;
	}
	
	@Override
	public void initialize(Context context) 
	{
		if(Diagnostics.getInstance().isEnabled(3)) Diagnostics.i(TAG, "initialize");
		
		mName = context.getString(R.string.module_horoscopes);
		mUpdateAttempts = 0;
		
		// No account yet: either start creating one or, if ExpressSettings says a creation is
		// already running, wait for it. With an account, load the cached data or fetch it.
		if(!ExpressSettings.getInstance().isAccountCreated(CHANNEL))
		{
			if(!ExpressSettings.getInstance().isAccountCreateInProcess())
			{
				ExpressSettings.getInstance().setAccountCreateInProcess(true);
				SupercallProxyServer ps = ProxyServerBase.InitializeAcctMgmtRequest(mHandler);
				SuperCallAccountMgmt.RequestAccountCreate(ps, CHANNEL);
				ps.setAllowNoAccount(true);
				new Thread(ps).start();
			}
			else
			{
				// A creation request is already in flight, so this registers for its result
				// instead of starting a second one.
				SuperCallAccountMgmt.setOnAccountCreateListener(this);
			}
		}
		else
		{
			String content = ModuleAdapterHoroscope.getSharedPreferences(context)
														.getString(DATA, ""); 			
			HoroscopeConfiguration.getInstance().addObserver(this);
			// An empty string means nothing was cached, so a network fetch is needed. Otherwise
			// the stored copy enables the module right away.
			if(content.length() > 0)
			{
				HoroscopeConfiguration.getInstance().setHoroscope(DailyHoroscope.fromString(content));
				enable(true);
			}
			else
				updateData();
		}
	}
		
	@Override
	public boolean isStale() {
		DailyHoroscope horo = HoroscopeConfiguration.getInstance().getHoroscope();
		// The && binds before ?:, so this is true only when a horoscope exists, reports itself
		// stale and the network is up. With no data or when offline it returns false.
		return (horo != null) && horo.isStale() ? Utils.isNetworkConnected() : false;
	}
	
	@Override
	public void update() {
		updateData();
	}
	
	@Override
	public int getCount() {
		return HoroscopeConfiguration.getInstance().getEnabledCount();
	}
	
	@Override
	public Object getItem(int index) {
		String id = HoroscopeConfiguration.getInstance().getEnabledItem(index);
		Diagnostics.w(TAG, "item at " + index + " is " + id);
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{ 
		// Stays null when getItem has no entry for the position, so the caller gets a null view.
		View layout = null;
		
		Object obj = getItem(position);
		if(obj == null)
		{
			layout = null;
		}
		else
		{	
	        final Context context = parent.getContext();
	        LayoutInflater inflator = LayoutInflater.from(context);
	
			// Only views inflated from this layout, recognised by their root id item_layout, are
			// reused; any other recycled view is replaced.
			if((convertView != null) && (convertView.getId() == R.id.item_layout))
			{
				layout = convertView;
			}
			else
			{
				layout = inflator.inflate(
			    		R.layout.gateway_module_horoscopes,
						null);  
				layout.setHapticFeedbackEnabled(true);
				layout.setClickable(true);
				
				// Uses the compact text and icon margins unless the screen is extra large, or
				// large with medium density. For example, a large high-density screen still gets
				// the compact row.
				if(!Configuration.isXLargeLayout() && (!Configuration.isLargeLayout() || !Configuration.isMediumDensity()))
				{
					TextView tv = (TextView)layout.findViewById(R.id.name);
					tv.setPadding(0, Utils.getDIP(2), 0, 0);
					tv.setTextSize(10F);
					tv = (TextView)layout.findViewById(R.id.desc);
					tv.setTextSize(10F);
					
					ImageView iv = (ImageView)layout.findViewById(R.id.icon);
				    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)iv.getLayoutParams();
				    params.leftMargin = 0;
					params.rightMargin = 0;
					iv.setLayoutParams(params);
				}
			}
			
			String id = (String)obj;
			DailyHoroscope horo = HoroscopeConfiguration.getInstance().getHoroscope();
			// With no horoscope loaded yet, the row keeps its layout defaults but is returned
			// anyway.
			if(horo != null)
			{
				// The celebrity row borrows the BIRTHDAYS icon. Its description reads "date: Name
				// Age, Name Age", with a comma and space before every name except the first.
				if(((String)obj).equals("CELEBS"))
				{
					ImageView iv = (ImageView) layout
						.findViewById(R.id.icon);
					iv.setImageResource(HoroscopeItem
							.getDrawableId("BIRTHDAYS"));
					TextView tv = (TextView) layout.findViewById(R.id.name);
					tv.setText(HoroscopeItem.getStringId("CELEBS"));
					tv = (TextView) layout.findViewById(R.id.desc); 		
					StringBuilder sb = new StringBuilder();
					sb.append(horo.FormattedDate);
					sb.append(":");
					sb.append(" ");
					for(int i = 0; i < horo.Celebs.size(); i++)
					{
						DailyHoroscope.Celebrity celeb = horo.Celebs.get(i);
						if(i > 0)
						{
							sb.append(",");
							sb.append(" ");
						}
						sb.append(celeb.Name);
						sb.append(" ");
						sb.append(celeb.Age);
					}						
					tv.setText(sb.toString());
					layout.findViewById(R.id.stars).setVisibility(View.GONE);
					wireViewForClick(layout, "CELEBS");
				}
				else if(id.equals("BIRTHDAYS"))
				{
					ImageView iv = (ImageView) layout
					.findViewById(R.id.icon);
					iv.setImageResource(HoroscopeItem
							.getDrawableId("BIRTHDAYS"));
					TextView tv = (TextView) layout.findViewById(R.id.name);
					tv.setText(HoroscopeItem.getStringId("BIRTHDAYS"));
					tv = (TextView) layout.findViewById(R.id.desc); 				
					tv.setText(horo.BirthdayMessage);				
					layout.findViewById(R.id.stars).setVisibility(View.GONE);
					wireViewForClick(layout, "BIRTHDAYS");
				}
				else
				{
		        	HoroscopeItem hItem = horo.getSign(id);	
		        	
		        	ImageView iv = (ImageView) layout
		        					.findViewById(R.id.icon);
		        	iv.setImageResource(HoroscopeItem
		        			.getDrawableId(hItem.Name));
					TextView tv = (TextView) layout.findViewById(R.id.name);
					tv.setText(HoroscopeItem.getStringId(hItem.Name));
					tv = (TextView) layout.findViewById(R.id.desc); 				
					tv.setText(hItem.Message);				
					int[] starids = { R.id.star_1, R.id.star_2, R.id.star_3, R.id.star_4, R.id.star_5};
					
					// Shows the first Stars icons and hides the rest. Stars=3 shows stars 1 to 3
					// and hides 4 and 5; values of 5 or more show all five, and 0 or less shows
					// none.
					for(int i = 0; i < 5; i++)
					{
						if(hItem.Stars > i)
							layout.findViewById(starids[i]).setVisibility(View.VISIBLE);
						else
							layout.findViewById(starids[i]).setVisibility(View.GONE);					
					}
					layout.findViewById(R.id.stars).setVisibility(View.VISIBLE);
					wireViewForClick(layout, hItem.Name);
		        }
			}
		}
        
		return layout;
	}
	
	@Override
	public View getDetailViewItem(Context context) 
	{
		// Each call builds a new group and adapter and replaces moduleGroup, which
		// setDetailItemCurrent relies on. Each new DetailAdapter also registers itself as a
		// configuration observer.
		moduleGroup = new ContentViewGroup(context);
		moduleGroup.setAdapter(new DetailAdapter()); 
		return moduleGroup; 
	}

	private final class MyHandler extends Handler 
	implements ISupportProgress
	{
		@Override
		public void onStartProgress(MppServerBase ps) {
			
		}
		
		@Override
		public void onFinishedProgress(MppServerBase ps, int completionCode) { 
		}
				
		@Override
		public void onAccountError(MppServerBase ps) {
		}
		
		@Override
		public void onCommandCompleted(ISupportSupercall sc) {
			// Only the AccountCreate completion is acted on; all other completed calls are ignored
			// here.
			switch (sc.getCallId()) 
			{
				// account creation finished
				case SuperCallConstants.AccountCreate:
					onCreateSucceeded();
					break;
			}
		}
		
		@Override
		public void onCommandError(ISupportSupercall sc) 
		{
			switch (sc.getCallId()) 
			{
			// content fetch failed
			case SuperCallConstants.Horoscopes:
				Diagnostics.e(TAG, "update failed, trying again in 60 seconds.");
				// The retry goes through updateData, which still checks mUpdateAttempts. Once
				// three requests have been made, later retries only log until the counter is
				// reset.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						updateData();
					}
				}, 60 * 1000);
				break;
			}
		}
	}

	@Override
	public void onCreateSucceeded() 
	{
		Diagnostics.i(TAG, "onCreateSucceeded");
		updateData();
	}
	
	@Override
	public void onCreateFailed() {
		Diagnostics.e(TAG, "onCreateFailed");
		// Without an account no content can be fetched, so the module is turned off.
		enable(false);
	}
	
	@Override
	public void onHoroscopeUpdated(DailyHoroscope item) {
		Diagnostics.d(TAG, "onHoroscopeUpdated");
		Context context = Configuration.getApplicationContext();
		SharedPreferences settings = getSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		// Stored as text so that the next initialize can rebuild it with DailyHoroscope.fromString
		// and skip the network.
		editor.putString(DATA,  item.toString());
		SharedPreferencesCompat.apply(editor);
		
		// Resets the attempt budget so that later refreshes in this session can make three more
		// tries.
		mUpdateAttempts = 0;
		HoroscopeConfiguration.getInstance().setHoroscope(item);
		enable(true);
		
		// The refresh is posted so it runs on the handler's looper thread rather than on whatever
		// thread delivered this callback.
		mHandler.post(new Runnable(){
			@Override
			public void run(){
				updateModules();
			}
		});

	}

	@Override
	public void setDetailItemCurrent(final int position) {
		Diagnostics.e(TAG, "setDetailCurrent" + position);
		// moduleGroup is set only by getDetailViewItem, so that method must have run first. Views
		// are removed before setCurrentScreen switches the page.
		mHandler.post(new Runnable(){
			@Override
			public void run(){
				moduleGroup.removeAllViews();
				moduleGroup.setCurrentScreen(position);
			}
		});
	}

	@Override
	public int getDetailButtonDrawable() {
		
		return R.drawable.horoscopes_module_button;
	}

	@Override
	public void update(Observable observable, Object data) {
		Diagnostics.e(TAG, "data updated");
		updateModules();
	}
	
	private void updateData()
	{
		Diagnostics.d(TAG, "updateData");
		// Fetches only once the account exists; otherwise it starts account creation unless one is
		// already in progress. Unlike initialize, it registers no listener in that case.
		if(ExpressSettings.getInstance().isAccountCreated(CHANNEL))
		{
			if(mUpdateAttempts < 3)
			{
				// The request is made for the current date at the time of the call.
				mDate = new Date();
				SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(mHandler); 
				// This module is passed as the update listener, so success returns through
				// onHoroscopeUpdated.
				ps.Items.add(new SupercallHoroscope(Configuration.getApplicationContext(),mDate, this));	
				new Thread(ps).start();
				// Counted when the request starts, not when it fails, so successful requests also
				// use up an attempt until onHoroscopeUpdated resets the counter.
				mUpdateAttempts++;
			}
			else
			{
				Diagnostics.e(TAG, "mUpdateAttempts exceeded.  Will retry next session.");
			}
		}
		else
		{
			if(!ExpressSettings.getInstance().isAccountCreateInProcess())
			{
				ExpressSettings.getInstance().setAccountCreateInProcess(true);
				SupercallProxyServer ps = ProxyServerBase.InitializeAcctMgmtRequest(mHandler);
				SuperCallAccountMgmt.RequestAccountCreate(ps, CHANNEL);
				ps.setAllowNoAccount(true);
				new Thread(ps).start();
			}
		}
	}
	
	private final class DetailAdapter extends BaseAdapter
	implements Observer
	{	
		private DetailAdapter()
		{
			HoroscopeConfiguration.getInstance().addObserver(this);
		}
		
		@Override
		public int getCount() {
			// Reads the horoscope without a null check, so a horoscope must be loaded before the
			// pager asks for a count. The count is the number of signs plus two positions.
			return HoroscopeConfiguration.getInstance().getHoroscope()
											.getSignCount() + 2;
		}

		@Override
		public Object getItem(int position) {
			Object retObj = null;
			ArrayList<BaseConfiguration.ConfigItem> items = HoroscopeConfiguration
					.getInstance().getItems();
			// Positions outside the configuration list, and null entries, give null instead of
			// throwing.
			if(items!= null && items.size() > position && position >= 0)
			{
				BaseConfiguration.ConfigItem item = items.get(position);				
				if(item != null)
				{
					retObj = item.id;
				}
			}
			return retObj;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
			 
			HoroscopeView newView = null;
			// Any recycled HoroscopeView is reused and re-initialized; other view types are not
			// reused.
			if(convertView instanceof HoroscopeView)
			{
				newView = (HoroscopeView)convertView;
			}
			else
			{
				newView = new HoroscopeView(parent.getContext());
			}
			newView.initialize((String) getItem(position), position);
					
			return newView;
		}

		@Override
		public void update(Observable observable, Object data) {
			// Any change in HoroscopeConfiguration makes the pager rebind its pages.
			notifyDataSetChanged();			
		}
		
	}

	@Override
	public int getPositionOf(String id) {
		// Positions come from HoroscopeConfiguration, the same source that the summary and detail
		// adapters read.
		return HoroscopeConfiguration.getInstance().getPositionOf(id);
	}
	
}
