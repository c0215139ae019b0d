/*
 * Uses the profile's linked-accounts row to log in first with a wrong password and then the right
 * one, checking the SDK after each attempt. It then reopens the profile to find the account name
 * and a log-out label. Each attempt starts a new login activity from the same row.
 */
package com.handmark.facebook;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signing in to Facebook from the profile's linked accounts. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

	@Test
	public void aWrongPasswordLeavesTheUserOutTheRightOneSignsIn() {
		Activity home = TestApp.launchPastPrompts();
		View row = FacebookSteps.openProfile(home).findViewById(R.id.btn_facebook);
		assertTrue(TestApp.texts(row).contains(home.getString(R.string.log_in)));

		row.findViewById(R.id.overlay).performClick();
		Activity login = TestApp.startNext();
		// The login activity finishes even when the password is refused; the state is checked
		// after it closes.
		FacebookSteps.logIn(FacebookSteps.EMAIL, "wrong");
		TestApp.idleUntil(login::isFinishing, 5000);
		assertFalse(FacebookSDK.isLoggedIn());

		row.findViewById(R.id.overlay).performClick();
		TestApp.startNext();
		FacebookSteps.logIn(FacebookSteps.EMAIL, FacebookSteps.PASSWORD);
		// The wait is for the account name to become non-empty, up to 5 seconds, not for the login
		// screen to close.
		TestApp.idleUntil(() -> FacebookSDK.getMyName().length() > 0, 5000);
		assertTrue(FacebookSDK.isLoggedIn());

		// the profile, opened again, names the account and offers to log out
		List<String> texts = TestApp.texts(FacebookSteps.openProfile(home).findViewById(R.id.btn_facebook));
		assertTrue(texts.toString(), texts.toString().contains("Pat Reader") && texts.contains(home.getString(R.string.log_out)));
	}
}
