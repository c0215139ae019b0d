/*
 * Checks the rows of linked services on the profile screen. Before launch, AppSettings records an
 * Instapaper user, so that row offers Log out while the others offer sign-in. Tapping the
 * signed-in row signs out in place. Tapping a signed-out row starts another controller, and the
 * ACTIVITYCONTROLLER extra of the started intent tells which one. row joins a row's two labels,
 * and started taps a row and returns the intent the app asked for.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.instapaper.InstapaperSDK;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The profile screen's services: each row says whether it is signed in, and signs in or out. */
@RunWith(RobolectricTestRunner.class)
public class LinkedAccountsTest {

	@Test
	public void eachServiceRowShowsItsStateAndSignsInOrOut() {
		TestApp.startServers();
		// signed in to Instapaper before
		AppSettings.getInstance().setInstapaperUser("reader@example.org");
		Activity home = ProfileSteps.launch();
		Activity info = ProfileSteps.openProfileInfo(home);

		assertEquals("Facebook: Log in", row(info, R.id.btn_facebook));
		assertEquals("Twitter: Sign in", row(info, R.id.btn_twitter));
		// (a medium phone names the account alone)
		assertEquals("reader@example.org: Log out", row(info, R.id.btn_instapaper));
		assertEquals("Google: Log in", row(info, R.id.btn_google));

		// Instapaper signs out at once
		info.findViewById(R.id.btn_instapaper).findViewById(R.id.overlay).performClick();
		assertFalse(InstapaperSDK.isLoggedIn());
		// After signing out, the row falls back to the service name and offers Log in.
		assertEquals("Instapaper: Log in", row(info, R.id.btn_instapaper));

		// the others open their sign-in screens
		Intent twitter = started(info, R.id.btn_twitter);
		assertEquals("com.handmark.twitter.TwitterLogin", twitter.getStringExtra("ACTIVITYCONTROLLER"));
		// getIntExtra returns the default 0 when LAYOUT_ID is missing, so this also checks that
		// the extra is present.
		assertEquals(R.layout.gateway_twitter_login, twitter.getIntExtra("LAYOUT_ID", 0));
		Intent facebook = started(info, R.id.btn_facebook);
		assertEquals("com.handmark.facebook.FacebookSimpleController", facebook.getStringExtra("ACTIVITYCONTROLLER"));
		Intent google = started(info, R.id.btn_google);
		assertEquals("com.handmark.google.GoogleOAuthLoginController", google.getStringExtra("ACTIVITYCONTROLLER"));
		assertEquals("Reader", google.getStringExtra("service"));
		// The Instapaper row now starts a sign-in only because it was signed out above, so this
		// step must come after the sign-out.
		Intent instapaper = started(info, R.id.btn_instapaper);
		assertEquals("com.handmark.instapaper.InstapaperLogin", instapaper.getStringExtra("ACTIVITYCONTROLLER"));

		info.findViewById(R.id.cancel_btn).performClick();
		// isFinishing turns true as soon as finish is called, so no idling is needed before the
		// check.
		assertTrue(info.isFinishing());
	}

	// a service row: its label and the action it offers
	private static String row(Activity info, int id) {
		View row = info.findViewById(id);
		// text holds the row's label and text2 its action; the joined result reads like "Twitter:
		// Sign in".
		return ((TextView) row.findViewById(R.id.text)).getText() + ": " + ((TextView) row.findViewById(R.id.text2)).getText();
	}

	private static Intent started(Activity info, int row) {
		// The overlay inside the row takes the click; nextStarted hands back the intent without
		// starting it, so the sign-in screens never run.
		info.findViewById(row).findViewById(R.id.overlay).performClick();
		return TestApp.nextStarted();
	}
}
