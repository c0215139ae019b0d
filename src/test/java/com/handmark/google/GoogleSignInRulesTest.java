/*
 * Starts the Google sign-in screen directly, as the app does for an expired token, with a refresh
 * token the Google server rejects. The screen must then fall back to Google's sign-in page. When
 * the page's callback reports access_denied, the screen must close and leave Reader signed out.
 */
package com.handmark.google;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.handmark.TestApp;
import com.handmark.gateway.Home;
import com.handmark.google.GoogleServiceManager.Service;
import com.handmark.mpp.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInRulesTest {

	@Test
	public void aRejectedRefreshTokenFallsBackToThePageAndARefusalSignsNobodyIn() {
		// Only the servers are started here; Home is never launched, because the sign-in intent is
		// built by hand below.
		TestApp.startServers();
		// the sign-in as an expired token opens it, with a refresh token Google no longer knows
		Intent intent = Home.getDialogIntent();
		intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.google.GoogleOAuthLoginController");
		intent.putExtra("LAYOUT_ID", R.layout.webview_progress);
		intent.putExtra("service", Service.Reader.toString());
		intent.putExtra("email", GoogleSteps.ACCOUNT);
		// This refresh token is one the Google server no longer accepts.
		intent.putExtra("refreshToken", "refresh-revoked");
		Activity login = TestApp.start(intent);

		WebView page = (WebView) login.findViewById(R.id.WebView01);
		// A URL being loaded shows that the refresh failed and the screen turned to the sign-in
		// page.
		TestApp.idleUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 10000);
		String url = shadowOf(page).getLastLoadedUrl();
		// The page must be Google's OAuth authorization endpoint with the app's client id and
		// offline access, which requests a refresh token.
		assertTrue(url, url.startsWith("https://accounts.google.com/o/oauth2/auth?")
				&& url.contains("client_id=local-google-client") && url.contains("access_type=offline"));
		assertTrue(login.findViewById(R.id.progress).getVisibility() == View.VISIBLE);
		assertFalse(login.isFinishing());

		// the user refuses on Google's page
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://localhost/oauth2callback?error=access_denied");
		assertTrue(login.isFinishing());
		assertFalse(GoogleServiceManager.getInstance().isLoggedIn(Service.Reader));
	}
}
