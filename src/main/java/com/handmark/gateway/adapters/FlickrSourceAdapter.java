/*
 * Searches Flickr for a keyword and offers the matches as selectable sources: an images-about
 * item, one user and a list of groups. startSearch resets the result state and pushes a UserQuery
 * and a GroupQuery to RunnableManager, with this adapter as their progress callback.
 * onFinishedProgress turns each result into items, posts a rebuild through mHandler and, once both
 * queries are done, posts onSearchFinished. rebuildList lays out the pending items, the headers,
 * the user or a searching row, and the groups, cut to five with a show-more row. getView fetches
 * avatars lazily, and update refreshes the list when an item reports its new image.
 */
package com.handmark.gateway.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.flickr.FlickrGroup;
import com.handmark.flickr.FlickrUser;
import com.handmark.flickr.GroupQuery;
import com.handmark.flickr.UserQuery;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.RunnableManager;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class FlickrSourceAdapter extends BaseSourceAdapter implements Observer {
	private static final String TAG = "gtwy:FlickrSourceAdapter";
	// Query items
	private BaseAdapterItem mUser;
	private ArrayList<BaseAdapterItem> mGroups = new ArrayList<BaseAdapterItem>();
	private boolean mUserQueryProcessed = false;
	private boolean mGroupQueryProcessed = false;
	/**
	 * Starts true so at most five groups are shown; cleared by the show-more click, or when all
	 * groups already fit.
	 */
	private boolean mGroupListAbbreviated = true;
	// Static items
	private static BaseAdapterItem mPeopleHeader;
	/**
	 * These rows are static, created once by the first startSearch and shared by all instances;
	 * mShowMoreItem's text is rewritten on each rebuild.
	 */
	private static BaseAdapterItem mGroupHeader;
	private static BaseAdapterItem mSearchItem;
	private static BaseAdapterItem mImagesAbout;
	private static BaseAdapterItem mShowMoreItem;
	// Behaviors
	private static final String BEHAVIORS = new StringBuilder()
			.append("flickr").append(',')
			.append("photo").toString();
	/**
	 * BaseAdapterItem is an inner class, so the static createAboutItem needs this instance to
	 * construct items.
	 */
	private static FlickrSourceAdapter _InternalInstance = new FlickrSourceAdapter(null);

	public FlickrSourceAdapter(SourceAdapterListener listener) {
		super(listener);
	}

	private void rebuildList() {
		mItems.clear();

		appendPendingItems();

		// With no about item, as for an empty keyword or before any search, only the pending items
		// are listed.
		if (mImagesAbout != null) {
			mItems.add(mImagesAbout);

			if (mPeopleHeader != null)
				mItems.add(mPeopleHeader);
			if (!mUserQueryProcessed) {
				mItems.add(mSearchItem);
			} else if (mUser != null) {
				mItems.add(mUser);
			}
			
			if (mGroupHeader != null)
				mItems.add(mGroupHeader);
			
			// With 12 groups and the list abbreviated, end is 5 and the show-more row reports 7.
			// With 3 groups, end drops to 3 and, once the query is processed, abbreviation is
			// turned off so no show-more row appears.
			int total = mGroups.size();
			int end = 0;
			if (mGroupListAbbreviated)
				end = 5;
			else
				end = total;

			if (end > total) {
				end = total;
				// Cleared only after the group query is processed, so a list still waiting for
				// results stays abbreviated.
				if (mGroupQueryProcessed)
					mGroupListAbbreviated = false;
			}

			if (mGroupQueryProcessed) {
				// An empty result gets a NOITEMS row naming the search term.
				if (mGroups.size() == 0) {
					BaseAdapterItem item = new BaseAdapterItem(
							BaseItemType.NOITEMS);

					item.mItemText = String.format(
							"No groups found for '%1$s'", mSearchTerm);

					mItems.add(item);
				}

				for (int i = 0; i < end; i++)
					mItems.add(mGroups.get(i));

				if (mGroupListAbbreviated) {
					String template = Configuration.getApplicationContext()
							.getResources().getString(R.string.show_more);
					end = total - end;
					mShowMoreItem.mItemText = String.format(template, end);
					mItems.add(mShowMoreItem);
				}
			} else if (mSearchItem != null) {
				// While the group query is still running, a second searching row is shown under
				// the groups header.
				mItems.add(mSearchItem);
			}
		}
		notifyDataSetChanged();
	}

    public static BaseAdapterItem createAboutItem(String keyword) {
	    Context context = Configuration.getApplicationContext();
		// The keyword replaces the @KEYWORD@ marker in the images_about string and is also stored
		// as the item's search term.
		BaseAdapterItem item = _InternalInstance.new BaseAdapterItem(BaseItemType.ABOUT);
	    item.mItemLink = "flickr.public.images";
	    item.mItemText = context.getString(R.string.images_about).replace("@KEYWORD@", keyword);
	    item.mItemTerm1 = keyword;
	    
	    return item;
    }
    
	@Override
	public int getAdapterId() {
		return BaseSourceAdapter.FLICKR_ADAPTER;
	}

	@Override
	public String getAdapterBehaviors() {
		return BEHAVIORS;
	}

	@Override
	public void startSearch(Context context, String keyword) {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "startSearch() " + keyword);
		}

		// For the same term as the running search, nothing is reset or requested again.
		if (mSearchStarted && mSearchTerm.equals(keyword))
			return;

		mSearchTerm = keyword;
		// Results from the previous keyword are cleared before the new queries start.
		mUserQueryProcessed = false;
		mGroupQueryProcessed = false;
		mUser = null;
		mGroups.clear();

		if (keyword.length() > 0)
			mImagesAbout = createAboutItem(keyword);
		else mImagesAbout = null;

		// Instantiate statics, if we haven't already
		if (mPeopleHeader == null) {
			mPeopleHeader = new BaseAdapterItem(BaseItemType.HEADER);
			mPeopleHeader.mItemText = context.getString(R.string.people).toUpperCase();
		}
		
		if (mGroupHeader == null) {
			mGroupHeader = new BaseAdapterItem(BaseItemType.HEADER);
			mGroupHeader.mItemText = context.getString(R.string.groups).toUpperCase();
		}
		
		if (mSearchItem == null) {
			mSearchItem = new BaseAdapterItem(BaseItemType.SEARCHING);
			mSearchItem.mItemText = context
					.getString(R.string.searching_elipsis);
		}
		
		if (mShowMoreItem == null) {
			mShowMoreItem = new BaseAdapterItem(BaseItemType.SHOW_MORE);
		}
		
		// Request appropriate flickr items
		if (keyword.length() > 0) {
			// A keyword that looks like an e-mail address is searched as an e-mail, anything else
			// as a user name; both queries report back to onFinishedProgress.
			UserQuery users = new UserQuery( keyword, isEmail(keyword) ? UserQuery.SEARCH_TYPE.email : UserQuery.SEARCH_TYPE.username, this);
			RunnableManager.getInstance().pushRequest(users);
			GroupQuery groups = new GroupQuery( keyword, this);
			RunnableManager.getInstance().pushRequest(groups);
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

	private boolean isEmail(String anItem) {
		int atIdx = anItem.indexOf('@');
		return atIdx != -1 && anItem.indexOf('.') > atIdx;
	}

	@Override
	public int getSourceCount() {
		int count = 0;
		if (mImagesAbout != null && mImagesAbout.mSelected)
			count++;
		if (mUser != null && mUser.mSelected)
			count++;
		
		if (mGroups != null)
			for (BaseAdapterItem item : mGroups)
				if (item.mSelected)
					count++;

		for (BaseAdapterItem item : mPendingItems)
			if (item.mSelected)
				count++;

		return count;
	}
	
	@Override
	public ArrayList<BaseAdapterItem> getSelectedItems() {
		ArrayList<BaseAdapterItem> items = new ArrayList<BaseAdapterItem>();

		if (mImagesAbout != null && mImagesAbout.mSelected)
			items.add(mImagesAbout);
		if (mUser != null && mUser.mSelected)
			items.add(mUser);
		
		if (mGroups != null)
			for (BaseAdapterItem aItem : mGroups)
				if (aItem.mSelected)
					items.add(aItem);

		for (BaseAdapterItem item : mPendingItems)
			if (item.mSelected)
				items.add(item);
		
		return items;
	}

	@Override
	public void onFinishedProgress(MppServerBase command, int completionCode) {
		// Result handling holds mItems so it does not overlap a rebuild that holds the same lock.
		synchronized (mItems) {
			// 504 and 505: user lookup by name or e-mail, 508: group lookup
			if (command.getCallId() == SuperCallConstants.FlickrUserQuery
					|| command.getCallId() == SuperCallConstants.FlickrEmailQuery) {
				UserQuery user = (UserQuery) command;
				final FlickrUser theUser = user.getResult();
				
				if (theUser != null) {
					mUser = new BaseAdapterItem(BaseItemType.LINK);
					mUser.mItemText = theUser.getUsername();
					mUser.mItemLink = "flickr.user.images";
					mUser.mItemTerm1 = theUser.getId();
					mUser.mProfileUrl = "http://www.flickr.com/photos/" + theUser.getId();
					mUser.mTag = theUser;
				} else {
					// If no user is found, a NOITEMS row takes the user's place, with the
					// no_channel_found text formatted with the search term.
					mUser = new BaseAdapterItem(BaseItemType.NOITEMS);
					String template = Configuration.getApplicationContext().getResources().getString(R.string.no_channel_found);
					mUser.mItemText = String.format(template, mSearchTerm);
				}

				mUserQueryProcessed = true;

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mItems) {
							rebuildList();
						}
					}
				});
			} else if (command.getCallId() == SuperCallConstants.FlickrGroupQuery) {
				// The list is replaced as a whole, so a repeated group reply doesn't duplicate
				// entries.
				mGroups.clear();

				GroupQuery group = (GroupQuery) command;

				for (FlickrUser aGroup : group.getResults()) {
					BaseAdapterItem item = new BaseAdapterItem(BaseItemType.LINK);
					item.mItemText = aGroup.getUsername();
					item.mItemLink = "flickr.group.images";
					item.mItemTerm1 = aGroup.getId();
					item.mTag = aGroup;
					mGroups.add(item);
				}

				mGroupQueryProcessed = true;

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (mItems) {
							rebuildList();
						}
					}
				});				
			}
			
			// Each query sets only its own flag, so whichever reply arrives second posts
			// onSearchFinished.
			if (mGroupQueryProcessed && mUserQueryProcessed) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onSearchFinished(FlickrSourceAdapter.this);
					}
				});
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get item
		final BaseAdapterItem item = (BaseAdapterItem) getItem(position);
		if (item == null) {
			return convertView;
		}

		// Get view
		convertView = getView(item, convertView, parent);
		if (item.mItemType == BaseItemType.LINK) {
			// Only link items that still carry their result object and have no image request an
			// avatar. Clearing mTag before the request stops later getView calls from asking
			// again.
			if (item.mTag != null && item.mItemImage.length() == 0) {
				// The adapter observes the item so the image update below reaches update().
				item.addObserver(this);

				if (item.mTag instanceof FlickrGroup) {
					final FlickrGroup group = (FlickrGroup) item.mTag;

					item.mTag = null;

					group.requestAvatarUrl(new ISupportProgress() {
						@Override
						public void onStartProgress(MppServerBase command) {
						}

						@Override
						public void onFinishedProgress(MppServerBase command,
								int completionCode) {
							if (command.getCallId() == SuperCallConstants.FlickrGroupIconQuery) {
								item.mItemImage = group.getAvatarUrl();
								item.mItemTerm1 = group.getId();
								// Group avatars also get a group profile page.
								item.mProfileUrl = "http://www.flickr.com/groups/" + group.getId();
								item.notifyObservers();
							}
						}

						@Override
						public void onCommandCompleted(
								ISupportSupercall command) {
						}

						@Override
						public void onAccountError(MppServerBase command) {
						}

						@Override
						public void onCommandError(ISupportSupercall command) {
						}
					});
				} else {
					final FlickrUser user = (FlickrUser) item.mTag;

					item.mTag = null;

					user.requestAvatarUrl(new ISupportProgress() {
						@Override
						public void onStartProgress(MppServerBase command) {
						}

						@Override
						public void onFinishedProgress(MppServerBase command,
								int completionCode) {
							if (command.getCallId() == SuperCallConstants.FlickrIconQuery) {
								item.mItemImage = user.getAvatarUrl();
								item.mItemTerm1 = user.getId();
								item.notifyObservers();
							}
						}

						@Override
						public void onCommandCompleted(
								ISupportSupercall command) {
						}

						@Override
						public void onAccountError(MppServerBase command) {
						}

						@Override
						public void onCommandError(ISupportSupercall command) {
						}
					});
				}
			}
		} else if (item.mItemType == BaseItemType.SHOW_MORE) {
			// The show-more row expands the group list when tapped.
			convertView.setOnClickListener(mOnMoreClicked);
		}
		
		return convertView;
	}

	/**
	 * Handler for clicking on "more" label
	 */
	View.OnClickListener mOnMoreClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			synchronized (mItems) {
				// Turns the five-group limit off and rebuilds with every group.
				mGroupListAbbreviated = false;
				rebuildList();
			}
		}
	};

	@Override
	public void update(Observable observable, Object data) {
		// The refresh is posted through mHandler so it runs on the handler's thread rather than
		// inside the avatar callback.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
}
