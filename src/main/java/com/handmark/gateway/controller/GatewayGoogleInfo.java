/*
 * Shows a channel-detail screen whose author row and button bar follow the Reader login state kept
 * by the GoogleServiceManager singleton. initializeScreen builds the screen. The login button
 * registers mLoginListener and then opens an OAuth login dialog. When that listener later hears a
 * Reader login or logout, it posts refreshScreen to mHandler, which rewires the buttons and
 * redraws the author row. Logout instead calls the manager directly and rebuilds the whole screen.
 */
package com.handmark.gateway.controller;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.gateway.Home;
import com.handmark.google.GoogleServiceManager;
import com.handmark.google.GoogleServiceManager.Service;
import com.handmark.google.LoginListener;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.dev.R;

public class GatewayGoogleInfo extends GatewayChannelInfo {
    /**
     * Events for services other than Reader are ignored. Posting through mHandler runs the redraw
     * on the handler's thread, not on the thread that called the listener.
     */
    LoginListener mLoginListener = new LoginListener() {

        @Override
        public void onLoggedIn(GoogleServiceManager.Service service) {
            if (service.equals(Service.Reader))
                mHandler.post(refreshScreen);
        }

        @Override
        public void onLoggedOut(GoogleServiceManager.Service service) {
            if (service.equals(Service.Reader))
                mHandler.post(refreshScreen);
        }

        @Override
        public void onLoginCancelled(GoogleServiceManager.Service service) {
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
     * Fills the author row with the logged-in Reader email, or with a prompt string when logged
     * out. The text size is 24 on extra-large screens and on large medium-density ones, and 16
     * otherwise, so a large high-density device gets 16. The avatar is hidden.
     */
    protected void addLoginRow() {
        findViewById(R.id.chandet_author_container).setVisibility(View.VISIBLE);
        TextView author = ((TextView) findViewById(R.id.chandet_author));
        if (GoogleServiceManager.getInstance().isLoggedIn(Service.Reader)) {
            String name = GoogleServiceManager.getInstance().getEmail(Service.Reader);
            author.setText(name);
        } else
            author.setText(R.string.login_to_see_google_readlist);
        author.setTypeface(Configuration.getHelveticaCondensedFont());
        float size = 16f;
        if (mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity))
            size = 24f;
        author.setTextSize(size);
        ((ImageView) findViewById(R.id.chandet_avatar)).setVisibility(View.GONE);
    }

    @Override
    protected void setButtonBar() {
        // If the channel is already being viewed, the view button is hidden; otherwise it is
        // wired.
        if (bAlreadyViewing)
            findViewById(R.id.chandet_button2).setVisibility(View.GONE);
        else
            wireViewButton();
        if (GoogleServiceManager.getInstance().isLoggedIn(Service.Reader)) {
            // Logout runs synchronously and the screen is rebuilt in place, so this path does not
            // depend on mLoginListener.
            wireLogoutButton(new Runnable() {

                @Override
                public void run() {
                    GoogleServiceManager.getInstance().logout(Service.Reader);
                    initializeScreen();
                }
            });
        } else {
            wireLoginButton(new Runnable() {

                @Override
                public void run() {
                    // The listener is registered before the dialog starts, so the later Reader
                    // login callback refreshes this screen.
                    GoogleServiceManager.getInstance().addLoginListener(mLoginListener);
                    Intent intent = Home.getDialogIntent();
                    // The extras give the dialog activity its controller class and layout, and the
                    // service string selects Reader.
                    intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.google.GoogleOAuthLoginController");
                    intent.putExtra("LAYOUT_ID", R.layout.webview_progress);
                    intent.putExtra("service", Service.Reader.toString());
                    getContext().startActivity(intent);
                }
            });
        }
    }
}
