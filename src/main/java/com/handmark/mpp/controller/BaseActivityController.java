/*
 * Default implementation of the ActivityController and ISupportProgress callbacks. Almost every
 * hook does nothing and returns false or null, so a subclass overrides only what it needs.
 * onCreate or setActivity must run first, because it stores the activity that the getters and
 * findViewById delegate to. The only built-in behaviour is to show an interstitial ad on destroy
 * when mShowInterstitialAd is set, and to adjust fixed ads for the bookmark id during the
 * state-data check.
 */
package com.handmark.mpp.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.server.MppServerBase;

/**
 * The base controller for defining logic of useful functions.
 * Need to create custom controller and override the desired behavior
 *
 */
public class BaseActivityController implements ActivityController, ISupportProgress
{

	private BaseActivity mActivity = null;
	/**
	 * The no-argument Handler constructor binds the handler to the Looper of the thread that
	 * constructs the controller.
	 */
	protected Handler mHandler  = new Handler();
	/**
	 * A subclass sets this together with mChannelId to have an interstitial shown for that channel
	 * in onDestroy.
	 */
	protected boolean mShowInterstitialAd = false;
	protected String mChannelId = "";
	
	protected void setActivity(BaseActivity activity)
	{
		mActivity = activity;
	}
	
	protected BaseActivity getActivity()
	{
		return mActivity;
	}
	
	/**
	 * Return bookmark id
	 * 
	 * @return bookmark id
	 */
	protected String getBookmarkId() {
		// Returning null turns off the fixed-ad adjustment in onHandleCheckStateData; a subclass
		// returns an id to turn it on.
		return null;
	}

	protected Context getContext()
	{
		return mActivity;
	}
	
	/**
	 * This and the delegating methods below dereference mActivity, so they throw if called before
	 * onCreate or setActivity.
	 */
	protected Resources getResources()
	{
		return mActivity.getResources();
	}
	
	protected Intent getIntent()
	{
		return mActivity.getIntent();
	}
	
	public View findViewById(int id)
	{
		return mActivity.findViewById(id);
	}
	
	protected Object getSystemService(String service)
	{
		return mActivity.getSystemService(service);
	}
	
	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) 
	{
		mActivity = activity;
	}

	@Override
	public void onStart() 
	{
	}

	@Override	
	public void onResume() 
	{
	}

	@Override
	public void onPause() 
	{
	}

	@Override
	public void onStop() 
	{
	}

	@Override
	public void onDestroy() 
	{
		if(mShowInterstitialAd)
		{
			AdvertisingCache.getInstance().showInterstitialAd(mChannelId);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		return false;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		return false;
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		return false;
	}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
		return null;
	}

	@Override
	public boolean onPrepareDialog(int id, Dialog dialog)
	{
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	}

	@Override
	public boolean onIsNavButtonEnabled(int navButtonId, View contentview) 
	{
		return false;
	}

	@Override
	public boolean onHandleCheckStateData()
	{
		String bID = getBookmarkId();
		if(bID != null)
		{
			getActivity().adjustFixedAds(bID);
		}
		// Returns true whether or not a bookmark id was found.
		return true;
	}
	

	@Override
	public void onStartProgress(MppServerBase server)
	{
		
	}

	@Override
	public void onFinishedProgress(MppServerBase server, int result_code)
	{
	}

	@Override
	public void onCommandCompleted(ISupportSupercall command)
	{
	}

	@Override
	public void onCommandError(ISupportSupercall command)
	{
	}

	@Override
	public void onAccountError(MppServerBase server)
	{
	}
	

}
