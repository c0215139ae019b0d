/*
 * Loads an article's external page into one shared WebView and reports rendered pictures to a
 * listener. requestWebPage wraps the article in a runnable and posts it to a Handler. When it
 * runs, the runnable picks the tweeted link for Twitter items or the full story link otherwise. It
 * then installs itself as picture listener along with the stored clients, and loads that URL.
 * Requests do nothing until setWebView supplies a WebView. The Handler object also serves as the
 * lock around WebView swaps, requests and picture callbacks.
 */
package com.handmark.gateway.widget;

import android.content.Context;
import android.graphics.Picture;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.twitter.TwitterItem;

public class WebPageRequester extends WebViewClient {

    private final static String TAG = "WebPageRequester";
    private final static String CLASSNAME_TWITTERITEM = TwitterItem.class.getName();
    private static WebPageRequester _singleInstance = null;
    
    class MyHandler extends Handler {
    	public MyHandler() {

    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
    		try {
    			super.handleMessage(msg);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Built with no Looper, so posted runnables run on the thread that first called getInstance.
     * The object is also the monitor for every synchronized block here.
     */
    private MyHandler mHandler = new MyHandler();
    private WebView mWebview = null;
    private WebViewClient mWebviewClient = null;
    private WebChromeClient mWebchromeClient = null;
    /**
     * Holds the most recently posted runnable so stop can remove it from the queue if it has not
     * yet run.
     */
    private Runnable mCurRunnable = null;
    
    class WebviewRunnable implements Runnable, WebView.PictureListener {
    	
    	BaseItem mArticle = null;
    	String mBasePage = "";
    	WebviewPictureListener mListener;
    	/**
    	 * Counts pictures for this request only; a new request starts again at zero.
    	 */
    	private int mNewPictures = 0;
    	
    	public WebviewRunnable(BaseItem article, String basepage, WebviewPictureListener listener) {
    		mArticle = article;
    		mBasePage = basepage;
    		mListener = listener;
    	}
    	
		@Override
		public void run() {
			// A WebView cleared after posting turns the runnable into a no-op.
			if (mWebview != null) {				
				String baseUrl = null;
				if (mArticle.isTwitter()) {					
		        	TwitterItem twItem = null;
		        	if (mArticle.getClassName().equals(CLASSNAME_TWITTERITEM)) {	
		        		twItem = (TwitterItem) mArticle;
		        	} else {
		        		twItem = (TwitterItem) mArticle.getParsedContent("twitter");
		        	}
		        	
		        	// A Twitter item without a tweet link leaves baseUrl null, so nothing is
		        	// loaded.
		        	if (twItem != null && twItem.hasTweetLink()) {
		        		baseUrl = twItem.getTweetedLink();
		        	}
				} else {
					baseUrl = mArticle.getFullStoryLink();
				}
				
				if (baseUrl != null) {
					// Each runnable installs itself as the picture listener, so the request that
					// ran last receives the pictures. The clients are applied here, not when their
					// setters are called.
					mWebview.setPictureListener(this);
	        		mWebview.setWebViewClient(mWebviewClient);
	        		mWebview.setWebChromeClient(mWebchromeClient);
					// Clears history so earlier pages do not remain in the WebView's back list.
					mWebview.clearHistory();

					if (Diagnostics.getInstance().isEnabled(4)) {
						Diagnostics.d(TAG, "loadDataWithBaseURL - " + baseUrl);
					}
					
					mWebview.loadUrl(baseUrl);
				}				
			}			
		}
		
	    @Override
	    public void onNewPicture(WebView view, Picture pict) {
	    	
	    	synchronized (mHandler) {
	    		// Pictures are reported only while the WebView is not visible. Calls made while it
	    		// is visible do not advance the counter.
	    		if (mWebview == null || mWebview.getVisibility() == View.VISIBLE) {
	    			return;
	    		}
	    		
	    		if (Diagnostics.getInstance().isEnabled(5)) {
	    			Diagnostics.v(TAG, "onNewPicture(), " + mNewPictures);
	    		}
	    		// the first picture is skipped
	    		if (mNewPictures > 0) {
	    			// Zero-sized pictures are skipped but still counted.
	    			if (pict.getHeight() != 0 &&pict.getWidth() != 0) {
	    				if (mListener !=null) {
	    					mListener.onNewPicture(mArticle, pict);
	    				}
	    			}	    			
	    		}
    			mNewPictures++;
	    	}
	    }
    };
    
	/**
	 * Created lazily on the first call and reused afterwards.
	 */
	public static WebPageRequester getInstance() {
		if (_singleInstance == null) {
			_singleInstance = new WebPageRequester();
		}
		return _singleInstance;
	}

	private WebPageRequester() {
		
	}
	
	/**
	 * Stops any load, blanks the page and drops the pending runnable. It does nothing when no
	 * WebView is set.
	 */
	public void stop() {
		if (mWebview != null) {
			mWebview.stopLoading();
			mWebview.clearView();
			mWebview.loadUrl("about:blank");
			if (mCurRunnable != null) {
				mHandler.removeCallbacks(mCurRunnable);
				mCurRunnable = null;
			}
		}
	}

	public void setWebView(WebView webview) {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.e(TAG, "setWebView");
			if (webview == null) {
				Diagnostics.e(TAG, "webview == null");
			}
		}

    	// Under the shared lock, the previous WebView is stopped before the new one is configured
    	// and stored. Passing null detaches it.
    	synchronized (mHandler) {
    		stop();
    		if (webview != null) {
    			webview.getSettings().setJavaScriptEnabled(true);
    			webview.getSettings().setPluginsEnabled(true);
    			webview.getSettings().setUseWideViewPort(true);
    			webview.getSettings().setLoadWithOverviewMode(true);
    			
    			// Geolocation support
    			webview.getSettings().setGeolocationEnabled(true);
    			
    			// HTML5 "local storage" support
    			webview.getSettings().setDomStorageEnabled(true);
    			
    			// HTML5 Application Cache support
    			webview.getSettings().setAppCacheEnabled(true);
    			
    	        // HTML5 Database storage support
				webview.getSettings().setDatabaseEnabled(true);
				
				// Stores HTML5 database storage in the app-private "database" directory.
				String dbPath = webview.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
				webview.getSettings().setDatabasePath(dbPath);     			
    		}
    		
    		mWebview = webview;
    	}
    }
	
	public void setWebViewClient(WebViewClient webviewClient) {
		mWebviewClient = webviewClient;
	}
	
	public void setWebChromeClient(WebChromeClient webchromeClient) {
		mWebchromeClient =  webchromeClient;
	}
    
	/**
	 * A new request replaces mCurRunnable but does not remove earlier queued runnables, so each
	 * still loads in turn and the last one wins.
	 */
	public void requestWebPage(BaseItem article, String basepage, WebviewPictureListener listener) {
		if (Diagnostics.getInstance().isEnabled(4)) {
			Diagnostics.d(TAG, "requestWebPage - " + article);
		}
    	synchronized (mHandler) {
    		mCurRunnable = new WebviewRunnable(article, basepage, listener);	
    		mHandler.post(mCurRunnable);
    	}
	}
}
