/*
 * Drives the gateway's main screen from static caches. LoadTask fetches the account, favourites
 * and catalogs in the background and replaces GroupDataCache instances, and updateListAdapter
 * rebuilds the pages and the guide from whatever the caches hold. The static sHome lets refresh
 * and finished loads redraw whichever screen is alive, and onDestroy lets it go. onLaunch runs
 * only on a fresh start, and every creation starts a LoadTask.
 */
package com.handmark.gateway;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.gateway.controller.GatewayUpgradeWelcome;
import com.handmark.gateway.widget.ChannelGuideAdapter;
import com.handmark.gateway.widget.GatewayChannelOverlay;
import com.handmark.gateway.widget.GatewayFlipperAdapter;
import com.handmark.gateway.widget.ModuleFlipperView;
import com.handmark.gateway.widget.RecentlyViewedAdapter;
import com.handmark.mpp.GenericActivity;
import com.handmark.mpp.GenericDialog;
import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.MppCurrentUser;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppBrowser;
import com.handmark.mpp.server.MppNewUser;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppViewChannels;
import com.handmark.mpp.widget.AdView;
import com.handmark.mpp.widget.ContentViewGroup;

/**
 * The launcher screen: the favourites' pages (the own channels' pages, with the create pane,
 * while the guide shows the own channels), the module ticker and the channel guide (the
 * catalog's folders and channels, the featured, public and own channels, the recently viewed
 * ones). It runs the start: the first run's account, the favourites and catalogs from the server,
 * and the terms, welcome, what's-new and rate prompts. Its static members build the intents of
 * the controller hosts, and refresh reloads what a change made elsewhere touched.
 */
public class Home extends BaseViewer {
	private static final String TAG = "Home";
	/**
	 * A guide tab number outside the GroupDataCache ones; a tab tagged -1 gets the
	 * RecentlyViewedAdapter instead of a cache.
	 */
	private static final int RECENTLY_VIEWED = -1;
	/**
	 * The menu ids also serve as the items' order.
	 */
	private static final int MENU_ID_REFRESH = Menu.FIRST;
	private static final int MENU_ID_PROFILE = Menu.FIRST + 1;

	// the live Home, which a finished load redraws
	private static Home sHome = null;
	// an update reset the user: the install gets a new account, not its earlier one
	private static boolean sRecreateUser = false;

	/**
	 * One adapter for the screen's whole life; updateListAdapter points it at the right cache each
	 * time.
	 */
	private GatewayFlipperAdapter mFavorites;
	/**
	 * Header of the guide list holding the catalog's top-folder rows; it is emptied and refilled
	 * on every update.
	 */
	private LinearLayout mFolders;
	/**
	 * The checked tab's tag: a GroupDataCache number or RECENTLY_VIEWED.
	 */
	private int mGuideTab = GroupDataCache.CATALOG;

	// Tablets show controllers in a dialog, phones full screen.
	public static Intent getDialogIntent() {
		return getDialogIntent(ChannelCaster.getContext());
	}

	public static Intent getDialogIntent(Context context) {
		return new Intent(context, Configuration.isTabletLayout() ? GenericDialog.class : GenericActivity.class);
	}

	// The item viewer is a dialog on xlarge screens only, as the widget opens it.
	public static Intent getActivityIntent() {
		return new Intent(ChannelCaster.getContext(), Configuration.isXLargeLayout() ? GenericDialog.class : GenericActivity.class);
	}

	/**
	 * Fetches the catalogs again (refreshCatalogs) and the user's favourites (refreshUserChannels),
	 * and with either the user's own channels (the creation screen asks for the catalogs after
	 * making a channel public or deleting it), whether or not Home is alive; a live Home then
	 * redraws its lists, at once when neither is asked for.
	 */
	public static void refresh(boolean refreshCatalogs, boolean refreshUserChannels) {
		if (refreshCatalogs || refreshUserChannels) {
			// The task runs on its own; the caller gets neither its results nor its errors, only a
			// live Home's redraw when it ends.
			new LoadTask(refreshCatalogs, refreshUserChannels).execute();
		} else if (sHome != null) {
			sHome.updateListAdapter();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gateway_home);
		onLayoutAndSizeViews();
		// Set before LoadTask starts, so the end of the task can redraw this screen; a Home
		// created later takes the field over.
		sHome = this;

		// The custom channels' handlers are posted to the UI thread; MppRSS resets them on a new tree.
		CustomDataManager.initialize();
		CustomDataManager.getInstance().initializeHandlers();
		// A recreated activity, one with saved state, skips onLaunch, so the launch count and the
		// prompts happen once per fresh start.
		if (savedInstanceState == null) {
			onLaunch();
		}

		mFavorites = new GatewayFlipperAdapter(GroupDataCache.getInstance());
		mFavorites.setActivityCallback(mActivityController);

		mFolders = new LinearLayout(this);
		mFolders.setId(R.id.top_folders);
		mFolders.setOrientation(LinearLayout.VERTICAL);
		ListView guide = (ListView) findViewById(R.id.channel_lists_container);
		// Added before any adapter is set, as ListView needs for headers on older platforms;
		// updateListAdapter only changes its children.
		guide.addHeaderView(mFolders);

		RadioGroup tabs = (RadioGroup) findViewById(R.id.guide_bar_internal);
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each tab's tag must be a number string; any other tag makes parseInt throw
				// NumberFormatException.
				mGuideTab = Integer.parseInt((String) group.findViewById(checkedId).getTag());
				updateListAdapter();
			}
		});
		// When this changes the selection, the listener above sets mGuideTab and draws the guide.
		tabs.check(R.id.browse_tab);

		AdView ad = (AdView) findViewById(R.id.ad_layout_bottom);
		ad.setAdSiteID(Configuration.isXLargeLayout() ? Configuration.admarvel_siteid_lrg_banner() : Configuration.admarvel_siteid_std_banner());
		ad.createAdView("", "");

		// Reopens an about or app details overlay from flags in the saved state; about wins when
		// both are set.
		if (savedInstanceState != null && savedInstanceState.getBoolean("about")) {
			showAbout(false);
		} else if (savedInstanceState != null && savedInstanceState.getBoolean("app_details")) {
			showOverlayBackground(false);
			showAppDetails(false);
		}

		// Always fetches the favourites, and the own channels for a non-anonymous user; catalogs
		// are fetched only when stale.
		new LoadTask(false, true).execute();
	}

	/**
	 * Counts the launch, applies an update's settings (clear the cache, reset the user, count the
	 * launches again) and opens the prompts that are due, each over the one before: rate, then the
	 * welcome or what's new, then the terms on top.
	 */
	private void onLaunch() {
		AppSettings settings = AppSettings.getInstance();
		settings.incrementLaunchCount();
		if (settings.isUpgrade()) {
			if (settings.upgrade_clear_cache()) {
				CacheFileTool.clearSDcard();
			}
			if (settings.upgrade_reset_user()) {
				// An empty user id is what LoadTask takes as no account, so the next load creates
				// one, passing sRecreateUser to MppNewUser.
				UserCache.getInstance().getCurrentUser().setUser("");
				sRecreateUser = true;
			}
			if (Configuration.upgradeResetPromptToRate()) {
				settings.resetLaunchCount();
			}
			settings.updateSavedVersion();
		}

		if (settings.showRateIt()) {
			startController(new Intent(this, GenericDialog.class), "com.handmark.gateway.controller.PromptToRate", R.layout.prompt_to_rate_dialog);
		}
		if (GatewayUpgradeWelcome.wantsToShow()) {
			startController(new Intent(this, GenericDialog.class), "com.handmark.gateway.controller.GatewayUpgradeWelcome", R.layout.gateway_upgrade_welcome);
		} else if (!settings.getWelcomeShown()) {
			startController(new Intent(this, GenericDialog.class), "com.handmark.gateway.controller.GatewayWelcome", R.layout.gateway_welcome);
		}
		settings.updateSavedVersionCode();
		// a new session: no interstitial shown in it yet, and one is fetched for its end
		AdvertisingCache.resetSessionValues();
		AdvertisingCache.getInstance().requestInterstitialAd();

		if (Configuration.termsConditionsLaunchEnabled() && !settings.getTermsConditionsAccepted()) {
			// Acceptance is recorded as soon as the terms screen opens, so it is shown on at most
			// this one launch, whatever the user does there.
			startController(getDialogIntent(), "com.handmark.mpp.controller.activity.TermsAndConditions", R.layout.gateway_terms_cond);
			settings.setTermsConditionsAccepted();
		}
	}

	/**
	 * Passes the controller's class name and its layout id as extras of the host intent.
	 */
	private void startController(Intent intent, String controller, int layout) {
		intent.putExtra("ACTIVITYCONTROLLER", controller);
		intent.putExtra("LAYOUT_ID", layout);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws from the caches, since a load or a change on another screen may have replaced
		// them while this one was paused.
		updateListAdapter();

		ModuleFlipperView modules = (ModuleFlipperView) findViewById(R.id.module_flipper);
		// The ticker's shown and open states are read again on every resume, so a change made
		// elsewhere takes effect here.
		if (ModuleFlipperView.isShown(this)) {
			modules.setVisibility(View.VISIBLE);
			if (ModuleFlipperView.isOpen(this)) {
				modules.open();
			} else {
				modules.close();
			}
		} else {
			modules.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		((ModuleFlipperView) findViewById(R.id.module_flipper)).pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The field is cleared only while it still points here, so an older Home destroyed after a
		// newer one was created leaves the newer one in place.
		if (sHome == this) {
			sHome = null;
		}
		super.onDestroy();
	}

	/**
	 * Rebuilds the pages and the chosen guide tab from the caches: with the own channels' tab the
	 * pages show the create pane and those own channels that are favourites, with the other tabs
	 * the favourites; the catalog tab lists its top folders above all of its channels.
	 */
	@Override
	protected void updateListAdapter() {
		// a new tree replaces the cache instance
		mFavorites.setCache(mGuideTab == GroupDataCache.MYCREATIONS ? GroupDataCache.getMyChannels() : GroupDataCache.getInstance());
		mFavorites.updateAvailableItems(false);
		ContentViewGroup pages = (ContentViewGroup) findViewById(R.id.flipper_layout);
		// The current page index is saved before setAdapter and set again after it, so a redraw
		// stays on the same page.
		int page = pages.getCurrentScreen();
		pages.setAdapter(mFavorites);
		pages.setCurrentScreen(page);

		// Emptied for every tab, so folder rows appear only under the catalog tab.
		mFolders.removeAllViews();
		ChannelGuideAdapter adapter;
		if (mGuideTab == RECENTLY_VIEWED) {
			adapter = new RecentlyViewedAdapter(true);
		} else {
			GroupDataCache cache = GroupDataCache.getInstance(mGuideTab);
			// "G000" is the top level of each cache, just as a folder's id gives its children in
			// FolderViewer.
			adapter = new ChannelGuideAdapter(cache, "G000");
			if (mGuideTab == GroupDataCache.CATALOG) {
				// Each top folder gets its own header row, tinted with the folder's colour and
				// tagged with the folder, so the shared click handler can open it.
				for (Bookmark folder : cache.getChildBookmarks("G000")) {
					View row = LayoutInflater.from(this).inflate(R.layout.gateway_folder, null);
					TextView name = (TextView) row.findViewById(R.id.channel_name);
					name.setTypeface(Configuration.getHelveticaCondensedFont());
					name.setText(folder.getTitle());
					GatewayChannelOverlay overlay = (GatewayChannelOverlay) row.findViewById(R.id.overlay);
					overlay.setChannelColor(folder.getColor());
					overlay.setTag(folder);
					overlay.setOnClickListener(mOnClickGuide);
					mFolders.addView(row);
				}
			}
		}
		// Every adapter, cache-backed or recently viewed, gets the same callback and click
		// handler, so a tap always goes through openGuideItem.
		adapter.setActivityCallback(mActivityController);
		adapter.setOnClickListener(mOnClickGuide);
		((ListView) findViewById(R.id.channel_lists_container)).setAdapter(adapter);
	}

	private View.OnClickListener mOnClickGuide = new View.OnClickListener() {
		public void onClick(View v) {
			// "G000" and the current tab tell ChannelViewer which top-level list and cache a
			// channel belongs to.
			openGuideItem(Home.this, v.getTag(), "G000", mGuideTab);
		}
	};

	/**
	 * Opens a guide row: a folder in FolderViewer, a channel in ChannelViewer among the channels
	 * of its folder and cache, a recently viewed channel among the recently viewed.
	 */
	static void openGuideItem(BaseViewer viewer, Object item, String bookmarkid, int whichcache) {
		Intent intent = new Intent(viewer, ChannelViewer.class);
		// A Channel object is a recently viewed row; it is opened by id alone and flagged as
		// recently viewed.
		if (item instanceof Channel) {
			intent.putExtra("CHANNELID", ((Channel) item).getId());
			intent.putExtra("RECENTLYVIEWED", true);
		} else if (item instanceof Bookmark && ((Bookmark) item).getChannelId().length() > 0) {
			intent.putExtra("CHANNELID", ((Bookmark) item).getChannelId());
			intent.putExtra("BOOKMARKID", bookmarkid);
			intent.putExtra("CACHETOUSE", whichcache);
		} else {
			// A folder opens FolderViewer through showFolder; any other tag, null included, opens
			// nothing.
			if (item instanceof Bookmark) {
				viewer.showFolder(((Bookmark) item).getId(), whichcache);
			}
			return;
		}
		viewer.startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ID_REFRESH, MENU_ID_REFRESH, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, MENU_ID_PROFILE, MENU_ID_PROFILE, R.string.profile);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ID_REFRESH:
			// Refresh asks for everything: the catalogs, the favourites and, for a non-anonymous
			// user, the own channels.
			refresh(true, true);
			return true;
		case MENU_ID_PROFILE:
			startController(getDialogIntent(), "com.handmark.gateway.controller.GatewayProfileInfo", R.layout.gateway_profile_info);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The first run makes the anonymous account. Then the favourites (with refreshUserChannels),
	 * the own channels and the three catalogs are fetched when asked for or stale, each replacing
	 * its cache; a live Home then shows them.
	 */
	private static class LoadTask extends AsyncTask<Void, Void, Void> {
		private final boolean mCatalogs;
		private final boolean mUserChannels;

		LoadTask(boolean refreshCatalogs, boolean refreshUserChannels) {
			mCatalogs = refreshCatalogs;
			mUserChannels = refreshUserChannels;
		}

		@Override
		protected Void doInBackground(Void... params) {
			MppCurrentUser user = UserCache.getInstance().getCurrentUser();
			// An empty user id means no account yet. MppNewUser runs here on the background
			// thread, and the id is read again after it; if it is still empty, the load stops, so
			// nothing is fetched without an account.
			if (user.getUser().length() == 0) {
				new MppNewUser(null, false, sRecreateUser).run();
				if (user.getUser().length() == 0) {
					Diagnostics.e(TAG, "No user defined");
					return null;
				}
				// Cleared only once an account exists, so a failed attempt keeps the request for a
				// new account for the next load.
				sRecreateUser = false;
				EventLog.trackEvent("newuser");
			}

			if (mUserChannels) {
				// The favourites are fetched only when asked for, never because they are stale.
				new MppRSS(null, false).run();
			}
			// Skipped for an anonymous user; otherwise any explicit request, or a stale cache,
			// fetches the own channels.
			if (!user.isAnonymous() && (mCatalogs || mUserChannels || GroupDataCache.getMyChannels().isStale())) {
				MppViewChannels ps = new MppViewChannels(null);
				ps.run();
				// An error or an empty answer leaves the old cache in place, so the screen keeps
				// its last lists.
				if (!ps.isResponeError() && ps.getCatalogCache() != null) {
					GroupDataCache.replaceInstance(GroupDataCache.MYCREATIONS, ps.getCatalogCache());
				}
			}

			// Each catalog is fetched with its own MppBrowser, the plain one for CATALOG; with
			// mCatalogs false only the stale ones are fetched.
			int[] catalogs = { GroupDataCache.CATALOG, GroupDataCache.FEATURED, GroupDataCache.PUBLIC };
			for (int type : catalogs) {
				if (mCatalogs || GroupDataCache.getInstance(type).isStale()) {
					MppBrowser ps = new MppBrowser(null);
					if (type == GroupDataCache.FEATURED) {
						ps.enableFeatured();
					} else if (type == GroupDataCache.PUBLIC) {
						ps.enablePublic();
					}
					ps.run();
					if (!ps.isResponeError() && ps.getCatalogCache() != null) {
						GroupDataCache.replaceInstance(type, ps.getCatalogCache());
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread; sHome is checked because the screen that started the load may
			// be gone by now.
			if (sHome != null) {
				sHome.updateListAdapter();
			}
		}
	}
}
