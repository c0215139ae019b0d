/*
 * Fills a bookmarked channel with the logged-in user's home timeline, acting both as a
 * CustomDataManager handler and as the TwitterSDK response callback. UpdateData either opens the
 * login dialog or asks TwitterSDK for newer, full or older tweets; onTwitterResponse merges the
 * returned statuses into the channel's BookmarkItem, trims it and saves it. A broadcast receiver
 * registered in the constructor reacts to login, logout and cancel broadcasts, and deinitialize
 * unregisters it. The last-update time and delta count persist in preferences so staleness checks
 * survive restarts.
 */
package com.handmark.twitter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.gateway.Home;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.SharedPreferencesCompat;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.widget.AbsBaseItemsAdapter;

import java.util.ArrayList;
import java.util.Collections;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterException;

/**
 * Adapter bridge between our code and twitter code
 * 
 */
public class TwitterAdapter implements CustomDataManager.CustomDataHandler, TwitterResponseHandler {
	private String mChannelId = "";

	private static final String TAG = "TwitterAdapter";
	private String mAttribute = "";
	/**
	 * 1000 * 60 * 5 = 300000 ms, five minutes.
	 */
	private static long STALE_TIME = 1000 * 60 * 5;

	/**
	 * Static, so it is shared by all adapters; set when the login dialog is launched and cleared
	 * on login, error, logout or cancel.
	 */
	private static boolean inAuth = false;
	private static final String PREFS_NAME = "twadapter";
	private static final String PREF_LAST_UPDATED = "lastUpdated";
	private static final String PREF_DELTA_UPDATES = "deltaUpdates";
	/**
	 * Counts consecutive newer-only requests: values 0 to 3 allow another delta, so after four
	 * deltas the next update resets it and fetches without an anchor.
	 */
	private int deltaUpdateCount = 0;

	private boolean cancelAuth = false;
	private Object csAuthLock = new Object();

	/**
	 * Holds the time the last answered request was sent, not when its response arrived.
	 */
	private long twLastUpdated = -1;
	private long twLastUpdateRequestedAt = -1;

	public TwitterAdapter() {
		getPrefs();

		IntentFilter actionFilter = new IntentFilter();
		actionFilter.addAction("twitterLoginAction");
		actionFilter.addAction("twitterLogoutAction");
		actionFilter.addAction("twitterLoginCancelAction");
		// Registered on the application context, so it stays registered until deinitialize.
		Configuration.getApplicationContext().registerReceiver(receiver, actionFilter);
	}

	private void getPrefs() {
		SharedPreferences settings = Configuration.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		twLastUpdated = settings.getLong(PREF_LAST_UPDATED, -1);
		deltaUpdateCount = settings.getInt(PREF_DELTA_UPDATES, 0);
	}

	private void setPrefs() {
		SharedPreferences settings = Configuration.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(PREF_LAST_UPDATED, twLastUpdated);
		editor.putInt(PREF_DELTA_UPDATES, deltaUpdateCount);
		SharedPreferencesCompat.apply(editor);
	}

	@Override
	public void initialize(Context context, String attribute) {
		if (Diagnostics.getInstance().isEnabled(3)) {
			Diagnostics.i(TAG, "initialize");
		}
		if (!Configuration.twitterSDKEnabled()) {
			throw new IllegalStateException("Twitter SDK not enabled!");
		}
		mAttribute = attribute;
		initializeChannelId();
	}

	@Override
	public void deinitialize() {
		Configuration.getApplicationContext().unregisterReceiver(receiver);
	}

	/**
	 * Looks in favourites first and falls back to the catalog; if neither has the attribute, the
	 * id stays empty and getBookmarkItem retries on each call.
	 */
	private void initializeChannelId() {
		GroupDataCache ds = GroupDataCache.getInstance(GroupDataCache.MYFAVORITES);

		Channel keyChan = ds.getChannelWithAttribute(mAttribute);

		if (keyChan != null) {
			mChannelId = keyChan.getId();

		} else {
			ds = GroupDataCache.getCatalog();
			keyChan = ds.getChannelWithAttribute(mAttribute);
			if (keyChan != null) {
				mChannelId = keyChan.getId();
			}
		}

	}

	private BookmarkItem getBookmarkItem() {
		if (mChannelId.length() == 0) {
			initializeChannelId();
		}
		BookmarkItem info = ItemsDataCache.getInstance().getBookmarkItemById(mChannelId);

		if (info != null) {
			// The stale limit and exact flag are reapplied on every lookup.
			info.setStaleLimit(STALE_TIME);
			info.LoadBookmarkItem(false);
			info.setExact(true);
		} else {
			Diagnostics.e(TAG, "Unable to initialize TwitterAdapter, BookmarkItem is null " + mAttribute);
		}
		return info;
	}

	@Override
	public boolean isContentStale() {
		boolean result = true;
		// After a cancelled login the content reports fresh, so no new login prompt starts until
		// UpdateData is called again.
		if (cancelAuth) {
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i(TAG, "TwitterAdapter staleness check -- authCancelled=true");
			}
			result = false;
		} else if (!TwitterSDK.isAuthorized()) {
			Diagnostics.i(TAG, "TwitterAdapter staleness check -- notAuthorized!");
		} else {
			// With twLastUpdated still -1 the difference is huge and the content is stale; 200000
			// ms since the last update is within 300000 and counts as fresh.
			long remain = System.currentTimeMillis() - twLastUpdated;
			if (Diagnostics.getInstance().isEnabled(3)) {
				Diagnostics.i(TAG, "TwitterAdapter staleness check -- -- remain=" + (STALE_TIME - remain));
			}
			if (remain <= STALE_TIME) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public boolean UpdateData(ISupportProgress dataAdapter, boolean olderIsRequested) {
		// An explicit update clears an earlier cancel so staleness checks resume.
		cancelAuth = false;
		if (TwitterSDK.isAuthorized()) {
			BookmarkItem info = getBookmarkItem();
			if (info != null) {
				Diagnostics.v(TAG, "Update data!");
				if (olderIsRequested) {
					if (info != null) {
						deltaUpdateCount = 0;
						if (info.getItems().size() > 0) {
							// Older tweets are requested with the last item in the bookmark's list
							// as the anchor; an empty list sends nothing.
							info.setLastUpdatedPending();
							TwitterSDK.requestPreviousTweets((TwitterItem) info.getItems().get(info.getItems().size() - 1), this);
						}

					}

				} else {
					TwitterItem lastItem = null;
					long timeSinceLastRequest = System.currentTimeMillis() - twLastUpdateRequestedAt;

					// Request only newer tweets unless requests come too fast or too many deltas were done
					if (Math.abs(timeSinceLastRequest) >= 1000 * 3 && deltaUpdateCount <= 3) {
						if (info != null) {
							// Only the first item in the list is taken as the anchor.
							for (BaseItem item : info.getItems()) {
								lastItem = (TwitterItem) item;
								break;
							}
						}
					} else {
						deltaUpdateCount = 0;
					}

					twLastUpdateRequestedAt = System.currentTimeMillis();

					// The count grows only when an anchor was actually picked, so an empty list
					// does not use up delta requests.
					if (lastItem != null)
						deltaUpdateCount++;

					info.setLastUpdatedPending();
					TwitterSDK.requestHomeTimeline(lastItem, this);
				}
			}
		} else {
			Diagnostics.v(TAG, "Update data - authorizing");
			// inAuth is checked and set inside the lock so only one login dialog is launched while
			// a login is in progress.
			synchronized (csAuthLock) {
				if (!inAuth) {
					inAuth = true;
					Context context = Configuration.getApplicationContext();
					if (context != null) {
						Intent intent = Home.getDialogIntent(context);
						intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.twitter.TwitterLogin");
						intent.putExtra("LAYOUT_ID", R.layout.gateway_twitter_login);
						// Android requires a new task flag when an activity is started from a
						// context that is not an activity.
						if (!(context instanceof BaseActivity))
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns comma-separated ids in the order TwitterItem's compareTo gives, such as "12,11,10";
	 * when purging, only the first MAX_ITEMS_RETAINED ids are listed.
	 */
	private String buildArticlesList(boolean toPurge) {
		StringBuilder sb = new StringBuilder();
		BookmarkItem info = getBookmarkItem();
		if (info != null) {
			ArrayList<TwitterItem> sorted = new ArrayList<TwitterItem>(info.getItemsCount());
			for (int i = 0, size = info.getItemsCount(); i < size; ++i) {
				sorted.add((TwitterItem) info.getItem(i));
			}
			Collections.sort(sorted);
			int limit = sorted.size();
			if (toPurge) {
				limit = Math.min(limit, TwitterUtil.MAX_ITEMS_RETAINED);
			}
			for (int i = 0; i < limit; ++i) {
				sb.append(sorted.get(i).getId()).append(",");
			}
		}

		if (sb.length() > 0) {
			// Drops the trailing comma; an empty list stays an empty string.
			sb.setLength(sb.length() - 1);
		}
		Diagnostics.v(TAG, "articles to keep: " + sb.toString());
		return sb.toString();
	}

	@Override
	public void updateAvailableItems(AbsBaseItemsAdapter dataAdapter, boolean includeHeaderAndFooter) {

	}

	@Override
	public String getNoItemsString() {

		return "";
	}

	@Override
	public boolean isEnabled(Object obj) {
		return false;
	}

	@Override
	public View getView(Object obj, Context context, int position, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public View getDetailView(Object obj, Context context, View contentView) {
		return null;
	}

	@Override
	public boolean onItemClicked(Object clickedItem) {
		return false;
	}

	@Override
	public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Object selectedItem) {

		return false;
	}

	@Override
	public boolean onMenuItemSelected(MenuItem item, Object selectedItem) {
		return false;
	}

	@Override
	public void onTwitterError(TwitterException te) {
		Diagnostics.e(TAG, te);
		inAuth = false;
	}

	@Override
	public void onTwitterResponse(ResponseList<?> response, boolean gotLatest, boolean gotOlder) {
		BookmarkItem b = getBookmarkItem();
		try {
			// Uses the request time so the next staleness check measures from when the update was
			// asked for.
			this.twLastUpdated = twLastUpdateRequestedAt;
			setPrefs();

			if (b != null) {
				for (int i = 0, size = response.size(); i < size; ++i) {
					Object o = response.get(i);
					if (o instanceof twitter4j.Status) {
						Status s = (Status) o;
						// An item already in the bookmark with the same id is refreshed in place
						// instead of being duplicated.
						TwitterItem item = (TwitterItem) b.getItem(String.valueOf(s.getId()));
						if (item == null) {
							item = new TwitterItem();
							item.setChannelId(b.getId());
						}
						item.loadFromStatus(s);

						b.AddItem(item);
						Diagnostics.v(TAG, "Adding twitter item " + item);
					}
				}

				Diagnostics.v(TAG, "after update have " + b.getItemsCount());

				if (response.size() > 0) {
					// The retention limit applies only when neither gotLatest nor gotOlder is set;
					// otherwise every current id is passed.
					b.purgeInvalidArticles(buildArticlesList(!(gotLatest || gotOlder)));
					Diagnostics.v(TAG, "after save have " + b.getItemsCount());
					ItemsDataCache.getInstance().notifyPossibleChanges(b.getId());
				}
				b.setLastUpdatedNow();
				b.SaveBookmarkItem(false);
			}
		} catch (Exception ex) {
			Diagnostics.e(TAG, ex);
		} finally {
			if (b != null) {
				// If an exception skipped setLastUpdatedNow, the pending mark is undone so a later
				// update is not blocked.
				if (b.isStillPending()) {
					b.resetLastUpdated();
				}
			}
		}
	}

	private void onLogIn() {
		TwitterSDK.getMyAvatarUrl();
		// Refreshes only when a login prompt was started from UpdateData; a login started
		// elsewhere leaves the data alone.
		if (inAuth) {
			this.UpdateData(null, false);
			inAuth = false;
		}
	}

	private void onLogout() {
		BookmarkItem info = getBookmarkItem();
		if (info != null) {
			info.LoadBookmarkItem(false);
			// Drops the cached tweets and the channel image so the next user's data is not mixed
			// with the previous user's.
			info.clearDeviceCache();
			Channel dbChannel = GroupDataCache.getInstance().getChannelById(info.getId());
			if (dbChannel != null) {
				dbChannel.setChannelImage(null);
			}
			ItemsDataCache.getInstance().notifyPossibleChanges(info.getId());
		}
		inAuth = false;
	}

	private void onLoginCancel() {
		cancelAuth = true;
		inAuth = false;
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals("twitterLoginAction")) {
				onLogIn();
			} else if (action.equals("twitterLogoutAction")) {
				onLogout();
			} else if (action.equals("twitterLoginCancelAction")) {
				onLoginCancel();
			}
		}
	};
}
