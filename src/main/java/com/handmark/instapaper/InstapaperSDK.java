/*
 * Keeps the shared sign-in state. A lazily created single instance holds the login listeners,
 * while the logged-in check, login launch and logout work through the username and password stored
 * in AppSettings. InstapaperLogin calls the protected notify methods when a sign-in succeeds or is
 * cancelled, and logout fires onLoggedOut itself.
 */
package com.handmark.instapaper;

import android.content.Context;
import android.content.Intent;

import com.handmark.gateway.Home;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.CleanWeakReferenceArray;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;

public class InstapaperSDK {

    private static InstapaperSDK instance = null;

    private static final String TAG = "InstapaperSDK";
    
    private CleanWeakReferenceArray<LoginListener> loginListeners = new CleanWeakReferenceArray<LoginListener>();
    
    public static InstapaperSDK getInstance() {
    	
        if (instance == null) {
        	
        	instance = new InstapaperSDK();
        	
        }
        
        return instance;
    }

    public static String getMyId()
    {

    	return AppSettings.getInstance().getInstapaperUser();
    	
    }
    
    public static boolean isLoggedIn()
    {
    	
    	// Logged in means only that a non-empty username is stored; the password is not checked.
    	return (getMyId().length()>0);
    	
    }
    
    public void registerLoginListener(LoginListener listener) {
    	
    	loginListeners.add(listener);
    	
    }
    
	public void login(Context context) {
		
		if (Diagnostics.getInstance().isEnabled(3)) {
			Diagnostics.i(TAG, "login");
		}
		
		Intent intent = Home.getDialogIntent();
		// These extras tell the dialog activity which controller class and layout to load, so the
		// class name must match InstapaperLogin's.
		intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.instapaper.InstapaperLogin");
		intent.putExtra("LAYOUT_ID", R.layout.gateway_instapaper_login);
		context.startActivity(intent);
		
	}
	
	public void logout() {
		
		if (Diagnostics.getInstance().isEnabled(3)) {
			Diagnostics.i(TAG, "logout");
		}
		
		// Clearing both values makes isLoggedIn false before the listeners run.
		AppSettings.getInstance().setInstapaperUser("");
		AppSettings.getInstance().setInstapaperPassword("");
		for (LoginListener listener : loginListeners.getItems())
		{
			listener.onLoggedOut();
		}
		
	}
	
	protected void notifyloggedin() {
		
		for (LoginListener listener : loginListeners.getItems())
		{
			listener.onLoggedIn();
		}
		
	}

	protected void notifylogincancelled() {
		
		for (LoginListener listener : loginListeners.getItems())
		{
			listener.onLoginCancelled();
		}
		
	}

}
