/*
 * A home-screen widget that shows one story at a time from a channel in the favourites group, with
 * back and forward arrows to move through the channel. The system callbacks only queue work for
 * UpdateService or clean up. The static buildUpdate path does the real work: getNextItem loads the
 * channel's bookmark item, may start a background refresh, stores count and position in the
 * WidgetDataCache singleton and may post a new-items notification. layoutPane then fills the views
 * and wirePendingIntents attaches the tap targets. Image loads, link lookups and social-service
 * broadcasts call UpdateService.updateAppWidget again, which starts another build of the same
 * widget.
 */
package com.handmark.mpp.gateway;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.RemoteViews;

import com.handmark.facebook.FacebookItem;
import com.handmark.facebook.FacebookSDK;
import com.handmark.gateway.ChannelCaster;
import com.handmark.gateway.ChannelViewer;
import com.handmark.gateway.Home;
import com.handmark.google.GoogleServiceManager;
import com.handmark.google.reader.ReadStoryManager;
import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.GenericActivity;
import com.handmark.mpp.GenericDialog;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ImageFactory;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.RunnableManager;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppTwLinkContent;
import com.handmark.mpp.util.Utils;
import com.handmark.twitter.TwitterItem;
import com.handmark.twitter.TwitterSDK;

/**
 * The instance callbacks come from the widget host, while every helper is static so that
 * UpdateService and the broadcast receivers can build views without a provider instance.
 */
public class FourByTwoWidget extends AppWidgetProvider {
	public static String TAG = "FourByTwoWidget";

	/**
	 * There is one lazily created receiver per social service, shared by every widget of this
	 * provider. Each field is null until the first build of a matching custom channel, and
	 * onDisabled resets it to null so that a later widget registers again.
	 */
	private static BroadcastReceiver twBroadCastReceiver;
	private static BroadcastReceiver googleBroadCastReceiver;
	private static BroadcastReceiver fbBroadCastReceiver;

	/**
	 * Compared with getClassName() in layoutPane to tell an item that is itself a TwitterItem from
	 * one that only carries Twitter data as parsed content.
	 */
	private static final String CLASSNAME_TWITTERITEM = TwitterItem.class
			.getName();

	/**
	 * These layout flags are read once when the class is initialised, so every later build uses
	 * the values found at that moment; mIsTabletDevice is true when either large flag is set.
	 */
	protected static boolean mIsLargeDevice = Configuration.isLargeLayout();
	protected static boolean mIsXLargeDevice = Configuration.isXLargeLayout();
	protected static boolean mIsTabletDevice = mIsLargeDevice || mIsXLargeDevice;
	protected static boolean mIsMediumPhone = Configuration.isMediumPhone();
	protected static boolean mIsPortrait = Configuration.isPortrait();

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Diagnostics.w(TAG, "onUpdate");

		// The loop only logs, so configured and unconfigured ids are all passed on to
		// UpdateService alike.
		for (final int appWidgetId : appWidgetIds) {
			if (WidgetDataCache.getInstance().isConfigured(appWidgetId)) {
				Diagnostics.d(TAG, "onUpdate appWidgetId: " + appWidgetId);
			} else {
				Diagnostics.w(TAG, "onUpdate Unconfigured widget, appWidgetId: " + appWidgetId);
			}
		}

		// The ids are queued before the service is started, so the service finds them waiting when
		// it runs.
		UpdateService.requestUpdate(appWidgetIds);
		context.startService(new Intent(context, UpdateService.class));
	}

	/**
	 * Passing null as the initial item makes the build pick its story through getNextItem.
	 */
	public static RemoteViews buildUpdate(final Context context, int widgetid,
			int dir, boolean checkLastUpdate) {
		return buildUpdate(context, widgetid, dir, checkLastUpdate, null);
	}

	/**
	 * dir is the step added to the stored position, with 0 meaning stay on the current story.
	 * checkLastUpdate asks getNextItem to try a server refresh. A non-null initItem is shown as
	 * given, which skips getNextItem, so position, count and new-item notifications stay untouched
	 * on that build.
	 */
	public static RemoteViews buildUpdate(final Context context, int widgetid,
			int dir, boolean checkLastUpdate, BaseItem initItem) {
		Diagnostics.d(TAG, "Building update: " + widgetid);

		// get an instance of the dataCache
		WidgetDataCache dCache = WidgetDataCache.getInstance();

		// Get the current channelid
		String channelId = dCache.getChannelId(widgetid);

		// Only real navigation (dir not 0) is logged as a widget_nav event; plain refreshes are
		// not.
		if (dir != 0)
			EventLog.trackEvent("widget_nav", channelId);

		// This is the position before getNextItem applies dir. The read-marking check below
		// therefore sees the old value: stored 0 with dir +1 shows item 1 but is treated as
		// position 0 here.
		int position = dCache.getPosition(widgetid);

		Channel channel = GroupDataCache.getInstance(GroupDataCache.MYFAVORITES).getChannelById(
				channelId);

		final BaseItem nItem = null==initItem?getNextItem(context, widgetid, channelId,
				position, dir, checkLastUpdate):initItem;
		final RemoteViews updateViews;

		// For a custom channel the login check comes before the item check, so a logged-out user
		// gets the login prompt even when cached stories exist.
		if (null != channel && channel.isCustom()) {
			boolean needsLogin = false;

			// Registration runs on every build, but each helper creates its receiver only when its
			// field is still null.
			if (channel.isFacebook()) {
				registerForFbBroadcasts(widgetid, channelId);
				if (!FacebookSDK.isLoggedIn())
					needsLogin = true;
			} else if (channel.isTwitter()) {
				registerForTwitterBroadcasts(widgetid, channelId);
				if (!TwitterSDK.isAuthorized())
					needsLogin = true;
			} else if (channel.isGoogle()) {
				registerForGoogleBroadcasts(widgetid, channelId);
				if (!GoogleServiceManager.getInstance().isLoggedIn(
						GoogleServiceManager.Service.Reader))
					needsLogin = true;
			}

			if (needsLogin) {
				RemoteViews loginViews = new RemoteViews(
						context.getPackageName(), R.layout.widget_initial);
				loginViews.setTextViewText(R.id.message, context.getResources()
						.getString(R.string.tap_to_login));
				Intent intent = new Intent(context, ChannelViewer.class);
				intent.putExtra("widgetId", widgetid);
				intent.putExtra("BOOKMARKID", "G000");
				intent.putExtra("CHANNELID", channelId);
				intent.putExtra("CACHETOUSE", GroupDataCache.MYFAVORITES);
				// The request code is the widget id and FLAG_UPDATE_CURRENT replaces extras, so
				// each widget keeps one PendingIntent per target component, refreshed on every
				// build. The ChannelViewer and configure intents stay distinct because their
				// components differ.
				PendingIntent pending = PendingIntent.getActivity(context,
						widgetid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				loginViews.setOnClickPendingIntent(R.id.story_container,
						pending);

				// Allow the title to be clicked to initiate an edit
				Intent configIntent = new Intent(context, WidgetConfigureActivity.class);
				configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetid);
				configIntent.putExtra("widgetId", widgetid);
				PendingIntent pendingEdit = PendingIntent.getActivity(context, widgetid, configIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				loginViews.setOnClickPendingIntent(R.id.title, pendingEdit);
				return loginViews;
			}

		}
		// The story layout needs both an item and a channel. Otherwise the initial layout is used,
		// with tap targets for configuration and Home and a status message.
		if (null != nItem && null != channel)
		{
			updateViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_news);
			// For Google channels, showing a story at a pre-move position above 0 marks it read
			// and dirties its bookmark; the first story is handled by onAfterMove instead.
			if (channel.isGoogle() && position > 0) {
				ReadStoryManager.onStoryRead(nItem, true);
				nItem.setStoryRead(true);
				BookmarkItem bItem = ItemsDataCache.getInstance()
						.getBookmarkItemById(nItem.getChannelId());

				if (null != bItem)
					bItem.SetDirty();
			}

			// clearPane hides every text pane and resets font sizes first, so layoutPane only has
			// to make visible the one pane that suits the item.
			setTitleBar(updateViews, channel);
			clearPane(updateViews, channel.isTwitter());
			layoutPane(updateViews, nItem, context, widgetid);
			// wirePendingIntents reads position and count back from WidgetDataCache, which
			// getNextItem has just written on this build.
			wirePendingIntents(context, updateViews, nItem, channelId, widgetid);
		} else {
			updateViews = new RemoteViews(context.getPackageName(),
					R.layout.widget_initial);
			Intent configIntent = new Intent(context, WidgetConfigureActivity.class);
			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetid);
			configIntent.putExtra("widgetId", widgetid);
			PendingIntent pending = PendingIntent.getActivity(context, widgetid,
					configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.story_container, pending);
			updateViews.setOnClickPendingIntent(R.id.title, pending);

			Intent intent = new Intent(context, Home.class);
			intent.putExtra("widgetId", widgetid);
			pending = PendingIntent.getActivity(context, widgetid, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.logo, pending);

			// Without a channel only the configure, Home and log steps apply, and the title bar
			// keeps its layout defaults.
			if (null != channel) {
				int count = dCache.getCount(widgetid);
				boolean isUpdating = dCache.getServerUpdating(widgetid);
				setTitleBar(updateViews, channel);

				// The no-stories text needs both an empty count and no refresh running. For
				// example, count 0 with isUpdating true still shows the loading text.
				if (count == 0 && !isUpdating)
					updateViews.setTextViewText(R.id.message, context
							.getResources().getString(R.string.widget_no_stories));
				else
					updateViews.setTextViewText(R.id.message, context
							.getResources().getString(R.string.widget_loading_stories));

				Diagnostics.w(TAG, "buildUpdate couldn't find data - count: "
						+ count + " server updating? " + isUpdating);
			} else {
				Diagnostics.w(TAG, "buildUpdate channel is null");
			}
		}
		return updateViews;
	}

	private static void registerForTwitterBroadcasts(final int appWidgetId,
			final String channelId) {
		// The receiver is created only once per process and, when a broadcast arrives, serves every
		// widget that currently shows a Twitter channel. It stays until onDisabled clears the field.
		if (null == twBroadCastReceiver) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("twitterLoginAction");
			filter.addAction("twitterLogoutAction");
			filter.addAction("twitterLoginCancelAction");
			filter.addAction("twitterTimelineUpdated");

			twBroadCastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
							new ComponentName(context, FourByTwoWidget.class));
					// Each broadcast walks every widget id of this provider and uses that widget's
					// own channel, not the ids passed when the receiver was first registered.
					// Widgets on non-Twitter channels are skipped.
					for (int appWidgetId : ids) {
					String channelId = WidgetDataCache.getInstance().getChannelId(appWidgetId);
					Channel channel = GroupDataCache.getInstance(GroupDataCache.MYFAVORITES).getChannelById(channelId);
					if (null == channel || !channel.isTwitter())
						continue;

					// Login and logout both rebuild with dir 0 so that the login prompt or the
					// stories replace each other; a cancelled login only logs.
					if (action.equals("twitterLoginAction")) {
						Diagnostics.w(TAG, "onLoggedIn Twitter");
						UpdateService.updateAppWidget(context, appWidgetId, 0,
								false);
					} else if (action
							.equals("twitterLogoutAction")) {
						Diagnostics.w(TAG, "onLoggedOut Twitter");
						UpdateService.updateAppWidget(context, appWidgetId, 0,
								false);
					} else if (action
							.equals("twitterLoginCancelAction")) {
						Diagnostics.w(TAG, "onLogin Cancelled");
					} else if (action
							.equals("twitterTimelineUpdated")) {
						// On a new timeline the bookmark is reloaded and stamped. An empty result
						// clears the updating and play-mode flags so the widget stops showing
						// loading. The position goes back to 0 so the newest item is shown, and
						// the cache is saved before the rebuild reads it.
						Diagnostics.w(TAG, "twitter updated");
						WidgetDataCache dCache = WidgetDataCache.getInstance();

						BookmarkItem bItem = ItemsDataCache.getInstance()
								.getBookmarkItemById(channelId);
						if (null != bItem) {
							bItem.LoadBookmarkItem(false);
							bItem.setLastUpdatedNow();

							if (bItem.getItemsCount() == 0) {
								Diagnostics
										.w(TAG, "WidgetUpdateContent - No content");
								dCache.setServerUpdating(appWidgetId, false);
								dCache.setIsPlayMode(appWidgetId, false);
							}

							// reset current position to 0
							WidgetDataCache.WidgetData widget = dCache
									.getWidgetData(appWidgetId);
							widget.position = 0;

							// this saves the cache
							WidgetDataCache.saveToCache();
							UpdateService.updateAppWidget(context, appWidgetId, 0,
									false);
						}
					}
					}

				}

			};
			Configuration.getApplicationContext().registerReceiver(
					twBroadCastReceiver, filter);
		}
	}

	/**
	 * Works like the Twitter registration: created once, it serves every widget whose channel is a
	 * Google channel and stays registered until onDisabled.
	 */
	private static void registerForGoogleBroadcasts(final int appWidgetId,
			final String channelId) {
		if (null == googleBroadCastReceiver) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("googleLoginAction");
			filter.addAction("googleLogoutAction");
			filter.addAction("googleLoginCancelAction");
			filter.addAction("google_updated_action");

			googleBroadCastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
							new ComponentName(context, FourByTwoWidget.class));
					// Ids come from the host for this provider, and each widget's channel is
					// looked up afresh so that only Google channels react.
					for (int appWidgetId : ids) {
					String channelId = WidgetDataCache.getInstance().getChannelId(appWidgetId);
					Channel channel = GroupDataCache.getInstance(GroupDataCache.MYFAVORITES).getChannelById(channelId);
					if (null == channel || !channel.isGoogle())
						continue;

					if (action
							.equals("googleLoginAction")) {
						Diagnostics.w(TAG, "onLoggedIn google");
						UpdateService.updateAppWidget(context, appWidgetId, 0,
								false);
					} else if (action
							.equals("googleLogoutAction")) {
						Diagnostics.w(TAG, "onLoggedOut google");
						UpdateService.updateAppWidget(context, appWidgetId, 0,
								false);
					} else if (action
							.equals("googleLoginCancelAction")) {
						Diagnostics.w(TAG, "onLogin Cancelled");
					} else if (action
							.equals("google_updated_action")) {
						// A reading-list update reloads the bookmark, clears the updating flags
						// when it is empty, resets the position to 0 and saves the cache before
						// rebuilding, in that order.
						Diagnostics.w(TAG, "ReadingList Updated");
						WidgetDataCache dCache = WidgetDataCache.getInstance();

						BookmarkItem bItem = ItemsDataCache.getInstance()
								.getBookmarkItemById(channelId);
						if (null != bItem) {
							bItem.LoadBookmarkItem(false);
							bItem.setLastUpdatedNow();

							if (bItem.getItemsCount() == 0) {
								Diagnostics
										.w(TAG, "WidgetUpdateContent - No content");
								dCache.setServerUpdating(appWidgetId, false);
								dCache.setIsPlayMode(appWidgetId, false);
							}

							// reset current position to 0
							WidgetDataCache.WidgetData widget = dCache
									.getWidgetData(appWidgetId);
							widget.position = 0;

							// this saves the cache
							WidgetDataCache.saveToCache();
							UpdateService.updateAppWidget(context, appWidgetId, 0,
									false);
						}
					}
					}

				}

			};
			Configuration.getApplicationContext().registerReceiver(
					googleBroadCastReceiver, filter);
		}
	}

	/**
	 * Same shape as the other two registrations, for Facebook channels and the fb* broadcast
	 * actions.
	 */
	private static void registerForFbBroadcasts(final int appWidgetId,
			final String channelId) {
		if (null == fbBroadCastReceiver) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("fbLoginAction");
			filter.addAction("fbLogoutAction");
			filter.addAction("fbLoginCancelAction");
			filter.addAction("fbFeedUpdated");

			fbBroadCastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
							new ComponentName(context, FourByTwoWidget.class));
					for (int appWidgetId : ids) {
					String channelId = WidgetDataCache.getInstance().getChannelId(appWidgetId);
					Channel channel = GroupDataCache.getInstance(GroupDataCache.MYFAVORITES).getChannelById(channelId);
					if (null == channel || !channel.isFacebook())
						continue;

					if (action.equals("fbLoginAction")) {
						Diagnostics.w(TAG, "onLoggedIn Facebook");
						UpdateService.updateAppWidget(context, appWidgetId, 0,
								false);
					} else if (action
							.equals("fbLogoutAction")) {
						Diagnostics.w(TAG, "onLoggedOut Facebook");
						UpdateService.updateAppWidget(context, appWidgetId, 0,
								false);
					} else if (action
							.equals("fbLoginCancelAction")) {
						Diagnostics.w(TAG, "onLogin Fb Cancelled");
					} else if (action
							.equals("fbFeedUpdated")) {
						// A feed update takes the same reload, reset-to-0, save and rebuild path
						// as the Twitter and Google receivers.
						Diagnostics.w(TAG, "Facebook feed updated");
						WidgetDataCache dCache = WidgetDataCache.getInstance();

						BookmarkItem bItem = ItemsDataCache.getInstance()
								.getBookmarkItemById(channelId);
						if (null != bItem) {
							bItem.LoadBookmarkItem(false);
							bItem.setLastUpdatedNow();

							if (bItem.getItemsCount() == 0) {
								Diagnostics
										.w(TAG, "WidgetUpdateContent - No content");
								dCache.setServerUpdating(appWidgetId, false);
								dCache.setIsPlayMode(appWidgetId, false);
							}

							// reset current position to 0
							WidgetDataCache.WidgetData widget = dCache
									.getWidgetData(appWidgetId);
							widget.position = 0;

							// this saves the cache
							WidgetDataCache.saveToCache();

							UpdateService.updateAppWidget(context, appWidgetId, 0,
									false);
						}
					}
					}

				}

			};
			Configuration.getApplicationContext().registerReceiver(
					fbBroadCastReceiver, filter);
		}
	}

	/**
	 * Fills the title bar with the channel's title and colour, falling back to a colour resolved
	 * from the group cache when the channel holds -1.
	 */
	protected static void setTitleBar(RemoteViews views, Channel channel) {
		int color = channel.getColor();
		final String channelId = channel.getId();

		if (color == -1) {
			color = GroupDataCache.resolveChannelColor(channelId);
		}
		// The SDK level string is parsed and the colour is applied only at level 8 or above; below
		// that the layout's own bar background stays.
		if (Integer.parseInt(Build.VERSION.SDK) >= 8)
			views.setInt(R.id.widget_title_bar, "setBackgroundColor", color);

		views.setTextViewText(R.id.title, channel.getTitle());
		// The title uses the abstract size, which is 12, or 16 on extra-large layouts.
		views.setFloat(R.id.title, "setTextSize", getAbstractTextSize(0));
	}

	/**
	 * numPanes 0 and paneIndex 0 fall into the default branches of the size helpers. Titles get 16
	 * (24 on extra large), usernames 12 (16) and abstracts 12 (16). The isSpecial flag is not
	 * read.
	 */
	protected static void clearPane(RemoteViews views, boolean isSpecial) {
		views.setFloat(R.id.image_title, "setTextSize", getTitleTextSize(0, 0));
		views.setFloat(R.id.video_ind, "setTextSize", getTitleTextSize(0, 0));
		views.setFloat(R.id.abstract_title, "setTextSize",
				getTitleTextSize(0, 0));
		views.setFloat(R.id.abstract_text, "setTextSize",
				getAbstractTextSize(0));
		views.setFloat(R.id.name, "setTextSize", getUsernameTextSize(0, 0));
		views.setFloat(R.id.screenname, "setTextSize",
				getUsernameTextSize(0, 0));

		views.setViewVisibility(R.id.nonimage_text_background, View.GONE);
		views.setViewVisibility(R.id.nonimage_video_background, View.GONE);

		views.setViewVisibility(R.id.image_title, View.GONE);
		views.setViewVisibility(R.id.video_ind, View.GONE);
		views.setViewVisibility(R.id.abstract_title, View.GONE);
		views.setViewVisibility(R.id.abstract_text, View.GONE);

	}

	/**
	 * paneIndex is not read; the size depends only on the extra-large flag.
	 */
	protected static float getAbstractTextSize(int paneIndex) {
		float fontSize = 12;

		if (mIsXLargeDevice) {
			fontSize = 16;
		}
		return fontSize;
	}

	/**
	 * The size is chosen by pane count, with its own table for extra-large layouts. For example,
	 * on extra large numPanes 12 gives 36 for pane 0 and 24 for pane 3, while other devices give
	 * 24 and 16. Counts of 2 and 7 share one size.
	 */
	protected static float getTitleTextSize(int numPanes, int paneIndex) {
		float fontSize;

		if (mIsXLargeDevice) {
			switch (numPanes) {
			case 2:
			case 7:
				fontSize = 18;
				break;
			case 5:
				fontSize = 36;
				break;
			case 8:
				fontSize = 16;
				break;
			default:
				if (paneIndex == 0 && numPanes > 10)
					fontSize = 36;
				else
					fontSize = 24;
				break;
			}
		} else {
			switch (numPanes) {
			case 2:
			case 7:
				fontSize = 14;
				break;
			case 5:
				fontSize = 18;
				break;
			case 8:
				fontSize = 14;
				break;
			default:
				if (paneIndex == 0 && numPanes > 10)
					fontSize = 24;
				else
					fontSize = 16;
				break;
			}
		}

		return fontSize;
	}

	/**
	 * Returns a pixel size from Utils.getDIP in three tiers: extra large, large, other. For
	 * example, a large layout with numPanes 2 gives getDIP(15), and with numPanes 12 gives
	 * getDIP(25) for pane 0 and getDIP(18) for the rest.
	 */
	protected static int getAvitarIconSize(final Context context,
			int numPanes, int paneIndex) {
		int size;

		if (mIsXLargeDevice) {
			switch (numPanes) {
			case 5:
				size = Utils.getDIP(30);
				break;
			default:
				if (numPanes > 10) {
					if (paneIndex == 0) {
						size = Utils.getDIP(30);
					} else {
						size = Utils.getDIP(24);
					}
				}

				else
					size = Utils.getDIP(24);
				break;
			}
		} else if (mIsLargeDevice) {
			switch (numPanes) {
			case 2:
				size = Utils.getDIP(15);
				break;
			case 5:
				size = Utils.getDIP(25);
				break;
			default:
				if (numPanes > 10) {
					if (paneIndex == 0) {
						size = Utils.getDIP(25);
					} else {
						size = Utils.getDIP(18);
					}
				}

				else
					size = Utils.getDIP(18);
				break;
			}
		} else {
			switch (numPanes) {
			case 2:
				size = Utils.getDIP(12);
				break;
			case 5:
				size = Utils.getDIP(20);
				break;
			default:
				if (numPanes > 10) {
					if (paneIndex == 0) {
						size = Utils.getDIP(20);
					} else {
						size = Utils.getDIP(15);
					}
				}

				else
					size = Utils.getDIP(15);
				break;
			}
		}

		return size;
	}

	/**
	 * Same pane-count scheme as the title sizes. For example, a non-extra-large layout with
	 * numPanes 12 gives 18 for pane 0 and 12 for other panes, and numPanes 2 gives 10.
	 */
	protected static float getUsernameTextSize(int numPanes, int paneIndex) {
		float fontSize;
		if (mIsXLargeDevice) {
			switch (numPanes) {
			case 2:
				fontSize = 14;
				break;
			case 5:
				fontSize = 22;
				break;
			default:
				if (numPanes > 10) {
					if (paneIndex == 0) {
						fontSize = 22;
					} else {
						fontSize = 16;
					}
				} else
					fontSize = 16;

				break;
			}
		} else {
			switch (numPanes) {
			case 2:
				fontSize = 10;
				break;
			case 5:
				fontSize = 18;
				break;
			default:
				if (numPanes > 10) {
					if (paneIndex == 0) {
						fontSize = 18;
					} else {
						fontSize = 12;
					}
				} else
					fontSize = 12;

				break;
			}
		}
		return fontSize;
	}

	protected static void layoutPane(RemoteViews views, BaseItem sItem,
			final Context context, final int widgetid) {

		TwitterItem twItem = null;

		String title = null;

		// A duplicate item is swapped for the item it resolves to before anything is read, so
		// every later check and lookup uses the resolved item.
		if (sItem.isDupItem())
			sItem = sItem.resolveDupItem();

		// An item counts as a tweet either when it is a TwitterItem or when it carries one as
		// parsed "twitter" content. If neither yields one, twItem stays null and the item is laid
		// out like an ordinary story.
		if (sItem.isTwitter()) {
			if (sItem.getClassName().equals(CLASSNAME_TWITTERITEM))
				twItem = (TwitterItem) sItem;
			else {
				twItem = (TwitterItem) sItem.getParsedContent("twitter");

			}

			if (null != twItem) {

				title = twItem.getTweet();
				// The extended property, spelled as it stands, records that a link lookup has been
				// queued for this item, so each item queues at most one.
				boolean requestedLinkDetails = sItem.getExtendedProperty(
						"reqestedLinkDetails").equals("1");

				// A lookup is queued only for a tweet with no article image yet and a non-empty
				// tweeted link.
				if (false == requestedLinkDetails
						&& null == twItem.getArticleImage()
						&& twItem.getTweetedLink().length() > 0) {
					sItem.addExtendedProperty("reqestedLinkDetails", "1");
					final BaseItem item = twItem;
					// When the lookup finishes, the widget is rebuilt with this tweet as the
					// initial item. That keeps the same story on screen instead of navigating, and
					// leaves position and count as they were. The other callbacks do nothing.
					MppTwLinkContent linkDetails = new MppTwLinkContent(
							new ISupportProgress() {
								@Override
								public void onStartProgress(
										MppServerBase serverBase) {
								}

								@Override
								public void onFinishedProgress(
										MppServerBase serverBase,
										int needServerUpdate) {
									UpdateService.updateAppWidget(context,
											widgetid, 0, false, item);
								}

								@Override
								public void onAccountError(
										MppServerBase serverBase) {
								}


								public void onCommandError(ISupportSupercall mc) {

								}


								public void onCommandCompleted(ISupportSupercall mc) {

								}
							}, sItem);
					RunnableManager.getInstance().pushRequest(linkDetails);

				}

			}
		}

		FacebookItem fbItem = null;

		if (sItem.isFacebook())
			fbItem = (FacebookItem) sItem;

		// A tweet's text takes priority as the title; other items use their own title.
		if (null == title)
			title = sItem.getTitle();

		// The overlay starts hidden and is shown only once a decoded bitmap is in hand.
		views.setViewVisibility(R.id.overlay, View.INVISIBLE);

		// One of three panes is chosen: the image pane when the item has an article image, the
		// video background when it is video without an image, and the text pane otherwise.
		Enclosure enc = sItem.getArticleImage();

		if (null != enc) {
			// The enclosure is asked for a bitmap sized for pane 0. When none is ready, the item
			// is stored as the enclosure's tag so ImageCallback.onError can reach it, and a load
			// is requested whose success rebuilds the widget.
			final Rect rc = ImageFactory.getRectSizeForPane(0, 0);
			final Bitmap bitmap = enc.getBitmap(rc);

			if (null != bitmap) {
				views.setBitmap(R.id.overlay, "setImageBitmap", bitmap);
				views.setViewVisibility(R.id.overlay, View.VISIBLE);
			} else {
				enc.setTag(sItem);
				requestImage(enc, rc, context, widgetid);
			}
			views.setInt(R.id.image_title, "setMaxLines", 2);
			views.setTextViewText(R.id.image_title, title);
			views.setViewVisibility(R.id.image_title, View.VISIBLE);

			if (sItem.isVideo() || sItem.isYouTube())
				views.setViewVisibility(R.id.video_ind, View.VISIBLE);

			// Read Google stories are drawn grey (153,153,153) and all others white; each branch
			// below repeats this rule for its own title view.
			if (sItem.isGoogle() && sItem.isStoryRead()) {
				views.setTextColor(R.id.image_title, Color.rgb(153, 153, 153));
			} else {
				views.setTextColor(R.id.image_title,
						Color.rgb(255, 255, 255));
			}

		} else if (sItem.isVideo() || sItem.isYouTube()) {
			views.setViewVisibility(R.id.nonimage_video_background,
					View.VISIBLE);
			views.setInt(R.id.image_title, "setMaxLines", 2);
			if (sItem.isGoogle() && sItem.isStoryRead()) {
				views.setTextColor(R.id.image_title, Color.rgb(153, 153, 153));
			} else {
				views.setTextColor(R.id.image_title,
						Color.rgb(255, 255, 255));
			}
			views.setTextViewText(R.id.image_title, title);
			views.setViewVisibility(R.id.image_title, View.VISIBLE);
			views.setViewVisibility(R.id.video_ind, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.nonimage_text_background, View.VISIBLE);
			// Tweets never get an abstract because their text is already the title. For other
			// items, Html.fromHtml turns the abstract's markup into styled text.
			Spanned abstractText = (null == twItem) ? Html
					.fromHtml(sItem.getAbstractText()) : null;
			// With an abstract, the title is capped at 3 lines and the abstract fills the rest.
			// Without one, the title alone gets more lines to fill the pane.
			if (null != abstractText && abstractText.length() > 0) {
				views.setTextViewText(R.id.abstract_title, title);
				views.setInt(R.id.abstract_title, "setMaxLines", 3);
				views.setViewVisibility(R.id.abstract_title, View.VISIBLE);
				if (sItem.isGoogle() && sItem.isStoryRead()) {
					views.setTextColor(R.id.abstract_title,
							Color.rgb(153, 153, 153));
				} else {
					views.setTextColor(R.id.abstract_title,
							Color.rgb(255, 255, 255));
				}

				views.setTextViewText(R.id.abstract_text, abstractText);
				views.setViewVisibility(R.id.abstract_text, View.VISIBLE);

			} else {
				// Line limits checked in this order: extra large 5 (Facebook 4), large 7 (Facebook
				// 6), medium phone 3 for tweets and 4 otherwise, and other devices 5 for tweets
				// and 6 otherwise.
				if (mIsXLargeDevice)
					views.setInt(R.id.abstract_title, "setMaxLines",
							(null == fbItem) ? 5 : 4);
				else if (mIsLargeDevice)
					views.setInt(R.id.abstract_title, "setMaxLines",
							(null == fbItem) ? 7 : 6);
				else if (mIsMediumPhone) {
					if (null != twItem) {
						views.setInt(R.id.abstract_title, "setMaxLines", 3);
					} else {
						views.setInt(R.id.abstract_title, "setMaxLines", 4);
					}
				} else {
					if (null != twItem) {
						views.setInt(R.id.abstract_title, "setMaxLines", 5);
					} else {
						views.setInt(R.id.abstract_title, "setMaxLines", 6);
					}
				}

				if (sItem.isGoogle() && sItem.isStoryRead()) {
					views.setTextColor(R.id.abstract_title,
							Color.rgb(153, 153, 153));
				} else {
					views.setTextColor(R.id.abstract_title,
							Color.rgb(255, 255, 255));
				}
				views.setTextViewText(R.id.abstract_title, title);
				views.setViewVisibility(R.id.abstract_title, View.VISIBLE);
			}
		}

		// If it's a twitter story, set the user name and screenname
		if (null != twItem) {
			// set the twitter profile picture
			enc = twItem.getProfilePicture();

			// getBitmap(null) asks for the picture without a target size. When it is not ready,
			// the avatar is hidden and a load is requested, and the rebuild after a successful
			// load shows it.
			if (null != enc) {
				Bitmap profileBitmap = enc.getBitmap(null);
				try {
					if (null != profileBitmap) {
						views.setImageViewBitmap(R.id.avitar, profileBitmap);
						views.setViewVisibility(R.id.avitar, View.VISIBLE);
					} else {
						views.setViewVisibility(R.id.avitar, View.GONE);
						requestImage(enc, null, context, widgetid);
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();

					// try to free up some memory
					GatewayApp.tryMemoryRecovery();
				}
			} else {
				views.setViewVisibility(R.id.avitar, View.GONE);
			}

			// set the user's name
			views.setTextViewText(R.id.name, sItem.getAuthor());
			views.setViewVisibility(R.id.name, View.VISIBLE);
			// set the user's screen name
			views.setTextViewText(R.id.screenname, "@" + twItem.getScreenName());
			views.setViewVisibility(R.id.screenname, View.VISIBLE);
		} else if (null != fbItem) {
			// fetch the profile picture
			enc = fbItem.getProfilePicture(FacebookSDK.IMAGE_SIZE.square);
			// Same avatar handling as for tweets. For Facebook only the screenname view is filled,
			// with the poster's name; the name view is not set.
			if (null != enc) {
				Bitmap profileBitmap = enc.getBitmap(null);
				try {
					if (null != profileBitmap) {
						views.setImageViewBitmap(R.id.avitar, profileBitmap);
						views.setViewVisibility(R.id.avitar, View.VISIBLE);
					} else {
						views.setViewVisibility(R.id.avitar, View.GONE);
						requestImage(enc, null, context, widgetid);
					}
				} catch (OutOfMemoryError e) {
					e.printStackTrace();

					// try to free up some memory
					GatewayApp.tryMemoryRecovery();
				}
			} else {
				views.setViewVisibility(R.id.avitar, View.GONE);
			}
			views.setTextViewText(R.id.screenname, fbItem.getName());
			views.setViewVisibility(R.id.screenname, View.VISIBLE);
		}
	}

	/**
	 * Without a network connection nothing is requested. The bitmap then stays missing, so the
	 * next build tries again.
	 */
	protected static void requestImage(final Enclosure enc, final Rect rc,
			Context context, int widgetid) {

		if (Utils.isNetworkConnected()) {
			ImageLoader.displayImage(new ImageCallback(enc, context, rc,
					widgetid), enc);
		}
	}

	/**
	 * Carries the widget id, context and target rect so that a finished load can size the image
	 * and trigger a rebuild of the right widget.
	 */
	static class ImageCallback extends ImageLoader.AbsLoadImageCallback {
		Context context;
		int widgetid;
		Rect rc;

		public ImageCallback(Enclosure enc, Context _ctx, Rect rc, int _widgetid) {
			super(enc, null, enc);
			context = _ctx;
			widgetid = _widgetid;
			this.rc = rc;
		}

		@Override
		public Rect getScaledRect() {
			return rc;
		}

		@Override
		protected void onReady(Bitmap bitmap) {
			// Only a non-null bitmap triggers a rebuild; a null result leaves the widget as it is.
			if (null != bitmap) {
				UpdateService.updateAppWidget(context, widgetid, 0, false);
			}
		}

		@Override
		protected void onError(int errorCode) {

			// For error codes 406 and 410 only, and only when the tag is the owning item, all
			// images are removed from that item. The rebuild then takes a non-image branch. In
			// this class only article-image enclosures get such a tag.
			if (errorCode == 406 || errorCode == 410) {
				Object tag = enc.getTag();
				if (null != tag && tag instanceof BaseItem) {
					BaseItem sItem = (BaseItem) tag;
					sItem.removeAllImages();
					UpdateService.updateAppWidget(context, widgetid, 0, false);
				}

			}
		}
	}

	private static void wirePendingIntents(Context context, RemoteViews views,
			BaseItem nItem, String channelId, int widgetid) {
		// Create an intent to launch the item
		// Use a generic activity here to show the contents of the current
		// article
		Intent intent;
		// Extra-large layouts open the story in GenericDialog and others in GenericActivity. The
		// extras name the controller and layout that the generic host should use for this channel
		// and story.
		if (Configuration.isXLargeLayout())
			intent = new Intent(ChannelCaster.getContext(), GenericDialog.class);
		else
			intent = new Intent(ChannelCaster.getContext(), GenericActivity.class);

		intent.putExtra("restoreState", false);
		intent.putExtra("BOOKMARKID", channelId);
		intent.putExtra("STORY_ID", nItem.getId());
		intent.putExtra("ACTIVITYCONTROLLER",
				"com.handmark.gateway.controller.GatewayItemViewer");
		intent.putExtra("LAYOUT_ID", R.layout.gateway_item_main);
		intent.putExtra("widgetId", widgetid);
		Diagnostics.d(TAG, "UpdateIntent:" + nItem.getId());
		// All activity PendingIntents here share the widget id as request code. They stay separate
		// because they target different components, and FLAG_UPDATE_CURRENT refreshes their extras
		// on each build.
		PendingIntent pending = PendingIntent.getActivity(context, widgetid,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.story_container, pending);

		// wire up the channel title to the channel viewer for that feed
		Intent channelIntent = new Intent(context, ChannelViewer.class);
		channelIntent.putExtra("widgetId", widgetid);
		channelIntent.putExtra("BOOKMARKID", "G000");
		channelIntent.putExtra("CHANNELID", channelId);
		channelIntent.putExtra("CACHETOUSE", GroupDataCache.MYFAVORITES);
		pending = PendingIntent.getActivity(context, widgetid, channelIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_title_bar, pending);

		// Create an Intent to launch home page on Home button clicked
		Intent homeIntent = new Intent(context, Home.class);
		homeIntent.putExtra("widgetId", widgetid);
		pending = PendingIntent.getActivity(context, widgetid, homeIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.logo, pending);

		WidgetDataCache dCache = WidgetDataCache.getInstance();

		int position = dCache.getPosition(widgetid);

		// Back is live only above position 0. Otherwise the arrow gets an ACTION_DISABLED service
		// intent and the disabled image. That intent carries no extras, so the left and right
		// disabled intents resolve to the same PendingIntent.
		if (position > 0) {
			Intent prevIntent = new Intent(
					"com.handmark.mpp.dev.ACTION_PREV");
			prevIntent.setClass(context, UpdateService.class);
			prevIntent.putExtra("widgetId", widgetid);
			pending = PendingIntent.getService(context, widgetid, prevIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.left, pending);
			views.setImageViewResource(R.id.left, R.drawable.widget_back_enabled);
		} else {
			Intent prevIntent = new Intent(
					"com.handmark.mpp.dev.ACTION_DISABLED");
			prevIntent.setClass(context, UpdateService.class);
			pending = PendingIntent.getService(context, widgetid, prevIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.left, pending);
			views.setImageViewResource(R.id.left, R.drawable.widget_back_disabled);
		}

		int count = dCache.getCount(widgetid);

		// Forward is live only before the last item. For example, count 5 with position 4 gives 4
		// < 4, which is false, so it is disabled. With count 0 the test is 0 < -1 and it is
		// disabled as well.
		if (position < count - 1) {
			Intent nextIntent = new Intent(
					"com.handmark.mpp.dev.ACTION_NEXT");
			nextIntent.setClass(context, UpdateService.class);
			nextIntent.putExtra("widgetId", widgetid);
			pending = PendingIntent.getService(context, widgetid, nextIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.right, pending);
			views.setImageViewResource(R.id.right, R.drawable.widget_forward_enabled);
		} else {

			Intent nextIntent = new Intent(
					"com.handmark.mpp.dev.ACTION_DISABLED");
			nextIntent.setClass(context, UpdateService.class);
			pending = PendingIntent.getService(context, widgetid, nextIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.right, pending);
			views.setImageViewResource(R.id.right, R.drawable.widget_forward_disabled);

		}
	}

	/**
	 * Passing a null receiver returns the sticky battery broadcast without registering anything.
	 * The percentage is level over scale times 100, and 20 or less counts as low: level 10 of
	 * scale 50 gives 20.0, which is low, while 45 of 100 is not.
	 */
	private static boolean isLowpowerState(Context context) {

		// read the sticky battery status broadcast
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.registerReceiver(null, ifilter);

		// is it in low power mode
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		double batteryLevel = -1;
		if (level >= 0 && scale > 0)
			batteryLevel = level / (double) scale * 100.0;

		boolean isLowPower = batteryLevel <= 20 ;
		if (isLowPower)
			Diagnostics.w(TAG, "Low-Power state detected");
		Diagnostics.d(TAG, "power level=" + batteryLevel);

		return isLowPower;

	}

	/**
	 * Returns null for an empty channel id, an unknown channel or a channel without a bookmark
	 * item. Otherwise it applies dir to current, clamped to the item range, stores count, position
	 * and updating state for the widget, and returns the item there.
	 */
	public static BaseItem getNextItem(Context context, int widgetid,
			final String channelId, final int current, final int dir,
			boolean checkLastUpdate) {
		BaseItem nItem = null;

		if (null != channelId && channelId.length() > 0) {
			Channel c = GroupDataCache.getInstance(GroupDataCache.MYFAVORITES).getChannelById(channelId);
			if (null != c) {
				BookmarkItem bItem = ItemsDataCache.getInstance()
						.getBookmarkItemByChannel(c);

				if (null == bItem) {
					return null;
				}

				bItem.LoadBookmarkItem(false);

				// A stale bookmark that is still pending is not treated as stale, so no second
				// refresh starts while one is outstanding.
				boolean isStale = bItem.isStale() && !bItem.isStillPending();
				boolean serverUpdating = false;
				Diagnostics.w(TAG, "bItem is stale: " + isStale
						+ " refresh: " + checkLastUpdate);
				if (checkLastUpdate || isStale) {

					// A refresh is skipped in low-power state unless the bookmark is empty. For
					// example, checkLastUpdate true at 15% battery with 8 items starts no thread
					// and leaves serverUpdating false.
					if (!isLowpowerState(context)	|| bItem.getItemsCount() == 0) {
						final Thread t = new Thread(new WidgetUpdateContent(
								context, widgetid, channelId));
						t.start();
						// serverUpdating is stored below so that buildUpdate can show the loading
						// message instead of no stories while the thread runs.
						serverUpdating = true;
					}
				}

				// flip to next item
				int position = current;

				// get count
				int count = bItem.getItemsCount();

				WidgetDataCache dCache = WidgetDataCache.getInstance();

				// store count
				dCache.setCount(widgetid, count);

				// save the servers updating status
				dCache.setServerUpdating(widgetid, serverUpdating);

				if (count > 0) {

					// check for updates
					BaseItem topItem = bItem.getItem(0);
					if (null != topItem)
					{
						String id = topItem.getId();

						String last = dCache.getStartingItemId(widgetid);

						// New items are detected when the top item's id differs from the one
						// recorded last time. The old top's index in the list is taken as the
						// number of new items, and an index of 0 is replaced by the full count.
						// For example, an old top now at index 3 means 3 new items.
						if (null != last && !last.equals(id)) {
							int newItems = bItem.getItemPosition(last);

							if (newItems == 0)
								newItems = bItem.getItemsCount();

							if (newItems > 0) {
								if (dCache.notificationsEnabled(widgetid)) {
									NotificationManager nm = (NotificationManager) context
											.getSystemService(Context.NOTIFICATION_SERVICE);
									int icon = R.drawable.launch_icon;
									CharSequence tickerText;
									// Counts above 99 are shown as ">99". For example, 150 new
									// items in a channel titled News gives ">99 new items
									// available in News channel".
									if (newItems > 99)
										tickerText = ">99 new items available in <channel> channel"
												.replace("<channel>",
														c.getTitle());
									else
										tickerText = "<n> new items available in <channel> channel"
												.replace("<channel>",
														c.getTitle()).replace(
														"<n>",
														newItems + "");
									long when = System.currentTimeMillis();

									Notification notification = new Notification(
											icon, tickerText, when);
									CharSequence contentTitle = "New items available";
									Intent intent = new Intent(context,
											ChannelViewer.class);
									intent.putExtra("widgetId", widgetid);
									intent.putExtra("BOOKMARKID", "G000");
									intent.putExtra("CHANNELID", channelId);
									intent.putExtra("CACHETOUSE", GroupDataCache.MYFAVORITES);
									PendingIntent pending = PendingIntent
											.getActivity(
													context,
													widgetid,
													intent,
													PendingIntent.FLAG_UPDATE_CURRENT);

									notification.setLatestEventInfo(context,
											contentTitle, tickerText, pending);
									// The widget id is the notification id, so each widget has at
									// most one such notification and a later one replaces it.
									nm.notify(widgetid, notification);
								}
							}
						}

						// The starting id is updated whenever a top item exists, even with
						// notifications off or on the first run (last null), so the same new items
						// are never counted twice.
						dCache.setStartingItemId(widgetid, id);
					}
					// The position is clamped to the list. For example, count 5, current 4 and dir
					// +1 give 5, which is clamped to 4, and current 0 with dir -1 stays 0. With
					// count 0 none of this runs and current is used unchanged.
					position += dir;

					if (position >= count)
						position = count - 1;
					else if (position < 0)
						position = 0;

					Diagnostics.d(TAG, "getNextItem:position{ " + position
							+ " } size { " + count + " }");

					WidgetDataCache.getInstance().setPosition(widgetid,
							position);
				}

				nItem = bItem.getItem(position);
			}
		}

		return nItem;
	}

	/**
	 * After a move, a Google channel resting at position 0 has its first story marked read,
	 * covering the case buildUpdate skips. Calling getNextItem with dir 0 also refreshes the
	 * stored count and notification check, and may start a refresh when the bookmark is stale.
	 */
	public static void onAfterMove(Context context, final int widgetId,
			final int dir) {
		WidgetDataCache dCache = WidgetDataCache.getInstance();

		// Get the current channelid
		String channelId = dCache.getChannelId(widgetId);

		int position = dCache.getPosition(widgetId);

		Channel channel = GroupDataCache.getInstance(GroupDataCache.MYFAVORITES).getChannelById(
				channelId);

		if (null != channel) {
			if (channel.isGoogle() && position == 0) {
				BaseItem nItem = getNextItem(context, widgetId, channelId, 0,
						0, false);

				if (null != nItem) {
					ReadStoryManager.onStoryRead(nItem, true);
					nItem.setStoryRead(true);
					BookmarkItem bItem = ItemsDataCache.getInstance()
							.getBookmarkItemById(channelId);

					if (null != bItem)
						bItem.SetDirty();
				}
			}
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Diagnostics.w(TAG, "OnDeleted()");
		// Queued updates are dropped before the configs are removed, so nothing rebuilds a widget
		// that no longer has settings.
		UpdateService.removeUpdate(appWidgetIds);

		for (int id : appWidgetIds) {
			Diagnostics.d(TAG, "Deleting appWidgetId=" + id);
			WidgetDataCache.getInstance().removeConfig(id);
		}

		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		Diagnostics.w(TAG, "OnDisabled()");
		// Runs when the last widget of this provider is gone. It stops the service and drops
		// queued updates and stored widget data by provider class name, then unregisters and nulls
		// each receiver so a new widget registers fresh ones.
		context.stopService(new Intent(context, UpdateService.class));
		UpdateService.removeUpdate(FourByTwoWidget.class.getName());
		WidgetDataCache.getInstance().removeAllWidgets(
				FourByTwoWidget.class.getName());

		if (null != twBroadCastReceiver) {
			Configuration.getApplicationContext().unregisterReceiver(
					twBroadCastReceiver);
			twBroadCastReceiver = null;
		}

		if (null != googleBroadCastReceiver) {
			Configuration.getApplicationContext().unregisterReceiver(
					googleBroadCastReceiver);
			googleBroadCastReceiver = null;
		}

		if (null != fbBroadCastReceiver) {
			Configuration.getApplicationContext().unregisterReceiver(
					fbBroadCastReceiver);
			fbBroadCastReceiver = null;
		}

		super.onDisabled(context);
	}
}
