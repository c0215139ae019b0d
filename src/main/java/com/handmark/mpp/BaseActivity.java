/*
 * Base activity that runs a repeating stale-data check, keeps that check's clock across activity
 * recreation, registers itself with Configuration while it is in the foreground, brackets EventLog
 * sessions between onStart and onStop, and sets up a bottom fixed ad. onResume calls
 * onCheckStaleData, which posts mCheckDataStaleness after whatever is left of mExpiredInterval
 * since mTimestamp. The runnable reposts itself, stamps the time and calls the
 * onHandleCheckStaleData hook. onPause removes the pending check. A layout ID set before onCreate
 * is applied there, and the ISupportProgress callbacks are empty defaults for subclasses.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.widget.AdView;

import java.util.Date;

/**
 * BaseActivity extends Activity class and implements ISupportProgress
 * interface to show/hide progress indicator
 */
public class BaseActivity extends Activity implements ISupportProgress {
    /**
     * Dialog IDs shared by subclasses; the common ones sit in the low hundreds, apart from the
     * custom range below.
     */
    public static final int DIALOG_CAPTION = 108;
    public static final int DIALOG_ERROR_PREF = 106;

    public static final int DIALOG_OPTIONALUPGRADE = 104;
    public static final int DIALOG_RATEAPP = 102;
    public static final int DIALOG_REQUIREDUPGRADE = 105;
    private static final String TAG = "BaseActivity";

    //////////////////
    // Common Dialogs
    //////////////////
    public static final int DIALOG_CUSTOM_FIRST = 9000;
    ///////////////
    // Facebook
    ///////////////
    public static final int DIALOG_FACEBOOK = DIALOG_CUSTOM_FIRST + 9;
    /**
     * Custom IDs are offsets from DIALOG_CUSTOM_FIRST, so this one is 9010; the offsets are
     * declared out of order and each must stay distinct.
     */
    public static final int DIALOG_FACEBOOK_SDK = DIALOG_CUSTOM_FIRST + 10;
    public static final int DIALOG_FACEBOOK_POST = DIALOG_CUSTOM_FIRST + 11;
    public static final int DIALOG_PEX_ADDSTOCK = DIALOG_CUSTOM_FIRST + 5;
    public static final int DIALOG_PEX_ADDWEATHER = DIALOG_CUSTOM_FIRST + 3;
    public static final int DIALOG_PEX_CITYPICKER_MOV = DIALOG_CUSTOM_FIRST + 8;
    public static final int DIALOG_PEX_CITYPICKER_WEA = DIALOG_CUSTOM_FIRST + 4;
    public static final int DIALOG_PEX_VIEWALERT = DIALOG_CUSTOM_FIRST + 7;
    public static final int DIALOG_PEX_VIEWRADAR = DIALOG_CUSTOM_FIRST + 6;

    /**
     * Created with the activity, so posted checks run on the thread that built it.
     */
    protected Handler mHandler = new Handler();

    /**
     * -1 means no layout is set; any other value must be set before onCreate runs, because
     * onCreate is where it is applied.
     */
    private int mActivityLayoutID = -1;

    /**
     * Milliseconds between stale-data checks; zero or less stops onCheckStaleData from scheduling
     * anything.
     */
    protected long mExpiredInterval = 10000L;
    protected long mTimestamp = 0L; // 0 is forcing expiration to trigger refresh
    protected boolean mUpdateInProgress = false;
    private boolean mAdsShowTop = false;
    private boolean mAdsShowBottom = false;

    /**
     * Passed unchanged to AdView.setAdPlacement for the bottom ad.
     */
    private int mAdsPlacement = 1;

    /**
     * Periodic check; it is only ever posted through mHandler, first by onCheckStaleData and then
     * by itself.
     */
    protected Runnable mCheckDataStaleness = new Runnable() {
        public void run() {
            if (Diagnostics.getInstance().isEnabled(5) ) {
                // Heap figures come in bytes; dividing by 1048576 reports them in megabytes.
                double nativeHeapSize = Debug.getNativeHeapAllocatedSize() / 1048576.0d;
                double nativeHeapFree = Debug.getNativeHeapFreeSize() / 1048576.0d;
                double nativeHeapTotal = Debug.getNativeHeapSize() / 1048576.0d;
                final String message =
                        String.format(" - Memory Used: %6.4f MB / %6.4f MB free / %6.4f MB total",
                                nativeHeapSize,
                                nativeHeapFree,
                                nativeHeapTotal);

                Diagnostics.v("MEMORY REPORT", message);
            }
            if (Diagnostics.getInstance().isEnabled(4)) {
                Diagnostics.d(TAG, "mCheckDataStaleness ");
            }
            // Queued before the hook runs, so the cycle repeats every mExpiredInterval ms until
            // onPause removes it.
            mHandler.postDelayed(mCheckDataStaleness, mExpiredInterval);

            // Stamped on each run so that after a pause and resume only the remainder of the
            // interval is waited.
            mTimestamp = (new Date()).getTime();
            onHandleCheckStaleData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window w = getWindow();
        w.setFormat(PixelFormat.RGBA_8888);
        // Must come before setContentView below, since the window feature has to be requested
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Restoring the saved stamp keeps a recreated activity from treating fresh data as stale.
        if (savedInstanceState != null) {
            this.mTimestamp = savedInstanceState.getLong("timestamp");
        }
        // Set the default context used by the Configuration utility class
        Configuration.setActivityContext(this);

        if (mActivityLayoutID != -1) {
            setContentView(mActivityLayoutID);
        }
    }

    /**
     * Activity life cycle callback
     */
    protected void onStart() {
        // One EventLog session spans each visible period, closed again in onStop.
        EventLog.startSession(this);
        super.onStart();
    }

    /**
     * Activity life cycle callback
     */
    protected void onStop() {
        EventLog.endSession(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        if (Diagnostics.getInstance().isEnabled(3) ) {
            Diagnostics.i(TAG, "onResume()");
        }
        super.onResume();
        Configuration.setActivityContext(this); // Set the default context used by the Configuration utility class
        // Reschedules the check that onPause cancelled, using the time already elapsed.
        onCheckStaleData();
    }

    @Override
    protected void onPause() {
        if (Diagnostics.getInstance().isEnabled(3)) {
            Diagnostics.i(TAG, "onPause()");
        }
        // Drops any pending check so none fires while the activity is paused.
        mHandler.removeCallbacks(mCheckDataStaleness);
        Configuration.setActivityContext(null); // Activity is no longer in context, unregister
        super.onPause();
    }

    /**
     * Activity life cycle callback
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the activity is recreated.
        outState.putLong("timestamp", mTimestamp);
    }

    //////////////////////////////////
    // Section: Fixed Ads Handler //
    //////////////////////////////////

    /**
     * Set fixed ad location on top of screen
     */
    public void setShowAdsTop(boolean b) {
        mAdsShowTop = b;
    }

    /**
     * Set fixed ad location on bottom of screen
     */
    public void setShowAdsBottom(boolean b) {
        mAdsShowBottom = b;
    }

    /**
     * set fixed ad placement
     *
     * @param placement
     */
    public void setAdsPlacement(int placement) {
        mAdsPlacement = placement;
    }

    /**
     * Adjust fixed ads on top or at bottom of screen based on channelId
     */
    public void adjustFixedAds(String channelId) {
        Diagnostics.d(TAG, "adjustFixedAds - " + channelId);

        if (mAdsShowTop) {
            //TODO support top ads
        }

        if (mAdsShowBottom) {
            // If the layout has no such view, the result is null and adjustFixedAd does nothing;
            // any view found is cast to AdView.
            View view = findViewById(R.id.ad_layout_bottom);
            adjustFixedAd(channelId, view);
        }
    }

    private void adjustFixedAd(String channelId, View view) {
        if (view != null) {
            // initialize fixed ads with the given siteId and placementId
            AdView adView = (AdView) view;
            // The site ID depends on whether the screen uses the extra-large layout; placement
            // comes from mAdsPlacement.
            if (Configuration.isXLargeLayout()) {
                adView.setAdSiteID(Configuration.admarvel_siteid_lrg_banner());
            } else {
                adView.setAdSiteID(Configuration.admarvel_siteid_std_banner());
            }
            adView.setAdPlacement(mAdsPlacement);

            //request ads
            adView.createAdView(channelId, "");
        }
    }

    /**
     * Works out how long until the next check is due; for example, with a 10000 ms interval and a
     * stamp taken 4000 ms ago it posts after 6000 ms.
     */
    protected void onCheckStaleData() {
        if (Diagnostics.getInstance().isEnabled(4) ) {
            Diagnostics.d(TAG, "onCheckStaleData");
        }
        // Removing first ensures only one check is ever queued, even when this runs on each
        // resume.
        mHandler.removeCallbacks(mCheckDataStaleness);
        if (mExpiredInterval > 0L) {
            // Calculate expired interval
            long now = new Date().getTime();
            long expired = now - mTimestamp;
            long remaining = mExpiredInterval - expired;
            // An overdue or never-set stamp (mTimestamp 0 gives a huge elapsed time) clamps to 0,
            // so the check runs at once.
            if (remaining < 0) {
                remaining = 0;
            }
            if (Diagnostics.getInstance().isEnabled(4) ) {
                Diagnostics.d(TAG, "postDelayed(mCheckDataStaleness)" +
                        " remaining=" + remaining);
            }
            mHandler.postDelayed(mCheckDataStaleness, remaining);
        }
    }

    /**
     * Default hook run by each periodic check; it only logs a warning, and subclasses override it
     * to refresh their data.
     */
    protected void onHandleCheckStaleData() {
        //TODO base class NOTIMPL
        Diagnostics.w(TAG, "onHandleCheckStateData NOTIMPL");
    }

    public void setActivityLayoutId(int id) {
        mActivityLayoutID = id;
    }

    public int getActivityLayoutId() {
        return mActivityLayoutID;
    }

    //////////////////////////////////////////
    // ISupportProgress methods

    public void onStartProgress(MppServerBase psb) {
        //TODO base stub
    }

    /**
     * No-op defaults; subclasses override the progress callbacks they care about.
     */
    public void onFinishedProgress(MppServerBase psb, int result) {
        //TODO base stub
    }

    public void onCommandCompleted(ISupportSupercall sc) {
        //TODO base stub
    }

    public void onCommandError(ISupportSupercall sc) {
        //TODO base stub
    }

    public void onAccountError(MppServerBase ps) {
        //TODO base stub
    }
}
