package com.handmark.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.handmark.TestApp;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;

import java.util.Arrays;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

	/**
	 * Signs in to Google from Profile's linked accounts, then checks that the profile lists the
	 * account and that the content server's lineup for the user gains channel 1040.
	 */
	@Test
	public void signsInFromTheProfileAndSubscribesTheReaderChannel() throws Exception {
		Activity home = GoogleSteps.launch();
		Activity profile = openProfile(home);
		// Before sign-in, the Google row shows only the service's name.
		assertTrue(TestApp.texts(profile.findViewById(R.id.btn_google)).contains(home.getString(R.string.google)));

		profile.findViewById(R.id.btn_google).findViewById(R.id.overlay).performClick();
		GoogleSteps.approveSignIn(TestApp.startNext());

		// the linked account shows on the profile, and the Reader channel joined the favourites
		assertEquals(Arrays.asList(home.getString(R.string.log_out), GoogleSteps.ACCOUNT),
				TestApp.texts(openProfile(home).findViewById(R.id.btn_google)));
		String user = UserCache.getInstance().getCurrentUser().getUser();
		// The lineup is read from the content server's store, so this waits until the server has
		// recorded the subscription.
		TestApp.idleUntil(() -> ContentServer.getStore().getLineup(user).contains("1040"), 10000);
	}

	/** Home's options menu: Profile. */
	private static Activity openProfile(Activity home) {
		// A RoboMenu filled by Home's own onCreateOptionsMenu lets Profile be picked by its title.
		RoboMenu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onOptionsItemSelected(menu.findMenuItem(home.getString(R.string.profile)));
		return TestApp.startNext();
	}
}
