package com.handmark.google;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.handmark.mpp.dev.R;

import java.net.HttpURLConnection;
import java.net.URL;

/** What the user does on Google's pages, which the WebView can't show here. */
final class GoogleSteps {

	private GoogleSteps() {
	}

	/**
	 * The sign-in page the WebView was sent to, approved as its user would: the page's answer (a
	 * redirect to the app's callback with a code, and a cookie naming the account) reaches the
	 * WebView as the browser would deliver it.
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
	}
}
