/*
 * Checks three refusals of the profile dialogs against a store that holds one known user. The
 * anonymous account's name and password are saved first, so the test can show that a refused
 * sign-in left them unchanged. The sign-in screen is opened with the profile screen's switch
 * button and the new-profile screen with its create button. The last part counts setUser requests
 * on the server before and after, which shows that a mismatched password pair is refused locally
 * and never sent.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.handmark.TestApp;
import com.handmark.mpp.data.MppCurrentUser;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the profile dialog refuses: a sign-in without a name or with a wrong password, unequal passwords. */
@RunWith(RobolectricTestRunner.class)
public class ProfileBadInputTest {

	@Test
	public void theDialogRefusesAnEmptyNameAWrongPasswordAndUnequalPasswords() {
		TestApp.startServers();
		ContentServer.getStore().addUser("rita", "tulip7", "rita@example.org");
		Activity home = ProfileSteps.launch();
		// me is the live current-user object, so later reads see whatever the app has written into
		// it.
		MppCurrentUser me = UserCache.getInstance().getCurrentUser();
		String anonymous = me.getUser();
		String password = me.getPassword();
		Activity info = ProfileSteps.openProfileInfo(home);

		// no name: Sign in stays off
		Activity login = ProfileSteps.press(info, R.id.switch_profile);
		ProfileSteps.type(login, R.id.login_password_text, "tulip7");
		// With only a password typed, Sign in stays unclickable; isClickable is read directly
		// because tap would fail the test here.
		assertFalse(login.findViewById(R.id.done_btn).isClickable());
		// a wrong password: the server refuses, the dialog says so and the account stays
		ProfileSteps.type(login, R.id.login_username_text, "rita");
		ProfileSteps.type(login, R.id.login_password_text, "tulip8");
		// The password typed differs from the stored one, so the server refuses the sign-in.
		ProfileSteps.tap(login, R.id.done_btn);
		ProfileSteps.expectAlert(home.getString(R.string.login_failure_message));
		assertFalse(login.isFinishing());
		assertEquals(anonymous, me.getUser());
		assertEquals(password, me.getPassword());
		login.findViewById(R.id.cancel_btn).performClick();
		assertTrue(login.isFinishing());

		// a new profile whose passwords differ is not sent
		int sent = ContentServer.getRequestCount("setUser");
		Activity create = ProfileSteps.press(info, R.id.create_profile);
		ProfileSteps.type(create, R.id.name_text, "nora");
		ProfileSteps.type(create, R.id.email_text, "nora@example.org");
		ProfileSteps.type(create, R.id.password_text, "lark42");
		ProfileSteps.type(create, R.id.confirm_password_text, "lark24");
		ProfileSteps.tap(create, R.id.done_btn);
		ProfileSteps.expectAlert(home.getString(R.string.passwords_do_not_match));
		// The idle gives any request time to be sent before the count is compared.
		TestApp.idleFor(300);
		assertEquals(sent, ContentServer.getRequestCount("setUser"));
		// The store has no such user either, so nothing was created by some other request.
		assertFalse(ContentServer.getStore().getUserNames().contains("nora"));
	}
}
