/*
 * Holds the signed-in user's profile on top of MppUser and keeps it in the default shared
 * preferences, with per-channel star ratings in a separate MY_RATINGS prefs file. The constructor
 * restores everything, and each profile setter except setEmail calls save, which rewrites all
 * fields. csLock guards the ratings map, which clear discards. The ratings file stores the user
 * name, so restore reloads ratings only for the user they belong to.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.handmark.mpp.debug.Diagnostics;

import java.util.HashMap;
import java.util.Map;

public class MppCurrentUser extends MppUser {
	private static final String TAG = "MppCurrentUser";
	
	private static final String BIO = "bio";
	private static final String EMAIL = "email";
	private static final String USERNAME = "user";
	private static final String ICONURL = "iconurl";
	private static final String PASSWORD = "pw";

    private HashMap<String, Integer> myRatings;
    private String mEmail;
    private String mPassword;
    
	Object csLock = new Object();

    public MppCurrentUser() {
    	Diagnostics.w(TAG, "attempt to restore user");
    	restore();
    	Diagnostics.w(TAG, "user is " + mUser);
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
        save();
    }

    /**
     * A user name starting with a dash counts as anonymous. This needs a non-null mUser, and
     * restore defaults a missing name to an empty string.
     */
    public boolean isAnonymous() {
        return (mUser.startsWith("-"));
    }

    /**
     * Records or replaces the stars for a channel and saves at once. For example, rating channel
     * 42 with 3 stars writes 42=3 next to the user name in MY_RATINGS.
     */
    public void channelRated(String channelID, int stars) {
        synchronized (csLock) {
            if (myRatings == null) {
                myRatings = new HashMap<String, Integer>();
            }
            myRatings.put(channelID, Integer.valueOf(stars));
            save();
        }
    }

    public int getRating(String channelID) {
        Integer rating = null;
        synchronized (csLock) {
            if (myRatings != null) {
                rating = myRatings.get(channelID);
            }
        }
        // An unrated channel, or no ratings loaded at all, reads as 0.
        return (rating == null) ? 0 : rating.intValue();
    }

    public void setBio(String bio) {
        super.setBio(bio);
        save();
    }

    public void setIconUrl(String iconurl) {
        super.setIconUrl(iconurl);
        save();
    }

    public void setUser(String user) {
        // Changing to a different user drops the in-memory ratings before saving, so they are not
        // written under the new name. The ratings file keeps the old user's name, and restore then
        // ignores it.
        if (!user.equals(mUser)) {
            clear();
        }
        super.setUser(user);
        save();
    }

    public void restore() {
        clear();
        Context ctx = Configuration.getApplicationContext();
        if (ctx != null) {
            SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(ctx);
            mUser = sh.getString(USERNAME, "");
            mEmail = sh.getString(EMAIL, "");
            mBio = sh.getString(BIO, "");
            mIconUrl = sh.getString(ICONURL, "");
            mPassword = sh.getString(PASSWORD, "");

            // Ratings are kept in their own prefs file, tagged with the user they belong to.
            SharedPreferences prefs = Configuration.getApplicationContext().getSharedPreferences("MY_RATINGS", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            String user = prefs.getString(USERNAME, "");
            // Ratings are loaded only when the file's user name matches; otherwise the file is
            // wiped. Every key except the name is read as an Integer, and a value of another type
            // is logged and skipped.
            if (user.equals(mUser)) {
                Map<String, ?> prefMap = prefs.getAll();
                synchronized (csLock) {
                    myRatings = new HashMap<String, Integer>();
                    for (String key : prefMap.keySet()) {
                        if (!key.equals(USERNAME)) {
                            try {
                                myRatings.put(key, (Integer) prefMap.get(key));
                                Diagnostics.w(TAG, "restored rating of " + (Integer) prefMap.get(key) + " for channel " + key);
                            } catch (Exception ex) {
                                Diagnostics.w(TAG, ex);
                            }
                        }
                    }
                }
            } else {
                ed.clear();
                SharedPreferencesCompat.apply(ed);
            }
        }
    }

    public void save() {
        Context ctx = Configuration.getApplicationContext();
        if (ctx != null) {
            SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor ed = sh.edit();
            ed.putString(USERNAME, mUser);
            ed.putString(EMAIL, mEmail);
            ed.putString(BIO, mBio);
            ed.putString(ICONURL, mIconUrl);
            ed.putString(PASSWORD, mPassword);
            SharedPreferencesCompat.apply(ed);

            // Ratings go to their own prefs file, see restore().
            synchronized (csLock) {
                // The ratings file is rewritten only when there is at least one rating. An empty
                // or cleared map leaves the file unchanged.
                if ((myRatings != null) && (myRatings.size() > 0)) {
                    SharedPreferences prefs = Configuration.getApplicationContext().getSharedPreferences("MY_RATINGS", Context.MODE_PRIVATE);
                    ed = prefs.edit();
                    ed.clear();
                    ed.putString(USERNAME, mUser);
                    for (String key : myRatings.keySet()) {
                        ed.putInt(key, myRatings.get(key));
                        Diagnostics.w(TAG, "saved rating of " + myRatings.get(key) + " for channel " + key);
                    }
                    SharedPreferencesCompat.apply(ed);
                }
            }
        }
    }

    public void clear() {
        synchronized (csLock) {
            myRatings = null;
        }
    }

	/**
	 * Unlike the other setters, this one does not call save, so the email is stored only when a
	 * later save runs.
	 */
	public void setEmail(String email) {
		mEmail = email;
	}
	
	public String getEmail() {
		return mEmail;
	}
}
