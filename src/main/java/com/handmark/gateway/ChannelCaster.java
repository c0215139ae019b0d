/*
 * Application class that registers itself with GatewayApp at startup and keeps a static context
 * for code that has no activity. tryMemoryRecovery tears down the image, item, group and social
 * SDK caches once, guarded by Configuration.encounteredOME, and requests garbage collection on
 * every call.
 */
package com.handmark.gateway;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.handmark.facebook.FacebookSDK;
import com.handmark.mpp.GatewayApp;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EnclosureImageCache;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.twitter.TwitterSDK;

public class ChannelCaster extends Application implements GatewayApp.IGatewayApp {

    static final String TAG = "ChannelCaster";

    /**
     * Set in onCreate; getContext logs an error and returns null when read before that.
     */
    private static Context context;

    public static final String INTENT_WIDGETID = "widgetId";
    
    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        GatewayApp.setApp(this);
    }

    @Override
    public void onTerminate() {

        GatewayApp.onTerminate();

        super.onTerminate();
    }

    public void tryMemoryRecovery() {
        // The flag lets the cache teardown run only while it is unset; every later call only
        // requests garbage collection.
        if (!Configuration.encounteredOME) {

            EnclosureImageCache.getInstance().clear();

            ItemsDataCache.getInstance().clearCache();

            TwitterSDK.destroyInstance();
            FacebookSDK.destroyInstance();
            GroupDataCache.destroyCaches();
            Configuration.encounteredOME = true;
        }

        System.gc();
    }
    
    public static String TAG() {
        return TAG;
    }
    

	public static Context getContext() {

		if (context == null) {
		    Log.e("ChannelCaster", "getApplicationContext() == null");
		}
		return context;
	}

	@Override
	public Context getAppContext() {
		return getContext();
	}

}
