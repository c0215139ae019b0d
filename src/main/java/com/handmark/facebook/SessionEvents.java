/*
 * Its state is two static listener lists shared by the whole process, so a listener added anywhere
 * hears every later event for as long as it is still referenced. Nothing here removes a listener
 * explicitly.
 */
package com.handmark.facebook;

import android.content.Intent;

import com.handmark.mpp.data.CleanWeakReferenceArray;
import com.handmark.mpp.data.Configuration;

/**
 * Tells the app of Facebook sign-in and sign-out: each event is broadcast first (the actions in
 * FacebookSDK), then passed to the registered listeners on the caller's thread. Listeners are held
 * weakly, so a caller keeps its own listener alive.
 */
public class SessionEvents {
	private static final CleanWeakReferenceArray<AuthListener> mAuthListeners = new CleanWeakReferenceArray<AuthListener>();
	private static final CleanWeakReferenceArray<LogoutListener> mLogoutListeners = new CleanWeakReferenceArray<LogoutListener>();

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	public static void onLoginSuccess() {
		broadcast(FacebookSDK.FB_LOGIN_ACTION);
		// getItems is read on each event, so only the listeners alive at that moment are called;
		// with none, only the broadcast goes out.
		for (AuthListener listener : mAuthListeners.getItems()) {
			listener.onAuthSucceed();
		}
	}

	/**
	 * Only the listeners hear of a failed sign-in; no broadcast names it.
	 */
	public static void onLoginError(String error) {
		for (AuthListener listener : mAuthListeners.getItems()) {
			listener.onAuthFail(error);
		}
	}

	public static void onLoginCancelled() {
		broadcast(FacebookSDK.FB_LOGIN_CANCEL_ACTION);
		for (AuthListener listener : mAuthListeners.getItems()) {
			listener.onAuthCancelled();
		}
	}

	public static void onLogoutFinish() {
		broadcast(FacebookSDK.FB_LOGOUT_ACTION);
		for (LogoutListener listener : mLogoutListeners.getItems()) {
			listener.onLogoutFinish();
		}
	}

	private static void broadcast(String action) {
		// The intent names only an action, with no component or data, so any receiver registered
		// for that action gets it. Sending through the application context needs no activity.
		Intent message = new Intent();
		message.setAction(action);
		Configuration.getApplicationContext().sendBroadcast(message);
	}

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);

		void onAuthCancelled();
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}
}
