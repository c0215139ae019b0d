/*
 * Holds one process-wide settings object. Account and location flags live in memory, and the
 * account id (AUID) is saved in the private express_settings preferences file through the
 * application context from Configuration. A non-empty stored AUID is what counts as an existing
 * account.
 */
package com.handmark.express.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.SharedPreferencesCompat;

public class ExpressSettings
{
    private static final String PREFS_NAME = "express_settings";
    private static final String AUID = "AUID";
    private static Object csLock = new Object();
    private Object csAcct = new Object();
    private static SharedPreferences mSharedPrefs = null;
    private static ExpressSettings mInstance = null;

    private boolean mAccountCreateInproc = false;
    /**
     * The location flags can only be set to true here and are not saved, so they reset with the
     * process.
     */
    private boolean mLocationUseAllowed = false;
    private boolean mLocationUseRequested = false;

    protected ExpressSettings()
    {
    }

    /**
     * Caches the preferences from the first context passed in; later calls get that same object
     * whatever context they pass.
     */
    static SharedPreferences getSharedPreferences(Context context)
    {
        if(mSharedPrefs == null)
            mSharedPrefs = context.getSharedPreferences("express_settings", Context.MODE_PRIVATE);
        return mSharedPrefs;
    }
    
    public static ExpressSettings getInstance()
    {
        synchronized(csLock)
        {
            if(mInstance == null)
                mInstance = new ExpressSettings();
            return mInstance;
        }
    }

    public boolean isLocationUseAllowed()
    {
        return mLocationUseAllowed;
    }

    public void setLocationUseAllowed()
    {
        mLocationUseAllowed = true;
    }

    public boolean isLocationUseRequested()
    {
        return mLocationUseRequested;
    }

    public void setLocationUseRequested()
    {
        mLocationUseRequested = true;
    }

    public boolean isAccountCreateInProcess()
    {
        synchronized(csAcct)
        {
            return mAccountCreateInproc;
        }
    }

    public void setAccountCreateInProcess(boolean bInproc)
    {
        synchronized(csAcct)
        {
            mAccountCreateInproc = bInproc;
        }
    }

    /**
     * The channel argument is ignored, so any stored non-empty AUID counts as an account for every
     * channel.
     */
    public boolean isAccountCreated(String channel) {
    	return (getAUID().length() > 0);
    }

    public void setAUID(String auid)
    {
        Context ctx = Configuration.getApplicationContext();
        // With no application context, the AUID is not stored and nothing reports it.
        if (null != ctx)
        {
            SharedPreferences settings = getSharedPreferences(ctx);
            SharedPreferences.Editor ed = settings.edit();
            ed.putString(AUID, auid);
            SharedPreferencesCompat.apply(ed);
        }
    }

    public String getAUID()
    {
        Context ctx = Configuration.getApplicationContext();
        // Returns the empty string when there is no context or no stored value, which callers
        // treat as having no account.
        String sReturn = "";            
        
        if (null != ctx)
        {
            SharedPreferences prefs = getSharedPreferences(ctx);
            sReturn = prefs.getString(AUID, "");
        }
        return sReturn;
    }
}
