/*
 * Shared steps for the Google tests: launching past the prompts, tapping guide rows, approving a
 * sign-in and finding an item's pane. approveSignIn stands in for the user on Google's page by
 * fetching the loaded URL itself and handing the redirect to the WebView client. openReaderChannel
 * chains launch, two taps and a sign-in. pane and pressItem search the viewer's current page for
 * an item by its exact title.
 */
package com.handmark.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.widget.ContentViewGroup;

import java.net.HttpURLConnection;
import java.net.URL;

/** The steps the Google tests share, and what the user does on Google's pages (which the WebView can't show here). */
final class GoogleSteps {

	static final String ACCOUNT = "reader.fan@gmail.com";

	private GoogleSteps() {
	}

	/** Starts the app of a user who has accepted the terms, and waits for the channel guide. */
	static Activity launch() {
		// Marking the welcome as shown and the terms as accepted keeps those prompts from opening
		// over Home.
		AppSettings.getInstance().setWelcomeShown(true);
		AppSettings.getInstance().setTermsConditionsAccepted();
		Activity home = TestApp.launch();
		// The guide is ready once its top folders have children.
		TestApp.idleUntil(() -> ((ViewGroup) home.findViewById(R.id.top_folders)).getChildCount() > 0, 10000);
		return home;
	}

	/** Taps a row of the guide or of a folder, and starts what it opens. */
	static Activity tap(Activity screen, String title) {
		TestApp.overlay(screen.getWindow().getDecorView(), title, R.id.overlay).performClick();
		return TestApp.startNext();
	}

	/**
	 * The sign-in page the WebView was sent to, approved as its user would: the page's answer (a
	 * redirect to the app's callback with a code, and a cookie naming the account) reaches the
	 * WebView as the browser would deliver it. Waits until the sign-in screen closes.
	 */
	static void approveSignIn(Activity login) throws Exception {
		// The sign-in screen must already have loaded a page, because that URL is fetched here.
		WebView webView = (WebView) login.findViewById(R.id.WebView01);
		String page = shadowOf(webView).getLastLoadedUrl();
		HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
		// Redirects are not followed, so the 302 and its Location header can be read directly.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		String callback = c.getHeaderField("Location");
		// The account cookie is stored for Google's domain as the browser would have stored it.
		CookieManager.getInstance().setCookie("https://accounts.google.com", c.getHeaderField("Set-Cookie"));
		c.disconnect();
		// Reporting the finished callback URL is how the sign-in screen learns the code.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, callback);
		TestApp.idleUntil(() -> login.isFinishing(), 10000);
	}

	/**
	 * Opens the Reader channel from the guide's News folder: it asks for the Google sign-in, which
	 * the user approves; waits until the channel shows the item.
	 */
	static Activity openReaderChannel(String title) throws Exception {
		// Taps News and then Google Reader. The channel asks for a sign-in through a started
		// activity, which is approved here.
		Activity viewer = tap(tap(launch(), "News"), "Google Reader");
		approveSignIn(TestApp.startWhenAsked());
		TestApp.idleUntil(() -> pane(currentPage(viewer), title) != null, 10000);
		return viewer;
	}

	/** The page of the channel the viewer shows now. */
	static View currentPage(Activity viewer) {
		return ((ContentViewGroup) viewer.findViewById(R.id.content_layout)).getCurrentScreenView();
	}

	/** The pane overlay showing an item's title (what a user presses), or null. */
	static View pane(View view, String title) {
		// When a TextView's text matches the title exactly, this walks up its ancestors and
		// returns the overlay from the nearest one that contains a gateway_pane_overlay.
		if (view instanceof TextView && title.equals(String.valueOf(((TextView) view).getText()))) {
			for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
				if (v.findViewById(R.id.gateway_pane_overlay) != null) {
					return v.findViewById(R.id.gateway_pane_overlay);
				}
			}
		}
		// Otherwise the children are searched depth-first and the first match is returned; null
		// means no match anywhere below.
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
		// The failure message lists the page's texts so that a missing title can be diagnosed.
		assertNotNull(title + " not in " + TestApp.texts(currentPage(viewer)), pane);
		pane.performLongClick();
		TestApp.idleFor(100);
		// The popover is the latest popup window the long press opened.
		return shadowOf(viewer.getApplication()).getLatestPopupWindow().getContentView();
	}
}
