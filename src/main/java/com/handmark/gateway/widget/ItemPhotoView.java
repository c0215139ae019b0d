/*
 * Detail view for a photo item: on construction it inflates gateway_item_photo into itself and,
 * when that layout has an ad_layout, sets it up with the square-banner site id, the details
 * placement and auto-scaling turned off.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.widget.AdView;

public class ItemPhotoView extends GatewayItemView {
    @SuppressWarnings("unused")
    private static final String TAG = "ItemPhotoView";


    public ItemPhotoView(Context context) {
        this(context, null);
    }
    
    public ItemPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (Diagnostics.getInstance().isEnabled(4))
            Diagnostics.d(TAG, "ctor");

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.gateway_item_photo, this, true);

        adLayout = (AdView) findViewById(R.id.ad_layout);
        // The ad is configured only if the inflated layout contains ad_layout; otherwise adLayout
        // stays null.
        if (adLayout != null) {
            adLayout.setAdSiteID( Configuration.admarvel_siteid_sqr_banner() );
            adLayout.setAdPlacement(AdvertisingCache.AdvertisingItem.PLACEMENT_DETAILS);
            adLayout.setDisableAutoScaling(true);
        }

    }
}
