/*
 * Opens the Twitter sign-in screen from the profile and submits a wrong password. It checks the
 * refusal: the alert text, the hidden progress indicator, the SDK still unauthorized and the
 * screen still open. It then submits the right password on that same screen. Success is checked
 * both in TwitterSDK's state and in the local server's store, where the default "Follow us" choice
 * must have made pat follow newsdesk.
 */
package com.handmark.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import localserver.TwitterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signing in to Twitter from the profile: a wrong password is refused, then the right one. */
@RunWith(RobolectricTestRunner.class)
public class TwitterSignInTest {

	@Test
	public void wrongPasswordIsRefusedThenTheAccountSignsInAndFollowsUs() {
		Activity home = TwitterSteps.launch();
		final Activity login = TwitterSteps.openSignIn(home);
		// the button waits for both fields
		assertFalse(login.findViewById(R.id.login_btn).isClickable());

		TwitterSteps.submit(login, "pat", "wrong");
		// The alert comes only after the server has answered, so the test waits for it before
		// reading it.
		TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(TestApp.texts(alert.getWindow().getDecorView()).contains(login.getString(R.string.login_failure_message)));
		assertEquals(View.GONE, login.findViewById(R.id.action_progress).getVisibility());
		assertFalse(TwitterSDK.isAuthorized());
		// The screen must stay open after a refusal, because the second submit below reuses the
		// same login activity.
		assertFalse(login.isFinishing());
		alert.dismiss();

		// "Follow us" is ticked by default
		TwitterSteps.submit(login, "pat", "tweetpass");
		TestApp.idleUntil(login::isFinishing, 10000);
		assertTrue(TwitterSDK.isAuthorized());
		assertEquals("pat", TwitterSDK.getLoggedInScreenName());
		// The follow and the full name arrive after the sign-in itself, so each is awaited rather
		// than asserted at once.
		TestApp.idleUntil(() -> TwitterServer.getStore().isFollowing("pat", "newsdesk"), 5000);
		TestApp.idleUntil(() -> "Pat Reader".equals(TwitterSDK.getMyFullName()), 5000);
	}
}
