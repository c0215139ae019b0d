/*
 * Shows a weather module: a summary row per enabled location with a forecast strip, and a paged
 * detail view. Before any data is fetched there must be a WEATHER account; it is created on a
 * background thread, and success leads to initCache. initCache loads the LocationCache singleton,
 * seeds it from the device location or from configured defaults, and observes it. updateData then
 * sends one weather request per cached location. When a request finishes, the cache is saved to
 * shared preferences and the modules are refreshed on the handler's thread.
 */
package com.handmark.express.weather;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.text.Html;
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
import com.handmark.express.data.weather.DayOfWeekItem;
import com.handmark.express.data.weather.LocationItem;
import com.handmark.express.server.SupercallWeather;
import com.handmark.gateway.modules.BaseConfiguration;
import com.handmark.gateway.modules.BaseModule;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GeoLocation;
import com.handmark.mpp.data.GeoLocationListener;
import com.handmark.mpp.data.LocationUtils;
import com.handmark.mpp.data.SharedPreferencesCompat;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.ListActionItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class ModuleAdapterWeather extends BaseModule implements OnAccountCreateListener, Observer, GeoLocationListener {
	final static String TAG = "ModuleAdapterWeather";
	/**
	 * Used both as the account-creation channel and as the name of the shared preferences file.
	 */
	final static String CHANNEL = "WEATHER";
final static String WEATHER_LOCATIONS = "WEATHER_LOCATIONS";
/**
 * Preferences key under which the serialized cache string is stored when a request finishes.
 */
final static String DATA = "DATA";
	/**
	 * Action id carried by the placeholder row the detail view shows when no locations are
	 * configured.
	 */
	final static String ACTION_NO_DATA = "ActionNoData";
private static SharedPreferences mSharedPrefs = null;
	/**
	 * Holds the preferences from the first context passed in; later calls reuse that instance and
	 * ignore their argument.
	 */
	static SharedPreferences getSharedPreferences(Context ctx){
		if (mSharedPrefs == null) {
			mSharedPrefs = ctx.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE);
		}
		return mSharedPrefs;
	}

	/**
	 * Acts as the progress callback for every request this class starts, and also runs posted UI
	 * work on the thread that created it.
	 */
	protected MyHandler mHandler = new MyHandler();
	private class MyHandler extends Handler implements ISupportProgress {

		@Override
		public void onAccountError(MppServerBase ps) {
		}

		@Override
		public void onCommandCompleted(ISupportSupercall sc) {
			// Only a completed account creation is acted on; every other call id is ignored here.
			switch (sc.getCallId()) {
			case SuperCallConstants.AccountCreate:
				ModuleAdapterWeather.this.onCreateSucceeded();
				break;
			}
		}

		@Override
		public void onCommandError(ISupportSupercall sc) {
		}

		@Override
		public void onFinishedProgress(MppServerBase ps, int completionCode) {
			 
			// Runs whenever a request reports finishing, whatever its completion code. It assumes
			// mCache was already set by initCache.
			mCache.lastUpdated = new Date();
			SharedPreferences settings = ModuleAdapterWeather.getSharedPreferences(Configuration.getApplicationContext());
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(DATA, mCache.toString());
			SharedPreferencesCompat.apply(editor);
			
			enable(true);
			// Posted so that updateModules runs on the handler's thread rather than on the
			// request's worker thread.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					updateModules();
				}
				
			});
		}

		@Override
		public void onStartProgress(MppServerBase ps) {
		}

	}

	@Override
	public void initialize(Context ctx) {
		if (Diagnostics.getInstance().isEnabled(3)) {
			Diagnostics.i(TAG, "initialize");
		}
		mName = ctx.getString(R.string.module_weather);
		
		// There are three paths. If the account exists, initCache runs now. If no creation is
		// running, this starts one. If one is already running, this registers for its outcome
		// through onCreateSucceeded or onCreateFailed.
		if (!ExpressSettings.getInstance().isAccountCreated(CHANNEL)) {
			if (!ExpressSettings.getInstance().isAccountCreateInProcess()) {
				// The flag is set before the thread starts, so a second initialize or updateData
				// does not launch a duplicate creation.
				ExpressSettings.getInstance().setAccountCreateInProcess(true);
				final SupercallProxyServer ps = ProxyServerBase.InitializeAcctMgmtRequest(mHandler);
				SuperCallAccountMgmt.RequestAccountCreate(ps, CHANNEL);
				ps.setAllowNoAccount(true);
				new Thread(ps).start();
			}
			else {
				SuperCallAccountMgmt.setOnAccountCreateListener(this);
			}
		}
		else { 
			initCache();
		}
	}
	
private void addCurrentLocation(Context ctx) {
		
		// If location access is not allowed, the configured defaults are added right away.
		// Otherwise the lookup is asynchronous and its result arrives in onLocationChanged.
		if (!LocationUtils.canRequestLocation(ctx)) {
			Diagnostics.w(TAG, "addCurrentLocation - location information not allowed.");
			addBackupDefaultLocations();
		}
		else {
			LocationUtils.requestGeoLocation(ctx, this);
		}
	}
	
	
	/*
	 * stale only when the cached data is stale and the network is available
	 */
	@Override
	public boolean isStale() {
		// Stays false while mCache is null, which is the case before the account exists. Cached
		// data past its age only counts as stale when a network connection is available.
		boolean stale = false;
		if (mCache != null && mCache.isStale()) {
			stale = (Utils.isNetworkConnected() ? true : false);
		}
		return stale;
	}
	
/**
 * Assigned only in initCache, so it is null until an account exists for the channel.
 */
protected LocationCache mCache = null;
	
	public void update() {
		updateData();
	}
	
	public int getCount() {
		// Counts only enabled locations. Positions here index the enabled subset, which getItem
		// maps to an id and then to the item.
		return WeatherConfiguration.getInstance().getEnabledCount();
	}
	
	public Object getItem(int position) {
		return WeatherConfiguration.getInstance().getItem(WeatherConfiguration.getInstance().getEnabledItem(position));
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;
		Object item = getItem(position);
		if (item instanceof LocationWrapper) {
			// A recycled view is reused only if it has the expected root id; anything else is
			// replaced by a fresh inflation.
			if (convertView == null || convertView.getId() != R.id.item_layout) {
				LayoutInflater inflator = LayoutInflater.from(parent.getContext());
				view = inflator.inflate(R.layout.gateway_module_weather, null);
			} else {
				view = convertView;
			}
			
			if (mIsMediumPhone) ((TextView) view.findViewById(R.id.location)).setTextSize(16);

			LocationWrapper itemWrapper = (LocationWrapper)item;
			wireViewForClick(view, itemWrapper.getDisplayLocation());
			
			populateView(itemWrapper, view);
			
		} else {
			// A non-location item leaves view null, so null is returned for that row.
			Diagnostics.w(TAG, "unknown cache item - " + item);
		}
		return view;
	}

	private void populateView(LocationWrapper wrapper, View layout) {
		Context ctx = layout.getContext();
		LocationItem lItem = wrapper.getParsedItem();
		// An item that is not parsed yet leaves the row as inflated or as its recycled content
		// last showed it.
		if (lItem == null)
			return;

		boolean useCelcius = WeatherConfiguration.useCelsius();
		
		ImageView iv = (ImageView) layout.findViewById(R.id.icon);
		if(!Configuration.isXLargeLayout())
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
			params.leftMargin = 0;
			params.rightMargin = 0;
		}

		com.handmark.mpp.data.ImageLoader.displayImage(LocationItem.getImageUrl(lItem.getImage(), true), (Activity)ctx, iv);

		Typeface typeface = Configuration.getHelveticaCondensedFont();
		TextView tv = (TextView) layout.findViewById(R.id.location);
		// Compact padding and text size apply to every layout except xlarge, and except large at
		// medium density.
		if( !Configuration.isXLargeLayout()
			&& !(Configuration.isLargeLayout() && Configuration.isMediumDensity()) )
		{
			tv.setPadding(0, Utils.getDIP(2), 0, 0);
			tv.setTextSize(10f);
		}
		tv.setText(lItem.getLocation());
		tv = (TextView) layout.findViewById(R.id.high_temp);
		if( !Configuration.isXLargeLayout()
			&& !(Configuration.isLargeLayout() && Configuration.isMediumDensity()) )
		{
			tv.setPadding(0, -5, 0, 0);
			tv.setTextSize(24f);
		}
		
		if(typeface != null)
		{
			tv.setTypeface(typeface);
		}
		tv.setText(lItem.getTemperature(useCelcius));
		
		View alertIcon = layout.findViewById(R.id.alert_icon);
		if (lItem.hasAlerts()) {
			alertIcon.setVisibility(View.VISIBLE);
			if (mIsMediumPhone) alertIcon.setPadding(-20,3,0,3);
		}
		else {
			alertIcon.setVisibility(View.GONE);
		}

		LayoutInflater inflator = LayoutInflater.from(ctx);
		LinearLayout ll = (LinearLayout) layout.findViewById(R.id.days_container);
		LinearLayout.LayoutParams params;
		// The number of forecast days depends on size and orientation. Every landscape layout
		// keeps 7 days, large portrait uses 4, and small or normal portrait uses 3. Only the small
		// and normal margins go through Utils.getDIP.
		int segmentsToAdd = 7;
		RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams)ll.getLayoutParams();
		if( Configuration.isXLargeLayout() )
		{
			if( Configuration.isLandscape() )
			{
				layoutparams.leftMargin = 200;
				layoutparams.rightMargin = 200;
			}
			else
			{
				layoutparams.leftMargin = 10;
				layoutparams.rightMargin = 10;
			}
		}
		else if( Configuration.isLargeLayout() ) {
			if( Configuration.isLandscape() )
			{
				layoutparams.leftMargin = 100;
				layoutparams.rightMargin = 100;
			}
			else
			{
				segmentsToAdd = 4;
				layoutparams.leftMargin = 5;
				layoutparams.rightMargin = 0;
			}
		}else // small & normal layout
		{
			if( Configuration.isLandscape() )
			{
				layoutparams.leftMargin = Utils.getDIP(20);
				layoutparams.rightMargin = Utils.getDIP(20);
			}
			else
			{
				segmentsToAdd = 3;
				layoutparams.leftMargin = Utils.getDIP(5);
				layoutparams.rightMargin = Utils.getDIP(0);
			}
		}
		ll.setLayoutParams(layoutparams);
		
		// Day cells are inflated only into an empty container, so a recycled row keeps its
		// existing cells. The loop below assumes the container holds at least segmentsToAdd
		// children.
		if (ll.getChildCount() == 0) {
			for (int i = 0; i < segmentsToAdd; i++) {
				View dView = inflator.inflate(R.layout.gateway_module_weather2, null);
				
				// A zero width with weight 1 splits the strip evenly; with 3 cells, each one takes
				// a third.
				params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
				params.weight = 1;
				dView.setLayoutParams(params);
				
				ll.addView(dView);
			}
			
		}
		
		for (int i = 0; i < segmentsToAdd; i++) {
			View dView = ll.getChildAt(i);
			
			DayOfWeekItem dow = lItem.getDow(i);
			// A missing forecast day is skipped, and that cell keeps whatever it showed before.
			if (dow == null) continue;
			
			tv = (TextView) dView.findViewById(R.id.day_abbr);
			if( tv != null )
			{
				if( !Configuration.isXLargeLayout() )
				{
					tv.setPadding(0, Utils.getDIP(2), 0, 0);
					tv.setTextSize(10f);
				}
				tv.setText(LocationItem.getDOWAbbrev(ctx, dow.DayOfWeek).toUpperCase());
			}
			tv = (TextView) dView.findViewById(R.id.temp1);
			if( tv != null )
			{
				if (mIsMediumPhone) {
					tv.setTextSize(9f);
					tv.setPadding(1, 0, 0, 0);
				}
				else if (!Configuration.isXLargeLayout() && !(Configuration.isLargeLayout() && Configuration.isMediumDensity()) ){
					tv.setPadding(Utils.getDIP(2), 0, 0, 0);
					tv.setTextSize(8f);
				}
				// The high temperature is followed by a degree sign decoded from an HTML entity.
				tv.setText(dow.getHighTemp(useCelcius) + Html.fromHtml("&#176;"));
			}
			tv = (TextView) dView.findViewById(R.id.temp2);
			if( tv != null )
			{
				if (mIsMediumPhone) {
					tv.setTextSize(9f);
					tv.setPadding(1, 0, 0, 0);
				}
				else if (!Configuration.isXLargeLayout() && !(Configuration.isLargeLayout() && Configuration.isMediumDensity()) ) {
					tv.setPadding(Utils.getDIP(2), 0, 0, 0);
					tv.setTextSize(8f);
				}
				tv.setText(dow.getLowTemp(useCelcius) + Html.fromHtml("&#176;"));
			}
			iv = (ImageView) dView.findViewById(R.id.icon);
			if( iv != null )
			{
				if (mIsMediumPhone) {
					RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams)iv.getLayoutParams();
					rparams.width = Utils.getDIP(20);
					rparams.height = Utils.getDIP(20);
				}
				com.handmark.mpp.data.ImageLoader.displayImage(LocationItem.getImageUrl(dow.Image, false), (Activity)ctx, iv);
			}
		}
		
	}

	private ContentViewGroup mModuleViewGroup;

	public View getDetailViewItem(Context ctx) {
		// Each call builds a new group and adapter. The field keeps only the latest group, which
		// setDetailItemCurrent and DetailAdapter.update act on.
		mModuleViewGroup = new ContentViewGroup(ctx);
		mModuleViewGroup.setAdapter(new DetailAdapter());
		return mModuleViewGroup;
	}
	
	private class DetailAdapter extends BaseAdapter implements Observer {
		private static final String TAG = "Weather:DetailAdapter";

		public DetailAdapter() {
			// Registers as a cache observer, so mCache must be non-null before getDetailViewItem
			// is called.
			mCache.addObserver(this);
		}
		
		@Override
		public int getCount() {

			ArrayList<?> items = WeatherConfiguration.getInstance().getItems();
			// Never returns 0: an empty configuration yields a single placeholder row.
			return (items == null || items.size() == 0) ? 1 : items.size();
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
			try {
				ArrayList<?> items = WeatherConfiguration.getInstance().getItems();
				if (items == null || items.size() == 0) {
					// With nothing configured, position is ignored and a tap-to-add action item is
					// returned.
					item = new ListActionItem(null, ACTION_NO_DATA, Configuration.getApplicationContext().getResources().getString(R.string.tap_to_add), -1);
				}
				else {
					// Positions here index every configured item, not only the enabled ones used
					// by the outer getItem.
					String id = ((BaseConfiguration.ConfigItem)items.get(position)).id;
					item = WeatherConfiguration.getInstance().getItem(id);
				}
			}
			catch (Exception e) {
				// On any exception the error is logged and null is returned.
				Diagnostics.e(TAG, e);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			// Ids and view types depend on the cache count rather than the configuration. Type 1
			// marks the empty-cache placeholder, matching the two types declared above.
			return mCache.getCount() == 0 ? -1 : position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return mCache.getCount() == 0 ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			WeatherItemView newView = null;
			try {
				Object o = getItem(position);
				
				if (convertView instanceof WeatherItemView) {
					newView = (WeatherItemView)convertView;
				}
				else {
					newView = new WeatherItemView(parent.getContext());
				}
				
				if (o instanceof LocationWrapper) {
					LocationWrapper locationWrapper = (LocationWrapper) o;
					LocationItem item = locationWrapper.getParsedItem();
					if (item == null) {
						// An unparsed location is shown from its key with plus signs turned into
						// commas, so "Austin+TX+US" becomes "Austin,TX,US".
						item = new LocationItem(locationWrapper.getLocation().replaceAll("\\+", ","));
					}
					newView.initialize(item);
				}
				else {
					// A non-location object, such as the placeholder action item, goes to
					// initialize as it is.
					newView.initialize(o);
				}
			}
			catch (Exception e) {
				Diagnostics.e(TAG, e);
			}
			
			// Null is returned if building the view threw before newView was assigned.
			return newView;
		}

		@Override
		public void update(Observable observable, Object data) {
			Diagnostics.e(TAG, "locations changed");
			
			// When the cache changes, this posts work to the handler's thread. It clears the
			// pages, goes back to the first screen, and notifies so the group rebuilds from the
			// adapter.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mModuleViewGroup.removeAllViews();
					mModuleViewGroup.setCurrentScreen(0);
					DetailAdapter.this.notifyDataSetChanged();
					mModuleViewGroup.invalidate();
				}} );
			

		}
		
	}

	public void onCreateSucceeded() {

		if (Diagnostics.getInstance().isEnabled(3)) {
			Diagnostics.i(TAG, "onCreateSucceeded");
		}
		// Reached through the account-create listener once a creation started elsewhere succeeds.
		initCache();
	}

	public void onCreateFailed() {

		Diagnostics.e(TAG, "onCreateFailed");
		// A failed account creation disables the module; no retry is started here.
		enable(false);
	}

	public void setDetailItemCurrent(final int position) {
		// Posted to the handler's thread. It does nothing if no detail view has been built, and it
		// clears the pages before jumping to position.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mModuleViewGroup != null) {
					mModuleViewGroup.removeAllViews();
					mModuleViewGroup.setCurrentScreen(position);
				}
				
			}
			
		});
		
	}
	
	/*
	 * builds "locality+state+country" or "postal+country" from the location, empty if not resolved
	 */
	public static String onResolveLatLong(GeoLocation location) {

		// The result starts empty and is assigned only once a full key has been built, so any
		// failed step returns "".
		String zip5 = "";
		Context ctx = Configuration.getApplicationContext();
		try {
			final Geocoder geoCoder = new Geocoder(ctx);
			Address currentAddress = null;
			// Makes up to three geocoder attempts with a 400 ms sleep after each miss. An
			// IOException retries. Unparsable coordinates stop at once, since retrying cannot
			// help.
			int tryCount = 3;
			while (geoCoder != null && location != null) {
				if (tryCount < 1) 
					break;
				--tryCount;
				
				try {
					String latString = location.getLatitude();
					String longString = location.getLongitude();
					if (latString != null && longString != null) {
						double lati = Double.parseDouble(latString);
						double longi = Double.parseDouble(longString);
						
						// Asks the geocoder for one address; only the first entry is used.
						final List<Address> addresses = geoCoder.getFromLocation(lati, longi, 1);
						if (addresses != null && addresses.size() > 0) {
							currentAddress = addresses.get(0);
							Diagnostics.i(TAG, "geoCoder found " + currentAddress);
						}
					}
				}
				catch (NumberFormatException nfe) {
					Diagnostics.w(TAG, "number format exception on addCurrentLocation" + nfe.getMessage());
					break;
				}
				catch (IOException ioe) {
					Diagnostics.w(TAG, "Exception getting location " + ioe.getMessage());
				}
				
				if (currentAddress != null)
					break;
				
				try {Thread.sleep(400);} catch (Exception e) {}
				Diagnostics.w(TAG, "No address found, sleeping 400ms and retry");
			}
			if (currentAddress != null) {
				Diagnostics.v(TAG, "" + currentAddress);

				boolean bError = false;
				String stateCode = currentAddress.getAdminArea();
				// The admin area is used only when it is at most two characters. Otherwise the
				// state comes from the second address line; for example, "Texas" is replaced by
				// "TX" taken from "Austin, TX 78701".
				if (stateCode == null || stateCode.length() > 2) {
					stateCode = getStateFromAddressLine(currentAddress.getAddressLine(1));
				}
				StringBuilder sb = new StringBuilder();
				String postal = currentAddress.getPostalCode();
				// Without a state, the postal code is used, as in "78701+US"; with neither, bError
				// leaves the result empty. With a state, the key looks like "Austin+TX+US".
				if (stateCode.length() == 0) {
					if (postal != null && postal.length() > 0) {
						sb.append(postal).append("+");
					}
					else {
						bError = true;
					}
				}
				else {
					sb.append(currentAddress.getLocality()).append("+");
					sb.append(stateCode).append("+");
				}
				if (!bError) {
					sb.append(currentAddress.getCountryCode());
					zip5 = sb.toString(); 
				}
			}
		}
		catch (Exception e) {
			// Any exception, including one from creating the Geocoder, is logged and the method
			// returns an empty string.
			Exception lastException = e;
			while (true)  
			{
				Diagnostics.e(TAG, lastException);
				Diagnostics.w(TAG, "unable to find address");
				try {
					return "";
				}
				catch (Exception otherException) {
					lastException = otherException;
				}
			}
		}

		if (zip5.length() == 0) {
			Diagnostics.w(TAG, "unable to find address");
		}
		return zip5;
	}

	public void onLocationChanged(GeoLocation loc) {

		try {
			// Resolves the key on the calling thread, which can include the retry sleeps. An empty
			// key falls back to the configured defaults instead.
			String location = onResolveLatLong(loc);
			
			if (location != null && location.length() > 0) {
				LocationWrapper newLocation = new LocationWrapper(location);
				Diagnostics.v(TAG, "adding current location " + newLocation);
				LocationCache.getInstance().addLocationItem(newLocation);
			}
			else {
				Diagnostics.w(TAG, "unable to find address");
				addBackupDefaultLocations();
			}
		}
		catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
	}

	// first two upper-case letters from the first comma on, or empty
	static String getStateFromAddressLine(String addressLine) {
		// Worked examples: "Austin, TX 78701" scans ", TX 78701" and yields "TX". "Paris, France"
		// finds only 'F' and yields "". A null line or one with no comma also yields "".
		int indexComma = addressLine == null ? -1 : addressLine.indexOf(",");
		if (indexComma < 0) return "";
		StringBuilder stateCode = new StringBuilder();
		String remaining = addressLine.substring(indexComma);
		for (int i = 0; i < remaining.length() && stateCode.length() < 2; i++) {
			char c = remaining.charAt(i);
			if (Character.isUpperCase(c)) 
				stateCode.append(c);
		}
		return stateCode.length() == 2 ? stateCode.toString() : "";
	}

	private void initCache() {
		// The order matters. Seeding runs before observing, and geolocation seeding is
		// asynchronous, so updateData may find nothing to send. A location added later reaches
		// update(), which refetches when the cache is dirty.
		mCache = LocationCache.getInstance();
		if (mCache.getCount() == 0) {
			addCurrentLocation(Configuration.getApplicationContext());
		}
		mCache.addObserver(this);
		
		// Enables the module at once if the cache already holds updated data, without waiting for
		// the new fetch.
		if (mCache.isUpdated()) {
			enable(true);
		}
		
		updateData();
		
	}
	
	private void addBackupDefaultLocations() {
		
		// Reads a comma-separated property and adds each entry to mCache as written. An empty
		// value adds nothing. The property must be non-null and mCache must be set.
		String confLocations = Configuration.getProperty("myLocations");
		if (confLocations.length() > 0) {
			String [] locations = confLocations.split(",");
			if (locations != null) {
				for (String loc : locations) {
					LocationWrapper lw = new LocationWrapper(loc);
					mCache.addLocationItem(lw);
				}
			}
		}
	}

	private void updateData() {

		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "updateData");
		}
		// With an account, every non-null cached location becomes one request in a single batch,
		// with results delivered to the cache singleton. No thread starts if the batch is empty.
		// Without an account, account creation starts unless one is already in process.
		if (ExpressSettings.getInstance().isAccountCreated(CHANNEL)) {
			final SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(mHandler);

			int count = mCache.getCount();
			for (int i = 0; i < count; i++) {
				LocationWrapper item = mCache.getItem(i);
				if (item != null) {			
					ps.Items.add(new SupercallWeather(item.getLocation(), LocationCache.getInstance()));
				}
			}
			if (ps.Items.size() > 0) {
				new Thread(ps).start();
			}
		}
		else if (!ExpressSettings.getInstance().isAccountCreateInProcess()) {
			ExpressSettings.getInstance().setAccountCreateInProcess(true);
			final SupercallProxyServer ps = ProxyServerBase.InitializeAcctMgmtRequest(mHandler);
			SuperCallAccountMgmt.RequestAccountCreate(ps, CHANNEL);
			ps.setAllowNoAccount(true);
			new Thread(ps).start();
		}
	}

	@Override
	public void update(Observable observable, Object data) {

		// Refetches only when the cache reports itself dirty, but the list is always told to
		// refresh.
		if (mCache.isDirty()) {
			updateData();
		}
		this.notifyDataSetChanged();
		
	}

	@Override
	public int getPositionOf(String id) {
		// Positions come from WeatherConfiguration, the same source getCount and getItem use.
		return WeatherConfiguration.getInstance().getPositionOf(id);
	}

	@Override
	public int getDetailButtonDrawable() {
		return R.drawable.weather_module_button;
	}

}
