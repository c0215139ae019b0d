/*
 * Signs an anonymous install in to a profile made on the server, whose lineup holds one channel.
 * Before sign-in the pages lack that channel, and the profile screen hides Edit and offers Sign
 * in. ContentServer.failNext makes the first setUser request fail, so the first tap shows the
 * failure alert and leaves the account and pages as they were. The second tap succeeds: the
 * current user takes the profile's name, password and email, and the pages reload with the
 * lineup's channel. The profile screen is then reopened to see its signed-in state.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.handmark.TestApp;
import com.handmark.mpp.data.MppCurrentUser;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;

import localserver.ContentServer;
import localserver.ContentStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Signing in on this install to a profile made elsewhere brings its favourites. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSignInTest {

	@Test
	public void signingInSwitchesTheAccountAndReloadsItsFavourites() {
		TestApp.startServers();
		ContentStore store = ContentServer.getStore();
		store.addUser("rita", "tulip7", "rita@example.org");
		store.addToLineup("rita", "1005");
		Activity home = ProfileSteps.launch();
		// The idle lets the first pages settle, so checking that Gallery is absent is not done too
		// early to mean anything.
		TestApp.idleFor(500);
		assertFalse(TestApp.texts(home.findViewById(R.id.flipper_layout)).contains("Gallery"));

		// an anonymous account has no profile to edit, and signs in
		Activity info = ProfileSteps.openProfileInfo(home);
		assertEquals(View.GONE, info.findViewById(R.id.edit_profile).getVisibility());
		assertTrue(TestApp.texts(info.findViewById(R.id.switch_profile)).contains(home.getString(R.string.sign_in)));
		Activity login = ProfileSteps.press(info, R.id.switch_profile);
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_screen).getVisibility());
		ProfileSteps.type(login, R.id.login_username_text, "rita");
		ProfileSteps.type(login, R.id.login_password_text, "tulip7");

		// the server fails her first try: she is told so, and stays on the sign-in as the account she was
		String anonymous = UserCache.getInstance().getCurrentUser().getUser();
		// Arms a failure for the next setUser request, the one the first tap sends.
		ContentServer.failNext("setUser", 1, 500, 0);
		ProfileSteps.tap(login, R.id.done_btn);
		ProfileSteps.expectAlert(home.getString(R.string.login_failure_message));
		assertFalse(login.isFinishing());
		assertEquals(anonymous, UserCache.getInstance().getCurrentUser().getUser());
		// The pages still show the anonymous account's favourites.
		assertTrue(TestApp.texts(home.findViewById(R.id.flipper_layout)).contains("World Desk"));

		// she tries again
		ProfileSteps.tap(login, R.id.done_btn);
		ProfileSteps.awaitClosed(login);

		MppCurrentUser me = UserCache.getInstance().getCurrentUser();
		assertEquals("rita", me.getUser());
		assertEquals("tulip7", me.getPassword());
		assertEquals("rita@example.org", me.getEmail());
		// The pages reload asynchronously after the account switch, so this waits for the
		// profile's channel.
		TestApp.idleUntil(() -> TestApp.texts(home.findViewById(R.id.flipper_layout)).contains("Gallery"), 10000);

		// the profile screen now shows her, to edit or switch
		info.finish();
		info = ProfileSteps.openProfileInfo(home);
		assertEquals("rita", ProfileSteps.text(info, R.id.profile_name));
		assertEquals("rita@example.org", ProfileSteps.text(info, R.id.profile_email));
		assertEquals(View.VISIBLE, info.findViewById(R.id.edit_profile).getVisibility());
		assertTrue(TestApp.texts(info.findViewById(R.id.switch_profile)).contains(home.getString(R.string.change_user)));
	}
}
