/*
 * Keeps the logged-in Twitter user's screen name, display name and avatar URL in memory and
 * mirrors them to a private preferences file so they survive restarts. The constructor reloads the
 * saved values. login stores the screen name at once and queues a background task that asks
 * TwitterSDK for that user, fills in the name and avatar, notifies TwitterSDK and saves again.
 * logout blanks all three values and saves. The preferences handle sits in a static field shared
 * by every instance.
 */
package com.handmark.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.RunnableManager;
import com.handmark.mpp.data.SharedPreferencesCompat;
import com.handmark.mpp.debug.Diagnostics;

import twitter4j.User;

/**
 * Storing some information about the logged in twitter user
 * 
 */
class Me {
	private static final String TAG = "TwitterSDK.Me";
	private static final String ME_PREFS = "tw_me_prefs";
	/**
	 * Created on first use and reused afterwards, so the Context passed on later calls is ignored.
	 */
	private static SharedPreferences mSharedPrefs = null;

	private static final String PREF_MY_AVATAR = "me_image";

	private static final String PREF_MY_SCREENNAME = "me_screenname";

	private static final String PREF_MY_NAME = "me_name";

	private String avatarUrl = "";
	private String screenName = "";
	private String name = "";

	Me() {
		reloadPrefs();
	}

	static SharedPreferences getSharedPreferences(Context context) {
		if (mSharedPrefs == null) {
			mSharedPrefs = context.getSharedPreferences(ME_PREFS, Context.MODE_PRIVATE);
		}
		return mSharedPrefs;
	}

	public void setAvatarUrl(String url) {
		avatarUrl = url;
		savePrefs();
	}

	public void setScreenName(String name) {
		screenName = name;
		savePrefs();
	}

	/**
	 * Only changes memory; the value reaches preferences at the next save triggered by another
	 * setter, login or logout.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	private void reloadPrefs() {
		SharedPreferences sp = getSharedPreferences(Configuration.getApplicationContext());
		avatarUrl = sp.getString(PREF_MY_AVATAR, "");
		screenName = sp.getString(PREF_MY_SCREENNAME, "");
		name = sp.getString(PREF_MY_NAME, "");
	}

	private void savePrefs() {
		SharedPreferences sp = getSharedPreferences(Configuration.getApplicationContext());
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(PREF_MY_AVATAR, avatarUrl);
		edit.putString(PREF_MY_SCREENNAME, screenName);
		edit.putString(PREF_MY_NAME, name);
		SharedPreferencesCompat.apply(edit);
	}

	public void logout() {
		clearPrefs();
	}

	/**
	 * The queued task reads the screenName parameter, not the field, so setting the field after
	 * queuing does not change which user is looked up.
	 */
	public void login(final String screenName) {
		// Fetch the user details asynchronously and store them once available
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					// The lookup is skipped unless a token is already held; in that case only the
					// screen name from this call is kept.
					if (TwitterSDK.isAuthorized()) {
						User u = TwitterSDK.requestUser(screenName);
						if (u != null) {
							name = u.getName();
							// Any failure here, such as a missing profile image URL, falls to the
							// catch below after name may already have changed, and that change is
							// not saved.
							avatarUrl = u.getProfileImageURL().toString();
							if (Diagnostics.getInstance().isEnabled(3)) {
								Diagnostics.i(TAG, "current tw user is :" + name + " avatarUrl is " + avatarUrl);
							}
							// Listeners are told the details are ready before they are written to
							// preferences.
							TwitterSDK.getInstance().onMeDetailReady();
							savePrefs();
						}
					}
				} catch (Exception ex) {
					Diagnostics.e(TAG, ex);
				}
			}
		};
		RunnableManager.getInstance().pushRequest(r);

		this.screenName = screenName;
		savePrefs();
	}

	public String getMyAvatarUrl() {
		return avatarUrl;
	}

	public String getScreenName() {
		return screenName;
	}

	private void clearPrefs() {
		avatarUrl = "";
		screenName = "";
		name = "";
		savePrefs();
	}
}
