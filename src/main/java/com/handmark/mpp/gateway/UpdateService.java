/*
 * Keeps a shared queue of home-screen widget update requests and drains it on one background
 * thread, redrawing each widget through FourByTwoWidget. Static requestUpdate calls and onStart's
 * PREV, NEXT and REFRESH intents add requests; onStart then starts the worker if none is running.
 * run takes requests one at a time, pushes the rebuilt views, and sets a half-hour refresh alarm
 * for each widget that updated. sLock guards both the queue and sThreadRunning, so a request added
 * while the worker is stopping still starts a new worker.
 */
package com.handmark.mpp.gateway;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.debug.Diagnostics;

import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class UpdateService extends Service implements Runnable {

	/**
	 * One queued request: mDirection is -1 for previous, 1 for next, or 0 for no move, and
	 * mForceRefresh stays false unless the boolean constructor sets it.
	 */
	public static class WidgetRequestHolder {
		protected int mDirection;
		protected int mWidgetID;
		protected boolean mForceRefresh;

		public WidgetRequestHolder(int widgetID, int direction) {
			mWidgetID = widgetID;
			mDirection = direction;
		}

		public WidgetRequestHolder(int widgetID, boolean forceRefresh) {
			mWidgetID = widgetID;
			mDirection = 0;
			mForceRefresh = forceRefresh;
		}

		public WidgetRequestHolder(int widgetID) {
			mWidgetID = widgetID;
			mDirection = 0;
		}
	}

	private static final String TAG = "UpdateService";

	private static boolean sThreadRunning = false;
	private static Object sLock = new Object();

	private static Queue<WidgetRequestHolder> sAppWidgetIds = new LinkedList<WidgetRequestHolder>();

	public static void requestUpdate(WidgetRequestHolder[] appWidgetIds) {
		synchronized (sLock) {
			for (WidgetRequestHolder appWidgetId : appWidgetIds) {
				sAppWidgetIds.add(appWidgetId);
			}
		}
	}

	public static void requestUpdate(int[] appWidgetIds) {
		synchronized (sLock) {
			for (int appWidgetId : appWidgetIds) {
				Diagnostics.d(TAG, "Added widgetId: " + appWidgetId);
				sAppWidgetIds.add(new WidgetRequestHolder(appWidgetId));
			}
		}
	}

	public static void requestUpdate(int appWidgetId) {
		synchronized (sLock) {
			Diagnostics.d(TAG, "Added Id" + appWidgetId);
			sAppWidgetIds.add(new WidgetRequestHolder(appWidgetId));
		}
	}

	public static void removeUpdate(WidgetRequestHolder[] appWidgets) {
		synchronized (sLock) {
			for (WidgetRequestHolder appWidget : appWidgets) {
				sAppWidgetIds.remove(appWidget);
			}
		}
	}

	public static void removeUpdate(int[] appWidgetIds) {
		synchronized (sLock) {
			for (int appWidgetId : appWidgetIds) {
				sAppWidgetIds.remove(new WidgetRequestHolder(appWidgetId));
			}
		}
	}

	/**
	 * Empties the whole queue; the type argument is not read.
	 */
	public static void removeUpdate(String type) {
		synchronized (sLock) {
			sAppWidgetIds.clear();
		}
	}

	/**
	 * Returns null when the queue is empty, otherwise removes and returns its head.
	 */
	private static WidgetRequestHolder getNextUpdate() {
		synchronized (sLock) {
			return sAppWidgetIds.peek() == null ? null : sAppWidgetIds.poll();
		}
	}

	public static boolean updateAppWidget(Context ctx, int appWidgetId, int Direction, boolean ForceRefresh) {
		return updateAppWidget(ctx, appWidgetId, Direction, ForceRefresh, null);
	}

	/**
	 * Returns false when the id is no longer bound to a widget provider or buildUpdate yields no
	 * views; run uses that result to decide whether to keep a refresh alarm.
	 */
	public static boolean updateAppWidget(Context ctx, int appWidgetId, int direction, boolean ForceRefresh, BaseItem singleItem) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		AppWidgetProviderInfo providerInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
		if (providerInfo != null) {

			// The move step runs only for a real direction, and never when a single item is being
			// shown.
			if (null == singleItem && 0 != direction) {
				FourByTwoWidget.onAfterMove(ctx, appWidgetId, direction);
			}

			RemoteViews v = FourByTwoWidget.buildUpdate(ctx, appWidgetId, direction, ForceRefresh, singleItem);
			if (v != null) {
				appWidgetManager.updateAppWidget(appWidgetId, v);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// ID stays 0 for a null intent and becomes -1 when the extra is missing; the 0 < ID checks
		// below skip both.
		int ID = 0;
		String action = "";

		if (null != intent) {
			ID = intent.getIntExtra("widgetId", -1);
			action = intent.getAction();
		}

		Diagnostics.i(TAG, "onStart - widgetId: " + ID + " action: " + action);

		if (ACTION_PREV.equals(action)) {
			Diagnostics.d(TAG, "Requested ACTION_PREV action - widgetId=" + ID);
			if (0 < ID) {
				// The widget id doubles as the notification id, so any notification posted under
				// it is dismissed before moving.
				NotificationManager notMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notMan.cancel(ID);
				this.requestUpdate(new WidgetRequestHolder[] { new WidgetRequestHolder(ID, -1) });
			}
		} else if (ACTION_NEXT.equals(action)) {
			Diagnostics.d(TAG, "Requested ACTION_NEXT action - widgetId=" + ID);
			if (0 < ID) {
				NotificationManager notMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notMan.cancel(ID);
				this.requestUpdate(new WidgetRequestHolder[] { new WidgetRequestHolder(ID, 1) });
			}
		} else if (ACTION_REFRESH.equals(action)) {
			if (0 < ID) {
				Diagnostics.d(TAG, "ACTION_REFRESH - widgetId=" + ID);
				this.requestUpdate(new WidgetRequestHolder[] { new WidgetRequestHolder(ID, true) });
			}
		} else if (ACTION_DISABLED.equals(action)) {
			Diagnostics.d(TAG, "ACTION_DISABLED - disabled button pressed, do nothing");
			// Returning here means a disabled button press never starts the worker.
			return;
		}

		// Any other action, including a null one, still reaches this point and starts a worker for
		// requests already queued; the flag check under sLock keeps it to one worker thread at a
		// time.
		synchronized (sLock) {
			if (!sThreadRunning) {
				sThreadRunning = true;
				new Thread(this).start();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// binding is not supported
		return null;
	}

	/**
	 * The flag is cleared inside the same lock that guards the queue, so onStart either sees the
	 * new request taken by this loop or sees the flag false and starts a fresh thread.
	 */
	private static boolean hasMoreUpdates() {
		boolean hasMoreUpdates;
		synchronized (sLock) {
			hasMoreUpdates = !sAppWidgetIds.isEmpty();
			if (!hasMoreUpdates) {
				sThreadRunning = false;
			}
		}
		return hasMoreUpdates;
	}

	private static final long REFRESH_UPDATE_INTERVAL = AlarmManager.INTERVAL_HALF_HOUR;

	public static final String ACTION_REFRESH = "com.handmark.mpp.dev.ACTION_REFRESH";
	public static final String ACTION_PLAY = "com.handmark.mpp.dev.ACTION_PLAY";
	public static final String ACTION_NEXT = "com.handmark.mpp.dev.ACTION_NEXT";
	public static final String ACTION_PREV = "com.handmark.mpp.dev.ACTION_PREV";
	public static final String ACTION_DISABLED = "com.handmark.mpp.dev.ACTION_DISABLED";

	@Override
	public void run() {
		// Gives the worker thread its own Looper before any widget code runs on it.
		Looper.prepare();
		while (hasMoreUpdates()) {

			WidgetRequestHolder nWidget = getNextUpdate();
			int widgetId = nWidget.mWidgetID;

			Diagnostics.v(TAG, "run - Widget ID:" + widgetId);

			boolean updated = updateAppWidget(this, widgetId, nWidget.mDirection, nWidget.mForceRefresh);
			if (!updated) {
				Diagnostics.d(TAG, "Remove from update Widget ID:" + widgetId);
				this.removeUpdate(new int[] { widgetId });
			}

			// schedule the next periodic refresh for this widget
			Intent i = new Intent(ACTION_REFRESH);
			i.setClass(this, UpdateService.class);
			i.putExtra("widgetId", widgetId);
			// For example, at a current time of 1,000,000 ms the alarm fires at 2,800,000 ms, 30
			// minutes later.
			long refreshIn = System.currentTimeMillis() + REFRESH_UPDATE_INTERVAL;
			Diagnostics.i(TAG, "Scheduling next update for: " + widgetId + " time: " + new Date(refreshIn));

			// Using the widget id as the request code gives each widget its own pending intent, so
			// cancel clears only this widget's earlier alarm.
			PendingIntent pi = PendingIntent.getService(this, widgetId, i, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
			// A widget that failed to update keeps no alarm, so it is not refreshed again until a
			// new request arrives.
			if (updated) {
				am.set(AlarmManager.RTC, refreshIn, pi);
			}
		}
		// Stops the service once the queue is empty.
		this.stopSelf();
	}
}
