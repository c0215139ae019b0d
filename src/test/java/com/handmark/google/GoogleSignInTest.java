package com.handmark.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.handmark.TestApp;
import com.handmark.gateway.Home;
import com.handmark.mpp.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

	@Test
	public void signsInThroughTheGooglePage() throws Exception {
		TestApp.startServers();
		Intent intent = Home.getDialogIntent();
		intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.google.GoogleOAuthLoginController");
		intent.putExtra("LAYOUT_ID", R.layout.webview_progress);
		intent.putExtra("service", GoogleServiceManager.Service.Reader.toString());
		Activity login = TestApp.start(intent);
		GoogleSteps.approveSignIn(login);
		TestApp.idleUntil(() -> login.isFinishing(), 10000);
		assertTrue(GoogleServiceManager.getInstance().isLoggedIn(GoogleServiceManager.Service.Reader));
		assertEquals("reader.fan@gmail.com", GoogleServiceManager.getInstance().getEmail(GoogleServiceManager.Service.Reader));
	}
}
