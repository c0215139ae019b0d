/*
 * Holds one service's Google login in memory and mirrors it into shared preferences. The
 * constructor loads the stored values. login and logout replace all three values and write them
 * straight back. The getters return only the in-memory copies. Every instance and service shares
 * one SharedPreferences object.
 */
package com.handmark.google;

import android.content.Context;
import android.content.SharedPreferences;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.SharedPreferencesCompat;

/**
 * Auth record of one Google service: account email, access token and refresh token, kept in the
 * "google_me_prefs" preferences under keys prefixed with the service name.
 */
class Me {
	private static final String ME_PREFS = "google_me_prefs";
	/**
	 * The service name goes in front of each suffix, so a service "x" uses the keys "x_email",
	 * "x_token" and "x_refresh_token".
	 */
	private static final String PREF_EMAIL = "_email";
	private static final String PREF_TOKEN = "_token";
	private static final String PREF_REFRESH_TOKEN = "_refresh_token";
	/**
	 * Shared by all instances and created from the first context passed.
	 */
	private static SharedPreferences mSharedPrefs = null;

	private String mService;
	private String mEmail = "";
	private String mToken = "";
	private String mRefreshToken = "";

	/**
	 * Starts from the stored values, so a login survives a restart.
	 */
	Me(String service) {
		mService = service;
		// Uses the application context from Configuration; the shared object is built from
		// whatever context reaches getSharedPreferences first.
		SharedPreferences sp = getSharedPreferences(Configuration.getApplicationContext());
		mEmail = sp.getString(mService + PREF_EMAIL, "");
		mToken = sp.getString(mService + PREF_TOKEN, "");
		mRefreshToken = sp.getString(mService + PREF_REFRESH_TOKEN, "");
	}

	static SharedPreferences getSharedPreferences(Context context) {
		if (mSharedPrefs == null) {
			mSharedPrefs = context.getSharedPreferences(ME_PREFS, Context.MODE_PRIVATE);
		}
		return mSharedPrefs;
	}

	public String getToken() {
		return mToken;
	}

	public String getRefreshToken() {
		return mRefreshToken;
	}

	public String getMyEmail() {
		return mEmail;
	}

	/**
	 * Replaces all three values at once, so a login for another account leaves nothing of the old
	 * one.
	 */
	public void login(String email, String token, String refreshToken) {
		mEmail = email;
		mToken = token;
		mRefreshToken = refreshToken;
		savePrefs();
	}

	/**
	 * Writes empty strings instead of removing the keys. The constructor reads "" the same way as
	 * a missing key, so the next start shows the service as logged out.
	 */
	public void logout() {
		mEmail = "";
		mToken = "";
		mRefreshToken = "";
		savePrefs();
	}

	/**
	 * Always writes all three keys, through SharedPreferencesCompat.apply.
	 */
	private void savePrefs() {
		SharedPreferences.Editor edit = getSharedPreferences(Configuration.getApplicationContext()).edit();
		edit.putString(mService + PREF_EMAIL, mEmail);
		edit.putString(mService + PREF_TOKEN, mToken);
		edit.putString(mService + PREF_REFRESH_TOKEN, mRefreshToken);
		SharedPreferencesCompat.apply(edit);
	}
}
