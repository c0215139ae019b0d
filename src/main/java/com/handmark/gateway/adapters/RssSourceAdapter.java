/*
 * Lists RSS search results and the user's Google Reader subscriptions in one adapter. startSearch
 * records the term, shows a searching row, starts an MppFindRSS thread and refilters cached Reader
 * feeds. onFinishedProgress turns the finder's catalog into LINK rows or a no-results row. Reader
 * feeds are fetched once after login on a separate thread and filtered by the term. Every change
 * ends in rebuildList, which rebuilds mItems under a lock on mItems and is posted to mHandler when
 * the change comes from another thread.
 */
package com.handmark.gateway.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.gateway.Home;
import com.handmark.google.GoogleServiceManager;
import com.handmark.google.LoginListener;
import com.handmark.google.reader.ReaderSubscriptionList;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppFindRSS;
import com.handmark.mpp.server.MppServerBase;

import java.util.ArrayList;

public class RssSourceAdapter extends BaseSourceAdapter {
	
	// debugging
	private static final String TAG = "gtwy:RssSourceAdapter";
	
	
	/**
	 * Row shown while a search runs; it is null when the term is empty or once results have
	 * arrived.
	 */
	private BaseAdapterItem mSearchItem = null;
	/**
	 * Row shown when a search returned no feeds; null otherwise.
	 */
	private BaseAdapterItem mNoItemsFound = null;
	/**
	 * LINK rows from the latest finished search; cleared whenever a new term starts.
	 */
	private ArrayList<BaseAdapterItem> mResults = new ArrayList<BaseAdapterItem>();
	
	// google reader
	View.OnClickListener mOnMoreClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			synchronized (mItems) {
				// start the login flow
				if (!GoogleServiceManager.getInstance().isLoggedIn(GoogleServiceManager.Service.Reader)) {
					Context context = v.getContext();
					GoogleServiceManager.getInstance().addLoginListener(mGoogleLogin);
					Intent intent = Home.getDialogIntent();
					intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.google.GoogleOAuthLoginController");
					intent.putExtra("LAYOUT_ID", R.layout.webview_progress);
					intent.putExtra("service", GoogleServiceManager.Service.Reader.toString());
					context.startActivity(intent);
				}
			}
		}
	};
	
	/**
	 * After a Reader login the list is rebuilt, and that rebuild starts the subscription fetch; a
	 * logout empties the filtered Reader rows.
	 */
	private LoginListener mGoogleLogin = new LoginListener() {
		@Override
		public void onLoggedIn(GoogleServiceManager.Service service) {
			if (service.equals(GoogleServiceManager.Service.Reader)) {
				postRebuild();
			}
		}

		@Override
		public void onLoggedOut(GoogleServiceManager.Service service) {
			synchronized (mItems) {
				// mGoogleReaderItems stays null until the first subscription list arrives.
				if (mGoogleReaderItems != null) {
					mGoogleReaderItems.clear();
				}
			}
		}

		@Override
		public void onLoginCancelled(GoogleServiceManager.Service service) {
		}
	};
	
	/**
	 * Receives the subscription fetch result; only onFinishedProgress does any work.
	 */
	private ISupportProgress mSubscriptionListProgress = new ISupportProgress() {
		@Override
		public void onAccountError(MppServerBase sender) {
		}

		@Override
		public void onCommandCompleted(ISupportSupercall sender) {
		}

		@Override
		public void onCommandError(ISupportSupercall sender) {
		}

		@Override
		public void onFinishedProgress(MppServerBase sender, int aState) {
			synchronized (mItems) {
			// Only state 200 loads feeds; any other state still rebuilds, leaving the Reader lists
			// as they were.
			if (aState == 200) {
				if (mGoogleReaderItems == null) {
					mGoogleReaderItems = new ArrayList<BaseAdapterItem>();
				} else {
					mGoogleReaderItems.clear();
				}
				ReaderSubscriptionList rsl = (ReaderSubscriptionList) sender;
				ArrayList<Feed> feeds = rsl.getSubscribedFeeds();
				if (feeds != null) {
					for (Feed f : feeds) {
						BaseAdapterItem bai = new BaseAdapterItem(AbsBaseSourceAdapter.BaseItemType.LINK);
						bai.mItemText = f.getTitle();
						bai.mItemLink = f.getLink();
						mGoogleReaderSubscribedFeeds.add(bai);
						// Every feed goes into the full list, but only feeds whose title or link
						// contains the term, case-sensitively, go into the filtered list; an empty
						// term keeps all. For example, term "news" matches "Tech news" but not
						// "News Daily".
						if (bai.mItemText.contains(mSearchTerm) || bai.mItemLink.contains(mSearchTerm) 
								|| mSearchTerm.length() == 0) {
							mGoogleReaderItems.add(bai);
						}
					}
				}
			}
			
			// This callback runs on the fetch thread, so the rebuild is posted.
			postRebuild();
			}
		}

		@Override
		public void onStartProgress(MppServerBase sender) {
		}		
	};
	
	/**
	 * Reader feeds matching the current term; null until the first fetch finishes.
	 */
	private ArrayList<BaseAdapterItem> mGoogleReaderItems;
	/**
	 * All Reader feeds; null means not yet requested, and rebuildList sets it non-null before
	 * starting the fetch so the fetch happens once.
	 */
	private ArrayList<BaseAdapterItem> mGoogleReaderSubscribedFeeds;

	BaseAdapterItem mReaderHeader;
	BaseAdapterItem mReaderLoginItem;
	BaseAdapterItem mNoGoogleItemsFound;
	
	/**
	 * Builds the Reader header, sign-in row and no-feeds row once, so every rebuild reuses the
	 * same objects; their strings come from the application context.
	 */
	public RssSourceAdapter(SourceAdapterListener listener) {
		super(listener);
		
		// create our header and initialize strings
		mReaderHeader = new BaseAdapterItem(BaseItemType.HEADER);
		mReaderHeader.mItemText = Configuration.getApplicationContext().getResources().getString(R.string.google_reader_header);
		mReaderLoginItem = new BaseAdapterItem(BaseItemType.SHOW_MORE);
		mReaderLoginItem.mItemText = Configuration.getApplicationContext().getResources().getString(R.string.sign_in_to_google);
		
		mNoGoogleItemsFound = new BaseAdapterItem(BaseItemType.NOITEMS);
		
	}

	/**
	 * Row order: pending items, searching row, no-results row, search results, then the Reader
	 * header. After the header comes the sign-in row, nothing while the first fetch runs, the
	 * matching Reader feeds, or a no-feeds row naming the term. Callers hold the mItems lock.
	 */
	private void rebuildList() {
		mItems.clear();
		appendPendingItems();
		if(mSearchItem != null) {
			mItems.add(mSearchItem);
		}
		if(mNoItemsFound != null) {
			mItems.add(mNoItemsFound);
		}
		for(BaseAdapterItem inb : mResults) {
			mItems.add(inb);
		}
		mItems.add(mReaderHeader);
		if (!GoogleServiceManager.getInstance().isLoggedIn(GoogleServiceManager.Service.Reader)) {
			mItems.add(mReaderLoginItem);
		} else {
			// check to see if we need to get the list
			if (mGoogleReaderSubscribedFeeds == null) {
				mGoogleReaderSubscribedFeeds = new ArrayList<BaseAdapterItem>();
				Thread t = new Thread(new ReaderSubscriptionList(mSubscriptionListProgress));
				t.start();
			} else {
				if (mGoogleReaderItems != null && mGoogleReaderItems.size() != 0) {
					for (BaseAdapterItem n : mGoogleReaderItems) {
						mItems.add(n);
					}
				} else {
					// Reuses the search no-feeds text with the current term substituted.
					mNoGoogleItemsFound.mItemText = Configuration.getApplicationContext().getString(R.string.no_feeds_found).replace("@KEYWORD@", 
							mSearchTerm);
					mItems.add(mNoGoogleItemsFound);
				}
			}
		}
		
		notifyDataSetChanged();
	}
	
	@Override
	public int getAdapterId() {
		return BaseSourceAdapter.RSS_ADAPTER;
	}

	@Override
	public String getAdapterBehaviors() {
		return "";
	}

	@Override
	public int getSourceCount() {
		int sources = 0;
		synchronized(mItems) {
		for(BaseAdapterItem bai : mResults) {
			if(bai.mSelected) {sources++;}
		}
		for(BaseAdapterItem bai : mPendingItems) {
			if(bai.mSelected) {sources++;}
		}
		if(mGoogleReaderItems != null) {
			for(BaseAdapterItem bai : mGoogleReaderItems) {
				if(bai.mSelected) {sources++;}
			}
		}
		}
		return sources;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		synchronized(mItems) {
			BaseAdapterItem bai = (BaseAdapterItem)getItem(position);
			if(bai != null) {
				View v = getView(bai, convertView, parent);
				if (bai.mItemType == AbsBaseSourceAdapter.BaseItemType.SHOW_MORE) {
					v.setOnClickListener(mOnMoreClicked);
				}
				convertView = v;
			}
			return convertView;
		}
	}

	/**
	 * Runs rebuildList on mHandler's thread under the mItems lock, for callers on other threads.
	 */
	private void postRebuild() {
		mHandler.post(new Runnable() {
			public void run() {
				synchronized(mItems) {
					rebuildList();
				}
			}			
		});
	}
	
	@Override
	public void startSearch(Context ctxt, String searchQuery) {
		if(Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "startSearch() " + searchQuery);
		}
		// A new search runs when none has started or the term changed; repeating the same term
		// does nothing.
		if(!mSearchStarted || !mSearchTerm.equals(searchQuery)) {

			mSearchTerm = searchQuery;
			if(searchQuery.length() > 0) {
				mSearchItem = new BaseAdapterItem(BaseItemType.SEARCHING);
				mSearchItem.mItemText = ctxt.getString(R.string.searching_elipsis);
				mSearchItem.mItemTerm1 = searchQuery;
			} else {
				mSearchItem = null;
			}
			// The previous term's results are dropped at once, so stale feeds never show under the
			// new term.
			mNoItemsFound = null;
			synchronized(mItems) {
				mResults.clear();
				rebuildList();
			}
			
			// notifications
			if(mListener != null) {
				mListener.onSearchStarted(this);
			}
			if(mListener != null) {
				mListener.onSourcesChanged(this);
			}
			
			// only run search for non-empty string
			if(searchQuery.length() > 0) {
				// The finder runs on its own thread and reports back through onFinishedProgress on
				// this adapter.
				MppFindRSS finder = new MppFindRSS(this, searchQuery);
				Thread t = new Thread(finder);
				t.start();
			}
			synchronized(mItems) {
			// Reader filtering happens only once subscriptions have loaded. The match here ignores
			// case, unlike the first filter: term "NEWS" becomes "news" and matches "Daily News".
			if (mGoogleReaderSubscribedFeeds != null && mGoogleReaderItems != null) {
				mGoogleReaderItems.clear();
				String lcTerm = mSearchTerm.toLowerCase();
				for (BaseAdapterItem bai : mGoogleReaderSubscribedFeeds) {
					if (bai.mItemText.toLowerCase().contains(lcTerm) || 
							bai.mItemLink.toLowerCase().contains(lcTerm) || 
							lcTerm.length() == 0) {
						mGoogleReaderItems.add(bai);
					}
				}
				postRebuild();
			}
			}
			// onFinishedProgress drops any results while this flag is false.
			mSearchStarted = true;
		}
	}
	
	@Override
	protected View getLinkView(BaseAdapterItem item, View convertView, Context ctxt) {
		View v = null;
		if(convertView != null && convertView.getId() == R.id.addch_feed_rss_source_item) {
			v = convertView;
		} else {
			v = LayoutInflater.from(ctxt).inflate(R.layout.addch_feed_rss_source_item, null);

			float textsize = 14;
			if(mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity)) {
				textsize = 18;
			}

			TextView tv = (TextView)v.findViewById(R.id.item_text);
			tv.setTypeface(Configuration.getHelveticaCondensedFont());
			tv.setTextSize(textsize);

			tv = (TextView)v.findViewById(R.id.item_text2);
			tv.setTypeface(Configuration.getHelveticaCondensedFont());
			tv.setTextSize(textsize - 3);
		}

		TextView tv = (TextView)v.findViewById(R.id.item_text);
		tv.setText(item.mItemText);

		tv = (TextView)v.findViewById(R.id.item_text2);
		// show the link without its protocol prefix
		String protocolSeparator = "://";
		int index = item.mItemLink.indexOf(protocolSeparator);
		// Hides everything up to "://": with the separator at index 4, the text starts at index 7.
		// A link without the separator, or no longer than 7 characters, is shown whole.
		if(index != -1 && item.mItemLink.length() > (index+protocolSeparator.length())) {
			tv.setText(item.mItemLink.substring(index+protocolSeparator.length(), item.mItemLink.length()));
		} else {
			tv.setText(item.mItemLink);
		}
		tv.setVisibility(View.VISIBLE);

		ImageView iv = (ImageView)v.findViewById(R.id.item_selected);
		// In the source list a selected item shows a blue check. In the chosen list it shows a
		// remove icon that handles clicks itself, with the item as its tag. An unselected row gets
		// an unchecked box whose click is disabled.
		if(item.mSelected) {
			if(isSourceAdapter()) {
				iv.setImageResource(R.drawable.chk_on);
				TextView tv2 = (TextView)v.findViewById(R.id.item_text);
				tv2.setTextColor(Color.rgb(0, 96, 138));
				tv2 = (TextView)v.findViewById(R.id.item_text2);
				tv2.setTextColor(Color.rgb(0, 96, 138));
			} else {
				iv.setOnClickListener(mOnClickSelected);
				iv.setImageResource(R.drawable.remove_icon);
				iv.setTag(item);
				TextView tv2 = (TextView)v.findViewById(R.id.item_text);
				tv2.setTextColor(Color.rgb(0, 0, 0));
				tv2 = (TextView)v.findViewById(R.id.item_text2);
				tv2.setTextColor(Color.rgb(102, 102, 102));
			}
			iv.setVisibility(View.VISIBLE);
		} else {
			iv.setImageResource(R.drawable.chk_off);
			iv.setOnClickListener(null);
			iv.setClickable(false);
			TextView tv2 = (TextView)v.findViewById(R.id.item_text);
			tv2.setTextColor(Color.rgb(0, 0, 0));
			tv2 = (TextView)v.findViewById(R.id.item_text2);
			tv2.setTextColor(Color.rgb(102, 102, 102));
		}

		// The whole row toggles through mOnClickSelected, which finds its item from the tag.
		v.setOnClickListener(mOnClickSelected);
		v.setTag(item);
		return v;
	}
	
	@Override
	protected void onItemClicked(View item) {
		super.onItemClicked(item);
		BaseAdapterItem bai = (BaseAdapterItem)item.getTag();
		if(bai != null) {
			TextView tv2 = (TextView)item.findViewById(R.id.item_text2);
			if(bai.mSelected) {
				tv2.setTextColor(Color.rgb(0, 96, 138));
			} else {
				tv2.setTextColor(Color.rgb(0, 0, 0));
			}
		}
	}
	
	@Override
	public void onFinishedProgress(MppServerBase sender, int aState) {
		// Results that arrive while no search is active are ignored; the host check drops results
		// for an older term.
		if(mSearchStarted) {
			MppFindRSS srch = (MppFindRSS)sender;
			if(mSearchTerm.equals(srch.getHost())) {
				GroupDataCache cache = srch.getCatalogCache();
				ArrayList<String> feedids = null;
				if(cache != null) {
					feedids = cache.getFeedAllIds();
				}
				synchronized(mItems) {
				// A non-empty catalog replaces the results with one LINK row per feed, with HTML
				// in titles reduced to plain text, and skips ids that have no feed. A missing or
				// empty catalog shows the no-feeds row naming the term.
				if(feedids != null && feedids.size() > 0) {
					mNoItemsFound = null;
					mSearchItem = null;
					mResults.clear();
					int count = feedids.size();
					Feed feed;
					for(int i = 0; i < count; ++i) {
						feed = cache.getFeedById(feedids.get(i));
						if(feed != null) {
							BaseAdapterItem bai = new BaseAdapterItem(AbsBaseSourceAdapter.BaseItemType.LINK);
							bai.mItemText = Html.fromHtml(feed.getTitle()).toString();
							bai.mItemLink = feed.getLink();
							mResults.add(bai);
						}
					}
				} else {
					Context ctxt = Configuration.getApplicationContext();
					mNoItemsFound = new BaseAdapterItem(BaseItemType.NOITEMS);
					mNoItemsFound.mItemText = ctxt.getString(R.string.no_feeds_found).replace("@KEYWORD@", mSearchTerm);
					mNoItemsFound.mItemTerm1 = mSearchTerm;
					mSearchItem = null;
				}
				}
			}
			
			// notifications
			mHandler.post(new Runnable() {
				public void run() {
					synchronized(mItems) {
						rebuildList();
					}
					if(mListener != null) {
						mListener.onSearchFinished(RssSourceAdapter.this);
					}
				}
			});
		}
	}
}
