package com.handmark.mpp.widget;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.gateway.widget.ChannelGuideAdapter;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppRSS;
import com.markupartist.android.widget.PullToRefreshListView;

public class ContentAdapter extends BaseAdapter {
	private static final String TAG = "ContentAdapter";
	private ChannelGuideAdapter mAdapter = null;
	
	// This is the main content listener. We want to be alerted of user scroll activity and
	// respond accordingly.
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// when a user scroll is complete, we need to allow the items adapter to update the list
				// as needed.
				BaseItemsAdapter itemsadapter = null;
				int firstVisiblePosition = 0;
				int lastVisiblePosition = 0;
				if (view instanceof PullToRefreshListView) {
					// The cast assumes the pull-to-refresh list wraps its adapter in a
					// HeaderViewListAdapter holding a BaseItemsAdapter; any other adapter throws
					// ClassCastException.
					HeaderViewListAdapter wrapped = (HeaderViewListAdapter) ((PullToRefreshListView)view).getAdapter();
					if (wrapped != null) {
						itemsadapter = (BaseItemsAdapter)wrapped.getWrappedAdapter();
					}
					// adjust positions for the header view's position
					firstVisiblePosition = view.getFirstVisiblePosition() - 1;
					// Position 0 is the refresh header, so a header-list position of 5 is item 4
					// of the items adapter.
					lastVisiblePosition = view.getLastVisiblePosition() - 1;
				}
				else if (view instanceof ListView) {
					itemsadapter = (BaseItemsAdapter) view.getAdapter();
					firstVisiblePosition = view.getFirstVisiblePosition();
					lastVisiblePosition = view.getLastVisiblePosition();
				}

				if (itemsadapter != null) {
					itemsadapter.onScrollComplete(firstVisiblePosition, lastVisiblePosition);
				}
				break;
				
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				itemsadapter = null;
				if (view instanceof PullToRefreshListView) {
					HeaderViewListAdapter wrapped = (HeaderViewListAdapter) ((PullToRefreshListView)view).getAdapter();
					if (wrapped != null) {
						itemsadapter = (BaseItemsAdapter)wrapped.getWrappedAdapter();
					}
				}
				else if (view instanceof ListView) {
					itemsadapter = (BaseItemsAdapter) view.getAdapter();
				}
				
				if (itemsadapter != null) {
					itemsadapter.onScrollFling();
				}
				break;
			}
		}
	};

	PullToRefreshListView.OnRefreshListener onRetrieveOlderListener = new PullToRefreshListView.OnRefreshListener() {
		public void onRefresh(View v) {
			new GetDataTask((PullToRefreshListView)v, true).execute();
		}
	}; // end of onRefresh listener

	PullToRefreshListView.OnRefreshListener mOnRefreshListener = new PullToRefreshListView.OnRefreshListener() {
		public void onRefresh(View v) {
			new GetDataTask((PullToRefreshListView)v).execute();
		}
	}; // end of onRefresh listener

	public ContentAdapter(ChannelGuideAdapter adapter) {
		super();
		mAdapter = adapter;
	}
	
	@Override
	public int getItemViewType(int position) {
		// With a single view type, convertView can be a plain ListView or a PullToRefreshListView,
		// so getView checks its class before reusing it.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	public int getCount() {
		return (mAdapter != null) ? mAdapter.getCount() : 0;
	}

	public Object getItem(int position) {
		return (mAdapter != null) ? mAdapter.getItem(position) : null;
	}

	/**
	 * Ids are positions, so they are not stable when the guide's contents change.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "getView position=" + position);
		}
		
		// retrieve the item for this index
		Object item = mAdapter.getItem(position);

		// the item is either a bookmark or a channel, let's see what it is retriving the channel id
		// and tell us whether we support pulling down for older content.
		boolean mPullOlderItems = false;
		// Stays empty when the item is neither a Bookmark nor a Channel; the pull-to-refresh
		// branch is then used, and SetAdapterTask leaves the placeholder adapter in place.
		String channelid = "";
		if (item instanceof Bookmark) {
			Bookmark b = (Bookmark)item;
			channelid = b.getChannelId();
			
			// only enable pull older for Facebook, Twitter and Google bookmarks
			mPullOlderItems = (b.isFacebook() || b.isTwitter() || b.isGoogle());
		}
		else if (item instanceof Channel) {
			Channel c = (Channel)item;
			channelid = c.getId();
			
			// only enable pull older for Facebook, Twitter and Google channels
			mPullOlderItems = (c.isFacebook() || c.isTwitter() || c.isGoogle());
		}

		ListView mListView = null;
		
		// if it's a saved items channel, then let's make a very simple listview, no 'pull for more'
		// capability.
		if (channelid.equals("FSAVED")) {
			mListView = new ListView(parent.getContext());
			mListView.setOnScrollListener(scrollListener);
			mListView.setCacheColorHint(0);
			mListView.setBackgroundColor(0);
			mListView.setItemsCanFocus(false);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView.setDivider(null);
		}
		else {
			// if we have a convertView that is a pull to refresh list, reuse it
			PullToRefreshListView listView = null;
			// A plain ListView from the saved-items branch is never reused here; a new
			// pull-to-refresh list is built instead.
			if (convertView != null) {
				if (convertView instanceof PullToRefreshListView) {
					listView = (PullToRefreshListView) convertView;
				}
			}
			// Listeners are attached only when the list is created, so a reused list keeps the
			// ones it already has.
			if (listView == null) {
				listView = new PullToRefreshListView(parent.getContext());
				listView.setOnRefreshListener(mOnRefreshListener);
				listView.setOnScrollListener(scrollListener);
				listView.setCacheColorHint(0);
				listView.setBackgroundColor(0);
				listView.setItemsCanFocus(false);
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listView.setDivider(null);
			}
			
			if (mPullOlderItems) {
				listView.setOnRetrieveOlderListener(onRetrieveOlderListener);
			}
			
			// for now, let's set a loading adapter
			listView.setAdapter(new BaseItemsAdapter(""));
			// Position 0 is the refresh header, so selecting 1 keeps it scrolled out of view.
			listView.setSelection(1);
			
			mListView = listView;
		}
		
		// kick off our task to set the adapter
		new SetAdapterTask(mListView, item).execute();
		return mListView;
	}
	
	/**
	 * Lookup order is the adapter's cache, then the subscribed channels, then the catalog, then
	 * the public catalog; returns null when no cache has the channel.
	 */
	GroupDataCache resolveCacheForChannelid(String channelid) {
		GroupDataCache cache = null;

		// use the adapter's cache, otherwise search the user's channels and the catalogs
		cache = mAdapter.getCache();
		if (cache == null) {
			cache = GroupDataCache.getInstance();
			if (!cache.channelIsSubscribed(channelid)) {
				cache = GroupDataCache.getCatalog();
				if (cache == null || !cache.channelIsSubscribed(channelid)) {
					cache = GroupDataCache.getPublicCatalog();
					if (cache == null || !cache.channelIsSubscribed(channelid)) {
						cache = null;
					}
				}
			}
		}
		return cache;
	}

	/**
	 * Static, so the task holds no reference to the ContentAdapter.
	 */
	private static class SetAdapterTask extends AsyncTask<Void, Void, Void> {
		private BaseItemsAdapter adapter = null;
		private ListView listview;
		private Object item;
		
		public SetAdapterTask(ListView listview, Object item) {
			this.listview = listview;
			this.item = item;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (item instanceof Bookmark) {
				Bookmark b = (Bookmark)item;
				adapter = BaseItemsAdapter.createItemsAdapter(b);
			}
			else if (item instanceof Channel) {
				Channel c = (Channel)item;
				adapter = BaseItemsAdapter.createItemsAdapter(c.getId());
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// when we are complete, swap in the real adapter
			if (adapter != null) {
				adapter.initHandler();
				
				listview.setAdapter(adapter);
				// Reselects 1 after the swap so the header stays hidden with the real adapter.
				listview.setSelection(1);
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Not static, because doInBackground calls resolveCacheForChannelid.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, Void> {
		private boolean getOlder = false;
		
		private PullToRefreshListView mListView;

		public GetDataTask(PullToRefreshListView v) {
			this(v, false);
		}
		
		public GetDataTask(PullToRefreshListView v, boolean pullOlder) {
			mListView = v;
			getOlder = pullOlder;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// may take a bit!
			String activeChannel = AppSettings.getInstance().getActiveChannel();
			Channel c = GroupDataCache.resolveChannel(activeChannel);
			if (c != null) {
				ItemsDataCache cache = ItemsDataCache.getInstance();
				BookmarkItem bItem = cache.getBookmarkItemByChannel(c);
				if (bItem != null) {
					if (c.isCustom()) {
						GroupDataCache dataCache = resolveCacheForChannelid(activeChannel);
						Bookmark b = (dataCache != null) ? dataCache.getBookmarkById(c.getBookmarkId()) : null;
						if (b != null) {
							// getOlder is passed on only here; the MppRSS path below ignores it.
							CustomDataManager.getInstance().requestDataUpdate(b.getAttributes(), null, getOlder);
						}
					}
					else {
						// Runs synchronously on the task's background thread.
						MppRSS mpp = new MppRSS(null, activeChannel, null);
						mpp.run();
					}
				}				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Call onRefreshComplete when the list has been refreshed.
			mListView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}

}
