package com.handmark.google.reader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.gateway.Home;
import com.handmark.google.GoogleServiceManager;
import com.handmark.google.LoginListener;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.RssItem;
import com.handmark.mpp.data.RunnableManager;
import com.handmark.mpp.data.SharedPreferencesCompat;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;
import com.handmark.mpp.widget.AbsBaseItemsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Custom data handler of the Google Reader channel ("[google-readlist]" in R.xml.custom_data): fills
 * the channel's bookmark with the unread items of the user's Reader reading list. A refresh asks for
 * the whole unread list, or only for items since the last answer while the channel holds items; a
 * load-more asks for the page after the last one. Without a Reader sign-in it opens the sign-in
 * screen once and refreshes when the sign-in is done. Each answer is broadcast as
 * google_updated_action (the widget reloads on it).
 */
public class ReaderAdapter implements CustomDataManager.CustomDataHandler, ISupportProgress {
	private static final String TAG = "ReaderAdapter";
	public static final String GOOGLE_UPDATED_ACTION = "google_updated_action";
	private static final String PREFS_NAME = "readeradapter";
	private static final String PREF_LAST_UPDATED = "lastUpdated";
	private static long STALE_TIME = 1000 * 60 * 5;

	/**
	 * Set while a sign-in started for this channel is open, so only one is opened; a sign-in,
	 * sign-out or cancel clears it.
	 */
	private static boolean inAuth = false;
	private Object csAuthLock = new Object();
	private boolean cancelAuth = false;

	private String mChannelId = "";
	private String mAttribute = "";
	/** Milliseconds, -1 for never: when the last answered request was sent. */
	private long mLastUpdated = -1;
	private long mLastUpdateRequestedAt = -1;
	/** The access token the last request went out with. */
	private String mRequestToken = "";
	/** Where the next older page starts; empty when the last page had no more after it. */
	private String mContinuation = "";

	private final LoginListener mLoginListener = new LoginListener() {
		@Override
		public void onLoggedIn(GoogleServiceManager.Service service) {
			if (service.equals(GoogleServiceManager.Service.Reader) && inAuth) {
				inAuth = false;
				UpdateData(null, false);
			}
		}

		@Override
		public void onLoggedOut(GoogleServiceManager.Service service) {
			if (service.equals(GoogleServiceManager.Service.Reader))
				onLogout();
		}

		@Override
		public void onLoginCancelled(GoogleServiceManager.Service service) {
			if (service.equals(GoogleServiceManager.Service.Reader)) {
				cancelAuth = true;
				inAuth = false;
				BookmarkItem info = getBookmarkItem();
				if (info != null)
					info.resetLastUpdated();
			}
		}
	};

	public ReaderAdapter() {
		SharedPreferences settings = Configuration.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mLastUpdated = settings.getLong(PREF_LAST_UPDATED, -1);
		GoogleServiceManager.getInstance().addLoginListener(mLoginListener);
	}

	@Override
	public void initialize(Context ctx, String attrs) {
		mAttribute = attrs;
		initializeChannelId();
	}

	@Override
	public void deinitialize() {
		GoogleServiceManager.getInstance().removeLoginListener(mLoginListener);
	}

	private void initializeChannelId() {
		Channel ch = GroupDataCache.getInstance(GroupDataCache.MYFAVORITES).getChannelWithAttribute(mAttribute);
		if (ch == null)
			ch = GroupDataCache.getCatalog().getChannelWithAttribute(mAttribute);
		if (ch != null)
			mChannelId = ch.getId();
	}

	private BookmarkItem getBookmarkItem() {
		if (mChannelId.length() == 0)
			initializeChannelId();
		BookmarkItem info = ItemsDataCache.getInstance().getBookmarkItemById(mChannelId);
		if (info != null) {
			info.setStaleLimit(STALE_TIME);
			info.LoadBookmarkItem(false);
			info.setExact(true);
		} else {
			Diagnostics.e(TAG, "no bookmark item for " + mAttribute);
		}
		return info;
	}

	@Override
	public boolean isContentStale() {
		if (cancelAuth)
			return false;
		if (!GoogleServiceManager.getInstance().isLoggedIn(GoogleServiceManager.Service.Reader))
			return true;
		return System.currentTimeMillis() - mLastUpdated > STALE_TIME;
	}

	@Override
	public boolean UpdateData(ISupportProgress activityController, boolean isLoadMore) {
		cancelAuth = false;
		if (GoogleServiceManager.getInstance().isLoggedIn(GoogleServiceManager.Service.Reader)) {
			BookmarkItem info = getBookmarkItem();
			if (info != null) {
				ReaderItemRequest request;
				if (isLoadMore) {
					if (mContinuation.length() == 0)
						return true;
					request = new ReaderItemRequest(this, ReaderItemRequest.RequestType.OlderItems);
					request.setRequestPage(mContinuation);
				} else if (info.getItemsCount() > 0 && mLastUpdated > 0) {
					request = new ReaderItemRequest(this, ReaderItemRequest.RequestType.DeltaReadingList);
					request.setStartTime(mLastUpdated);
				} else {
					request = new ReaderItemRequest(this, ReaderItemRequest.RequestType.UnreadReadingList);
				}
				RssItem template = new RssItem();
				template.setChannelId(info.getId());
				template.setAttributes(Group.google);
				request.setTemplateItem(template);
				mRequestToken = GoogleServiceManager.getInstance().getToken(GoogleServiceManager.Service.Reader);
				mLastUpdateRequestedAt = System.currentTimeMillis();
				info.setLastUpdatedPending();
				RunnableManager.getInstance().pushRequest(request);
			}
		} else {
			synchronized (csAuthLock) {
				if (!inAuth) {
					inAuth = true;
					Context context = Configuration.getApplicationContext();
					Intent intent = Home.getDialogIntent(context);
					intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.google.GoogleOAuthLoginController");
					intent.putExtra("LAYOUT_ID", R.layout.webview_progress);
					intent.putExtra("service", GoogleServiceManager.Service.Reader.toString());
					if (!(context instanceof BaseActivity))
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		}
		return true;
	}

	@Override
	public void onFinishedProgress(MppServerBase ps, int responseCode) {
		BookmarkItem b = getBookmarkItem();
		if (b == null)
			return;
		ReaderItemRequest request = (ReaderItemRequest) ps;
		boolean renewed = false;
		try {
			if (responseCode == 200 && request.getItemsReturned() != null) {
				ArrayList<BaseItem> returned = request.getItemsReturned();
				for (BaseItem item : returned)
					b.AddItem(item);
				if (request.getCallId() != SuperCallConstants.GoogleReaderFresh)
					mContinuation = request.getReturnedContinuation();
				// a whole unread list replaces the items held; other answers add to them
				b.purgeInvalidArticles(buildArticlesList(request.getCallId() == SuperCallConstants.GoogleReaderReadList ? returned : b.getItems()));
				mLastUpdated = mLastUpdateRequestedAt;
				SharedPreferences.Editor editor = Configuration.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
				editor.putLong(PREF_LAST_UPDATED, mLastUpdated);
				SharedPreferencesCompat.apply(editor);
				ItemsDataCache.getInstance().notifyPossibleChanges(b.getId());
				b.setLastUpdatedNow();
				b.SaveBookmarkItem(false);
				Configuration.getApplicationContext().sendBroadcast(new Intent(GOOGLE_UPDATED_ACTION));
			} else if (responseCode == 401) {
				// The request has opened the sign-in again; its success refreshes the channel,
				// at once when it has already renewed the token.
				renewed = !GoogleServiceManager.getInstance().getToken(GoogleServiceManager.Service.Reader).equals(mRequestToken);
				inAuth = !renewed;
			}
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		} finally {
			if (b.isStillPending())
				b.resetLastUpdated();
		}
		if (renewed)
			UpdateData(null, false);
	}

	/** The items' ids, newest first, joined by commas. */
	private static String buildArticlesList(ArrayList<BaseItem> items) {
		ArrayList<BaseItem> sorted = new ArrayList<BaseItem>(items);
		Collections.sort(sorted, new Comparator<BaseItem>() {
			@Override
			public int compare(BaseItem a, BaseItem b) {
				return Long.compare(b.getTimestampLong(), a.getTimestampLong());
			}
		});
		StringBuilder sb = new StringBuilder();
		for (BaseItem item : sorted)
			sb.append(item.getId()).append(",");
		if (sb.length() > 0)
			sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	private void onLogout() {
		BookmarkItem info = getBookmarkItem();
		if (info != null) {
			info.clearDeviceCache();
			ItemsDataCache.getInstance().notifyPossibleChanges(info.getId());
		}
		mContinuation = "";
		inAuth = false;
	}

	@Override
	public void updateAvailableItems(AbsBaseItemsAdapter dataadapter, boolean refreshData) {
	}

	@Override
	public String getNoItemsString() {
		return "";
	}

	@Override
	public boolean isEnabled(Object item) {
		return false;
	}

	@Override
	public View getView(Object item, Context ctx, int position, View img, ViewGroup parent) {
		return null;
	}

	@Override
	public View getDetailView(Object item, Context ctx, View img) {
		return null;
	}

	@Override
	public boolean onItemClicked(Object item) {
		return false;
	}

	@Override
	public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Object item) {
		return false;
	}

	@Override
	public boolean onMenuItemSelected(MenuItem menuItem, Object item) {
		return false;
	}

	@Override
	public void onStartProgress(MppServerBase ps) {
	}

	@Override
	public void onCommandCompleted(ISupportSupercall sc) {
	}

	@Override
	public void onCommandError(ISupportSupercall sc) {
	}

	@Override
	public void onAccountError(MppServerBase ps) {
	}
}
