/*
 * Describes one share target, such as email, SMS, Twitter, Facebook or Instapaper, by icon, title,
 * action code and a URL-shortening flag. getIntent builds and caches the Intent that performs the
 * share, while credentialsSet reports whether the target's service is already logged in. When it
 * is not, configureCredentials registers this item's listener with that service's SDK and starts a
 * login screen, hosted in a dialog on large layouts and in a full activity otherwise. A successful
 * login is passed on to the listener set by setLoginListener, and the static keepAlive reference
 * holds the newest item until a login succeeds or is cancelled.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.handmark.facebook.FacebookSDK;
import com.handmark.facebook.SessionEvents;
import com.handmark.instapaper.InstapaperSDK;
import com.handmark.mpp.GenericActivity;
import com.handmark.mpp.GenericDialog;
import com.handmark.mpp.common.ISupportShare;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.twitter.LoginListener;
import com.handmark.twitter.TwitterSDK;

public class ShareItem implements ISupportShare {
	
	/**
	 * Set by each constructor and cleared by the Twitter, Facebook and Instapaper listeners on
	 * success or cancel; while it is set, the static reference keeps that item and its listeners
	 * reachable.
	 */
	static ShareItem keepAlive = null;

	private static final String TAG = "ShareItem";

    public static final int EmailAction = 0;
    public static final int SMSAction = 1;
    public static final int TwitterAction = 2;
    public static final int FaceBookAction = 3;
    public static final int SystemAction = 4;
    public static final int InstapaperAction = 6;
    public static final int CustomAction = 99;

    private int mIcon;
    private String mTitle;
    private Intent mIntent;
    private String mDescr;
    /**
     * -1 until the constructor runs; an action with no case in getIntent, including CustomAction,
     * makes getIntent return null.
     */
    private int mAction = -1;
    private boolean mShortenUrl = false;
    private com.handmark.mpp.common.LoginListener mLoginListener = null;
    /**
     * Read once per item; a large or extra-large layout hosts the login and post screens in
     * GenericDialog instead of GenericActivity.
     */
    private boolean mIsLargeDevice = Configuration.isLargeLayout();
    private boolean mIsXLargeDevice = Configuration.isXLargeLayout();
    private boolean mIsTabletDevice = mIsLargeDevice | mIsXLargeDevice;
    
    /**
     * Registered by configureCredentials for Twitter; a login is forwarded to mLoginListener,
     * login or cancel clears keepAlive, and logout does nothing.
     */
    LoginListener mTwitterLoginListener = new LoginListener() {
		
		public void onLoggedOut() {
		}
		
		public void onLoggedIn() {
	    	if (Diagnostics.getInstance().isEnabled(4)) {
	    		Diagnostics.d(TAG, "mTwitterLoginListener.onLoggedIn");
	    	}
	    	if (mLoginListener != null) {
	    		mLoginListener.onLoggedIn();
	    	}
	    	keepAlive = null;
		}

		public void onLoginCancelled() {
	    	keepAlive = null;
		}
	};
    
    /**
     * Same role for Facebook, except that onAuthFail leaves keepAlive set, so a failed attempt
     * keeps this item referenced.
     */
    SessionEvents.AuthListener mFbAuthListener = new SessionEvents.AuthListener() {
		
		public void onAuthSucceed() {
	    	if (Diagnostics.getInstance().isEnabled(4)) {
	    		Diagnostics.d(TAG, "mFbAuthListener.onAuthSucceed");
	    	}
	    	if (mLoginListener != null) {
	    		mLoginListener.onLoggedIn();
	    	}
	    	keepAlive = null;
		}

		public void onAuthFail(String error) {
		}
		
		public void onAuthCancelled() {
	    	keepAlive = null;		
		}
	};
	
    /**
     * Same role for Instapaper as the Twitter listener.
     */
    com.handmark.instapaper.LoginListener mInstapaperListener = new com.handmark.instapaper.LoginListener() {
		
		public void onLoggedOut() {
		}
		
		public void onLoggedIn() {
	    	if (Diagnostics.getInstance().isEnabled(4)) {
	    		Diagnostics.d(TAG, "mInstapaperListener.onLoggedIn");
	    	}
	    	if (mLoginListener != null) {
	    		mLoginListener.onLoggedIn();
	    	}
	    	keepAlive = null;
		}

		public void onLoginCancelled() {
	    	keepAlive = null;
		}
	};
	
    public ShareItem(int icon, String title, int action, boolean shortenUrl) {
        mIcon = icon;
        mTitle = title;
        mAction = action;
        mShortenUrl = shortenUrl;
        // Every new item replaces the previous one, so only the newest is held.
        ShareItem.keepAlive = this;
    }

	public void setLoginListener(com.handmark.mpp.common.LoginListener listener) {
		mLoginListener = listener;
	}

    public String getLabel() {
        return mTitle;
    }

    public String getDescription() {
        return mDescr;
    }

    public int getAction() {
        return mAction;
    }
    
    public int getIconResourceId() {
    	return mIcon;
    }

    public Bitmap getIconBitmap() {
    	return null;
    }
    
    public Drawable getIconDrawable() {
    	return null;
    }
    
    public boolean shortenUrl() {
    	return mShortenUrl;
    }

    /**
     * Email, SMS and system sharing need no login and stay true, custom is always false, and the
     * three services ask their SDKs; for example, an item built with FaceBookAction returns
     * FacebookSDK.isLoggedIn().
     */
    public boolean credentialsSet() {
        boolean result = true;
        switch (mAction) {
        case TwitterAction:
            result = TwitterSDK.isAuthorized();
            break;
        case FaceBookAction:
            result = FacebookSDK.isLoggedIn();
            break;
        case InstapaperAction:
        	result = InstapaperSDK.isLoggedIn();
        	break;
        case CustomAction:
        	result = false;
        	break;
        }
        return result;
    }

    /**
     * Never returns null: the host intent is created first, and actions without a case, such as
     * email, get it with no controller or layout extras.
     */
    public Intent getLoginIntent(Context context) {
		Intent intent;
		if (mIsTabletDevice ) {
			intent = new Intent(context, GenericDialog.class);
		} else {
			intent = new Intent(context, GenericActivity.class);
		}

        switch (mAction) {
        case TwitterAction:
            intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.twitter.TwitterLogin");
            intent.putExtra("LAYOUT_ID", R.layout.gateway_twitter_login);
            break;
        case InstapaperAction:
            intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.instapaper.InstapaperLogin");
            intent.putExtra("LAYOUT_ID", R.layout.gateway_instapaper_login);
            break;
        case FaceBookAction:
            intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.facebook.FacebookSimpleController");
            // Facebook has no layout resource here and passes -1 in its place.
            intent.putExtra("LAYOUT_ID", -1);
            break;
        }
        return intent;
    }

    /**
     * Built once and cached in mIntent, so later calls return the same object whatever context is
     * passed; the context is used only by the Twitter, Facebook and Instapaper cases.
     */
    public Intent getIntent(Context context) {
        if (mIntent == null) {
        	
            switch (mAction) {
            case EmailAction:
                mIntent = new Intent(Intent.ACTION_SEND);
                // message/rfc822 limits the share to apps that handle email messages.
                mIntent.setType("message/rfc822");
                break;
            case SMSAction:
                mIntent = new Intent(Intent.ACTION_VIEW);
                mIntent.setType("vnd.android-dir/mms-sms");
                break;
            case TwitterAction: {
                if (mIsTabletDevice ) {
                	mIntent = new Intent(context, GenericDialog.class);
                } else {
                	mIntent = new Intent(context, GenericActivity.class);
                }
                mIntent.putExtra("ACTIVITYCONTROLLER", "com.handmark.twitter.TwitterStatusUpdate");
                mIntent.putExtra("LAYOUT_ID", R.layout.gateway_twitter_statusupdate);
                mIntent.setType("text/plain");
                break;
            }
            case FaceBookAction: {
                if (mIsTabletDevice ) {
                	mIntent = new Intent(context, GenericDialog.class);
                } else {
                	mIntent = new Intent(context, GenericActivity.class);
                }
                mIntent.putExtra("ACTIVITYCONTROLLER","com.handmark.facebook.FacebookSimpleController");
                mIntent.putExtra("LAYOUT_ID", -1);

                mIntent.setType("text/plain");
                break;
            }
            case InstapaperAction: {
                if (mIsTabletDevice ) {
                	mIntent = new Intent(context, GenericDialog.class);
                } else {
                	mIntent = new Intent(context, GenericActivity.class);
                }
                mIntent.putExtra("ACTIVITYCONTROLLER","com.handmark.instapaper.InstapaperLogin");
                mIntent.putExtra("LAYOUT_ID", R.layout.gateway_instapaper_login);
                // Instapaper opens its login controller again, with the dialogmode extra set to
                // send.
                mIntent.putExtra("dialogmode", "send");
                
                break;
            }
            case SystemAction:
                mIntent = new Intent(Intent.ACTION_SEND);
                mIntent.setType("text/plain");
                break;
            }
        }
        
        return mIntent;
    }

    /**
     * Listeners are registered before the activity starts so the result can reach mLoginListener;
     * since getLoginIntent never returns null, actions without a service still start a bare host
     * screen.
     */
    public void configureCredentials(Context context) {
        Intent intent = getLoginIntent(context);
        if (null != intent) {
        	if (mAction == FaceBookAction) {
        		SessionEvents.addAuthListener(mFbAuthListener);
        	} else if (mAction == TwitterAction) {
        		TwitterSDK.getInstance().registerLoginListener(mTwitterLoginListener);
        	} else if (mAction == InstapaperAction) {
        		InstapaperSDK.getInstance().registerLoginListener(mInstapaperListener);
        	}
        	context.startActivity(intent);
        }
    }

}
