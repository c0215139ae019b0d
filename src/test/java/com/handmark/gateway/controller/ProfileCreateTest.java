/*
 * Follows an anonymous user from the build tab's Create channel entry, through the profile prompt,
 * to a new profile, then makes a second profile from the profile screen. The first profile
 * replaces the anonymous account: the server loses the anonymous name and gains the new name with
 * its password and email. The current-user object takes the new name and bio, and the app then
 * starts channel creation, the job that asked for the profile. The second profile must leave the
 * first one's server data intact and must not start channel creation again.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;

/** An anonymous user who wants to make a channel is asked for a profile, and creates one. */
@RunWith(RobolectricTestRunner.class)
public class ProfileCreateTest {

	@Test
	public void creatingAChannelAsksForAProfileWhichTheAccountBecomes() {
		Activity home = ProfileSteps.launch();
		MppCurrentUser me = UserCache.getInstance().getCurrentUser();
		String anonymous = me.getUser();
		assertTrue(me.isAnonymous());

		// My channels: Create channel
		home.findViewById(R.id.build_tab).performClick();
		TestApp.idleFor(100);
		TestApp.overlay(home.findViewById(R.id.channel_lists_container), home.getString(R.string.create_channel), R.id.overlay).performClick();
		// The Create channel entry opens a popup window rather than an activity; the prompt's
		// create button sits in the popup's content view.
		View prompt = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		prompt.findViewById(R.id.create_btn).findViewById(R.id.overlay).performClick();
		Activity profile = TestApp.startNext();
		// The same screen serves for creating and for editing a profile; action_name tells which
		// mode is shown.
		assertEquals(home.getString(R.string.create_profile), ProfileSteps.text(profile, R.id.action_name));

		ProfileSteps.type(profile, R.id.name_text, "nora");
		ProfileSteps.type(profile, R.id.email_text, "nora@example.org");
		ProfileSteps.type(profile, R.id.password_text, "lark42");
		// With the confirmation still empty, Done stays unclickable.
		assertFalse(profile.findViewById(R.id.done_btn).isClickable());
		ProfileSteps.type(profile, R.id.confirm_password_text, "lark42");
		ProfileSteps.type(profile, R.id.user_descr_text, "Reads the harbour news.");
		ProfileSteps.tap(profile, R.id.done_btn);
		ProfileSteps.awaitClosed(profile);

		// the install's account now is the profile, on the server and in the app
		ContentStore store = ContentServer.getStore();
		// The anonymous name is gone from the store, so the account was turned into the profile
		// rather than a second account being added.
		assertFalse(store.getUserNames().contains(anonymous));
		assertEquals("lark42", store.getPassword("nora"));
		assertEquals("nora@example.org", store.getEmail("nora"));
		assertEquals("nora", me.getUser());
		assertEquals("Reads the harbour news.", me.getBio());
		assertFalse(me.isAnonymous());
		// and the job that asked goes on
		Intent create = TestApp.nextStarted();
		assertEquals("com.handmark.gateway.controller.GatewayCreateChannel", create.getStringExtra("ACTIVITYCONTROLLER"));

		// a second profile, from the profile screen: a new account is made for it first
		Activity another = ProfileSteps.press(ProfileSteps.openProfileInfo(home), R.id.create_profile);
		ProfileSteps.type(another, R.id.name_text, "otto");
		ProfileSteps.type(another, R.id.email_text, "otto@example.org");
		ProfileSteps.type(another, R.id.password_text, "wren5");
		ProfileSteps.type(another, R.id.confirm_password_text, "wren5");
		ProfileSteps.tap(another, R.id.done_btn);
		ProfileSteps.awaitClosed(another);
		assertEquals("otto", me.getUser());
		assertEquals("wren5", store.getPassword("otto"));
		// The first profile's password is unchanged, so the second profile got a new account
		// instead of overwriting the first.
		assertEquals("lark42", store.getPassword("nora"));
		// the channel creation that asked for the first profile does not open again
		assertNull(TestApp.nextStarted());
	}
}
