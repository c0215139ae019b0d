/*
 * Keeps the login state of each Google service in a lazily created singleton and tells the rest of
 * the app when it changes. Records, OAuth permissions and scopes are held in a list and arrays
 * indexed by the Service ordinal. Login, refresh and logout update the entries and send a
 * broadcast Intent with the matching action, naming the service in a "service" extra when only one
 * is affected. Except for a token refresh, they also call the registered LoginListeners.
 * onRefreshAuthToken starts GoogleOAuthLoginController in a dialog activity, and that controller
 * reports back through onLoggedIn or loginCancelled.
 */
package com.handmark.google;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.handmark.gateway.Home;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.CleanWeakReferenceArray;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppChannelSub;

import java.util.ArrayList;
import java.util.Iterator;

public class GoogleServiceManager 
{
	private static final String TAG = "GoogleServiceManager";
	private static GoogleServiceManager instance;
	/**
	 * One entry per Service, added by the constructor at that value's ordinal.
	 */
	private ArrayList<Me> myAuths = null;
	/**
	 * Indexed by ordinal like scopes; a new Service value needs entries in both arrays at the same
	 * position, or the lookups throw ArrayIndexOutOfBoundsException.
	 */
	private String[] oAuthServicePermissions = new String[]{"oauth2:http://www.google.com/reader"};
	private String[] scopes = new String[]{"http://www.google.com/reader/atom http://www.google.com/reader/api"};
	/**
	 * Static and created on first addLoginListener; every method that reads it checks for null
	 * first.
	 */
	private static CleanWeakReferenceArray<LoginListener> listeners = null;

	public static final String GOOGLE_LOGIN_ACTION = "googleLoginAction";
	public static final String GOOGLE_LOGOUT_ACTION = "googleLogoutAction";
	public static final String GOOGLE_LOGIN_CANCEL_ACTION = "googleLoginCancelAction";
	public static enum Service
	{
		Reader,
	}

	private GoogleServiceManager()
	{
		myAuths = new ArrayList<Me>(Service.values().length);
		for (int i=0; i<Service.values().length; i++)
		{
			myAuths.add(new Me(Service.values()[i].toString()));
		}
	}

	public static GoogleServiceManager getInstance()
	{
		if (instance == null)
			instance = new GoogleServiceManager();
		return instance;
	}

	public String getOauthPermissionForService(Service service)
	{
		return oAuthServicePermissions[service.ordinal()];
	}

	public String getScopeForService(Service service)
	{
		return scopes[service.ordinal()];
	}

	public void addLoginListener(LoginListener l)
	{
		if (listeners == null)
			listeners = new CleanWeakReferenceArray<LoginListener>();
		listeners.add(l);
	}

	public boolean isLoggedIn(Service service)
	{
		Me myService = myAuths.get(service.ordinal());
		// Logged in means the entry holds a non-empty token.
		return myService != null && myService.getToken().length() > 0;
	}

	public String getToken(Service service)
	{
		Me myService = myAuths.get(service.ordinal());
		if (myService != null)
			return myService.getToken();
		else
			return "";
	}

	public String getRefreshToken(Service service)
	{
		Me myService = myAuths.get(service.ordinal());
		if (myService != null)
			return myService.getRefreshToken();
		else
			return "";
	}
	
	public String getEmail(Service service)
	{
		Me myService = myAuths.get(service.ordinal());
		if (myService != null)
			return myService.getMyEmail();
		else
			return "";
	}

	public void logout()
	{
		// Clears every entry, sends one broadcast with no service extra, then calls each
		// listener's onLoggedOut once per service.
		Iterator<Me> iter = myAuths.iterator();
		while (iter.hasNext())
		{
			Me myService =  iter.next();
			myService.logout();
		}
		Intent intent = new Intent();
		intent.setAction(GoogleServiceManager.GOOGLE_LOGOUT_ACTION);
		Configuration.getApplicationContext().sendBroadcast(intent);
		if (listeners != null)
		{
			Iterator<LoginListener> lIter = listeners.getItems().iterator();
			while (lIter.hasNext())
			{
				LoginListener l = lIter.next();
				for (int i=0; i<Service.values().length; i++)
				{
					l.onLoggedOut(Service.values()[i]);
				}
			}
		}
	}

	public void logout(Service service)
	{
		Me myService = myAuths.get(service.ordinal());
		if (myService != null)
		{
			myService.logout();
			Intent intent = new Intent();
			intent.setAction(GoogleServiceManager.GOOGLE_LOGOUT_ACTION);
			intent.putExtra("service", service.toString());
			Configuration.getApplicationContext().sendBroadcast(intent);
			if (listeners != null)
			{
				Iterator<LoginListener> iter = listeners.getItems().iterator();
				while (iter.hasNext())
				{
					LoginListener l = iter.next();
					l.onLoggedOut(service);
				}
			}
		}
	}

	public void authRefreshed(Service service, String email, String auth, String refreshtoken)
	{
		// Stores new tokens and broadcasts the login action but calls no LoginListeners.
		onUpdateAuthRecord(service, email, auth, refreshtoken, false);
	}

	public void onLoggedIn(Service service, String email, String auth, String refreshtoken)
	{
		Diagnostics.i(TAG, "OnLoggedIn service=" + service.toString());
		onUpdateAuthRecord(service, email, auth, refreshtoken, true);
		// After login, the catalog channel tagged "[google-readlist]" is subscribed on a
		// background thread, unless a favorite with that attribute already exists.
		StringBuilder sb = new StringBuilder();
		sb.append("[").append("google-readlist").append("]");
		String feedAttrib = sb.toString();
		Bookmark b = GroupDataCache.getInstance(GroupDataCache.MYFAVORITES).getBookmarkWithAttribute(feedAttrib);
		if ( b == null )
		{
			Channel ch = GroupDataCache.getInstance(GroupDataCache.CATALOG).getChannelWithAttribute(feedAttrib);
			if (ch != null)
			{
				MppChannelSub ps = new MppChannelSub(null, ch.getId());	
				Thread t = new Thread(ps);
				t.start();
			}
		}
	}
	
	private void onUpdateAuthRecord(Service service, String email, String auth, String refreshtoken, boolean notifyLoginListers)
	{
		Me myService = myAuths.get(service.ordinal());
		if (myService != null)
		{
			myService.login(email, auth, refreshtoken);
			Intent intent = new Intent();
			intent.setAction(GoogleServiceManager.GOOGLE_LOGIN_ACTION);
			intent.putExtra("service", service.toString());
			Configuration.getApplicationContext().sendBroadcast(intent);
			if (notifyLoginListers && listeners != null)
			{
				Iterator<LoginListener> iter = listeners.getItems().iterator();
				while (iter.hasNext())
				{
					LoginListener l = iter.next();
					l.onLoggedIn(service);
				}
			}
		}
	}

	public void onRefreshAuthToken(Activity activity, Service service)
	{
		Context context;
		if ( activity == null)
			context = Configuration.getApplicationContext();
		else
			context = activity;
		AccountManager am = AccountManager.get(context);
		// Invalidates the AccountManager's cached token so the next getAuthToken fetches a fresh
		// one instead of returning the rejected token.
		am.invalidateAuthToken("com.google", getToken(service));
		String currEmail = myAuths.get(service.ordinal()).getMyEmail();
		String currRefreshToken = myAuths.get(service.ordinal()).getRefreshToken();
		// These extras are read by GoogleOAuthLoginController.onCreate; passing the refresh token
		// lets it renew the login without asking the user.
		final Intent newIntent = Home.getDialogIntent(context);
		newIntent.putExtra("ACTIVITYCONTROLLER", "com.handmark.google.GoogleOAuthLoginController");
		newIntent.putExtra("LAYOUT_ID", R.layout.webview_progress);
		newIntent.putExtra("service", service.toString());
		newIntent.putExtra("email", currEmail);
		newIntent.putExtra("refreshToken", currRefreshToken);
		if ( activity == null)
		{
			// NEW_TASK is needed because the application context, not an activity, starts the
			// activity.
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(newIntent);
		}
		else
			activity.startActivity(newIntent);
	}

	public void removeLoginListener(LoginListener l)
	{
		if (listeners != null)
			listeners.remove(l);
	}

	/**
	 * Only notifies listeners; no broadcast is sent and the stored entry is left as it was.
	 */
	public void loginCancelled(Service service)
	{
		if (listeners != null)
		{
			Iterator<LoginListener> iter = listeners.getItems().iterator();
			while (iter.hasNext())
			{
				LoginListener l = iter.next();
				l.onLoginCancelled(service);
			}
		}
	}
}
