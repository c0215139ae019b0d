/*
 * Lets the Reader token expire on the Google server and then refreshes the channel. The 401 must
 * start the sign-in screen with the account and the stored refresh token. That screen renews the
 * token without help and closes, and the channel's last-update time must then move past the
 * recorded value.
 */
package com.handmark.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.handmark.TestApp;
import com.handmark.google.GoogleServiceManager.Service;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.ItemsDataCache;

import localserver.GoogleServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class ReaderExpiredTokenTest {

	@Test
	public void anExpiredTokenOpensTheSignInWhichRenewsItAndTheChannelRefreshes() throws Exception {
		Activity viewer = GoogleSteps.openReaderChannel("Five soups for rainy evenings");
		GoogleServiceManager google = GoogleServiceManager.getInstance();
		// The token and the update time are recorded before expiry, so that the renewal and the
		// later refresh can be detected.
		String expired = google.getToken(Service.Reader);
		BookmarkItem channel = ItemsDataCache.getInstance().getBookmarkItemById("1040");
		long updated = channel.getLastUpdated();
		GoogleServer.expireTokens();

		RoboMenu menu = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(menu);
		menu.findMenuItem("Refresh").click();
		// The test waits until an activity has been started, which is the sign-in the failed
		// request led to.
		TestApp.idleUntil(() -> shadowOf(viewer.getApplication()).peekNextStartedActivity() != null, 10000);
		// Reader's 401 sent the user to the sign-in, with the account and its refresh token
		Intent signIn = TestApp.nextStarted();
		assertEquals("com.handmark.google.GoogleOAuthLoginController", signIn.getStringExtra("ACTIVITYCONTROLLER"));
		assertEquals(GoogleSteps.ACCOUNT, signIn.getStringExtra("email"));
		assertEquals(google.getRefreshToken(Service.Reader), signIn.getStringExtra("refreshToken"));

		Activity login = TestApp.start(signIn);
		// No approval step is needed: the refresh token alone gets a new token, and the screen
		// finishes.
		TestApp.idleUntil(() -> login.isFinishing(), 10000);
		assertNotEquals(expired, google.getToken(Service.Reader));
		// the channel asks Reader again, with the new token
		TestApp.idleUntil(() -> channel.getLastUpdated() > updated, 10000);
	}
}
