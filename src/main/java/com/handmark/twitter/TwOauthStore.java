/*
 * Persists the OAuth access token and secret held by TwitterSDK in a private preferences file and
 * loads them back into a TwitterSDK instance. save writes synchronously with commit and returns
 * whether the write succeeded; clear blanks both values with an asynchronous apply. restore
 * applies a pair only when both strings are non-empty, so after clear it leaves the SDK's current
 * state alone.
 */
package com.handmark.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import com.handmark.mpp.data.SharedPreferencesCompat;
import com.handmark.mpp.debug.Diagnostics;

/**
 * Class for save and restoring session state
 * 
 *
 */
public class TwOauthStore {
    private static final String TAG = "TwOauthStore";
    private static final String KEY = "twitter-session";
    private static final String TOKEN = "access_token";
    private static final String TOKEN_SECRET = "token_secret";

    public static boolean save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN, TwitterSDK.getAccessToken().getToken());
        editor.putString(TOKEN_SECRET, TwitterSDK.getAccessToken()
                .getTokenSecret());
        return editor.commit();
    }

    public static boolean restore(TwitterSDK instance, Context context) {
        SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        String token = "";
        String tokenSecret = "";
        try {
            token = savedSession.getString(TOKEN, "");
            tokenSecret = savedSession.getString(TOKEN_SECRET, "");
            // A half-stored pair, such as a token with an empty secret, is ignored rather than
            // applied.
            if (token.length() > 0 && tokenSecret.length() > 0) {
                instance.setAccessToken(token, tokenSecret);
            }
        } catch (Exception e) {
            Diagnostics.e(TAG, e);
        }
        // The result reflects the SDK's authorization state after the attempt, so it can be true
        // even when nothing was read from preferences.
        return TwitterSDK.isAuthorized();
    }

    public static void clear(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
        editor.putString(TOKEN, "");
        editor.putString(TOKEN_SECRET, "");
        SharedPreferencesCompat.apply(editor);
    }
}
