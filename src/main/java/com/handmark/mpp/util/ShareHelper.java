/*
 * Builds and launches a share intent for an ISupportShare target, filling its extras from the
 * values the setters store, so the setters must run before startShareAction. If the target wants
 * short links and mUrl is longer than 30 characters, the share is deferred. ShortenUrl then runs
 * on a new thread, and its callback marks the attempt and re-enters startShareAction through
 * completeShareAction. If credentials are missing, the target is asked to configure them, and
 * mLoginListener later starts the saved mIntent or posts the saved mRunnable.
 */
package com.handmark.mpp.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.handmark.mpp.common.ISupportShare;
import com.handmark.mpp.common.LoginListener;
import com.handmark.mpp.common.ShortenUrl;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ShareItem;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;

import java.util.ArrayList;

public class ShareHelper implements ShortenUrl.ShortenUrlListener {
	
	private static final String TAG = "ShareHelper";

	Intent mIntent = null;
	
	String mTagline = "";
	String mThumbUrl = "";
	String mTitle = "";
	String mBody = "";
	String mUrl = "";
	String mChannelId = "";
	boolean mShareApp = false;
	
	private ISupportShare shareItem;
	/**
	 * Either shortening callback sets this so that the re-entered startShareAction builds the
	 * intent instead of shortening again. Nothing in this class resets it.
	 */
	boolean hasAttemptedShorten = false;
	
	Runnable mRunnable = null;
	
	public void setTitle(String value) {
		mTitle = value;
	}
	
	public void setBody(String value) {
		mBody = value;
	}
	
	public void setTagline(String value) {
		mTagline = value;
	}
	
	public void setUrl(String value) {
		mUrl = value;
	}

	public void setThumbUrl(String value) {
		mThumbUrl = value;
	}
	
	public void setChannelId(String value) {
		mChannelId = value;
	}
	
	public void setShareApp(boolean value) {
		mShareApp = value;
	}

	/**
	 * mIntent is preferred over mRunnable whenever it is set. The runnable is posted to the main
	 * looper so that it runs on the UI thread, whichever thread reports the login.
	 */
	LoginListener mLoginListener = new LoginListener() {
		@Override
		public void onLoggedIn() {
			if (Diagnostics.getInstance().isEnabled(4)) {
				Diagnostics.d(TAG, "mLoginListener.onLoggedIn");
			}
			
	        if (mIntent != null) {
          		
         		// The application-context fallback needs FLAG_ACTIVITY_NEW_TASK to start an
         		// activity.
         		Context context = Configuration.getActivityContext();
        		if (context == null) {
        			context = Configuration.getApplicationContext();
        			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		}
        		
        		if (context != null) {
        			try {
        				context.startActivity(mIntent);
        			} catch (ActivityNotFoundException activityException) {
        				Toast.makeText(context, context.getText(R.string.share_this_story_failed), Toast.LENGTH_SHORT).show();
        			}
        		}
        		
	        } else if (mRunnable != null) {
	        	new Handler(Looper.getMainLooper()).post(mRunnable);
	        }
		}
	};

	/**
	 * Resumes the share deferred by URL shortening, reusing the item saved in shareItem.
	 */
	private void completeShareAction() {

		Context context = Configuration.getActivityContext();
		if (context == null) {
			context = Configuration.getApplicationContext();
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		if (context != null) {
			startShareAction(context, shareItem);
		}
	}


	/*
	 * Use this method when you already have the Intent that you may need to start.
	 * If the credentials aren't set, an activity will be displayed.  After the
	 * credentials are set, the Intent that was passed up will be started.
	 */
	public void startShareAction(Context context, Intent intent, ISupportShare item) {
		// A null intent is ignored. Without credentials the intent waits in mIntent for
		// mLoginListener, and a missing handler shows a failure toast.
		if (intent != null) {
			mIntent = intent;
			try {
				if (item.credentialsSet()) {
					context.startActivity(mIntent);
				} else {
					item.setLoginListener(mLoginListener);
					item.configureCredentials(context);
				}
			} catch (ActivityNotFoundException activityException) {
				Toast.makeText(context, context.getText(R.string.share_this_story_failed), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/*
	 * Use this method for item that require credentials, but are not intent based.
	 * If the credentials aren't set, an activity will be displayed.  After the
	 * credentials are set, the Runnable that was passed up will be run.
	 */
	public void startShareAction(Context context, Runnable runnable, ISupportShare item) {
		// With credentials set, the runnable runs at once on the caller's thread. Otherwise it is
		// kept for mLoginListener.
		if (runnable != null) {
			mRunnable = runnable;
			if (item.credentialsSet()) {
				runnable.run();
			} else {
				item.setLoginListener(mLoginListener);
				item.configureCredentials(context);
			}
		}
	}

    /*
     * Use this method if you don't already have an Intent available.
     * Supply some information about what you want to share, and this method
     * will create the intent for you.  If the credentials aren't set, 
     * an activity will be displayed.
     */
	public void startShareAction(Context context, ISupportShare item) {
		
		shareItem = item;
		
		mIntent = item.getIntent(context);
				
		// Check if the item wants to abbreviate the url.
		if (item.shortenUrl() && 
				mUrl.length() > 30 && 
				!hasAttemptedShorten) {
			// call ShortenUrl
			Diagnostics.d(TAG, "trimUrl" + mUrl);
			// Nothing more happens in this call; the share continues only when a ShortenUrl
			// callback calls completeShareAction.
			ShortenUrl urlRequest = new ShortenUrl(mUrl);
			urlRequest.setUrlListener(this);
			new Thread(urlRequest).start();
		} else if (mIntent != null) {
			
			// This is true only for shares shown through a chooser: email, system, and SMS built
			// from the title.
			boolean sendTitle = false;

			class Extra {
				public Extra(String n, String v) {
					name = n;
					value = v;
				}
				public String name;
				public String value;
			}

			ArrayList<Extra> extras = new ArrayList<Extra>();
			switch (item.getAction()) {
				case ShareItem.EmailAction:
				case ShareItem.SystemAction: {
					// An empty tagline falls back to a string resource. The body is mBody if set;
					// otherwise it is an optional story prefix (skipped when sharing the app), the
					// title and the URL, separated by blank lines. The tagline always ends the
					// body.
					String emailTagLine = mTagline;
					if (emailTagLine.length() == 0) {
						emailTagLine = context.getString(R.string.share_this_story_email_tagline);
					}

					String NEW_LINE = System.getProperty("line.separator");

					extras.add(new Extra(Intent.EXTRA_SUBJECT, mTitle));

					StringBuilder bodyBuilder = new StringBuilder();
					if (mBody.length() > 0) {
						bodyBuilder.append(mBody);
					} else {
						if (!mShareApp) {
							bodyBuilder.append(context.getString(R.string.share_this_story_prefix))
								.append(NEW_LINE).append(NEW_LINE);
						}
						bodyBuilder.append(mTitle)
							.append(NEW_LINE).append(NEW_LINE)
							.append(mUrl);
					}
					bodyBuilder.append(NEW_LINE).append(NEW_LINE).append(emailTagLine);

					extras.add(new Extra(Intent.EXTRA_TEXT, bodyBuilder.toString()));
					sendTitle = true;
					break;
				}
				case ShareItem.SMSAction: {
					// The URL is appended to a body only if it fits a 157-character budget, and
					// the result is written back to mBody.
					if (mBody.length() > 0) {
						if (mBody.length() < (157 - mUrl.length())) {
							mBody = mBody + " - " + mUrl;
						}
						extras.add(new Extra("sms_body", mBody));
					} else {
						// Without a body, the title is cut to make room. A 27-character URL leaves
						// 130, so a 200-character title becomes 130 characters plus " - " and the
						// URL, 160 in all.
						int len = Math.max(0, 157 - mUrl.length());
						String smsBody = (mTitle.length() < len) ? mTitle : mTitle.substring(0, len);
						smsBody = smsBody + " - " + mUrl;
						extras.add(new Extra("sms_body", smsBody));
						sendTitle = true;
					}
					break;
				}
				// The title extra carries the body when one is set, otherwise the title. The URL
				// goes in EXTRA_TEXT, and the channel id is added only when non-empty.
				case ShareItem.TwitterAction:
				case ShareItem.InstapaperAction: {
					if (mBody.length() > 0) {
						extras.add(new Extra(Intent.EXTRA_TITLE, mBody));
					} else {
						extras.add(new Extra(Intent.EXTRA_TITLE, mTitle));
					}
					if (mChannelId.length() > 0) {
						extras.add(new Extra("ShareChannelId", mChannelId));
					}
					extras.add(new Extra(Intent.EXTRA_TEXT, mUrl));
					break;
				}
				// Facebook gets the thumbnail URL, the body as subject only when set, the optional
				// channel id, the title and the URL.
				case ShareItem.FaceBookAction: {
					extras.add(new Extra("EXTRA_THUMB", mThumbUrl));
					if (mBody.length() > 0) {
						extras.add(new Extra(Intent.EXTRA_SUBJECT, mBody));
					}
					if (mChannelId.length() > 0) {
						extras.add(new Extra("ShareChannelId", mChannelId));
					}
					extras.add(new Extra(Intent.EXTRA_TITLE, mTitle));
					extras.add(new Extra(Intent.EXTRA_TEXT, mUrl));
					break;
				}
				default:
					break;
			}
			for (Extra e : extras) {
				mIntent.putExtra(e.name, e.value);
			}
			
			try {
				// Without credentials, the fully built mIntent waits for mLoginListener. With
				// credentials, non-Activity contexts need FLAG_ACTIVITY_NEW_TASK.
				if (item.credentialsSet()) {
					Intent startIntent = (sendTitle) ? Intent.createChooser(mIntent, context.getString(R.string.choose_one)) : mIntent;
					if (!(context instanceof Activity)) {
						startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					context.startActivity(startIntent);
				} else {
					item.setLoginListener(mLoginListener);
					item.configureCredentials(context);
				}
			} catch (ActivityNotFoundException activityException) {
				Toast.makeText(context, context.getText(R.string.share_this_story_failed), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onUrlReady(String trimmedUrl) {
		mUrl = trimmedUrl;
		hasAttemptedShorten = true;

		completeShareAction();
	}

	@Override
	public void onUrlFailed() {
		// A failed shortening still completes the share, using the original URL.
		Diagnostics.w(TAG, "unable to shorten url");
		
		hasAttemptedShorten = true;

		completeShareAction();
	}

}
