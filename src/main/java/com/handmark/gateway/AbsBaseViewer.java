/*
 * Base activity for the viewer screens. In onCreate it reads device size, density and orientation
 * flags from Configuration. It keeps Configuration pointed at this activity from creation until
 * onPause, and on destroy it saves the item and group caches and may show an interstitial ad.
 * Channel subscribe and unsubscribe calls run on their own threads and report to MyHandler, which
 * posts error dialogs with a retry button, or list refreshes, onto its own thread. The click
 * listeners and controller callback are null here and are assigned by subclasses such as
 * BaseViewer, which also override the empty hooks.
 */
package com.handmark.gateway;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;

import com.handmark.gateway.widget.GatewayChannelOverlay;
import com.handmark.gateway.widget.GatewayPaneOverlay;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EnclosureImageCache;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppChannelSub;
import com.handmark.mpp.server.MppChannelUnsub;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;
import com.handmark.mpp.util.Utils;
import com.handmark.quickaction.QuickActionPopover;

public class AbsBaseViewer extends Activity {

    private static final String TAG = "AbsBaseViewer";

    /**
     * Device class and screen flags, read once in onCreate from Configuration and used by
     * subclasses to pick sizes.
     */
    protected boolean mIsLargeDevice;
    protected boolean mIsXLargeDevice;
    protected boolean mIsTabletDevice;
    protected boolean mIsPortrait;
    protected boolean mIsMediumPhone;
    protected boolean mIsMediumDensity;
    protected boolean mIsXHighDensity;

    protected boolean mIsFromGuide = true;
    /**
     * Set when the user leaves through back or exit while interstitials are enabled; onDestroy
     * then asks AdvertisingCache to show an interstitial for mChannelId.
     */
    protected boolean mShowInterstitialAd = false;
    protected boolean mInterstitialsEnabled = true;

    /**
     * Created during construction, so it is bound to the thread building the activity (the main
     * thread), and everything it posts runs there.
     */
    protected MyHandler mHandler = new MyHandler();
    /**
     * Empty until a subclass sets it; it keys the interstitial ad request and the default channel
     * lookup.
     */
    protected String mChannelId = "";

    /**
     * Null in this class; a subclass constructor assigns these before any view is wired to them.
     */
    protected ActivityControllerCallback mActivityController;
    protected View.OnClickListener mOnClickTitle;
    protected View.OnClickListener mOnClickSearch;
    protected View.OnClickListener mOnClickExit;
    protected View.OnClickListener mOnClickBackground;
    protected View.OnClickListener mOnClickLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and again in onResume, and cleared in onPause, so Configuration holds
        // this activity only while it is being created or is in the foreground.
        Configuration.setActivityContext(this);

        mIsLargeDevice = Configuration.isLargeLayout();
        mIsXLargeDevice = Configuration.isXLargeLayout();
        // Tablet means either large or extra-large layout, e.g. an extra-large screen gives true
        // even when mIsLargeDevice is false.
        mIsTabletDevice = mIsLargeDevice || mIsXLargeDevice;
        mIsPortrait = Configuration.isPortrait();
        mIsMediumPhone = Configuration.isMediumPhone();
        mIsMediumDensity = Configuration.isMediumDensity();
        mIsXHighDensity = Configuration.isXHighDensity();

        // Use alpha for graphics
        final Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        // requestWindowFeature must be called before any content view is set, so subclasses have
        // to call super.onCreate before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each onStart opens an EventLog session that onStop closes, so a session spans the time
        // the activity is started.
        EventLog.startSession(this);
    }

    @Override
    protected void onResume() {

        Configuration.setActivityContext(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Any open quick-action popover is dismissed before the activity leaves the foreground.
        QuickActionPopover.dismissPopover();

        Configuration.setActivityContext(null);

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Both overlay widget classes drop their static state once this screen is stopped.
        GatewayChannelOverlay.clearStatics();
        GatewayPaneOverlay.clearStatics();
        EventLog.endSession(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The ad request comes only after the user chose to leave through back or exit.
        if (mShowInterstitialAd) {
            AdvertisingCache.getInstance().showInterstitialAd(mChannelId);
        }
        // Items and groups are written to cache before the enclosure image cache is cleared and
        // the activity is released.
        ItemsDataCache.SaveToCache(true);
        GroupDataCache.SaveToCache();
        EnclosureImageCache.getInstance().clear();

        super.onDestroy();
    }

    /**
     * Kept as an override point; BaseViewer adds the about and app-details visibility flags here.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for keys handled here. Back counts as handled only when onBackKeyPressed
        // says so; otherwise it goes to the platform's default handling.
        boolean retval = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && onBackKeyPressed()) {
            // handled, do nothing
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // The search key runs the search listener with a null view, so that listener must not
            // read its argument, and a subclass must have set mOnClickSearch.
            mOnClickSearch.onClick(null);
        } else {
            // we don't need to handle the key, pass it back up to the base class for default behavior
            retval = super.onKeyDown(keyCode,  event);
        }
        
        return retval;
    }
    
    /**
     * The base version never consumes the key: it returns false so the default back handling runs,
     * but first marks an interstitial as due when interstitials are enabled. Subclasses override
     * it to close their own panels first.
     */
    public boolean onBackKeyPressed() {
        boolean retval = false;
        
        if (mInterstitialsEnabled) mShowInterstitialAd = true;
        
        return retval;
    }

    /**
     * Given to MppChannelSub and MppChannelUnsub as their progress listener; any UI work it does
     * goes through post, so it runs on this handler's thread.
     */
    public class MyHandler extends Handler implements ISupportProgress {

        public void onStartProgress(MppServerBase ps) {
        }

        public void onFinishedProgress(final MppServerBase ps, int completionCode) {
            // Once the activity is finishing, the result is dropped, so no toast or dialog is
            // attached to a closing window.
            if (isFinishing()) {
                Diagnostics.e(TAG, "Activity is gone. onFinishedProgress aborting.");
                return;
            }

            // A completion code of 503 posts the network-unavailable toast; this check is separate
            // from the error check below, so one call can trigger both.
            if (completionCode == 503) {
                post(Utils.getNetworkUnavailableToast(AbsBaseViewer.this));
            }
            // An error response wins over the subscribe and unsubscribe refresh. A non-empty
            // message is shown with Retry and Cancel; a null or empty one is ignored.
            if (ps.isResponeError()) {
                final String message = ps.getResponeString();
                if (message != null && message.length() > 0) {
                    post(new Runnable() {
                        public void run() {
                            try {
                                new AlertDialog.Builder(AbsBaseViewer.this).setTitle(R.string.error_title).setMessage(message)
                                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                // Retry reruns the same server call object on a new
                                                // thread, so its result comes back through this
                                                // handler again.
                                                new Thread(ps).start();
                                            }
                                        }).setNegativeButton(R.string.cancel, null).show();
                            } catch (Exception e) {
                                // Any exception from building or showing the dialog is only
                                // logged.
                                Diagnostics.e(TAG, e.getMessage());
                            }
                        }
                    });
                }
            } else if ((ps.getCallId() == SuperCallConstants.MppChannelSub)) {
                // A successful subscribe or unsubscribe refreshes the list through the
                // updateListAdapter hook on the handler thread.
                post(new Runnable() { public void run() { updateListAdapter(); } });
            } else if ((ps.getCallId() == SuperCallConstants.MppChannelUnsub)) {
                post(new Runnable() { public void run() { updateListAdapter(); } });
            }
        }

        public void onCommandCompleted(ISupportSupercall sc) {
            // do nothing
        }

        public void onCommandError(ISupportSupercall sc) {
            // do nothing
        }

        public void onAccountError(MppServerBase ps) {
            // do nothing
        }
    }

    /**
     * Empty hook, called after every scroll state change.
     */
    protected void hideSoftInput() {

    }

    /**
     * The call runs on a new thread and reports to mHandler; nothing here waits for it.
     */
    protected void subscribeChannel(String channelid) {
        MppChannelSub ps = new MppChannelSub(mHandler, channelid);
        new Thread(ps).start();
    }

    protected void unsubscribeChannel(String channelid) {
        MppChannelUnsub ps = new MppChannelUnsub(mHandler, channelid);
        new Thread(ps).start();
    }

    protected void updateListAdapter() {
    }

    protected void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Forwards scroll state changes to the overridable onScrollStateChanged hook, then hides the
     * soft input; onScroll does nothing.
     */
    protected AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        public void onScroll(AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        }

        public void onScrollStateChanged(AbsListView view, final int scrollState) {
            AbsBaseViewer.this.onScrollStateChanged(view, scrollState);
            hideSoftInput();
        }
    };

    /**
     * Default cache for channel lookups such as showChannelInfo; subclasses may return another
     * one.
     */
    protected GroupDataCache getChannelCache() {
        return GroupDataCache.getInstance();
    }

}
