/*
 * Puts an existing account straight into the current-user object before launch, then edits the
 * profile. The edit screen hides the name fields and fills in the stored email. A new email and
 * description, the current password and a matching new pair, followed by Done, must reach both the
 * store and the current-user object. The profile screen is then reopened to check that it shows
 * the new values.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;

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

/** A user with a profile changes its email, description and password. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

	@Test
	public void editingSendsTheNewDetailsAndPassword() {
		TestApp.startServers();
		ContentStore store = ContentServer.getStore();
		store.addUser("ann", "secret", "ann@example.org");
		MppCurrentUser me = UserCache.getInstance().getCurrentUser();
		// Because the user name is set before launch, the wait in ProfileSteps.launch for a
		// non-empty name is met at once.
		me.setUser("ann");
		me.setPassword("secret");
		me.setEmail("ann@example.org");
		Activity home = ProfileSteps.launch();

		Activity info = ProfileSteps.openProfileInfo(home);
		Activity edit = ProfileSteps.press(info, R.id.edit_profile);
		assertEquals(home.getString(R.string.edit_profile), ProfileSteps.text(edit, R.id.action_name));
		// In edit mode the name fields are hidden, so the name cannot be changed here.
		assertEquals(View.GONE, edit.findViewById(R.id.name_group).getVisibility());
		assertEquals("ann@example.org", ProfileSteps.text(edit, R.id.email_text));

		ProfileSteps.type(edit, R.id.email_text, "ann@harbour.example");
		ProfileSteps.type(edit, R.id.user_descr_text, "Sails on weekends.");
		ProfileSteps.type(edit, R.id.current_password_text, "secret");
		ProfileSteps.type(edit, R.id.new_password_text, "gull99");
		ProfileSteps.type(edit, R.id.confirm_new_password_text, "gull99");
		ProfileSteps.tap(edit, R.id.done_btn);
		ProfileSteps.awaitClosed(edit);

		assertEquals("gull99", store.getPassword("ann"));
		assertEquals("ann@harbour.example", store.getEmail("ann"));
		assertEquals("gull99", me.getPassword());
		assertEquals("Sails on weekends.", me.getBio());
		// The old profile screen is finished and a new one opened so that its fields are built
		// from the updated data.
		info.finish();
		info = ProfileSteps.openProfileInfo(home);
		assertEquals("ann@harbour.example", ProfileSteps.text(info, R.id.profile_email));
		assertEquals("Sails on weekends.", ProfileSteps.text(info, R.id.profile_description));
	}
}
