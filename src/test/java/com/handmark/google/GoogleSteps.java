package com.handmark.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.gateway.ChannelViewer;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppNewUser;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.widget.ContentViewGroup;

import java.net.HttpURLConnection;
import java.net.URL;

import localserver.ContentServer;

/** The steps the Google tests share, and what the user does on Google's pages (which the WebView can't show here). */
final class GoogleSteps {

	static final String READER_CHANNEL = "1040";
	static final String ACCOUNT = "reader.fan@gmail.com";

	private GoogleSteps() {
	}

	/**
	 * The sign-in page the WebView was sent to, approved as its user would: the page's answer (a
	 * redirect to the app's callback with a code, and a cookie naming the account) reaches the
	 * WebView as the browser would deliver it. Waits until the sign-in screen closes.
	 */
	static void approveSignIn(Activity login) throws Exception {
		WebView webView = (WebView) login.findViewById(R.id.WebView01);
		String page = shadowOf(webView).getLastLoadedUrl();
		HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		String callback = c.getHeaderField("Location");
		CookieManager.getInstance().setCookie("https://accounts.google.com", c.getHeaderField("Set-Cookie"));
		c.disconnect();
		shadowOf(webView).getWebViewClient().onPageFinished(webView, callback);
		TestApp.idleUntil(() -> login.isFinishing(), 10000);
	}

	/**
	 * Starts the app with the Reader channel among the favourites and opens it: the channel asks
	 * for the Google sign-in, which the user approves; waits until the channel shows the text.
	 */
	static ChannelViewer openReaderChannel(String text) throws Exception {
		Activity home = TestApp.launch();
		CustomDataManager.initialize();
		new MppNewUser(null, false, false).run();
		ContentServer.getStore().addToLineup(UserCache.getInstance().getCurrentUser().getUser(), READER_CHANNEL);
		new MppRSS(null, false).run();
		Intent intent = new Intent(home, ChannelViewer.class);
		intent.putExtra("CHANNELID", READER_CHANNEL);
		intent.putExtra("BOOKMARKID", "G000");
		intent.putExtra("CACHETOUSE", 0);
		ChannelViewer viewer = (ChannelViewer) TestApp.start(intent);
		TestApp.idleFor(500);
		approveSignIn(TestApp.startNext());
		TestApp.idleUntil(() -> pane(currentPage(viewer), text) != null, 10000);
		return viewer;
	}

	/** The page of the channel the viewer shows now. */
	static View currentPage(Activity viewer) {
		return ((ContentViewGroup) viewer.findViewById(R.id.content_layout)).getCurrentScreenView();
	}

	/** The pane overlay showing an item's title (what a user presses), or null. */
	static View pane(View view, String title) {
		if (view instanceof TextView && title.equals(String.valueOf(((TextView) view).getText()))) {
			for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
				if (v.findViewById(R.id.gateway_pane_overlay) != null) {
					return v.findViewById(R.id.gateway_pane_overlay);
				}
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = pane(((ViewGroup) view).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Long-presses the item's pane and returns the popover it opens. */
	static View pressItem(Activity viewer, String title) {
		View pane = pane(currentPage(viewer), title);
		assertNotNull(title + " not in " + TestApp.texts(currentPage(viewer)), pane);
		pane.performLongClick();
		TestApp.idleFor(100);
		return shadowOf(viewer.getApplication()).getLatestPopupWindow().getContentView();
	}
}
