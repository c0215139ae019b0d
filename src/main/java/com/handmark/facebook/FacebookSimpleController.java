/*
 * Runs a one-shot share of a story to the user's Facebook feed, authorizing first if needed.
 * onCreate reads the story from intent extras and asks the host activity for either the
 * authorization dialog (id 9009) or the feed dialog (id 9011), which onCreateDialog builds through
 * FacebookSDK. The SDK reports back through onComplete, onCancel, onError and onFacebookError, and
 * the currentState field tells those callbacks whether a login or a post just ended. A successful
 * login moves straight on to post(). Every path ends by setting an activity result and finishing,
 * often from a dismiss listener.
 */
package com.handmark.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.TapjoyPayPerAction;

public class FacebookSimpleController extends BaseActivityController implements Facebook.DialogListener,
		DialogInterface.OnDismissListener {
		
	private static final String TAG="FacebookSimpleController";
	/**
	 * Starts as AUTHORIZE and only post() switches it to POST. The callbacks read it to choose
	 * between login handling (session events) and post handling (alerts).
	 */
	private CONTROLLER_STATE currentState = CONTROLLER_STATE.AUTHORIZE;

	private String mUrl;
	private String mStoryThumb;
	private String mStoryTitle;
	private String mMsg = null;
	private String mChannelId = null;
	/**
	 * Set by onPause and cleared by onResume; onDismiss reads it so that dialog dismissals while
	 * paused do not finish the activity.
	 */
	private boolean paused = false;
	/**
	 * Permissions asked for in the authorization dialog; the no-argument constructor uses
	 * FacebookUtil.PERMISSIONS_STREAM.
	 */
	private String[] mPermissions;

	public FacebookSimpleController()
	{
		mPermissions = FacebookUtil.PERMISSIONS_STREAM;
	}
	
	public FacebookSimpleController(String[] permissions)
	{
		mPermissions = permissions;
	}
	
	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity,savedInstanceState);
		
		try {
			String appId = Configuration.facebookAppId();
			// An empty app id finishes the activity without showing any dialog. A null id throws
			// here, and the catch below only logs it, so the activity is not finished.
			if (appId.length()==0) {
				Diagnostics.e(TAG, "AppId not set");
				getActivity().finish();
			}
			else {
				// Any of these extras may be absent and stay null; post() and getPostBundle check
				// each one.
				mChannelId = getIntent().getStringExtra("ShareChannelId");
				mUrl = getIntent().getStringExtra(Intent.EXTRA_TEXT);
				mStoryThumb = getIntent().getStringExtra("EXTRA_THUMB");
				mStoryTitle = getIntent().getStringExtra(Intent.EXTRA_TITLE);
				mMsg = getIntent().getStringExtra(Intent.EXTRA_SUBJECT);
				//only on a fresh start: post if already authorized, otherwise authorize first
				if (savedInstanceState==null) {
					if(FacebookSDK.isAuthorized() && FacebookSDK.isLoggedIn()) {
						post();
					}
					else {
						authorizeViaController();
					}
				}
			}	
		}
		catch(Exception e) {
			Diagnostics.e(TAG, e);
		}
	}

	@Override
	public void onResume()
	{
		paused = false;
	}
	
	@Override
	public void onPause()
	{
		paused = true;
	}
	
	/**
	 * Requests dialog 9009, which onCreateDialog builds as the SDK authorization dialog.
	 */
	private void authorizeViaController() {
		getActivity().showDialog(9009);	
	}

	private void post() {
		// With all four extras null there is nothing to share, so the activity finishes with
		// RESULT_OK and no dialog. The state must become POST before dialog 9011 is shown, so that
		// its callbacks are handled as a post.
		if(mUrl == null && mStoryThumb ==null && mStoryTitle==null && mMsg==null)
		{
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
		else
		{
			currentState = CONTROLLER_STATE.POST;			
			getActivity().showDialog(9011);
		}			
	}
	
	private PostBundle getPostBundle()
	{
		PostBundle postData = new PostBundle();
		if(mStoryTitle != null)
			postData.setTitle(mStoryTitle);
		if (mMsg != null)
			postData.setMessage(mMsg);
		if(mUrl != null)
			postData.setLink(mUrl);
		//skip locally cached or generated thumbnails
		if(mStoryThumb != null && !mStoryThumb.startsWith("http://fs/") && mStoryThumb.indexOf("igen=1")==-1)
			postData.setThumbImage(mStoryThumb);
		return postData;
	}
	

	@Override
	public boolean onPrepareDialog(int id, Dialog dialog) {
		// Returns true only for the two dialog ids this controller builds.
		return (id==9011 || id==9009);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Returns null for any other id, or when FacebookSDK gives back no dialog. The login event
		// is tracked only when an authorization dialog was actually created.
		Dialog dialog = null;
		if(id == 9011)
		{
			dialog = FacebookSDK.postViaDialog(getActivity(), "feed", getPostBundle(), this);
			if (dialog!=null) {
				// Closing the dialog then reaches onDismiss, which may finish the activity.
				dialog.setOnDismissListener(this);
				return dialog;
			}
		}
		else if(id == 9009) {
			dialog = FacebookSDK.authorize(getActivity(), mPermissions, this);
			if (dialog!=null) {
				EventLog.trackEvent("login_facebook");
				dialog.setOnDismissListener(this);
				return dialog;
			}
		}
		return null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back cancels the share and consumes the key; other keys return false so they are handled
		// elsewhere.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
			return true;
		}		
		return false;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the activity result to the Facebook SDK so an authorization that ran in another
		// activity can complete.
		FacebookSDK.getInstance().facebook.authorizeCallback(requestCode, resultCode, data);
	}

	public void onCancel() {
		Diagnostics.v(TAG,"Facebook dialog cancel!");
		getActivity().setResult(Activity.RESULT_CANCELED);
		// The login-cancelled event fires only while still unauthorized, so cancelling the feed
		// dialog after a login does not report a cancelled login.
		if(!FacebookSDK.isAuthorized()) {
			SessionEvents.onLoginCancelled();
		}
		getActivity().finish();
	}
	
	@Override
	public void onComplete(Bundle values) {
		try {
			Diagnostics.v(TAG,"FB onComplete!" + values);
			// Starts as "" so that a null bundle, or a bundle without an error code, takes the
			// success branch below.
			String errorCode="";
			if (values!=null) {
				errorCode = (String) values.get(FacebookUtil.ERROR_CODE);
			}
			//check if we had a problem
			if (errorCode!=null && errorCode.length()>0) {
				//if OAuth problem then force logout.
				if (errorCode.equals("190") && currentState!=CONTROLLER_STATE.AUTHORIZE) {
					//force logout.
					FacebookSDK.logout();
					// For example, code "190" during POST logs out and passes DialogError("190",
					// 190, "") to onError, which shows the failure alert. During AUTHORIZE a 190
					// falls through to the generic branch instead.
					onError(new DialogError(errorCode,Integer.parseInt(errorCode),""));
				}
				else {
					// The defaults stay in place if a key is missing; a code that does not parse
					// is logged and leaves -1.
					String message="";
					int errorcode=-1;
					try {
						if (values.containsKey(FacebookUtil.ERROR_MSG)) {
							message = (String) values.get(FacebookUtil.ERROR_MSG);
						}
						if (values.containsKey(FacebookUtil.ERROR_CODE)) {
							errorcode = Integer.parseInt((String) values.get(FacebookUtil.ERROR_CODE));
						}
					}	
					catch(Exception e) {
						Diagnostics.e(TAG, e);
					}
					onError(new DialogError(message,errorcode,mUrl));
				}
			}
			else {
				switch(currentState) {
				// After a login the session is stored and announced, then post() either finishes
				// (nothing to share) or opens the feed dialog in POST state.
				case AUTHORIZE:
					SessionStore.save(FacebookSDK.getInstance().facebook, getActivity());
					SessionEvents.onLoginSuccess();
					
					post();
					break;
				default:
					// A missing or empty post_id finishes with RESULT_OK and no confirmation. Only
					// a real post id triggers the share-channel notification and the success
					// alert.
					String postId = "";
					if(values != null)
					{
						postId = (String)values.get("post_id");
						if(postId == null)
							postId = "";
					}
					if (postId.length()>0) {
						// Notify Tapjoy of the share action
						TapjoyPayPerAction.shareChannelAction(mChannelId);
						
						// Show success and then finish
						AlertDialog.Builder b = new AlertDialog.Builder(getContext());
						b.setMessage(getContext().getString(R.string.share_facebook_sent));
						// A null click listener makes Close just dismiss the alert; the dismiss
						// listener below sets the result and finishes.
						b.setNegativeButton(R.string.close,  (DialogInterface.OnClickListener)null);
						AlertDialog dialog = b.show();
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dlg) {
								getActivity().setResult(Activity.RESULT_OK);
								getActivity().finish();
							}		
						});
					}
					else {
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}
					break;
				}
			}
		}
		catch(Exception e) {
			// Any failure while handling the response is logged and the activity is finished; a
			// failure in finish() itself is swallowed.
			Diagnostics.e(TAG, e);
			try {
				getActivity().finish();
			}
			catch(Exception e2) {/*ignore*/}
		}
	}

	public void onError(DialogError e) {
		Diagnostics.w(TAG,"FB onError!" + e);
		// A login error is reported through SessionEvents and finishes with RESULT_OK. A post
		// error instead shows a failure alert that finishes on dismiss; if that alert cannot be
		// built, the error is only logged and the activity stays open.
		if (currentState == CONTROLLER_STATE.AUTHORIZE) {
			String msg="";
			if (e!=null) msg = e.getLocalizedMessage();
			SessionEvents.onLoginError(msg);
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
		else {
			//show an alert if a post problem
			try {
				AlertDialog.Builder b = new AlertDialog.Builder(getContext());					
				b.setTitle(R.string.error_title);
				b.setMessage(getContext().getString(R.string.share_facebook_failed));
				b.setNegativeButton(R.string.close,  (DialogInterface.OnClickListener)null);
				AlertDialog dialog = b.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}		
				});
			}
			catch(Exception e2) {
				Diagnostics.e(TAG, e2.getMessage());
			}
		}
	}

	/**
	 * Handles a FacebookError exactly as onError handles a DialogError, branching on the same
	 * state.
	 */
	public void onFacebookError(FacebookError e) {
		Diagnostics.w(TAG,"FB onFacebookError!" + e);
		if (currentState == CONTROLLER_STATE.AUTHORIZE) {
			String msg="";
			if (e!=null) msg = e.getLocalizedMessage();
			SessionEvents.onLoginError(msg);
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
		else {
			//show an alert if a post problem
			try {
				AlertDialog.Builder b = new AlertDialog.Builder(getContext());					
				b.setTitle(R.string.error_title);
				b.setMessage(getContext().getString(R.string.share_facebook_failed));
				b.setNegativeButton(R.string.close,  (DialogInterface.OnClickListener)null);
				AlertDialog dialog = b.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					}		
				});
			}
			catch(Exception e2) {
				Diagnostics.e(TAG,e2.getMessage());
			}
		}
	}
	
	/**
	 * AUTHORIZE while the login dialog is in play, POST once post() has opened the feed dialog.
	 */
	private static enum CONTROLLER_STATE
	{
		AUTHORIZE,
		POST
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Diagnostics.v(TAG,"onDismiss");
		//if paused don't take action
		if (paused==false)
		{
			// Both SDK dialogs set this listener, so dismissing either one while resumed ends the
			// activity with RESULT_CANCELED. A cancelled login is reported only if authorization
			// has not happened.
			getActivity().setResult(Activity.RESULT_CANCELED);
			if(!FacebookSDK.isAuthorized()) {
				SessionEvents.onLoginCancelled();
			}
			getActivity().finish();
		}
	}
}
