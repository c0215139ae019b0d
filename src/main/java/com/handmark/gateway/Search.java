/*
 * Runs a search screen with one text field and two tabs: stories, backed by search bookmark "100",
 * and channels. Each edit cancels any pending search, and text of three or more characters
 * schedules mStartSearch on mHandler one second later. mStartSearch starts a SearchTask that runs
 * MppSearch off the UI thread and retries failed or empty responses. Channel results go straight
 * into mChannelAdapter, while story results reach mContentAdapter through the mDataObserver cache
 * listener. The static terms and selected tab outlive the activity, and onResume uses them to
 * restore or reset results.
 */
package com.handmark.gateway;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.handmark.gateway.controller.BaseDialogController;
import com.handmark.gateway.widget.ChannelGuideAdapter;
import com.handmark.gateway.widget.GatewayItemViewer1;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppSearch;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.BaseItemsAdapter;

public class Search extends BaseViewer
{
	/**
	 * Tag used for every Diagnostics log call in this class except the two retry messages.
	 */
	private static final String TAG = "Search";
	private static final String channel_view = "channel_view";

	/**
	 * Built for bookmark id "100", the same id SearchTask reads story results from and the clear
	 * button notifies.
	 */
	private GatewayItemViewer1 mContentAdapter = new GatewayItemViewer1("100");
	/**
	 * Filled only by setSearchResults in SearchTask.onPostExecute, and emptied by text changes,
	 * the clear button and onResume.
	 */
	private ChannelGuideAdapter mChannelAdapter = new ChannelGuideAdapter(null, "");
	private	EditText	mSearchText = null;
	/**
	 * Number of searches begun by showProgress and not yet ended by hideProgress; the spinner
	 * stays up while this is above zero.
	 */
	private int mSearchesInProgress = 0;
	/**
	 * Static, so it survives activity recreation; it holds the last term searched on either tab.
	 */
	private static String searchTerm = "";
	/** The term the Stories list (the search bookmark "100") was last searched with. */
	private static String storiesTerm = "";
	/**
	 * Static; the SearchTask constructor reads it to choose between a channel search and a story
	 * search.
	 */
	private static int selectedTab = R.id.content_tab;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
			        		WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		setContentView(R.layout.gateway_search);

		onLayoutAndSizeViews();

		View cancelBtn = findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(mOnClickExit);
		BaseDialogController.updateTitleButtonItem(cancelBtn, R.string.cancel);
		// Search field text size is 16 on xlarge devices or large medium-density devices, and 12
		// otherwise.
		float textsize = 12.0f;
		if(mIsXLargeDevice) {
			textsize = 16.0f;
		}
		else if(mIsLargeDevice && mIsMediumDensity) {
			textsize = 16.0f;
		}
		mSearchText = (EditText)findViewById(R.id.searchbar_text);
		mSearchText.addTextChangedListener(mSearchTextWatcher);
		mSearchText.setOnKeyListener(mSearchKeyListner);
		mSearchText.setBackgroundDrawable(null);
		mSearchText.setTextSize(textsize);

		if(!mIsTabletDevice) {

			View dialog_hdr = findViewById(R.id.dialog_title_bar);
			if(dialog_hdr != null) {				
				{
					dialog_hdr.setBackgroundResource(R.drawable.gateway_create_channel_header_background_phone);
				}
			}
		}

			View dialog_hdr = findViewById(R.id.dialog_title_bar);
		// Title bar height is 42 pixels on medium phones, 56 at medium density, and otherwise 37
		// dip converted by Utils.getDIP.
		if(dialog_hdr != null) {
			if(mIsMediumPhone) {
				dialog_hdr.getLayoutParams().height = 42;
			}
			else if(mIsMediumDensity){
				dialog_hdr.getLayoutParams().height = 56;
			}
			else {
				dialog_hdr.getLayoutParams().height = Utils.getDIP(37.0);
			}
		}

		View view = findViewById(R.id.search_bar);
		if(view != null) {
			
			
			// On medium phones the bar stretches from the cancel button to the right edge but also
			// gets a fixed width of 125 in portrait or 225 in landscape; other devices get 500 on
			// xlarge, stretch in portrait, or 500 or 400 in landscape.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
			if(mIsMediumPhone) {
				dialog_hdr = findViewById(R.id.dialog_title_bar);
				dialog_hdr.getLayoutParams().height = 42;
				RelativeLayout.LayoutParams cancelBtnParams = (RelativeLayout.LayoutParams)cancelBtn.getLayoutParams();
				cancelBtnParams.leftMargin = 10;
				cancelBtnParams.width = 70;
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.addRule(RelativeLayout.RIGHT_OF, R.id.cancel_btn);
				params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
				params.leftMargin = 20;
				params.rightMargin = 10;
				if(Configuration.isPortrait()) {
					mSearchText.setHint(R.string.search);
					params.width = 125;
				}
				else {
					params.width = 225;
				}
			}
			else if(mIsXLargeDevice) {
				params.width = 500;
			}
			else {
				if(mIsXHighDensity) {
					findViewById(R.id.cancel_btn).getLayoutParams().width = Utils.getDIP(67.0);
				}
				if(mIsPortrait) {
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.addRule(RelativeLayout.RIGHT_OF, R.id.cancel_btn);
					params.leftMargin = 20;
					params.rightMargin = 20;
				}
				else if(mIsLargeDevice) {
					params.width = 500;
				}
				else {
					params.width = 400;
				}
			}
		}

		// textsize is reused for the two tab buttons: 22 on the larger screens, 16 elsewhere.
		if(mIsXLargeDevice || mIsLargeDevice && mIsMediumDensity) {
			textsize = 22.0f;
		}
		else {
			textsize = 16.0f;
		}
		RadioGroup group = (RadioGroup)findViewById(R.id.content_status_group);
		// The listener is attached before check, so if check changes the selection,
		// mOnTopTabChanged sets selectedTab, the colors and list visibility.
		group.setOnCheckedChangeListener(mOnTopTabChanged);	
		group.check(R.id.content_tab);
		
		RadioButton button = (RadioButton)findViewById(R.id.content_tab);
		button.setTypeface(Configuration.getHelveticaCondensedFont());
		button.setTextSize(textsize);

		button = (RadioButton)findViewById(R.id.channels_tab);
		button.setTypeface(Configuration.getHelveticaCondensedFont());
		button.setTextSize(textsize);

		// On phones the tab bar is 46 dip and each button 40 dip; in portrait a zero width with
		// weight 1 makes the two buttons split the width equally.
		if(!mIsTabletDevice)
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)group.getLayoutParams();
			params.height = Utils.getDIP(46.0);
			
			button = (RadioButton)findViewById(R.id.content_tab);
			LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams)button.getLayoutParams();
			lparams.height = Utils.getDIP(40.0);
			
			if(mIsPortrait)
			{
				
				lparams.width = 0;
				lparams.weight = 1.0f;
				lparams.leftMargin = Utils.getDIP(13.0);
			}
			
			button = (RadioButton)findViewById(R.id.channels_tab);
			lparams = (LinearLayout.LayoutParams)button.getLayoutParams();
			lparams.height =  Utils.getDIP(40.0);
			if(mIsPortrait)
			{
				lparams.width = 0;
				lparams.weight = 1.0f;
				lparams.rightMargin = Utils.getDIP(13.0);
			}
		}

		findViewById(R.id.clear_search).setOnClickListener(mOnClickClearSearch);
		
		
		ListView listview = (ListView)findViewById(R.id.content_layout);
		listview.setBackgroundColor(0);
		listview.setItemsCanFocus(false);		
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listview.setOnScrollListener(mOnScrollListener);
		listview.setDivider(null);
		// The adapter is filled from the cache before it is attached, and ads are added only when
		// there are items, so an empty list stays empty.
		mContentAdapter.updateAvailableItems(false);		
		if(mContentAdapter.getCount() > 0) {
			mContentAdapter.insertAds();
		}
		listview.setAdapter(mContentAdapter);
		
		listview = (ListView)findViewById(R.id.channels_layout);
		listview.setBackgroundColor(0);
		listview.setItemsCanFocus(false);		
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listview.setOnScrollListener(mOnScrollListener);
		listview.setDivider(null);
		
		// Channel list width comes from the display: on xlarge it is half the width in portrait
		// and a third in landscape (1280 px gives 426); large landscape uses half.
		WindowManager wMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics dm = new DisplayMetrics();
	    wMgr.getDefaultDisplay().getMetrics(dm);
		if(mIsXLargeDevice) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)listview.getLayoutParams();
			if(mIsPortrait) {				
				params.width = dm.widthPixels / 2;
			}
			else {
				params.width = dm.widthPixels / 3;
			}
		}
		else if(mIsLargeDevice) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)listview.getLayoutParams();
			if(mIsPortrait) {
				mChannelAdapter.setPadding(60,  60);
			}
			else {
				params.width = dm.widthPixels / 2;
			}
		}
		else {
			if(mIsPortrait)
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)listview.getLayoutParams();
				params.width = RelativeLayout.LayoutParams.FILL_PARENT;
				mChannelAdapter.setPadding(20, 20);
			}
		}
		
		// Clicks on channel rows go to mOnClickItem, which opens a channel.
		mChannelAdapter.setActivityCallback(mActivityController);
		mChannelAdapter.setOnClickListener(mOnClickItem);
		listview.setAdapter(mChannelAdapter);

		
		// Restores the item layout, and reopens the about or app-details overlay when those flags
		// are set; getBoolean returns false when a key is absent.
		if(savedInstanceState != null)
		{
			int nextlayout = savedInstanceState.getInt("nextlayout", 0);
			GatewayItemViewer1.setSavedLayout(nextlayout);

			boolean bval = savedInstanceState.getBoolean("about");
			if(bval)
			{
				showOverlayBackground(false);
				showAbout(false);
			}

			bval = savedInstanceState.getBoolean("app_details");
			if(bval)
			{
				showOverlayBackground(false);
				showAppDetails(false);
			}
		}
		
		// Story results arrive through this listener, not through SearchTask.
		ItemsDataCache.getInstance().registerDataListener(mDataObserver);

		EventLog.trackEvent(channel_view, "100");

	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(selectedTab == R.id.content_tab) {
			// Story results are kept only when a term exists and the search bookmark still has
			// items; otherwise both terms and the bookmark are cleared. The setText below fires
			// the watcher, but because storiesTerm already equals the text, the delayed search
			// sends no new request.
			if(searchTerm.length() > 0 && 
				ItemsDataCache.getInstance().getBookmarkForSearch().getItemsCount() > 0) {
				mContentAdapter.updateAvailableItems(false);
			}
			else {
				searchTerm = storiesTerm = "";
				ItemsDataCache.getInstance().getBookmarkForSearch().clear();
			}
			mSearchText.setText(searchTerm);
			mContentAdapter.notifyDataSetChanged();
		}
		else {
			// On the channel tab the search runs at once; mChannelAdapter starts empty after
			// recreation, so the empty-adapter test in mStartSearch lets the same term search
			// again.
			if(searchTerm.length() > 0) {
				mSearchText.setText(searchTerm);
				mStartSearch.run();
			}
			else {
				mSearchText.setText("");
				mChannelAdapter.clear();
				mChannelAdapter.notifyDataSetChanged();
			}
		}
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only the adapter's next layout is saved; it is read back in onCreate.
		outState.putInt("nextlayout", mContentAdapter.getNextLayoutInUse());

	}

	private void showProgress() {
		
		// The spinner takes the place of the clear button while a search runs.
		findViewById(R.id.action_progress).setVisibility(View.VISIBLE);
		findViewById(R.id.clear_search).setVisibility(View.GONE);
		mSearchesInProgress++;
	}

	private void hideProgress()
	{
		
		mSearchesInProgress--;
		// The clear button returns only when the last running search ends, e.g. two overlapping
		// searches leave the spinner up until both have finished.
		if(mSearchesInProgress == 0) {
			findViewById(R.id.action_progress).setVisibility(View.GONE);
			findViewById(R.id.clear_search).setVisibility(View.VISIBLE);
		}
	}

	private class SearchTask extends AsyncTask<Void, Void, Void>
	{
		boolean mChannelsSearch;
		String mSearchTerm;
		MppSearch	mppSearch;
		int mRetriesRemaining;

		public SearchTask(String term, int retries)
		{
			mSearchTerm = term;
			// The tab is captured when the task is built, and each retry builds a new task that
			// reads selectedTab again.
			mChannelsSearch = (selectedTab == R.id.channels_tab);
			mRetriesRemaining = retries;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			if(Diagnostics.getInstance().isEnabled(4))
			{
				Diagnostics.e(TAG, "SearchTask.doInBackground");
			}
			
			EventLog.trackEvent("search", "100", mSearchTerm);

			// MppSearch runs synchronously here, on the background thread, so the UI thread is
			// never blocked by the request.
			mppSearch = new MppSearch(null, mSearchTerm, mChannelsSearch);
			mppSearch.run();

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if(Diagnostics.getInstance().isEnabled(4))
			{
				Diagnostics.e(TAG, "SearchTask.onPostExecute");
			}

			// On an error the task retries while retries remain and the network is up. With 2
			// retries, attempts run at 2, 1 and 0 remaining, three requests at most. A retry calls
			// neither showProgress nor hideProgress, so the counter stays at one until the final
			// outcome.
			if(mppSearch.isResponeError())
			{
				if(mRetriesRemaining > 0 && Utils.isNetworkConnected())
				{
					Diagnostics.e("SearchTask", "request failed, retrying");
					--mRetriesRemaining;
					new SearchTask(mSearchTerm, mRetriesRemaining).execute();
				}
				else {
					hideProgress();
				}
			}
			else if(mppSearch.getTotalBytes() == 0) {
				if(mRetriesRemaining > 0 && Utils.isNetworkConnected()) {
					Diagnostics.e("SearchTask", "request failed (zero bytes), retrying");
					--mRetriesRemaining;
					new SearchTask(mSearchTerm, mRetriesRemaining).execute();
				}
				else {
					Toast.makeText(Search.this, R.string.no_results_found, Toast.LENGTH_LONG).show();
					hideProgress();
				}
			}
			else {
				hideProgress();

				if(mChannelsSearch)
				{
					// An empty or missing bookmark order means no channels matched; otherwise the
					// catalog and order are handed to the channel adapter.
					String bookmarkorder = mppSearch.getBookmarkOrder();
					if(bookmarkorder == null || bookmarkorder.length() == 0) {
						Toast.makeText(Search.this, R.string.no_results_found, Toast.LENGTH_LONG).show();
					}
					else {
						mChannelAdapter.setSearchResults(mppSearch.getCatalogCache(), bookmarkorder);
					}
				}
				else {
					// Story items are not loaded here; they reach the list through mDataObserver,
					// and this only checks the count so it can show the toast. A missing bookmark
					// shows no toast.
					BookmarkItem results = ItemsDataCache.getInstance().getBookmarkItemById("100");
					if(results != null && results.getItemsCount() == 0) {
						Toast.makeText(Search.this, R.string.no_results_found, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	Runnable mStartSearch = new Runnable() {
		@Override
		public void run() {
			String s = mSearchText.getText().toString();
			// Empty text starts nothing.
			if(s.length() <= 0) {
			}
			else if(selectedTab == R.id.content_tab) {
				// The stories tab compares against storiesTerm rather than searchTerm, so a term
				// already searched on the channel tab still triggers a story search.
				if(!storiesTerm.equals(s)) {
					
					searchTerm = storiesTerm = s;
					// storiesTerm is updated before the request finishes, so retyping the same text
					// does not start a second request; a channel search leaves it alone.
					new SearchTask(searchTerm, 2).execute();
					showProgress();
				}
			}
			else if(selectedTab == R.id.channels_tab) {
				// A channel search repeats when the term changed or the adapter is empty, e.g.
				// after switching tabs with unchanged text.
				if(!searchTerm.equals(s) || mChannelAdapter.getCount() <= 0) {
					searchTerm = s;
					new SearchTask(searchTerm, 2).execute();
					showProgress();
				}
			}
		}
	};


	@Override
	protected void onScrollStateChanged(AbsListView view, int scrollState) {
		// Scroll events from both lists are forwarded to the content adapter: idle passes the
		// visible range, fling signals fast scrolling.
		GatewayItemViewer1 listadapter = mContentAdapter;
		if(listadapter != null) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				int first = view.getFirstVisiblePosition();
				int last = view.getLastVisiblePosition();
				listadapter.onScrollComplete(first, last);
			}
			else if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				listadapter.onScrollFling();
			}	
		}
	}
	
	@Override
	protected void hideSoftInput()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);	
	}
	
	View.OnClickListener	mOnClickClearSearch = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Resetting both terms lets the same word be searched again. The device cache of the
			// search bookmark is cleared and "100" is notified so the story list can refresh. The
			// setText fires the watcher, but empty text only cancels a pending search.
			searchTerm = storiesTerm = "";
			mSearchText.setText("");
			mSearchText.requestFocus();
			mChannelAdapter.clear();
			ItemsDataCache.getInstance().getBookmarkForSearch().clearDeviceCache();
			ItemsDataCache.getInstance().notifyPossibleChanges("100");
		}
	};

	
	TextWatcher mSearchTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable arg0) {
			String s = mSearchText.getText().toString();
			// Each edit cancels the pending search, so typing "abc" and then "abcd" within a
			// second sends one search, for "abcd". Text shorter than three characters cancels
			// without scheduling.
			mHandler.removeCallbacks(mStartSearch);
			if(s.length() >= 3) {
				mHandler.postDelayed(mStartSearch, 1000);
				// Results for an older term are cleared right away, on both tabs, rather than shown
				// until the new search returns.
				if(!s.equals(storiesTerm)) {
					mContentAdapter.clear();
					mContentAdapter.notifyDataSetChanged();
				}
				if(!s.equals(searchTerm)) {
					mChannelAdapter.clear();
					mChannelAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
	};

	View.OnKeyListener mSearchKeyListner = new View.OnKeyListener() {

		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			// Search and Enter only hide the keyboard; returning false lets the EditText handle
			// the key as usual.
			if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
				hideSoftInput();
			}
			else if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				hideSoftInput();
			}
			return false;
		}
		
	};

	View.OnClickListener mOnClickItem = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
			
			// The tagged view sits inside a row, and the row sits in the ListView, so the row's
			// position is used to check it as the single choice.
			ListView listview = (ListView)v.getParent().getParent();
			if(listview == null) {
				Diagnostics.w(TAG, "mOnClickItem, parent == null");
				return;
			}

			Object obj = v.getTag();
			int pos = listview.getPositionForView((View) v.getParent());
			listview.setItemChecked(pos, true);
			
			// Only rows tagged with a Bookmark open ChannelViewer, and the channel id goes in the
			// "CHANNELID" extra.
			if(obj instanceof Bookmark) {
				Bookmark bookmark = (Bookmark)obj;
				Intent intent = new Intent(Search.this, ChannelViewer.class);
				intent.putExtra("CHANNELID", bookmark.getChannelId());
				startActivity(intent);				
			}
		}
		
	};

	
	RadioGroup.OnCheckedChangeListener mOnTopTabChanged = new RadioGroup.OnCheckedChangeListener()
	{
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			RadioButton contentBtn = (RadioButton)group.findViewById(R.id.content_tab);
			RadioButton channelsBtn = (RadioButton)group.findViewById(R.id.channels_tab);
			// selectedTab is set before the search is posted, so the queued mStartSearch runs
			// after this callback and searches the newly shown tab.
			selectedTab = checkedId;
			if(checkedId == R.id.content_tab) {
				contentBtn.setTextColor(Color.rgb(255,255,255));
				channelsBtn.setTextColor(Color.rgb(153,153,153));				
				findViewById(R.id.content_layout).setVisibility(RadioGroup.VISIBLE);
				findViewById(R.id.channels_layout).setVisibility(RadioGroup.GONE);
			}
			else if(checkedId == R.id.channels_tab) {
				contentBtn.setTextColor(Color.rgb(153,153,153));
				channelsBtn.setTextColor(Color.rgb(255,255,255));				
				findViewById(R.id.content_layout).setVisibility(RadioGroup.GONE);
				findViewById(R.id.channels_layout).setVisibility(RadioGroup.VISIBLE);
			}
			mHandler.post(mStartSearch);
		}
	};

	
	ItemsDataCache.DataAvailableListener mDataObserver = new ItemsDataCache.DataAvailableListener()
	{
		// Runs for any cache id and posts to the UI thread. It reloads whichever adapter the story
		// list holds and inserts ads before notifying.
		@Override
		public void onDataAvailable(String id)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					ListView listview = (ListView) findViewById(R.id.content_layout);
					BaseItemsAdapter adapter = (BaseItemsAdapter)listview.getAdapter();
					adapter.updateAvailableItems(true);
					adapter.insertAds();
					adapter.notifyDataSetChanged();
					listview.requestLayout();
				}
			});
		}
	};
	
}
