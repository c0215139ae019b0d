/*
 * Keeps a Facebook session's token and expiry in one private preference file, so a new Facebook
 * object can be given back the last saved session. Clearing the file makes loggedIn false, and a
 * later restore then sets a null token and a zero expiry.
 */
package com.handmark.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;
import com.handmark.mpp.data.SharedPreferencesCompat;

/**
 * Saves, restores and clears the Facebook session (access token and its expiry).
 */
public class SessionStore {
	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	/**
	 * Writes the session's token and expiry synchronously and returns the commit result.
	 */
	public static boolean save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		return editor.commit();
	}

	/**
	 * Puts the stored token and expiry (none: null and 0) into the session; true when it is valid.
	 */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.clear();
		// Unlike save, clear is applied through SharedPreferencesCompat and reports no result.
		SharedPreferencesCompat.apply(editor);
	}

	/**
	 * True while a token is stored.
	 */
	public static boolean loggedIn(Context context) {
		// Only the token's presence is checked, not the stored expiry, so this can disagree with
		// restore, which leaves validity to session.isSessionValid.
		return context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString(TOKEN, null) != null;
	}
}
