/*
 * Saves the campaign fields of an install referrer broadcast in the private "referrer" preferences
 * and serves them back through one static getter per field. onReceive is the only writer; the
 * getters can be called at any time and return "" until a referrer has been stored.
 */
package com.handmark.gateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.handmark.mpp.data.SharedPreferencesCompat;
import com.handmark.mpp.debug.Diagnostics;

/**
 * Keeps the campaign of an install (the utm_* fields of com.android.vending.INSTALL_REFERRER's
 * "referrer" extra) for EventLog, which adds them to every event.
 */
public class ReferrerReceiver extends BroadcastReceiver {
	private static final String TAG = "ReferrerReceiver";
	private static final String PREFS = "referrer";
	/**
	 * Each broadcast writes every field listed here, so a field that is missing from a later
	 * referrer overwrites the older value with "".
	 */
	private static final String[] FIELDS = { "utm_campaign", "utm_content", "utm_medium", "utm_source", "utm_term" };

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer == null) {
			return;
		}
		Diagnostics.i(TAG, "referrer: " + referrer);
		// The extra is a query string, e.g. utm_source=a&utm_campaign=b
		Uri uri = Uri.parse("?" + referrer);
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		for (String field : FIELDS) {
			String value = uri.getQueryParameter(field);
			editor.putString(field, value == null ? "" : value);
		}
		SharedPreferencesCompat.apply(editor);
	}

	/**
	 * Returns "" when nothing has been stored yet. onReceive never stores null, so callers of the
	 * getters always get a string.
	 */
	private static String get(Context context, String field) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(field, "");
	}

	public static String getCampaign(Context context) {
		return get(context, "utm_campaign");
	}

	public static String getContent(Context context) {
		return get(context, "utm_content");
	}

	public static String getMedium(Context context) {
		return get(context, "utm_medium");
	}

	public static String getSource(Context context) {
		return get(context, "utm_source");
	}

	public static String getTerm(Context context) {
		return get(context, "utm_term");
	}
}
