/*
 * Stand-in for com.flurry.android.FlurryAgent (Flurry analytics). Only the members the app calls.
 * Nothing is sent anywhere: what the app reports is kept in memory, in order, in ENTRIES (and the
 * open session count and user id in their fields) for tests to read.
 */
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

	/** One report: kind is "startSession", "endSession", "event", "pageView" or "error". */
	public static final class Entry {
		public final String kind;
		/** The api key, event name or error id; null for the others. */
		public final String name;
		/** The event's parameters, or an error's "message" and "errorClass". */
		public final Map<String, String> params;

		Entry(String kind, String name, Map<String, String> params) {
			this.kind = kind;
			this.name = name;
			this.params = params;
		}

		@Override
		public String toString() {
			return kind + (name != null ? " " + name : "") + (params != null ? " " + params : "");
		}
	}

	public static final List<Entry> ENTRIES = Collections.synchronizedList(new ArrayList<Entry>());
	public static volatile int sessions = 0;
	public static volatile String userId = null;
	public static volatile boolean captureUncaughtExceptions = true;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sessions++;
		ENTRIES.add(new Entry("startSession", apiKey, null));
	}

	public static synchronized void onEndSession(Context context) {
		if (sessions > 0) {
			sessions--;
		}
		ENTRIES.add(new Entry("endSession", null, null));
	}

	public static void setUserId(String id) {
		userId = id;
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
		// This stub only stores the flag and installs or removes no handler, whereas Flurry's
		// agent reports uncaught exceptions itself while capture is on.
		captureUncaughtExceptions = capture;
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		ENTRIES.add(new Entry("event", eventId,
				parameters != null ? new HashMap<String, String>(parameters) : null));
	}

	public static void onPageView() {
		ENTRIES.add(new Entry("pageView", null, null));
	}

	public static void onError(String errorId, String message, String errorClass) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("message", message);
		params.put("errorClass", errorClass);
		ENTRIES.add(new Entry("error", errorId, params));
	}
}
