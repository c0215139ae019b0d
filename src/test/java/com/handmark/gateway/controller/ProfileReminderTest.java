/*
 * Exercises the forgotten-password mode of the sign-in screen. Tapping the dialog message swaps in
 * the forgot-password screen and relabels Done as Send, which stays off until an email is typed.
 * An unknown address brings a failure alert and leaves the mode on. The known address makes the
 * server count one reminder for that user, and the screen returns to sign-in without closing.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import localserver.ContentServer;
import localserver.ContentStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the sign-in screen, a user who forgot her password asks for a reminder by email. */
@RunWith(RobolectricTestRunner.class)
public class ProfileReminderTest {

	@Test
	public void aReminderGoesToTheProfileWithThatEmail() {
		TestApp.startServers();
		ContentStore store = ContentServer.getStore();
		store.addUser("rita", "tulip7", "rita@example.org");
		Activity home = ProfileSteps.launch();

		Activity login = ProfileSteps.press(ProfileSteps.openProfileInfo(home), R.id.switch_profile);
		login.findViewById(R.id.login_dialog_message).performClick();
		assertEquals(View.VISIBLE, login.findViewById(R.id.forgot_password_screen).getVisibility());
		assertEquals(home.getString(R.string.send), ProfileSteps.text(login, R.id.done_btn));
		// With the email field empty, Send is not clickable.
		assertFalse(login.findViewById(R.id.done_btn).isClickable());

		// an address no profile has
		ProfileSteps.type(login, R.id.login_email_text, "nobody@example.org");
		ProfileSteps.tap(login, R.id.done_btn);
		ProfileSteps.expectAlert(home.getString(R.string.i_forgot_failure));
		// After the failure the forgot-password screen stays, so the address can be typed again.
		assertEquals(View.VISIBLE, login.findViewById(R.id.forgot_password_screen).getVisibility());

		ProfileSteps.type(login, R.id.login_email_text, "rita@example.org");
		ProfileSteps.tap(login, R.id.done_btn);
		// The return of the login screen marks the end of the request; the reminder count is read
		// only after it.
		TestApp.idleUntil(() -> login.findViewById(R.id.login_screen).getVisibility() == View.VISIBLE, 10000);
		// Exactly one reminder: the failed attempt for the unknown address counted toward no one.
		assertEquals(1, store.getRemindersSent("rita"));
		assertEquals(View.GONE, login.findViewById(R.id.forgot_password_screen).getVisibility());
		assertEquals(home.getString(R.string.sign_in), ProfileSteps.text(login, R.id.done_btn));
		assertFalse(login.isFinishing());
	}
}
