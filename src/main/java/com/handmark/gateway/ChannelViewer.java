/*
 * Shows one channel at a time in a swipeable ContentViewGroup, where each screen is a channel's
 * item list, with a header that carries the channel's title, colour, favourite toggle and edit
 * button. onCreate reads the launch extras and any saved state, and onResume then runs the
 * onResume runnable. That runnable builds mAdapter once, positions the pager, registers
 * mDataObserver and starts the staleness timer. The timer in mCheckDataStaleness reposts itself
 * every mExpiredInterval and asks doRefresh to reload the visible list when its data is stale.
 * Data notices and finished swipes both end in setTopGroup, which keeps mChannelId and the active
 * channel in AppSettings in step with the visible screen. resolveChannel and setTopGroup read
 * mAdapter without a null check, so they expect the runnable to have created it.
 */
package com.handmark.gateway;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.gateway.widget.ChannelGuideAdapter;
import com.handmark.gateway.widget.GatewayChannelOverlay;
import com.handmark.gateway.widget.GatewayItemViewer1;
import com.handmark.gateway.widget.GatewayPaneOverlay;
import com.handmark.gateway.widget.ModuleFlipperView;
import com.handmark.gateway.widget.RecentlyViewedAdapter;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.RunnableManager;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ContentAdapter;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.quickaction.QuickActionPopover;
import com.markupartist.android.widget.PullToRefreshListView;

public class ChannelViewer extends BaseViewer implements ContentViewGroup.ViewChangeListener {
	private static final String channel_view = "channel_view";
	private static final String TAG = "ChannelViewer";
	
	/**
	 * Null or empty means the adapter is built from mChannelId alone. Otherwise it is built from
	 * this bookmark id together with mWhichCache.
	 */
	String mBookmarkId = null;
	/**
	 * Cache type used by getCacheIndex and getChannelCache. The intent supplies -1 when it has no
	 * value, and onCreate then resolves the type from the channel's cache.
	 */
	int mWhichCache = 0;
	/**
	 * Selects RecentlyViewedAdapter and stops setTopGroup from adding channels to the recently
	 * viewed list.
	 */
	boolean mRecentlyViewed = false;
	/**
	 * Set only when state was restored, so that onResume runs the setup synchronously instead of
	 * posting it.
	 */
	boolean mSavedInstance = false;

	/**
	 * Created lazily by the onResume runnable and replaced by updateItemsAdapter when a screen's
	 * channel is no longer subscribed. It stays null until the first run.
	 */
	ChannelGuideAdapter mAdapter = null;

	/**
	 * Period of the staleness timer in milliseconds, here 10 seconds. A value of zero or less
	 * makes onCheckStaleData schedule nothing.
	 */
	long mExpiredInterval = 10 * 1000;
	// timestamp when we last started the network retrieval of data for this channel.
	long mTimestamp = 0;

	/**
	 * The first run builds the adapters and pager. Later runs, when mAdapter already exists, only
	 * invalidate the current list for channels where isGoogle() is true, which forces those rows
	 * to be rebuilt. Every run re-registers the data listener and restarts the staleness timer.
	 */
	Runnable onResume = new Runnable() {
		public void run() {
			if (Diagnostics.getInstance().isEnabled(4)) { 
				Diagnostics.e(TAG, "Runnable onResume.run()");	
			}

			final ModuleFlipperView flipper = (ModuleFlipperView) findViewById(R.id.module_flipper);
			if (ModuleFlipperView.isOpen(ChannelViewer.this)) {
				flipper.open();
			}

			if (mAdapter == null) {
				if (mRecentlyViewed) {
					mAdapter = new RecentlyViewedAdapter(false);
					// mAdapter has just been assigned here, so resolveCacheForChannelid asks the
					// new adapter's cache before falling back to the base-class lookup.
					GroupDataCache cache = resolveCacheForChannelid(mChannelId);
					if (cache != null) {
						mWhichCache = cache.getCacheType();
					}
				}
				else {
					if (mBookmarkId == null || mBookmarkId.length() == 0) {
						mAdapter = new ChannelGuideAdapter(mChannelId);
					}
					else {
						mAdapter = new ChannelGuideAdapter(mBookmarkId, mWhichCache); 
					}
				}

				ContentAdapter content = new ContentAdapter(mAdapter);

				// The position is looked up in the guide adapter and applied only after
				// setAdapter, so the screen index refers to the content that was just installed.
				int position = mAdapter.getItemPositionFromChannelId(mChannelId);
				AppSettings.getInstance().setActiveChannel(mChannelId);

				ContentViewGroup container = (ContentViewGroup) findViewById(R.id.content_layout);
				// disable swipe if constrained device
				if (Configuration.isConstrainedDevice()) {
					container.setGesturesEnabled(false);
				}
				container.setViewChangeListener(ChannelViewer.this);
				container.setAdapter(content);
				container.setCurrentScreen(position);
				// This sets the header for the starting channel, and it needs mAdapter, which was
				// assigned above.
				setTopGroup(mChannelId);
			}
			else {
				Channel channel = resolveChannel(mChannelId);
				if (channel != null && channel.isGoogle()) {
					ContentViewGroup contentLayout = (ContentViewGroup) findViewById(R.id.content_layout);
					// Only pull-to-refresh screens are touched. Their adapter is a
					// HeaderViewListAdapter, so the items adapter has to be unwrapped first.
					if (contentLayout != null && contentLayout.getCurrentScreenView() instanceof PullToRefreshListView) {
						PullToRefreshListView listview = (PullToRefreshListView)contentLayout.getCurrentScreenView();
						HeaderViewListAdapter adapter = (HeaderViewListAdapter) listview.getAdapter();
						BaseItemsAdapter itemsadapter = (BaseItemsAdapter) adapter.getWrappedAdapter();
						if (itemsadapter != null) {
							itemsadapter.notifyDataSetInvalidated();
						}
					}
				}
			}

			ItemsDataCache.getInstance().registerDataListener(mDataObserver);
			// The wait is measured from mTimestamp, so after a restore the timer resumes with the
			// part of the interval that was left.
			onCheckStaleData();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Diagnostics.getInstance().isEnabled(4)) { 
			Diagnostics.d(TAG, "onCreate()");
		}
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		setContentView(R.layout.gateway_channel_viewer);

		onLayoutAndSizeViews();

		final ImageView ivSave = (ImageView) findViewById(R.id.favorite);
		ivSave.setOnClickListener(mOnClickFavorite);
		findViewById(R.id.editchannel).setOnClickListener(mOnClickEditchannel);

		mIsFromGuide = false;

		mBookmarkId = getIntent().getStringExtra("BOOKMARKID");
		// -1 marks a missing extra. It is resolved just below from the cache that holds the
		// channel.
		mWhichCache = getIntent().getIntExtra("CACHETOUSE", -1);
		mRecentlyViewed = getIntent().getBooleanExtra("RECENTLYVIEWED", false);
		mChannelId = getIntent().getStringExtra("CHANNELID");

		if (mWhichCache == -1) {
			// mAdapter is still null at this point, so this always falls through to the base-class
			// lookup.
			GroupDataCache cache = resolveCacheForChannelid(mChannelId);
			if (cache != null) {
				mWhichCache = cache.getCacheType();
			}
		}

		if (getIntent().getBooleanExtra("NEWCHANNEL", false)) {
			// Starts background polling with 6 retries for a channel that has just been created.
			// See PollNewDataTask for how the retries are spaced.
			new PollNewDataTask(mChannelId, 6).execute();
		}

		if (mIsMediumPhone) {
			findViewById(R.id.btn_close_divider).setPadding(5, 0, 5, 0);
			findViewById(R.id.btn_close).setPadding(5, 0, 0, 0);

			findViewById(R.id.favorite_divider).setPadding(5, 0, 5, 0);
			findViewById(R.id.favorite).setPadding(0, 0, 5, 0);

			findViewById(R.id.editchannel_divider).setPadding(5, 0, 5, 0);
			findViewById(R.id.editchannel).setPadding(0, 0, 5, 0);
		}

		// restore saved state
		if (savedInstanceState != null) {
			// A restored channel id takes the place of the one from the intent, so the viewer
			// reopens on the channel that was last visible.
			mChannelId = savedInstanceState.getString("channel");
			mTimestamp = savedInstanceState.getLong("timestamp");
			mSavedInstance = true;

			int nextlayout = savedInstanceState.getInt("nextlayout",0);
			// Hands the layout saved by onSaveInstanceState back to GatewayItemViewer1 so that
			// recreated rows use it. When nothing was saved, the value is 0.
			GatewayItemViewer1.setSavedLayout(nextlayout);

			boolean aboutShown = savedInstanceState.getBoolean("about");
			if (aboutShown) {
				showOverlayBackground(false);
				showAbout(false);
			}

			boolean detailsShown = savedInstanceState.getBoolean("app_details");
			if (detailsShown) {
				showOverlayBackground(false);
				showAppDetails(false);
			}
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A widgetId of zero or more means the viewer was opened from a widget. The
			// notification with that same id is then cancelled.
			int fromWidget = intent.getIntExtra("widgetId", -1);
			if (fromWidget >= 0) {
				String channelId = mChannelId;
				EventLog.trackEvent("widget_channelview", channelId);

				// clear the notification
				NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(fromWidget);		 
			}
		}
	}

	@Override
	protected void onResume() {
		if (Diagnostics.getInstance().isEnabled(4)) { 
			Diagnostics.e(TAG, "onResume()");
		}

		super.onResume();
		// The placeholder title stays in place until the runnable's setTopGroup writes the real
		// title.
		if (mAdapter == null) {
			TextView tv = (TextView) findViewById(R.id.channel_name);
			tv.setText(getResources().getString(R.string.loading));
		}

		final ModuleFlipperView flipper = (ModuleFlipperView) findViewById(R.id.module_flipper);
		// Visibility and open state come from the stored flipper settings. An open flipper is
		// reopened later, in the runnable.
		if (ModuleFlipperView.isShown(this)) {
			flipper.setVisibility(View.VISIBLE);
			if (!ModuleFlipperView.isOpen(this)) {
				flipper.close();
			}
		}
		else {
			flipper.setVisibility(View.GONE);
		}

		// After a restore from saved state run the setup immediately,
		// otherwise defer it briefly.
		if (!mSavedInstance) {
			mHandler.postDelayed(onResume, 200);
		} 
		else {
			onResume.run();
		}
	}

	@Override
	protected void onPause() {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "onPause()");
		}

		final ModuleFlipperView modules = (ModuleFlipperView) findViewById(R.id.module_flipper);
		// The staleness timer stops while the viewer is paused. The onResume runnable restarts it
		// through onCheckStaleData.
		modules.pause();
		mHandler.removeCallbacks(mCheckDataStaleness);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "onDestroy()");
		}

		// The list holds listeners weakly, so without this a destroyed viewer would still take
		// data notices until it is collected.
		ItemsDataCache.getInstance().unregisterDataListener(mDataObserver);

		// Bitmaps are released on up to three screens: the current one and its neighbours on
		// either side.
		ContentViewGroup contentLayout = (ContentViewGroup) findViewById(R.id.content_layout);
		if (contentLayout != null) {
			if (contentLayout.getCurrentScreenView() instanceof ListView) {
				clearAdapterImages((ListView) contentLayout.getCurrentScreenView());
			}
			if (contentLayout.getNextScreenView() instanceof ListView) {
				clearAdapterImages((ListView) contentLayout.getNextScreenView());
			}
			if (contentLayout.getPrevScreenView() instanceof ListView) {
				clearAdapterImages((ListView) contentLayout.getPrevScreenView());
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// mTimestamp is saved so that after a restore the staleness timer continues its interval
		// instead of starting a new one.
		outState.putLong("timestamp", mTimestamp);
		outState.putString("channel", mChannelId);

		// Any exception here, including a failed cast when the adapter is not a
		// GatewayItemViewer1, is only logged. The timestamp and channel are already stored by
		// then.
		try {
			// Save the next layout in use so it can be restored when the views
			// are recreated.
			ContentViewGroup contentLayout = (ContentViewGroup) findViewById(R.id.content_layout);
			View listview = contentLayout.getCurrentScreenView();
			// PullToRefreshListView is tested first because it is itself a ListView, and its
			// adapter arrives wrapped in a HeaderViewListAdapter.
			if (listview instanceof PullToRefreshListView) {
				GatewayItemViewer1 wrappedAdapter = null;
				HeaderViewListAdapter adapter = (HeaderViewListAdapter)((PullToRefreshListView)listview).getAdapter();
				if (adapter != null) {
					wrappedAdapter = (GatewayItemViewer1)adapter.getWrappedAdapter();
				}
				if (wrappedAdapter != null) {
					outState.putInt("nextlayout", wrappedAdapter.getNextLayoutInUse());
				}
			}
			else if (listview instanceof ListView) {
				GatewayItemViewer1 wrappedAdapter;
				wrappedAdapter = (GatewayItemViewer1)((ListView)listview).getAdapter();
				if (wrappedAdapter != null) {
					outState.putInt("nextlayout", wrappedAdapter.getNextLayoutInUse());
				}
			}
		}
		catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
	}

	@Override
	protected int getCacheIndex(Channel channel) {
		return mWhichCache;
	}

	/**
	 * The ids are consecutive from Menu.FIRST and also serve as the order of the items in the
	 * menu.
	 */
	private static final int MENU_ID_REFRESH = Menu.FIRST;
	private static final int MENU_ID_HOME = Menu.FIRST + 1;
	private static final int MENU_ID_ABOUT = Menu.FIRST + 2;
	private static final int MENU_ID_EDIT = Menu.FIRST + 3;
	private static final int MENU_ID_FAV = Menu.FIRST + 4;
	private static final int MENU_ID_TICKER = Menu.FIRST + 5;

	/**
	 * For a subscribed channel this shows a popover with one remove action, and unsubscribing
	 * happens only when that action is tapped. For an unsubscribed channel it subscribes at once
	 * and switches the icon.
	 */
	View.OnClickListener mOnClickFavorite = new View.OnClickListener() {
		public void onClick(final View v) {

			final ImageView iv = (ImageView) findViewById(R.id.favorite);
			if (GroupDataCache.getInstance().channelIsSubscribed(mChannelId)) {

				// When called with v == null, a subscribed channel is
				// not removed and only the error is logged.
				if (v == null){
					Diagnostics.e(TAG, "mOnClickFavorite.onClick(), v == null");
				}
				else{

					final View rView = LayoutInflater.from(ChannelViewer.this).inflate(R.layout.quickaction_removefav, null);

					// The popover is anchored to v, which is why a null v is rejected above.
					final QuickActionPopover qa = new QuickActionPopover(v);
					rView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// This v is the popover view and shadows the outer parameter. The icon
							// is switched before unsubscribing, and then the popover is dismissed.
							iv.setImageResource(R.drawable.fav_off);
							unsubscribeChannel(mChannelId);
							qa.dismiss();
						}
					});
					qa.setSingleActionView(rView);
					qa.show();
				}
			}
			else {
				iv.setImageResource(R.drawable.fav_on);
				subscribeChannel(mChannelId);
			}

		}
	};

	View.OnClickListener mOnClickEditchannel = new View.OnClickListener() {
		public void onClick(View v) {
			// The v parameter is never read, so the menu handler can call this listener with null.
			Intent intent = Home.getDialogIntent();
			intent.putExtra("ACTIVITYCONTROLLER",	"com.handmark.gateway.controller.GatewayCreateChannel");
			intent.putExtra("LAYOUT_ID", R.layout.gateway_create_channel);
			intent.putExtra("CHANNELID", mChannelId);
			startActivity(intent);
		}
	};

	/**
	 * The runnable reposts itself before refreshing, so the periodic check goes on even when
	 * doRefresh returns early. Setting mTimestamp to the current time lets onCheckStaleData work
	 * out the remaining wait after a pause.
	 */
	protected Runnable mCheckDataStaleness = new Runnable() {
		public void run() {
			// show memory heap info
			if (Diagnostics.getInstance().isEnabled(5)) {
				// Byte counts are divided by 1048576 to give megabytes; for example, 5242880 bytes
				// prints as 5.0000 MB.
				double usedMegs = (double) Debug.getNativeHeapAllocatedSize() / (1024.0 * 1024.0);
				double heapFree = (double) Debug.getNativeHeapFreeSize() / (1024.0 * 1024.0);
				double heapTotal = (double) Debug.getNativeHeapSize() / (1024.0 * 1024.0);
				String usedMegsString = String.format(" - Memory Used: %6.4f MB / %6.4f MB free / %6.4f MB total", usedMegs, heapFree, heapTotal);
				Diagnostics.v("MEMORY REPORT", usedMegsString);
			}

			if (Diagnostics.getInstance().isEnabled(4)) {
				Diagnostics.d(TAG, "mCheckDataStaleness ");
			}
			ChannelViewer.this.mHandler.postDelayed(mCheckDataStaleness, mExpiredInterval);
			mTimestamp = System.currentTimeMillis();
			onHandleCheckStaleData();
		}
	};

	// Schedules the mCheckDataStaleness timer for the time remaining
	// until the current interval expires.
	protected void onCheckStaleData() {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "onCheckStaleData");
		}
		// Any pending tick is removed first, so calling this on every resume never leaves two
		// timers running.
		mHandler.removeCallbacks(mCheckDataStaleness);
		if (mExpiredInterval > 0) {
			// For example, with an interval of 10000 and a last run 3000 ms ago, the remaining
			// wait is 7000. If more than 10000 ms have passed, as with the initial mTimestamp of
			// 0, the result goes negative and is clamped to 0, so the check runs at once.
			long remaining = mExpiredInterval - (System.currentTimeMillis() - mTimestamp);
			if (remaining < 0) {
				remaining = 0;
			}
			if (Diagnostics.getInstance().isEnabled(4)) {
				Diagnostics.d(TAG, "postDelayed(mCheckDataStaleness) remaining=" + remaining);
			}
			mHandler.postDelayed(mCheckDataStaleness, remaining);
		}
	}

	// timer expired for channel. refresh contents if stale.
	protected void onHandleCheckStaleData() {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "onHandleCheckStaleData");
		}
		doRefresh(false);
	}


	/**
	 * Only a pull-to-refresh screen can be refreshed. Nothing happens when there is no bookmark
	 * item or a load is still pending. bForce skips the staleness test but not the pending test.
	 */
	protected void doRefresh(boolean bForce) {
		ContentViewGroup contentLayout = (ContentViewGroup) findViewById(R.id.content_layout);
		View listview = contentLayout.getCurrentScreenView();
		if (listview instanceof PullToRefreshListView) {
			PullToRefreshListView pulltorefresh = (PullToRefreshListView)listview;
			Channel channel = resolveChannel(mChannelId);
			if (channel != null) {
				BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemByChannel(channel);
				if (bItem == null || bItem.isStillPending()) {
					return;
				}

				boolean bIsStale = false;
				if (channel.isCustom()) {
					// Custom channels count as stale only while the network is connected and
					// CustomDataManager reports their attributes as stale. Other channels use the
					// bookmark item's own flag.
					bIsStale = ((Utils.isNetworkConnected() && CustomDataManager.getInstance().isContentStale(channel.getAttributes())));
				} else {
					bIsStale = bItem.isStale();
				}
				if (bIsStale || bForce) {
					// this forces a pending refresh
					bItem.setLastUpdatedPending();

					// This puts the list into its refreshing state and fires its refresh.
					// updateItemsAdapter later calls onRefreshComplete once data for this channel
					// arrives.
					pulltorefresh.prepareForRefresh();
					pulltorefresh.onRefresh();
				}
			}
		}
	}

	/**
	 * The adapter's cache is preferred. The static GroupDataCache lookup is used only when the
	 * adapter has no cache. mAdapter must be non-null here.
	 */
	Channel resolveChannel(String channelid) {
		GroupDataCache cache = mAdapter.getCache();
		Channel found = null;
		if (cache != null) {
			found = cache.getChannelById(channelid);
		}
		else {
			found = GroupDataCache.resolveChannel(channelid);
		}
		return found;
	}

	@Override
	GroupDataCache resolveCacheForChannelid(String channelid) {
		GroupDataCache cache = null;

		if (mAdapter != null) {
			cache = mAdapter.getCache();
		}

		if (cache == null) {
			cache = super.resolveCacheForChannelid(channelid);
		}

		return cache;
	}

	@Override
	public void onFinishedScroll(View v) {
		if (v == null) {
			return;
		}

		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "onFinishedScroll");	
		}

		// The active channel is read before setTopGroup changes it, so the queued requests
		// cancelled here are those tagged with the channel being left.
		RunnableManager.getInstance().removeRequestsWithTag(AppSettings.getInstance().getActiveChannel());
		BaseItemsAdapter wrappedAdapter = null;
		if (v instanceof PullToRefreshListView) {
			HeaderViewListAdapter adapter = (HeaderViewListAdapter)((PullToRefreshListView)v).getAdapter();
			if (adapter != null) {
				wrappedAdapter = (BaseItemsAdapter)adapter.getWrappedAdapter();
			}
		}
		else if (v instanceof ListView) {
			wrappedAdapter = (BaseItemsAdapter)((ListView)v).getAdapter();
		}
		if (wrappedAdapter != null) {
			setTopGroup(wrappedAdapter.getChannelId());
			// After the header has moved to the new channel, the screen now in view is checked for
			// staleness.
			onHandleCheckStaleData();

			// insert ads when scrolling
			wrappedAdapter.insertAds();
			wrappedAdapter.setActiveChannelFlag(true);
			wrappedAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected GroupDataCache getChannelCache() {
		return GroupDataCache.getInstance(mWhichCache);
	}

	// sets currently top viewable channel
	void setTopGroup(String channelId) {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "setTopGroup channelId=" + channelId);
		}
		if (channelId == null || channelId.length() == 0) {
			Diagnostics.e(TAG, "setTopGroup, channelId is empty");
			return;
		}
		EventLog.trackEvent(channel_view, channelId);

		String title = null;
		int color = Color.WHITE;

		final TextView tv = (TextView) findViewById(R.id.channel_name);
		GatewayChannelOverlay overlay = (GatewayChannelOverlay) findViewById(R.id.channel_overlay);

		// When the item is neither a Bookmark nor a Channel, the title text stays as it was.
		int position = mAdapter.getItemPositionFromChannelId(channelId);
		Object item = mAdapter.getItem(position);
		if (item instanceof Bookmark ) {
			Bookmark bookmark = (Bookmark) item;
			title = bookmark.getTitle();
			tv.setText(title);

			color = bookmark.getColor();
		}
		else if (item instanceof Channel) {
			Channel channel = (Channel) item;
			title = channel.getTitle();
			tv.setText(title);

			color = channel.getColor();
		}

		// Color.WHITE is 0xFFFFFFFF, which is -1 as an int. So both the untouched default and an
		// item whose colour is white fall back to the colour resolved by channel id.
		if (color == -1) {
			color = GroupDataCache.resolveChannelColor(channelId);
		}

		overlay.setChannelColor(color);
		overlay.invalidate();

		boolean bIsSubscribed = GroupDataCache.getInstance().channelIsSubscribed(channelId);
		final ImageView iv = (ImageView) ChannelViewer.this.findViewById(R.id.favorite);

		if (bIsSubscribed) {
			iv.setImageResource(R.drawable.fav_on);
		}
		else {
			iv.setImageResource(R.drawable.fav_off);
		}

		// they can edit channels that they've created.
		View editLayout = findViewById(R.id.editchannel_layout);
		if (GroupDataCache.isCreatedByMe(channelId) == true) {
			editLayout.setVisibility(View.VISIBLE);
		}
		else {
			editLayout.setVisibility(View.GONE);
		}

		// favorite toggle is hidden for own channels and for saved items
		View favLayout = findViewById(R.id.favorite_layout);
		if (!GroupDataCache.isCreatedByMe(channelId) && !channelId.equals("FSAVED")) {   
			favLayout.setVisibility(View.VISIBLE);
		}
		else {
			// INVISIBLE keeps the favourite slot's space in the header, whereas the edit control
			// uses GONE and gives up its space.
			favLayout.setVisibility(View.INVISIBLE);
		}

		if (mRecentlyViewed == false) {
			// The saved-items channel "FSAVED" is never added to the recently viewed list, and
			// while it is shown, the title click is removed.
			if (channelId.equals("FSAVED") == false) {
				AppSettings.getInstance().addRecentlyViewed(channelId);
			}
		}

		GatewayChannelOverlay ngo = (GatewayChannelOverlay)findViewById(R.id.channel_overlay);
		if (ngo != null) {
			if (channelId.equals("FSAVED")) {
				ngo.setOnClickListener(null);
			}
			else {
				ngo.setOnClickListener(mOnClickTitle);	
			}
		}

		AppSettings.getInstance().setActiveChannel(channelId);
		mChannelId = channelId;
	}

	/**
	 * Only the child rows currently attached to the list are visited. Each pane from pane1 to
	 * pane4 that a row contains has its overlay bitmap set to null, and a pane is expected to hold
	 * a gateway_pane_overlay.
	 */
	void clearAdapterImages(ListView listview) {
		if (Diagnostics.getInstance().isEnabled(3)) {
			Diagnostics.i(TAG, "clearAdapterImages");
		}

		if (listview != null) {
			int count = listview.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = listview.getChildAt(i);
				View pane = null;
				GatewayPaneOverlay npo = null;
				pane = v.findViewById(R.id.pane1);

				if (pane != null ) {
					npo = (GatewayPaneOverlay)pane.findViewById(R.id.gateway_pane_overlay);
					npo.setImageBitmap(null);
				}

				pane = v.findViewById(R.id.pane2);
				if (pane != null ) {
					npo = (GatewayPaneOverlay)pane.findViewById(R.id.gateway_pane_overlay);
					npo.setImageBitmap(null);
				}

				pane = v.findViewById(R.id.pane3);
				if (pane != null ) {
					npo = (GatewayPaneOverlay)pane.findViewById(R.id.gateway_pane_overlay);
					npo.setImageBitmap(null);
				}

				pane = v.findViewById(R.id.pane4);
				if (pane != null ) {
					npo = (GatewayPaneOverlay)pane.findViewById(R.id.gateway_pane_overlay);
					npo.setImageBitmap(null);
				}
			}
		}
	}

	private MenuItem.OnMenuItemClickListener mMenuItemClicked = new MenuItem.OnMenuItemClickListener() {
		public boolean onMenuItemClick(MenuItem item) {
			boolean handled = false;

			// Returns true for the six known ids and false for any other id.
			switch (item.getItemId()) {
			case MENU_ID_REFRESH:
				doRefresh(true);
				handled = true;
				break;
			case MENU_ID_HOME:
				Intent intent = new Intent();
				intent.setClass(ChannelViewer.this, Home.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				handled = true;
				break;
			case MENU_ID_ABOUT:
				showChannelInfo();
				handled = true;
				break;
			case MENU_ID_EDIT:
				mOnClickEditchannel.onClick(null);
				handled = true;
				break;
			case MENU_ID_FAV:
				// The real favourite view is passed in so that the remove popover has an anchor.
				mOnClickFavorite.onClick(findViewById(R.id.favorite));
				handled = true;
				break;
			case MENU_ID_TICKER: {
				// This flips the stored shown flag. When the ticker is shown again, it is opened
				// or closed to match its stored open state.
				final boolean isShown = !ModuleFlipperView.isShown(ChannelViewer.this);
				ModuleFlipperView.setShown(ChannelViewer.this, isShown);
				final ModuleFlipperView flipper = (ModuleFlipperView) findViewById(R.id.module_flipper);
				if (isShown == true) {
					flipper.setVisibility(View.VISIBLE);
					if (ModuleFlipperView.isOpen(ChannelViewer.this)) {
						flipper.open();
					}
					else {
						flipper.close();
					}
				}
				else {
					flipper.setVisibility(View.GONE);
				}
			}
			handled = true;
			break;
			default:
				break;
			}

			return handled;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean handled = false;
		// Tablets get no menu items, and returning false leaves the options menu unshown.
		if (!mIsTabletDevice) {
			MenuItem item;

			item = menu.add(0, MENU_ID_REFRESH, MENU_ID_REFRESH, R.string.refresh);
			item.setIcon(getResources().getDrawable(R.drawable.ic_menu_refresh));
			item.setOnMenuItemClickListener(mMenuItemClicked);

			item = menu.add(0, MENU_ID_HOME, MENU_ID_HOME, R.string.home);
			item.setIcon(getResources().getDrawable(R.drawable.ic_menu_home));
			item.setOnMenuItemClickListener(mMenuItemClicked);

			item = menu.add(0, MENU_ID_ABOUT, MENU_ID_ABOUT, R.string.about);
			item.setIcon(getResources().getDrawable(R.drawable.ic_menu_about));
			item.setOnMenuItemClickListener(mMenuItemClicked);

			item = menu.add(0, MENU_ID_EDIT, MENU_ID_EDIT, R.string.edit_channel);
			item.setIcon(getResources().getDrawable(R.drawable.ic_menu_edit_ch));
			item.setOnMenuItemClickListener(mMenuItemClicked);

			// The title and icon here are initial values. onPrepareOptionsMenu resets them before
			// each display from the channel's current state.
			item = menu.add(0, MENU_ID_FAV, MENU_ID_FAV, R.string.remove_from_favorites);
			item.setIcon(getResources().getDrawable(R.drawable.ic_menu_fav_remove));
			item.setOnMenuItemClickListener(mMenuItemClicked);

			item = menu.add(0, MENU_ID_TICKER, MENU_ID_TICKER, R.string.hide_ticker);
			item.setOnMenuItemClickListener(mMenuItemClicked);
			item.setIcon(getResources().getDrawable(R.drawable.ic_menu_hide_show_tick));

			handled = true;
		}
		else {
			handled = false;
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean handled = false;
		if (!mIsTabletDevice) {
			MenuItem eItem = menu.findItem(MENU_ID_EDIT);
			MenuItem fItem = menu.findItem(MENU_ID_FAV);

			// own channels can be edited, others added to or removed from favorites
			if (GroupDataCache.isCreatedByMe(mChannelId)) {
				eItem.setTitle(R.string.edit_channel);
				eItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_edit_ch));
				eItem.setVisible(true);

				fItem.setVisible(false);
			}
			else if (GroupDataCache.getInstance().channelIsSubscribed(mChannelId)) {
				eItem.setVisible(false);

				fItem.setVisible(true);
				fItem.setTitle(R.string.remove_from_favorites);
				fItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_fav_remove));
			}
			else {
				eItem.setVisible(false);

				fItem.setVisible(true);
				fItem.setTitle(R.string.add_to_favorites);
				fItem.setIcon(getResources().getDrawable(R.drawable.ic_menu_fav_add));
			}

			MenuItem item = menu.findItem(MENU_ID_TICKER);
			if (ModuleFlipperView.isShown(this)) {
				item.setTitle(R.string.hide_ticker);
			}
			else {
				item.setTitle(R.string.show_ticker);
			}

			handled = true;
		}
		else {
			handled = false;
		}
		return handled;
	}

	ItemsDataCache.DataAvailableListener mDataObserver = new ItemsDataCache.DataAvailableListener() {
		public void onDataAvailable(final String channelid) {
			if (Diagnostics.getInstance().isEnabled(4)) {  
				Diagnostics.e(TAG, "mDataObserver.onChanged()");
			}
			// The update is posted to mHandler so that views are touched from the handler's
			// thread.
			mHandler.post(new Runnable() {
				public void run() {
					ContentViewGroup contentLayout = (ContentViewGroup) findViewById(R.id.content_layout);
					// The && chain stops at the first false result. A false result means the
					// adapter was rebuilt, so the remaining screens are skipped and requestLayout
					// is not called.
					if (updateItemsAdapter(contentLayout.getCurrentScreenView(), channelid) &&
							updateItemsAdapter(contentLayout.getNextScreenView(), channelid) &&
							updateItemsAdapter(contentLayout.getPrevScreenView(), channelid)) {
						contentLayout.requestLayout();
					}
				}
			});
		}
	};

	/**
	 * Returns true when the view is not a pull-to-refresh list, or when its channel is subscribed
	 * in its cache. It reloads items only for the notified channel. In every other case it
	 * rebuilds mAdapter and returns false.
	 */
	private boolean updateItemsAdapter(View contentview, String channelid) {
		if (Diagnostics.getInstance().isEnabled(3)) { 
			Diagnostics.i(TAG, "updateItemsAdapter channelid=" + channelid);
		}
		boolean handled = false;
		if (contentview instanceof PullToRefreshListView) {
			PullToRefreshListView listview = (PullToRefreshListView)contentview;
			HeaderViewListAdapter adapter = (HeaderViewListAdapter)listview.getAdapter();
			BaseItemsAdapter itemsadapter = (BaseItemsAdapter)adapter.getWrappedAdapter();
			if (itemsadapter != null) {
				String cId = itemsadapter.getChannelId();
				// The favourite icon is refreshed only for the visible channel's list, and only
				// while the icon is visible.
				if (cId.equals(mChannelId)) {
					ImageView iv = (ImageView) findViewById(R.id.favorite);
					if (iv.getVisibility() == View.VISIBLE) {
						if (GroupDataCache.getInstance().channelIsSubscribed(mChannelId)) {
							iv.setImageResource(R.drawable.fav_on);
						}
						else {
							iv.setImageResource(R.drawable.fav_off);
						}
					}
				}

				GroupDataCache cache = resolveCacheForChannelid(cId);
				if (cache != null) {
					if (cache.channelIsSubscribed(cId)) {
						if (cId.equals(channelid)) {
							itemsadapter.updateAvailableItems(true);
							itemsadapter.notifyDataSetChanged();
							listview.onRefreshComplete();
						}
						return true;
					}
				}
			}

			ContentViewGroup contentLayout = (ContentViewGroup) findViewById(R.id.content_layout);
			// keep the current screen position
			int position = contentLayout.getCurrentScreen();
			// recreate the adapter
			if (mRecentlyViewed) {
				mAdapter = new RecentlyViewedAdapter(false);
			}
			else if (mBookmarkId == null || mBookmarkId.length() == 0) {
				mAdapter = new ChannelGuideAdapter(mChannelId);
			}
			else {
				mAdapter = new ChannelGuideAdapter(mBookmarkId, mWhichCache);
			}

			ContentAdapter content = new ContentAdapter(mAdapter);

			// For example, with 5 screens a current position of 4 resets to 0, while 3 is kept.
			if (position >= content.getCount() - 1) {
				position = 0;
			}

			Object item = mAdapter.getItem(position);
			if (item instanceof Bookmark) {
				Bookmark bookmark = (Bookmark) item;
				String channelId = bookmark.getChannelId();
				contentLayout.setAdapter(content);
				contentLayout.setCurrentScreen(position);
				setTopGroup(channelId);
			}
			else if (item instanceof Channel) {
				Channel channel = (Channel) item;
				String channelId = channel.getId();
				contentLayout.setAdapter(content);
				contentLayout.setCurrentScreen(position);
				setTopGroup(channelId);
			}

			// If the rebuilt adapter is empty, the viewer closes instead of showing nothing.
			if (content.getCount() == 0) {
				Diagnostics.w(TAG, "Content adapter empty after refresh.");
				finish();
			}
		}
		else {
			handled = true;
		}
		return handled;
	}  

	/**
	 * Carries the channel and remaining retry count so that a delayed handler post can start the
	 * next PollNewDataTask.
	 */
	private class NewChannelRunnable implements Runnable {
		String mChannelID;
		int mRetriesRemaining;

		public NewChannelRunnable(String channelid, int retry) {
			mChannelID = channelid;
			mRetriesRemaining = retry;
		}

		public void run() {
			new PollNewDataTask(mChannelID, mRetriesRemaining).execute();
		}
	}

	/**
	 * Fetches the channel in the background and, if the result has no items while retries remain
	 * and the network is up, polls again 10000 ms later with one fewer retry. Starting at 6, this
	 * allows at most 7 fetches.
	 */
	private class PollNewDataTask extends AsyncTask<Void, Void, Void> {
		MppRSS ps;
		String mChannelID;
		int mRetriesRemaining;

		public PollNewDataTask(String channelid, int retry) {
			mChannelID = channelid;
			mRetriesRemaining = retry;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (Diagnostics.getInstance().isEnabled(4)) { 
				Diagnostics.e(TAG, "PollNewDataTask.doInBackground");
			}
			ps = new MppRSS(null, mChannelID, GroupDataCache.getInstance() );
			// MppRSS runs synchronously on the background thread, and ps is kept so onPostExecute
			// can check it for a response error.
			ps.run();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (Diagnostics.getInstance().isEnabled(4)) { 
				Diagnostics.e(TAG, "PollNewDataTask.onPostExecute");
			}
			// No retry is scheduled after a response error, or when no bookmark item exists for
			// the channel.
			if (ps.isResponeError() == false) {
				BookmarkItem results = ItemsDataCache.getInstance().getBookmarkItemById(mChannelID);
				if (results != null ) {
					if (results.getItemsCount() == 0 &&
							mRetriesRemaining > 0 &&
							Utils.isNetworkConnected()) {
						Diagnostics.e("PollNewDataTask", "no data returned, retrying");
						--mRetriesRemaining;
						mHandler.postDelayed(new NewChannelRunnable(mChannelID, mRetriesRemaining), 10000);
					}
				}
			}
		}
	}
}
