/*
 * Builds a sectioned list of YouTube search sources: a keyword "about" row, channel rows and
 * playlist rows, with channel contents that can be expanded inline. startSearch adds "searching"
 * rows, pushes a ChannelQuery and a PlayListQuery through RunnableManager, and receives their
 * results in onFinishedProgress. The completion handlers turn results into rows, set the per-query
 * processed flags and post rebuildList to mHandler. rebuildList turns the lists, the
 * expanded-channel cache and the "show more" state into mItems, and every caller holds the mItems
 * lock. Channel expansion and row icons are fetched on demand from click and getView, and icon
 * completions come back through the Observer update.
 */
package com.handmark.gateway.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.RunnableManager;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SimpleApiResponseHandler;
import com.handmark.mpp.server.SuperCallConstants;
import com.handmark.youtube.server.ChannelQuery;
import com.handmark.youtube.server.IconRequest;
import com.handmark.youtube.server.PlayListQuery;
import com.handmark.youtube.server.YouTubeChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class YoutubeSourceAdapter extends BaseSourceAdapter implements Observer {

	private static final String TAG = "gtwy:YoutubeSourceAdapter";

	// Instance used to create inner item objects from a static context.
	private static YoutubeSourceAdapter _InternalInstance = new YoutubeSourceAdapter(null);
	/**
	 * Both headers are static, so every instance shares them. They are created on the first
	 * startSearch, and their text comes from that first call's context.
	 */
	static private BaseAdapterItem mChannelHeader;
	static private BaseAdapterItem mPlaylistHeader;

	private final static String CHANNEL = "channel";
	private final static String PLAYLIST = "playlist";
	private BaseAdapterItem mAboutItem;
	private ArrayList<BaseAdapterItem> mChannels = new ArrayList<BaseAdapterItem>();
	private ArrayList<BaseAdapterItem> mPlaylists = new ArrayList<BaseAdapterItem>();
	/**
	 * Position in mChannels of the expanded channel, or -1 when none is expanded. rebuildList also
	 * uses it as the key into mSelectedChannelContent.
	 */
	private int mSelectedChannelIdx = -1;
	/**
	 * Cache of expanded channel contents, keyed by channel position. It is kept when a channel
	 * collapses, so expanding the same row again needs no new request. clearSearch empties it.
	 */
	private HashMap<Integer, ArrayList<BaseAdapterItem>> mSelectedChannelContent;
	/**
	 * When true, each section shows at most five rows and may get a "show more" row. A show-more
	 * click sets it false, and so does rebuildList when a processed query returned fewer than five
	 * rows.
	 */
	private boolean mChannelsListAbbreviated = true;
	private boolean mPlayListAbbreviated = true;
	private ChannelQuery mChannelQuery;
	private PlayListQuery mPlaylistQuery;
	/**
	 * Reset to false when a search starts and set true by the matching completion handler. A
	 * section only gets a "show more" row once its flag is true, and onSearchFinished is posted
	 * once both flags are true.
	 */
	private boolean mPlaylistQueryProcessed = false;
	private boolean mChannelQueryProcessed = false;

	/**
	 * Click handler for CONTAINER rows; getView stores the row's item in the view tag. Clicking a
	 * channel other than the expanded one selects it and shows its contents. Clicking the expanded
	 * one collapses it by resetting the index and rebuilding.
	 */
	View.OnClickListener mOnExpandChannel = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			BaseAdapterItem item = (BaseAdapterItem) view.getTag();
			if (item != null) {
				// flip expanded state
				item.mExpanded = !item.mExpanded;
				int pos = getChannelIndex(item);

				if (mSelectedChannelIdx != pos) {
					// This section of code handles showing
					// the user's channel contents
					mSelectedChannelIdx = pos;
					onSelectYouTubeChannel(pos, item);
				} else {
					// user toggled off the channel contents.
					mSelectedChannelIdx = -1;
					synchronized (mItems) {
						rebuildList();
					}
				}

				if (mListener != null)
					mListener.onSourcesChanged(YoutubeSourceAdapter.this);
			}
		}
	};

	/**
	 * Reads the view tag as a section name that should match the CHANNEL or PLAYLIST value
	 * rebuildList gives each SHOW_MORE item. It lifts the five-row limit for that section and
	 * rebuilds under the lock.
	 */
	View.OnClickListener mOnMoreClicked = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			String item = (String) view.getTag();
			if (item != null) {
				synchronized (mItems) {
					if (item.equals(CHANNEL)) {
						mChannelsListAbbreviated = false;
					} else if (item.equals(PLAYLIST)) {
						mPlayListAbbreviated = false;
					}
					rebuildList();
				}
			}
		}
	};

	public YoutubeSourceAdapter(SourceAdapterListener listener) {
		super(listener);
	}

	public static BaseAdapterItem createAboutItem(String title) {

		Context context = Configuration.getApplicationContext();

		BaseAdapterItem about = _InternalInstance.new BaseAdapterItem(
				BaseItemType.ABOUT);

		String videoPhrase = context.getString(R.string.videos_about);

		videoPhrase = videoPhrase.replace("@KEYWORD@", title);

		about.mItemLink = "youtube.keyword.search";
		about.mItemText = videoPhrase;
		about.mItemTerm1 = title;

		return about;

	}

	/**
	 * Row order is: pending items, then the about row, the channel header, the channels with any
	 * expanded contents, the channel "show more" row, the playlist header, the playlists and the
	 * playlist "show more" row. With no about row (empty keyword) only the pending items are
	 * added.
	 */
	private void rebuildList() {

		// Each section shows five rows by default.
		int numVisibleChannels = 5;
		int numTotalChannels = mChannels.size();
		int numVisiblePlayList = 5;
		int numTotalPlaylist = mPlaylists.size();

		if (!mChannelsListAbbreviated) {
			numVisibleChannels = numTotalChannels;
		}
		// Clamps to the number of rows actually present. Once the channel query has finished, it
		// also turns off the limit so no "show more" row appears. For example, 3 channels gives 3
		// visible rows and no more row.
		if (numVisibleChannels > numTotalChannels) {
			numVisibleChannels = numTotalChannels;
			if (mChannelQueryProcessed == true) {
				// de-activate more button
				mChannelsListAbbreviated = false;
			}
		}

		if (!mPlayListAbbreviated) {
			numVisiblePlayList = numTotalPlaylist;
		}
		if (numVisiblePlayList > numTotalPlaylist) {
			numVisiblePlayList = numTotalPlaylist;
			if (mPlaylistQueryProcessed == true) {
				mPlayListAbbreviated = false;
			}
		}

		mItems.clear();
		appendPendingItems();

		if (mAboutItem != null) {

			mItems.add(mAboutItem);
			if (mChannelHeader != null) {
				mItems.add(mChannelHeader);
			}

			// Expanded case: it adds rows 0 through the selected index, then the cached contents,
			// then the remaining visible rows. For example, selected 2 with 5 visible gives rows
			// 0, 1, 2, the contents, then rows 3 and 4.
			if ((mSelectedChannelIdx != -1)
					&& (mSelectedChannelContent != null)) {
				for (int idx = 0; idx <= mSelectedChannelIdx; ++idx) {
					mItems.add(mChannels.get(idx));
				}

				ArrayList<BaseAdapterItem> channelContents = mSelectedChannelContent
						.get(mSelectedChannelIdx);
				if (channelContents != null) {
					int count = channelContents.size();
					for (int idx = 0; idx < count; ++idx) {
						mItems.add(channelContents.get(idx));
					}
				}
				for (int idx = mSelectedChannelIdx + 1; idx < numVisibleChannels; ++idx) {
					mItems.add(mChannels.get(idx));
				}

			} else {
				for (int idx = 0; idx < numVisibleChannels; ++idx) {
					mItems.add(mChannels.get(idx));
				}
			}

			// adding show more based on number of channels found
			String showMoreTemplate = Configuration.getApplicationContext()
					.getResources().getString(R.string.show_more);
			if ((mChannelsListAbbreviated) && mChannelQueryProcessed) {
				BaseAdapterItem moreItem = new BaseAdapterItem(
						BaseItemType.SHOW_MORE);
				// Count shown in the "show more" label. For example, 50 channels with 5 visible
				// formats the template with 45.
				int remaining = mChannels.size() - numVisibleChannels;
				moreItem.mItemText = String.format(showMoreTemplate, remaining);
				moreItem.mTag = CHANNEL;
				mItems.add(moreItem);
			}

			mItems.add(mPlaylistHeader);

			for (int idx = 0; (idx < numVisiblePlayList)
					&& (idx < mPlaylists.size()); ++idx) {
				mItems.add(mPlaylists.get(idx));
			}

			if ((mPlayListAbbreviated) && mPlaylistQueryProcessed) {
				BaseAdapterItem moreItem = new BaseAdapterItem(
						BaseItemType.SHOW_MORE);
				int remaining = mPlaylists.size() - numVisiblePlayList;
				moreItem.mItemText = String.format(showMoreTemplate, remaining);
				moreItem.mTag = PLAYLIST;
				mItems.add(moreItem);
			}
		}
		// Tells the list view that mItems was replaced.
		notifyDataSetChanged();
	}

	@Override
	public int getAdapterId() {
		return BaseSourceAdapter.YOUTUBE_ADAPTER;
	}

	@Override
	public String getAdapterBehaviors() {
		return "youtube";
	}

	/**
	 * Counts selected rows in the about row, the cached contents of every channel ever expanded
	 * (not only the current one), the playlists and the pending items. Channel rows themselves are
	 * not counted.
	 */
	@Override
	public int getSourceCount() {
		int sourceCount = 0;
		if (mAboutItem != null && mAboutItem.mSelected)
			++sourceCount;

		if (mSelectedChannelContent != null) {
			for (ArrayList<BaseAdapterItem> channelsExpanded : mSelectedChannelContent
					.values()) {
				for (BaseAdapterItem aPlayList : channelsExpanded) {
					if (aPlayList.mSelected)
						++sourceCount;
				}
			}
		}

		for (BaseAdapterItem item : mPlaylists) {
			if (item.mSelected)
				++sourceCount;
		}

		for (BaseAdapterItem item : mPendingItems) {
			if (item.mSelected)
				++sourceCount;
		}

		return sourceCount;
	}

	@Override
	public ArrayList<BaseAdapterItem> getSelectedItems() {
		// Collects selections from the same sources in the same order as getSourceCount, so that
		// count equals this list's size.
		final ArrayList<BaseAdapterItem> results = new ArrayList<BaseAdapterItem>();

		if (mAboutItem != null && mAboutItem.mSelected) {
			results.add(mAboutItem);
		}

		if (mSelectedChannelContent != null) {
			for (ArrayList<BaseAdapterItem> channelsExpanded : mSelectedChannelContent
					.values()) {
				for (BaseAdapterItem aPlayList : channelsExpanded) {
					if (aPlayList.mSelected)
						results.add(aPlayList);
				}
			}
		}

		for (BaseAdapterItem item : mPlaylists) {
			if (item.mSelected) {
				results.add(item);
			}
		}

		for (BaseAdapterItem item : mPendingItems) {
			if (item.mSelected) {
				results.add(item);
			}
		}
		return results;
	}

	@Override
	public void startSearch(Context context, String keyword) {

		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "startSearch() " + keyword);
		}

		// Acts only when no search has started yet or the keyword differs from the last one;
		// repeating the same keyword does nothing.
		if (mSearchStarted == false || mSearchTerm.equals(keyword) == false) {
			mSearchTerm = keyword;
			mPlaylists.clear();
			if (keyword.length() > 0) {
				mAboutItem = createAboutItem(keyword);
			} else {
				mAboutItem = null;
			}

			// The headers are created once and reused by later searches.
			if (mChannelHeader == null) {
				mChannelHeader = new BaseAdapterItem(BaseItemType.HEADER);
				mChannelHeader.mItemText = context.getString(R.string.channels).toUpperCase();
			}
			if (mPlaylistHeader == null) {
				mPlaylistHeader = new BaseAdapterItem(BaseItemType.HEADER);
				mPlaylistHeader.mItemText = context.getString(R.string.playlists).toUpperCase();
			}

			BaseAdapterItem searching_list_item;
			// Adds a SEARCHING row to each list so both sections show progress until their
			// completion handler runs and removes the first entry.
			synchronized (mItems) {

				searching_list_item = new BaseAdapterItem(
						BaseItemType.SEARCHING);
				searching_list_item.mItemText = context
						.getString(R.string.searching_elipsis);
				mChannels.add(searching_list_item);

				searching_list_item = new BaseAdapterItem(
						BaseItemType.SEARCHING);
				searching_list_item.mItemText = context
						.getString(R.string.searching_elipsis);
				mPlaylists.add(searching_list_item);
				rebuildList();
			}

			if (mListener != null)
				mListener.onSearchStarted(YoutubeSourceAdapter.this);
			if (mListener != null)
				mListener.onSourcesChanged(YoutubeSourceAdapter.this);

			// Resets the flags before pushing the queries, so "show more" rows stay hidden and
			// onSearchFinished waits for both new queries. With an empty keyword no query is
			// pushed and both flags stay false.
			mChannelQueryProcessed = false;
			mPlaylistQueryProcessed = false;
			if (keyword.length() > 0) {
				// Both queries are capped at 50 results and report to this adapter's
				// onFinishedProgress.
				mChannelQuery = new ChannelQuery(keyword, this);
				mChannelQuery.setMaxResults(50);
				RunnableManager.getInstance().pushRequest(mChannelQuery);

				mPlaylistQuery = new PlayListQuery(keyword, this);
				mPlaylistQuery.setMaxResults(50);
				RunnableManager.getInstance().pushRequest(mPlaylistQuery);
			}

			mSearchStarted = true;
		}

	}

	/**
	 * Called from onFinishedProgress, on the thread that reports the request. It changes mChannels
	 * under the lock but posts rebuildList to mHandler, so the list refresh happens on the
	 * handler's thread.
	 */
	public void onYouTubeChannelQueryComplete() {
		synchronized (mItems) {
			ArrayList<YouTubeChannel> res = mChannelQuery.getResults();

			ArrayList<YouTubeChannel> resList = res;
			int count = resList.size();

			if (mChannels.size() > 0) {
				// this is the searching bar, remove it.
				mChannels.remove(0);
			}
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i(TAG, "Channels found =  " + count);
			}

			// With no results, a NOITEMS row built from the search term takes the searching row's
			// place. That row makes the count 1, below five, so no "show more" row follows.
			if (count == 0) {

				BaseAdapterItem no_channels = new BaseAdapterItem(
						BaseItemType.NOITEMS);

				String searchingTemplate = Configuration
						.getApplicationContext().getResources()
						.getString(R.string.no_channel_found);
				no_channels.mItemText = String.format(searchingTemplate,
						mSearchTerm);
				mChannels.add(no_channels);
			}

			for (YouTubeChannel ytChannel : resList) {
				if (Diagnostics.getInstance().isEnabled(5)) {
					Diagnostics.v("Channel result", ytChannel.toString());
				}
				// channel list item
				BaseAdapterItem mediaPlaylistForChannelForUpload = new BaseAdapterItem(
						BaseItemType.CONTAINER);
				mediaPlaylistForChannelForUpload.mProfileUrl = "http://www.youtube.com/user/"
						+ ytChannel.getName();
				mediaPlaylistForChannelForUpload.mItemText = ytChannel.getTitle().trim();
				mediaPlaylistForChannelForUpload.mItemText2 = ytChannel.getName();
				// The author URL waits in mTag until getView uses it to request the row's icon.
				mediaPlaylistForChannelForUpload.mTag = ytChannel.getAuthorUrl();
				mChannels.add(mediaPlaylistForChannelForUpload);

			}
			mChannelQueryProcessed = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (mItems) {
						rebuildList();
					}
				}
			});
		}
	}

	/**
	 * Works like the channel handler, but builds LINK rows whose link and term open the playlist
	 * by its playlistid. An empty result reuses the no_channel_found text.
	 */
	public void onYouTubePlayListQueryComplete() {
		synchronized (mItems) {
			ArrayList<Feed> res = mPlaylistQuery.getResults();

			ArrayList<Feed> resList = res;
			int count = resList.size();

			if (mPlaylists.size() > 0) {
				// this is the searching bar, remove it.
				mPlaylists.remove(0);
			}

			if (count == 0) {

				BaseAdapterItem no_channels = new BaseAdapterItem(
						BaseItemType.NOITEMS);

				String searchingTemplate = Configuration
						.getApplicationContext().getResources()
						.getString(R.string.no_channel_found);
				no_channels.mItemText = String.format(searchingTemplate,
						mSearchTerm);
				mPlaylists.add(no_channels);
			}

			if (Diagnostics.getInstance().isEnabled(5)) {
				Diagnostics.v(TAG, "Playlists found =  " + count);
			}

			for (Feed playListFound : resList) {

				BaseAdapterItem resItem = new BaseAdapterItem(
						BaseItemType.LINK);

				resItem.mItemText = playListFound.getTitle();
				resItem.mItemText2 = playListFound.getProperty("author");
				resItem.mItemLink = "youtube.playlist";
				resItem.mProfileUrl = "http://www.youtube.com/view_play_list?p="
						+ playListFound.getProperty("playlistid");
				resItem.mItemTerm1 = playListFound.getProperty("playlistid");
				// We will load profile image from listview
				resItem.mTag = playListFound.getProperty("author_url");
				mPlaylists.add(resItem);
			}
			mPlaylistQueryProcessed = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (mItems) {
						rebuildList();
					}
				}
			});
		}
	}

	/**
	 * Registers this adapter as the item's observer, then pushes an IconRequest. On completion
	 * with the icon call id, it stores the URL as the item's image and calls notifyObservers,
	 * which reaches update. Errors and the other callbacks are ignored, so a failed request leaves
	 * the image empty.
	 */
	public void requestIconUrl(String authorUrl, final BaseAdapterItem item) {
		item.addObserver(this);
		IconRequest iconRequest = new IconRequest(authorUrl, new ISupportProgress() {
			@Override
			public void onCommandError(ISupportSupercall ps) {
			}

			@Override
			public void onAccountError(MppServerBase ps) {
			}

			@Override
			public void onFinishedProgress(MppServerBase ps, int completionCode) {
				if (ps.getCallId() == SuperCallConstants.YouTubeIconRequest) {
					IconRequest ir = (IconRequest) ps;
					item.mItemImage = ir.getIconUrlResult();
					item.notifyObservers();
				}

			}

			@Override
			public void onCommandCompleted(ISupportSupercall ps) {
			}

			@Override
			public void onStartProgress(MppServerBase ps) {
			}
		});
		RunnableManager.getInstance().pushRequest(iconRequest);
	}

	// Returns the index of the given item in mChannels, or -1 if absent.
	private int getChannelIndex(BaseAdapterItem matchItem) {
		int pos = -1;
		for (int idx = 0; idx < mChannels.size(); ++idx) {
			BaseAdapterItem item = mChannels.get(idx);
			// Compares by reference, so only the same instance held in mChannels matches.
			if (item == matchItem) {
				pos = idx;
				break;
			}
		}
		return pos;
	}

	/**
	 * Reuses cached contents for this position if present. Otherwise it takes the channel at the
	 * same position from mChannelQuery's results and calls discoverFeeds, whose success and
	 * failure runnables both post their list work to mHandler.
	 */
	private void onSelectYouTubeChannel(final int pos, final BaseAdapterItem selectedItem) {

		if ((mSelectedChannelContent != null)
				&& mSelectedChannelContent.containsKey(pos)) {
			synchronized (mItems) {
				rebuildList();
			}
		} else {
			final YouTubeChannel channel = mChannelQuery.getResult(pos);
			if (channel == null) {
				Diagnostics.w(TAG, "unable to location channel at " + pos);
			} else {

				SimpleApiResponseHandler response = new SimpleApiResponseHandler(new Runnable() {
					@Override
					public void run() {
						// The success runnable may run off the handler thread, so the list work is
						// posted to mHandler and done under the lock.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								synchronized (mItems) {
									ArrayList<Feed> feeds = channel.getFeeds();

									if (Diagnostics.getInstance().isEnabled(5)) {
										Diagnostics.v(TAG,
												"User Playlist count "
														+ feeds.size());
									}

									if (mSelectedChannelContent == null) {
										mSelectedChannelContent = new HashMap<Integer, ArrayList<BaseAdapterItem>>();
									}
									ArrayList<BaseAdapterItem> playlistsForChannel = new ArrayList<BaseAdapterItem>(
											feeds.size());

									// Contents always start with Uploads and Favorites rows built
									// from the channel name, followed by one row per discovered
									// feed. All of them reuse the channel row's image as it is
									// when this runs.
									BaseAdapterItem uploads = new BaseAdapterItem(
											BaseItemType.CONTAINED_LINK);

									uploads.mItemText = "Uploads";
									uploads.mItemText2 = "by "
											+ channel.getName();
									uploads.mItemLink = "youtube.user.upload";
									uploads.mItemTerm1 = channel.getName();
									uploads.mItemImage = selectedItem.mItemImage;
									uploads.mProfileUrl = "http://www.youtube.com/user/"
											+ channel.getName();
									playlistsForChannel.add(uploads);

									BaseAdapterItem favs = new BaseAdapterItem(
											BaseItemType.CONTAINED_LINK);
									favs.mItemText = "Favorites";
									favs.mItemText2 = "by " + channel.getName();
									favs.mItemLink = "youtube.user.favorite";
									favs.mItemTerm1 = channel.getName();
									favs.mItemImage = selectedItem.mItemImage;
									favs.mProfileUrl = "http://www.youtube.com/user/"
											+ channel.getName();
									playlistsForChannel.add(favs);

									for (Feed listItem : feeds) {

										if (Diagnostics.getInstance()
												.isEnabled(5)) {
											Diagnostics.v("User " + channel.getName()
															+ " playlist found ",
													listItem.getTitle());
										}

										BaseAdapterItem item = new BaseAdapterItem(
												BaseItemType.CONTAINED_LINK);
										item.mItemLink = "youtube.playlist";
										item.mItemTerm1 = listItem
												.getProperty("playlistid");
										item.mItemText = listItem.getTitle();
										item.mItemText2 = "Playlist by "
												+ channel.getName();
										item.mItemImage = selectedItem.mItemImage;
										item.mProfileUrl = "http://www.youtube.com/view_play_list?p="
												+ listItem
												.getProperty("playlistid");

										playlistsForChannel.add(item);
									}
									// Caches the contents under the clicked position so later
									// expansions of this row skip the network.
									mSelectedChannelContent.put(new Integer(pos),
											playlistsForChannel);
									rebuildList();
								}
							}
						});

					}
				}, new Runnable() {
					@Override
					public void run() {

						Diagnostics.e("PlaylistRequest", "fail");
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								synchronized (mItems) {
									// On failure a NOITEMS row is added at the end of the channel
									// list. No contents are cached, so rebuildList shows the
									// channel list without an expansion.
									BaseAdapterItem no_channels = new BaseAdapterItem(
											BaseItemType.NOITEMS);

									String searchingTemplate = Configuration
											.getApplicationContext()
											.getResources()
											.getString(
													R.string.no_channel_found);
									no_channels.mItemText = String.format(
											searchingTemplate, mSearchTerm);
									mChannels.add(no_channels);
									rebuildList();
								}

							}
						});
					}
				});

				channel.discoverFeeds(response);

			}
		}
	}

	/**
	 * Call back to handle the request completion. The parameter ps will have
	 * the concrete type of the request that was called.
	 */
	@Override
	public void onFinishedProgress(MppServerBase ps, int rc) {
		try {
			// Sends each query's completion to its handler by call id. Whichever of the two
			// finishes second finds both flags true and posts onSearchFinished.
			if (ps.getCallId() == SuperCallConstants.YouTubeChannelQuery) {
				onYouTubeChannelQueryComplete();
			} else if (ps.getCallId() == SuperCallConstants.YouTubePlayListQuery) {
				onYouTubePlayListQueryComplete();
			}
			if (mChannelQueryProcessed && mPlaylistQueryProcessed) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onSearchFinished(YoutubeSourceAdapter.this);
					}
				});
			}

		} catch (Exception e) {
			// Any exception from the handlers or the listener check is logged and not rethrown.
			Diagnostics.e(TAG, e);
		}
	}

	@Override
	public void clearSearch() {
		// Empties the flat list, both section lists and the expansion cache, and collapses any
		// channel. The base clearSearch then runs while the lock is still held.
		synchronized (mItems) {
			mItems.clear();
			mChannels.clear();
			mPlaylists.clear();
			if (mSelectedChannelContent != null) {
				mSelectedChannelContent.clear();
			}
			mSelectedChannelIdx = -1;
			super.clearSearch();
		}
	}

	@Override
	public Object getItem(int position) {
		synchronized (mItems) {
			// Returns null for an out-of-range position instead of throwing.
			if (position >= 0 && position < mItems.size()) {
				return mItems.get(position);
			}
			return null;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		synchronized (mItems) {
			// Out-of-range positions return convertView unchanged. Otherwise the base getView
			// renders the row, and click handlers are attached by row type.
			BaseAdapterItem item = (BaseAdapterItem) getItem(position);
			if (item != null) {
				View v = getView(item, convertView, parent);
				if (item.mItemType == BaseItemType.CONTAINER) {
					v.setOnClickListener(mOnExpandChannel);
					// mOnExpandChannel reads the clicked item back from this tag.
					v.setTag(item);
				} else if (item.mItemType == BaseItemType.SHOW_MORE) {
					v.setOnClickListener(mOnMoreClicked);
				}

				if ((item.mItemType == BaseItemType.CONTAINER || item.mItemType == BaseItemType.LINK)
						&& item.mTag != null &&  item.mItemImage.length() == 0) {
					requestIconUrl((String)item.mTag, item);
					// Clearing mTag means each row's icon is requested at most once.
					item.mTag = null;
				}
				convertView = v;
			}
			return convertView;
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Icon completions can arrive on a request thread, so the refresh is posted to mHandler.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

}
