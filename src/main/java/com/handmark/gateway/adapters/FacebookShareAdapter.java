/*
 * Lists Facebook friends or groups as link items to share with, chosen by mShareType. startSearch
 * creates the placeholder items, asks FacebookSDK for the list only when the search term is empty,
 * and shows a searching row. mSuccess or mError then marks the query processed and posts a rebuild
 * and onSearchFinished through mHandler. rebuildList starts from the pending items and adds either
 * the searching row, or the optional all-friends row followed by the sorted results in mFbItems.
 */
package com.handmark.gateway.adapters;

import android.content.Context;

import com.handmark.facebook.FacebookSDK;
import com.handmark.facebook.FacebookSimpleItem;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.SimpleApiResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FacebookShareAdapter extends BaseShareAdapter {
	private static final String TAG = "FacebookShareAdapter";
	// Query items
	private ArrayList<BaseAdapterItem> mFbItems = new ArrayList<BaseAdapterItem>();
	private boolean mQueryProcessed = false;
	/**
	 * Set only for friend sharing; it is a link item whose term is allfriends, shown before the
	 * results once the query is processed.
	 */
	private BaseAdapterItem mAllFriends;
	// Static items
	private static BaseAdapterItem mSearchItem;
	// 0 = friends, 1 = groups
	private int mShareType;

	public FacebookShareAdapter(SourceAdapterListener listener, int shareType) {
		super(listener);
		mShareType = shareType;
	}

	/**
	 * @return The adapter ID
	 */
	@Override
	public int getAdapterId() {
		return BaseSourceAdapter.FACEBOOK_SHARE_ADAPTER;
	}

	/**
	 * @return The adapter behaviors
	 */
	@Override
	public String getAdapterBehaviors() {
		return "facebook";
	}

	/**
	 * Every caller already holds mItems, so the lock here is reentrant. Until mQueryProcessed is
	 * set, the list ends with the shared searching row; after that it ends with the results.
	 */
	private void rebuildList() {
		synchronized (mItems) {
			mItems.clear();

			appendPendingItems();

			if (!mQueryProcessed) {
				mItems.add(mSearchItem);
			} else {
				if (mAllFriends != null)
					mItems.add(mAllFriends);
				mItems.addAll(mFbItems);
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public void startSearch(Context context, String theSearch) {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "startSearch() " + theSearch);
		}

		// A repeated search for the same term is ignored, so no second request or rebuild happens.
		if (mSearchStarted && mSearchTerm.equals(theSearch))
			return;

		mSearchTerm = theSearch;

		// Instantiate search item, if we haven't already
		if (mSearchItem == null) {
			// mSearchItem is static, so its text comes from the first context that reaches here
			// and the item is shared by every instance.
			mSearchItem = new BaseAdapterItem(BaseItemType.SEARCHING);
			mSearchItem.mItemText = context.getString(R.string.searching_elipsis);
		}
		if (mShareType == 0) {
			mAllFriends = new BaseAdapterItem(BaseItemType.LINK);
			mAllFriends.mItemText = context.getString(R.string.all_my_friends);
			mAllFriends.mItemTerm1 = "allfriends";
		}
		// Request appropriate facebook items
		if (theSearch.length() <= 0) {
			// Requests are made only for an empty term; a non-empty term issues no request here.
			if (mShareType == 0) {
				if (!FacebookSDK.hasRequestedMyFriends()) {
					SimpleApiResponseHandler suh = new SimpleApiResponseHandler(mSuccess, mError);
					FacebookSDK.requestMyFriends(suh);
				} else {
					// The list was requested before, so mSuccess runs after 100 ms without a new
					// request and reads what FacebookSDK returns.
					mHandler.postDelayed(mSuccess, 100);
				}
			} else if (mShareType == 1){
				if (!FacebookSDK.hasRequestedMyGroups()) {
					SimpleApiResponseHandler suh = new SimpleApiResponseHandler(mSuccess, mError);
					FacebookSDK.requestMyGroups(suh);
				} else {
					mHandler.postDelayed(mSuccess, 100);
				}
			}
		}

		mSearchStarted = true;

		synchronized (mItems) {
			rebuildList();
		}

		if (mListener != null)
			mListener.onSearchStarted(this);

		if (mListener != null)
			mListener.onSourcesChanged(this);
	}
	
	private Runnable mSuccess = new Runnable() {
		@Override
		public void run() {
			synchronized (mItems) {
				ArrayList<FacebookSimpleItem> results = new ArrayList <FacebookSimpleItem>();
				if (mShareType == 0)
					results.addAll(FacebookSDK.getMyFriends());
				else results.addAll(FacebookSDK.getMyGroups());
				
				// Sorts by name without regard to case, so alice comes before Bob.
				Collections.sort(results, new Comparator<FacebookSimpleItem>()
				{
					public int compare(FacebookSimpleItem item1, FacebookSimpleItem item2)
					{
						return item1.getName().compareToIgnoreCase(item2.getName());
					}
				});

				mFbItems.clear();
				for (FacebookSimpleItem item : results) {
					BaseAdapterItem aItem = new BaseAdapterItem(BaseItemType.LINK);
					aItem.mItemText = item.getName();
					aItem.mItemTerm1 = item.getFromId();
					aItem.mItemLink = "facebook.user.images";
					aItem.mItemImage = item.getProfilePicture(FacebookSDK.IMAGE_SIZE.square).getUrl();
					aItem.mProfileUrl = item.getAuthorProfileUrl();
					aItem.mTag = item;
					mFbItems.add(aItem);
				}

				mQueryProcessed = true;

				// The rebuild and the finish callback go through mHandler so they run on the
				// handler's thread, whatever thread ran mSuccess.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mItems) {
							rebuildList();
						}
					}
				});
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onSearchFinished(FacebookShareAdapter.this);
					}
				});
			}
		}
	};
	
	private Runnable mError = new Runnable() {
		public void run() {
			if (mShareType == 0) {
			}

			// A failure still ends the search: the searching row is replaced by the all-friends
			// row and whatever mFbItems already holds.
			mQueryProcessed = true;
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (mItems) {
						rebuildList();
					}
				}
			});
			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onSearchFinished(FacebookShareAdapter.this);
				}
			});
		}
	};
}
