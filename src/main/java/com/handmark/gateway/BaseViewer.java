/*
 * Common screen behaviour on top of AbsBaseViewer. It fills in the click listeners and the
 * controller callback, wires them to views by id in onLayoutAndSizeViews, and manages the About
 * and app details panels over a dimmed overlay. The back key first closes About, then app details,
 * and only then falls back to the base handling. Channel info and folder screens are opened with
 * intents that carry the channel or bookmark id and which cache to use. resolveCacheForChannelid
 * finds the group cache that subscribes a channel by checking a fixed chain of caches.
 */
package com.handmark.gateway;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.handmark.gateway.widget.About;
import com.handmark.gateway.widget.AppDetails;
import com.handmark.gateway.widget.GatewayChannelOverlay;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;

public class BaseViewer extends AbsBaseViewer {

    /**
     * All listeners are built in the constructor, so they exist before onCreate and before
     * onLayoutAndSizeViews attaches them to views.
     */
    public BaseViewer() {
        super();
        
        mOnClickTitle = new View.OnClickListener() {
            public void onClick(final View v) {
                showChannelInfo();
            }
        };
        
        // Adapter that routes requests from child views back to this activity's own methods.
        mActivityController = new ActivityControllerCallback() {
            public void showAppDetails() {
                BaseViewer.this.showAppDetails(true);
            }

            public void hideAppDetails() {
                BaseViewer.this.hideAppDetails();
            }

            public void showChannelInfo(Channel channel) {
                BaseViewer.this.showChannelInfo(channel);
            }

            public void subscribeChannel(String channelid) {
                BaseViewer.this.subscribeChannel(channelid);
            }

            public void unsubscribeChannel(String channelid) {
                BaseViewer.this.unsubscribeChannel(channelid);
            }
        };
        
        mOnClickSearch = new View.OnClickListener() {

            public void onClick(final View v) {
                Intent intent = new Intent(BaseViewer.this, Search.class);

                startActivity(intent);
            }

        };
        
        // Exit returns to Home with CLEAR_TOP, which removes activities above an existing Home in
        // the task, and finishes this one. An interstitial is flagged first so that onDestroy
        // shows it.
        mOnClickExit = new View.OnClickListener() {

            public void onClick(final View v) {

                if (mInterstitialsEnabled) mShowInterstitialAd = true;
                
                final Intent intent = new Intent();
                intent.setClass(BaseViewer.this, Home.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        };
        
        // Tapping the dimmed background acts like the back key, closing About or app details if
        // one is open; the return value is not needed here.
        mOnClickBackground = new View.OnClickListener() {

            public void onClick(final View v) {
                onBackKeyPressed();
            }

        };
        
        mOnClickLogo = new View.OnClickListener() {

            public void onClick(final View v) {
                showAbout(true);
            }

        };
        
        
    }

    /**
     * Keys are written only for visible panels, so a missing key means the panel was hidden.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (findViewById(R.id.about).getVisibility() == View.VISIBLE) {
            outState.putBoolean("about", true);
        }
        
        if (findViewById(R.id.app_details).getVisibility() == View.VISIBLE) {
            outState.putBoolean("app_details", true);
        }
    }
    
    /**
     * Needs the content view already set, since every view is looked up by id. Most lookups are
     * optional, but the logo, about and app details views are used without a null check and must
     * exist.
     */
    protected void onLayoutAndSizeViews() {
        View view = findViewById(R.id.data_usage_view);
        if (view != null) {
            if (Diagnostics.getInstance().isEnabled(5)) {
                view.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so the hidden view takes no layout space.
                view.setVisibility(View.GONE);
            }
        }
        
        view = findViewById(R.id.screen_overlay);
        if (view != null) {
            view.setOnClickListener(mOnClickBackground);
            // setAlpha takes 0 to 255, so 140 leaves the overlay background about 55 percent
            // opaque.
            view.getBackground().setAlpha(140);
        }
        
        GatewayChannelOverlay overlay = (GatewayChannelOverlay) findViewById(R.id.channel_overlay);
        if (overlay != null) {
            overlay.setIsFlat(true);
        }

        View search = findViewById(R.id.search);
        if (search!=null) {
        	search.setOnClickListener(mOnClickSearch);
        }
        
        View x = findViewById(R.id.btn_close);
        if (x!=null) {
        	x.setOnClickListener(mOnClickExit);
        }

        TextView title = (TextView)findViewById(R.id.channel_name);
        if (title!=null) {
            title.setTypeface(Configuration.getHelveticaCondensedFont());
            // Extra-large screens get 28. Large screens get 28 only at medium density and 20
            // otherwise, and all other devices get 20, so a large high-density tablet gets 20.
            final float textsize = mIsXLargeDevice ? 28 : (mIsLargeDevice ? (mIsMediumDensity ? 28 : 20) : 20);
            title.setTextSize(textsize);
        }
        
        final View logo = findViewById(R.id.gateway_logo);
        logo.setOnClickListener(mOnClickLogo);

        // Both panels get the controller so their buttons can switch panels and subscriptions
        // through this activity; each is then sized for the device.
        About aboutobj = (About) findViewById(R.id.about);
        aboutobj.setActivityCallback(mActivityController);
        setAboutViewLayouts(findViewById(R.id.about));

        final AppDetails appdetails = (AppDetails) findViewById(R.id.app_details);
        appdetails.setActivityCallback(mActivityController);
        setAboutViewLayouts(findViewById(R.id.app_details));
    }

    /**
     * Consumes the key whenever a panel is open. About is checked first, and its close path hides
     * both panels, so with both visible one press closes both.
     */
    @Override
    public boolean onBackKeyPressed() {
        boolean retval = true;
        if (findViewById(R.id.about).getVisibility() == View.VISIBLE) {
            hideAbout();            
        } else if (findViewById(R.id.app_details).getVisibility() == View.VISIBLE) {
            hideAppDetails();            
        } else {
            retval = super.onBackKeyPressed();
        }
        return retval;
    }
    
    /**
     * Panel sizes by device class, checked in order: extra-large, large, medium phone, then
     * everything else, e.g. a medium phone in landscape gets 320 by 300. Only the last case
     * converts its values with Utils.getDIP, and the view's layout params must be FrameLayout
     * params.
     */
    private void setAboutViewLayouts(View view) {
        if (view != null) {
            final FrameLayout.LayoutParams para = (FrameLayout.LayoutParams) view.getLayoutParams();
            if (mIsXLargeDevice) {
                para.width = 500;
                para.height = 482;
            } else if (mIsLargeDevice) {
                para.width = 440;
                para.height = 490;
            } else if (mIsMediumPhone) {
                if (mIsPortrait) {
                    para.width = 320;
                    para.height = 430;
                } else {
                    para.width = 320;
                    para.height = 300;
                }
            } else {
                if (mIsPortrait) {
                    para.width = Utils.getDIP(294.0);
                    para.height = Utils.getDIP(379.0);
                } else {
                    para.width = Utils.getDIP(294.0);
                    para.height = Utils.getDIP(267.0);
                }
            }
        }
    }
    
    /**
     * Returns the first cache that holds the channel. Channels accepted by isCreatedByMe go to
     * getMyChannels; otherwise it tries the main instance, then the catalog, public catalog and
     * search catalog in that order, and returns null when none subscribes the channel.
     */
    GroupDataCache resolveCacheForChannelid(String channelid) {
        GroupDataCache res = null;

        if (GroupDataCache.isCreatedByMe(channelid)) {
            res = GroupDataCache.getMyChannels();
        } else {
            res = GroupDataCache.getInstance();

            if (!res.channelIsSubscribed(channelid)) {

                // Catalog caches may be null; a null one is passed over just like a cache that
                // lacks the channel.
                res = GroupDataCache.getCatalog();

                if ((res == null || !res.channelIsSubscribed(channelid))) {

                    res = GroupDataCache.getPublicCatalog();

                    if ((res == null || !res.channelIsSubscribed(channelid))) {

                        res = GroupDataCache.getSearchCatalog();

                        if ((res == null || !res.channelIsSubscribed(channelid))) {

                            res = null;

                        }

                    }
                }
            }
        }

        return res;
    }
    
    void showOverlayBackground(boolean withanimation) {
        View overlay = findViewById(R.id.screen_overlay);
        
        if (overlay != null) {
            if (withanimation) {
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_in_fast);
                // When animated, the fade is set to one second whatever the resource's own
                // duration; the view is made visible either way.
                animation.setDuration(1000L);
                overlay.startAnimation(animation);
            } 
            overlay.setVisibility(View.VISIBLE);
        }
    }
    
    void hideOverlayBackground() {
        View overlay = findViewById(R.id.screen_overlay);
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
    }

    void showAbout(boolean withanimation) {
        findViewById(R.id.about).setVisibility(View.VISIBLE);
        showOverlayBackground(withanimation);
    }

    /**
     * Hides app details as well as About, so this path closes every panel and removes the dimmed
     * overlay.
     */
    void hideAbout() {
        View view = findViewById(R.id.about);
        view.setVisibility(View.GONE);
        view = findViewById(R.id.app_details);
        view.setVisibility(View.GONE);
        hideOverlayBackground();        
    }

    /**
     * Swaps About for app details inside the same overlay, which stays visible; refreshData runs
     * each time the panel is shown.
     */
    void showAppDetails(boolean withanimation) {
        AppDetails appdetails = (AppDetails) findViewById(R.id.app_details);
        appdetails.setVisibility(View.VISIBLE);
        appdetails.refreshData();
        findViewById(R.id.about).setVisibility(View.GONE);
    }

    /**
     * Leaving app details reopens About instead of closing the overlay.
     */
    void hideAppDetails() {
        findViewById(R.id.app_details).setVisibility(View.GONE);
        findViewById(R.id.about).setVisibility(View.VISIBLE);
    }
    
    void showChannelInfo() {
        // Looks up mChannelId in the current channel cache; the overload ignores a null channel.
        if (getChannelCache() != null) showChannelInfo(getChannelCache().getChannelById(mChannelId));
    }

    protected int getCacheIndex(Channel channel) {
        return channel.getCacheIndex();
    }

    /**
     * Opens the dialog activity from Home.getDialogIntent. The controller class name is chosen by
     * channel type, checked in order: Facebook, the Twitter attribute, Google, then the generic
     * channel info controller.
     */
    void showChannelInfo(Channel channel) {

        if (channel != null) {
            Intent intent = Home.getDialogIntent();

            if (channel.isFacebook()) {
                intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayFacebookInfo");
            } else if (channel.hasAttribute(Group.Attributes.Twitter)) {
                intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayTwitterInfo");
            } else if (channel.isGoogle()) {
                intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayGoogleInfo");
            } else {
        	intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayChannelInfo");            	
            }

            intent.putExtra("CHANNELID", channel.getId());
            intent.putExtra("CACHETOUSE", getCacheIndex(channel));
            // True only when this channel is the active one and this screen is a ChannelViewer.
            intent.putExtra("ALREADYVIEWING", AppSettings.getInstance().getActiveChannel().equals(channel.getId()) && this instanceof ChannelViewer);
            intent.putExtra("LAYOUT_ID", R.layout.gateway_channel_info);
            startActivity(intent);
        }
    }
   
    /**
     * The cache choice travels under the catalogtype key next to the bookmark id.
     */
    void showFolder(final String bookmarkid, final int whichcache) {
        Intent intent = new Intent(this, FolderViewer.class);
        intent.putExtra("BOOKMARKID", bookmarkid);
        intent.putExtra("catalogtype", whichcache);
        startActivity(intent);
    }    
}
