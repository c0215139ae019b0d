/*
 * EventLog is a static analytics facade over Flurry. startSession reads the partner id. When the
 * id is non-empty, it opens a Flurry session, installs the app's uncaught-exception handler once,
 * raises the session depth and rebuilds the referrer utm map. The trackEvent overloads count page
 * views for registered names in every case. They send an event, with user, distribution, brand,
 * platform, device, optional channel and data, referrer and tablet fields, only when the id is
 * non-empty. Until startSession runs the id is "", so the Flurry calls are skipped.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.handmark.gateway.ReferrerReceiver;
import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.debug.Diagnostics;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class EventLog {
	private static final String TAG = "EventLog";
	
	/**
	 * Rebuilt on each startSession from the referrer values that are non-empty. It is merged into
	 * every event map.
	 */
	private static HashMap<String,String> referrerMap;
	private static String flurryId = "";
	/**
	 * Acts as a set of event names that count as page views. The stored value 1 is not read.
	 */
	private static HashMap<String,Integer> pageviewEvents = null;
	private static int mPageViews = 0;
	private static int mSessionDepth = 0;
	
	private static final String G = "G";
	
	private static final String user = "user";
	private static final String dist = "dist";
	private static final String channelid = "channelid";
	private static final String data = "data";
	private static final String brand = "brand";
	private static final String platform = "platform";
	private static final String android = "android";
	private static final String tablet = "tablet";
	private static final String device = "device";
	private static final String placement = "placement";
	
	private static final String BRAND = "mpp-branding";
	
	public static void startSession(Context context) {
		flurryId = AppSettings.getInstance().flurry_partnerid();
		if (flurryId.length() > 0) {
			FlurryAgent.onStartSession(context, flurryId);
			FlurryAgent.setUserId(UserCache.getInstance().getCurrentUser().getUser());
			// Flurry's own exception capture is turned off; crashes are reported through UEH
			// instead.
			FlurryAgent.setCaptureUncaughtExceptions(false);
			// The check keeps repeated sessions from wrapping the handler again. UEH's own
			// startSession call therefore installs nothing new.
			if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof UEH)) {
				Thread.setDefaultUncaughtExceptionHandler (new UEH());
			}
			++mSessionDepth;
			
			referrerMap = new HashMap<String,String>();
			String s = ReferrerReceiver.getCampaign(context);
			if (s.length() > 0) referrerMap.put("utm_campaign", s);
			s = ReferrerReceiver.getContent(context);
			if (s.length() > 0) referrerMap.put("utm_content", s);
			s = ReferrerReceiver.getMedium(context);
			if (s.length() > 0) referrerMap.put("utm_medium", s);
			s = ReferrerReceiver.getSource(context);
			if (s.length() > 0) referrerMap.put("utm_source", s);
			s = ReferrerReceiver.getTerm(context);
			if (s.length() > 0) referrerMap.put("utm_term", s);
		}
	}
	
	public static boolean isSessionStarted(Context context) {
		return mSessionDepth > 0;
	}
	
	public static void endSession(Context context) {
		if (flurryId.length() > 0) {
			FlurryAgent.onEndSession(context);
			// The depth never goes below zero. An unmatched end is logged instead, although
			// Flurry's end call has already been made.
			if (mSessionDepth > 0) {
				--mSessionDepth;
			}
			else {
				Diagnostics.w(TAG, "endSession called without matching startSession");
			}
		}
	}
	
	public static void addPageViewEvent(String eventname) {
		if (pageviewEvents == null) {
			pageviewEvents = new HashMap<String,Integer>();
		}
		pageviewEvents.put(eventname, 1);
	}
	
	public static int getPageViewCount() {
		return mPageViews;
	}
	
	public static void resetPageViewCount() {
		mPageViews = 0;
	}
	
	public static void trackEvent(String eventname) {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, eventname);
		}
		// Page views are counted even when Flurry is disabled, so getPageViewCount works without a
		// partner id.
		if (pageviewEvents != null && pageviewEvents.containsKey(eventname)) {
			++mPageViews;
		}
		if (flurryId.length() > 0) {
			HashMap<String,String> map = new HashMap<String,String>();
			map.put(user, UserCache.getInstance().getCurrentUser().getUser());
			map.put(dist, AppSettings.getInstance().getDistribution());
			map.put(brand, Configuration.getProperty(BRAND));
			map.put(platform, android);
			map.put(device, Build.MODEL);
			if (referrerMap != null) {
				map.putAll(referrerMap);
			}
			if (Configuration.isTabletLayout()) {
				map.put(tablet, "true");
			}
			FlurryAgent.onEvent(eventname, map);
			FlurryAgent.onPageView();
		}
	}
	
	
	public static void trackEvent(String eventname, String param_channel) {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, eventname + " " + param_channel);
		}
		if (pageviewEvents != null && pageviewEvents.containsKey(eventname)) {
			++mPageViews;
		}
		if (flurryId.length() > 0) {
			HashMap<String,String> map = new HashMap<String,String>();
			map.put(user, UserCache.getInstance().getCurrentUser().getUser());
			map.put(dist, AppSettings.getInstance().getDistribution());
			map.put(brand, Configuration.getProperty(BRAND));
			map.put(platform, android);
			map.put(device, Build.MODEL);
			// Every "G" is removed from the channel, so "G123" is sent as "123". param_channel
			// must be non-null when Flurry is active.
			map.put(channelid, param_channel.replace(G, ""));
			if (referrerMap != null) {
				map.putAll(referrerMap);
			}
			if (Configuration.isTabletLayout()) {
				map.put(tablet, "true");
			}
			FlurryAgent.onEvent(eventname, map);
			FlurryAgent.onPageView();
		}
	}
	
	public static void trackEvent(String eventname, String param_channel, String param_data) {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, eventname + " " + param_channel + " " + param_data);
		}
		if (pageviewEvents != null && pageviewEvents.containsKey(eventname)) {
			++mPageViews;
		}
		if (flurryId.length() > 0) {
			HashMap<String,String> map = new HashMap<String,String>();
			map.put(user, UserCache.getInstance().getCurrentUser().getUser());
			map.put(dist, AppSettings.getInstance().getDistribution());
			map.put(brand, Configuration.getProperty(BRAND));
			map.put(platform, android);
			map.put(device, Build.MODEL);
			map.put(channelid, param_channel.replace(G, ""));
			map.put(data, param_data);
			if (referrerMap != null) {
				map.putAll(referrerMap);
			}
			if (Configuration.isTabletLayout()) {
				map.put(tablet, "true");
			}
			FlurryAgent.onEvent(eventname, map);
			FlurryAgent.onPageView();
		}
	}
	
	public static void trackAdEvent(String eventname, String param_channel, int placement_type) {
		trackAdEvent(eventname, param_channel, placement_type, null);
	}
	
	/**
	 * Ad events neither count page views nor call onPageView.
	 */
	public static void trackAdEvent(String eventname, String param_channel, int placement_type, Map<String, String> param_extra) {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, eventname + " " + param_channel + " " + placement_type);
		}
		if (flurryId.length() > 0) {
			HashMap<String,String> map = new HashMap<String,String>();
			map.put(user, UserCache.getInstance().getCurrentUser().getUser());
			map.put(dist, AppSettings.getInstance().getDistribution());
			map.put(brand, Configuration.getProperty(BRAND));
			map.put(platform, android);
			map.put(device, Build.MODEL);
			map.put(channelid, param_channel.replace(G, ""));
			map.put(placement, placement_type + "");
			if (referrerMap != null) {
				map.putAll(referrerMap);
			}
			if (Configuration.isTabletLayout()) {
				map.put(tablet, "true");
			}
			// Extras are merged last, so an extra key such as "user" overrides the standard value.
			if (param_extra != null) {
				map.putAll(param_extra);
			}
			FlurryAgent.onEvent(eventname, map);
		}
	}
	
	public static final void reportThrowable(Throwable ex, boolean is_uncaught_error, String id) {
		Throwable org_throwable = ex;
		try {
			Vector<Throwable> tt = new Vector<Throwable>();
			Throwable t = null;
			// Collects the chain from the outermost throwable down to the root cause. For A caused
			// by B caused by C, tt is [A, B, C].
			while ((t = ex.getCause()) != null) {
				tt.add(ex);
				ex = t;
			}
			tt.add(ex);
			String sh = "com.handmark";
			String model = Build.MODEL;
			String version = Build.VERSION.RELEASE;
			// Walks from the root cause outward, so the deepest cause whose trace has a
			// com.handmark frame is the one reported. The outermost throwable, k == 0, is reported
			// whenever it is reached.
			for (int k = tt.size() - 1; k >= 0; --k) {
				ex = tt.elementAt(k);
				String rs = "";
				StackTraceElement [] st =  ex.getStackTrace();
				for (int i = 0; i < st.length; ++i) {
					boolean our = st[i].getClassName().startsWith(sh);
					// Keeps the top frame and every com.handmark frame. Each run of other frames
					// collapses into a single "\n...".
					if (i == 0 || our) {
						rs += ( " \nat " + st[i].toString());
					}
					else {
						if (!rs.endsWith("\n...")) rs += "\n...";
					}
				}
				if (k > 0) {
					if (rs.indexOf(sh) < 0) {
						continue;
					}
				}
				String msg = ex.getMessage();
				if (msg == null) msg = "";
				
				rs = (ex.getClass().getName() + rs);
				
				// The report has the form "model|release|id|message", with id and message left
				// empty when absent.
				String report = (model + "|" + version);
				report += "|";
				if (id != null) report += id;
				report += ("|" + msg);
				
				FlurryAgent.onError((is_uncaught_error ? "uncaught_error" : "internal_error"), report, rs);
				return;
			}
		}
		catch (Exception ex2) {
			ex2.printStackTrace();
			FlurryAgent.onError("uncaught_error", ex2.toString(), "DEAD");
			FlurryAgent.onError((is_uncaught_error ? "uncaught_error" : "internal_error"), org_throwable.toString(), "DEAD");
		}
	}

	static class UEH implements Thread.UncaughtExceptionHandler
	{
		/**
		 * Captured when the handler is built, which happens before startSession installs it, so
		 * this holds the handler that was previously installed.
		 */
		private Thread.UncaughtExceptionHandler def_ueh = Thread.getDefaultUncaughtExceptionHandler();

		public UEH() {
		}

		public final void uncaughtException(Thread t, Throwable ex)
		{
			try {
				// Starts a session so the report is sent even if none is open. The finally block
				// ends that session and then hands the crash to the earlier handler.
				startSession(GatewayApp.getAppContext());
				reportThrowable(ex, true, null);
			} finally {
				endSession(GatewayApp.getAppContext());
				if (def_ueh != null) {
					def_ueh.uncaughtException(t, ex);
				}
			}
		}
	}
}
