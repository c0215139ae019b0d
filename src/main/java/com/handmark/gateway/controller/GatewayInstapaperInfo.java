/*
 * Shows the Instapaper entry as a channel-detail screen: a fixed title, an author row holding the
 * logged-in id or a login prompt, and a single login or logout button. The rating row and the view
 * button are hidden. Both button actions register mInstapaperLoginListener before calling the SDK.
 * When the state changes, the listener redraws the row and the buttons through mHandler.
 */
package com.handmark.gateway.controller;

import android.view.View;
import android.widget.TextView;

import com.handmark.instapaper.InstapaperSDK;
import com.handmark.instapaper.LoginListener;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.dev.R;

public class GatewayInstapaperInfo extends GatewayChannelInfo {
	
	/**
	 * Both login and logout redraw the login row and rewire the button bar.
	 */
	LoginListener mInstapaperLoginListener = new LoginListener() {
		
		@Override
		public void onLoggedOut() {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					addLoginRow();
					setButtonBar();
				}
			});
		}
		
		@Override
		public void onLoggedIn() {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					addLoginRow();				
					setButtonBar();
				}
			});					
		}
		
		@Override
		public void onLoginCancelled() {
		}
	};
	

	@Override
	protected void initializeScreen() {
		shareEnabled = false;
		setTitleBar();
		// The rating row and its label are hidden here instead of being filled.
		findViewById(R.id.chandet_rating).setVisibility(View.GONE);
		findViewById(R.id.chandet_ratinglabel).setVisibility(View.GONE);
		addChannelName();		
		addLoginRow();
		setButtonBar();
	}
	
	@Override
	protected void addChannelName(){
		TextView title = (TextView) findViewById(R.id.chandet_chantitle);
		title.setTextSize(getTitleTextSize());
		// The title is always the Instapaper string resource, not a channel's own name.
		title.setText(R.string.instapaper);
		title.setTypeface(Configuration.getHelveticaCondensedFont());
	}
	
	protected void addLoginRow(){
		findViewById(R.id.chandet_author_container).setVisibility(View.VISIBLE);
		TextView author = ((TextView)findViewById(R.id.chandet_author));
		if(InstapaperSDK.isLoggedIn())
			author.setText(InstapaperSDK.getMyId());
		else
			author.setText( R.string.login_to_see_your_stuff );
		author.setTypeface(Configuration.getHelveticaCondensedFont());		
		// The size is 24 on extra-large devices and on large medium-density ones, and 16
		// otherwise.
		float size=16;
        if( mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity))
			size = 24;
		author.setTextSize(size);		
		View avatar = findViewById(R.id.chandet_avatar);
		avatar.setVisibility(View.GONE);
	}
	
	@Override
	protected void setButtonBar(){
		// The view button is hidden in every case, without checking bAlreadyViewing.
		findViewById(R.id.chandet_button2).setVisibility(View.GONE);
		if(InstapaperSDK.isLoggedIn()){
			wireLogoutButton(new Runnable() {
				
				@Override
				public void run() {
					// The listener is registered before logout so the logged-out callback redraws
					// this screen; nothing is redrawn here directly.
					InstapaperSDK.getInstance().registerLoginListener(mInstapaperLoginListener);
					InstapaperSDK.getInstance().logout();
				}
			});
		}
		else{
			wireLoginButton(new Runnable() {
				
				@Override
				public void run() {
					InstapaperSDK.getInstance().registerLoginListener(mInstapaperLoginListener);
					InstapaperSDK.getInstance().login(getContext());
				}
			});
		}
	}
}
