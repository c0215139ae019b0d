/*
 * Signs in, then ends the user's sessions in the local Graph store so the next feed request fails
 * with a session error. Opening the Facebook channel must then start the sign-in controller and
 * leave the SDK signed out.
 */
package com.handmark.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.handmark.TestApp;

import localserver.GraphServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A session the service has ended: the feed's answer signs the user out, and the channel asks to sign in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSessionEndedTest {

	@Test
	public void theChannelAsksToSignInAgain() {
		Activity home = TestApp.launchPastPrompts();
		FacebookSteps.signIn(home);
		GraphServer.getStore().endSessions("100001");

		FacebookSteps.openChannel(home, "Misc", "Facebook", null);
		Intent[] next = new Intent[1];
		// The one-slot array lets the lambda keep the intent it polled. The wait ends when one has
		// started, for up to 15 seconds.
		TestApp.idleUntil(() -> (next[0] = TestApp.nextStarted()) != null, 15000);
		// The controller is named in the ACTIVITYCONTROLLER string extra.
		assertEquals("com.handmark.facebook.FacebookSimpleController", next[0].getStringExtra("ACTIVITYCONTROLLER"));
		assertFalse(FacebookSDK.isLoggedIn());
	}
}
