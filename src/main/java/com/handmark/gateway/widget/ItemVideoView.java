/*
 * Detail view for a video item that inflates the same gateway_item_photo layout as the photo view
 * and sets up its ad the same way. A tap on the image logs a play_video event for the story's
 * channel and opens the video outside the app: YouTube stories in the browser, others by a view
 * intent on the application URL, or failing that on the video URL.
 */
package com.handmark.gateway.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.widget.AdView;

public class ItemVideoView extends GatewayItemView {

    @SuppressWarnings("unused")
    private static final String TAG = "ItemVideoView";
    private static final String play_video = "play_video";

    public ItemVideoView(Context context) {
        this(context, null);
    }

    public ItemVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (Diagnostics.getInstance().isEnabled(4))
            Diagnostics.d(TAG, "ctor");

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.gateway_item_photo, this, true);

        adLayout = (AdView) findViewById(R.id.ad_layout);
        if (adLayout != null) {
            adLayout.setAdSiteID( Configuration.admarvel_siteid_sqr_banner() );
            adLayout.setAdPlacement(AdvertisingCache.AdvertisingItem.PLACEMENT_DETAILS);
            adLayout.setDisableAutoScaling(true);
        }

    }

    /**
     * Returns PLAY_67 only in landscape on a non-tablet device, and PLAY_100 otherwise.
     */
    int getPlayImage() {

        int image = GatewayPaneOverlay.PLAY_100;
        
        if (!mIsPortrait && !mIsTabletDevice) {
            image = GatewayPaneOverlay.PLAY_67;
        }

        return image;
    }

    @Override
    protected void onHandleImageClick(View v) {

        EventLog.trackEvent(ItemVideoView.play_video, mStory.getChannelId());

        // YouTube stories skip the URL checks below and go straight to ContentUtils.openInBrowser.
        if (mStory.isYouTube()) {

            ContentUtils.openInBrowser(getContext(), mStory);

        } else {

            String url = mStory.getApplicationUrl();
            // The application URL wins when it is non-empty; the video URL is tried only when it
            // is null or empty, and if both are empty the tap does nothing beyond the logged
            // event.
            if (null != url && url.length() > 0) {
                
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse(url));
                
                // startActivity throws ActivityNotFoundException when no app handles the URL.
                try {
                    getContext().startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    Diagnostics.w(TAG, e);
                }
            } else {

                url = mStory.getVideoUrl();
                if (null != url && url.length() > 0) {

                    Diagnostics.d(TAG, "Requesting Video from: " + url);

                    // Use the Intent class to initiate event.

                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    myIntent.setData(Uri.parse(url));

                    try {
                        // As above, a missing handler is only logged as a warning, so the tap has
                        // no visible effect.
                        getContext().startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                        Diagnostics.w(TAG, e);
                    }
                }
            }

        }

    }

}
