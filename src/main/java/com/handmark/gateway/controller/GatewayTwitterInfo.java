/*
 * Shows the Twitter channel-detail screen: an author row with the authorized screen name and
 * avatar or a login prompt, plus view and login or logout buttons. initializeScreen builds the
 * screen. Both buttons register mTwitterLoginListener with TwitterSDK before acting. The login or
 * logout callback that follows posts refreshScreen to mHandler, which rewires the buttons and
 * redraws the author row.
 */
package com.handmark.gateway.controller;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.gateway.Home;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.dev.R;
import com.handmark.twitter.LoginListener;
import com.handmark.twitter.TwitterSDK;

public class GatewayTwitterInfo extends GatewayChannelInfo {

    LoginListener mTwitterLoginListener = new LoginListener() {
        @Override
        public void onLoggedOut() {
            mHandler.post(refreshScreen);
        }

        @Override
        public void onLoggedIn() {
            mHandler.post(refreshScreen);
        }

        @Override
        public void onLoginCancelled() {
        }
    };

    Runnable refreshScreen = new Runnable() {

        @Override
        public void run() {
            setButtonBar();
            addLoginRow();
        }
    };

    @Override
    protected void initializeScreen() {
        shareEnabled = false;
        setTitleBar();
        addChannelName();
        addLoginRow();
        addGenre();
        addRatingRow();
        setButtonBar();
    }

    /**
     * The author text is 24 on extra-large devices and on large medium-density ones, and 16
     * otherwise. The placeholder picture is set first and is replaced only when the avatar URL is
     * non-null and non-empty.
     */
    protected void addLoginRow() {
        findViewById(R.id.chandet_author_container).setVisibility(View.VISIBLE);
        TextView author = ((TextView) findViewById(R.id.chandet_author));
        if (TwitterSDK.isAuthorized())
            author.setText(TwitterSDK.getLoggedInScreenName());
        else
            author.setText(R.string.login_to_see_twitter_timeline);
        author.setTypeface(Configuration.getHelveticaCondensedFont());
        float size = 16f;
        if (mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity))
            size = 24f;
        author.setTextSize(size);
        ImageView avatar = ((ImageView) findViewById(R.id.chandet_avatar));
        avatar.setImageResource(R.drawable.ic_contact_picture_profile);
        String url = TwitterSDK.getMyAvatarUrl();
        if (url != null && url.length() > 0)
            ImageLoader.displayImage(url, getActivity(), avatar);
    }

    @Override
    protected void setButtonBar() {
        // If the channel is already being viewed, the view button is hidden; otherwise it is
        // wired.
        if (bAlreadyViewing)
            findViewById(R.id.chandet_button2).setVisibility(View.GONE);
        else
            wireViewButton();
        if (TwitterSDK.isAuthorized()) {
            wireLogoutButton(new Runnable() {

                @Override
                public void run() {
                    // The listener is registered before logout so the logged-out callback
                    // refreshes this screen; nothing is rebuilt here directly.
                    TwitterSDK.getInstance().registerLoginListener(mTwitterLoginListener);
                    TwitterSDK.logout();
                }
            });
        } else {
            wireLoginButton(new Runnable() {

                @Override
                public void run() {
                    // The listener is registered before the login activity starts, so the later
                    // login callback reaches this screen; a cancel callback does nothing.
                    TwitterSDK.getInstance().registerLoginListener(mTwitterLoginListener);
                    Intent intent = Home.getDialogIntent();
                    intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.twitter.TwitterLogin");
                    intent.putExtra("LAYOUT_ID", R.layout.gateway_twitter_login);
                    getContext().startActivity(intent);
                }
            });
        }
    }
}
