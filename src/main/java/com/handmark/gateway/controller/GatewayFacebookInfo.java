/*
 * Shows a channel-info screen for the Facebook channel, with the signed-in user's name and avatar
 * in place of an author and a login or logout button. initializeScreen builds the rows in order
 * and turns sharing off. addLoginRow fills in the name from FacebookSDK, or registers this object
 * for a callback when the name is not yet known; onMyNameReady then fills it in through mHandler.
 * The login and logout buttons register session listeners before starting their flow, and those
 * listeners post refreshScreen, which rebuilds the button bar and login row to match the new
 * sign-in state.
 */
package com.handmark.gateway.controller;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.facebook.FacebookSDK;
import com.handmark.facebook.SessionEvents;
import com.handmark.mpp.GenericDialog;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.dev.R;

public class GatewayFacebookInfo extends GatewayChannelInfo implements FacebookSDK.FacebookMeDetailListener
{
    @Override
    protected void initializeScreen()
    {
        // Cleared before the title and button bars are built, so those calls already see sharing
        // as off.
        shareEnabled=false;
        setTitleBar();
        addChannelName();
        addLoginRow();
        addGenre();
        addRatingRow();
        setButtonBar();
    }
    
    protected void addLoginRow()
    {
        findViewById(R.id.chandet_author_container).setVisibility(View.VISIBLE);
        TextView author = (TextView)findViewById(R.id.chandet_author);
        
        // Three cases: signed in with a known name shows it; signed in without a name leaves the
        // text as is and waits for onMyNameReady; not signed in shows a login prompt.
        if(FacebookSDK.isAuthorized()){
            String myname = FacebookSDK.getMyName();
            if(myname==null || myname.length()==0){
                FacebookSDK.getInstance().addMeDetailListener(this);
            }
            else{
                author.setText(FacebookSDK.getMyName());
            }
        }
        else {
            author.setText(R.string.login_to_see_facebook_mostrectent);
        }
        
        author.setTypeface(Configuration.getHelveticaCondensedFont());
        float textSize = 16;
        if (mIsXLargeDevice)
            textSize = 24;
        else if(mIsLargeDevice && mIsMediumDensity)
            textSize = 24;
        
        author.setTextSize(textSize);
        
        // The placeholder picture is set first, so it stays when there is no URL and shows while
        // the image loads.
        ImageView avatar = (ImageView)findViewById(R.id.chandet_avatar);
        String url = FacebookSDK.getMyAvatarUrl();
        avatar.setImageResource(R.drawable.ic_contact_picture_profile);
        if(url!=null && url.length()>0)
            ImageLoader.displayImage(url, getActivity(), avatar);
    }
    
    @Override
    public void onMyNameReady()
    {
        // Posting to mHandler runs the view updates on the thread that handler serves rather than
        // on the callback's thread.
        mHandler.post(new Runnable() {
            
            @Override
            public void run()
            {
                TextView author = (TextView)findViewById(R.id.chandet_author);
                if(author!=null)
                    author.setText(FacebookSDK.getMyName());
                author.invalidate();
                String url = FacebookSDK.getMyAvatarUrl();
                if(url!=null && url.length()>0){
                    ImageView avatar = (ImageView)findViewById(R.id.chandet_avatar);
                    ImageLoader.displayImage(url, getActivity(), avatar);
                }
            }
        });
    }
    
    @Override
    protected void setButtonBar()
    {
        // The view button is hidden when the channel is already being viewed; otherwise the
        // inherited wiring is used.
        if(bAlreadyViewing) {
            findViewById(R.id.chandet_button2).setVisibility(View.GONE);
        }
        else{
            wireViewButton();
        }
        
        if(FacebookSDK.isAuthorized()){
            wireLogoutButton(new Runnable() {
                @Override
                public void run()
                {
                    // The listener is added before logout starts, so onLogoutFinish can post
                    // refreshScreen.
                    SessionEvents.addLogoutListener(
                            mFbLogoutListener);
                    FacebookSDK.logout();
                }
            });
        }
        else{
            wireLoginButton(new Runnable() {
                @Override
                public void run()
                {
                    // The auth listener is registered before the login dialog opens; the login
                    // screen is a GenericDialog hosting the controller class named in the
                    // ACTIVITYCONTROLLER extra.
                    SessionEvents.addAuthListener(mFbAuthListener);
                    Intent i = new Intent(getContext(), GenericDialog.class);
                    i.putExtra("ACTIVITYCONTROLLER", "com.handmark.facebook.FacebookSimpleController");
                    i.putExtra("LAYOUT_ID", -1);
                    getContext().startActivity(i);
                }
            });
        }
    }
    
    /***************************************/
    // FacebookLogin/LogoutListeners
    /***************************************/
    
    SessionEvents.LogoutListener mFbLogoutListener = new SessionEvents.LogoutListener()
    {
        @Override
        public void onLogoutFinish()
        {
            mHandler.post(refreshScreen);
        }
        
        @Override
        public void onLogoutBegin()
        {

        }
    };
    
    SessionEvents.AuthListener mFbAuthListener = new SessionEvents.AuthListener() {

        @Override
        public void onAuthSucceed()
        {
            mHandler.post(refreshScreen);
        }
        
        @Override
        public void onAuthFail(String error)
        {
            
        }
        
        @Override
        public void onAuthCancelled()
        {
            
        }
    };
    
    /**
     * Runs setButtonBar before addLoginRow, so after a login or logout both the buttons and the
     * name row reflect the new state.
     */
    Runnable refreshScreen = new Runnable()
    {
        
        @Override
        public void run()
        {
            setButtonBar();
            addLoginRow();
        }
    };
}
