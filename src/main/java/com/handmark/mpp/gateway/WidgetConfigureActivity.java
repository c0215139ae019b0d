/*
 * Lets the user bind a home-screen widget to one favorite channel, then returns the widget id to
 * the widget host. onResume reads the widget id. It then either shows the favorites list at once
 * or, when no user id is stored, runs CreateNewUserTask; that task chains UpdateFavoritesTask on
 * success, which in turn calls onFavoritesReady. Tapping a channel row goes through
 * myOnClickListener. A channel whose service needs a login first opens a login dialog and waits
 * for a broadcast, while other channels are handled at once; both routes end in
 * onFinishConfiguration, which stores the WidgetData, sets RESULT_OK and finishes. At most one
 * login receiver is held in mLoginReceiver at a time.
 */
package com.handmark.mpp.gateway;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.facebook.FacebookSDK;
import com.handmark.gateway.Home;
import com.handmark.gateway.widget.GatewayChannelOverlay;
import com.handmark.google.GoogleServiceManager;
import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppNewUser;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.util.Utils;
import com.handmark.twitter.TwitterSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WidgetConfigureActivity extends Activity {
	private static final String TAG = "WidgetConfigureActivity";
	/**
	 * Stays INVALID_APPWIDGET_ID until onResume reads the launching intent; the cache writes and
	 * the result intent are keyed on it.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * True when the widget was already configured on entry to onFavoritesReady;
	 * onFinishConfiguration then moves the task to the back before finishing.
	 */
	private boolean widgetConfigured = false;
	/**
	 * The login receiver currently registered on the application context, or null; kept so
	 * registerLoginReceiver or onDestroy can unregister it.
	 */
	private BroadcastReceiver mLoginReceiver = null;
	/**
	 * Created during construction on the main thread, so runnables posted to it touch views on
	 * that thread.
	 */
	private Handler mHandler = new Handler(); 
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        Window window = getWindow();
    	window.setFormat(PixelFormat.RGBA_8888);
    	// requestWindowFeature must come before setContentView; Android throws if a window feature
    	// is requested after content is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.widget_configure); 
    }
	
	@Override
    public void onResume() {        
        super.onResume();
        
        Diagnostics.w(TAG, "onResume"); 
        
		// Set the result to CANCELED.  This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);

		//Get the App Widget ID from the Intent that launched the Activity
		Intent intent = getIntent();
		// The current value is the fallback, so an intent without the extra leaves it
		// INVALID_APPWIDGET_ID and the activity finishes below.
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
		        mAppWidgetId);
        
		// If they gave us an intent without the widget ID, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}
		else {
			
			//load notification checkbox
			CheckBox checkbox = (CheckBox)findViewById(R.id.notifications);
			checkbox.setTypeface(Configuration.getHelveticaCondensedFont());
			// Each toggle writes straight to WidgetDataCache for this widget id, whether or not a
			// channel is chosen afterwards.
			checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
			    	WidgetDataCache wdc = WidgetDataCache.getInstance();
			    	wdc.enableNotifications(mAppWidgetId, isChecked);
				}
			});
			
			// Check for active user - if not available create new user
			String currentUser = UserCache.getInstance().getCurrentUser().getUser();
			// An empty user id means no account exists yet; the list stays hidden and the message
			// view shows progress until CreateNewUserTask and then UpdateFavoritesTask complete.
			if (currentUser.length() == 0) {
				// Show the preparing message while the account is created
				
				ListView lst = (ListView)this.findViewById(R.id.favorites_list);
        		lst.setVisibility(View.GONE); 
        		
				TextView msg = (TextView)this.findViewById(R.id.message);
				msg.setVisibility(View.VISIBLE); 
				TextView title = (TextView)this.findViewById(R.id.title);
				title.setVisibility(View.GONE); 
				msg.setText(R.string.preparing_account);
				
				if (Diagnostics.getInstance().isEnabled(3))
				{
					Diagnostics.i(TAG, "User does not exist in shared preferences - creating account");
				}
	
				// 5 is the retry budget: up to six account-creation attempts in all, each retry
				// made only while the network is connected.
				new CreateNewUserTask(5).execute();
			}
			else {
				onFavoritesReady(); 
			}
		}
    }
	
	/**
	 * Ends the analytics session that onFinishConfiguration may have started.
	 */
	public void onStop() {
		EventLog.endSession(this);

		super.onStop();
	}
	
	/**
	 * Runs on the main thread once a user exists, called either from onResume or from
	 * UpdateFavoritesTask.onPostExecute; swaps the message view for the title and the list.
	 */
	private void onFavoritesReady() { 

		TextView msg = (TextView)this.findViewById(R.id.message);
		msg.setVisibility(View.GONE); 
		
		TextView title = (TextView)this.findViewById(R.id.title);
		title.setVisibility(View.VISIBLE); 
		title.setTypeface(Configuration.getHelveticaCondensedFont());
		
		//Check whether the widget is already configured
		WidgetDataCache wdc = WidgetDataCache.getInstance();
		widgetConfigured = wdc.isConfigured(mAppWidgetId);
		
		//Set Adapter 
		ListView lst = (ListView)this.findViewById(R.id.favorites_list);
		lst.setVisibility(View.VISIBLE); 
		ConfigureAdapter ca = new ConfigureAdapter();
		lst.setAdapter(ca);
		
		// onResume set RESULT_CANCELED; an already configured widget gets RESULT_OK here, so
		// backing out keeps its existing setup.
		if(widgetConfigured){
			setConfigureResult(RESULT_OK);
		}
	}
	
	/**
	 * Attached to each row's overlay by ConfigureAdapter.getView, with the Channel in the view
	 * tag. A channel whose service is not logged in first opens a login dialog through
	 * Home.getDialogIntent and defers onFinishConfiguration until the matching broadcast arrives.
	 */
	View.OnClickListener myOnClickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if ((tag != null) && (tag instanceof Channel)){
				Channel chan = (Channel)tag;
				final String channelId = chan.getId(); 
				// Rows whose channel id is empty do nothing.
				if (channelId.length() > 0) {
					
					if (chan.isTwitter() && !TwitterSDK.isAuthorized()){
						//Load Twitter Login
						//Build intent filter to get notification when logged in
					     IntentFilter intentFilter = new IntentFilter();
					     intentFilter.addAction("twitterLoginAction");
					     
					     BroadcastReceiver br = new BroadcastReceiver() 
					     {
					        @Override
					        public void onReceive(Context context, Intent intent)
					        {
					            String action = intent.getAction();
					            if(action.equals("twitterLoginAction"))
					            {
				            		Diagnostics.w(TAG, "onLoggedIn Twitter");
					        		onFinishConfiguration(channelId); 
					        		UpdateService.updateAppWidget(context, mAppWidgetId, 0, false); 
					            	// Cleared so a later releaseLoginReceiver does not unregister
					            	// this receiver again, which Android rejects with
					            	// IllegalArgumentException.
					            	mLoginReceiver = null;
					            	Configuration.getApplicationContext().unregisterReceiver(this);
					            }
					           }
					     };
					     // Registered on the application context. It is unregistered after the
					     // matching broadcast, when another login starts, or when this activity is
					     // destroyed.
					     registerLoginReceiver(br, intentFilter);
					     
				        Intent configIntent = Home.getDialogIntent(WidgetConfigureActivity.this);
					    configIntent.putExtra("ACTIVITYCONTROLLER", "com.handmark.twitter.TwitterLogin");
					    configIntent.putExtra("LAYOUT_ID", R.layout.gateway_twitter_login); 
					    startActivity(configIntent);
					}
					else if (chan.isGoogle() && !GoogleServiceManager.getInstance().isLoggedIn(GoogleServiceManager.Service.Reader)){
						//Load Google Login
						//Build intent filter to get notification when logged in
					     IntentFilter intentFilter = new IntentFilter();
					     intentFilter.addAction("googleLoginAction");
					     
					     BroadcastReceiver br = new BroadcastReceiver() 
					     {
					        @Override
					        public void onReceive(Context context, Intent intent)
					        {
					            String action = intent.getAction();
					            if(action.equals("googleLoginAction"))
					            {
					            	String service = intent.getStringExtra("service");
					            	// Only a login for the Reader service completes configuration;
					            	// broadcasts for other services leave the receiver registered
					            	// and waiting.
					            	if (service != null && service.equals(GoogleServiceManager.Service.Reader.toString())){
						     			Diagnostics.w(TAG, "onLoggedIn GoogleReader");
						    			mLoginReceiver = null;
						    			onFinishConfiguration(channelId);
						    			UpdateService.updateAppWidget(context, mAppWidgetId, 0, false); 
						            	Configuration.getApplicationContext().unregisterReceiver(this);					            		
					            	}
					            }
					           }
					     };
					     registerLoginReceiver(br, intentFilter);
			
						Intent configIntent = Home.getDialogIntent(WidgetConfigureActivity.this);
						configIntent.putExtra("ACTIVITYCONTROLLER", "com.handmark.google.GoogleOAuthLoginController");
						configIntent.putExtra("LAYOUT_ID", R.layout.webview_progress); 
						configIntent.putExtra("service", GoogleServiceManager.Service.Reader.toString());
						startActivity(configIntent);
					
					}
					else if (chan.isFacebook() && (!FacebookSDK.isAuthorized() || !FacebookSDK.isLoggedIn())){
						//Load Facebook Login
						//Build intent filter to get notification when logged in
					     IntentFilter intentFilter = new IntentFilter();
					     intentFilter.addAction("fbLoginAction");
					     
					     BroadcastReceiver br = new BroadcastReceiver() 
					     {
					        @Override
					        public void onReceive(Context context, Intent intent)
					        {
					            String action = intent.getAction();
					            if(action.equals("fbLoginAction"))
					            {
					        		Diagnostics.w(TAG, "onLoggedIn FB");
					        		onFinishConfiguration(channelId); 
					        		UpdateService.updateAppWidget(context, mAppWidgetId, 0, false); 
					            	mLoginReceiver = null;
					            	Configuration.getApplicationContext().unregisterReceiver(this);
					            }
					           }
					     };
					     registerLoginReceiver(br, intentFilter);
					     
						 Intent configIntent = Home.getDialogIntent(WidgetConfigureActivity.this);
						 configIntent.putExtra("ACTIVITYCONTROLLER", "com.handmark.facebook.FacebookSimpleController");
						 configIntent.putExtra("LAYOUT_ID", -1); 
						 startActivity(configIntent);
					}
					else {
						onFinishConfiguration(channelId); 
					}
				}
			}
		}
	};
	
	/**
	 * Resets the widget's WidgetData to the chosen channel at position 0 with count 0 and marks it
	 * configured with the FourByTwoWidget class name. It then reports RESULT_OK, calls
	 * UpdateService.requestUpdate for this id and starts UpdateService.
	 */
	private void onFinishConfiguration(String channelId){
		WidgetDataCache wdc = WidgetDataCache.getInstance();
		WidgetDataCache.WidgetData wd = wdc.getWidgetData(mAppWidgetId);
		wd.channelId = channelId; 
		wd.position = 0; 
		wd.count = 0; 
		wd.serverUpdating = false; 
		wd.isConfigured = true; 
		wd.className = FourByTwoWidget.class.getName(); 
		wdc.setWidgetData(mAppWidgetId, wd); 
		setConfigureResult(RESULT_OK);	
		UpdateService.requestUpdate(mAppWidgetId); 

		Intent iStart = new Intent(getBaseContext(), UpdateService.class);
		startService(iStart);
		
		// When an already configured widget is being reconfigured, the whole task is moved behind
		// other tasks before the activity finishes.
		if (widgetConfigured)
		{
			moveTaskToBack(true);
		}
			
		widgetConfigured = true;
		
		// onStop ends the session, so a session is started here when none is running, before the
		// event is tracked.
		if(!EventLog.isSessionStarted(this)){
			EventLog.startSession(this);
		}
		EventLog.trackEvent("widget_configured", channelId);
		finish(); 
	}
	
    /**
     * Releases any earlier receiver first, so repeated taps on different channels leave only the
     * latest receiver registered.
     */
    private void registerLoginReceiver(BroadcastReceiver br, IntentFilter intentFilter) {
    	releaseLoginReceiver();
    	mLoginReceiver = br;
    	Configuration.getApplicationContext().registerReceiver(br, intentFilter);
    }

    private void releaseLoginReceiver() {
    	if (mLoginReceiver != null) {
    		Configuration.getApplicationContext().unregisterReceiver(mLoginReceiver);
    		mLoginReceiver = null;
    	}
    }

    @Override
    protected void onDestroy() {
    	releaseLoginReceiver();
    	super.onDestroy();
    }

    /**
     * The widget host reads EXTRA_APPWIDGET_ID from the result intent to know which widget the
     * result applies to.
     */
    public void setConfigureResult(int result){
	    //Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(result, resultValue); 
    }
    
    /**
     * Sorts by ascending display index, then by title. For indices 2 and 1 the index-1 channel
     * comes first; equal indices fall back to String.compareTo on the titles. A null on either
     * side compares as equal.
     */
    class ChannelSorter implements Comparator<Channel>	{
    	public int compare(Channel o1, Channel o2) {
    		if ((o1 == null) || (o2 == null) || (o1 == null) || (o2 == null)) return 0;
    		if (o1.getDisplayIndex() > o2.getDisplayIndex())
    			return 1; 
    		else if (o1.getDisplayIndex() < o2.getDisplayIndex())
    			return -1; 
    		else {
    			return o1.getTitle().compareTo(o2.getTitle());
    		}
		}
    }
	 
	/**
	 * Lists the channels of the favorites group in ChannelSorter order, leaving out saved and
	 * search channels.
	 */
	public class ConfigureAdapter extends BaseAdapter {
		 ArrayList<Channel> favorites; 
		 
	    public ConfigureAdapter() { 
	    	GroupDataCache gdc = GroupDataCache.getInstance(GroupDataCache.MYFAVORITES);
	    	favorites = gdc.getChannelList();
	    	
			ArrayList<Channel> removeChannels = new ArrayList<Channel>();
			for (Channel chan : favorites)
			{
				if (chan.isSaved() || chan.isSearch())
				{
					removeChannels.add(chan); 
				}
				else if (chan.getDisplayIndex() == 0)
				{
					//publisher channel
					Bookmark bmParent = gdc.getTopParentBookmark(chan.getBookmarkId());
					// A missing parent leaves the index at 0; otherwise the genre index derived
					// from the top parent bookmark's title decides where the channel sorts.
					if (bmParent != null)
					{
						chan.setDisplayIndex(Channel.getGenreIndexFromPath(bmParent.getTitle()));
					}
				}
			}
			// Removal runs after the scan because removing inside the for-each would throw
			// ConcurrentModificationException.
			for (Channel chan : removeChannels)
			{
				favorites.remove(chan); 
			}
	    	
	    	Collections.sort(favorites, new ChannelSorter()); 
	    	
	    }

		@Override
	    public int getCount() {
	        return favorites.size();
	    }

		@Override
		public boolean isEnabled(int position) {
			// Rows are not selectable; taps are handled by the overlay's click listener instead.
			return false;
		}

	    @Override
	    public Object getItem(int position) {
	        if (position >= 0 && position < favorites.size())
	        	return favorites.get(position); 
	        else return null; 
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
			View vi = null;
			
			// A position outside the list yields a null view. A recycled view is reused and only
			// rebound with this channel's title, color, listener and tag.
			Object chan = getItem(position); 
			if (chan != null){
				Channel channel = (Channel)chan;
				if (convertView == null) {
		    		LayoutInflater inflater = LayoutInflater.from(WidgetConfigureActivity.this);
		    		convertView = inflater.inflate(R.layout.widget_gateway_channel, null);
		    		convertView.setVisibility(View.VISIBLE); 
				}		
	
				//Set Channel Name
	            TextView tt = (TextView)convertView.findViewById(R.id.channel_name);
	            tt.setText(channel.getTitle()); 
	            tt.setTypeface(Configuration.getHelveticaCondensedFont());
	
	            //Set Channel Color
	            int chanColor = channel.getColor(); 
				// A color of -1 is replaced by one resolved from the channel id through
				// GroupDataCache.
				if (chanColor == -1)
					chanColor = GroupDataCache.resolveChannelColor(channel.getId()); 
		   		GatewayChannelOverlay overlay = (GatewayChannelOverlay)convertView.findViewById(R.id.overlay);
		   		overlay.setChannelColor(chanColor); 
		   		overlay.setOnClickListener(myOnClickListener);
		   		// The tag lets myOnClickListener find the channel of the tapped row.
		   		overlay.setTag(channel); 
		   		
		   		vi = convertView; 
			}

			return vi; 
	    }
	}
	
    /**
     * Reloads the favorites after an account exists. On success it shows them through
     * onFavoritesReady; on a response error it retries while retries remain and the network is
     * connected.
     */
    private class UpdateFavoritesTask extends AsyncTask<Void, Void, Void>
	{
		MppRSS ps;
		int mRetriesRemaining;		
		
		public UpdateFavoritesTask(int nRetries) {
			mRetriesRemaining = nRetries;
		}
	
		@Override
		protected Void doInBackground(Void... params) {
		    if (Diagnostics.getInstance().isEnabled(4)) {
		    	Diagnostics.e(TAG, "Widget:UpdateFavoritesTask.doInBackground");
			}

			// Without a connection it waits once for two seconds, then tries anyway.
			if (!Utils.isNetworkConnected()) {
				try {
					Thread.sleep(2000);
				} catch (Exception e2) {
				}
			}

		    // A retry may run on the pool thread that prepared a Looper before.
		    if (Looper.myLooper() == null)
		    	Looper.prepare();
		    
		    CustomDataManager.initialize(); 
		    
			// ps is kept in a field because onPostExecute reads its error state after
			// doInBackground returns.
			ps = new MppRSS(null, true);
			ps.run();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
	    {
	    	if (Diagnostics.getInstance().isEnabled(4)) {
	    		Diagnostics.e(TAG, "Widget:UpdateFavoritesTask.onPostExecute");
			}
	    	
			if(ps.isResponeError()) {
				if (mRetriesRemaining > 0) {
					if (Utils.isNetworkConnected()) {
						Diagnostics.e("Widget:UpdateFavoritesTask", "request failed, retrying");
						mRetriesRemaining--;
						// Each retry is a fresh task with one fewer retry; when none remain, or
						// the network is down, onFavoritesReady is never called and the message
						// stays shown.
						new UpdateFavoritesTask(mRetriesRemaining).execute();
					}
				}
			} else {
				onFavoritesReady();
			}
			super.onPostExecute(result);
	    }
	}
	
	/**
	 * Builds a fresh account: clears the SD card cache, resets the group bookmarks to a single
	 * favorites root with id G000, clears the root token and runs MppNewUser synchronously. Its
	 * retries follow the same rule as UpdateFavoritesTask.
	 */
	private class CreateNewUserTask extends AsyncTask<Void, Void, Void>
	{
		MppNewUser ps;
		int mRetriesRemaining;		
		
		public CreateNewUserTask(int nRetries) {
			mRetriesRemaining = nRetries;
		}
	
		@Override
		protected Void doInBackground(Void... params) {
		    if (Diagnostics.getInstance().isEnabled(4)) {
		    	Diagnostics.e(TAG, "CreateNewUserTask.doInBackground");
			}
	    	CacheFileTool.clearSDcard();
	    	
	    	ItemsDataCache.getInstance();
			GroupDataCache.getInstance().clearBookmarks();
			Bookmark rootBookmark = new Bookmark();
			rootBookmark.setTitle(Configuration.getApplicationContext().getString(R.string.favorites));
			rootBookmark.setId("G000");
			GroupDataCache.getInstance().addBookmark(rootBookmark);
			
			AppSettings.getInstance().setRootToken("");

			if (!Utils.isNetworkConnected()) {
				try {
					Thread.sleep(2000);
				} catch (Exception e2) {
				}
			}
			
			ps = new MppNewUser(null, false, false);
			ps.run();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
	    {
	    	if (Diagnostics.getInstance().isEnabled(4)) {
	    		Diagnostics.e(TAG, "Widget:CreateNewUserTask.onPostExecute");
			}
	    	
			if(ps.isResponeError()) {
				if (mRetriesRemaining > 0) {
					if (Utils.isNetworkConnected()) {
						Diagnostics.e("Widget:CreateNewUserTask", "request failed, retrying");
						mRetriesRemaining--;
						new CreateNewUserTask(mRetriesRemaining).execute();
					}
				}
			} else {
				UserCache userCache = UserCache.getInstance();
				String userId = userCache.getCurrentUser().getUser();
				if (!userId.equals("")) {
					if (Diagnostics.getInstance().isEnabled(4)) {
						Diagnostics.e(TAG, "MppNewUser complete");
					}
				
					EventLog.trackEvent("newuser");
					// 3 retries for the favorites download, so up to four attempts in all.
					new UpdateFavoritesTask(3).execute();
				}
				else {
					Diagnostics.e(TAG, "No user defined");
					// A response without an error but with no user id puts the server's response
					// text in the message view instead of showing the list.
					final String message = ps.getResponeString();
					if ((message != null) && (message.length() > 0))
					{
				        //Update UI from the main thread
						mHandler.post(new Runnable() { 
							public void run() {
								TextView tv = (TextView) findViewById(R.id.message);
								tv.setText(message);
							}
						});
					}
				}
			}
			super.onPostExecute(result);
	    }

	}
}
