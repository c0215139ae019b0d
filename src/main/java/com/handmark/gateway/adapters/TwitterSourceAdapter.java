/*
 * Builds the Twitter part of a source search list: an about-keyword entry, a people section filled
 * by a user search, and, under a tapped user, that user's tweets and lists. Users and per-user
 * list rows live in separate collections. rebuildList flattens them, together with the about entry
 * and pending items, into mItems, which getView reads. Network callbacks fill the collections and
 * post a rebuild through mHandler, and code that touches the list synchronizes on mItems. When not
 * signed in, the show-more row opens a login dialog, and a successful login runs the search again.
 */
package com.handmark.gateway.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.handmark.gateway.Home;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.SimpleApiResponseHandler;
import com.handmark.twitter.LoginListener;
import com.handmark.twitter.TwUser;
import com.handmark.twitter.TwitterSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TwitterSourceAdapter extends BaseSourceAdapter {

	static private final String TAG = "gtwy:TwitterSourceAdapter";
	
	/**
	 * Listener-less outer instance that exists so the static createAboutItem can construct inner
	 * BaseAdapterItem objects.
	 */
	static private TwitterSourceAdapter _InternalInstance = new TwitterSourceAdapter(null);
	
	// lists of users and their playlists
	private ArrayList<BaseAdapterItem> mUsers = new ArrayList<BaseAdapterItem>();
	/**
	 * Keyed by user name; playListHandler fills it, and rebuildList reads it for the expanded
	 * user.
	 */
	private HashMap<String, ArrayList<BaseAdapterItem>> mUserPlaylists = new HashMap<String, ArrayList<BaseAdapterItem>>();
	/**
	 * Null when the search term is empty, in which case no about row is shown.
	 */
	private BaseAdapterItem mAboutItem;
	
	// index of the expanded selected user, -1 for none
	private int mSelectedUserIdx = -1;
	
	// true if we're showing the collapsed user list
	private boolean mUserListAbbreviated = true;

	// set once the search results are complete
	private boolean mUserQueryProcessed = false;	

	public TwitterSourceAdapter(SourceAdapterListener listener) {
		super(listener);
	}

	public static BaseAdapterItem createAboutItem(String keyword) {
		Context context = Configuration.getApplicationContext();
		
    	BaseAdapterItem item = _InternalInstance.new BaseAdapterItem(BaseItemType.ABOUT);
    	String text = context.getString(R.string.tweets_about);
		item.mItemLink = "twitter.search";
		item.mItemText = text.replace("@KEYWORD@", keyword);	
		item.mItemTerm1 = keyword;
		
		return item;
	}	
	
    /**
     * Rebuilds mItems in a fixed order: pending items, the about entry, the visible users with the
     * expanded user's lists directly beneath it, then an optional show-more row. Callers that can
     * overlap with callbacks hold the mItems lock.
     */
    private void rebuildList()
    {
    	mItems.clear();
    	
    	appendPendingItems();
    	
		if (mAboutItem != null) {
			mItems.add(mAboutItem);
		}

		int nUserCount = mUsers.size();

		// if we're not abbreviating the list show all users
		int nUsersToShow = (mUserListAbbreviated ? 6 : nUserCount);
		
		// we can no longer abbreviate the list once the search results have been processed
		if (nUsersToShow > nUserCount) {
			nUsersToShow = nUserCount;
			// Abbreviation is switched off for good only once results have arrived; before that, a
			// short list may still grow.
			if (mUserQueryProcessed) {
				mUserListAbbreviated = false;
			}
		}

		// if none of the users have been selected just add all visible
		if (mSelectedUserIdx == -1) {
			for (int nPos=0; nPos < nUsersToShow; nPos++) {
	    		mItems.add(mUsers.get(nPos));
			}
		// otherwise add the selection and its playlists
		}else{
			int nPos = 0;
			// Users up to and including the expanded one come first, so its list rows land right
			// under it.
			while (nPos <= mSelectedUserIdx && nPos < mUsers.size()) {
	    		mItems.add(mUsers.get(nPos++));
			}
			// Until playListHandler stores this user's rows the lookup returns null, and only the
			// users are shown.
			ArrayList<BaseAdapterItem> playLists = mUserPlaylists.get(userSelected.getName());
			nPos = 0;
			while (playLists!=null && nPos < playLists.size()) {
	    		mItems.add(playLists.get(nPos++));
			}
			// The remaining visible users follow the expanded user's lists.
			nPos = mSelectedUserIdx+1;
			while (nPos < nUsersToShow) {
	    		mItems.add(mUsers.get(nPos++));
			}
		}
		
		if (mUserListAbbreviated && mUserQueryProcessed) {
			BaseAdapterItem item = new BaseAdapterItem(BaseItemType.SHOW_MORE);
			// Hidden users are counted against the full list, so 9 user entries with 6 visible
			// gives "Show 3 more...".
			int nCount = mUsers.size() - nUsersToShow;
			item.mItemText = String.format("Show %s more...", nCount);
			mItems.add(item);
		}
    	
		this.notifyDataSetChanged();
    	
    	return;
    }

	@Override
	public int getAdapterId() {
		return BaseSourceAdapter.TWITTER_ADAPTER;
	}
	
	@Override
	public String getAdapterBehaviors() {
		return "twitter";
	}	

	@Override
    public void startSearch(Context context, String searchTerm)
    {
        // Logging only happens when diagnostics level 4 is enabled.
        if (Diagnostics.getInstance().isEnabled(4)) {
            Diagnostics.d(TAG, "startSearch() " + searchTerm);
        }
		// Asking again for the same term after a search has started does nothing, so the current
		// list and any running request are kept.
		if (mSearchStarted && mSearchTerm.equals(searchTerm)) {
			return;
		}
        
        mSearchTerm = searchTerm;
        
    	mUsers.clear();
    	mUserPlaylists.clear();
        
    	// An empty term gets no about row and, further down, no user search.
    	if (searchTerm.length() > 0) {
    		mAboutItem = createAboutItem(searchTerm);
    	} else {
    		mAboutItem = null;
    	}
        
    	// only search if we're logged in
    	if (TwitterSDK.isAuthorized())
    	{
            // The searching row goes in at index 1, right after the header; the user-search
            // callback removes that index when results arrive.
            BaseAdapterItem item = new BaseAdapterItem(BaseItemType.HEADER);
            item.mItemText = context.getString(R.string.people).toUpperCase();
            mUsers.add(item);
     
    		item = new BaseAdapterItem(BaseItemType.SEARCHING);
    		item.mItemText = context.getString(R.string.searching_elipsis);
    		mUsers.add(item);
        	
	        if(mListener != null) {
	            mListener.onSearchStarted(this);
	        }
			if (searchTerm.length() > 0) {
	        	TwitterSDK.searchForUsers(searchTerm, userSearchHandler);
			}
			// The started flag is set only on the signed-in path, so a signed-out search with the
			// same term is not skipped later.
			this.mSearchStarted = true;
    	}else{
            // Signed out: the header is followed by a show-more row labelled for sign-in, and
            // mOnMoreClicked opens the login dialog from it.
            BaseAdapterItem item = new BaseAdapterItem(BaseItemType.HEADER);
            item.mItemText = context.getString(R.string.people).toUpperCase();
            mUsers.add(item);
     
            item = new BaseAdapterItem(BaseItemType.SHOW_MORE);
            item.mItemText = context.getString(R.string.sign_in_to_twitter);
    		mUsers.add(item);
    	}
    	
    	// The list is rebuilt before the listener hears of the change.
    	rebuildList();
        if(mListener != null) {
        	mListener.onSourcesChanged(this);
        }
    }

    
	/*
	 * Response handler for the search for users
	 */
    final SimpleApiResponseHandler userSearchHandler = new SimpleApiResponseHandler(new Runnable() {
			// Success path: the searching row is replaced either by a no-results row or by one
			// expandable container row per user. Results are then marked processed, and progress
			// is stopped and the list rebuilt through mHandler.
			public void run() {
				synchronized(mItems) {
	    			ArrayList<TwUser> users = TwitterSDK.getInstance().getUserSearchResults();
						if ((users == null) || (users.size() == 0)) {
							// No results: the searching row is dropped and a message row is added
							// with the search term filled into its format.
							if (mUsers.size() > 1) {
								mUsers.remove(1);
							}
			                BaseAdapterItem item = new BaseAdapterItem(BaseItemType.NOITEMS);
		                  	  String text = Configuration.getApplicationContext().getResources().getString(R.string.no_channel_found);
		                      item.mItemText = String.format(text, mSearchTerm);
		                      mUsers.add(item);
						}else{
							// With results, the searching row at index 1 is removed before the
							// users are appended.
							if (users.size() > 0 && mUsers.size() > 0) {
								mUsers.remove(1);
							}
						}
	    			// create a subscription entry for each user returned
	    			for (int nUser=0; users != null && nUser < users.size(); nUser++) {
	    				TwUser user = users.get(nUser);
	    				Feed feed = user.getUsersFeed();
	    				BaseAdapterItem item = new BaseAdapterItem(BaseItemType.CONTAINER);
	    				item.mItemLink = "twitter.user";
	    				item.mItemTerm1 = user.getName();
	    				item.mItemImage = feed.getIconUrl();
	    				item.mItemText = feed.getTitle();
	    				item.mItemText2 = "@" + user.getName();
	    				// The display text ends up as the user name, replacing the feed title set
	    				// a few lines earlier.
	    				item.mItemText = user.getName();
	    				item.mProfileUrl = "http://www.twitter.com/" + user.getName();
	    				// The TwUser is kept as the tag so mOnExpandUser can request that user's
	    				// lists.
	    				item.mTag = user;
	    				mUsers.add(item);
	    			}
	    			// Set before the posted rebuild runs, so that rebuild can add the show-more
	    			// row or end abbreviation.
	    			mUserQueryProcessed = true;
	    			mHandler.post(new Runnable() {
	    				public void run() {
	    					mStopProgress.run();
	    					
	    					synchronized(mItems) {
	    						rebuildList();
	    					}
	    				}});
				}
    			}}, new Runnable() {
    		    // Error path: results are marked processed and progress is stopped, but the list
    		    // is not rebuilt.
    		    public void run() {
    		    	Diagnostics.e("TwitterUserSearch", "onError");
        			mUserQueryProcessed = true;
    		    	mHandler.post(mStopProgress);
    		    }
    	});

	
    /*
     * This callback is used to remove the spinner/progress indicator once
     * the response from the server has been processed
     */
    private Runnable mStopProgress = new Runnable() {
    	// Tells the listener the search is over; both outcomes of the user search post it.
    	public void run() {
    		mListener.onSearchFinished(TwitterSourceAdapter.this);
    	}
    };
    
    
	
    
    @Override
    public void clearSearch() {
    	// Cleared under the mItems lock so a callback in the middle of rebuildList does not see
    	// half-cleared collections.
    	synchronized(mItems) {
    		mUsers.clear();
    		mUserPlaylists.clear();
            super.clearSearch();
    	}
    }
    
    /*
     * Count the selected items in the about entry, the users' playlists
     * and the pending items
     */
	@Override
	public int getSourceCount() {
		// Counts the selected about row, selected list rows stored for every user (collapsed users
		// included) and selected pending items; user rows themselves are never counted.
		int nCount = 0;
		
		if (mAboutItem != null && mAboutItem.mSelected) {
			nCount++;
		}
		
		if (mUserPlaylists != null) {
			Iterator<ArrayList<BaseAdapterItem>> itPlayLists = mUserPlaylists.values().iterator();
			while (itPlayLists.hasNext()) {
				ArrayList<BaseAdapterItem> usersExpanded = itPlayLists.next();
				for (BaseAdapterItem aPlayList : usersExpanded) {
					if (aPlayList.mSelected) {
						nCount++;
					}
				}
			}
			
		}
		
	    for (BaseAdapterItem item : mPendingItems) {
		   if (item.mSelected) {
			   nCount++;
		   }
	    }
	    
	    return nCount;
	}
    

    /*
     * Collect the selected items in the about entry, the users' playlists
     * and the pending items
     */
    @Override
    public ArrayList<BaseAdapterItem> getSelectedItems() {
    	// Collects items in the same order getSourceCount counts them: about row, stored list
    	// rows, then pending items.
    	ArrayList<BaseAdapterItem> items = new ArrayList<BaseAdapterItem>();

		if (mAboutItem != null && mAboutItem.mSelected) {
			items.add(mAboutItem);
		}
		
		if (mUserPlaylists != null) {
			Iterator<ArrayList<BaseAdapterItem>> itPlayLists = mUserPlaylists.values().iterator();
			while (itPlayLists.hasNext()) {
				ArrayList<BaseAdapterItem> usersExpanded = itPlayLists.next();
				for (BaseAdapterItem aPlayList : usersExpanded) {
					if (aPlayList.mSelected) {
						items.add(aPlayList);
					}
				}
			}
			
		}
		
	    for (BaseAdapterItem item : mPendingItems) {
		   if (item.mSelected) {
			   items.add(item);
		   }
	    }
	    
	    return items;
    }

	OnClickListener mOnMoreClicked = new OnClickListener() {
		// Signed in: shows the whole user list. Signed out: opens the dialog activity, passing the
		// login controller class name and layout.
		public void onClick(View v) {
			synchronized(mItems)
			{
				if (TwitterSDK.isAuthorized()) {
					mUserListAbbreviated = false;
					rebuildList();
				}else{
			        Context context = v.getContext();
			        Intent intent = Home.getDialogIntent();
			        // Registered before the activity starts, so onLoggedIn reaches this adapter
			        // once login succeeds.
			        TwitterSDK.getInstance().registerLoginListener(mLoginListener);
			        intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.twitter.TwitterLogin");
			        intent.putExtra("LAYOUT_ID", R.layout.gateway_twitter_login);
			        context.startActivity(intent);
				}
			}
		}
	};
	
	OnClickListener mOnExpandUser = new OnClickListener() {
		public void onClick(View v) {
			// getView stores the item as the tag for container rows.
			BaseAdapterItem item = (BaseAdapterItem)v.getTag();
			if (item!=null) {
					int idx = mUsers.indexOf(item);
					item.mExpanded = !item.mExpanded;
					// Tapping the expanded user again, or an item not found in mUsers, collapses
					// the list; tapping another user switches to it. For example, with index 3
					// expanded, tapping 3 gives -1 and tapping 5 gives 5.
					if (mSelectedUserIdx == idx || idx == -1) {
						mSelectedUserIdx = -1;
					}else{
						Object tag = mUsers.get(idx).mTag;
						if (tag instanceof TwUser) {
							userSelected = (TwUser) tag;
							// start the playlist search if it hasn't been done yet....
		  	                if (userSelected.getPlayListCount() == 0) {
		    	    			userSelected.requestMorePlayLists(playListHandler);
		                  	}
							mSelectedUserIdx = idx;
						}
					}
				synchronized(mItems)
				{
					rebuildList();
				}
			}
		}
	};
	/**
	 * Set when a user is expanded; rebuildList and playListHandler both read it.
	 */
	private TwUser userSelected;
	
	LoginListener mLoginListener = new LoginListener() {
		// After login, the collections are cleared and the search is run again with the same term
		// through mHandler.
		public void onLoggedIn() {
			// repopulate the listing
	    	TwitterSDK.getMyAvatarUrl();
	    	mHandler.post(new Runnable() {
	    		public void run() {
	    			mUsers.clear();
	    	    	mUserPlaylists.clear();
	    	    	startSearch(Configuration.getApplicationContext(), mSearchTerm);
	    		}
	    	});
			
		}
		public void onLoggedOut() {
			
		}
		public void onLoginCancelled() {	
		}
	};
	
	final SimpleApiResponseHandler playListHandler = new SimpleApiResponseHandler(new Runnable() {
		// Builds a "Tweets" row for the selected user plus one row per list feed, stores them
		// under the user's name, and posts a rebuild.
		public void run() {
			
			// The user is read when the callback runs, not when the request was made.
			ArrayList<Feed> feeds = userSelected.getPlayLists();
			
			ArrayList<BaseAdapterItem> newAdatperItems = new ArrayList<BaseAdapterItem>();
			
			// add the user list entry
			BaseAdapterItem usersTweets = new BaseAdapterItem(BaseItemType.CONTAINED_LINK);
			usersTweets.mItemLink = "twitter.user";
			usersTweets.mItemTerm1 = userSelected.getName();
			usersTweets.mItemText = "Tweets";
			usersTweets.mItemText2 = String.format("by @%s", userSelected.getName());
			usersTweets.mItemImage = userSelected.getIconUrl();
 		    usersTweets.mProfileUrl = "http://www.twitter.com/" + userSelected.getName();
 		    newAdatperItems.add(usersTweets);
 		    
			if (feeds != null)
			{
				for (Feed source : feeds) {
					// Each list found is logged only when diagnostics level 5 is enabled.
					if (Diagnostics.getInstance().isEnabled(5)) {
						Diagnostics.v("TwitterUserPlaylist", "found " + userSelected.getName() + " playlist @" + source.getTitle() + " link:" + source.getLink() );
					}
					
					BaseAdapterItem listEntry = new BaseAdapterItem(BaseItemType.CONTAINED_LINK);
					listEntry.mItemLink = "twitter.list";
					listEntry.mItemTerm1 = userSelected.getName();
					listEntry.mItemTerm2 = source.getTitle();
					listEntry.mItemText = source.getTitle();
				    listEntry.mItemText2 = String.format("List by @%s", userSelected.getName());
				    listEntry.mItemImage = source.getIconUrl();
		 		    listEntry.mProfileUrl = "http://www.twitter.com/" + userSelected.getName();
				    newAdatperItems.add(listEntry);
				}
			}
			// Replaces any rows stored earlier for this user.
			mUserPlaylists.put(userSelected.getName(), newAdatperItems);
			
			// need to rebuild the list in the main display thread
			mHandler.post(new Runnable() {
				public void run() {
					synchronized(mItems)
					{
						rebuildList();
					}
				}});
		}}, new Runnable() {
			public void run() {
				// errors are ignored
			}}
			);


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		synchronized(mItems) {
			BaseAdapterItem item = (BaseAdapterItem)getItem(position);
	
			if (item != null) {
				convertView = super.getView(item, convertView, parent);
				
				if (item.mItemType == BaseItemType.CONTAINER) {
					convertView.setOnClickListener(mOnExpandUser);
					convertView.setTag(item);
				}else if (item.mItemType == BaseItemType.SHOW_MORE) {
					convertView.setOnClickListener(mOnMoreClicked);
				}
			}
	    	return convertView;
		}
	}

	
}
